// Part of the stand-in for the Informix server behind com.informix.jdbc: the rewrites of IfxSqlTranslator
// for the Informix SQL beyond plain queries. Double-quoted strings become string literals, optimizer
// directives are dropped, EXECUTE FUNCTION/PROCEDURE become SELECT/CALL, seq.NEXTVAL becomes NEXT VALUE FOR,
// INSERT without a column list names the table's columns, GROUP BY positions become the select items,
// MAX/MIN compare in BSON order, genbson gets the names of its columns, "FROM t UNWIND
// bson_unwind(data,'$a')" becomes a join with one row per array element, "bts_contains(data, q, score #
// real)" binds score to bts_score(data, q), SE_Nearest orders its query by distance, and an ORDER BY over
// a select alias of a derived table sorts the finished rows.
package com.informix.jdbc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.informix.jdbc.IfxSqlTranslator.Tok;

final class IfxSqlForms {

    /** The columns of a table of the current database, for genbson over a whole row. */
    interface ColumnResolver {
        List<String> columns(String table);
    }

    private static int unwound;

    private IfxSqlForms() {
    }

    static void before(List<Tok> toks, ColumnResolver resolver) {
        strings(toks);
        execute(toks);
        sequences(toks);
        genbson(toks, resolver);
        insertColumns(toks, resolver);
        unwind(toks);
        textSearch(toks);
        nearest(toks);
        groupByPositions(toks);
        for (int i = 0; i + 1 < toks.size(); i++) {
            if ((toks.get(i).is("max") || toks.get(i).is("min")) && toks.get(i + 1).is("(")) {
                toks.set(i, new Tok("ifx_" + toks.get(i).lower(), 'w'));
            }
        }
    }

    /** bson_create(name, x::json::lvarchar) makes a field whose value is the document x. */
    static void afterCasts(List<Tok> toks) {
        for (int i = 0; i + 1 < toks.size(); i++) {
            if (!toks.get(i).is("bson_create") || !toks.get(i + 1).is("(")) {
                continue;
            }
            List<int[]> args = args(toks, i + 1);
            if (args.size() == 2 && toks.get(args.get(1)[0]).is("bson_to_json")
                    && IfxSqlTranslator.match(toks, args.get(1)[0] + 1) == args.get(1)[1] - 1) {
                int at = args.get(1)[0];
                toks.remove(IfxSqlTranslator.match(toks, at + 1));
                toks.subList(at, at + 2).clear();
                toks.set(i, new Tok("bson_create_doc", 'w'));
            }
        }
    }

    /** Spans [from, to) of the arguments of the call whose "(" is at open. */
    static List<int[]> args(List<Tok> toks, int open) {
        List<int[]> args = new ArrayList<int[]>();
        int close = IfxSqlTranslator.match(toks, open);
        int start = open + 1;
        int depth = 0;
        for (int k = open + 1; k < close; k++) {
            Tok t = toks.get(k);
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            if (depth == 0 && t.is(",")) {
                args.add(new int[] { start, k });
                start = k + 1;
            }
        }
        if (close > open + 1) {
            args.add(new int[] { start, close });
        }
        return args;
    }

    private static List<Tok> copy(List<Tok> toks, int[] span) {
        return new ArrayList<Tok>(toks.subList(span[0], span[1]));
    }

    private static List<Tok> words(String... texts) {
        List<Tok> out = new ArrayList<Tok>();
        for (String text : texts) {
            char kind = text.startsWith("'") ? 's' : text.startsWith("\"") ? 'q' : text.length() == 1
                    && "(),.=<".contains(text) ? 'o' : 'w';
            out.add(new Tok(text, kind));
        }
        return out;
    }

    /** "abc" is a string in Informix SQL; {+directives} are comments. */
    private static void strings(List<Tok> toks) {
        for (int i = 0; i < toks.size(); i++) {
            Tok t = toks.get(i);
            // Every double-quoted token becomes a string literal, with doubled double quotes
            // undone and single quotes doubled. This stub has no DELIMIDENT setting, so "name" can
            // never be a delimited identifier as it can be in Informix when DELIMIDENT is set.
            if (t.kind == 'q') {
                String inner = t.text.substring(1, t.text.length() - 1).replace("\"\"", "\"").replace("'", "''");
                toks.set(i, new Tok("'" + inner + "'", 's'));
            } else if (t.is("{")) {
                int end = i;
                while (end < toks.size() && !toks.get(end).is("}")) {
                    end++;
                }
                toks.subList(i, Math.min(end + 1, toks.size())).clear();
                i--;
            }
        }
    }

    private static void execute(List<Tok> toks) {
        if (toks.size() > 2 && toks.get(0).is("execute") && (toks.get(1).is("function") || toks.get(1).is("procedure"))) {
            boolean function = toks.get(1).is("function");
            toks.remove(1);
            toks.set(0, new Tok(function ? "SELECT" : "CALL", 'w'));
        }
    }

    private static void sequences(List<Tok> toks) {
        for (int i = 0; i + 2 < toks.size(); i++) {
            if (toks.get(i).kind == 'w' && toks.get(i + 1).is(".") && (toks.get(i + 2).is("nextval")
                    || toks.get(i + 2).is("currval"))) {
                String form = toks.get(i + 2).is("nextval") ? "NEXT VALUE FOR" : "CURRENT VALUE FOR";
                Tok name = toks.get(i);
                toks.subList(i, i + 3).clear();
                toks.add(i, name);
                toks.add(i, new Tok(form, 'w'));
            }
        }
    }

    /** genbson(ROW(a.x, a.y), 0, 1) and genbson(a, 0, 1) become genbson('x,y', a.x, a.y). */
    private static void genbson(List<Tok> toks, ColumnResolver resolver) {
        for (int i = 0; i + 2 < toks.size(); i++) {
            if (!toks.get(i).is("genbson") || !toks.get(i + 1).is("(")) {
                continue;
            }
            List<int[]> args = args(toks, i + 1);
            List<Tok> out = new ArrayList<Tok>();
            StringBuilder names = new StringBuilder();
            int[] first = args.get(0);
            if (toks.get(first[0]).is("row") && toks.get(first[0] + 1).is("(")) {
                for (int[] column : args(toks, first[0] + 1)) {
                    String name = toks.get(column[1] - 1).lower();
                    names.append(names.length() > 0 ? "," : "").append(name);
                    out.add(new Tok(",", 'o'));
                    out.addAll(copy(toks, column));
                }
            } else if (first[1] - first[0] == 1 && toks.get(first[0]).kind == 'w' && resolver != null) {
                String alias = toks.get(first[0]).text;
                for (String column : resolver.columns(tableOf(toks, alias))) {
                    names.append(names.length() > 0 ? "," : "").append(column);
                    out.addAll(words(",", alias, ".", column));
                }
            } else {
                continue;
            }
            out.add(0, new Tok("'" + names + "'", 's'));
            out.add(0, new Tok("(", 'o'));
            out.add(new Tok(")", 'o'));
            IfxSqlTranslator.replace(toks, i + 1, IfxSqlTranslator.match(toks, i + 1), out);
        }
    }

    /** INSERT INTO t SELECT/VALUES names t's columns, which leaves out the hidden columns of its indexes. */
    private static void insertColumns(List<Tok> toks, ColumnResolver resolver) {
        int at = toks.size() > 3 && toks.get(0).is("insert") && toks.get(1).is("into") ? 3 : -1;
        while (at > 0 && at + 1 < toks.size() && toks.get(at).is(".")) {
            at += 2;
        }
        if (resolver == null || at < 0 || at >= toks.size() || !(toks.get(at).is("select") || toks.get(at).is("values"))) {
            return;
        }
        List<String> columns = resolver.columns(toks.get(at - 1).lower());
        List<Tok> list = words("(");
        for (String column : columns) {
            list.addAll(words(column, ","));
        }
        list.set(list.size() - 1, new Tok(")", 'o'));
        if (!columns.isEmpty()) {
            toks.addAll(at, list);
        }
    }

    /** The table that an alias of a FROM list names (or the name itself when it is no alias). */
    private static String tableOf(List<Tok> toks, String alias) {
        for (int k = 1; k + 1 < toks.size(); k++) {
            Tok before = toks.get(k - 1);
            if ((before.is("from") || before.is(",") || before.is("join")) && toks.get(k).kind == 'w'
                    && toks.get(k + 1).text.equalsIgnoreCase(alias)) {
                return toks.get(k).lower();
            }
        }
        return alias.toLowerCase();
    }

    /** src UNWIND bson_unwind(data, '$path') is src with one row per element of the array at path. */
    private static void unwind(List<Tok> toks) {
        for (int i = 1; i + 2 < toks.size(); i++) {
            if (!toks.get(i).is("unwind") || !toks.get(i + 1).is("bson_unwind")) {
                continue;
            }
            int start = i - 1;
            String alias;
            if (toks.get(start).is(")")) {
                start = IfxSqlTranslator.matchBack(toks, start);
                alias = "ifx_unwound" + (++unwound);
            } else {
                alias = toks.get(start).lower();
                if (start >= 2 && toks.get(start - 1).is(".")) {
                    start -= 2;
                }
            }
            List<Tok> source = new ArrayList<Tok>(toks.subList(start, i));
            int close = IfxSqlTranslator.match(toks, i + 2);
            List<int[]> args = args(toks, i + 2);
            List<Tok> doc = copy(toks, args.get(0));
            List<Tok> path = copy(toks, args.get(1));
            List<Tok> out = words("(", "SELECT", "ifx_u", ".", "*", "EXCEPT", "(", "data", ")", ",", "bson_unwind_at", "(");
            out.addAll(doc);
            out.add(new Tok(",", 'o'));
            out.addAll(path);
            out.addAll(words(",", "ifx_r", ".", "\"X\"", ")", "AS", "data", "FROM"));
            out.addAll(source);
            out.addAll(words("ifx_u", "LEFT", "JOIN", "SYSTEM_RANGE", "(", "0", ",", "2147483646", ")", "ifx_r", "ON", "ifx_r",
                    ".", "\"X\"", "<", "bson_unwind_count", "(", "ifx_u", "."));
            out.addAll(doc);
            out.add(new Tok(",", 'o'));
            out.addAll(path);
            out.addAll(words(")", "WHERE", "ifx_r", ".", "\"X\"", "IS", "NOT", "NULL", ")", "AS", alias));
            IfxSqlTranslator.replace(toks, start, close, out);
            i = start;
        }
    }

    /** bts_contains(x, q, score # real): score is the statement-local relevance of the match. */
    private static void textSearch(List<Tok> toks) {
        for (int i = 0; i + 1 < toks.size(); i++) {
            if (!toks.get(i).is("bts_contains") || !toks.get(i + 1).is("(")) {
                continue;
            }
            List<int[]> args = args(toks, i + 1);
            if (args.size() < 3 || toks.get(args.get(2)[0]).kind != 'w') {
                continue;
            }
            String score = toks.get(args.get(2)[0]).text;
            List<Tok> scoreCall = words("bts_score", "(");
            scoreCall.addAll(copy(toks, args.get(0)));
            scoreCall.add(new Tok(",", 'o'));
            scoreCall.addAll(copy(toks, args.get(1)));
            scoreCall.add(new Tok(")", 'o'));
            toks.subList(args.get(1)[1], args.get(2)[1]).clear();
            // Every bare word equal to the score name anywhere in the statement is replaced by a
            // fresh bts_score call, not only within the SELECT that holds bts_contains. Only words
            // after "." or AS and those followed by "(" are skipped, so a column elsewhere with
            // the same name is rewritten too, whereas an Informix statement-local variable is
            // visible only in its own query.
            for (int k = 0; k < toks.size(); k++) {
                Tok t = toks.get(k);
                boolean bare = t.kind == 'w' && t.text.equalsIgnoreCase(score) && (k == 0 || !(toks.get(k - 1).is(".")
                        || toks.get(k - 1).is("as"))) && (k + 1 == toks.size() || !toks.get(k + 1).is("("));
                if (bare) {
                    IfxSqlTranslator.replace(toks, k, k, copyTokens(scoreCall));
                    k += scoreCall.size() - 1;
                }
            }
        }
    }

    private static List<Tok> copyTokens(List<Tok> toks) {
        List<Tok> out = new ArrayList<Tok>();
        for (Tok t : toks) {
            Tok c = new Tok(t.text, t.kind);
            c.param = t.param;
            out.add(c);
        }
        return out;
    }

    private static int[] depths(List<Tok> toks) {
        int[] depth = new int[toks.size()];
        int d = 0;
        for (int k = 0; k < toks.size(); k++) {
            if (toks.get(k).is(")")) {
                d--;
            }
            depth[k] = d;
            if (toks.get(k).is("(")) {
                d++;
            }
        }
        return depth;
    }

    /** The SELECT of the query level that the token at i belongs to. */
    private static int selectOf(List<Tok> toks, int i) {
        int rel = 0;
        for (int k = i - 1; k >= 0; k--) {
            Tok t = toks.get(k);
            rel += t.is(")") ? 1 : t.is("(") ? -1 : 0;
            if (t.is("select") && rel <= 0) {
                return k;
            }
        }
        return -1;
    }

    /** The end (exclusive) of the query level that starts at the SELECT at s. */
    private static int levelEnd(List<Tok> toks, int s, int[] depth) {
        int k = s + 1;
        while (k < toks.size() && depth[k] >= depth[s] && !(depth[k] == depth[s] && (toks.get(k).is("union")
                || (toks.get(k).is("for") && k + 1 < toks.size() && toks.get(k + 1).is("update"))))) {
            k++;
        }
        return k;
    }

    private static int find(List<Tok> toks, int from, int to, int[] depth, int d, String word) {
        for (int k = from; k < to; k++) {
            if (depth[k] == d && toks.get(k).is(word)) {
                return k;
            }
        }
        return -1;
    }

    /** SE_Nearest(a, b) holds for every row; its query returns the rows nearest b first. */
    private static void nearest(List<Tok> toks) {
        for (int i = 0; i + 1 < toks.size(); i++) {
            if (!toks.get(i).is("se_nearest") || !toks.get(i + 1).is("(")) {
                continue;
            }
            int s = selectOf(toks, i);
            int[] depth = depths(toks);
            if (s < 0) {
                continue;
            }
            int end = levelEnd(toks, s, depth);
            int order = find(toks, s, end, depth, depth[s], "order");
            if (order >= 0) {
                continue;
            }
            List<int[]> args = args(toks, i + 1);
            List<Tok> by = words("ORDER", "BY", "ST_Distance", "(");
            by.addAll(copyTokens(copy(toks, args.get(0))));
            by.add(new Tok(",", 'o'));
            by.addAll(copyTokens(copy(toks, args.get(1))));
            by.addAll(words(",", "'meter'", ")"));
            toks.addAll(end, by);
        }
    }

    /** GROUP BY 1, 2 groups by the first and second select items. */
    private static void groupByPositions(List<Tok> toks) {
        for (int g = 0; g + 1 < toks.size(); g++) {
            if (!toks.get(g).is("group") || !toks.get(g + 1).is("by")) {
                continue;
            }
            int[] depth = depths(toks);
            int s = selectOf(toks, g);
            int from = s < 0 ? -1 : find(toks, s, g, depth, depth[g], "from");
            if (from < 0) {
                continue;
            }
            List<List<Tok>> items = selectItems(toks, s, from);
            for (int k = g + 2; k < toks.size() && depth[k] >= depth[g]; k++) {
                Tok t = toks.get(k);
                if (depth[k] == depth[g] && Arrays.asList("having", "order", "union", "limit", "into").contains(t.lower())) {
                    break;
                }
                boolean position = depth[k] == depth[g] && t.kind == 'n' && t.text.matches("\\d+")
                        && (toks.get(k - 1).is("by") || toks.get(k - 1).is(",")) && (k + 1 == toks.size()
                        || toks.get(k + 1).is(",") || depth[k + 1] != depth[g] || toks.get(k + 1).kind == 'w');
                int n = position ? Integer.parseInt(t.text) : 0;
                if (n >= 1 && n <= items.size()) {
                    List<Tok> item = copyTokens(items.get(n - 1));
                    IfxSqlTranslator.replace(toks, k, k, item);
                    depth = depths(toks);
                    k += item.size() - 1;
                }
            }
        }
    }

    /** The expressions of the select list between the SELECT at s and its FROM, without aliases. */
    private static List<List<Tok>> selectItems(List<Tok> toks, int s, int from) {
        int k = s + 1;
        while (k + 1 < from && (toks.get(k).is("skip") || toks.get(k).is("first") || toks.get(k).is("limit"))) {
            k += 2;
        }
        if (toks.get(k).is("distinct") || toks.get(k).is("unique")) {
            k++;
        }
        List<List<Tok>> items = new ArrayList<List<Tok>>();
        List<Tok> item = new ArrayList<Tok>();
        int depth = 0;
        for (; k <= from; k++) {
            Tok t = toks.get(k);
            if (k == from || (depth == 0 && t.is(","))) {
                int n = item.size();
                if (n >= 2 && item.get(n - 2).is("as")) {
                    item = item.subList(0, n - 2);
                } else if (n >= 2 && item.get(n - 1).kind == 'w' && !item.get(n - 1).is("end")
                        && (item.get(n - 2).is(")") || item.get(n - 2).kind == 'w' || item.get(n - 2).kind == 'n'
                        || item.get(n - 2).kind == 's')) {
                    item = item.subList(0, n - 1);
                }
                items.add(item);
                item = new ArrayList<Tok>();
                continue;
            }
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            item.add(t);
        }
        return items;
    }

    /**
     * SELECT x AS data FROM (...) AS dt (a, b) ORDER BY f(data): data is no column of dt but the
     * select item, so the ordering is applied to the finished rows.
     */
    static void orderByAlias(List<Tok> toks) {
        for (int o = 0; o + 1 < toks.size(); o++) {
            if (!toks.get(o).is("order") || !toks.get(o + 1).is("by")) {
                continue;
            }
            int[] depth = depths(toks);
            int s = selectOf(toks, o);
            int from = s < 0 ? -1 : find(toks, s, o, depth, depth[o], "from");
            if (from < 0 || !toks.get(from + 1).is("(")) {
                continue;
            }
            int close = IfxSqlTranslator.match(toks, from + 1);
            int k = close + 1;
            if (k < o && toks.get(k).is("as")) {
                k++;
            }
            if (k + 1 >= o || !toks.get(k + 1).is("(")) {
                continue;
            }
            List<String> columns = new ArrayList<String>();
            for (Tok t : toks.subList(k + 2, IfxSqlTranslator.match(toks, k + 1))) {
                columns.add(t.lower());
            }
            List<String> aliases = new ArrayList<String>();
            for (int a = s + 1; a + 1 < from; a++) {
                if (toks.get(a).is("as") && depth[a] == depth[s]) {
                    aliases.add(toks.get(a + 1).lower());
                }
            }
            int end = levelEnd(toks, s, depth);
            boolean wrap = false;
            for (int a = o + 2; a < end; a++) {
                Tok t = toks.get(a);
                wrap |= t.kind == 'w' && aliases.contains(t.lower()) && !columns.contains(t.lower())
                        && !toks.get(a - 1).is(".") && (a + 1 == toks.size() || !toks.get(a + 1).is("("));
            }
            if (wrap) {
                toks.addAll(o, words(")", "ifx_sorted"));
                toks.addAll(s, words("SELECT", "*", "FROM", "("));
                o += 6;
            }
        }
    }
}
