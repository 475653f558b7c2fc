/*
 * Starts an embedded Tomcat on the port given as the first argument, mounts a NoSQLWebClient
 * servlet at /nosql in the root context, and blocks until the server stops.
 */
package com.ibm.nosql.json.servlet;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Example of a servlet container for NoSQLWebClient: an embedded Tomcat that serves it at
 * http://localhost:&lt;port&gt;/nosql?command=&lt;shell commands&gt;.
 *
 * Usage: java com.ibm.nosql.json.servlet.NoSQLWebClientExample [port]   (default 8080)
 */
public class NoSQLWebClientExample {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // Each port gets its own work directory under the system temp directory, so instances on
        // different ports never share one.
        File base = new File(System.getProperty("java.io.tmpdir"), "nosqlwebclient-" + port);
        base.mkdirs();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(port);
        Context context = tomcat.addContext("", base.getAbsolutePath());
        Tomcat.addServlet(context, "nosql", new NoSQLWebClient());
        context.addServletMapping("/nosql", "nosql");
        tomcat.start();
        System.out.println("NoSQLWebClient: http://localhost:" + port + "/nosql?command=...");
        tomcat.getServer().await();
    }
}
