// Stand-in for the Informix JDBC driver's com.informix.timeseries.field.TimeSeriesFieldRegistry: parses a
// row type field written as "name type", for example "tstamp datetime year to fraction(5)" or "data bson".
package com.informix.timeseries.field;

import com.informix.timeseries.field.definition.DateTimeTimeSeriesFieldDefinition;
import com.informix.timeseries.field.definition.TimeSeriesFieldDefinition;

public class TimeSeriesFieldRegistry {

    private TimeSeriesFieldRegistry() {
    }

    public static TimeSeriesField<?> parseField(String text) {
        String[] parts = text.trim().split("\\s+", 2);
        if (parts.length < 2) {
            throw new IllegalArgumentException("a field needs a name and a type: " + text);
        }
        if (parts[1].toLowerCase().startsWith("datetime")) {
            return new TimeSeriesField<java.sql.Timestamp>(parts[0],
                    DateTimeTimeSeriesFieldDefinition.parseFieldDefinition(parts[1]));
        }
        return new TimeSeriesField<Object>(parts[0], new TimeSeriesFieldDefinition<Object>(parts[1]));
    }
}
