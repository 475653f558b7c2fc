// Stand-in for the DB2 JDBC driver (type 4, URLs jdbc:db2://host:port/database[:property=value;...]):
// each database is an in-process H2 database in DB2 mode, reached through DB2-shaped connections.
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB2Driver implements Driver {

    static {
        try {
            DriverManager.registerDriver(new DB2Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static final Pattern URL = Pattern.compile("^jdbc:db2://([^:/]+)(?::(\\d+))?/([^:;]+)(?::(.*))?$",
            Pattern.CASE_INSENSITIVE);

    public DB2Driver() {
    }

    public boolean acceptsURL(String url) {
        return url != null && URL.matcher(url).find();
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (url == null)
            throw DB2SqlException.of("The URL is null.", "08001", -4461);
        Matcher m = URL.matcher(url);
        if (!m.find())
            return null;
        Properties p = new Properties();
        if (info != null)
            p.putAll(info);
        if (m.group(4) != null) {
            for (String kv : m.group(4).split(";")) {
                int eq = kv.indexOf('=');
                if (eq > 0)
                    p.setProperty(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            }
        }
        int port = m.group(2) == null ? 50000 : Integer.parseInt(m.group(2));
        // Opens the named database in the same process through DB2Server and ignores the host and
        // port for reaching it, unlike the IBM driver, which connects over the network to a DB2
        // server at that host and port.
        Connection h2 = DB2Server.open(m.group(1), port, m.group(3));
        String user = p.getProperty("user");
        try {
            // CURRENT SCHEMA starts as the user's name, as on DB2
            String schema = p.getProperty("currentSchema");
            if (schema == null)
                schema = user != null && user.length() > 0 ? user : "DB2INST1";
            setSchema(h2, schema);
            Statement s = h2.createStatement();
            try {
                s.execute("SET @DB2_SYSTEM_TIME = NULL");
                s.execute("SET @DB2_BUSINESS_TIME = NULL");
            } finally {
                s.close();
            }
        } catch (SQLException e) {
            h2.close();
            throw DB2SqlException.map(e);
        }
        DB2Connection con = DB2Handler.connection(h2, url, user);
        String registers = p.getProperty("specialRegisters");
        if (registers != null) {
            Statement s = con.createStatement();
            try {
                for (String r : registers.split(";")) {
                    if (r.trim().length() > 0)
                        s.execute("SET " + r.trim());
                }
            } finally {
                s.close();
            }
        }
        return con;
    }

    /** Sets CURRENT SCHEMA; DB2 allows a schema that does not exist yet, so it is made. */
    static void setSchema(Connection h2, String schema) throws SQLException {
        String name = schema.startsWith("\"") ? schema.substring(1, schema.length() - 1) : schema.toUpperCase(Locale.ROOT);
        Statement s = h2.createStatement();
        try {
            s.execute("CREATE SCHEMA IF NOT EXISTS \"" + name.replace("\"", "\"\"") + "\"");
            s.execute("SET SCHEMA \"" + name.replace("\"", "\"\"") + "\"");
        } finally {
            s.close();
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[] { new DriverPropertyInfo("user", info == null ? null : info.getProperty("user")),
                new DriverPropertyInfo("password", null), new DriverPropertyInfo("currentSchema", null) };
    }

    public int getMajorVersion() {
        return DB2Version.getMajorVersion();
    }

    public int getMinorVersion() {
        return DB2Version.getMinorVersion();
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
