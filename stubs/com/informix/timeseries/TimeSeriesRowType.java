// Stand-in for the Informix JDBC driver's com.informix.timeseries.TimeSeriesRowType: a TimeSeries row type
// (a timestamp field, then the value fields), kept by the stand-in server in the database's tsrowtypes
// table as its SQL field list.
package com.informix.timeseries;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.informix.timeseries.field.TimeSeriesField;
import com.informix.timeseries.field.TimeSeriesFieldRegistry;

public class TimeSeriesRowType {

    private static final String TIMESTAMP_TYPE = "datetime year to fraction(5)";

    private String name;
    private final List<TimeSeriesField<?>> fields = new ArrayList<TimeSeriesField<?>>();

    private TimeSeriesRowType() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public int getFieldCount() {
        return fields.size();
    }

    /** The fields are numbered from 1; field 1 is the timestamp. */
    public TimeSeriesField<?> getField(int index) {
        return fields.get(index - 1);
    }

    public void create(Connection connection) throws SQLException {
        StringBuilder definition = new StringBuilder();
        for (TimeSeriesField<?> field : fields) {
            definition.append(definition.length() > 0 ? ", " : "").append(field.getFieldName()).append(' ')
                    .append(field.getFieldDefinition().toSqlString());
        }
        TimeSeriesCatalog.update(connection, "INSERT INTO tsrowtypes (name, definition) VALUES (?, ?)", name,
                definition.toString());
    }

    public boolean delete(Connection connection) throws SQLException {
        return TimeSeriesCatalog.update(connection, "DELETE FROM tsrowtypes WHERE name = ?", name) > 0;
    }

    public static Set<TimeSeriesRowType> getAll(Connection connection) throws SQLException {
        Set<TimeSeriesRowType> rowTypes = new LinkedHashSet<TimeSeriesRowType>();
        for (Object[] row : TimeSeriesCatalog.query(connection, "SELECT name, definition FROM tsrowtypes")) {
            TimeSeriesRowType rowType = new TimeSeriesRowType();
            rowType.name = (String) row[0];
            for (String field : ((String) row[1]).split(",(?![^(]*\\))")) {
                rowType.fields.add(TimeSeriesFieldRegistry.parseField(field.trim()));
            }
            rowTypes.add(rowType);
        }
        return rowTypes;
    }

    public static class Builder {

        private final TimeSeriesRowType rowType = new TimeSeriesRowType();
        private final List<TimeSeriesField<?>> values = new ArrayList<TimeSeriesField<?>>();
        private String timestampFieldName;

        public Builder name(String name) {
            rowType.name = name;
            return this;
        }

        public Builder timestampFieldName(String name) {
            timestampFieldName = name;
            return this;
        }

        public Builder add(TimeSeriesField<?> field) {
            values.add(field);
            return this;
        }

        public TimeSeriesRowType build() {
            if (rowType.name == null || timestampFieldName == null) {
                throw new IllegalStateException("a row type needs a name and a timestamp field");
            }
            rowType.fields.add(TimeSeriesFieldRegistry.parseField(timestampFieldName + " " + TIMESTAMP_TYPE));
            rowType.fields.addAll(values);
            return rowType;
        }
    }
}
