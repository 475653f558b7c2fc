/*
 * Drives the logback encoder by hand: it is given a context, started, bound to an output stream
 * with init, fed one ERROR event carrying an exception while listener and session ids sit in the
 * MDC, and then closed. The output must hold exactly two records. Each record starts with the
 * event time, a pipe and a JSON document, and the word exception appears as a quoted key exactly
 * once in the second.
 */
package com.ibm.nosql.logging.logback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.slf4j.MDC;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;

public class InformixExternalTableNoSqlEncoderTest {

    @Test
    public void sessionEventWithException() throws Exception {
        LoggerContext context = new LoggerContext();
        InformixExternalTableNoSqlEncoder encoder = new InformixExternalTableNoSqlEncoder();
        encoder.setContext(context);
        encoder.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoder.init(out);
        LoggingEvent event = new LoggingEvent("test", context.getLogger("test"), Level.ERROR, "failed",
                new IllegalStateException("boom"), null);
        // The calendar uses the default time zone, so the expected prefix is local time as
        // written.
        event.setTimeStamp(new GregorianCalendar(2024, Calendar.DECEMBER, 30, 12, 0).getTimeInMillis());
        MDC.put("listenerId", "1");
        MDC.put("sessionId", "2");
        try {
            encoder.doEncode(event);
        } finally {
            // Cleared in finally so the ids cannot leak into later events logged on this thread.
            MDC.clear();
        }
        encoder.close();

        // Splitting on an optional carriage return accepts both line-ending styles.
        String[] records = out.toString("UTF-8").split("\r?\n");
        assertEquals(2, records.length);
        assertTrue(records[0], records[0].startsWith("2024-12-30 12:00:00.000|{ "));
        assertTrue(records[1], records[1].startsWith("2024-12-30 12:00:00.000|{ "));
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the
        // occurrence count; one occurrence gives two pieces.
        assertEquals(records[1], 1, records[1].split("\"exception\"", -1).length - 1);
    }
}
