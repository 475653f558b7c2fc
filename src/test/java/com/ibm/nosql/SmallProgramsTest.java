/*
 * Runs several command-line main methods with System.out redirected into a byte buffer, then
 * checks the text they print. output swaps the stream in, runs the program and restores the
 * original stream in a finally block. This way a program that throws does not leave later tests
 * printing into the buffer.
 */
package com.ibm.nosql;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.ibm.db2.jcc.DB2Version;
import com.ibm.nosql.json.tools.NoSQLVersion;
import com.ibm.nosql.security.mongo.MongoChallengeResponseDBAuthentication;
import com.ibm.nosql.server.iot.TenantIotServlet;

/**
 * The main methods beside the listener, as run from the command line.
 */
public class SmallProgramsTest {

    /**
     * A dedicated interface lets run throw checked exceptions, which Runnable does not allow.
     */
    private interface Program {
        void run() throws Exception;
    }

    private static String output(Program program) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An autoflushing UTF-8 stream, decoded with the same charset when the text is read back.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString("UTF-8");
    }

    @Test
    public void programsPrintWhatTheyCompute() throws Exception {
        assertTrue(output(new Program() {
            public void run() {
                BuildInformation.main(new String[0]);
            }
        }).contains("JSON Driver Version = 1.0.0"));
        // matches must cover the whole output, hence (?s) and .* on both sides; \\S requires a
        // non-blank version after the equals sign.
        assertTrue(output(new Program() {
            public void run() {
                SystemInformation.main(new String[0]);
            }
        }).matches("(?s).*JDBC Driver Version = \\S.*"));
        String digests = output(new Program() {
            public void run() {
                MongoChallengeResponseDBAuthentication.main(new String[0]);
            }
        });
        // Exact digest strings are expected, so main must print the same digests on every run.
        assertTrue(digests.contains("passwordDigest: b4ddf9223c804a8638ea88feecf1258b"));
        assertTrue(digests.contains("messageDigest: 875393fddba19966669da85db4e76ac7"));
        String calendars = output(new Program() {
            public void run() throws Exception {
                TenantIotServlet.main(new String[0]);
            }
        });
        // Calendar.toString prints unset fields as ?, and MONTH=5 is Calendar's zero-based value
        // for June.
        assertTrue(calendars.contains("YEAR=2014,MONTH=5,WEEK_OF_YEAR=?,WEEK_OF_MONTH=?,DAY_OF_MONTH=7"));
        assertTrue(calendars.contains("HOUR_OF_DAY=1,MINUTE=23,SECOND=45"));
    }

    @Test
    public void noSQLVersionPrintsTheVersionAndTheConfiguration() throws Exception {
        String version = output(new Program() {
            public void run() {
                NoSQLVersion.main(new String[0]);
            }
        });
        // The printed text is passed as the message, so it appears in any failure report.
        assertTrue(version, version.contains(" 1.1.0"));
        String configuration = output(new Program() {
            public void run() {
                NoSQLVersion.main(new String[] { "-configuration" });
            }
        });
        // -configuration must add the DB2 JDBC driver version and the java.home of the running
        // JVM.
        assertTrue(configuration, configuration.contains(DB2Version.getVersion()));
        assertTrue(configuration, configuration.contains(System.getProperty("java.home")));
    }
}
