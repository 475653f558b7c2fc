/*
 * Exercises an iot listener on port 28080 over plain HTTP. Tenants live at the root and devices
 * under /<tenant>, and readings are written and read through the id or key query parameters. All
 * tests share one listener, so each test creates its own tenant and deletes it at its end.
 * devicesAndTheirReadings asserts that the root lists only acme, which holds only because the
 * other tests remove theirs.
 */
package com.ibm.nosql.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.nosql.server.Listener;

/**
 * An iot listener: a tenant, its devices and their readings in the tenant's time series.
 */
public class IotListenerTest {

    private static final String URL = "http://localhost:28080";

    private static Listener listener;

    @BeforeClass
    public static void start() {
        listener = HttpCall.start(HttpCall.properties("iot", 28080, "ol_iottest"));
    }

    @AfterClass
    public static void stop() {
        listener.shutdownAndAwaitTermination(1);
    }

    @Test
    public void devicesAndTheirReadings() throws Exception {
        assertEquals("{\"msg\":\"created tenant acme\",\"ok\":true}", HttpCall.send("POST", URL + "/", "{\"id\":\"acme\"}").body);
        assertEquals("[\"acme\"]", HttpCall.send("GET", URL + "/", null).body);

        HttpCall created = HttpCall.send("POST", URL + "/acme", "{\"key\":\"thermo1\",\"description\":\"lab\",\"metadata\":{\"room\":\"a1\"}}");
        assertEquals(201, created.status);
        // The 36 characters from index 7 to 43 are taken as the device id. A change in the layout
        // or key order of the creation answer breaks this slice.
        String id = created.body.substring(7, 43);
        assertEquals(201, HttpCall.send("POST", URL + "/acme", "{\"key\":\"thermo2\"}").status);
        // HEAD answers without a body, so the device's key comes back in a header named key.
        assertEquals("thermo1", HttpCall.send("HEAD", URL + "/acme/" + id, null).header("key"));

        // An array stores each element as one reading, so n counts them: two here. The single
        // object on the next call counts one.
        assertEquals("{\"n\":2,\"ok\":true}", HttpCall.send("PUT", URL + "/acme?id=" + id,
                "[{\"t\":\"2024-01-01 10:00:00\",\"temp\":20.5},{\"t\":\"2024-01-01 11:00:00\",\"temp\":21.0}]").body);
        assertEquals("{\"n\":1,\"ok\":true}", HttpCall.send("PUT", URL + "/acme?key=thermo1", "{\"t\":\"2024-01-01 12:00:00\",\"temp\":22.0}").body);

        // start and end bound the readings by t. 10:00 falls before 10:30, so only 11:00 (21.0)
        // and 12:00 (22.0) come back. Although fields names only temp, t stays in the answer.
        String range = HttpCall.send("GET", URL + "/acme?key=thermo1&start=" + URLEncoder.encode("2024-01-01 10:30", "UTF-8") + "&end="
                + URLEncoder.encode("2024-01-01 12:30", "UTF-8") + "&fields=" + URLEncoder.encode("{\"temp\":1}", "UTF-8"), null).body;
        // The regex accepts any digits for $date, so the test does not depend on how the local
        // time strings convert to epoch values.
        assertTrue(range, range.matches("\\[\\{\"id\":\"" + id + "\",\"key\":\"thermo1\",\"metadata\":\\{\"room\":\"a1\"\\},\"description\":\"lab\","
                + "\"data\":\\[\\{\"t\":\\{\"\\$date\":\\d+\\},\"temp\":21.0\\},\\{\"t\":\\{\"\\$date\":\\d+\\},\"temp\":22.0\\}\\]\\}\\]"));

        // Deleting by id removes only thermo1 and answers n of 1; the next check expects thermo2
        // to remain.
        assertEquals("{\"n\":1,\"ok\":true}", HttpCall.send("DELETE", URL + "/acme?id=" + id, null).body);
        String devices = HttpCall.send("GET", URL + "/acme", null).body;
        assertTrue(devices, devices.contains("thermo2") && !devices.contains("thermo1"));
        assertEquals("{\"msg\":\"deleted tenant acme\",\"ok\":true}", HttpCall.send("DELETE", URL + "/acme", null).body);
    }

    @Test
    public void deleteThroughTheRootReachesOnlyTheTenant() throws Exception {
        // a tenant created through the root has no context yet: its first request reaches the root servlet
        HttpCall.send("POST", URL + "/", "{\"id\":\"t8\"}");
        // The error shows that DELETE with key=k was handled as a device delete inside t8, not as
        // deleting the tenant. The next call then deletes the tenant itself.
        assertEquals("{\"err\":\"unable to delete device\",\"errmsg\":\"unable to find device with key k\",\"ok\":false}",
                HttpCall.send("DELETE", URL + "/t8?key=k", null).body);
        assertEquals("{\"msg\":\"deleted tenant t8\",\"ok\":true}", HttpCall.send("DELETE", URL + "/t8", null).body);
    }

    @Test
    public void headThroughTheRootReadsTheTenantPath() throws Exception {
        HttpCall.send("POST", URL + "/", "{\"id\":\"t9\"}");
        // The status is read before the tenant is deleted and asserted after, so t9 is removed
        // even when HEAD gives an unexpected status.
        int status = HttpCall.send("HEAD", URL + "/t9", null).status;
        HttpCall.send("DELETE", URL + "/t9", null);
        assertEquals(200, status);
    }
}
