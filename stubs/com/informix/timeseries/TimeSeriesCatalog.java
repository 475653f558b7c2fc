// Part of the stand-in for the Informix JDBC driver's com.informix.timeseries package: the tables of the
// current database in which the stand-in server keeps calendar patterns, calendars, containers and row
// types, and the SQL that reads and writes them.
package com.informix.timeseries;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

final class TimeSeriesCatalog {

    private static final String[] TABLES = {
        "CREATE TABLE IF NOT EXISTS calendarpatterns (cp_name VARCHAR(128) PRIMARY KEY, cp_pattern VARCHAR(4096))",
        "CREATE TABLE IF NOT EXISTS calendartable (c_id INT PRIMARY KEY, c_name VARCHAR(128) UNIQUE, "
                + "c_calendar_start TIMESTAMP, c_pattern_start TIMESTAMP, c_pattern VARCHAR(4096))",
        "CREATE TABLE IF NOT EXISTS tscontainertable (name VARCHAR(128) PRIMARY KEY, subtype VARCHAR(128), "
                + "partitiondesc VARCHAR(128), first_extent INT, next_extent INT)",
        "CREATE TABLE IF NOT EXISTS tsrowtypes (name VARCHAR(128) PRIMARY KEY, definition VARCHAR(4096))" };

    private TimeSeriesCatalog() {
    }

    static void ensure(Connection connection) throws SQLException {
        Statement stmt = connection.createStatement();
        try {
            for (String sql : TABLES) {
                stmt.execute(sql);
            }
        } finally {
            stmt.close();
        }
    }

    static int update(Connection connection, String sql, Object... args) throws SQLException {
        ensure(connection);
        PreparedStatement pstmt = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                pstmt.setObject(i + 1, args[i]);
            }
            return pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }
    }

    static List<Object[]> query(Connection connection, String sql) throws SQLException {
        ensure(connection);
        List<Object[]> rows = new ArrayList<Object[]>();
        Statement stmt = connection.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        } finally {
            stmt.close();
        }
        return rows;
    }
}
