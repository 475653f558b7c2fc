/*
 * Starts a restSensor listener on 28074 and a rest listener on 28075 for the same server name, so
 * that what the sensor stores can be read back through ordinary rest queries. The test creates a
 * collection, posts one reading as query parameters and checks that GET is refused on the sensor
 * port.
 */
package com.ibm.nosql.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.nosql.server.Listener;

/**
 * A restSensor listener; what it stores is read back through a rest listener on the same server.
 */
public class RestSensorListenerTest {

    private static Listener sensor;
    private static Listener rest;

    @BeforeClass
    public static void start() {
        sensor = HttpCall.start(HttpCall.properties("restSensor", 28074, "ol_sensortest"));
        rest = HttpCall.start(HttpCall.properties("rest", 28075, "ol_sensortest"));
    }

    @AfterClass
    public static void stop() {
        sensor.shutdownAndAwaitTermination(1);
        rest.shutdownAndAwaitTermination(1);
    }

    @Test
    public void postStoresTheParametersWithATimestamp() throws Exception {
        assertEquals("{\"msg\":\"created collection plant.readings\",\"ok\":true}",
                HttpCall.send("POST", "http://localhost:28074/plant", "{\"name\":\"readings\"}").body);
        // The reading travels only in the query string; the request has no body.
        assertEquals("{\"n\":1,\"ok\":true}", HttpCall.send("POST", "http://localhost:28074/plant/readings?temp=21.5&room=lab", null).body);
        // The sensor listener answers GET with 405, so reads go through the rest listener on
        // 28075.
        assertEquals(405, HttpCall.send("GET", "http://localhost:28074/plant/readings", null).status);

        String stored = HttpCall.send("GET", "http://localhost:28075/plant/readings?fields=%7B%22_id%22%3A0%7D", null).body;
        // Parameters are stored as strings in the order given (temp stays "21.5"), followed by a
        // timestamp t whose digits are not checked.
        assertTrue(stored, stored.matches("\\[\\{\"temp\":\"21.5\",\"room\":\"lab\",\"t\":\\{\"\\$date\":\\d+\\}\\}\\]"));
    }
}
