// Part of the stand-in for the Informix server behind com.informix.jdbc: turns the Informix SQL that the
// listener sends into H2 SQL. It rewrites db:table names, the :: casts (::json::bson becomes bson_json),
// SELECT SKIP/FIRST/LIMIT (moved to OFFSET/FETCH at the end of the query), bitand, NVL, TODAY and
// CURRENT, comparisons, IN lists and ORDER BY on BSON values (to bson_compare, bson_in and bson_sortkey,
// so that they follow BSON order), keyword aliases, and Informix column types; IfxSqlForms adds the
// forms beyond plain queries. Moved parameters keep their number, so that the driver can bind them where
// they now stand.
package com.informix.jdbc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Works on a flat token list. tokenize splits the text into Tok values and numbers each ? in
 * order, rewrite runs its passes over that list in place, and join writes it back with single
 * spaces except around dots. The passes depend on their order: casts runs before the BSON
 * comparison pass so that the bson_json calls it creates are seen, and firstAndSkip runs before
 * orderBy, whose item scan stops at the OFFSET and FETCH FIRST tokens it adds. translate lists
 * each ? by its original number in its final position: SELECT SKIP ? FIRST ? a FROM t WHERE b = ?
 * gives paramMap {3, 1, 2}.
 */
final class IfxSqlTranslator {

    static final class Tok {
        final String text;
        final char kind; // w word, s string, n number, ? parameter, q quoted name, o operator
        int param;

        Tok(String text, char kind) {
            this.text = text;
            this.kind = kind;
        }

        boolean is(String s) {
            return (kind == 'w' || kind == 'o') && text.equalsIgnoreCase(s);
        }

        String lower() {
            return text.toLowerCase();
        }
    }

    static final class Translation {
        String sql;
        int[] paramMap; // H2 parameter i + 1 takes the value of Informix parameter paramMap[i]
        int paramCount;
    }

    private static final Set<String> FIELD_VALUED = set("bson_get", "bson_extract");
    private static final Set<String> DOC_VALUED = set("bson_new", "bson_value_document", "bson_concat", "bson_json",
            "bson_update", "bson_rename", "genbson", "bson_create", "bson_create_doc");
    private static final Set<String> NOT_FUNCTIONS = set("and", "or", "not", "in", "exists", "select", "from", "where",
            "on", "as", "values", "when", "then", "else", "by", "union", "with", "using", "into", "set", "collection",
            "table", "index", "is", "like", "all", "any", "some", "case", "over", "partition");
    private static final Set<String> KEYWORDS = set("table", "value", "key", "year", "month", "day", "hour", "minute",
            "second", "user", "row", "rows", "values", "group", "order", "limit", "offset", "top", "minus", "intersect",
            "qualify", "window", "interval", "default", "end", "current");
    private static final Set<String> COMPARISONS = set("=", "<>", "!=", "<", "<=", ">", ">=");
    private static final Set<String> UNITS = set("year", "month", "day", "hour", "minute", "second", "fraction");

    private IfxSqlTranslator() {
    }

    private static Set<String> set(String... s) {
        return new HashSet<String>(Arrays.asList(s));
    }

    // ---- tokens

    static List<Tok> tokenize(String sql) {
        List<Tok> toks = new ArrayList<Tok>();
        int params = 0;
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '\'' || c == '"') {
                int j = i + 1;
                while (j < n && (sql.charAt(j) != c || (j + 1 < n && sql.charAt(j + 1) == c))) {
                    j += sql.charAt(j) == c ? 2 : 1;
                }
                toks.add(new Tok(sql.substring(i, Math.min(j + 1, n)), c == '\'' ? 's' : 'q'));
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_' || sql.charAt(j) == '$')) {
                    j++;
                }
                toks.add(new Tok(sql.substring(i, j), 'w'));
                i = j;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(sql.charAt(j)) || sql.charAt(j) == '.')) {
                    j++;
                }
                if (j + 1 < n && (sql.charAt(j) == 'e' || sql.charAt(j) == 'E') && (Character.isDigit(sql.charAt(j + 1))
                        || ((sql.charAt(j + 1) == '-' || sql.charAt(j + 1) == '+') && j + 2 < n && Character.isDigit(sql.charAt(j + 2))))) {
                    j += 2;
                    while (j < n && Character.isDigit(sql.charAt(j))) {
                        j++;
                    }
                }
                toks.add(new Tok(sql.substring(i, j), 'n'));
                i = j;
            } else if (c == '?') {
                Tok t = new Tok("?", '?');
                t.param = ++params;
                toks.add(t);
                i++;
            } else {
                String two = i + 1 < n ? sql.substring(i, i + 2) : "";
                if (two.equals("::") || two.equals("||") || two.equals("<=") || two.equals(">=") || two.equals("<>")
                        || two.equals("!=")) {
                    toks.add(new Tok(two, 'o'));
                    i += 2;
                } else {
                    toks.add(new Tok(String.valueOf(c), 'o'));
                    i++;
                }
            }
        }
        return toks;
    }

    static String join(List<Tok> toks, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            Tok t = toks.get(i);
            boolean tight = t.is(".") || (i > from && toks.get(i - 1).is("."));
            if (sb.length() > 0 && !tight) {
                sb.append(' ');
            }
            sb.append(t.text);
        }
        return sb.toString();
    }

    static int countParams(List<Tok> toks) {
        int count = 0;
        for (Tok t : toks) {
            count = Math.max(count, t.kind == '?' ? t.param : 0);
        }
        return count;
    }

    // ---- spans

    static int match(List<Tok> toks, int open) {
        int depth = 0;
        for (int i = open; i < toks.size(); i++) {
            if (toks.get(i).is("(")) {
                depth++;
            } else if (toks.get(i).is(")") && --depth == 0) {
                return i;
            }
        }
        return toks.size() - 1;
    }

    static int matchBack(List<Tok> toks, int close) {
        int depth = 0;
        for (int i = close; i >= 0; i--) {
            if (toks.get(i).is(")")) {
                depth++;
            } else if (toks.get(i).is("(") && --depth == 0) {
                return i;
            }
        }
        return 0;
    }

    private static boolean isFunctionName(Tok t) {
        return t.kind == 'w' && !NOT_FUNCTIONS.contains(t.lower());
    }

    /** Start of the operand that ends at index end. */
    private static int operandStart(List<Tok> toks, int end) {
        int start = end;
        if (toks.get(end).is(")")) {
            start = matchBack(toks, end);
            if (start > 0 && isFunctionName(toks.get(start - 1))) {
                start--;
            }
        }
        while (start >= 2 && toks.get(start - 1).is(".")) {
            start -= 2;
        }
        return start;
    }

    /** End (inclusive) of the operand that starts at index start. */
    private static int operandEnd(List<Tok> toks, int start) {
        int i = start;
        if (toks.get(i).is("-") || toks.get(i).is("+")) {
            i++;
        }
        while (i + 2 < toks.size() && toks.get(i + 1).is(".") && toks.get(i).kind == 'w') {
            i += 2;
        }
        if (toks.get(i).is("(")) {
            return match(toks, i);
        }
        if (i + 1 < toks.size() && toks.get(i).kind == 'w' && toks.get(i + 1).is("(")) {
            return match(toks, i + 1);
        }
        return i;
    }

    private static void wrap(List<Tok> toks, int from, int to, String function, String... extra) {
        List<Tok> inner = new ArrayList<Tok>(toks.subList(from, to + 1));
        List<Tok> out = new ArrayList<Tok>();
        out.add(new Tok(function, 'w'));
        out.add(new Tok("(", 'o'));
        out.addAll(inner);
        for (String e : extra) {
            out.add(new Tok(",", 'o'));
            out.add(new Tok(e, e.startsWith("'") ? 's' : 'w'));
        }
        out.add(new Tok(")", 'o'));
        replace(toks, from, to, out);
    }

    static void replace(List<Tok> toks, int from, int to, List<Tok> with) {
        toks.subList(from, to + 1).clear();
        toks.addAll(from, with);
    }

    // ---- the translation

    static Translation translate(String sql) {
        return translate(sql, null);
    }

    static Translation translate(String sql, IfxSqlForms.ColumnResolver resolver) {
        List<Tok> toks = tokenize(sql);
        Translation t = new Translation();
        t.paramCount = countParams(toks);
        rewrite(toks, resolver);
        t.sql = join(toks, 0, toks.size());
        List<Integer> map = new ArrayList<Integer>();
        for (Tok tok : toks) {
            if (tok.kind == '?') {
                map.add(tok.param);
            }
        }
        t.paramMap = new int[map.size()];
        for (int i = 0; i < t.paramMap.length; i++) {
            t.paramMap[i] = map.get(i);
        }
        return t;
    }

    static void rewrite(List<Tok> toks) {
        rewrite(toks, null);
    }

    static void rewrite(List<Tok> toks, IfxSqlForms.ColumnResolver resolver) {
        databaseNames(toks);
        IfxSqlForms.before(toks, resolver);
        casts(toks);
        IfxSqlForms.afterCasts(toks);
        renames(toks);
        firstAndSkip(toks);
        IfxSqlForms.orderByAlias(toks);
        bsonComparisons(toks);
        orderBy(toks);
        aliases(toks);
    }

    /** db:table is the table of another database, here another schema. */
    private static void databaseNames(List<Tok> toks) {
        for (int i = 1; i + 1 < toks.size(); i++) {
            if (toks.get(i).is(":") && toks.get(i - 1).kind == 'w' && toks.get(i + 1).kind == 'w') {
                toks.set(i, new Tok(".", 'o'));
            }
        }
    }

    private static void casts(List<Tok> toks) {
        for (int i = 1; i < toks.size(); i++) {
            if (!toks.get(i).is("::")) {
                continue;
            }
            int start = operandStart(toks, i - 1);
            boolean literal = start == i - 1 && (toks.get(start).kind == 's' || toks.get(start).kind == '?');
            List<String> types = new ArrayList<String>();
            int j = i;
            int typeStart = i + 1;
            while (j < toks.size() && toks.get(j).is("::")) {
                typeStart = j + 1;
                types.add(toks.get(j + 1).lower());
                j += 2;
                if (j < toks.size() && toks.get(j).is("(")) {
                    j = match(toks, j) + 1;
                }
            }
            String last = types.get(types.size() - 1);
            List<Tok> operand = new ArrayList<Tok>(toks.subList(start, i));
            List<Tok> out = new ArrayList<Tok>();
            if (last.equals("bson") && (types.contains("json") || literal)) {
                out.add(new Tok("bson_json", 'w'));
                out.add(new Tok("(", 'o'));
                out.addAll(operand);
                out.add(new Tok(")", 'o'));
            } else if (types.contains("json") && !literal && !last.equals("json")) {
                out.add(new Tok("bson_to_json", 'w'));
                out.add(new Tok("(", 'o'));
                out.addAll(operand);
                out.add(new Tok(")", 'o'));
            } else if (last.equals("bson") || last.equals("json")) {
                out.addAll(operand);
            } else {
                out.add(new Tok("CAST", 'w'));
                out.add(new Tok("(", 'o'));
                out.addAll(operand);
                out.add(new Tok("AS", 'w'));
                out.addAll(columnType(new ArrayList<Tok>(toks.subList(typeStart, j))));
                out.add(new Tok(")", 'o'));
            }
            replace(toks, start, j - 1, out);
            i = start;
        }
    }

    private static void renames(List<Tok> toks) {
        for (int i = 0; i < toks.size(); i++) {
            Tok t = toks.get(i);
            boolean call = i + 1 < toks.size() && toks.get(i + 1).is("(");
            if (t.is("bitand") && call) {
                toks.set(i, new Tok("ifx_bitand", 'w'));
            } else if (t.is("nvl") && call) {
                toks.set(i, new Tok("COALESCE", 'w'));
            } else if (t.is("today")) {
                toks.set(i, new Tok("CURRENT_DATE", 'w'));
            } else if (t.is("current") && !(i > 0 && toks.get(i - 1).is("as"))) {
                toks.set(i, new Tok("CURRENT_TIMESTAMP", 'w'));
                if (i + 3 < toks.size() && UNITS.contains(toks.get(i + 1).lower()) && toks.get(i + 2).is("to")) {
                    int end = i + 3;
                    if (end + 1 < toks.size() && toks.get(end + 1).is("(")) {
                        end = match(toks, end + 1);
                    }
                    toks.subList(i + 1, end + 1).clear();
                }
            }
        }
    }

    /** SELECT [SKIP n] [FIRST n | LIMIT n] ... becomes ... OFFSET n ROWS FETCH FIRST n ROWS ONLY. */
    private static void firstAndSkip(List<Tok> toks) {
        for (int i = 0; i < toks.size(); i++) {
            if (!toks.get(i).is("select")) {
                continue;
            }
            Tok skip = null;
            Tok first = null;
            int j = i + 1;
            while (j + 1 < toks.size() && (toks.get(j + 1).kind == 'n' || toks.get(j + 1).kind == '?')) {
                if (toks.get(j).is("skip") && skip == null) {
                    skip = toks.get(j + 1);
                } else if ((toks.get(j).is("first") || toks.get(j).is("limit")) && first == null) {
                    first = toks.get(j + 1);
                } else {
                    break;
                }
                j += 2;
            }
            if (skip == null && first == null) {
                continue;
            }
            toks.subList(i + 1, j).clear();
            int depth = 0;
            int k = i + 1;
            for (; k < toks.size(); k++) {
                Tok t = toks.get(k);
                if (t.is("(")) {
                    depth++;
                } else if (t.is(")") && depth-- == 0) {
                    break;
                } else if (depth == 0 && (t.is("union") || (t.is("for") && k + 1 < toks.size() && toks.get(k + 1).is("update")))) {
                    break;
                }
            }
            List<Tok> tail = new ArrayList<Tok>();
            if (skip != null) {
                tail.add(new Tok("OFFSET", 'w'));
                tail.add(skip);
                tail.add(new Tok("ROWS", 'w'));
            }
            if (first != null) {
                tail.add(new Tok("FETCH FIRST", 'w'));
                tail.add(first);
                tail.add(new Tok("ROWS ONLY", 'w'));
            }
            toks.addAll(k, tail);
        }
    }

    private static boolean bsonCall(List<Tok> toks, int i, Set<String> names) {
        return i + 1 < toks.size() && names.contains(toks.get(i).lower()) && toks.get(i + 1).is("(");
    }

    /** Comparisons and IN lists whose left side is a BSON value compare in BSON order. */
    private static void bsonComparisons(List<Tok> toks) {
        for (int i = 0; i < toks.size(); i++) {
            boolean field = bsonCall(toks, i, FIELD_VALUED);
            if (!field && !bsonCall(toks, i, DOC_VALUED)) {
                continue;
            }
            int close = match(toks, i + 1);
            if (close + 1 >= toks.size()) {
                continue;
            }
            Tok next = toks.get(close + 1);
            String function = field ? "bson_compare" : "bson_compare_doc";
            if (COMPARISONS.contains(next.text) && close + 2 < toks.size()) {
                int rhsEnd = operandEnd(toks, close + 2);
                List<Tok> out = new ArrayList<Tok>();
                out.add(new Tok(function, 'w'));
                out.add(new Tok("(", 'o'));
                out.addAll(toks.subList(i, close + 1));
                out.add(new Tok(",", 'o'));
                out.add(new Tok("'" + next.text + "'", 's'));
                out.add(new Tok(",", 'o'));
                out.addAll(toks.subList(close + 2, rhsEnd + 1));
                out.add(new Tok(")", 'o'));
                replace(toks, i, rhsEnd, out);
            } else {
                boolean not = next.is("not") && close + 2 < toks.size() && toks.get(close + 2).is("in");
                if (!(next.is("in") || not) || !toks.get(close + (not ? 3 : 2)).is("(")) {
                    continue;
                }
                int open = close + (not ? 3 : 2);
                int end = match(toks, open);
                List<Tok> out = new ArrayList<Tok>();
                if (not) {
                    out.add(new Tok("NOT", 'w'));
                }
                out.add(new Tok("bson_in", 'w'));
                out.add(new Tok("(", 'o'));
                out.addAll(toks.subList(i, close + 1));
                out.add(new Tok(",", 'o'));
                out.addAll(toks.subList(open + 1, end + 1));
                replace(toks, i, end, out);
            }
        }
    }

    /** ORDER BY items that are BSON values sort by their BSON order key. */
    private static void orderBy(List<Tok> toks) {
        for (int i = 0; i + 1 < toks.size(); i++) {
            if (!toks.get(i).is("order") || !toks.get(i + 1).is("by")) {
                continue;
            }
            int k = i + 2;
            while (k < toks.size()) {
                if (bsonCall(toks, k, FIELD_VALUED) || bsonCall(toks, k, DOC_VALUED)) {
                    wrap(toks, k, match(toks, k + 1), "bson_sortkey");
                }
                int depth = 0;
                while (k < toks.size()) {
                    Tok t = toks.get(k);
                    if (t.is("(")) {
                        depth++;
                    } else if (t.is(")")) {
                        depth--;
                    }
                    if (depth < 0 || (depth == 0 && (t.is("for") || t.is("offset") || t.is("fetch first") || t.is("limit")
                            || t.is("union")))) {
                        k = toks.size();
                        break;
                    }
                    k++;
                    if (depth == 0 && t.is(",")) {
                        break;
                    }
                }
            }
        }
    }

    /** AS followed by a word that H2 reserves: the alias is quoted. */
    private static void aliases(List<Tok> toks) {
        for (int i = 1; i < toks.size(); i++) {
            if (toks.get(i - 1).is("as") && toks.get(i).kind == 'w' && KEYWORDS.contains(toks.get(i).lower())) {
                toks.set(i, new Tok("\"" + toks.get(i).lower() + "\"", 'q'));
            }
        }
    }

    // ---- column types

    /** An Informix column type (its tokens) as H2 type tokens. */
    static List<Tok> columnType(List<Tok> type) {
        String name = type.isEmpty() ? "" : type.get(0).lower();
        String h2;
        if (name.equals("lvarchar") || name.equals("nvarchar") || name.equals("json")) {
            h2 = "VARCHAR";
        } else if (name.equals("int8")) {
            h2 = "BIGINT";
        } else if (name.equals("serial")) {
            h2 = "INTEGER GENERATED BY DEFAULT AS IDENTITY";
        } else if (name.equals("serial8") || name.equals("bigserial")) {
            h2 = "BIGINT GENERATED BY DEFAULT AS IDENTITY";
        } else if (name.equals("smallfloat")) {
            h2 = "REAL";
        } else if (name.equals("float")) {
            h2 = "DOUBLE PRECISION";
        } else if (name.equals("money")) {
            // MONEY always becomes DECIMAL(16,2) here, and the precision and scale of a MONEY(p,s)
            // are dropped; Informix keeps the declared ones.
            h2 = "DECIMAL(16,2)";
        } else if (name.equals("text")) {
            h2 = "CLOB";
        } else if (name.equals("byte")) {
            h2 = "VARBINARY";
        } else if (name.equals("nchar")) {
            h2 = "CHAR";
        } else if (name.equals("datetime")) {
            // Only DATETIME YEAR TO DAY becomes DATE; every other qualifier gives a full TIMESTAMP
            // in this stub. Informix stores just the named fields, so DATETIME HOUR TO SECOND
            // holds no date.
            boolean date = type.size() > 3 && type.get(3).is("day") && type.get(1).is("year");
            h2 = date ? "DATE" : "TIMESTAMP";
        } else if (name.equals("timeseries") && type.size() > 2) {
            h2 = IfxTimeSeriesStore.DOMAIN + type.get(2).lower();
        } else if (name.equals("interval")) {
            // Every interval qualifier collapses to one of two H2 types, and the field range and
            // leading precision are lost; Informix keeps the declared fields, such as HOUR TO
            // MINUTE.
            boolean ym = type.size() > 1 && (type.get(1).is("year") || type.get(1).is("month"));
            h2 = ym ? "INTERVAL YEAR TO MONTH" : "INTERVAL DAY TO SECOND";
        } else {
            return type;
        }
        List<Tok> out = new ArrayList<Tok>();
        out.add(new Tok(h2, 'w'));
        boolean keepsLength = h2.equals("VARCHAR") || h2.equals("CHAR");
        if (keepsLength && type.size() > 1 && type.get(1).is("(")) {
            int close = match(type, 1);
            out.addAll(type.subList(1, close + 1));
        }
        return out;
    }

    /** Column definitions "(name type ..., ...)" with Informix types turned into H2 types. */
    static List<Tok> columnDefinitions(List<Tok> defs) {
        List<Tok> out = new ArrayList<Tok>();
        int i = 0;
        while (i < defs.size()) {
            Tok t = defs.get(i);
            out.add(t);
            i++;
            boolean itemStart = (t.is("(") && out.size() == 1) || (t.is(",") && depthOf(out) == 1);
            if (itemStart && i + 1 < defs.size() && defs.get(i).kind == 'w' && !set("primary", "unique", "constraint",
                    "check", "foreign").contains(defs.get(i).lower())) {
                out.add(defs.get(i));
                int typeEnd = i + 2;
                if (defs.get(i + 1).is("datetime") || defs.get(i + 1).is("interval")) {
                    while (typeEnd < defs.size() && (defs.get(typeEnd).kind == 'w' && (UNITS.contains(defs.get(typeEnd).lower())
                            || defs.get(typeEnd).is("to")))) {
                        typeEnd++;
                    }
                }
                if (typeEnd < defs.size() && defs.get(typeEnd).is("(")) {
                    typeEnd = match(defs, typeEnd) + 1;
                }
                out.addAll(columnType(new ArrayList<Tok>(defs.subList(i + 1, typeEnd))));
                i = typeEnd;
            }
        }
        rewrite(out);
        return out;
    }

    private static int depthOf(List<Tok> toks) {
        int depth = 0;
        for (Tok t : toks) {
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
        }
        return depth;
    }
}
