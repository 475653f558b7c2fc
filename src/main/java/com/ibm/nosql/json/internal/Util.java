/*
 * Two static helpers: one tests whether a parsed JSON value counts as a given integer, the other
 * loads an SQL script from the classpath and splits it into trimmed statements.
 */
package com.ibm.nosql.json.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Util {

    /**
     * True when a JSON value stands for the integer i: a number equal to it (0 and 0.0 alike),
     * or a boolean taken as 1 or 0, as in a projection {_id : false}.
     */
    public static boolean isJsonValueEqualsInt(Object val, int i) {
        // Compared as doubles, so 1, 1L and 1.0 all match i = 1, while 1.5 matches nothing.
        if (val instanceof Number)
            return ((Number) val).doubleValue() == i;
        if (val instanceof Boolean)
            return ((Boolean) val).booleanValue() ? i == 1 : i == 0;
        return false;
    }

    /**
     * Reads the SQL script stored beside the class c and splits it into statements at stmtSep.
     * Lines starting with commentPrefix are skipped; empty statements are dropped.
     */
    public static List<String> loadSqlFromResource(Class<?> c, String name, String stmtSep,
            String commentPrefix) throws IOException {
        // The name is resolved relative to the package of c unless it starts with '/'; a missing
        // resource throws an IOException carrying just the name.
        InputStream in = c.getResourceAsStream(name);
        if (in == null)
            throw new IOException(name);
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.trim().startsWith(commentPrefix))
                    sb.append(line).append('\n');
            }
        } finally {
            r.close();
        }
        List<String> stmts = new ArrayList<String>();
        // The separator is quoted, so it is matched literally; with ";" the text "a;\n;b" yields
        // "a", "\n" (dropped as blank) and "b".
        for (String s : sb.toString().split(java.util.regex.Pattern.quote(stmtSep))) {
            if (s.trim().length() > 0)
                stmts.add(s.trim());
        }
        return stmts;
    }
}
