/*
 * Provides static text helpers around JSON documents: escaping strings into JSON escape sequences,
 * turning CSV lines or JSON text into DBObjects with typed values, and printing SQL statements in
 * an indented layout to standard output. escape relies on isEscapeNeeded to return its input
 * untouched when nothing needs rewriting, and escapeAndAppend applies the same mapping to a char
 * range. csvToDbObject walks a line with findSeparatorNotinQuotes and passes each field through
 * guessType. prettyPrintSQL drives printSQL, which recurses into nested subqueries and hands the
 * select list to printFields and the trailing clauses to printInSequence; no state is shared
 * between calls.
 */
package com.ibm.nosql.json;

import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.json.util.JSON;

import java.util.Iterator;
import java.util.TreeSet;

public class JSONUtil {
    public static String escape(String str) {
        if (!isEscapeNeeded(str)) {
            return str;
        }

        char[] chars = str.toCharArray();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '/':
                    sb.append("\\/");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\0':
                    sb.append("\\0");
                    break;
                default:
                    // anything outside printable ASCII is written as a \\u escape
                    if (c < ' ' || c > '~') {
                        sb.append("\\u");

                        sb.append(rightAlignedZero(Integer.toHexString(c), 4));
                    }
                    else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Appends the escaped form of chars[pos, pos + length) to sb using the same mapping as escape,
     * but without a pre-check. A range past the array end throws ArrayIndexOutOfBoundsException.
     */
    public static void escapeAndAppend(char[] chars, final int pos, final int length, StringBuilder sb) {

        final int n = pos + length;
        for (int i = pos; i < n; i++) {
            char c = chars[i];
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '/':
                    sb.append("\\/");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\0':
                    sb.append("\\0");
                    break;
                default:
                    // anything outside printable ASCII is written as a \\u escape
                    if (c < ' ' || c > '~') {
                        sb.append("\\u");

                        sb.append(rightAlignedZero(Integer.toHexString(c), 4));
                    }
                    else {
                        sb.append(c);
                    }
            }
        }
    }


    /**
     * Left-pads str with '0' up to length; a string already at or beyond that length comes back
     * unchanged. For example "e9" with 4 gives "00e9".
     */
    private static String rightAlignedZero(String str, final int length) {
        if (length == str.length()) {
            return str;
        }
        StringBuilder sb = new StringBuilder(str);
        while (sb.length() < length) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }


    /**
     * Returns true at the first character in chars[pos, pos + length) that escape would rewrite;
     * an empty range yields false. These cases must match the switch in escape, or escape's
     * shortcut would return text that still needs escapes.
     */
    public static boolean isEscapeNeeded(char[] chars, final int pos, final int length) {
        final int n = pos + length;
        for (int i = pos; i < n; i++) {
            char c = chars[i];
            switch (c) {
                case '"':
                case '\\':
                case '/':
                case '\b':
                case '\f':
                case '\n':
                case '\r':
                case '\t':
                case '\0':
                    return true;
                default:
                    if (c < ' ' || c > '~') {
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * String form of the same test, used by escape to decide whether a copy is needed.
     */
    public static boolean isEscapeNeeded(String str) {
        final int n = str.length();
        for (int i = 0; i < n; i++) {
            char c = str.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                case '/':
                case '\b':
                case '\f':
                case '\n':
                case '\r':
                case '\t':
                case '\0':
                    return true;
                default:
                    if (c < ' ' || c > '~') {
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Casts whatever JSON.parse returns, so text whose parsed result is not a DBObject fails here
     * with ClassCastException.
     */
    public static DBObject jsonToDbObject(String line) {
        return (DBObject) JSON.parse(line);
    }


    // Returns the index of the next separator that is not inside quotes, or -1 if there is none.
    static int findSeparatorNotinQuotes(String str, int offset, char delimiter, char separator) {
        // True while the scan is between an opening delimiter and its matching close; separators
        // seen then belong to the field.
        boolean qm = false;
        int n = str.length();
        for (int i = offset; i < n; i++) {
            char ch = str.charAt(i);
            if (ch == delimiter) {
                if (qm) {
                    // A delimiter preceded by a backslash does not close the quoted run, because
                    // the empty statement keeps qm true. i - 1 is in range since qm can only be
                    // true after an earlier delimiter at or past offset. Example: for "a,b",c from
                    // 0 the first comma is skipped and 5 is returned.
                    if (str.charAt(i - 1) == '\\') ;
                    else {
                        qm = false;
                    }
                }
                else {
                    qm = true;
                }
            }
            else if (ch == separator && !qm) {
                return i;
            }
        }
        return -1;
    }

    public static BasicDBObject csvToDbObject(String line, String[] columnNames) {
        int offset = 0;
        int colOffset = findSeparatorNotinQuotes(line, 0, '"', ',');
        BasicDBObject obj = new BasicDBObject();
        int colIndex = 0;
        // Stops when no unquoted comma remains or the column names run out; any fields beyond the
        // last column name are dropped.
        while (colOffset > -1 && colIndex < columnNames.length) {
            String token = line.substring(offset, colOffset);
            if (token.startsWith("\"") && token.endsWith("\"")) {
                token = token.substring(1, token.length() - 1);
            }
            String colName, value;
            colName = columnNames[colIndex++];
            value = token;
            // An empty field stores no key but still consumes its column name, so later fields
            // keep their positions.
            if (value != null && !value.equals("")) {
                obj.put(colName, guessType(value));
            }
            offset = colOffset + 1;
            colOffset = findSeparatorNotinQuotes(line, offset, '"', ',');
        }

        // Handles the text after the last unquoted comma. A name=value token is stored under its
        // own name without consuming a column, so x=5 stores x = 5. A token like x= stores x =
        // "Array", and with several '=' only the first two pieces are used. Unlike in the loop, an
        // empty last field is stored as an empty string.
        if (colIndex < columnNames.length) {
            String token = line.substring(offset);
            if (token.startsWith("\"") && token.endsWith("\"")) {
                token = token.substring(1, token.length() - 1);
            }
            String[] split = token.split("=");
            String colName, value;
            if (split.length == 1 && token.contains("=")) {
                colName = split[0];
                value = "Array";
            }
            else if ((split.length == 1 && !token.contains("="))) {
                colName = columnNames[colIndex++];
                value = split[0];
            }
            else {
                colName = split[0];
                value = split[1];
            }
            obj.put(colName, guessType(value));
        }
        return obj;
    }

    /**
     * Only text starting with a digit can become a number, so a signed value such as -5 stays a
     * String. All digits give an Integer when the value fits in int and a Long otherwise: 42 gives
     * 42 and 3000000000 gives a Long. One dot not at the end gives a Double, so 0.5 becomes 0.5,
     * but 5. and 1.2.3 stay Strings. An empty string is returned as is, and null returns null.
     */
    public static Object guessType(String str) {
        if (str == null) {
            return null;
        }
        char ch;
        int n = str.length();
        if (n == 0) {
            return str;
        }
        ch = str.charAt(0);
        if (ch >= '0' && ch <= '9') {
            int decimalDotCount = 0;
            for (int i = 1; i < n; i++) {
                ch = str.charAt(i);
                if (ch == '.') {
                    if (i == n - 1) {
                        return str;
                    }
                    if (++decimalDotCount > 1) {
                        return str;
                    }
                }
                else if (ch < '0' || ch > '9') {
                    return str;
                }
            }
            if (decimalDotCount == 0) {
                try {
                    long dec = Long.parseLong(str);
                    if (dec <= Integer.MAX_VALUE && dec >= Integer.MIN_VALUE) {
                        return (int) dec;
                    }
                    else {
                        return dec;
                    }
                }
                catch (NumberFormatException ex) {
                    return str;
                }
            }
            else if (decimalDotCount == 1) {
                return Double.parseDouble(str);
            }
        }
        return str;
    }

    /**
     * Prints the SQL unchanged between separator lines, then again in the indented layout; output
     * goes only to System.out.
     */
    public static void prettyPrintSQL(String prettysql) {
        System.out.println("***-------------------------------------");
        System.out.println(prettysql);
        System.out.println("***-------------------------------------");
        StringBuffer indent = new StringBuffer();
        printSQL(prettysql, indent);
        System.out.println("***-------------------------------------");
    }

    /**
     * Splits the text at the first " FROM ", and a match at index 0 is not taken; the part before
     * it is the select list. Without a FROM, the text is printed on one line after the current
     * indent.
     */
    private static void printSQL(String prettysql, StringBuffer indent) {

        int posf = prettysql.indexOf(" FROM ");
        if (posf > 0) {
            printFields(indent, prettysql.substring(0, posf));
            prettysql = prettysql.substring(posf);
            // The search skips the five characters of " FROM", so poss is relative to that offset
            // and poss + 5 maps it back into prettysql. The subquery runs to the last ") AS T" and
            // is printed one level deeper, with three more spaces of indent.
            int poss = prettysql.substring(5).indexOf("( SELECT ");
            int post = prettysql.lastIndexOf(") AS T");
            if (poss > 0) {
                if (indent.length() == 0) {
                    System.out.println("FROM ");
                }
                else {
                    System.out.println(indent + "  FROM ");
                }
                StringBuffer indentit = new StringBuffer(indent.toString());
                indentit.append("   ");
                if (post > 0) {
                    printSQL(prettysql.substring(poss + 5, post), indentit);
                    prettysql = prettysql.substring(post);
                }
                else {
                    printSQL(prettysql.substring(poss + 5), indentit);
                }
            }
            // When the remaining text holds ") AS T", three spaces are printed without a newline,
            // so they prefix the first clause line.
            int post1 = prettysql.indexOf(") AS T");
            String part = prettysql;
            if (post1 >= 0) {
                System.out.print("   ");
            }
            // indent is changed in place, but nested calls receive a fresh copy (indentit), so
            // this two-space step does not reach the caller. The top level, with an empty indent,
            // stays flush.
            if (indent.length() > 0) {
                indent.append("  ");
            }
            printInSequence(indent, part,
                    part.indexOf("WHERE ("),
                    part.indexOf("GROUP BY"),
                    part.indexOf("ORDER BY"),
                    part.indexOf("FETCH FIRST")
            );
            if (post1 > 0) {
                prettysql = prettysql.substring(post1);
            }
        }
        else {
            System.out.println(indent + prettysql);
        }


    }

    /**
     * Prints part broken before each clause keyword that occurs, where -1 marks an absent one; the
     * TreeSet orders the positions and drops duplicates. Example: " FROM t WHERE (x) ORDER BY y"
     * has positions 8 and 18, so it prints " FROM t ", "WHERE (x) " and "ORDER BY y", each after
     * indent.
     */
    private static void printInSequence(StringBuffer indent, String part, int posw, int posg, int poso, int posff) {

        TreeSet<Integer> ssort = new TreeSet<Integer>();
        if (posw >= 0) {
            ssort.add(posw);
        }
        if (posg >= 0) {
            ssort.add(posg);
        }
        if (poso >= 0) {
            ssort.add(poso);
        }
        if (posff >= 0) {
            ssort.add(posff);
        }
        if (ssort.isEmpty()) {
            System.out.println(indent + part);
            return;
        }
        int cutoff = 0;
        int pos = 0;
        Iterator<Integer> it = ssort.iterator();
        while (it.hasNext()) {
            pos = it.next();
            System.out.println(indent + part.substring(cutoff, pos));
            cutoff = pos;
        }
        // pos holds the largest position here, so the final slice runs from the last keyword to
        // the end.
        System.out.println(indent + part.substring(pos));
    }

    /**
     * Wraps a select list of 80 characters or more into lines broken after a quote-comma pair (",
     * ); shorter text is printed whole.
     */
    private static void printFields(StringBuffer indent, String select) {
        int cutoff = 80;
        if (select.length() < cutoff) {
            System.out.println(indent + select);
            return;
        }
        boolean repeat = true;
        String splitit = select;
        String part = null;
        int pos = 0;
        StringBuffer spaces = new StringBuffer();
        while (repeat) {
            // Each pass looks at the first 79 characters, and the loop only continues while
            // splitit has at least 80, so this substring cannot overrun. The line is cut after the
            // last ", in that window, keeping the comma and leaving the following space to start
            // the next piece.
            part = splitit.substring(0, (cutoff - 1));
            pos = part.lastIndexOf("\", ");
            if (pos > 0) {
                System.out.println(indent + spaces.toString() + part.substring(0, pos + 2));
            }
            else {
                // With no break inside the window, the first ", anywhere is used, giving a longer
                // line; if there is none at all, the rest is printed as one line.
                pos = splitit.indexOf("\", ");
                if (pos < 0) {
                    System.out.println(indent + spaces.toString() + splitit);
                    repeat = false;
                    return;
                }
                System.out.println(indent + spaces.toString() + splitit.substring(0, pos + 2));
            }
            splitit = splitit.substring(pos + 2);
            // A remainder under 80 characters ends the loop. Continuation lines get seven spaces
            // when only two lines result, and nine once a third line is needed.
            if (splitit.length() < cutoff) {
                repeat = false;
                if (spaces.length() == 0) {
                    spaces.append("       ");
                }
                System.out.println(indent + spaces.toString() + splitit);
            }
            if (spaces.length() == 0) {
                spaces.append("         ");
            }
        }
    }

}
