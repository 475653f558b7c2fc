// Stand-in for the DB2 server's SQL dialect: turns the DB2 statements the driver receives into
// statements of the H2 engine (MODE=DB2) behind the DB2 stand-in, where the two differ.
package com.ibm.db2.jcc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DB2SqlRewriter {

    /** SYSTOOLS routines the enable script may create, by name, with the Java method behind each. */
    static final Map<String, String> ROUTINES__ = new HashMap<String, String>();
    static {
        ROUTINES__.put("JSON_VAL2", "jsonVal");
        ROUTINES__.put("JSON_BINARY", "jsonBinary");
        ROUTINES__.put("JSON_BINARY2", "jsonBinary2");
        ROUTINES__.put("JSON_LEN", "jsonLen");
        ROUTINES__.put("JSON_TYPE", "jsonType");
        ROUTINES__.put("REG_MATCHES", "regMatches");
        ROUTINES__.put("JSON_TABLE", "jsonTable");
        ROUTINES__.put("JSON_TABLE_BINARY", "jsonTableBinary");
        ROUTINES__.put("JSON_UPDATE", "jsonUpdate");
        ROUTINES__.put("JSON_GET_POS_ARR_INDEX", "jsonGetPosArrIndex");
        ROUTINES__.put("JSON_REGISTER", "jsonRegister");
        ROUTINES__.put("JSON_DEREGISTER", "jsonDeregister");
    }

    static final String ROUTINE_CLASS = DB2JsonRoutines.class.getName();

    /** Whether a routine exists, given its schema and name. */
    interface Catalog {
        boolean hasRoutine(String schema, String name) throws SQLException;
    }

    private DB2SqlRewriter() {
    }

    private static final Pattern CREATE_FUNCTION = Pattern.compile(
            "^\\s*CREATE\\s+(OR\\s+REPLACE\\s+)?(FUNCTION|PROCEDURE)\\s+(?:(\"?\\w+\"?)\\s*\\.\\s*)?(\"?\\w+\"?)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DROP_FUNCTION = Pattern.compile(
            "^\\s*DROP\\s+(?:SPECIFIC\\s+)?(FUNCTION|PROCEDURE)\\s+(?:(\"?\\w+\"?)\\s*\\.\\s*)?(\"?\\w+\"?)\\s*(\\(.*\\))?\\s*(RESTRICT)?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SET_TEMPORAL = Pattern.compile(
            "^\\s*SET\\s+CURRENT\\s+TEMPORAL\\s+(SYSTEM_TIME|BUSINESS_TIME)\\s*=?\\s*(.*)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SET_SCHEMA = Pattern.compile(
            "^\\s*SET\\s+(?:CURRENT\\s+)?(?:SCHEMA|SQLID)\\s*=?\\s*(.*?)\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern RENAME_INDEX = Pattern.compile("^\\s*RENAME\\s+INDEX\\s+(.+?)\\s+TO\\s+(\\S+)\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern RENAME_TABLE = Pattern.compile("^\\s*RENAME\\s+(?:TABLE\\s+)?(.+?)\\s+TO\\s+(\\S+)\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static String rewrite(String sql, Catalog catalog) throws SQLException {
        if (sql == null)
            return null;
        Matcher m = RENAME_INDEX.matcher(sql);
        if (m.find())
            return "ALTER INDEX " + m.group(1) + " RENAME TO " + m.group(2);
        m = RENAME_TABLE.matcher(sql);
        if (m.find())
            return "ALTER TABLE " + m.group(1) + " RENAME TO " + m.group(2);
        m = CREATE_FUNCTION.matcher(sql);
        if (m.find())
            return createRoutine(m);
        m = DROP_FUNCTION.matcher(sql);
        if (m.find())
            return "DROP ALIAS " + (m.group(2) != null ? m.group(2) + "." : "") + m.group(3);
        m = SET_TEMPORAL.matcher(sql);
        if (m.find())
            return "SET @DB2_" + m.group(1).toUpperCase(Locale.ROOT) + " = CAST(" + m.group(2) + " AS TIMESTAMP(9))";
        m = SET_SCHEMA.matcher(sql);
        if (m.find()) {
            String s = m.group(1);
            if (s.startsWith("'") && s.endsWith("'"))
                s = "\"" + s.substring(1, s.length() - 1).replace("''", "'") + "\"";
            return "SET SCHEMA " + s;
        }
        String out = tokens(sql);
        out = jsonTables(out, catalog);
        out = jsonVals(out, catalog);
        return out;
    }

    private static String createRoutine(Matcher m) throws SQLException {
        String schema = m.group(3);
        String name = m.group(4);
        String method = ROUTINES__.get(name.replace("\"", "").toUpperCase(Locale.ROOT));
        if (method == null)
            throw DB2SqlException.of("The external routine " + name + " is not available.", "42724", -444);
        String alias = (schema != null ? schema + "." : "") + name;
        return "CREATE ALIAS " + alias + " DETERMINISTIC FOR \"" + ROUTINE_CLASS + "." + method + "\"";
    }

    private static final String[][] TOKENS = {
        { "(?<![\\w.])CURRENT\\s+(SCHEMA|SQLID)\\b", "CURRENT_SCHEMA" },
        { "(?<![\\w.])CURRENT\\s+TIME\\s*ZONE\\b", "SYSIBM.CURRENT_TIMEZONE()" },
        { "(?<![\\w.])CURRENT\\s+(DATE|TIME|TIMESTAMP)\\b", "CURRENT_$1" },
        { "\\bWITH\\s+(UR|CS|RS|RR)\\b", "" },
        { "\\)\\s*WITH\\s+NO\\s+DATA\\b", ") FETCH FIRST 0 ROWS ONLY" },
        { "\\bINLINE\\s+LENGTH\\s+\\d+", "" },
        { "\\bTIMESTAMP\\s*\\(\\s*12\\s*\\)", "TIMESTAMP(9)" },
        { "(?<![\\w.])TIMESTAMP\\s*\\(\\s*(\\?|'\u0001')\\s*\\)", "CAST($1 AS TIMESTAMP(9))" },
        { ",\\s*(OCTETS|CODEUNITS16|CODEUNITS32)\\s*\\)", ")" },
        { "(?<![\\w.])(VARCHAR_BIT_FORMAT|CONTAINS|DAYOFWEEK_ISO|WEEK_ISO)\\s*\\(", "SYSIBM.$1(" },
        { "(?<![\\w.])BLOB\\s*\\((?=\\s*['?])", "SYSIBM.BLOB(" },
        { "(?<![\\w.\"])JSON_VAL\\s*\\(", "SYSIBM.JSON_VAL(" },
        // COUNT is an INTEGER on DB2
        { "(?<![\\w.])COUNT\\s*\\(\\s*\\*\\s*\\)", "CAST(COUNT(*) AS INTEGER)" },
    };

    private static final Pattern[] TOKEN_PATTERNS = new Pattern[TOKENS.length];
    static {
        for (int i = 0; i < TOKENS.length; i++)
            TOKEN_PATTERNS[i] = Pattern.compile(TOKENS[i][0], Pattern.CASE_INSENSITIVE);
    }

    /** Word-level rewrites, outside string literals and quoted names. */
    private static String tokens(String sql) {
        // each literal's text is set aside for a mark while the patterns run
        List<String> bodies = new ArrayList<String>();
        StringBuilder masked = new StringBuilder(sql.length());
        int i = 0;
        while (i < sql.length()) {
            int q = nextQuote(sql, i);
            masked.append(sql, i, q);
            if (q >= sql.length())
                break;
            int end = quoteEnd(sql, q);
            bodies.add(sql.substring(q + 1, Math.max(q + 1, end - 1)));
            masked.append(sql.charAt(q)).append(MARK);
            if (end - 1 > q)
                masked.append(sql.charAt(end - 1));
            i = end;
        }
        String code = masked.toString();
        for (int k = 0; k < TOKENS.length; k++)
            code = TOKEN_PATTERNS[k].matcher(code).replaceAll(TOKENS[k][1]);
        StringBuilder out = new StringBuilder(sql.length() + 16);
        int n = 0;
        for (int j = 0; j < code.length(); j++) {
            char c = code.charAt(j);
            if (c == MARK)
                out.append(bodies.get(n++));
            else
                out.append(c);
        }
        return out.toString();
    }

    private static final char MARK = '\u0001';

    private static int nextQuote(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"')
                return i;
        }
        return s.length();
    }

    // end (exclusive) of the literal or quoted name that starts at q
    private static int quoteEnd(String s, int q) {
        char c = s.charAt(q);
        int i = q + 1;
        while (i < s.length()) {
            if (s.charAt(i) == c) {
                if (i + 1 < s.length() && s.charAt(i + 1) == c) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return s.length();
    }

    /** Index of the ')' that closes the '(' before from, or of the first unmatched ')'; length if none. */
    static int closing(String s, int from) {
        int depth = 0;
        int i = from;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"') {
                i = quoteEnd(s, i);
                continue;
            }
            if (c == '(')
                depth++;
            else if (c == ')') {
                if (depth == 0)
                    return i;
                depth--;
            }
            i++;
        }
        return s.length();
    }

    /** Splits top-level arguments. */
    static List<String> args(String s) {
        List<String> out = new ArrayList<String>();
        int depth = 0, start = 0, i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"') {
                i = quoteEnd(s, i);
                continue;
            }
            if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (c == ',' && depth == 0) {
                out.add(s.substring(start, i).trim());
                start = i + 1;
            }
            i++;
        }
        out.add(s.substring(start).trim());
        return out;
    }

    // positions of a pattern outside literals
    static List<Integer> find(String sql, Pattern p) {
        List<Integer> out = new ArrayList<Integer>();
        Matcher m = p.matcher(sql);
        int from = 0;
        while (m.find(from)) {
            if (!inQuote(sql, m.start()))
                out.add(m.start());
            from = m.start() + 1;
        }
        return out;
    }

    private static boolean inQuote(String s, int pos) {
        int i = 0;
        while (i < pos) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"') {
                int end = quoteEnd(s, i);
                if (end > pos)
                    return true;
                i = end;
                continue;
            }
            i++;
        }
        return false;
    }

    private static String literal(String arg) {
        if (arg.length() >= 2 && arg.startsWith("'") && arg.endsWith("'"))
            return arg.substring(1, arg.length() - 1).replace("''", "'");
        return null;
    }

    /** SQL type for a JSON type code; null for binary ('b'), which is read from hex text. */
    static String sqlType(String type) {
        String t = type.toLowerCase(Locale.ROOT);
        if (t.startsWith("ts")) return "TIMESTAMP";
        switch (t.charAt(0)) {
            case 's': return "VARCHAR(" + DB2Bson.length(t, 2048) + ")";
            case 'f': return "DOUBLE";
            case 'i': return "INTEGER";
            case 'l': return "BIGINT";
            case 'n': return "DECFLOAT";
            case 'd': return "DATE";
            case 'u': return "INTEGER";
            default: return null;
        }
    }

    private static String typed(String call, String type) {
        if (type == null)
            return call;
        String t = sqlType(type);
        if (t == null)
            return "SYSIBM.BITS(" + call + ")";
        return "CAST(" + call + " AS " + t + ")";
    }

    private static final Pattern JSON_VAL = Pattern.compile("\\b(SYSIBM\\.JSON_VAL|SYSTOOLS\\.JSON_VAL2)\\s*\\(",
            Pattern.CASE_INSENSITIVE);

    /** JSON_VAL and JSON_VAL2 give text; each call is cast to the type its type code names. */
    private static String jsonVals(String sql, Catalog catalog) throws SQLException {
        List<Integer> at = find(sql, JSON_VAL);
        if (at.isEmpty())
            return sql;
        if (sql.toUpperCase(Locale.ROOT).contains("SYSTOOLS.JSON_VAL2") && !catalog.hasRoutine("SYSTOOLS", "JSON_VAL2"))
            return sql;
        for (int k = at.size() - 1; k >= 0; k--) {
            int start = at.get(k);
            int open = sql.indexOf('(', start);
            int close = closing(sql, open + 1);
            if (close >= sql.length())
                continue;
            List<String> a = args(sql.substring(open + 1, close));
            String type = a.size() == 3 ? literal(a.get(2)) : null;
            String call = sql.substring(start, close + 1);
            sql = sql.substring(0, start) + typed(call, type) + sql.substring(close + 1);
        }
        return sql;
    }

    private static final Pattern JSON_TABLE = Pattern.compile(
            "\\bTABLE\\s*\\(\\s*SYSTOOLS\\.(JSON_TABLE(?:_BINARY)?)\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern AFTER_TABLE = Pattern.compile("^\\s*\\)\\s*(?:AS\\s+)?(\\w+)(\\s+WHERE\\s+)?",
            Pattern.CASE_INSENSITIVE);

    /**
     * TABLE(SYSTOOLS.JSON_TABLE(x, path, type)) AS T over a column of an outer row is a correlated
     * table function, which the engine lacks: each becomes a range of positions 1..n over the values,
     * T.VALUE the value at position T.X. The form FROM c P, TABLE(...) AS F WHERE p becomes
     * FROM c P WHERE EXISTS (that range WHERE p); without a predicate it is joined to the range.
     */
    private static String jsonTables(String sql, Catalog catalog) throws SQLException {
        while (true) {
            List<Integer> at = find(sql, JSON_TABLE);
            if (at.isEmpty())
                return sql;
            int start = at.get(at.size() - 1);
            Matcher fm = JSON_TABLE.matcher(sql);
            fm.find(start);
            String fn = fm.group(1).toUpperCase(Locale.ROOT);
            if (!catalog.hasRoutine("SYSTOOLS", fn))
                return sql;
            int open = fm.end() - 1;
            int close = closing(sql, open + 1);
            String argText = sql.substring(open + 1, close);
            List<String> a = args(argText);
            Matcher am = AFTER_TABLE.matcher(sql.substring(close + 1));
            if (a.size() != 3 || !am.find())
                return sql;
            String alias = am.group(1);
            String type = literal(a.get(2));
            String first = a.get(0);
            int afterAlias = close + 1 + am.end();
            String before = sql.substring(0, start);
            int comma = before.trim().endsWith(",") ? before.lastIndexOf(',') : -1;
            if (first.equals("?") || first.startsWith("'") || am.group(2) == null && comma < 0) {
                // not correlated: the table function as the engine writes it
                sql = sql.substring(0, start) + "SYSTOOLS." + fn + "(" + argText + ") AS " + alias
                        + (am.group(2) != null ? am.group(2) : "") + sql.substring(afterAlias);
                continue;
            }
            String value;
            if (fn.equals("JSON_TABLE_BINARY"))
                value = "SYSIBM.JSON_TABLE_BINARY_VALUE(" + argText + ", " + alias + ".X)";
            else
                value = typed("SYSIBM.JSON_TABLE_VALUE(" + argText + ", " + alias + ".X)",
                        type == null || type.startsWith("b") ? "s:2048" : type);
            Pattern valueRef = Pattern.compile("\\b" + Pattern.quote(alias) + "\\.VALUE\\b", Pattern.CASE_INSENSITIVE);
            if (am.group(2) == null) {
                // joined without a predicate (FROM c P, TABLE(...) AS F): one row per value, F.VALUE the value at
                // F.X; an outer join, so that the engine reads the range for each row of c
                sql = sql.substring(0, comma) + " LEFT JOIN SYSTEM_RANGE(1, 2147483647) AS " + alias + " ON " + alias
                        + ".X <= SYSIBM.JSON_TABLE_COUNT(" + argText + ") WHERE " + alias + ".X IS NOT NULL"
                        + sql.substring(afterAlias);
                sql = valueRef.matcher(sql).replaceAll(Matcher.quoteReplacement(value));
                continue;
            }
            int predEnd = closing(sql, afterAlias);
            String pred = sql.substring(afterAlias, predEnd);
            pred = valueRef.matcher(pred).replaceAll(Matcher.quoteReplacement(value));
            String range = "SYSTEM_RANGE(1, 2147483647) AS " + alias + " WHERE " + alias + ".X <= SYSIBM.JSON_TABLE_COUNT("
                    + argText + ") AND (" + pred + ")";
            if (comma >= 0)
                sql = sql.substring(0, comma) + " WHERE EXISTS (SELECT 1 FROM " + range + ")" + sql.substring(predEnd);
            else
                sql = before + range + sql.substring(predEnd);
        }
    }
}
