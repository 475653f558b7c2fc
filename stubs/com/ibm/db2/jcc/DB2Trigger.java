// Stand-in for DB2's row triggers, over the H2 engine behind the DB2 stand-in. CREATE TRIGGER name
// {[NO CASCADE] BEFORE | AFTER} {INSERT | DELETE | UPDATE [OF columns]} ON table [REFERENCING OLD AS o
// NEW AS n] FOR EACH ROW [MODE DB2SQL] body becomes an H2 trigger of this class, its DB2 text kept in
// SYSIBM.SYSTRIGGERS (shown as SYSCAT.TRIGGERS.TEXT). When it fires, each statement of the body (one,
// or those of BEGIN ATOMIC ... END) runs through the driver's rewrites, with o.column and n.column
// bound to the old and new row's values.
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.Trigger;

public final class DB2Trigger implements Trigger {

    private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final String NAME = "(?:\"(?:[^\"]|\"\")*\"|[A-Za-z_][\\w$#@]*)";
    private static final String TABLE = "(" + NAME + "(?:\\s*\\.\\s*" + NAME + ")?)";
    private static final Pattern NAME_PART = Pattern.compile(NAME);
    /**
     * An UPDATE OF column list is matched but dropped, so the trigger fires on every update, where
     * DB2 fires only when a listed column is updated; FOR EACH STATEMENT and INSTEAD OF triggers
     * do not match and pass through unchanged.
     */
    private static final Pattern CREATE = Pattern.compile("^\\s*CREATE\\s+TRIGGER\\s+" + TABLE
            + "\\s+(?:NO\\s+CASCADE\\s+)?(BEFORE|AFTER)\\s+(INSERT|DELETE|UPDATE)(?:\\s+OF\\s+.+?)?\\s+ON\\s+" + TABLE
            + "\\s+(?:REFERENCING\\s+(.+?)\\s+)?FOR\\s+EACH\\s+ROW\\s+(?:MODE\\s+DB2SQL\\s+)?(.*)$", CI);
    private static final Pattern CORRELATION = Pattern.compile("(OLD|NEW)(?:\\s+ROW)?\\s+(?:AS\\s+)?(\\w+)", CI);
    private static final Pattern ATOMIC = Pattern.compile("^\\s*BEGIN\\s+ATOMIC\\b(.*)\\bEND\\s*$", CI);
    private static final Pattern SEMICOLON = Pattern.compile(";");
    // the name H2 gives a trigger while it copies the table for an ALTER TABLE: <table>_COPY_n_m_<trigger>
    private static final Pattern COPY = Pattern.compile(".*_COPY_\\d+_\\d+$");

    /** The statement with a DB2 CREATE TRIGGER turned into the H2 trigger and the record of its text. */
    static String rewrite(String sql) {
        if (sql == null)
            return null;
        Matcher m = CREATE.matcher(sql);
        if (!m.find())
            return sql;
        List<String> name = parts(m.group(1));
        return "CREATE TRIGGER " + m.group(1) + " " + m.group(2) + " " + m.group(3) + " ON " + m.group(4)
                + " FOR EACH ROW CALL \"" + DB2Trigger.class.getName() + "\"; MERGE INTO SYSIBM.SYSTRIGGERS"
                + " KEY(TRIGSCHEMA, TRIGNAME) VALUES (" + (name.size() > 1 ? literal(name.get(0)) : "CURRENT_SCHEMA")
                + ", " + literal(name.get(name.size() - 1)) + ", " + literal(sql.trim()) + ")";
    }

    private static List<String> parts(String name) {
        List<String> parts = new ArrayList<String>();
        Matcher m = NAME_PART.matcher(name);
        while (m.find()) {
            String s = m.group();
            parts.add(s.startsWith("\"") ? s.substring(1, s.length() - 1).replace("\"\"", "\"") : s.toUpperCase(Locale.ROOT));
        }
        return parts;
    }

    private static String literal(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    private String schema_;
    private String name_;
    private List<String> statements_;
    private List<int[]> refs_;               // per statement: for each marker, 0 old / 1 new row, then the column

    public DB2Trigger() {
    }

    public void init(Connection con, String schema, String trigger, String table, boolean before, int type) {
        schema_ = schema;
        name_ = COPY.matcher(table).matches() && trigger.startsWith(table + "_") ? trigger.substring(table.length() + 1)
                : trigger;
    }

    /**
     * The body only reads the rows' values, and newRow is never written back, so a BEFORE
     * trigger's SET of a new-row column, which DB2 applies to the row, is not carried out here.
     */
    public void fire(Connection con, Object[] oldRow, Object[] newRow) throws SQLException {
        if (statements_ == null)
            load(con);
        Connection db2 = DB2Handler.connection(con, null, null);
        for (int i = 0; i < statements_.size(); i++) {
            PreparedStatement ps = db2.prepareStatement(statements_.get(i));
            try {
                int[] refs = refs_.get(i);
                for (int k = 0; k < refs.length; k += 2)
                    ps.setObject(k / 2 + 1, (refs[k] == 0 ? oldRow : newRow)[refs[k + 1]]);
                ps.execute();
            } finally {
                ps.close();
            }
        }
    }

    // the statements of the body, each o.column and n.column a marker bound to that column of the row
    private void load(Connection con) throws SQLException {
        String text = null;
        String table = null;
        PreparedStatement ps = con.prepareStatement("SELECT TEXT, TABNAME FROM SYSCAT.TRIGGERS WHERE TRIGSCHEMA = ? AND TRIGNAME = ?");
        try {
            ps.setString(1, schema_);
            ps.setString(2, name_);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                text = rs.getString(1);
                table = rs.getString(2);
            }
        } finally {
            ps.close();
        }
        Matcher m = text == null ? null : CREATE.matcher(text);
        if (m == null || !m.find())
            throw DB2SqlException.of("The trigger " + name_ + " has no text.", "42704", -204);
        Map<String, Integer> rows = new HashMap<String, Integer>();
        if (m.group(5) != null) {
            Matcher c = CORRELATION.matcher(m.group(5));
            while (c.find())
                rows.put(c.group(2).toUpperCase(Locale.ROOT), c.group(1).equalsIgnoreCase("OLD") ? 0 : 1);
        }
        Map<String, Integer> columns = columns(con, table);
        // A WHEN condition after FOR EACH ROW stays in the body text here rather than guarding the
        // body as in DB2.
        String body = m.group(6).trim();
        Matcher a = ATOMIC.matcher(body);
        List<String> parts = new ArrayList<String>();
        if (a.find()) {
            String inner = a.group(1);
            int from = 0;
            for (int at : DB2SqlRewriter.find(inner, SEMICOLON)) {
                parts.add(inner.substring(from, at));
                from = at + 1;
            }
            parts.add(inner.substring(from));
        } else {
            parts.add(body);
        }
        List<String> statements = new ArrayList<String>();
        List<int[]> refs = new ArrayList<int[]>();
        Pattern ref = Pattern.compile("(?<![\\w.\"])(\\w+)\\s*\\.\\s*(" + NAME + ")");
        for (String part : parts) {
            if (part.trim().length() == 0)
                continue;
            StringBuilder sql = new StringBuilder(part);
            List<Integer> found = new ArrayList<Integer>();
            List<Integer> at = DB2SqlRewriter.find(part, ref);
            for (int k = at.size() - 1; k >= 0; k--) {
                Matcher r = ref.matcher(part);
                r.find(at.get(k));
                Integer row = rows.get(r.group(1).toUpperCase(Locale.ROOT));
                if (row == null)
                    continue;
                Integer column = columns.get(parts(r.group(2)).get(0));
                if (column == null)
                    throw DB2SqlException.of("The column " + r.group(2) + " is not in the table " + table + ".", "42703", -206);
                sql.replace(r.start(), r.end(), "?");
                found.add(0, column);
                found.add(0, row);
            }
            int[] pairs = new int[found.size()];
            for (int k = 0; k < pairs.length; k++)
                pairs[k] = found.get(k);
            statements.add(sql.toString().trim());
            refs.add(pairs);
        }
        refs_ = refs;
        statements_ = statements;
    }

    private Map<String, Integer> columns(Connection con, String table) throws SQLException {
        Map<String, Integer> columns = new HashMap<String, Integer>();
        PreparedStatement ps = con.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION");
        try {
            ps.setString(1, schema_);
            ps.setString(2, table);
            ResultSet rs = ps.executeQuery();
            for (int i = 0; rs.next(); i++)
                columns.put(rs.getString(1), i);
        } finally {
            ps.close();
        }
        return columns;
    }
}
