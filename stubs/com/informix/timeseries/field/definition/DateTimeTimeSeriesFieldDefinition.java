// Stand-in for the Informix JDBC driver's DateTimeTimeSeriesFieldDefinition: a DATETIME type with its
// qualifier, for example "datetime year to fraction(5)". The end code numbers the last unit the way
// Informix qualifiers do: year 0, month 2, day 4, hour 6, minute 8, second 10, fraction(n) 10 + n.
package com.informix.timeseries.field.definition;

import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateTimeTimeSeriesFieldDefinition extends TimeSeriesFieldDefinition<Timestamp> {

    private static final Pattern QUALIFIER = Pattern.compile(
            "\\s*datetime\\s+(\\w+)\\s+to\\s+(year|month|day|hour|minute|second|fraction)\\s*(?:\\(\\s*([1-5])\\s*\\))?\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final String UNITS = "year month day hour minute second";

    private final byte endCode;

    private DateTimeTimeSeriesFieldDefinition(String sqlType, byte endCode) {
        super(sqlType);
        this.endCode = endCode;
    }

    public static DateTimeTimeSeriesFieldDefinition parseFieldDefinition(String text) {
        Matcher m = QUALIFIER.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a DATETIME type: " + text);
        }
        String end = m.group(2).toLowerCase();
        int code = end.equals("fraction") ? 10 + (m.group(3) == null ? 3 : Integer.parseInt(m.group(3)))
                : 2 * (UNITS.indexOf(end) == 0 ? 0 : UNITS.substring(0, UNITS.indexOf(end)).split(" ").length);
        return new DateTimeTimeSeriesFieldDefinition(text, (byte) code);
    }

    public byte getEndCode() {
        return endCode;
    }
}
