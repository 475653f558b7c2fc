// Stand-in for the Informix JDBC driver's com.informix.jdbc.IfxResultSetMetaData: the metadata of a
// result set of the stand-in server, with the connection it came from.
package com.informix.jdbc;

import java.sql.SQLException;

public interface IfxResultSetMetaData extends IfmxResultSetMetaData {

    IfxSqliConnect getConnection() throws SQLException;
}
