// Stand-in for a DB2 server and its databases: one in-process H2 database (MODE=DB2) per
// host:port/database, set up with the DB2 catalog views, built-in routines and system procedures
// that the JSON API reads or calls. The databases live in memory, or in files under the directory
// that the system property db2.standin.dir names, so that they outlast the JVM.
package com.ibm.db2.jcc;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class DB2Server {

    private static final Set<String> started__ = new HashSet<String>();

    private DB2Server() {
    }

    private static final String R = DB2JsonRoutines.class.getName() + ".";
    private static final String P = DB2Procedures.class.getName() + ".";

    /**
     * The catalog views carry fixed values where DB2 keeps statistics: NPAGES and FPAGES are
     * always -1, STATS_TIME is always null and TEMPORALTYPE is always 'N', even after RUNSTATS.
     * CARD comes from the engine's row count estimate. TYPE is only 'V' or 'T', while DB2 also
     * reports aliases, nicknames and other kinds.
     */
    private static final String[] SETUP = {
        "CREATE SCHEMA IF NOT EXISTS SYSIBM",
        "CREATE SCHEMA IF NOT EXISTS SYSPROC",
        "CREATE SCHEMA IF NOT EXISTS SYSCAT",
        "CREATE SCHEMA IF NOT EXISTS SYSIBMTS",
        // built-in functions of DB2 that the engine lacks
        "CREATE ALIAS SYSIBM.JSON_VAL DETERMINISTIC FOR \"" + R + "jsonVal\"",
        "CREATE ALIAS SYSIBM.VARCHAR_BIT_FORMAT DETERMINISTIC FOR \"" + R + "varcharBitFormat\"",
        "CREATE ALIAS SYSIBM.BLOB DETERMINISTIC FOR \"" + R + "blob\"",
        "CREATE ALIAS SYSIBM.CONTAINS DETERMINISTIC FOR \"" + R + "contains\"",
        "CREATE ALIAS SYSIBM.DAYOFWEEK_ISO DETERMINISTIC FOR \"" + R + "dayOfWeekIso\"",
        "CREATE ALIAS SYSIBM.WEEK_ISO DETERMINISTIC FOR \"" + R + "weekIso\"",
        "CREATE ALIAS SYSIBM.CURRENT_TIMEZONE FOR \"" + P + "currentTimezone\"",
        // helpers of the driver's rewrites (hex text to binary, correlated JSON_TABLE as a range)
        "CREATE ALIAS SYSIBM.BITS DETERMINISTIC FOR \"" + R + "bits\"",
        "CREATE ALIAS SYSIBM.JSON_TABLE_COUNT DETERMINISTIC FOR \"" + R + "jsonTableCount\"",
        "CREATE ALIAS SYSIBM.JSON_TABLE_VALUE DETERMINISTIC FOR \"" + R + "jsonTableValue\"",
        "CREATE ALIAS SYSIBM.JSON_TABLE_BINARY_VALUE DETERMINISTIC FOR \"" + R + "jsonTableBinaryValue\"",
        // system procedures
        "CREATE ALIAS SYSPROC.ADMIN_CMD FOR \"" + P + "adminCmd\"",
        "CREATE ALIAS SYSPROC.SYSTS_CREATE FOR \"" + P + "systsCreate\"",
        "CREATE ALIAS SYSPROC.SYSTS_UPDATE FOR \"" + P + "systsUpdate\"",
        "CREATE ALIAS SYSPROC.SYSTS_DROP FOR \"" + P + "systsDrop\"",
        // text search catalog
        "CREATE TABLE SYSIBMTS.SYSTSMODEL(MODELNAME VARCHAR(128) NOT NULL PRIMARY KEY, STATUS INTEGER, INDEXMODEL CLOB)",
        "CREATE TABLE SYSIBMTS.SYSTSDEFAULTS(NAME VARCHAR(128) NOT NULL PRIMARY KEY, VALUE VARCHAR(512))",
        // third flag: index models (field-scoped search) are supported
        "INSERT INTO SYSIBMTS.SYSTSDEFAULTS VALUES ('ADJUSTMENTS', '001')",
        "CREATE TABLE SYSIBMTS.TSINDEXES(INDSCHEMA VARCHAR(128) NOT NULL, INDNAME VARCHAR(128) NOT NULL,"
            + " TABSCHEMA VARCHAR(128), TABNAME VARCHAR(128), COLNAME VARCHAR(128), CONFIGURATION VARCHAR(1024),"
            + " LAST_UPDATE TIMESTAMP, PRIMARY KEY(INDSCHEMA, INDNAME))",
        // catalog views
        "CREATE VIEW SYSCAT.SCHEMATA AS SELECT SCHEMA_NAME AS SCHEMANAME, SCHEMA_OWNER AS OWNER, SCHEMA_OWNER AS DEFINER,"
            + " REMARKS FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME <> 'INFORMATION_SCHEMA'",
        "CREATE VIEW SYSCAT.TABLES AS SELECT TABLE_SCHEMA AS TABSCHEMA, TABLE_NAME AS TABNAME,"
            + " CASE TABLE_TYPE WHEN 'VIEW' THEN 'V' ELSE 'T' END AS TYPE, CAST(ROW_COUNT_ESTIMATE AS BIGINT) AS CARD,"
            + " CAST(-1 AS BIGINT) AS NPAGES, CAST(-1 AS BIGINT) AS FPAGES, CAST(NULL AS TIMESTAMP) AS STATS_TIME,"
            + " CAST('N' AS CHAR(1)) AS TEMPORALTYPE, REMARKS"
            + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'",
        "CREATE VIEW SYSCAT.COLUMNS AS SELECT TABLE_SCHEMA AS TABSCHEMA, TABLE_NAME AS TABNAME, COLUMN_NAME AS COLNAME,"
            + " ORDINAL_POSITION - 1 AS COLNO, DATA_TYPE AS TYPENAME, CHARACTER_MAXIMUM_LENGTH AS LENGTH,"
            + " NUMERIC_SCALE AS SCALE, CASE IS_NULLABLE WHEN 'YES' THEN 'Y' ELSE 'N' END AS NULLS,"
            + " CASE IS_GENERATED WHEN 'ALWAYS' THEN 'A' ELSE ' ' END AS GENERATED, GENERATION_EXPRESSION AS TEXT"
            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'",
        "CREATE VIEW SYSCAT.ROUTINES AS SELECT ROUTINE_SCHEMA AS ROUTINESCHEMA, ROUTINE_NAME AS ROUTINENAME,"
            + " CASE ROUTINE_TYPE WHEN 'PROCEDURE' THEN 'P' ELSE 'F' END AS ROUTINETYPE, SPECIFIC_NAME AS SPECIFICNAME"
            + " FROM INFORMATION_SCHEMA.ROUTINES",
        // the DB2 text of each trigger made by CREATE TRIGGER (DB2Trigger)
        "CREATE TABLE SYSIBM.SYSTRIGGERS(TRIGSCHEMA VARCHAR(128) NOT NULL, TRIGNAME VARCHAR(128) NOT NULL, TEXT CLOB,"
            + " PRIMARY KEY(TRIGSCHEMA, TRIGNAME))",
        "CREATE VIEW SYSCAT.TRIGGERS AS SELECT TRIGGER_SCHEMA AS TRIGSCHEMA, TRIGGER_NAME AS TRIGNAME,"
            + " EVENT_OBJECT_SCHEMA AS TABSCHEMA, EVENT_OBJECT_TABLE AS TABNAME, S.TEXT FROM INFORMATION_SCHEMA.TRIGGERS"
            + " LEFT JOIN SYSIBM.SYSTRIGGERS S ON S.TRIGSCHEMA = TRIGGER_SCHEMA AND S.TRIGNAME = TRIGGER_NAME",
        "CREATE VIEW SYSCAT.INDEXES AS SELECT INDEX_SCHEMA AS INDSCHEMA, INDEX_NAME AS INDNAME,"
            + " TABLE_SCHEMA AS TABSCHEMA, TABLE_NAME AS TABNAME,"
            + " CASE INDEX_TYPE_NAME WHEN 'PRIMARY KEY' THEN 'P' WHEN 'UNIQUE INDEX' THEN 'U' ELSE 'D' END AS UNIQUERULE"
            + " FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'",
    };

    /** H2 URL of the database host:port/database, set up on first use. */
    static synchronized Connection open(String host, int port, String database) throws SQLException {
        String key = (host.toLowerCase(Locale.ROOT) + "_" + port + "_" + database.toUpperCase(Locale.ROOT))
                .replaceAll("[^A-Za-z0-9_]", "_");
        String dir = System.getProperty("db2.standin.dir");
        // The host and port only pick a database name; nothing is contacted over the network,
        // unlike with a DB2 server.
        String url = (dir == null ? "jdbc:h2:mem:db2_" : "jdbc:h2:file:" + new File(dir, "db2_").getAbsolutePath())
                + key + ";MODE=DB2;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE,UNIQUE";
        // Every connection opens as the same engine user with an empty password, since no client
        // user or password reaches this method; DB2 would authenticate the caller.
        Connection con = DriverManager.getConnection(url, "DB2", "");
        if (!started__.contains(key)) {
            Statement s = con.createStatement();
            try {
                ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'SYSCAT'");
                rs.next();
                if (rs.getInt(1) == 0)
                    for (String sql : SETUP)
                        s.execute(sql);
            } finally {
                s.close();
            }
            started__.add(key);
        }
        return con;
    }
}
