// Part of the stand-in for the Informix server behind com.informix.jdbc: the basic text search routines
// bts_contains(column, query) and bts_score(column, query). The column is a BSON document (its string
// values are indexed under their dotted field paths) or a text value. The query follows the syntax of the
// text search engine: terms and "phrases", field:term and field:(...), AND, OR, NOT, + and -, grouping,
// and * and ? wildcards; terms match case-insensitively, word by word. The score grows with the number of
// matching words and falls with the length of the text.
package com.informix.jdbc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.h2.value.Value;

public final class TextSearch {

    private TextSearch() {
    }

    /** The words of a text, lowercased. */
    static List<String> words(String text) {
        List<String> words = new ArrayList<String>();
        for (String w : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (w.length() > 0) {
                words.add(w);
            }
        }
        return words;
    }

    private static Map<String, List<String>> fields(Object column) {
        Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
        if (column instanceof byte[] && IfxResultSet.isBson((byte[]) column)) {
            collect(BsonFunctions.decode((byte[]) column), "", fields);
        } else if (column != null) {
            fields.put("", words(column.toString()));
        }
        return fields;
    }

    private static void collect(Object v, String path, Map<String, List<String>> fields) {
        if (v instanceof List) {
            for (Object element : (List<?>) v) {
                collect(element, path, fields);
            }
        } else if (v instanceof BSONObject) {
            for (String key : ((BSONObject) v).keySet()) {
                collect(((BSONObject) v).get(key), path.length() == 0 ? key : path + "." + key, fields);
            }
        } else if (v instanceof String) {
            List<String> words = fields.get(path);
            if (words == null) {
                fields.put(path, words = new ArrayList<String>());
            }
            words.addAll(words((String) v));
        }
    }

    /** A clause of a query; it counts the words of the text it matches. */
    private abstract static class Clause {
        char modifier = ' ';

        abstract int hits(Map<String, List<String>> fields, String field);
    }

    private static final class Term extends Clause {
        final Pattern pattern;
        final String field;

        Term(String text, String field) {
            this.field = field;
            this.pattern = Pattern.compile(Pattern.quote(text.toLowerCase()).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
        }

        @Override
        int hits(Map<String, List<String>> fields, String outer) {
            int n = 0;
            for (Map.Entry<String, List<String>> e : fields.entrySet()) {
                if (in(e.getKey(), field != null ? field : outer)) {
                    for (String w : e.getValue()) {
                        n += pattern.matcher(w).matches() ? 1 : 0;
                    }
                }
            }
            return n;
        }
    }

    private static final class Phrase extends Clause {
        final List<String> words;
        final String field;

        Phrase(String text, String field) {
            this.words = words(text);
            this.field = field;
        }

        @Override
        int hits(Map<String, List<String>> fields, String outer) {
            int n = 0;
            for (Map.Entry<String, List<String>> e : fields.entrySet()) {
                List<String> text = e.getValue();
                for (int i = 0; in(e.getKey(), field != null ? field : outer) && i + words.size() <= text.size(); i++) {
                    n += !words.isEmpty() && text.subList(i, i + words.size()).equals(words) ? words.size() : 0;
                }
            }
            return n;
        }
    }

    private static final class Group extends Clause {
        final List<Clause> clauses = new ArrayList<Clause>();
        String field;

        @Override
        int hits(Map<String, List<String>> fields, String outer) {
            String f = field != null ? field : outer;
            boolean required = false;
            boolean anyOptional = false;
            int n = 0;
            for (Clause c : clauses) {
                int h = c.hits(fields, f);
                if (c.modifier == '-') {
                    if (h > 0) {
                        return 0;
                    }
                } else if (c.modifier == '+') {
                    if (h == 0) {
                        return 0;
                    }
                    required = true;
                    n += h;
                } else {
                    anyOptional |= h > 0;
                    n += h;
                }
            }
            return required || anyOptional ? Math.max(n, 1) : 0;
        }
    }

    private static boolean in(String path, String field) {
        return field == null || field.length() == 0 || path.equals(field) || path.startsWith(field + ".");
    }

    /** Parses the query text from pos; stops at a closing parenthesis. */
    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        Group group(String field) {
            Group g = new Group();
            g.field = field;
            boolean and = false;
            while (true) {
                while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                    pos++;
                }
                if (pos >= s.length() || s.charAt(pos) == ')') {
                    pos++;
                    return g;
                }
                String word = peekWord();
                if (word.equals("AND") || word.equals("&&")) {
                    pos += word.length();
                    and = true;
                    if (!g.clauses.isEmpty() && g.clauses.get(g.clauses.size() - 1).modifier == ' ') {
                        g.clauses.get(g.clauses.size() - 1).modifier = '+';
                    }
                    continue;
                }
                if (word.equals("OR") || word.equals("||")) {
                    pos += word.length();
                    continue;
                }
                char modifier = ' ';
                if (word.equals("NOT")) {
                    pos += 3;
                    modifier = '-';
                } else if (s.charAt(pos) == '+' || s.charAt(pos) == '-' || s.charAt(pos) == '!') {
                    modifier = s.charAt(pos) == '+' ? '+' : '-';
                    pos++;
                }
                Clause c = clause();
                c.modifier = modifier != ' ' ? modifier : and ? '+' : ' ';
                and = false;
                g.clauses.add(c);
            }
        }

        private String peekWord() {
            int end = pos;
            while (end < s.length() && !Character.isWhitespace(s.charAt(end)) && s.charAt(end) != '(' && s.charAt(end) != ')') {
                end++;
            }
            return s.substring(pos, end);
        }

        private Clause clause() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            String field = null;
            int colon = pos;
            while (colon < s.length() && (Character.isLetterOrDigit(s.charAt(colon)) || s.charAt(colon) == '_'
                    || s.charAt(colon) == '.' || s.charAt(colon) == '$')) {
                colon++;
            }
            if (colon < s.length() && colon > pos && s.charAt(colon) == ':') {
                field = s.substring(pos, colon);
                pos = colon + 1;
            }
            if (pos < s.length() && s.charAt(pos) == '(') {
                pos++;
                return group(field);
            }
            if (pos < s.length() && s.charAt(pos) == '"') {
                int end = s.indexOf('"', pos + 1);
                end = end < 0 ? s.length() : end;
                String text = s.substring(pos + 1, end);
                pos = Math.min(end + 1, s.length());
                return new Phrase(text, field);
            }
            String word = peekWord();
            pos += word.length();
            // Every character other than a letter, a digit or a wildcard counts as a word break
            // here. So a fuzzy suffix such as "term~" becomes the plain term and matches exactly,
            // where the search engine would also match similar words.
            List<String> parts = words(word.replace("*", "STARWILDCARD").replace("?", "QMARKWILDCARD"));
            if (parts.size() > 1) {
                return new Phrase(word, field);
            }
            String term = parts.isEmpty() ? word : parts.get(0);
            return new Term(term.replace("starwildcard", "*").replace("qmarkwildcard", "?"), field);
        }
    }

    private static int hits(Object column, String query) {
        if (column == null || query == null) {
            return -1;
        }
        return new Parser(query).group(null).hits(fields(column), null);
    }

    public static Boolean contains(Value column, String query) {
        int hits = hits(BsonFunctions.object(column), query);
        return hits < 0 ? null : Boolean.valueOf(hits > 0);
    }

    public static Float score(Value column, String query) {
        Object text = BsonFunctions.object(column);
        int hits = hits(text, query);
        if (hits <= 0) {
            return hits < 0 ? null : Float.valueOf(0);
        }
        int length = 0;
        for (List<String> words : fields(text).values()) {
            length += words.size();
        }
        // The score is only the matching word count divided by the square root of the text's total
        // word count: 2 hits in a 16-word text give 2 / 4 = 0.5. The search engine instead ranks
        // results with its own relevance scoring.
        return Float.valueOf((float) (hits / Math.sqrt(Math.max(length, 1))));
    }
}
