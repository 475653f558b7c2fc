/*
 * Checks that maskJdbcURLPasswords prints the password property as five asterisks while the
 * Properties object keeps the real value.
 */
package com.ibm.nosql.json.internal;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class DBUtilTest {

    @Test
    public void masksThePasswordOfConnectionProperties() {
        Properties properties = new Properties();
        properties.setProperty("password", "secret");
        assertEquals("{password=*****}", DBUtil.maskJdbcURLPasswords(properties));
        assertEquals("secret", properties.getProperty("password"));
    }
}
