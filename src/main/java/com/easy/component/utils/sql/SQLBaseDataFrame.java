/*
 * Runs SQL queries into joinery DataFrames and writes DataFrame rows back to a table as batched
 * upserts. A query first goes through onParamsObject, which turns ${name,type} placeholders into
 * "?" and records their order. If any placeholders were found, a PreparedStatement is bound from
 * the params object; otherwise a plain Statement runs the text as is. Reading can append extra
 * per-row columns through a TagFunction and compute a row index through an IndexFunction or a
 * column list. Writing maps DataFrame columns to fields of a model class, builds INSERT and UPDATE
 * templates with the same placeholders, fills one model per row and passes groups of models to
 * onUpsert.
 */
package com.easy.component.utils.sql;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;
import joinery.DataFrame;
import com.easy.DataFrame.IndexFunction;
import com.easy.DataFrame.TagFunction;
import com.easy.component.utils.ClassMapper;
import com.easy.component.utils.MD5Util;
import com.easy.component.utils.ReleaseObject;
import com.easy.component.utils.Traceer;
import com.easy.intf.FieldHandler;
import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SQLBaseDataFrame extends SQLBaseAction {

    /**
     * This overload and the three that follow fill the missing tag function, index function and
     * index list with null, and each reaches the six-argument method.
     */
    public <T> DataFrame<Object> onGetResult(Connection connection,
                                             String querySQL,
                                             T params)
                                             throws Exception{

        return onGetResult(connection, querySQL, params, null,
                           null, null);

    }

    public <T> DataFrame<Object> onGetResult(Connection connection,
                                             String querySQL,
                                             T params,
                                             TagFunction<Object> tagFunction)
                                             throws Exception{

        return onGetResult(connection, querySQL, params, tagFunction,
                           null, null);
    }

    public <T> DataFrame<Object> onGetResult(Connection connection,
                                             String querySQL,
                                             T params,
                                             TagFunction<Object> tagFunction,
                                             IndexFunction<Object> idxFunction)
                                             throws Exception{

        return onGetResult(connection, querySQL, params, tagFunction,
                           idxFunction, null);
    }

    /**
     * Indexes rows by the listed columns instead of by an IndexFunction.
     */
    public <T> DataFrame<Object> onGetResult(Connection connection,
                                             String querySQL,
                                             T params,
                                             TagFunction<Object> tagFunction,
                                             List<String> indexList)
                                             throws Exception{

        return onGetResult(connection, querySQL, params, tagFunction,
                           null, indexList);
    }

    /**
     * rs, stmt and pstmt are all passed to ReleaseObject in the finally block, even when one of
     * them stays null, so that statements are released whether reading succeeds or throws.
     */
    protected <T> DataFrame<Object> onGetResult(Connection connection,
                                                String querySQL,
                                                T params,
                                                TagFunction<Object> tagFunction,
                                                IndexFunction<Object> idxFunction,
                                                List<String> indexList)
                                                throws Exception{

        DataFrame<Object> response = null;
        PreparedStatement pstmt = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            Table<Integer, String, Object> paramsTable = HashBasedTable.create();
            // statement is the SQL with each placeholder replaced by "?", and paramsTable gets one
            // row per placeholder.
            String statement = SQLBaseAction.onParamsObject(querySQL, paramsTable);
            // With no placeholders, params is ignored and the text runs on a plain Statement.
            if (!paramsTable.isEmpty()) {
                pstmt = connection.prepareStatement(statement);
                SQLBaseAction.onParamsSet(pstmt, paramsTable, params);
                rs = pstmt.executeQuery();
                logger.warn("PreparedStatement Query:{}", statement);
            }else {
                stmt = connection.createStatement();
                rs = stmt.executeQuery(statement);
                logger.warn("Statement Query:{}", statement);
            }

            if(rs != null){
                // idxFunction takes priority; indexList is used only when idxFunction is null.
                if(idxFunction != null){
                    response = com.easy.DataFrame.readSql(rs, tagFunction, idxFunction);
                }else {
                    response = com.easy.DataFrame.readSql(rs, tagFunction, indexList);
                }
            }
        }finally {
            ReleaseObject.release(rs);
            ReleaseObject.release(stmt);
            ReleaseObject.release(pstmt);
        }
        return response;
    }

    /**
     * Reads the chosen fields from collectionName with an optional WHERE, appends an "md5" column
     * and indexes each row by its key values joined with "#". For example, keyList [shop, sku]
     * with values 7 and "A1" gives the index "7#A1". conditionWhere is inserted as raw SQL text.
     */
    public DataFrame<Object> onGetResult(Connection connection,
                                                List<String> fieldList,
                                                List<String> keyList,
                                                String collectionName,
                                                String conditionWhere) throws Exception {

        TagFunction<Object> tagFunction = new TagFunction<Object>() {
            @Override
            public void tagColumn(List<String> columns) {
                columns.add("md5");
            }

            @Override
            public void tagAction(List<String> columns, List<Object> values) {
                //计算MD5
                String md5Key = MD5Util.getInstance().md5(JSON.toJSONString(values));
                // The hash is taken over the JSON of the row values before md5 is appended, so it
                // covers only the selected columns and changes when any of them changes.
                values.add(md5Key);
            }
        };

        IndexFunction<Object> idxFunction = new IndexFunction<Object>() {
            @Override
            public Object indexAction(List<String> columns, List<Object> values) {

                StringBuffer buffer = new StringBuffer();
                boolean first = true;
                for (String action : keyList) {
                    // A key missing from the selected columns is skipped with a console message,
                    // so the index then has fewer parts.
                    int indexPos = columns.indexOf(action);
                    if (indexPos >= 0) {
                        Object currentValue = values.get(indexPos);
                        if (first) {
                            first = false;
                        } else {
                            buffer.append("#");
                        }
                        buffer.append(TypeUtils.castToString(currentValue));
                    } else {
                        System.out.println("--->Not found field:" + action);
                    }
                }
                return buffer.toString();
            }
        };

        // For fields [id,name], table t and where "id>5", this gives "SELECT id,name FROM t  WHERE
        // id>5"; an empty condition leaves "SELECT id,name FROM t ".
        String querySQL = String.format("SELECT %1$s FROM %2$s %3$s",
                String.join(",", fieldList), collectionName,
                StringUtils.isEmpty(conditionWhere) ? "" :
                        String.format(" WHERE %1$s", conditionWhere));
        // The map is empty, so any ${...} placeholder inside conditionWhere would look up a
        // missing key and resolve to null.
        Map<String, Object> paramsMap = new HashMap<>();
        return this.onGetResult(connection, querySQL, paramsMap,
                tagFunction, idxFunction);
    }

    /**
     * Writes every DataFrame column and excludes no column from updates. A batchSize of 0 means
     * all rows are collected and written by the single onUpsert call at the end.
     */
    public <T> void onWrite(Connection connection, DataFrame<Object> dfSource,
                            List<String> keyList,
                          String collectionName, Class<T> modelCls) throws Exception {

        List<String> fieldList = new ArrayList<String>();
        dfSource.columns().forEach(action -> {
            String fieldName = TypeUtils.castToString(action);
            fieldList.add(fieldName);
        });
        List<String> skipSetList = new ArrayList<>();
        onWrite(connection, dfSource, fieldList, skipSetList, keyList,
                collectionName, modelCls, 0);
    }

    public <T> void onWrite(Connection connection, DataFrame<Object> dfSource,
                            List<String> fieldList, List<String> skipUpdateList,
                            List<String> keyList,
                            String collectionName, Class<T> modelCls, Integer batchSize)
            throws Exception {

        // rowIdx and j are shared by the row loop below; j is the column position within a row.
        int rowIdx;
        int j;

        Integer batchIndex = 0;
        Map<String, String> fieldMap = new HashMap<>();

        Map<Integer, Field> dfFieldMap = new HashMap<>();

        // Maps each lowercased column name to its position, so that model fields can be matched to
        // columns case-insensitively.
        Map<String, Integer> columnMap = new HashMap<>();
        Iterator<Object> iterColumn = dfSource.columns().iterator();
        int i = 0;
        while (iterColumn.hasNext()) {
            String columnName = iterColumn.next().toString();
            columnMap.put(columnName.toLowerCase(), i);
            i++;
        }

        //求取类型
        T model = modelCls.newInstance();
        // Walks the fields of a throwaway instance and fills two maps. dfFieldMap maps column
        // position to field. fieldMap maps field name to its simple type name, but only for fields
        // named in fieldList or keyList. The handler returns false for every field.
        ClassMapper.onFieldMapper(model, new FieldHandler() {
            @Override
            public boolean action(Field field) throws Exception {
                field.setAccessible(true);
                String fieldName = field.getName();
                if(columnMap.containsKey(fieldName.toLowerCase())) {
                    Integer colIndex = columnMap.get(fieldName.toLowerCase());
                    dfFieldMap.put(colIndex, field);
                }

                String fieldType = field.getType().toString();
                // getType().toString() gives, for example, "class java.lang.Long", and the part
                // after the last dot, "Long", becomes the placeholder type. A primitive such as
                // "int" has no dot and is kept whole.
                fieldType = fieldType.substring(fieldType.lastIndexOf(".") + 1);
                // This check is case-sensitive, unlike the column matching above.
                if (fieldList.contains(fieldName)) {
                    fieldMap.put(fieldName, fieldType);
                }else if(keyList.contains(fieldName)){
                    fieldMap.put(fieldName, fieldType);
                }
                return false;
            }
        });

        List<String> valuesList = new ArrayList<>();
        List<String> setList = new ArrayList<>();
        List<String> whereList = new ArrayList<>();
        // Each listed field becomes a ${name,Type} placeholder in VALUES, and a field with no
        // model counterpart falls back to String. Key fields and fields in skipUpdateList go into
        // VALUES but are kept out of the SET clause.
        fieldList.forEach(action -> {
            if (fieldMap.containsKey(action)) {
                String valueExpr = String.format("${%1$s,%2$s}", action, fieldMap.get(action));
                valuesList.add(valueExpr);
                if(!keyList.contains(action) &&
                        !skipUpdateList.contains(action)){
                    setList.add(String.format("%1$s=%2$s", action, valueExpr));
                }

            }else{
                String valueExpr = String.format("${%1$s,String}", action);
                valuesList.add(valueExpr);
                if(!keyList.contains(action) &&
                        !skipUpdateList.contains(action)){
                    setList.add(String.format("%1$s=%2$s", action, valueExpr));
                }
            }
        });

        // Only keys that exist as model fields reach the WHERE clause; any other key is dropped
        // without notice.
        keyList.forEach(action -> {
            if (fieldMap.containsKey(action)) {
                String valueExpr = String.format("%1$s=${%1$s,%2$s}", action, fieldMap.get(action));
                whereList.add(valueExpr);
            }
        });

        // Without a key condition the UPDATE would apply to every row of the table, so at least
        // one key must be present.
        if(whereList.size() < 1){
            throw new Exception("where条件生生失败");
        }

        //修改脚本
        String insertSQL = String.format("INSERT INTO %1$s(%2$s) VALUES(%3$s)",
                collectionName, Joiner.on(",").join(fieldList),
                Joiner.on(",").join(valuesList));
        // For fieldList [id,qty] and keyList [id], with a Long id and an Integer qty, this gives
        // INSERT INTO t(id,qty) VALUES(${id,Long},${qty,Integer}) and UPDATE t SET
        // qty=${qty,Integer} WHERE id=${id,Long}.
        String updateSQL = String.format("UPDATE %1$s SET %2$s WHERE %3$s",
                collectionName,
                Joiner.on(",").join(setList),
                Joiner.on(" and ").join(whereList));

        logger.info("8.4、合并数据批量写入SaleGoods_wangwu：{}", formatter.format(new Date()));

        // Starts the "onWriteChanges" trace, which is ended in the final log line.
        Traceer.getInstance().addTrace("onWriteChanges");

        List<T> modelList = new ArrayList<>();
        // Each row builds a fresh model and sets only the columns that map to a field. j counts
        // columns in the same order used to build columnMap, so it matches the keys of dfFieldMap.
        for (rowIdx = 0; rowIdx < dfSource.length(); rowIdx++) {
            T rowModel = modelCls.newInstance();
            Iterator<Object> itColumn = dfSource.columns().iterator();
            j = 0;
            while (itColumn.hasNext()) {
                itColumn.next();
                if(dfFieldMap.containsKey(j)) {
                    Field field = dfFieldMap.get(j);
                    Object value = dfSource.get(rowIdx, j);
                    onFieldSet(rowModel, field, value);
                }
                j++;
            }

            modelList.add(rowModel);
            // batchSize must be non-null because it is unboxed here, and a value of 0 or less
            // turns off flushing in the loop. With batchSize 500 and 1200 rows, flushes happen at
            // rows 500 and 1000, and the last 200 are written below.
            if(batchSize > 0 && modelList.size() >= batchSize) {
                batchIndex++;

                Traceer.getInstance().addTrace("info");
                onUpsert(connection, updateSQL, insertSQL, modelList);
                // The list is cleared and reused for the next batch.
                modelList.clear();
                logger.info("8.5、合并数据写入SaleGoods_wangwu：{} 记录数:{}",
                        Traceer.getInstance().endTrace("info"),
                        batchIndex * batchSize);
            }
        }

        //写入尾部记录
        if(modelList.size() > 0){
            // Writes the remaining rows that do not fill a batch. The logged total is full batches
            // times batchSize plus the remainder, for example 2*500+200=1200.
            onUpsert(connection, updateSQL, insertSQL, modelList);
            logger.info("8.6、合并数据写入SaleGoods_wangwu：{} All记录数:{}",
                    Traceer.getInstance().endTrace("onWriteChanges"),
                    batchIndex * batchSize + modelList.size());
        }
    }

}
