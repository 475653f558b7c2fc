// Stand-in for the Informix JDBC driver's com.informix.timeseries.TimeSeriesContainer: a TimeSeries
// container (row type, dbspace, extents), kept by the stand-in server in the database's tscontainertable.
package com.informix.timeseries;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

public class TimeSeriesContainer {

    private String name;
    private String rowTypeName;
    private String dbspaceName;
    private Integer firstExtent = 16;
    private Integer nextExtent = 16;

    private TimeSeriesContainer() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getRowTypeName() {
        return rowTypeName;
    }

    public String getDbspaceName() {
        return dbspaceName;
    }

    public Integer getFirstExtent() {
        return firstExtent;
    }

    public Integer getNextExtent() {
        return nextExtent;
    }

    public void create(Connection connection) throws SQLException {
        TimeSeriesCatalog.update(connection, "INSERT INTO tscontainertable (name, subtype, partitiondesc, first_extent, "
                + "next_extent) VALUES (?, ?, ?, ?, ?)", name, rowTypeName, dbspaceName, firstExtent, nextExtent);
    }

    public boolean delete(Connection connection) throws SQLException {
        return TimeSeriesCatalog.update(connection, "DELETE FROM tscontainertable WHERE name = ?", name) > 0;
    }

    public static Set<TimeSeriesContainer> getContainers(Connection connection) throws SQLException {
        Set<TimeSeriesContainer> containers = new LinkedHashSet<TimeSeriesContainer>();
        for (Object[] row : TimeSeriesCatalog.query(connection,
                "SELECT name, subtype, partitiondesc, first_extent, next_extent FROM tscontainertable")) {
            TimeSeriesContainer container = new TimeSeriesContainer();
            container.name = (String) row[0];
            container.rowTypeName = (String) row[1];
            container.dbspaceName = (String) row[2];
            container.firstExtent = (Integer) row[3];
            container.nextExtent = (Integer) row[4];
            containers.add(container);
        }
        return containers;
    }

    public static class Builder {

        private final TimeSeriesContainer container = new TimeSeriesContainer();

        public Builder containerName(String name) {
            container.name = name;
            return this;
        }

        public Builder rowTypeName(String name) {
            container.rowTypeName = name;
            return this;
        }

        public Builder dbspaceName(String name) {
            container.dbspaceName = name;
            return this;
        }

        public Builder firstExtent(Integer extent) {
            container.firstExtent = extent;
            return this;
        }

        public Builder nextExtent(Integer extent) {
            container.nextExtent = extent;
            return this;
        }

        public TimeSeriesContainer build() {
            if (container.name == null || container.rowTypeName == null) {
                throw new IllegalStateException("a container needs a name and a row type");
            }
            return container;
        }
    }
}
