/*
 * Keeps named HikariCP configurations, builds one pool per name on first use, and runs SQL on
 * connections from those pools or supplied by the caller. Every execution path first passes the
 * SQL to onParamsObject, which fills a params table and returns the statement text. A non-empty
 * table means a PreparedStatement bound from the model by onParamsSet; an empty one means a plain
 * Statement. onQuery maps columns onto new instances of the model's class, and the update and
 * upsert methods report counts. Methods taking a tag close their pooled connection; methods taking
 * a Connection leave it open. A config must be added for a tag before getConnection.
 */
package com.easy.component.utils.sql;

import com.alibaba.fastjson.util.TypeUtils;
import com.easy.component.utils.ClassMapper;
import com.easy.component.utils.ReleaseObject;
import com.easy.entity.ExpertReponse;
import com.easy.intf.FieldHandler;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLBaseAction extends SQLBaseAssist {

  /**
   * Named logger for pool setup and connection requests; SQL execution logs through the inherited
   * logger.
   */
  private static final Logger log = LoggerFactory.getLogger("sqlConnectionLogger");

  /**
   * Configs by tag. Adding a config again for a tag whose pool already exists does not replace
   * that pool.
   */
  private Map<String, HikariConfig> configMap = new ConcurrentHashMap<>();
  private Map<String, HikariDataSource> dataSourceMap = new ConcurrentHashMap<>();

  /**
   * Logs the JDBC URL when one is set, otherwise server, port and database from the data source
   * properties.
   */
  private void logConnectionInfo(String option, String tagName, HikariConfig config) {
    String dataSourceClass = config.getDataSourceClassName();
    if (!StringUtils.isEmpty(config.getJdbcUrl())) {
      String jdbcURL = config.getJdbcUrl();
      log.info("{} driver: {} jdbcURL: {}", option, dataSourceClass, jdbcURL);
    } else {
      Properties properties = config.getDataSourceProperties();
      String serverName = properties.getProperty("serverName");
      String serverPort = properties.getProperty("port");
      String dbName = properties.getProperty("databaseName");
      log.info("{} driver: {} jdbcURL: {}:{}@{}",
              option, dataSourceClass, serverName, serverPort, dbName);
    }
  }

  /**
   * Synchronized with the other config writes; a repeated tag overwrites the stored config.
   */
  private synchronized void addConfig(String tagName, HikariConfig config) {
    logConnectionInfo("addConfig", tagName, config);
    configMap.put(tagName, config);
  }

  public void addMySQLConfig(String tagName, int maxPoolSize, String jdbcURL, String userName, String userPass) {
    String driverClass = "com.mysql.jdbc.Driver";
    addConfig(tagName, maxPoolSize, driverClass, jdbcURL, userName, userPass);
  }

  public void addMySQLConfig(String tagName, int maxPoolSize, String serverName, int dbPort, String dbName, String userName, String userPass) {
    String dataSourceClass = "com.mysql.jdbc.jdbc2.optional.MysqlDataSource";//MySQL
    addConfig(tagName, maxPoolSize, dataSourceClass, serverName, dbPort, dbName, userName, userPass);
  }

  /**
   * Property-based form: the data source class gets server, port (stored as text), database, user
   * and password as properties.
   */
  public void addConfig(String tagName, int maxPoolSize, String dataSourceClass, String serverName, int dbPort, String dbName, String userName, String userPass) {
    HikariConfig config = new HikariConfig();
    config.setMaximumPoolSize(maxPoolSize);
    config.setDataSourceClassName(dataSourceClass);
    config.addDataSourceProperty("serverName", serverName);
    config.addDataSourceProperty("port", Integer.toString(dbPort));
    config.addDataSourceProperty("databaseName", dbName);
    config.addDataSourceProperty("user", userName);
    config.addDataSourceProperty("password", userPass);
    addConfig(tagName, config);
  }

  /**
   * URL-based form, with prepared-statement caching enabled. HikariCP reads the connection timeout
   * in milliseconds, so 28800 waits 28.8 seconds for a connection.
   */
  public void addConfig(String tagName, int maxPoolSize, String driverClass, String jdbcURL, String userName, String userPass) {
    HikariConfig config = new HikariConfig();
    config.setMaximumPoolSize(maxPoolSize);
    config.setDriverClassName(driverClass);
    config.setJdbcUrl(jdbcURL);
    config.setUsername(userName);
    config.setPassword(userPass);
    config.addDataSourceProperty("cachePrepStmts", "true");
    config.addDataSourceProperty("prepStmtCacheSize", "250");
    config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
    config.setConnectionTimeout(28800);
    addConfig(tagName, config);
  }

  /**
   * An unknown tag throws a RuntimeException naming it.
   */
  private HikariConfig getConfig(String tagName) {
    if (configMap != null && configMap.containsKey(tagName)) {
      return configMap.get(tagName);
    }
    throw new RuntimeException(String.format("tagName:%1$s is not init", tagName));
  }

  /**
   * Lets callers test for a tag before getConnection rather than catching that exception.
   */
  public boolean hasConfig(String tagName) {
    if (configMap == null || !configMap.containsKey(tagName)) {
      return false;
    }
    return true;
  }

  /**
   * The config lookup comes first, so an unknown tag fails before any pool is created. The pool is
   * created once per tag, even when threads ask at the same time; later calls reuse it.
   */
  public Connection getConnection(String tagName) throws SQLException {
    HikariConfig config = getConfig(tagName);
    logConnectionInfo("getConnection", tagName, config);
    if (dataSourceMap.containsKey(tagName)) {
      HikariDataSource dataSource = dataSourceMap.get(tagName);
      return dataSource.getConnection();
    } else {
      HikariDataSource dataSource = dataSourceMap.computeIfAbsent(tagName, key -> new HikariDataSource(config));
      return dataSource.getConnection();
    }
  }

  /**
   * Borrows a pooled connection and closes it in finally, even when the query throws.
   */
  public <T> List<T> onQuery(String tagName, String querySQL, T model) throws Exception {
    Connection conn = getConnection(tagName);
    try {
      return onQuery(conn, querySQL, model);
    } finally {
      if (conn != null) {
        conn.close();
      }
    }
  }

  /**
   * The model serves both as parameter source and as row template: each row is created with
   * model.getClass().newInstance(), so that class needs an accessible no-argument constructor.
   */
  public <T> List<T> onQuery(Connection conn, String querySQL, T model) throws Exception {
    List<T> response = new ArrayList<T>();
    PreparedStatement pstmt = null;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      Table<Integer, String, Object> paramsTable = HashBasedTable.create();

      String statement = onParamsObject(querySQL, paramsTable);

      if (!paramsTable.isEmpty()) {
        pstmt = conn.prepareStatement(statement);
        onParamsSet(pstmt, paramsTable, model);
        rs = pstmt.executeQuery();
        logger.warn("PreparedStatement Query:{}", statement);
      } else {
        stmt = conn.createStatement();
        rs = stmt.executeQuery(statement);
        logger.warn("Statement Query:{}", statement);
      }

      if (rs != null) {
        ResultSetMetaData rsmd = rs.getMetaData();
        Table<Integer, String, Object> resultTable = HashBasedTable.create();

        // Row i of resultTable describes result column i + 1; its row count later serves as the
        // column count.
        for (int i = 0; i < rsmd.getColumnCount(); i++) {
          String colName = rsmd.getColumnLabel(i + 1);
          String colType = rsmd.getColumnTypeName(i + 1);
          resultTable.put(i, "colName", colName);
          resultTable.put(i, "colType", colType);
        }

        // For each field, the first column whose label equals the field name ignoring case is
        // tagged with that field, so field userName receives column USERNAME. Columns matching no
        // field are skipped when rows are copied.
        ClassMapper.onFieldMapper(model, new FieldHandler() {
          @Override
          public boolean action(Field field) throws Exception {
            for (int i = 0; i < resultTable.rowMap().size(); i++) {
              String colName = TypeUtils.castToString(
                      resultTable.get(i, "colName"));
              if (field.getName().equalsIgnoreCase(colName)) {
                field.setAccessible(true);
                resultTable.put(i, "sField", field);
                break;
              }
            }
            return false;
          }
        });

        // SQL NULL leaves the field at its constructed default. A value whose runtime class
        // differs from the field type goes through onConvert, so a Long 7 for an Integer field
        // becomes onConvert(7L, Integer.class).
        while (rs.next()) {
          T row = (T) model.getClass().newInstance();
          for (int i = 0; i < resultTable.rowMap().size(); i++) {
            Object value = rs.getObject(i + 1);
            if (value != null) {
              Class<?> dbType = value.getClass();
              if (resultTable.contains(i, "sField")) {
                Field field = (Field) resultTable.get(i, "sField");
                if (!field.getType().equals(dbType)) {
                  field.set(row, onConvert(value, field.getType()));
                } else {
                  field.set(row, value);
                }
              }
            }
          }
          response.add(row);
        }
      }

    } finally {
      // Releases the statements and result set; the connection stays open for the caller.
      ReleaseObject.release(rs);
      ReleaseObject.release(stmt);
      ReleaseObject.release(pstmt);
    }
    return response;
  }

  public <T> boolean onUpdate(String tagName, String updateSQL, T model) throws Exception {
    Connection conn = getConnection(tagName);
    try {
      return onUpdate(conn, updateSQL, model);
    } finally {
      if (conn != null) {
        conn.close();
      }
    }
  }

  /**
   * Returns the response's success flag; execution failures propagate as exceptions.
   */
  public <T> boolean onUpdate(Connection conn, String updateSQL, T model) throws Exception {
    ExpertReponse<Object> response = onUpdateAndReturn(conn, updateSQL, model);
    return response.isSuccessful();
  }

  /**
   * When execute() returns true, the first result is a ResultSet and is passed to the response; its
   * statement then stays open until the caller closes that ResultSet. When false, the update count
   * is passed instead. Either way the response is successful. Parsing happens before the try, so
   * its failures are not logged here.
   */
  public <T> ExpertReponse<Object> onUpdateAndReturn(Connection conn, String updateSQL, T model) throws Exception {
    boolean state = false;
    PreparedStatement pstmt = null;
    Statement stmt = null;
    ExpertReponse<Object> response = new ExpertReponse<Object>();
    Table<Integer, String, Object> paramsTable = HashBasedTable.create();

    String statement = onParamsObject(updateSQL, paramsTable);
    try {
      if (!paramsTable.isEmpty()) {
        pstmt = conn.prepareStatement(statement);
        onParamsSet(pstmt, paramsTable, model);
        state = pstmt.execute();
        if (state) {
          response.setSuccessful(state, pstmt.getResultSet());
          pstmt.closeOnCompletion();
          // Clearing the reference keeps the finally block from releasing the statement that backs
          // the ResultSet just handed to the response.
          pstmt = null;
          logger.warn("PreparedStatement Update SQL:{}", updateSQL);
        } else {
          int updateCount = pstmt.getUpdateCount();
          response.setSuccessful(true, updateCount);
          logger.warn("PreparedStatement Update Count:{} SQL:{}", updateCount, updateSQL);
        }
      } else {
        stmt = conn.createStatement();
        state = stmt.execute(statement);
        if (state) {
          response.setSuccessful(state, stmt.getResultSet());
          stmt.closeOnCompletion();
          // Same as the prepared branch: the statement must outlive this method for its ResultSet.
          stmt = null;
          logger.warn("Statement Update SQL:{}", updateSQL);
        } else {
          int updateCount = stmt.getUpdateCount();
          response.setSuccessful(true, updateCount);
          logger.warn("Statement Update Count:{} SQL:{}", updateCount, updateSQL);
        }
      }
    } catch (Exception e) {
      // Logs the SQL with the exception and rethrows it unchanged.
      logger.error("执行SQL:{} 发生异常:{}", updateSQL, e);
      throw e;
    } finally {
      ReleaseObject.release(stmt);
      ReleaseObject.release(pstmt);
    }
    return response;
  }

  /**
   * Binds each model in turn to one prepared statement and sends them as a single batch, returning
   * the driver's per-model counts. Without parameters the statement runs once, modelList is not
   * used, and the result is a one-element array.
   */
  public <T> int[] onUpdate(Connection conn, String updateSQL, List<T> modelList) throws Exception {
    PreparedStatement pstmt = null;
    Statement stmt = null;
    try {
      Table<Integer, String, Object> paramsTable = HashBasedTable.create();

      String statement = SQLBaseParser.onParamsObject(updateSQL, paramsTable);

      if (!paramsTable.isEmpty()) {
        pstmt = conn.prepareStatement(statement);
        for (T model : modelList) {
          onParamsSet(pstmt, paramsTable, model);
          pstmt.addBatch();
        }
        int[] batchResult = pstmt.executeBatch();
        logger.warn("PreparedStatement BatchUpdate SQL:{}", updateSQL);
        return batchResult;
      } else {
        stmt = conn.createStatement();
        int returnSize = stmt.executeUpdate(statement);
        logger.warn("Statement Update SQL:{}", updateSQL);
        return new int[]{returnSize};
      }
    } finally {
      ReleaseObject.release(stmt);
      ReleaseObject.release(pstmt);
    }
  }

  /**
   * Renders SQL for logging by replacing each ? in order with the value bound at that position.
   * Null becomes null, dates are quoted via formatter, and strings are single-quoted, so "a=? and
   * b=?" with {1:"x",2:5} gives "a='x' and b=5". quoteReplacement keeps $ and backslash in values
   * literal.
   */
  private String toSQL(String statement, Map<Integer, Object> traceMap) {
    Pattern pattern = Pattern.compile("[?]");
    Matcher matcher = pattern.matcher(statement);
    StringBuffer content = new StringBuffer();
    Integer index = 0;
    while (matcher.find()) {
      // The increment happens before the lookup, so the first placeholder reads key 1, matching
      // JDBC parameter numbering.
      Object value = traceMap.get(index += 1);
      if (value == null) {
        value = "null";
      } else if (value instanceof Date) {
        Date date = (Date) value;
        value = String.format("'%1$s'", formatter.format(date));
      } else if (value instanceof String) {
        value = String.format("'%1$s'", TypeUtils.castToString(value));
      } else {
        value = TypeUtils.castToString(value);
      }
      matcher.appendReplacement(content, Matcher.quoteReplacement(value.toString()));
    }
    matcher.appendTail(content);
    return content.toString();
  }

  /**
   * For each model the update runs first, and the insert runs only when it matched no rows. Key 1
   * of the returned map totals updated rows and key 2 inserted rows. Without update parameters the
   * update SQL runs once as a plain statement, the insert SQL is unused and both counts stay 0.
   */
  public <T> Map<Integer, Integer> onUpsert(Connection conn, String updateSQL, String insertSQL, List<T> modelList) throws Exception {
    PreparedStatement pInsertStmt = null;
    PreparedStatement pUpdateStmt = null;
    Statement stmt = null;
    Map<Integer, Integer> responseMap = new HashMap<Integer, Integer>();
    Integer updateCount = 0;
    Integer insertCount = 0;
    Table<Integer, String, Object> updateParamsTable = HashBasedTable.create();

    String updateStatement = onParamsObject(updateSQL, updateParamsTable);

    Table<Integer, String, Object> insertParamsTable = HashBasedTable.create();

    String insertStatement = onParamsObject(insertSQL, insertParamsTable);
    try {
      if (!updateParamsTable.isEmpty()) {
        pUpdateStmt = conn.prepareStatement(updateStatement);
        pInsertStmt = conn.prepareStatement(insertStatement);
        for (T model : modelList) {
          // A fresh map per model records the bound values for toSQL; the insert binding writes
          // into the same map.
          Map<Integer, Object> traceMap = new HashMap<Integer, Object>();
          onParamsSet(pUpdateStmt, updateParamsTable, model, traceMap);
          // When execute reports a result set instead of a count, the model is neither counted nor
          // inserted.
          boolean bState = pUpdateStmt.execute();
          if (!bState) {
            int rowCount = pUpdateStmt.getUpdateCount();
            // Info level logs the statement with values inlined; otherwise the raw statement goes
            // to warn.
            if (logger.isInfoEnabled()) {
              logger.info("PreparedStatement Update SQL:{}", toSQL(updateStatement, traceMap));
            } else {
              logger.warn("PreparedStatement Update SQL:{}", updateStatement);
            }
            // With three models where two update one row each and the third updates none and
            // inserts one, the map is {1:2, 2:1}.
            if (rowCount < 1) {
              onParamsSet(pInsertStmt, insertParamsTable, model, traceMap);
              bState = pInsertStmt.execute();
              if (!bState) {
                rowCount = pInsertStmt.getUpdateCount();
                if (logger.isInfoEnabled()) {
                  logger.info("PreparedStatement Update SQL:{}", toSQL(insertStatement, traceMap));
                } else {
                  logger.warn("PreparedStatement UpdateInsert SQL:{}", insertStatement);
                }
                insertCount += rowCount;
              }
            } else {
              updateCount += rowCount;
            }
          }
        }
      } else {
        stmt = conn.createStatement();
        stmt.execute(updateStatement);
        logger.warn("Statement Update SQL:{}", updateStatement);
      }
    } finally {
      ReleaseObject.release(stmt);
      ReleaseObject.release(pUpdateStmt);
      ReleaseObject.release(pInsertStmt);
    }
    responseMap.put(1, updateCount);
    responseMap.put(2, insertCount);
    return responseMap;
  }

  /**
   * Returns execute()'s flag, which is true only when the first result is a ResultSet, so a
   * successful DDL normally yields false; failures throw.
   */
  public boolean onExecuteDDL(Connection conn, String statement) throws Exception {
    boolean response = false;
    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      response = stmt.execute(statement);
      logger.warn("Statement DDL:{}", statement);
    } finally {
      ReleaseObject.release(stmt);
    }
    return response;
  }

}
