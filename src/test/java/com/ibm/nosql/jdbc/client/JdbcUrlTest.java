/*
 * JdbcUrl takes the host and port from a //host:port part. Forms without one, such as jdbc:h2:mem,
 * a JSON driver description or hashtable:, yield null for both.
 */
package com.ibm.nosql.jdbc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class JdbcUrlTest {

    @Test
    public void hostAndPort() {
        JdbcUrl url = new JdbcUrl("jdbc:ids://dbhost:9089/stores:user=a;password=b");
        assertEquals("dbhost", url.getHostName());
        assertEquals("9089", url.getPort());
        assertNull(new JdbcUrl("jdbc:h2:mem:test").getHostName());
    }

    @Test
    public void urlsWithoutHost() {
        // The host pattern inside the JSON's url field is ignored, so the JSON form is not
        // searched for a host.
        JdbcUrl json = new JdbcUrl("{driver:\"org.h2.Driver\", url:\"jdbc:h2://other:1/x\"}");
        assertNull(json.getHostName());
        assertNull(json.getPort());
        assertNull(new JdbcUrl("hashtable:").getHostName());
    }
}
