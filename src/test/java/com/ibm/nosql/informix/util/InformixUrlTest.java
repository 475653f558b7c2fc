/*
 * Parses Informix JDBC URLs into host, port and connection properties. The host, port and database
 * from the URL are copied into Properties under IFXHOST, PORTNO and DATABASE. Each key=value pair
 * after the colon is laid over the properties passed in. URLs of other drivers, and pairs without
 * a value, raise SQLException.
 */
package com.ibm.nosql.informix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

public class InformixUrlTest {

    @Test
    public void urlPropertiesAreLaidOverTheGivenOnes() throws SQLException {
        Properties given = new Properties();
        given.setProperty("USER", "guest");
        given.setProperty("IFX_USEPUT", "1");
        // The URL's user=informix overrides the given USER guest, so URL keys are matched
        // case-insensitively and stored upper-case. The given IFX_USEPUT survives, and the
        // trailing ';' is accepted.
        InformixUrl url = new InformixUrl("jdbc:informix-sqli://db.example:9088/sysmaster:INFORMIXSERVER=ol_test;user=informix;", given);
        assertEquals("db.example", url.getHost());
        assertEquals("9088", url.getPort());
        Properties p = url.getProperties();
        assertEquals("db.example", p.getProperty("IFXHOST"));
        assertEquals("9088", p.getProperty("PORTNO"));
        assertEquals("sysmaster", p.getProperty("DATABASE"));
        assertEquals("ol_test", p.getProperty("INFORMIXSERVER"));
        assertEquals("informix", p.getProperty("USER"));
        assertEquals("1", p.getProperty("IFX_USEPUT"));
    }

    @Test
    public void databaseAndPortAreOptional() throws SQLException {
        // A null properties argument is accepted. With no port and no /database part, both come
        // back null.
        InformixUrl url = new InformixUrl("jdbc:informix-sqli://localhost:INFORMIXSERVER=ol_test", null);
        assertNull(url.getPort());
        assertNull(url.getProperties().getProperty("DATABASE"));
        assertEquals("ol_test", url.getProperties().getProperty("INFORMIXSERVER"));
    }

    @Test(expected = SQLException.class)
    public void otherUrlsAreRefused() throws SQLException {
        new InformixUrl("jdbc:db2://localhost:50000/testdb", new Properties());
    }

    @Test(expected = SQLException.class)
    public void propertiesNeedAValue() throws SQLException {
        // INFORMIXSERVER without =value is refused rather than stored empty.
        new InformixUrl("jdbc:informix-sqli://localhost:9088/db:INFORMIXSERVER", new Properties());
    }
}
