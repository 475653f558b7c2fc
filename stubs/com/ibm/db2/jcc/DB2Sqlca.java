// Stand-in for the DB2 JDBC driver's SQL communication area (SQLCODE, SQLSTATE and message of an error).
package com.ibm.db2.jcc;

import java.sql.SQLException;

/**
 * Only SQLCODE, SQLSTATE and message are kept here; the driver's class also gives the SQLERRMC
 * tokens, SQLERRD and SQLWARN.
 */
public class DB2Sqlca {

    private final int sqlCode_;
    private final String sqlState_;
    private final String message_;

    DB2Sqlca(int sqlCode, String sqlState, String message) {
        sqlCode_ = sqlCode;
        sqlState_ = sqlState;
        message_ = message;
    }

    public int getSqlCode() {
        return sqlCode_;
    }

    public String getSqlState() {
        return sqlState_;
    }

    /** The server's message text, formatted as DB2 shows it. */
    public String getMessage() throws SQLException {
        return message_ + " SQLCODE=" + sqlCode_ + ", SQLSTATE=" + sqlState_;
    }
}
