/*
 * Applies a trace specification taken from the nosql.listener.tracespec system property to the Tr
 * facility, and sets up FFDC in server mode under a logs root directory. beginRasInitialization
 * reads the property and passes it to setProcessTrace. initializeFFDC has to run before startFFDC,
 * because it names the server, creates the log root and installs the provider, and startFFDC then
 * moves both the FFDC configuration and the FFDC state from 1 to 2.
 */
package com.ibm.nosql.log.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ffdc.impl.Ffdc;
import com.ibm.nosql.log.dopriv.MakeDirectoriesPrivilegedAction;
import com.ibm.ws.ffdc.FFDC;
import com.ibm.ws.ffdc.impl.ConfigurationHelper;
import com.ibm.ws.ffdc.impl.Configure;
import com.ibm.ws.ffdc.impl.FFDCHelper;
import com.ibm.ws.ffdc.impl.FfdcProvider;

import java.io.File;
import java.lang.reflect.Method;
import java.security.AccessController;

public class RasLiteDelegateImpl {
    private static final int NULL_STATE = 0; // no object grid jars on classpath
    private static final int SERVER_BOOTSTRAP_STATE = 3; // overridden server loggers for objectgrid
    private static final int INITIALIZE_STATE = 6; // server initialize called
    private static final int STARTED_STATE = 7; // the server is running (the FFDC configuration has changed to started)

    private static int FFDC_STATE = NULL_STATE;
    private int CURRENT_STATE = NULL_STATE;
    public static final String NOSQL_LISTENER_TRACEFILE = "nosql.listener.tracefile";
    public static final String NOSQL_LISTENER_TRACESPEC = "nosql.listener.tracespec";
    public final static String USER_DIR = "user.dir";
    protected String cvTraceFileName;

    public static final String ALT_TRACE_FILE_NAME = "com.ibm.ejs.ras.lite.traceFileName";
    public static final String ALT_TRACE_SPECIFICATION = "com.ibm.ejs.ras.lite.traceSpecification";
	
    public synchronized void beginRasInitialization() {
    	setProcessTrace(System.getProperty(NOSQL_LISTENER_TRACESPEC));
    }

    public void setProcessTrace(String spec)
    {
        try
        {
            // Tr.setTraceSpec is looked up and invoked by reflection. Any Throwable, whether the
            // method is missing or the call itself fails, is only printed, so trace setup never
            // stops the caller.
            Method setTraceSpec = Tr.class.getMethod("setTraceSpec", String.class);
            setTraceSpec.invoke(null,spec);
        } catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public static synchronized void initializeFFDC(String serverName, String fullServerName, String baseLogsDir) {
        ConfigurationHelper.isLegacyFFDCInitialized = true;
        FFDC.setServer();
        FFDCHelper.setServer();
        FFDC.setServerName(serverName, fullServerName);
        File baseLogsDirFile = new File(baseLogsDir);
        // The base directory is created inside a privileged block, and the absolute path the
        // action returns becomes the FFDC log root.
        String baseAbsolutePath = AccessController.doPrivileged(
                                                                new MakeDirectoriesPrivilegedAction(baseLogsDirFile));
        FFDC.setLogRoot(baseAbsolutePath);

        // Both the configuration and the state are set to 1 here, before the provider is
        // installed, and startFFDC later moves both to 2.
        Configure.newConfiguration(1);
        FFDC.setState(1);
        FfdcProvider provider = new FfdcProvider();
        Ffdc.set(provider);

    }
    
    public final static synchronized void startFFDC() {
        Configure.newConfiguration(2);
        FFDC.setState(2);
    }

}
