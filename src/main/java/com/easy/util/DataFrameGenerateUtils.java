/*
 * Runs one SQL query on a caller-supplied connection and converts the whole result set into a
 * joinery DataFrame.
 */
package com.easy.util;

import joinery.DataFrame;
import joinery.impl.Serialization;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataFrameGenerateUtils {

    public static final DataFrame<Object> readSql(Connection connection, String sql) throws SQLException {
        try (
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql);
        ) {
            // The conversion runs inside the try block so the result set is still open. Statement
            // and result set are then closed, but the connection stays open.
            return Serialization.readSql(resultSet);
        }
    }

}
