// Part of the stand-in for the Informix JDBC driver's com.informix.timeseries package: reads and writes the
// tables of the current database (calendarpatterns, calendartable, tscontainertable, tsrowtypes, made with
// each database by the stand-in server) in which calendar patterns, calendars, containers and row types are kept.
package com.informix.timeseries;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

final class TimeSeriesCatalog {

    private TimeSeriesCatalog() {
    }

    static int update(Connection connection, String sql, Object... args) throws SQLException {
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
