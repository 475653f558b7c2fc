// Stand-in for the Informix JDBC driver's TimeSeries field definitions: the SQL type of a row type field.
package com.informix.timeseries.field.definition;

public class TimeSeriesFieldDefinition<T> {

    private final String sqlType;

    public TimeSeriesFieldDefinition(String sqlType) {
        this.sqlType = sqlType.trim().toLowerCase();
    }

    public String toSqlString() {
        return sqlType;
    }
}
