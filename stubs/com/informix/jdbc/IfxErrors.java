// Part of the stand-in for the Informix server behind com.informix.jdbc: raises errors with Informix SQL
// error codes, and turns the errors of the H2 database behind the stand-in into them.
package com.informix.jdbc;

import java.sql.SQLException;

final class IfxErrors {

    private IfxErrors() {
    }

    static SQLException error(int code, String message, Throwable cause) {
        SQLException e = new SQLException(message, "IX000", code);
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    /** An H2 error as the Informix error of the same meaning; Informix errors pass unchanged. */
    static SQLException map(SQLException e) {
        int code = e.getErrorCode();
        if (code < 0) {
            String message = e.getMessage();
            int sql = message == null ? -1 : message.indexOf("; SQL statement:");
            return sql > 0 && e.getClass().getName().startsWith("org.h2") ? error(code, message.substring(0, sql), e) : e;
        }
        for (Throwable c = e.getCause(); c != null; c = c.getCause()) {
            if (c instanceof SQLException && ((SQLException) c).getErrorCode() < 0) {
                return error(((SQLException) c).getErrorCode(), c.getMessage(), e);
            }
        }
        String message = e.getMessage();
        int ifx;
        switch (code) {
            case 42102: case 42104: ifx = -206; break;               // table not found
            case 42122: ifx = -217; break;                          // column not found
            case 42101: ifx = -310; break;                          // table exists
            case 42111: ifx = -316; break;                          // index exists
            case 42112: ifx = -319; break;                          // index not found
            case 90079: ifx = -329; break;                          // database not found
            case 90022: case 90023: ifx = -674; break;              // routine not found
            case 23502: ifx = -391; break;                          // null into a not null column
            case 22018: case 22007: case 22001: ifx = -1213; break; // conversion
            case 22012: ifx = -1202; break;                         // division by zero
            case 40001: ifx = -143; break;                          // deadlock
            case 50200: ifx = -244; break;                          // lock timeout
            case 23505:                                             // duplicate key
                ifx = message != null && message.contains(".PRIMARY_KEY_") ? -268 : -239;
                break;
            case 42000: case 42001: case 90052: ifx = -201; break;  // syntax
            // H2 error codes that have no case here all become -999, so errors a real Informix
            // server would report under separate codes cannot be told apart by code.
            default: ifx = -999;
        }
        return error(ifx, message, e);
    }
}
