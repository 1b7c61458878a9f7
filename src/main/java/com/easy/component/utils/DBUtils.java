/*
 * Builds SQL or Java source text from the column metadata of a caller-supplied query: a CREATE
 * TEMPORARY TABLE statement, an INSERT template with ${name,type} placeholders, or a class body
 * with one field per column. Each method runs the query on the caller's connection with a plain
 * Statement and walks ResultSetMetaData columns in order. Column types are mapped through the
 * inherited onConvertDbType and onConvertBeanType. The result set and statement are released in
 * finally, but the connection stays open for the caller. Callers reach the shared instance through
 * getInstance.
 */
package com.easy.component.utils;

import com.easy.component.utils.sql.SQLBaseDataFrame;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class DBUtils extends SQLBaseDataFrame {

    /**
     * Process-wide instance, created on the first getInstance call.
     */
    private static DBUtils service;

    /**
     * Synchronized and re-checking null, so threads that race on the first call construct only one
     * instance.
     */
    private static synchronized void initInstance() {
        if (service == null) {
            service = new DBUtils();
        }
    }

    /**
     * The unsynchronized null check lets calls after creation skip the lock.
     */
    public static DBUtils getInstance() {
        if (service == null) {
            initInstance();
        }
        return service;
    }

    /**
     * Only the query's metadata is read and no rows are fetched. For columns id and name this
     * yields two lines, each a tab, the label left-justified in 30 characters and the converted
     * type, with a comma after id only.
     */
    public String onGenerateTemporaryTable(Connection conn, String querySQL, String tableName) throws Exception {
        Statement stmt = null;
        ResultSet rs = null;
        StringBuffer buffer = new StringBuffer();
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(querySQL);

            ResultSetMetaData rsmd = rs.getMetaData();

            // JDBC column indexes start at 1, hence i + 1 throughout.
            for (int i = 0; i < rsmd.getColumnCount(); i++) {
                String colName = rsmd.getColumnLabel(i + 1);
                String colType = rsmd.getColumnTypeName(i + 1);
                int colWidth = rsmd.getPrecision(i + 1);
                int colScale = rsmd.getScale(i + 1);
                System.out.println(
                        String.format("colname:%1$s coltype:%2$s colwidth:%3$d colscale:%4$d", colName, colType, colWidth, colScale));
                buffer.append(
                        String.format("\t%1$-30s%2$s%3$s\r\n",
                                colName,
                                onConvertDbType(
                                        colType,
                                        colWidth,
                                        colScale),
                                (i + 1) < rsmd.getColumnCount() ? "," : ""));
            }
        } finally {
            // Runs even when the query fails; the connection is not closed because the caller owns
            // it.
            ReleaseObject.release(rs);
            ReleaseObject.release(stmt);
        }
        // Table name and column text are inserted as given, with no quoting.
        return String.format("CREATE TEMPORARY TABLE %1$s\r\n(\r\n%2$s)", tableName, buffer.toString());
    }

    /**
     * Column list and bind list are built in step, so the Nth column name lines up with the Nth
     * ${label,type} placeholder.
     */
    public String onGenerateTableInsert(Connection conn, String querySQL, String tableName, int breakColCount) throws Exception {
        Statement stmt = null;
        ResultSet rs = null;
        StringBuffer columnBuffer = new StringBuffer();
        StringBuffer bindBuffer = new StringBuffer();
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(querySQL);

            ResultSetMetaData rsmd = rs.getMetaData();

            for (int i = 0; i < rsmd.getColumnCount(); i++) {
                String colName = rsmd.getColumnLabel(i + 1);
                String colType = rsmd.getColumnTypeName(i + 1);

                String breakString = "";
                // A line break follows every breakColCount-th column except the last; zero or
                // negative disables breaks. With 5 columns and breakColCount 2, breaks come after
                // columns 2 and 4 only.
                if (breakColCount > 0 && (i + 1) % breakColCount == 0 && (i + 1) < rsmd.getColumnCount()) {
                    breakString = "\r\n";
                }

                columnBuffer.append(String.format("%1$s%2$s%3$s",
                        colName, (i + 1) < rsmd.getColumnCount() ? "," : "",
                        breakString));

                bindBuffer.append(String.format("${%1$s,%2$s}%3$s%4$s",
                        colName,
                        onConvertBeanType(colType),
                        (i + 1) < rsmd.getColumnCount() ? "," : "",
                        breakString));
            }
        } finally {
            ReleaseObject.release(rs);
            ReleaseObject.release(stmt);
        }
        return String.format("INSERT INTO %1$s(%2$s)\r\nVALUES(%3$s)",
                tableName,
                columnBuffer.toString(),
                bindBuffer.toString());
    }

    /**
     * Emits one field per result column, typed by onConvertBeanType and named by the column label
     * exactly as the database reports it.
     */
    public String onCreateModel(Connection conn, String querySQL, String modelName) throws Exception {
        Statement stmt = null;
        ResultSet rs = null;
        StringBuffer buffer = new StringBuffer();
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(querySQL);

            ResultSetMetaData rsmd = rs.getMetaData();

            for (int i = 0; i < rsmd.getColumnCount(); i++) {
                String colName = rsmd.getColumnLabel(i + 1);
                String colType = rsmd.getColumnTypeName(i + 1);
                System.out.println(
                        String.format("colname:%1$s coltype:%2$s", colName, colType));
                buffer.append(
                        String.format("\t%1$-30s%2$s;\r\n",
                                onConvertBeanType(colType),
                                colName));
            }
        } finally {
            ReleaseObject.release(rs);
            ReleaseObject.release(stmt);
        }
        return String.format("public class %1$s {\r\n%2$s}\r\n", modelName, buffer.toString());
    }

}
