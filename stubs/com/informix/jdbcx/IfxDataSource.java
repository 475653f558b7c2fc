// Stand-in for the Informix JDBC driver's com.informix.jdbcx.IfxDataSource: a DataSource whose connection
// settings are its properties (IFXHOST, PORTNO, INFORMIXSERVER, DATABASE, USER, PASSWORD, DB_LOCALE, ...),
// connecting through the stand-in driver com.informix.jdbc.IfxDriver.
package com.informix.jdbcx;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class IfxDataSource implements DataSource {

    private final Properties dsProperties = new Properties();
    private PrintWriter logWriter;
    private int loginTimeout;

    public Properties getDsProperties() {
        return dsProperties;
    }

    @Override
    public Connection getConnection() throws SQLException {
        Properties p = dsProperties;
        String url = "jdbc:informix-sqli://" + p.getProperty("IFXHOST", "localhost")
                + (p.getProperty("PORTNO") == null ? "" : ":" + p.getProperty("PORTNO"))
                + (p.getProperty("DATABASE") == null ? "" : "/" + p.getProperty("DATABASE"));
        Properties info = new Properties();
        info.putAll(p);
        info.remove("DATABASE");
        info.remove("IFXHOST");
        info.remove("PORTNO");
        try {
            Class.forName("com.informix.jdbc.IfxDriver");
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        return DriverManager.getConnection(url, info);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        Properties saved = (Properties) dsProperties.clone();
        dsProperties.setProperty("USER", username);
        dsProperties.setProperty("PASSWORD", password);
        try {
            return getConnection();
        } finally {
            dsProperties.clear();
            dsProperties.putAll(saved);
        }
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return logWriter;
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        this.logWriter = out;
    }

    /**
     * The timeout is only stored: getConnection never applies it. The DataSource contract has it
     * limit how long a connection attempt waits. The log writer set above is likewise kept but
     * never written to.
     */
    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        this.loginTimeout = seconds;
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return loginTimeout;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("no parent logger");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
