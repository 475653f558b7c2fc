// Stand-in for the DB2 JDBC driver's SQL exception: an SQLException with DB2's SQLCODE as error code,
// DB2's SQLSTATE and an SQLCA, mapped from the errors of the H2 engine behind the stand-in.
package com.ibm.db2.jcc;

import java.sql.SQLException;

class DB2SqlException extends SQLException implements DB2Diagnosable {

    private static final long serialVersionUID = 1L;

    private final DB2Sqlca sqlca_;

    DB2SqlException(String message, String sqlState, int sqlCode, Throwable cause) {
        // DB2 driver messages carry the SQLERRMC tokens and the DRIVER level after SQLSTATE; here
        // the engine's or routine's message text follows instead.
        super("DB2 SQL Error: SQLCODE=" + sqlCode + ", SQLSTATE=" + sqlState + ", " + message, sqlState, sqlCode, cause);
        sqlca_ = new DB2Sqlca(sqlCode, sqlState, message);
    }

    static DB2SqlException of(String message, String sqlState, int sqlCode) {
        return new DB2SqlException(message, sqlState, sqlCode, null);
    }

    public DB2Sqlca getSqlca() {
        return sqlca_;
    }

    /** H2 error code to DB2 SQLCODE and SQLSTATE. */
    private static final Object[][] MAP = {
        // table or view, schema, sequence, index, trigger, constraint not found
        { 42102, -204, "42704" }, { 42103, -204, "42704" }, { 42104, -204, "42704" }, { 90079, -204, "42704" },
        { 90036, -204, "42704" }, { 42112, -204, "42704" }, { 90042, -204, "42704" }, { 90057, -204, "42704" },
        { 42122, -206, "42703" }, { 42121, -612, "42711" },
        // routine not found: in a statement (-440), or when dropped (-458)
        { 90022, -440, "42884" }, { 90077, -458, "42883" }, { 90087, -440, "42884" },
        // object already exists
        { 42101, -601, "42710" }, { 42111, -601, "42710" }, { 90076, -601, "42710" }, { 90078, -601, "42710" },
        { 90035, -601, "42710" }, { 90041, -601, "42710" }, { 90045, -601, "42710" },
        { 23505, -803, "23505" }, { 23502, -407, "23502" }, { 23503, -530, "23503" }, { 23513, -545, "23513" },
        { 22001, -433, "22001" }, { 22003, -413, "22003" }, { 22012, -802, "22012" }, { 22018, -420, "22018" },
        { 22007, -180, "22007" }, { 42000, -104, "42601" }, { 42001, -104, "42601" }, { 90046, -104, "42601" },
        { 90043, -440, "42884" }, { 90107, -478, "42893" }, { 90006, -407, "23502" }, { 90012, -313, "07004" },
        { 90008, -171, "42815" }, { 90009, -171, "42815" }, { 40001, -911, "40001" }, { 50200, -911, "40001" },
        { 90007, -4470, "08003" }, { 90067, -4499, "08001" }, { 90098, -4499, "08001" }, { 90121, -4499, "08001" },
        { 90108, -954, "57011" }, { 90020, -4499, "08001" }, { 90013, -1013, "08001" }, { 90017, -624, "42889" },
    };

    /** A DB2-shaped exception for an exception of the engine (unchanged when it already is one). */
    static SQLException map(SQLException e) {
        if (e instanceof DB2SqlException || e instanceof java.sql.BatchUpdateException)
            return e;
        // an error raised by a routine of the stand-in keeps its own SQLCODE and SQLSTATE
        if (e.getErrorCode() < 0)
            return new DB2SqlException(firstLine(e), e.getSQLState(), e.getErrorCode(), e);
        for (Object[] m : MAP) {
            if ((Integer) m[0] == e.getErrorCode())
                return new DB2SqlException(firstLine(e), (String) m[2], (Integer) m[1], e);
        }
        String state = e.getSQLState();
        return new DB2SqlException(firstLine(e), state == null ? "58004" : state, -901, e);
    }

    private static String firstLine(SQLException e) {
        String m = e.getMessage();
        if (m == null)
            return "";
        int i = m.indexOf("; SQL statement:");
        if (i >= 0)
            m = m.substring(0, i);
        // a routine's own DB2 error comes back wrapped by the engine
        return m.replaceFirst("^DB2 SQL Error: SQLCODE=-?\\d+, SQLSTATE=\\w+, ", "");
    }
}
