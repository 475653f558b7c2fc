// Stand-in for the DB2 JDBC driver's connection type, with the DB2 members the JSON API calls.
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface DB2Connection extends Connection {

    /** Whether the server still answers on this connection. */
    boolean isDB2Alive() throws SQLException;

    /** Whether a transaction with uncommitted work is open. */
    boolean isInDB2UnitOfWork() throws SQLException;

    /** Switches the connection to another user, as a trusted connection allows; open work is rolled back. */
    void reuseDB2Connection(byte[] cookie, String user, String password, String userRegistry, byte[] userSecToken,
            String originalUser, Properties properties) throws SQLException;
}
