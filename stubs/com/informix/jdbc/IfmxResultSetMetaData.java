// Stand-in for the Informix JDBC driver's com.informix.jdbc.IfmxResultSetMetaData: result set metadata
// with the Informix extended type id of each column and the metadata of a column's nested type.
package com.informix.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public interface IfmxResultSetMetaData extends ResultSetMetaData {

    ResultSetMetaData getChild(int column) throws SQLException;

    int getColumnExtendedId(int column) throws SQLException;
}
