/*
 * Looks up user texts by key in one resource bundle loaded once for the class, fills in arguments
 * with MessageFormat, and lays text out as indented, optionally wrapped console lines.
 */
package com.ibm.nosql.json.resources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts shown to users, looked up by key in the bundle messages.properties beside this class.
 */
public class Messages {

    private static final ResourceBundle bundle__ = ResourceBundle.getBundle("com.ibm.nosql.json.resources.messages");

    private static final int LINE_WIDTH = 80;

    /**
     * Returns the text of key with {0}, {1}, ... replaced by args, or the key itself when the
     * bundle has no such key.
     */
    public static String getText(String key, Object... args) {
        String text;
        try {
            text = bundle__.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        // Without arguments the stored text is returned as is, so quotes and braces in it are not
        // read as MessageFormat syntax; with arguments they are.
        if (args == null || args.length == 0)
            return text;
        return MessageFormat.format(text, args);
    }

    /**
     * Breaks text into lines at its line breaks and, when wrap is set, at the last blank before
     * the line width; each line starts with indent (the first with firstIndent when that is not
     * null). The lines are joined with '\n'.
     */
    public static String getMultiLine(String text, String indent, String firstIndent, boolean wrap) {
        StringBuilder sb = new StringBuilder();
        String prefix = firstIndent != null ? firstIndent : indent;
        for (String line : text.split("\n", -1)) {
            // The width follows indent, not firstIndent, and never drops below 20; with an indent
            // of 4 spaces each line holds at most 76 characters of text.
            int width = Math.max(LINE_WIDTH - indent.length(), 20);
            while (wrap && line.length() > width) {
                int cut = line.lastIndexOf(' ', width);
                // With no blank inside the width, the line is cut hard at the width.
                if (cut <= 0)
                    cut = width;
                sb.append(prefix).append(line.substring(0, cut)).append('\n');
                prefix = indent;
                line = line.substring(cut).trim();
            }
            sb.append(prefix).append(line).append('\n');
            prefix = indent;
        }
        // Drops the last '\n'; split always yields at least one line, so the builder is never
        // empty here.
        return sb.substring(0, sb.length() - 1);
    }
}
