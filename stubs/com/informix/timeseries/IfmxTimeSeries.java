// Stand-in for the Informix JDBC driver's com.informix.timeseries.IfmxTimeSeries: a time series value read
// from a TimeSeries column (the stand-in server's values are com.informix.jdbc.IfxTimeSeriesStore.Series).
package com.informix.timeseries;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public interface IfmxTimeSeries {

    ResultSetMetaData getMetaData() throws SQLException;

    boolean isRegular() throws SQLException;

    void beforeFirst() throws SQLException;

    boolean next() throws SQLException;

    IfmxCalendar getCalendar() throws SQLException;

    Object getObject(int columnIndex) throws SQLException;
}
