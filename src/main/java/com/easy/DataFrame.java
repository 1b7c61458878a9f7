package com.easy;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a query result into a joinery.DataFrame, with tag columns and a row index of the caller's.
 */
public class DataFrame {

    /**
     * tagColumn may add column names once; tagAction may add each row's values for them.
     */
    public interface TagFunction<V> {

        void tagColumn(List<String> columns);

        void tagAction(List<String> columns, List<V> values);

    }

    public interface IndexFunction<V> {

        Object indexAction(List<String> columns, List<V> values);

    }

    /**
     * Without an index function a row's index is its row number. Either function may be null.
     */
    public static joinery.DataFrame<Object> readSql(ResultSet rs, TagFunction<Object> tagFunction,
                                                    IndexFunction<Object> idxFunction) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < rsmd.getColumnCount(); i++) {
            columns.add(rsmd.getColumnLabel(i + 1));
        }
        if (tagFunction != null) {
            tagFunction.tagColumn(columns);
        }
        joinery.DataFrame<Object> response = new joinery.DataFrame<>(columns);
        while (rs.next()) {
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < rsmd.getColumnCount(); i++) {
                values.add(rs.getObject(i + 1));
            }
            if (tagFunction != null) {
                tagFunction.tagAction(columns, values);
            }
            response.append(idxFunction != null ? idxFunction.indexAction(columns, values) : response.length(), values);
        }
        return response;
    }

    /**
     * A non-empty indexList indexes the rows by those columns, which stay in the data.
     */
    public static joinery.DataFrame<Object> readSql(ResultSet rs, TagFunction<Object> tagFunction,
                                                    List<String> indexList) throws SQLException {
        joinery.DataFrame<Object> response = readSql(rs, tagFunction, (IndexFunction<Object>) null);
        if (indexList != null && !indexList.isEmpty()) {
            return response.reindex(indexList.toArray(), false);
        }
        return response;
    }
}
