// Stand-in for the Informix JDBC driver's com.informix.jdbc.IfxDriver: the JDBC driver for
// jdbc:informix-sqli://host:port[/database][:INFORMIXSERVER=name;KEY=value...]. It reaches the stand-in
// server named by INFORMIXSERVER (or by host:port), which runs in this process over H2.
package com.informix.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IfxDriver implements Driver {

    private static final String PREFIX = "jdbc:informix-sqli:";
    private static final Pattern URL = Pattern.compile("//([^:/;]*)(?::(\\d+))?(?:/([^:;]*))?(?:[:;](.*))?");

    static {
        try {
            DriverManager.registerDriver(new IfxDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String getJDBCVersion() {
        return "4.10 (stand-in over H2)";
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher m = URL.matcher(url.substring(PREFIX.length()));
        if (!m.matches()) {
            throw IfxErrors.error(-79702, "Invalid URL: " + url, null);
        }
        Properties properties = new Properties();
        if (m.group(4) != null) {
            for (String pair : m.group(4).split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    properties.setProperty(pair.substring(0, eq).trim().toUpperCase(), pair.substring(eq + 1).trim());
                }
            }
        }
        if (info != null) {
            for (String key : info.stringPropertyNames()) {
                properties.setProperty(key.toUpperCase(), info.getProperty(key));
            }
        }
        properties.setProperty("IFXHOST", m.group(1));
        if (m.group(2) != null) {
            properties.setProperty("PORTNO", m.group(2));
        }
        if (m.group(3) != null && m.group(3).length() > 0) {
            properties.setProperty("DATABASE", m.group(3));
        }
        return connect(properties);
    }

    /** A connection for the properties IFXHOST, PORTNO, INFORMIXSERVER, DATABASE, USER, DB_LOCALE. */
    static Connection connect(Properties properties) throws SQLException {
        String server = properties.getProperty("INFORMIXSERVER");
        if (server == null) {
            server = properties.getProperty("IFXHOST", "localhost") + "_" + properties.getProperty("PORTNO", "");
        }
        // The connection is made inside this process, to the H2-backed IfxServer picked by name,
        // so no socket is opened and host and port only help form that name; the real driver
        // instead connects over the network to the server at IFXHOST:PORTNO.
        return new IfxSqliConnect(IfxServer.get(server.toLowerCase()), properties.getProperty("DATABASE"), properties);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 4;
    }

    @Override
    public int getMinorVersion() {
        return 10;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("no parent logger");
    }
}
