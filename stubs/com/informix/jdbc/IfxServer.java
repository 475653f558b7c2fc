// Part of the stand-in for the Informix server behind com.informix.jdbc: one server per INFORMIXSERVER
// name, an in-process H2 database in which each Informix database is a schema. It makes and drops the
// databases with their catalogs (systables, syscolumns, sysindices, sysdual, the TimeSeries tables and
// the BSON routines), keeps sysmaster (sysdatabases, sysdbslocale, sysopendb and the tables of
// IfxSysmaster), sysadmin (the SQL administration API of IfxAdmin) and syscdr (the replication
// definitions), and records tables and indexes in the catalogs as DDL runs.
package com.informix.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

final class IfxServer {

    private static final Map<String, IfxServer> SERVERS = new HashMap<String, IfxServer>();

    static final int BSON_EXTENDED_ID = 25;
    static final int PAGE_SIZE = 2048;

    private static final String[] CATALOG = {
        "CREATE TABLE ifx_tables (tabid INT PRIMARY KEY, tabname VARCHAR(128) UNIQUE, owner CHAR(32), site VARCHAR(256), "
                + "partnum INT DEFAULT NEXT VALUE FOR sysmaster.ifx_partnum, "
                + "flags INT DEFAULT 0, tabtype CHAR(1) DEFAULT 'T', rowsize INT DEFAULT 0, fextsize INT DEFAULT 16, "
                + "nextsize INT DEFAULT 16, locklevel CHAR(1) DEFAULT 'P', created DATE DEFAULT CURRENT_DATE)",
        "CREATE TABLE sysindices (idxname VARCHAR(128) PRIMARY KEY, owner CHAR(32), tabid INT, idxtype CHAR(1), "
                + "clustered CHAR(1) DEFAULT '-', indexattr INT DEFAULT 0, jparam VARCHAR, pagesize INT, levels INT DEFAULT 1, "
                + "leaves INT DEFAULT 1, nunique INT DEFAULT 0, ifx_keys VARCHAR, ifx_columns VARCHAR, "
                + "partnum INT DEFAULT NEXT VALUE FOR sysmaster.ifx_partnum)",
        "CREATE TABLE sysdual (dummy CHAR(1))",
        "INSERT INTO sysdual VALUES ('X')",
        "CREATE TABLE calendarpatterns (cp_name VARCHAR(128) PRIMARY KEY, cp_pattern VARCHAR(4096))",
        "CREATE TABLE calendartable (c_id INT PRIMARY KEY, c_name VARCHAR(128) UNIQUE, c_calendar_start TIMESTAMP, "
                + "c_pattern_start TIMESTAMP, c_pattern VARCHAR(4096))",
        "INSERT INTO calendarpatterns VALUES ('ts_1sec', '{1 on}, second'), ('ts_1min', '{1 on}, minute'), "
                + "('ts_15min', '{1 on, 14 off}, minute'), ('ts_30min', '{1 on, 29 off}, minute'), ('ts_1hour', '{1 on}, hour'), "
                + "('ts_1day', '{1 on}, day'), ('ts_1week', '{1 on}, week'), ('ts_1month', '{1 on}, month'), "
                + "('ts_1year', '{1 on}, year')",
        "INSERT INTO calendartable SELECT ROWNUM(), cp_name, TIMESTAMP '2011-01-01 00:00:00', TIMESTAMP '2011-01-01 00:00:00', "
                + "cp_pattern FROM calendarpatterns",
        "CREATE TABLE tscontainertable (name VARCHAR(128) PRIMARY KEY, subtype VARCHAR(128), partitiondesc VARCHAR(128), "
                + "first_extent INT, next_extent INT)",
        "CREATE TABLE tsrowtypes (name VARCHAR(128) PRIMARY KEY, definition VARCHAR(4096))",
        "CREATE VIEW systables AS SELECT m.tabname, m.owner, m.partnum, m.tabid, m.rowsize, "
                + "(SELECT COUNT(*) FROM information_schema.columns c WHERE c.table_schema = '%1$s' AND c.table_name = m.tabname "
                + "AND c.column_name NOT LIKE 'ifx\\_%%') AS ncols, "
                + "(SELECT COUNT(*) FROM %1$s.sysindices i WHERE i.tabid = m.tabid) AS nindexes, "
                + "COALESCE((SELECT t.row_count_estimate FROM information_schema.tables t WHERE t.table_schema = '%1$s' "
                + "AND t.table_name = m.tabname), 0) AS nrows, m.created, m.tabtype, m.site, m.flags, m.locklevel, "
                + "m.fextsize, m.nextsize, " + PAGE_SIZE + " AS pagesize FROM %1$s.ifx_tables m",
        "CREATE VIEW syscolumns AS SELECT c.column_name AS colname, m.tabid, c.ordinal_position AS colno, "
                + "CASE WHEN c.domain_name = 'bson' THEN 40 ELSE CASE LOWER(c.data_type) WHEN 'character' THEN 0 "
                + "WHEN 'smallint' THEN 1 WHEN 'integer' THEN 2 WHEN 'double precision' THEN 3 WHEN 'real' THEN 4 "
                + "WHEN 'numeric' THEN 5 WHEN 'decimal' THEN 5 WHEN 'date' THEN 7 WHEN 'timestamp' THEN 10 "
                + "WHEN 'binary varying' THEN 11 WHEN 'character large object' THEN 12 WHEN 'character varying' THEN 13 "
                + "WHEN 'interval' THEN 14 WHEN 'boolean' THEN 45 WHEN 'bigint' THEN 52 ELSE 41 END END "
                + "+ CASE WHEN c.is_nullable = 'NO' THEN 256 ELSE 0 END AS coltype, "
                + "CASE WHEN c.domain_name = 'bson' THEN 4096 ELSE COALESCE(c.character_maximum_length, c.numeric_precision, 0) END "
                + "AS collength, CASE WHEN c.domain_name = 'bson' THEN " + BSON_EXTENDED_ID + " ELSE 0 END AS extended_id "
                + "FROM information_schema.columns c JOIN %1$s.ifx_tables m ON c.table_schema = '%1$s' "
                + "AND c.table_name = m.tabname WHERE c.column_name NOT LIKE 'ifx\\_%%'" };

    private static final String[] SYSMASTER = {
        "CREATE TABLE sysdatabases (name VARCHAR(128) PRIMARY KEY, partnum INT, owner CHAR(32), created DATE DEFAULT "
                + "CURRENT_DATE, is_logging INT DEFAULT 0, is_buff_log INT DEFAULT 0, is_ansi INT DEFAULT 0, "
                + "is_nls INT DEFAULT 1, flags INT DEFAULT 0)",
        "CREATE TABLE sysdbslocale (dbs_dbsname VARCHAR(128) PRIMARY KEY, dbs_collate CHAR(32))",
        "CREATE TABLE sysopendb (odb_sessionid INT, odb_dbname VARCHAR(128), odb_iscurrent CHAR(1), odb_isolation INT)" };

    /** The sysadmin database: the SQL administration API and the history of its commands. */
    private static final String[] SYSADMIN = {
        "CREATE TABLE command_history (cmd_number INT PRIMARY KEY, cmd_exec_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                + "cmd_user VARCHAR(32), cmd_hostname VARCHAR(256), cmd_executed VARCHAR(4096), cmd_ret_status INT, "
                + "cmd_ret_msg VARCHAR(4096))",
        "CREATE TABLE ifx_autolocate (dbname VARCHAR(128) PRIMARY KEY, mode VARCHAR(32), dbspaces VARCHAR(4096))",
        "CREATE ALIAS admin FOR \"com.informix.jdbc.IfxAdmin.admin\"",
        "CREATE ALIAS task FOR \"com.informix.jdbc.IfxAdmin.task\"" };

    private static final String[] CATALOG_TABLES = { "systables", "syscolumns", "sysindices", "sysdual",
        "calendarpatterns", "calendartable", "tscontainertable", "tsrowtypes", "sysdatabases", "sysdbslocale", "sysopendb",
        "sysha_type", "systabnames", "sysptntab", "sysptnhdr", "sysextents" };

    private final String url;
    final String name;
    private boolean defined;

    private IfxServer(String name) {
        this.name = name;
        // DB_CLOSE_DELAY=-1 keeps this H2 in-memory database open until the JVM exits, so every
        // database of the server lives only as long as the process and is never written to disk,
        // unlike an Informix server's.
        this.url = "jdbc:h2:mem:informix_" + name.replaceAll("\\W", "_") + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE"
                + ";NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND";
    }

    static synchronized IfxServer get(String name) throws SQLException {
        IfxServer server = SERVERS.get(name);
        if (server == null) {
            server = new IfxServer(name);
            Connection c = server.open();
            try {
                server.createDatabase(c, "sysmaster", "informix", "en_US.819", false);
                server.createDatabase(c, "sysadmin", "informix", "en_US.819", true);
                server.createDatabase(c, "syscdr", "informix", "en_US.819", true);
            } finally {
                c.close();
            }
            SERVERS.put(name, server);
        }
        return server;
    }

    /** Records the server's name and, from its first connection, its address. */
    synchronized void define(Connection h2, String host, String port) throws SQLException {
        if (!defined) {
            IfxSysmaster.defineServer(h2, name, host, port);
            defined = true;
        }
    }

    Connection open() throws SQLException {
        return DriverManager.getConnection(url, "informix", "");
    }

    static boolean databaseExists(Connection h2, String name) throws SQLException {
        return count(h2, "SELECT COUNT(*) FROM information_schema.schemata WHERE schema_name = ?", name) > 0;
    }

    static int count(Connection h2, String sql, Object... args) throws SQLException {
        PreparedStatement pstmt = h2.prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                pstmt.setObject(i + 1, args[i]);
            }
            ResultSet rs = pstmt.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } finally {
            pstmt.close();
        }
    }

    static int update(Connection h2, String sql, Object... args) throws SQLException {
        PreparedStatement pstmt = h2.prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                pstmt.setObject(i + 1, args[i]);
            }
            return pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }
    }

    synchronized void createDatabase(Connection h2, String name, String owner, String locale, boolean logged)
            throws SQLException {
        if (databaseExists(h2, name)) {
            throw IfxErrors.error(-330, "Cannot create or rename the database " + name + ": it exists", null);
        }
        Statement stmt = h2.createStatement();
        try {
            stmt.execute("CREATE SCHEMA " + name);
            if (name.equals("sysmaster")) {
                stmt.execute("CREATE SEQUENCE sysmaster.ifx_partnum START WITH 1048832");
            }
            stmt.execute("CREATE DOMAIN " + name + ".bson AS VARBINARY");
            for (String[] routine : BsonFunctions.ROUTINES) {
                String method = routine[1].contains(".") ? "com.informix.jdbc." + routine[1]
                        : BsonFunctions.class.getName() + "." + routine[1];
                stmt.execute("CREATE ALIAS " + name + "." + routine[0] + (routine.length == 2 ? " DETERMINISTIC" : "")
                        + " FOR \"" + method + "\"");
            }
            for (String[] aggregate : BsonFunctions.AGGREGATES) {
                stmt.execute("CREATE AGGREGATE " + name + "." + aggregate[0] + " FOR \"com.informix.jdbc." + aggregate[1] + "\"");
            }
            stmt.execute("CREATE ALIAS " + name + ".bson_compare_doc DETERMINISTIC FOR \"" + BsonFunctions.class.getName()
                    + ".bsonCompareDocuments\"");
            String schema = stmt.getConnection().getSchema();
            stmt.execute("SET SCHEMA " + name);
            try {
                // Each CATALOG statement is formatted with the database name, so systables and
                // syscolumns are views over H2's information_schema that follow every schema
                // change at once and leave out columns named ifx_, whereas Informix keeps
                // systables and syscolumns as tables of its own.
                for (String sql : CATALOG) {
                    stmt.execute(String.format(sql, name));
                }
                if (name.equals("sysmaster")) {
                    for (String sql : SYSMASTER) {
                        stmt.execute(sql);
                    }
                    for (String sql : IfxSysmaster.TABLES) {
                        stmt.execute(sql);
                    }
                } else if (name.equals("sysadmin") || name.equals("syscdr")) {
                    for (String sql : name.equals("sysadmin") ? SYSADMIN : IfxAdmin.SYSCDR) {
                        stmt.execute(sql);
                    }
                }
                // Tabids are counted from 1 in CATALOG_TABLES order and only for the tables this
                // database actually has, so a catalog table's tabid can differ between databases
                // and need not match the one Informix gives it.
                int tabid = 1;
                for (String table : CATALOG_TABLES) {
                    if (count(h2, "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ? AND table_name = ?",
                            name, table) > 0) {
                        update(h2, "INSERT INTO ifx_tables (tabid, tabname, owner, tabtype) VALUES (?, ?, 'informix', ?)",
                                tabid++, table, table.startsWith("sys") && !table.equals("sysindices") ? "V" : "T");
                    }
                }
            } finally {
                stmt.execute("SET SCHEMA " + schema);
            }
            int partnum = count(h2, "SELECT NEXT VALUE FOR sysmaster.ifx_partnum");
            update(h2, "INSERT INTO sysmaster.sysdatabases (name, partnum, owner, is_logging) VALUES (?, ?, ?, ?)", name,
                    partnum, owner, logged ? 1 : 0);
            update(h2, "INSERT INTO sysmaster.sysdbslocale (dbs_dbsname, dbs_collate) VALUES (?, ?)", name, locale);
        } finally {
            stmt.close();
        }
    }

    synchronized void dropDatabase(Connection h2, String name) throws SQLException {
        if (!databaseExists(h2, name) || name.equals("sysmaster")) {
            throw IfxErrors.error(-329, "Database not found or no system permission: " + name, null);
        }
        Statement stmt = h2.createStatement();
        try {
            stmt.execute("DROP SCHEMA " + name + " CASCADE");
        } finally {
            stmt.close();
        }
        update(h2, "DELETE FROM sysmaster.sysdatabases WHERE name = ?", name);
        update(h2, "DELETE FROM sysmaster.sysdbslocale WHERE dbs_dbsname = ?", name);
        update(h2, "DELETE FROM sysmaster.sysopendb WHERE odb_dbname = ?", name);
    }
}
