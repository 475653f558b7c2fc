package com.ibm.arcs.database.universal.connection;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert a {@link Driver} instance into a {@link DataSource} instance
 */
public class DriverAsDataSource implements DataSource {

	private static final Logger logger = LoggerFactory.getLogger(DriverAsDataSource.class);

	private final Driver driver;
	private final String url;
	private final Properties info;

	/**
	 * This writer is only stored and returned; the driver is never given it.
	 */
	private PrintWriter logWriter = null;

	/**
	 * @param driver
	 *            JDBC driver to be used to connect to the database
	 * @param url
	 *            JDBC URL used to connect to the database
	 * @param driverProperties
	 *            additional driver properties; may be null
	 */
	public DriverAsDataSource(final Driver driver, final String url,
			final Properties driverProperties) {
		this.driver = driver;
		this.url = url;
		// The entries are copied into a private Properties so later changes to the caller's object
		// do not reach new connections. Only direct entries are copied; the caller's defaults are
		// not.
		this.info = new Properties();
		if (driverProperties != null) {
			for (Map.Entry<Object, Object> entry : driverProperties.entrySet()) {
				info.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * @return the driver
	 */
	public Driver getDriver() {
		return driver;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.CommonDataSource#getLogWriter()
	 */
	@Override
	public synchronized PrintWriter getLogWriter() throws SQLException {
		return logWriter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.CommonDataSource#setLogWriter(java.io.PrintWriter)
	 */
	@Override
	public synchronized void setLogWriter(PrintWriter out) throws SQLException {
		this.logWriter = out;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.CommonDataSource#setLoginTimeout(int)
	 */
	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		// The login timeout is not supported; the value is ignored.
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.CommonDataSource#getLoginTimeout()
	 */
	@Override
	public int getLoginTimeout() throws SQLException {
		// The login timeout is not supported; it is always zero.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (isWrapperFor(iface)) {
			// Only the driver is ever returned; any other interface gives null instead of an
			// exception.
			return (T) driver;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// This is an exact class match, so a subinterface or implementation class of Driver is not
		// reported as wrapped.
		return iface.equals(Driver.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.DataSource#getConnection()
	 */
	@Override
	public Connection getConnection() throws SQLException {
		// Every call asks the driver for a new physical connection. Under the JDBC contract,
		// connect returns null when the driver does not accept the URL.
		return driver.connect(url, info);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.DataSource#getConnection(java.lang.String, java.lang.String)
	 */
	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		// The given user name and password override those in the driver properties.
		Properties props = new Properties();
		props.putAll(info);
		if (username != null) {
			props.put("user", username);
		}
		if (password != null) {
			props.put("password", password);
		}
		return driver.connect(url, props);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.CommonDataSource#getParentLogger()
	 */
	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// A SQLFeatureNotSupportedException from the driver passes straight through.
		return driver.getParentLogger();
	}
}
