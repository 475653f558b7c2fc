package com.ibm.arcs.basic.strings;

import com.ibm.arcs.basic.Messages;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Static string utility methods.
 *
 */
public final class StringUtils
{
    // Remove Spaces

    public static final String removeLeadingSpaces(String str) {
        // The anchored \s+ matches only the whitespace run at the very start, so "  a b " becomes
        // "a b "; tabs and newlines count as well as spaces.
        return str.replaceAll("^\\s+", "");
    }

    public static final String removeTrailingSpaces(String str) {
        return str.replaceAll("\\s+$", "");
    }

    public static final String reduceInnerSpaces(String str) {
        // Only runs of two or more whitespace characters collapse into one space, so "a \t b"
        // becomes "a b", but a single tab between words stays a tab.
        return str.replaceAll("\\s{2,}", " ");
    }

    public static final String removeExtraneousSpaces(String str) {
        // Trailing and then leading whitespace are removed first, so reduceInnerSpaces sees only
        // inner runs: "  a   b  " ends as "a b".
        return reduceInnerSpaces(removeLeadingSpaces(removeTrailingSpaces(str)));
    }

    public static final String removeAllSpaces(String str) {
        return str.replaceAll("\\s", "");
    }

    public static final String removeLeadingTrailingSpaces(String str) {
        return removeLeadingSpaces(removeTrailingSpaces(str));
    }

    public static final String removeNewlines(String str) {
        // Only line feeds are removed; the carriage return of a "\r\n" pair stays in the result.
        return str.replaceAll("\\n", "");
    }

    public static final String replaceTabsWithSpaces(String str) {
        // Each tab becomes exactly one space, with no padding to a tab stop.
        return str.replaceAll("\\t", " ");
    }

    // String Builders

    public static final String encloseInDoubleQuotes(String arg) {
        // Built by concatenation, so a null arg yields the text null between the quotes.
        return "\"" + arg + "\"";
    }

    public static final String encloseInSingleQuotes(String arg) {
        return "'" + arg + "'";
    }

    public static final String encloseEachArgAndDelimit(String enclosure, String delimiter, String... args) {
        return encloseEachArgAndDelimit(enclosure, delimiter, Arrays.asList(args));
    }

    public static final String encloseEachArgAndDelimit(String enclosure, String delimiter, List<String> args) {
        StringBuilder sb = new StringBuilder();
        // The first flag suppresses the delimiter before the first item, so enclosure "'" and
        // delimiter "," over [a, b] give 'a','b', and an empty list gives "".
        boolean first = true;

        for (String arg : args) {
            if (first) {
                first = false;
            }
            else {
                sb.append(delimiter);
            }

            sb.append(enclosure);
            sb.append(arg);
            sb.append(enclosure);
        }

        return sb.toString();
    }

    public static final String delimitArgsWithCommas(String... args) {
        // No space follows the commas: ("a", "b") gives "a,b".
        return delimit(Arrays.asList(args), ",");
    }

    public static final String delimit(Collection<String> strings, String delimiter) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iter = strings.iterator();

        while (iter.hasNext()) {
            sb.append(iter.next());

            // Testing hasNext after each append puts the delimiter only between items, so one item
            // gets none and an empty collection yields "".
            if (iter.hasNext()) {
                sb.append(delimiter);
            }
        }

        return sb.toString();
    }

    // Split

    public static final String[] splitAtBreaks(String input) {
        // Any mix and count of commas and whitespace forms one break, so "a, b,,c" gives [a, b,
        // c]; a break at the start yields a leading empty string, but trailing empty strings are
        // dropped.
        final Pattern pattern = Pattern.compile("[,\\s]+");
        final String[] output = pattern.split(input);
        return output;
    }

    public static final String[] splitAtDelimiter(String input, char delimiter) {
        // Pattern.quote keeps the delimiter literal even for regex characters such as '.' or '|',
        // and the repeated group treats consecutive delimiters as one: "a||b" split at '|' gives
        // [a, b].
        final Pattern pattern = Pattern.compile("(?:" + Pattern.quote(String.valueOf(delimiter)) + ")+");
        final String[] output = pattern.split(input);
        return output;
    }

    public static final String[] splitAtWhiteSpace(String input) {
        // Input starting with whitespace yields a leading empty element: " a b" gives ["", "a",
        // "b"].
        final Pattern pattern = Pattern.compile("[\\s]+");
        final String[] output = pattern.split(input);
        return output;
    }

    // Contains

    public static final boolean containsSpaces(String s) {
        // Only the space character is checked, so a string containing just tabs returns false.
        return s.indexOf(' ') >= 0;
    }

    public static final boolean containsLeadingSpaces(String s) {
        // matches() needs the whole string to match, and . stops at line terminators, so "  a\nb"
        // returns false.
        return s.matches("^\\s+.*");
    }

    public static final boolean containsTrailingSpaces(String s) {
        return s.matches(".*\\s+$");
    }

    public static final boolean containsAllDigits(String s) {
        // Requires at least one ASCII digit and nothing else, so "", "-1" and "1.0" all return
        // false.
        return s.matches("[0-9]+");
    }

    // Is Thing

    public static final boolean isEmpty(String s) {
        // trim drops characters up to U+0020, so null, "" and " \t " all count as empty.
        return s == null || s.trim().length() == 0;
    }

    // Converters

    public static final int toInt(String value) {
        // Trimming first lets " +42 " parse as 42; a null value throws NullPointerException here.
        value = removeLeadingTrailingSpaces(value);

        if (value.length() == 0) {
            // Blank input gets this message instead of the NumberFormatException that parseInt
            // would raise.
            throw new IllegalArgumentException(MessageFormat.format(Messages.StringUtils_EmptyString,
                                                                    String.class.getSimpleName()));
        }

        if (value.charAt(0) == '+') {
            // One leading plus sign is removed before parsing.
            value = value.substring(1);
        }

        // Throws NumberFormatException for non-numeric text or values outside the int range, such
        // as "2147483648".
        return Integer.parseInt(value);
    }

    public static final double toDouble(String value) {
        value = removeLeadingTrailingSpaces(value);

        if (value.length() == 0) {
            throw new IllegalArgumentException(MessageFormat.format(Messages.StringUtils_EmptyString,
                                                                    String.class.getSimpleName()));
        }

        if (value.charAt(0) == '+') {
            value = value.substring(1);
        }

        return Double.parseDouble(value);
    }

    // Conversions

    public static void toLowerCase(String[] strings) {
        // The array is changed in place using the default locale; null entries are left as they
        // are.
        for (int i = 0; i < strings.length; i++) {
            String s = strings[i];
            if (s != null) {
                strings[i] = s.toLowerCase();
            }
        }
    }

    public static void toUpperCase(String[] strings) {
        for (int i = 0; i < strings.length; i++) {
            String s = strings[i];
            if (s != null) {
                strings[i] = s.toUpperCase();
            }
        }
    }

    // toString

    public static final String unsynchronizedCollectionToString(Collection<?> collection) {
        try {
            // Any exception thrown while building the text, such as a
            // ConcurrentModificationException raised when the collection changes during iteration,
            // is returned as its message, which may be null.
            return collection.toString();
        }
        catch (Exception e) {
            return e.getMessage();
        }
    }

    public static final String unsynchronizedMapToString(Map<?, ?> map) {
        try {
            // Same as for collections: an exception raised while rendering the map becomes its
            // message.
            return map.toString();
        }
        catch (Exception e) {
            return e.getMessage();
        }
    }
}
