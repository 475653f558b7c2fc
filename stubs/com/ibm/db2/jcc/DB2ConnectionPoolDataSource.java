// Stand-in for the DB2 JDBC driver's pooled-connection data source, with trusted connections that a
// pool hands from user to user.
package com.ibm.db2.jcc;

import java.io.PrintWriter;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class DB2ConnectionPoolDataSource extends DB2BaseDataSource implements ConnectionPoolDataSource {

    private static final SecureRandom random__ = new SecureRandom();

    public DB2ConnectionPoolDataSource() {
    }

    public PooledConnection getPooledConnection() throws SQLException {
        return getPooledConnection(null, null);
    }

    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        return new DB2PooledConnection(connect(user, password, null), null);
    }

    /**
     * A trusted pooled connection for the given user: element 0 is the DB2PooledConnection, element 1
     * the cookie that getDB2Connection and reuseDB2Connection must present to switch its user.
     */
    public Object[] getDB2TrustedPooledConnection(String user, String password, Properties properties)
            throws SQLException {
        byte[] cookie = new byte[16];
        random__.nextBytes(cookie);
        DB2Connection con = connect(user, password, properties);
        ((DB2Handler) java.lang.reflect.Proxy.getInvocationHandler(con)).setCookie(cookie);
        return new Object[] { new DB2PooledConnection(con, cookie), cookie };
    }

    private DB2Connection connect(String user, String password, Properties more) throws SQLException {
        return (DB2Connection) new DB2Driver().connect(getUrl(), connectionProperties(user, password, more));
    }

    public PrintWriter getLogWriter() {
        return logWriter_;
    }

    public void setLogWriter(PrintWriter out) {
        logWriter_ = out;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
