/*
 * Parses a JDBC url of the informix-sqli scheme into a host, an optional port and a Properties
 * set, and rejects with SQLException any url it cannot read. The constructor does all the work
 * once. It checks the prefix ignoring case, matches the rest with one pattern, then lays the url's
 * values over a copy of the caller's properties, so the url wins on any shared key.
 */
package com.ibm.nosql.informix.util;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An informix-sqli url, jdbc:informix-sqli://host:port[/database][:KEY=value;KEY=value...]. Its
 * properties are the given properties with the host (IFXHOST), port (PORTNO), database (DATABASE)
 * and the KEY=value pairs of the url laid over them, keys in upper case.
 */
public class InformixUrl {

    private static final String PREFIX = "jdbc:informix-sqli://";

    /**
     * Groups are 1 the host up to the first colon, slash or semicolon, 2 the port digits after a
     * colon, 3 the database after a slash up to a colon or semicolon, and 4 everything after the
     * next colon. For example, db1:9088/stores:USER=a;X=b gives db1, 9088, stores and USER=a;X=b.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("([^:/;]*)(?::(\\d*))?(?:/([^:;]*))?(?::(.*))?");

    private final String url;
    private final String host;
    private final String port;
    private final Properties properties = new Properties();

    public InformixUrl(final String url, final Properties properties) throws SQLException {
        if (url == null || !url.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            throw new SQLException(MessageFormat.format("{0} is not an informix-sqli url", url));
        }
        final Matcher m = URL_PATTERN.matcher(url.substring(PREFIX.length()));
        if (!m.matches() || m.group(1).length() == 0) {
            throw new SQLException(MessageFormat.format("Unable to parse the informix-sqli url {0}", url));
        }
        this.url = url;
        this.host = m.group(1);
        // A bare colon with no digits leaves the port null rather than an empty string.
        this.port = (m.group(2) == null || m.group(2).length() == 0) ? null : m.group(2);

        if (properties != null) {
            this.properties.putAll(properties);
        }
        this.properties.setProperty("IFXHOST", host);
        if (port != null) {
            this.properties.setProperty("PORTNO", port);
        }
        if (m.group(3) != null && m.group(3).length() > 0) {
            this.properties.setProperty("DATABASE", m.group(3));
        }
        if (m.group(4) != null) {
            // Empty segments, such as the one after a trailing semicolon, are skipped, and a
            // segment with no '=' or with '=' first throws. Keys are upper-cased and both sides
            // trimmed, so " user = a " sets USER to a, and a repeated key keeps its last value.
            for (final String pair : m.group(4).split(";")) {
                if (pair.trim().length() == 0) {
                    continue;
                }
                final int idx = pair.indexOf('=');
                if (idx <= 0) {
                    throw new SQLException(MessageFormat.format("Invalid property {0} in the informix-sqli url {1}", pair, url));
                }
                this.properties.setProperty(pair.substring(0, idx).trim().toUpperCase(), pair.substring(idx + 1).trim());
            }
        }
    }

    public String getHost() {
        return host;
    }

    /** The port as written in the url, or null when the url names none. */
    public String getPort() {
        return port;
    }

    /**
     * Returns the held object itself, so changes made by the caller show in later calls.
     */
    public Properties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return url;
    }
}
