/*
 * Command-line entry point that parses the arguments into a listener configuration and performs at
 * most one action: print usage, version, build information or properties, or start or stop the
 * configured listeners. A static block registers the listener factories before main runs. run
 * checks that the configuration is valid before it configures logging, then sets the static logger
 * and acts on the first request that matches. start creates each listener through ListenerManager,
 * starts it and, when enabled, registers a management bean, logging any failure instead of
 * throwing it.
 */
package com.ibm.nosql.server;

import com.ibm.arcs.basic.flag.FlagException;
import com.ibm.nosql.BuildInformation;
import com.ibm.nosql.SystemInformation;
import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.management.ListenerMBean;
import com.ibm.nosql.server.iot.IotListenerFactory;
import com.ibm.nosql.server.mongo.MongoListenerFactory;
import com.ibm.nosql.server.mongo.polled.PolledMongoListenerFactory;
import com.ibm.nosql.server.rest.RestListenerFactory;
import com.ibm.nosql.server.restSensor.RestSensorListenerFactory;
import com.ibm.nosql.server.webdav.DbWebdavListenerFactory;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.text.MessageFormat;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerCLI {
    
    static {
        // Registration happens when the class loads, before main runs, so the manager already
        // holds these factories when newListener is later called from start.
        ListenerManager.register(new DbWebdavListenerFactory());
        ListenerManager.register(new IotListenerFactory());
        ListenerManager.register(new MongoListenerFactory());
        ListenerManager.register(new PolledMongoListenerFactory());
        ListenerManager.register(new RestListenerFactory());
        ListenerManager.register(new RestSensorListenerFactory());
    }
    
    private static int returnCode = 0;
    
    /**
     * The static configuration must be set before run, because run reads it from its first line.
     */
    public static void main(String[] args) {
        configuration = new ListenerConfiguration(args);
        run();
    }

    /**
     * Logging is not configured until the configuration has been found valid. The invalid-input
     * branch therefore writes only to System.out, since the logger is still unset there.
     */
    private static void run() {

        // If there was an error parsing the command line then print the error 
        // messages to the console and exit. Only the help message can be output.
        if (!configuration.isValid()) {
            System.out.println("Incorrect command line usage.");
            System.out.println("Use -help to display command line usage.");
            
            for (FlagException error : configuration.getErrors()) {
                System.out.println(error.getMessage());
            }
            
            // Usage is still printed for a help request even when other flags failed to parse.
            // Closing the writer also closes System.out, and run returns straight after.
            if (configuration.isHelpRequest()) {
                PrintWriter pw = new PrintWriter(System.out);
                ListenerFlagDescriptor.printUsage(pw);
                pw.close();
            }
            return;
        }
        
        // Initialize logging as soon as practical. Once configureLogging() 
        // is called the logger is ready to be used.
        ListenerUtils.configureLogging(configuration);
        // From here on, the static logger is set, and startMBeanServer depends on it.
        logger = LoggerFactory.getLogger(ListenerCLI.class);

        // Handle commands that do not require that an instance of the listener 
        // be started, then start or stop the configured listeners.
        if (configuration.isHelpRequest()) {
            // Help is checked before the other requests, so when several are given, only the first
            // match in this chain is carried out.
            PrintWriter pw = new PrintWriter(System.out);
            ListenerFlagDescriptor.printUsage(pw);
            pw.close();
            return;
        } else if (configuration.isVersionRequest()) {
            System.out.println(new BaseOptions().getBuildInformation().getJsonDriverVersion().toString());
            return;
        } else if (configuration.isBuildInformationRequest()) {
            printBuildInformation(new BaseOptions());
            return;
        } else if (configuration.isListPropertiesRequest()) {
            PrintWriter pw = new PrintWriter(System.out);
            BaseOptions.printAllProperties(pw);
            // Flushing rather than closing leaves System.out open.
            pw.flush();
            return;
        } else if (configuration.isStartRequest()) {
            // There is one BaseOptions per configured listener. Startup warnings are logged before
            // each start, and start catches every Throwable, so one failed listener does not stop
            // the others in the loop.
            List<BaseOptions> options = ListenerUtils.createOptions(configuration);
            for (BaseOptions option : options) {
                List<String> warnings = option.getStartupWarnings();
                for (String msg : warnings) {
                    logger.warn(msg);
                }
                start(option, logger);                
            }
            
            // Closing the console streams after all starts means later writes to System.out or
            // System.err produce no output.
            if (configuration.isDaemon()) {
                System.out.close();
                System.err.close();
            }
            return;
        } else if (configuration.isStopRequest()) {
            List<BaseOptions> options = ListenerUtils.createOptions(configuration);
            for (BaseOptions option : options) {
                ListenerUtils.stop(option);                
            }
            return;
        }
    }
    
    /**
     * Prints one key=value line per build attribute and then flushes without closing, so
     * System.out stays usable afterwards.
     */
    static void printBuildInformation(BaseOptions options) {
        BuildInformation buildInfo = options.getBuildInformation();
        PrintWriter pw = new PrintWriter(System.out);
        
        pw.println("version=" + 
                buildInfo.getVersion());
        pw.println("buildType=" + 
                buildInfo.getBuildType());
        pw.println("buildLabel=" + 
                buildInfo.getBuildLabel());
        pw.println("buildEngineHostName=" + 
                buildInfo.getBuildEngineHostName());
        pw.println("buildEngineId=" + 
                buildInfo.getBuildEngineId());
        pw.println("buildDescription=" + 
                buildInfo.getDescription());
        pw.println("repositoryAddress=" + 
                buildInfo.getRepositoryAddress());
        pw.println("jdbcDriverVersion=" + 
                SystemInformation.getIfxDriverVersion());
        
        pw.flush();
    }
    
    /**
     * Set only by main. run and the static helpers read it through this field.
     */
    private static ListenerConfiguration configuration;

    /**
     * Null until run has configured logging.
     */
    private static Logger logger;
    
    /**
     * The number pattern has no grouping, so port 8080 prints as "8080" and not "8,080". The
     * passed logger is used only for the failure messages here.
     */
    public static void start(BaseOptions options, Logger logger) {
        String startMessage = MessageFormat.format(
                "starting {0} listener on port {1,number,#####}", 
                options.getListenerType(), options.getListenerPort());
        System.out.println(startMessage);

        try {
            final Listener listener = ListenerManager.newListener(options);
            // The management bean is registered only if startListener returns without throwing.
            listener.startListener();
            
            if (options.isListenerMbeanEnabled()) {
                startMBeanServer();
            }

        } catch (ShutdownListenerException shutdown) {
            // A shutdown exception is logged only when it asks to be. Neither exception type is
            // rethrown, so the caller always gets a normal return.
            if (shutdown.isLogException()) {
                logger.error("NOSQL_LISTENER_TERMINATED " + shutdown);
            }
        } catch (Throwable exc) {
            if (logger.isErrorEnabled()) {
                logger.error("NOSQL_LISTENER_TERMINATED_UNEXPECTED", exc);
            }
        }
    }    
    
    /**
     * Uses the static logger set by run, not the logger passed to start. It registers under one
     * fixed ObjectName on each call where the bean is enabled. Any failure, including a name
     * already registered by an earlier call, is logged at info and not propagated.
     */
    private static void startMBeanServer() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();             
            // Construct the ObjectName for the MBean we will register 
            ObjectName name = new ObjectName("com.ibm.nosql.informix.jmx:type=ListenerMBean");
            // Create the ListenerMBean  
            ListenerMBean listenerMBean = new ListenerMBean();
            // Register the ListenerMBean into the MBeanServer  
            mbs.registerMBean(listenerMBean, name);
            logger.info("JSON Listener MBeans registered");
        } catch (Exception e) {
            logger.info("Unable to register JSON Listener MBeans", e);
        }
    }    
}
