// Stand-in for DB2 system procedures (SYSPROC.ADMIN_CMD, the SYSPROC.SYSTS_* text search procedures) and
// special registers, as Java routines of the H2 engine behind the DB2 stand-in.
package com.ibm.db2.jcc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DB2Procedures {

    private DB2Procedures() {
    }

    private static final Pattern REORG = Pattern.compile(
            "^\\s*REORG\\s+(?:TABLE|INDEXES\\s+ALL\\s+FOR\\s+TABLE)\\s+(?:(\"?[\\w$#@]+\"?)\\.)?(\"?[\\w$#@]+\"?).*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern RUNSTATS = Pattern.compile(
            "^\\s*RUNSTATS\\s+ON\\s+TABLE\\s+(?:(\"?[\\w$#@]+\"?)\\.)?(\"?[\\w$#@]+\"?).*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * ADMIN_CMD(command): REORG TABLE and RUNSTATS ON TABLE check the table (the engine keeps its
     * storage in order by itself and counts rows as they change); other commands are not supported.
     */
    public static void adminCmd(Connection con, String command) throws SQLException {
        Matcher m = REORG.matcher(command);
        if (!m.find()) {
            m = RUNSTATS.matcher(command);
            if (!m.find())
                throw DB2SqlException.of("The command \"" + command + "\" is not supported by ADMIN_CMD.", "42601", -104);
        }
        String schema = m.group(1) == null ? currentSchema(con) : name(m.group(1));
        String table = name(m.group(2));
        if (!exists(con, "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?", schema, table))
            throw DB2SqlException.of(schema + "." + table + " is an undefined name.", "42704", -204);
    }

    private static String name(String n) {
        return n.startsWith("\"") ? n.substring(1, n.length() - 1) : n.toUpperCase(Locale.ROOT);
    }

    private static String currentSchema(Connection con) throws SQLException {
        ResultSet rs = con.createStatement().executeQuery("SELECT CURRENT_SCHEMA");
        rs.next();
        return rs.getString(1);
    }

    private static boolean exists(Connection con, String sql, Object... args) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            return ps.executeQuery().next();
        } finally {
            ps.close();
        }
    }

    private static int update(Connection con, String sql, Object... args) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    private static final Pattern TARGET = Pattern.compile("^\\s*(?:(\"?[\\w$#@]+\"?)\\.)?(\"?[^\\s(]+\"?)\\s*\\(\\s*(\"?\\w+\"?)\\s*\\)\\s*$");

    /**
     * SYSTS_CREATE(index schema, index name, 'schema.table (column)', options, locale, message):
     * records a text index on a column; CONTAINS searches the column's documents.
     */
    public static String systsCreate(Connection con, String indSchema, String indName, String target, String options,
            String locale, String message) throws SQLException {
        // DB2 returns the message through its last, output parameter; here message is an unused
        // input, the text comes back as the return value, the locale is ignored and options are
        // only stored.
        Matcher m = TARGET.matcher(target);
        if (!m.find())
            throw DB2SqlException.of("The text search target \"" + target + "\" is not valid.", "42601", -104);
        String schema = m.group(1) == null ? currentSchema(con) : name(m.group(1));
        String table = m.group(2).startsWith("\"") ? m.group(2).substring(1, m.group(2).length() - 1) : m.group(2);
        String column = name(m.group(3));
        if (!exists(con, "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?",
                schema, table, column))
            throw DB2SqlException.of(schema + "." + table + "." + column + " is an undefined name.", "42704", -204);
        if (exists(con, "SELECT 1 FROM SYSIBMTS.TSINDEXES WHERE INDSCHEMA = ? AND INDNAME = ?", indSchema, indName))
            throw DB2SqlException.of("The text search index " + indSchema + "." + indName + " already exists.", "42710", -601);
        update(con, "INSERT INTO SYSIBMTS.TSINDEXES VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
                indSchema, indName, schema, table, column, options);
        return "Text search index " + indSchema + "." + indName + " created.";
    }

    /** SYSTS_UPDATE(index schema, index name, options, locale, message): the index is brought up to date. */
    public static String systsUpdate(Connection con, String indSchema, String indName, String options, String locale,
            String message) throws SQLException {
        // Only the timestamp moves: no documents of the column are read or indexed, and options
        // and locale are ignored, where DB2 processes the pending changes into the index.
        if (update(con, "UPDATE SYSIBMTS.TSINDEXES SET LAST_UPDATE = CURRENT_TIMESTAMP WHERE INDSCHEMA = ? AND INDNAME = ?",
                indSchema, indName) == 0)
            throw DB2SqlException.of("The text search index " + indSchema + "." + indName + " does not exist.", "42704", -204);
        return "Text search index " + indSchema + "." + indName + " updated.";
    }

    /** SYSTS_DROP(index schema, index name, options, locale, message). */
    public static String systsDrop(Connection con, String indSchema, String indName, String options, String locale,
            String message) throws SQLException {
        if (update(con, "DELETE FROM SYSIBMTS.TSINDEXES WHERE INDSCHEMA = ? AND INDNAME = ?", indSchema, indName) == 0)
            throw DB2SqlException.of("The text search index " + indSchema + "." + indName + " does not exist.", "42704", -204);
        return "Text search index " + indSchema + "." + indName + " dropped.";
    }

    /** CURRENT TIMEZONE: the offset from UTC as DECIMAL(6,0) hhmmss. */
    public static BigDecimal currentTimezone() {
        int secs = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        int sign = secs < 0 ? -1 : 1;
        secs = Math.abs(secs);
        return BigDecimal.valueOf(sign * ((secs / 3600) * 10000L + ((secs / 60) % 60) * 100L + secs % 60));
    }
}
