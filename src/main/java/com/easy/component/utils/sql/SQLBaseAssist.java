/*
 * Binds values from a model object or map to JDBC prepared-statement placeholders, and converts
 * values and type names between the database and bean fields. Parameter descriptors arrive as a
 * table keyed by zero-based placeholder position, with "colName" and "colType" columns. For each
 * row, the value is looked up by name on the model and handed to a type-specific setter at JDBC
 * position i+1. Values read back are coerced by onConvert and written into fields through a
 * converter picked from the field type. Two helpers map database type names to bean type names or
 * to sized column definitions.
 */
package com.easy.component.utils.sql;

import com.alibaba.fastjson.util.TypeUtils;
import com.easy.component.utils.ClassMapper;
import com.easy.component.utils.field.convert.FieldTypeConvert;
import com.easy.component.utils.sql.convert.DatabaseTypeConvert;
import com.easy.constant.VARTYPE;
import com.easy.intf.FieldHandler;
import com.google.common.collect.Table;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SQLBaseAssist extends SQLBaseParser {

  /**
   * Looks up a named value on the model. For a Map it needs an exact key match; for any other
   * object it matches field names case-insensitively through ClassMapper. It returns null when the
   * model is null, the key is absent or no field matches, and also when a map entry holds null, so
   * those cases look the same to the caller.
   */
  public static <T> Object onParamsGet(String colName, T model) throws Exception {

    if (model != null) {
      if (model instanceof Map) {
        Map<String, Object> row = (Map<String, Object>) model;
        if (row.containsKey(colName)) {
          return row.get(colName);
        }
      } else {
        List<Object> response = new ArrayList<>();
        // The handler collects the value of each field whose name matches; only the first
        // collected value is returned.
        ClassMapper.onFieldMapper(model, new FieldHandler() {
          @Override
          public boolean action(Field field) throws Exception {
            if (field.getName().equalsIgnoreCase(colName)) {
              // setAccessible lets private fields be read.
              field.setAccessible(true);
              response.add(field.get(model));
              return true;
            }
            return false;
          }
        });
        if (response.size() > 0) {
          return response.get(0);
        }
      }
    }
    return null;
  }

  public static <T> void onParamsSet(PreparedStatement pstmt,
                                     int parameterIndex,
                                     String colName,
                                     VARTYPE colType,
                                     T model)
      throws Exception {

    // Delegates with no trace map, so the bound value is not recorded anywhere.
    onParamsSet(pstmt, parameterIndex, colName, colType, model, null);
  }

  /**
   * Resolves the value by column name and binds it with the converter chosen for colType;
   * parameterIndex is the 1-based JDBC position.
   */
  public static <T> void onParamsSet(PreparedStatement pstmt,
                                     int parameterIndex,
                                     String colName,
                                     VARTYPE colType,
                                     T model,
                                     Map<Integer, Object> traceMap)
      throws Exception {

    Object value = onParamsGet(colName, model);

    if (traceMap != null) {
      // Records each bound value under its placeholder position, so a caller can see what was
      // actually sent.
      traceMap.put(parameterIndex, value);
    }

    DatabaseTypeConvert.Create(colType, pstmt).onSetValue(
        parameterIndex,
        value
    );
  }

  protected static <T> void onParamsSet(PreparedStatement pstat, Table<Integer, String, Object> table,
                                        T model) throws Exception {

    onParamsSet(pstat, table, model, null);
  }

  protected static <T> void onParamsSet(PreparedStatement pstat, Table<Integer, String, Object> table,
                                        T model,
                                        Map<Integer, Object> traceMap)
      throws Exception {

    // Walks row keys 0..n-1 and relies on them being contiguous, as onParamsObject writes them.
    // For "a=${x} and b=${y,Integer}", rows 0 and 1 are bound at positions 1 and 2.
    for (int i = 0; i < table.rowMap().size(); i++) {
      String colName = TypeUtils.castToString(table.get(i, "colName"));
      // The stored enum is turned into its name and back; a name that is not a VARTYPE constant
      // throws IllegalArgumentException.
      VARTYPE colType = VARTYPE.valueOf(TypeUtils.castToString(table.get(i, "colType")));
      try {
        onParamsSet(pstat, i + 1, colName, colType, model, traceMap);
      } catch (Exception erra) {
        // Logs which column and type failed, then rethrows the same exception so the caller still
        // sees the failure.
        System.out.println(String.format("Query paramsSet %1$s(%2$s) Msg:%3$s", colName,
            colType, erra.getLocalizedMessage()
        ));

        throw erra;
      }
    }
  }

  /**
   * Coerces a read value to the bean type in three cases: Timestamp to Date, Integer to Boolean,
   * and Boolean to Integer (true gives 1, false gives 0). Any other pair is logged and returned
   * unchanged through an unchecked cast, so a type mismatch only shows where the result is used.
   * source must be non-null, since getClass is called on it when no case matches.
   */
  protected <T> T onConvert(Object source, Class<?> beanType) {

    if (source instanceof Timestamp && Date.class.equals(beanType)) {
      return (T) TypeUtils.castToDate(source);
    } else if (source instanceof Integer && Boolean.class.equals(beanType)) {
      return (T) TypeUtils.castToBoolean(source);
    } else if (source instanceof Boolean && Integer.class.equals(beanType)) {
      return TypeUtils.castToBoolean(source) ? (T) Integer.valueOf(1) : (T) Integer.valueOf(0);
    }

    System.out.println(String.format("Convert:%1$s to %2$s",
        source.getClass().getName(),
        beanType.getTypeName()
    ));

    return (T) source;
  }

  protected void onFieldSet(Object source, Field field, Object value) throws Exception {

    // The converter chosen from the field's declared type performs the assignment on source.
    FieldTypeConvert.Create(field).onSetValue(source, value);
  }

  protected String onConvertBeanType(String dbType) {

    String beanType;

    if ("BIGINT".equalsIgnoreCase(dbType)) {
      beanType = "Long";
    } else if ("VARCHAR".equalsIgnoreCase(dbType)) {
      beanType = "String";
    } else if ("INT".equalsIgnoreCase(dbType)) {
      beanType = "Integer";
    } else if ("TINYINT".equalsIgnoreCase(dbType)) {
      beanType = "Integer";
    } else if ("DECIMAL".equalsIgnoreCase(dbType)) {
      beanType = "Double";
    } else if ("DOUBLE".equalsIgnoreCase(dbType)) {
      beanType = "Double";
    } else if ("FLOAT".equalsIgnoreCase(dbType)) {
      beanType = "Float";
    } else if ("SMALLINT".equalsIgnoreCase(dbType)) {
      beanType = "Boolean";
    } else if ("DATETIME".equalsIgnoreCase(dbType)) {
      beanType = "Date";
    } else if ("CHAR".equalsIgnoreCase(dbType)) {
      beanType = "String";
    } else {
      beanType = "@String";
    }
    return beanType;
  }

  /**
   * Builds a sized column definition. Integer and character types take only precision, so
   * ("VARCHAR", 64, 0) gives "VARCHAR(64)". DECIMAL, DOUBLE and FLOAT take both values, so
   * ("DECIMAL", 10, 2) gives "DECIMAL(10,2)". dbType is formatted as passed, so its case carries
   * into the result.
   */
  protected String onConvertDbType(String dbType, final int precision, final int scale) {

    String beanType;

    if ("BIGINT".equalsIgnoreCase(dbType)) {
      beanType = String.format("%1$s(%2$d)", dbType, precision);
    } else if ("VARCHAR".equalsIgnoreCase(dbType)) {
      beanType = String.format("%1$s(%2$d)", dbType, precision);
    } else if ("INT".equalsIgnoreCase(dbType)) {
      beanType = String.format("%1$s(%2$d)", dbType, precision);
    } else if ("TINYINT".equalsIgnoreCase(dbType)) {
      beanType = String.format("%1$s(%2$d)", dbType, precision);
    } else if ("DECIMAL".equalsIgnoreCase(dbType)) {
      beanType = String.format("%1$s(%2$d,%3$d)", dbType, precision, scale);
    } else if ("DOUBLE".equalsIgnoreCase(dbType)) {
      beanType = String.format("%1$s(%2$d,%3$d)", dbType, precision, scale);
    } else if ("FLOAT".equalsIgnoreCase(dbType)) {
      beanType = String.format("%1$s(%2$d,%3$d)", dbType, precision, scale);
    } else if ("SMALLINT".equalsIgnoreCase(dbType)) {
      beanType = String.format("%1$s(%2$d)", dbType, precision);
    } else if ("DATETIME".equalsIgnoreCase(dbType)) {
      // DATETIME takes no size and is returned in upper case whatever the input case.
      beanType = "DATETIME";
    } else if ("CHAR".equalsIgnoreCase(dbType)) {
      beanType = String.format("%1$s(%2$d)", dbType, precision);
    } else {
      // Unknown types give the same "@String" marker as onConvertBeanType.
      beanType = "@String";
    }
    return beanType;
  }

}
