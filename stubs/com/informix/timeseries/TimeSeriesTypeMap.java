// Stand-in for the Informix JDBC driver's com.informix.timeseries.TimeSeriesTypeMap: builds the type map
// a connection pool hands to its connections (SQL type name to SQLData class), case-sensitive or not.
package com.informix.timeseries;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class TimeSeriesTypeMap {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private boolean caseSensitive = true;

        public Builder caseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
            return this;
        }

        public Map<String, Class<?>> build() {
            return caseSensitive ? new HashMap<String, Class<?>>()
                    : new TreeMap<String, Class<?>>(String.CASE_INSENSITIVE_ORDER);
        }
    }
}
