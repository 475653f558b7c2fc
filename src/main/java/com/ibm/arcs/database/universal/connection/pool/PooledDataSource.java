package com.ibm.arcs.database.universal.connection.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * A class that will wrap a {@link ConnectionPoolDataSource} implementation
 * and make it behave like a normal data source. Connections are the logical
 * connections of newly requested pooled connections.
 *
 */
public class PooledDataSource implements DataSource {

  /** The wrapped connection pool data source */
  private final ConnectionPoolDataSource cpds;

  /**
   * Creates a new data source wrapping the given connection pool data source.
   * @param cpds the connection pool data source to wrap
   */
  public PooledDataSource(ConnectionPoolDataSource cpds) {
    super();
    this.cpds = cpds;
  }

  @Override
  public PrintWriter getLogWriter() throws SQLException {
    return this.cpds.getLogWriter();
  }

  @Override
  public void setLogWriter(PrintWriter out) throws SQLException {
    this.cpds.setLogWriter(out);
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException {
    this.cpds.setLoginTimeout(seconds);
  }

  @Override
  public int getLoginTimeout() throws SQLException {
    return this.cpds.getLoginTimeout();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // This returns null for every interface, and isWrapperFor is always false, so the wrapped
    // ConnectionPoolDataSource cannot be reached through the JDBC wrapper calls.
    return null;
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return false;
  }

  @Override
  public Connection getConnection() throws SQLException {
    // Every call asks for a new PooledConnection and returns only its logical handle. The
    // PooledConnection itself is closed when that handle is closed or fails.
    return logicalConnection(this.cpds.getPooledConnection());
  }

  @Override
  public Connection getConnection(String username, String password)
      throws SQLException {
    // The credentials go only to this request. They are not stored, and the no-argument
    // getConnection() never uses them.
    return logicalConnection(this.cpds.getPooledConnection(username, password));
  }

  private static Connection logicalConnection(final PooledConnection pooled) throws SQLException {
    pooled.addConnectionEventListener(new ConnectionEventListener() {
      @Override
      public void connectionClosed(ConnectionEvent event) {
        release();
      }

      @Override
      public void connectionErrorOccurred(ConnectionEvent event) {
        release();
      }

      private void release() {
        try {
          pooled.close();
        } catch (SQLException e) {
          // nothing more can be done with this pooled connection
        }
      }
    });
    return pooled.getConnection();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    // Any SQLFeatureNotSupportedException from the wrapped source passes straight through to the
    // caller.
    return this.cpds.getParentLogger();
  }

}
