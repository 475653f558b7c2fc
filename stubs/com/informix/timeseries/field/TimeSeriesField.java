// Stand-in for the Informix JDBC driver's com.informix.timeseries.field.TimeSeriesField: one named field
// of a TimeSeries row type and its type definition; T is the Java type of the field's values.
package com.informix.timeseries.field;

import com.informix.timeseries.field.definition.TimeSeriesFieldDefinition;

public class TimeSeriesField<T> {

    private final String fieldName;
    private final TimeSeriesFieldDefinition<T> fieldDefinition;

    public TimeSeriesField(String fieldName, TimeSeriesFieldDefinition<T> fieldDefinition) {
        this.fieldName = fieldName;
        this.fieldDefinition = fieldDefinition;
    }

    public String getFieldName() {
        return fieldName;
    }

    public TimeSeriesFieldDefinition<T> getFieldDefinition() {
        return fieldDefinition;
    }
}
