// Stand-in for DB2's temporal tables, over the H2 engine behind the DB2 stand-in. A system-period
// table gets its row begin/end columns (marked by column comments), a history table <table>_HIST and
// a trigger that moves each updated or deleted row there; a business-period table gets its period
// columns marked. A read of either, under SET CURRENT TEMPORAL or with FOR SYSTEM_TIME/BUSINESS_TIME
// AS OF, sees the rows valid at that time.
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.Trigger;

public final class DB2Temporal implements Trigger {

    private static final String SYS_BEGIN = "SYSTEM_TIME BEGIN";
    private static final String SYS_END = "SYSTEM_TIME END";
    private static final String BUS_BEGIN = "BUSINESS_TIME BEGIN";
    private static final String BUS_END = "BUSINESS_TIME END";
    private static final String HISTORY = "_HIST";
    private static final String TRIGGER = "_SYSTEM_TIME";

    private static final int CI = Pattern.CASE_INSENSITIVE;
    private static final String NAME = "(?:\"(?:[^\"]|\"\")*\"|[A-Za-z_][\\w$#@]*)";
    private static final String TABLE = "(" + NAME + "(?:\\s*\\.\\s*" + NAME + ")?)";
    private static final Pattern NAME_PART = Pattern.compile(NAME);
    private static final Pattern CREATE = Pattern.compile("^\\s*CREATE\\s+TABLE\\s+" + TABLE + "\\s*\\(", CI);
    private static final Pattern ROW_BEGIN = Pattern.compile("(NOT\\s+NULL\\s+)?GENERATED\\s+ALWAYS\\s+AS\\s+ROW\\s+BEGIN", CI);
    private static final Pattern ROW_END = Pattern.compile("(NOT\\s+NULL\\s+)?GENERATED\\s+ALWAYS\\s+AS\\s+ROW\\s+END", CI);
    private static final Pattern TRANS_ID = Pattern.compile("GENERATED\\s+ALWAYS\\s+AS\\s+TRANSACTION\\s+START\\s+ID", CI);
    private static final Pattern PERIOD = Pattern.compile(
            ",\\s*PERIOD\\s+(SYSTEM_TIME|BUSINESS_TIME)\\s*\\(\\s*(" + NAME + ")\\s*,\\s*(" + NAME + ")\\s*\\)", CI);
    private static final Pattern OVERLAPS = Pattern.compile(",\\s*BUSINESS_TIME\\s+WITHOUT\\s+OVERLAPS", CI);
    private static final Pattern ALTER = Pattern.compile(
            "^\\s*ALTER\\s+TABLE\\s+" + TABLE + "\\s+((?:ADD|DROP)\\s+COLUMN\\b.*)$", CI | Pattern.DOTALL);
    private static final Pattern DROP = Pattern.compile("^\\s*DROP\\s+TABLE\\s+" + TABLE + "\\s*$", CI);
    private static final Pattern QUERY = Pattern.compile("^[\\s(]*(SELECT|WITH)\\b", CI);
    /**
     * Only the AS OF form is rewritten; the FROM ... TO and BETWEEN ... AND forms that DB2 also
     * takes for both periods are not.
     */
    private static final Pattern AS_OF = Pattern.compile("\\bFOR\\s+(SYSTEM_TIME|BUSINESS_TIME)\\s+AS\\s+OF\\s", CI);
    private static final Pattern CLAUSE = Pattern.compile("\\s*FOR\\s+(SYSTEM_TIME|BUSINESS_TIME)\\s+AS\\s+OF\\s+", CI);
    private static final Pattern REF = Pattern.compile("\\b(?:FROM|JOIN)\\s+" + TABLE, CI);
    private static final Pattern CALL = Pattern.compile("\\w+\\s*\\(");
    private static final Set<String> NO_ALIAS = new HashSet<String>(Arrays.asList("WHERE", "ORDER", "GROUP", "FETCH",
            "FOR", "UNION", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "ON", "HAVING", "LIMIT", "OFFSET", "WITH",
            "EXCEPT", "INTERSECT", "MINUS", "OPTIMIZE"));

    /** The statement with the temporal forms turned into H2 statements (several, joined by ';'). */
    static String rewrite(String sql, Connection h2) throws SQLException {
        // An UPDATE or DELETE with FOR PORTION OF BUSINESS_TIME, which DB2 carries out by
        // splitting rows at the period's bounds, is passed on unchanged here.
        if (sql == null)
            return null;
        Matcher m = CREATE.matcher(sql);
        if (m.find())
            return create(sql, m.group(1));
        m = ALTER.matcher(sql);
        if (m.find())
            return versioned(h2, m.group(1)) ? sql + "; ALTER TABLE " + suffixed(m.group(1), HISTORY) + " " + m.group(2)
                    + "; DROP TRIGGER " + suffixed(m.group(1), TRIGGER) + trigger(m.group(1)) : sql;
        m = DROP.matcher(sql);
        if (m.find())
            return versioned(h2, m.group(1)) ? sql + "; DROP TABLE " + suffixed(m.group(1), HISTORY) : sql;
        if (QUERY.matcher(sql).find() && (AS_OF.matcher(sql).find() || travelling(h2)))
            return reads(sql, h2);
        return sql;
    }

    private static String create(String sql, String table) {
        Matcher p = PERIOD.matcher(sql);
        boolean system = false;
        String busBegin = null;
        StringBuilder after = new StringBuilder();
        while (p.find()) {
            if (p.group(1).equalsIgnoreCase("SYSTEM_TIME")) {
                system = true;
                continue;
            }
            busBegin = p.group(2);
            after.append("; COMMENT ON COLUMN ").append(table).append('.').append(p.group(2)).append(" IS '")
                    .append(BUS_BEGIN).append("'; COMMENT ON COLUMN ").append(table).append('.').append(p.group(3))
                    .append(" IS '").append(BUS_END).append("'");
        }
        if (!system && busBegin == null)
            return sql;
        String out = PERIOD.matcher(sql).replaceAll("");
        out = ROW_BEGIN.matcher(out).replaceAll("DEFAULT LOCALTIMESTAMP COMMENT '" + SYS_BEGIN + "' $1");
        out = ROW_END.matcher(out).replaceAll("DEFAULT TIMESTAMP '9999-12-30 00:00:00' COMMENT '" + SYS_END + "' $1");
        // A transaction start ID column loses its generation here, so nothing fills it, while DB2
        // writes a value into it for each row.
        out = TRANS_ID.matcher(out).replaceAll("");
        if (busBegin != null)
            out = OVERLAPS.matcher(out).replaceAll(Matcher.quoteReplacement(", " + busBegin));
        // A PERIOD SYSTEM_TIME alone makes the table versioned here, with a history table of fixed
        // name made at once; in DB2 the history table is made separately and linked by ALTER TABLE
        // ... ADD VERSIONING.
        if (system)
            after.append("; CREATE TABLE ").append(suffixed(table, HISTORY)).append(" AS SELECT * FROM ").append(table)
                    .append(" WHERE 1 = 0").append(trigger(table));
        return out + after;
    }

    // made again after an ALTER TABLE, which inits the trigger on a copy of the table of another name
    private static String trigger(String table) {
        return "; CREATE TRIGGER " + suffixed(table, TRIGGER) + " BEFORE UPDATE, DELETE ON " + table
                + " FOR EACH ROW CALL \"" + DB2Temporal.class.getName() + "\"";
    }

    // a name with a suffix on its last part: S."t" -> S."t_HIST", T -> T_HIST
    private static String suffixed(String table, String suffix) {
        return table.endsWith("\"") ? table.substring(0, table.length() - 1) + suffix + "\"" : table + suffix;
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static boolean travelling(Connection h2) throws SQLException {
        PreparedStatement ps = h2.prepareStatement("SELECT @DB2_SYSTEM_TIME IS NOT NULL OR @DB2_BUSINESS_TIME IS NOT NULL");
        try {
            ResultSet rs = ps.executeQuery();
            return rs.next() && rs.getBoolean(1);
        } finally {
            ps.close();
        }
    }

    private static boolean versioned(Connection h2, String table) throws SQLException {
        String[] p = periods(h2, table);
        return p != null && p[0] != null;
    }

    /** The quoted system begin/end and business begin/end columns of a table; null if it has none. */
    private static String[] periods(Connection h2, String table) throws SQLException {
        List<String> parts = new ArrayList<String>();
        Matcher m = NAME_PART.matcher(table);
        while (m.find()) {
            String s = m.group();
            parts.add(s.startsWith("\"") ? s.substring(1, s.length() - 1).replace("\"\"", "\"") : s.toUpperCase(Locale.ROOT));
        }
        PreparedStatement ps = h2.prepareStatement("SELECT COLUMN_NAME, REMARKS FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = COALESCE(?, CURRENT_SCHEMA) AND TABLE_NAME = ? AND REMARKS IN (?, ?, ?, ?)");
        try {
            ps.setString(1, parts.size() > 1 ? parts.get(0) : null);
            ps.setString(2, parts.get(parts.size() - 1));
            List<String> kinds = Arrays.asList(SYS_BEGIN, SYS_END, BUS_BEGIN, BUS_END);
            for (int i = 0; i < 4; i++)
                ps.setString(i + 3, kinds.get(i));
            String[] out = null;
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                if (out == null)
                    out = new String[4];
                out[kinds.indexOf(rs.getString(2))] = quote(rs.getString(1));
            }
            return out;
        } finally {
            ps.close();
        }
    }

    // each temporal table read becomes the rows valid at the time asked, or at the CURRENT TEMPORAL ones
    private static String reads(String sql, Connection h2) throws SQLException {
        List<Integer> at = DB2SqlRewriter.find(sql, REF);
        for (int k = at.size() - 1; k >= 0; k--) {
            Matcher m = REF.matcher(sql);
            m.find(at.get(k));
            String table = m.group(1);
            String[] p = periods(h2, table);
            if (p == null)
                continue;
            String sys = "@DB2_SYSTEM_TIME";
            String bus = "@DB2_BUSINESS_TIME";
            int end = m.end();
            Matcher c = CLAUSE.matcher(sql);
            while (c.region(end, sql.length()).lookingAt()) {
                int e = exprEnd(sql, c.end());
                if (c.group(1).equalsIgnoreCase("SYSTEM_TIME"))
                    sys = sql.substring(c.end(), e);
                else
                    bus = sql.substring(c.end(), e);
                end = e;
            }
            String busPred = p[2] == null ? "" : " AND (" + bus + " IS NULL OR " + p[2] + " <= " + bus + " AND " + bus
                    + " < " + p[3] + ")";
            String rows = "SELECT * FROM " + table + " WHERE 1 = 1" + busPred;
            if (p[0] != null)
                rows = "SELECT * FROM " + table + " WHERE (" + sys + " IS NULL OR " + p[0] + " <= " + sys + ")" + busPred
                        + " UNION ALL SELECT * FROM " + suffixed(table, HISTORY) + " WHERE " + sys + " IS NOT NULL AND "
                        + p[0] + " <= " + sys + " AND " + sys + " < " + p[1] + busPred;
            String alias = "";
            Matcher last = NAME_PART.matcher(table);
            while (!hasAlias(sql, end) && last.find())
                alias = " AS " + last.group();
            sql = sql.substring(0, m.start(1)) + "(" + rows + ")" + alias + sql.substring(end);
        }
        return sql;
    }

    // end of the time expression of an AS OF clause: a function call, a literal or one token
    private static int exprEnd(String s, int i) {
        Matcher f = CALL.matcher(s).region(i, s.length());
        if (f.lookingAt())
            return Math.min(s.length(), DB2SqlRewriter.closing(s, f.end()) + 1);
        if (s.charAt(i) == '\'') {
            int j = i + 1;
            while (j < s.length() && (s.charAt(j) != '\'' || (j + 1 < s.length() && s.charAt(j + 1) == '\'')))
                j += s.charAt(j) == '\'' ? 2 : 1;
            return Math.min(s.length(), j + 1);
        }
        int j = i;
        while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && s.charAt(j) != ')' && s.charAt(j) != ',')
            j++;
        return j;
    }

    private static boolean hasAlias(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
        if (i >= s.length())
            return false;
        if (s.charAt(i) == '"')
            return true;
        int j = i;
        while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'))
            j++;
        return j > i && !NO_ALIAS.contains(s.substring(i, j).toUpperCase(Locale.ROOT));
    }

    // ----------------------------------------------------------------------------------------------
    // The trigger of a system-period table: the old row goes to the history table, ended now, and
    // an updated row begins now.

    private String schema_;
    private String table_;
    private int width_ = -1;
    private int begin_;
    private int end_;
    private int[] columns_;
    private String insert_;

    public DB2Temporal() {
    }

    public void init(Connection con, String schema, String trigger, String table, boolean before, int type) {
        schema_ = schema;
        table_ = trigger.substring(0, trigger.length() - TRIGGER.length());
    }

    public void fire(Connection con, Object[] oldRow, Object[] newRow) throws SQLException {
        if (oldRow.length != width_)
            columns(con, oldRow.length);
        // Each row reads the clock anew, so the rows that one transaction changes can get
        // different times; DB2 gives all of them the transaction's start timestamp.
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        PreparedStatement ps = con.prepareStatement(insert_);
        try {
            for (int i = 0; i < columns_.length; i++)
                ps.setObject(i + 1, columns_[i] == end_ ? now : oldRow[columns_[i]]);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        if (newRow != null)
            newRow[begin_] = now;
    }

    // the columns the history table is written (generated ones are worked out by it)
    private void columns(Connection con, int width) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT COLUMN_NAME, IS_GENERATED, REMARKS FROM"
                + " INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION");
        List<Integer> columns = new ArrayList<Integer>();
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        try {
            ps.setString(1, schema_);
            ps.setString(2, table_);
            ResultSet rs = ps.executeQuery();
            for (int i = 0; rs.next(); i++) {
                if (SYS_BEGIN.equals(rs.getString(3)))
                    begin_ = i;
                if (SYS_END.equals(rs.getString(3)))
                    end_ = i;
                if ("ALWAYS".equals(rs.getString(2)))
                    continue;
                columns.add(i);
                names.append(names.length() > 0 ? ", " : "").append(quote(rs.getString(1)));
                marks.append(marks.length() > 0 ? ", ?" : "?");
            }
        } finally {
            ps.close();
        }
        columns_ = new int[columns.size()];
        for (int i = 0; i < columns_.length; i++)
            columns_[i] = columns.get(i);
        insert_ = "INSERT INTO " + quote(schema_) + "." + quote(table_ + HISTORY) + " (" + names + ") VALUES (" + marks + ")";
        width_ = width;
    }
}
