/*
 * Sets up trace, redirected System.out/System.err files and FFDC for a NoSql listener process
 * through a fixed sequence of calls. beginRasInitialization bootstraps server mode and applies an
 * early startup trace from the nosql.listener.tracespec and nosql.listener.tracefile properties.
 * completeRasInitialization then registers the server name and process id, picks the first
 * writable log location and calls serverInitialize, which builds the logs/<server>/ paths,
 * redirects the streams, sets the trace file and initializes FFDC. serverStarted and
 * serverStopping later move the FFDC configuration to 2 and 3. The instance flags
 * cvIsTraceInitialized and cvAreSystemStreamsInitialized keep the guarded setup steps to a single
 * run, while objectGridRasInitializer and tc are static and shared by all instances.
 */
package com.ibm.nosql.log.util;

import com.ibm.ejs.ras.ManagerAdmin;
import com.ibm.ejs.ras.ObjectGridWsHandlerManagerImpl;
import com.ibm.ejs.ras.RasHelper;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ffdc.impl.Ffdc;
import com.ibm.nosql.log.LogUtil;
import com.ibm.ws.ffdc.FFDC;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.impl.ConfigurationHelper;
import com.ibm.ws.ffdc.impl.Configure;
import com.ibm.ws.ffdc.impl.FFDCHelper;
import com.ibm.ws.ffdc.impl.FfdcProvider;
import com.ibm.ws.objectgrid.dopriv.MakeDirectoriesPrivilegedAction;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class RasRawDelegateImpl {
    /**
     * This stays null until serverBootstrap fetches the handler manager, which is why every later
     * use checks it for null first.
     */
    static ObjectGridWsHandlerManagerImpl objectGridRasInitializer = null;

    /**
     * Registered lazily on first use, in completeRasInitialization or setServerStartupTrace, and
     * then shared by every instance.
     */
    private static TraceComponent tc = null;

    public static final String NOSQL_LISTENER_TRACEFILE = "nosql.listener.tracefile";
    public static final String NOSQL_LISTENER_TRACESPEC = "nosql.listener.tracespec";

    public final static String LOG_PATH = "logPath";

    public final static String USER_DIR = "user.dir";

    public final static String USER_HOME = "user.home";

    public final static String WXS_ATTACHED_SERVER_NAME = "wxs.attached.server.name";

    /**
     * Once set, beginRasInitialization and setServerStartupTrace keep the existing value.
     * setupSysOutErrAndTrace still overwrites it whenever it receives a real file name, and
     * serverInitialize only builds a default trace.log path while this is null.
     */
    protected String cvTraceFileName;

    private boolean replaceSystemStreamsOnClient = true;
    private boolean cvIsTraceInitialized = false;
    private boolean cvRASconfiguredPreviously = false;
    private String cvFullServerName;
    private String processId;
    private boolean cvAreSystemStreamsInitialized = false;
    /**
     * Remembered from serverInitialize so that serverStarted knows whether the System.out logger
     * must be removed.
     */
    private boolean cvSystemStreamsToFile;

    /**
     * Supplied by the constructor; this is the first candidate location that
     * completeRasInitialization probes for writing logs.
     */
    private String logPath = null;

    public RasRawDelegateImpl(String logPath) {
        this.logPath = logPath;
    }

    public synchronized void beginRasInitialization() {
        serverBootstrap();
        // An earlier trace file name is kept; otherwise the property is used, and the result may
        // still be null.
        cvTraceFileName = cvTraceFileName != null ? cvTraceFileName : System.getProperty(NOSQL_LISTENER_TRACEFILE);

        // A null spec here causes no trace setup at all; it only replaces the System.out logger.
        setServerStartupTrace(System.getProperty(NOSQL_LISTENER_TRACESPEC),
                              cvTraceFileName);

    }

    public synchronized void completeRasInitialization() {
        setServerInfo(null, System.getProperty(WXS_ATTACHED_SERVER_NAME));

        // Pick the first writeable location for the logs
        String path = null;
        // Candidates are tried in the order logPath, user.dir, user.home, and "." is the unprobed
        // fallback. For example, with logPath null and user.dir not writable, user.home is chosen.
        // Each probe may create directories as a side effect.
        if (this.logPath != null && isWriteable(this.logPath))
            path = this.logPath;
        else if (isWriteable(System.getProperty(USER_DIR)))
            path = System.getProperty(USER_DIR);
        else if (isWriteable(System.getProperty(USER_HOME)))
            path = System.getProperty(USER_HOME);
        else
            path = ".";

        if (tc == null)
            tc = Tr.register(RasRawDelegateImpl.class, "NoSql",
                             "com.ibm.nosql.log.resource.MessageBundle");

        Tr.info(tc, "NOSQL_LISTENER_LOGPATH", new String[] {path});

        // Streams are sent to files only when nosql.listener.tracefile is set, so the tracefile
        // property alone decides the file redirection.
        serverInitialize(path,
                         System.getProperty(NOSQL_LISTENER_TRACESPEC),
                         System.getProperty(NOSQL_LISTENER_TRACEFILE) != null);

    }

    /**
     * Tests a directory by creating a temporary "nosql" file in it and deleting it again. The
     * result of mkdirs is ignored, so a directory that could not be created shows up as an
     * IOException from createTempFile and the method returns false.
     */
    private boolean isWriteable(String path) {
        File dir = new File(path);
        try {
            dir.mkdirs();
            File log;
            try {
                log = File.createTempFile("nosql", null, dir);
                // The probe file is removed right away, and the delete result is not checked.
                log.delete();
                return true;
            } catch (IOException e) {}
        } catch (Throwable t) {}

        return false;
    }

    public synchronized void clientBootstrap() {
        System.setProperty("com.ibm.websphere.zos.forcedist", "true");
    }

    public synchronized void clientTraceInitialization() {
        // Skipped once trace is initialized. RasHelper.setServer is called by reflection, and any
        // failure is reported to FFDCFilter with the method name and a probe id instead of being
        // thrown.
        if (!cvIsTraceInitialized) {
            AccessController.doPrivileged(
                                          new PrivilegedAction<Object>() {
                                              public Object run() {
                                                  try {
                                                      Method setServer = RasHelper.class.getMethod("setServer");
                                                      setServer.invoke(null);
                                                  } catch (Throwable t) {
                                                      FFDCFilter.processException(t, RasRawDelegateImpl.class.getName() + ".clientTraceInitialization()", "166");
                                                  }
                                                  return null;
                                              }
                                          });
        }
    }

    public synchronized void serverBootstrap() {
        // RasHelper.setServer runs before the manager is fetched. The manager is fetched only once
        // and cached in the static field, but replaceTraceEventGenerator runs again on every call
        // while the manager is non-null.
        AccessController.doPrivileged(
                                      new PrivilegedAction<Object>() {
                                          public Object run() {
                                              RasHelper.setServer();
                                              if (objectGridRasInitializer == null) {
                                                  objectGridRasInitializer = ObjectGridWsHandlerManagerImpl.instance();
                                              }

                                              if (objectGridRasInitializer != null) {
                                                  objectGridRasInitializer.replaceTraceEventGenerator();
                                              }

                                              return null;
                                          }
                                      });
    }

    public synchronized void setServerStartupTrace(String startupTraceSpec, String startupTraceFileName) {
        // With no startup spec, the only step is replacing the System.out logger; tc is not
        // registered and the trace state is left as it is.
        if (startupTraceSpec == null) {
            if (objectGridRasInitializer != null) {
                objectGridRasInitializer.replaceSystemOutLogger();
            }
        } else {
            if (tc == null)
                tc = Tr.register(RasRawDelegateImpl.class, "NoSql",
                                 "com.ibm.nosql.log.resource.MessageBundle");

            Tr.info(tc, "NOSQL_LISTENER_TRACE_SPECIFICATION", new String[] {startupTraceSpec});
            if (startupTraceFileName != null) {
                // Both separator styles are normalized to the platform separator so that
                // lastIndexOf finds the directory part. For example, on Unix "a\b/t.log" becomes
                // "a/b/t.log", giving the directory "a/b/" and the file name "t.log". A name with
                // no separator gives an empty directory string.
                startupTraceFileName = startupTraceFileName.replace('/', File.separatorChar);
                startupTraceFileName = startupTraceFileName.replace('\\', File.separatorChar);
                String logDir = startupTraceFileName.substring(0, startupTraceFileName.lastIndexOf(File.separatorChar) + 1);
                File logDirFile = new File(logDir);
                String absolutePath = (String) AccessController.doPrivileged(
                                                                    new MakeDirectoriesPrivilegedAction(logDirFile));
                // The action's path may lack a trailing separator, so one is added before the bare
                // file name is appended.
                if (!absolutePath.endsWith(File.separator))
                    absolutePath += File.separator;

                absolutePath += startupTraceFileName.substring(startupTraceFileName.lastIndexOf(File.separatorChar) + 1);

                Tr.info(tc, "NOSQL_LISTENER_TRACE_TO_FILE", new String[] {absolutePath});

                if (objectGridRasInitializer != null) {
                    objectGridRasInitializer.replaceSystemOutLogger();
                }

                initializeTrace(startupTraceSpec, absolutePath);
                // The resolved path only fills in a missing name. initializeTrace has normally
                // stored it already through setupSysOutErrAndTrace, unless trace was initialized
                // earlier.
                cvTraceFileName = cvTraceFileName != null ? cvTraceFileName : absolutePath;
            } else {
                // With a spec but no file, only the trace state changes and cvIsTraceInitialized
                // stays false, so serverInitialize later still performs the full trace setup.
                ManagerAdmin.setTraceState(startupTraceSpec);
            }
        }
    }

    public synchronized void setReplaceSystemStreamsOnClient(boolean replaceSystemStreamsOnClient) {
        this.replaceSystemStreamsOnClient = replaceSystemStreamsOnClient;
    }

    public synchronized void initializeTrace(String traceSpecification, String traceFileName) {
        // Runs the setup at most once; later changes to the output file go through
        // setTraceFileName instead.
        if (!cvIsTraceInitialized) {
            setupSysOutErrAndTrace(traceSpecification, traceFileName);
            cvIsTraceInitialized = true;
        }
    }

    /**
     * setupSysOutErrAndTrace configures the trace output. If the
     * trace file is not specified, the trace goes to stdout.
     */
    public void setupSysOutErrAndTrace(String traceSpecification, String traceFileName) {
        // A null name means "stdout", the literal string "null" selects the "null" type (and, on
        // the client path, no header), and any other name is a "named file" that is remembered in
        // cvTraceFileName.
        String traceType = "named file";
        if (traceFileName == null) { // set to stdout for traceType
            traceType = "stdout";
        } else if ("null".equals(traceFileName)) {
            traceType = "null";
        } else {
            cvTraceFileName = traceFileName;
        }

        if (RasHelper.isServer() && this.replaceSystemStreamsOnClient) {
        }

        // A null spec inherits the current one unless that spec is exactly "*=off" after trimming.
        // For example, a current "*=info" is reused, while "*=off" leaves the spec null.
        if (null == traceSpecification) {
            String oldTraceSettings = ManagerAdmin.getTraceSpecification();
            if (null == oldTraceSettings || false == oldTraceSettings.trim().equals("*=off")) {
                traceSpecification = oldTraceSettings;
            }
        }

        if (RasHelper.isServer()) {

            // The default is 20,000,000 bytes. WXS.Test.traceSize can only raise it: "50000000" is
            // used, while "5000000", "0" or an unparsable value keep the default.
            long size = 20000000;
            try {
                long sz = Long.parseLong(System.getProperty("WXS.Test.traceSize", "0"));
                if (sz > size) {
                    size = sz;
                }
            } catch (Exception e) {}

            // Any positive WXS.Test.traceLogs value replaces the default of 10 files; zero,
            // negative or unparsable values keep 10.
            int numberOfLogs = 10;
            try {
                int n = Integer.parseInt(System.getProperty("WXS.Test.traceLogs", "0"));
                if (n > 0) {
                    numberOfLogs = n;
                }
            } catch (Exception e) {}

            ManagerAdmin.configureServerTrace(traceSpecification, traceType, traceFileName, size, numberOfLogs,
                                              0, "basic");
        } else {
            boolean printHeader = true;
            if ("null".equals(traceType)) {
                printHeader = false;
            }

            ManagerAdmin.configureClientTrace(traceSpecification, traceType, traceFileName, false, "basic", false, printHeader);

        }
    }

    public synchronized void setServerInfo(String clusterName, String serverName) {
        // register new server process
        if (!cvRASconfiguredPreviously) {
            // The sanitized name is used both for the RasHelper server attributes and as the
            // per-server log subdirectory name in serverInitialize.
            cvFullServerName = LogUtil.sanitizeFilename(serverName);
            RasHelper.setServerAttributes(cvFullServerName, getProcessId(), "WebSphere eXtreme Scale v8.6 or later");
        }
    }

    public String getProcessId() {
        // The result is computed once and cached. The launcher pid property is tried first, then
        // the part before '@' in the runtime MXBean name ("12345@host" gives "12345"), and
        // otherwise the empty string.
        if (processId == null) {
            processId = AccessController.doPrivileged(
                                                      new PrivilegedAction<String>() {
                                                          public String run() {
                                                              String pid = System.getProperty("sun.java.launcher.pid");
                                                              if (pid != null)
                                                                  return pid;

                                                              String processName = ManagementFactory.getRuntimeMXBean().getName();
                                                              if (processName != null) {
                                                                  int index = processName.indexOf('@');
                                                                  if (index >= 0) {
                                                                      return processName.substring(0, index);
                                                                  }
                                                              }
                                                              return "";
                                                          }
                                                      });
        }
        return processId;
    }

    public synchronized void serverInitialize(String workingDir, String traceSpecification, boolean streamsToFile) {
        // Runs at most once per instance, because initializeSystemStreams always sets
        // cvAreSystemStreamsInitialized before this method returns.
        if (!cvRASconfiguredPreviously && !cvAreSystemStreamsInitialized) {
            cvSystemStreamsToFile = streamsToFile;
            boolean traceToStdout;
            String logDir = null;
            String traceFile = null;
            StringBuffer sb = new StringBuffer();

            // A null or empty workingDir yields the relative "logs/" directory; "/opt/x" yields
            // "/opt/x/logs/".
            if (workingDir != null && !workingDir.equals("")) {
                workingDir = workingDir.replace('/', File.separatorChar);
                workingDir = workingDir.replace('\\', File.separatorChar);
                sb.append(workingDir);
                if (!workingDir.endsWith(File.separator))
                    sb.append(File.separatorChar);
            }

            sb.append("logs");
            sb.append(File.separatorChar);
            String baseLogsDir = new String(sb);

            traceToStdout = Boolean.parseBoolean(System.getProperty("WXS.traceToStdout", "false"));
            // The per-server directory is built when streams go to files or no trace file is known
            // yet, for example "/opt/x/logs/srv1/trace.log". logDir is set only when streamsToFile
            // is true, so otherwise initializeSystemStreams just records that the streams are done
            // without redirecting them.
            if (streamsToFile || cvTraceFileName == null) {
                sb.append(cvFullServerName);
                sb.append(File.separatorChar);

                //  logsDir must be created within a privileged block
                File logDirFile = new File(new String(sb));

                String absolutePath = (String) AccessController.doPrivileged(
                                                                    new MakeDirectoriesPrivilegedAction(logDirFile));
                // The buffer is reused: it is cleared and restarted from the absolute path of the
                // directory just created.
                sb.setLength(0);
                sb.append(absolutePath);
                if (!absolutePath.endsWith(File.separator))
                    sb.append(File.separatorChar);

                if (streamsToFile)
                    logDir = new String(sb);
                sb.append("trace.log");
                traceFile = new String(sb);
            }

            // If streamsToFile is true, redirects System and trace to the file.
            // If streamsToFile is false, does not redirect.

            initializeSystemStreams(logDir);
            // If the startup trace already ran, only a missing file name is filled in. Otherwise
            // trace goes to stdout when WXS.traceToStdout is true, or to the known file or the
            // default trace.log. Whenever cvTraceFileName is null, traceFile was built above and
            // is non-null.
            if (cvIsTraceInitialized) {
                if (cvTraceFileName == null)
                    setTraceFileName(traceFile);
            } else {
                if (traceToStdout) {
                    initializeTrace(traceSpecification, null);
                } else {
                    initializeTrace(traceSpecification, cvTraceFileName == null ? traceFile : cvTraceFileName);
                }
            }

            // The FFDC root is the shared logs directory without the per-server subdirectory, and
            // the sanitized server name is passed for both names.
            initializeFFDC(cvFullServerName, cvFullServerName, baseLogsDir);

        }
    }

    /**
     * The legacy flag and server mode are set before naming the server and creating the log root,
     * and the FfdcProvider is installed last, after the configuration and state are set to 1.
     */
    public static synchronized void initializeFFDC(String serverName, String fullServerName, String baseLogsDir) {
        ConfigurationHelper.isLegacyFFDCInitialized = true;
        FFDC.setServer();
        FFDCHelper.setServer();
        FFDC.setServerName(serverName, fullServerName);
        File baseLogsDirFile = new File(baseLogsDir);
        String baseAbsolutePath = (String) AccessController.doPrivileged(
                                                                new MakeDirectoriesPrivilegedAction(baseLogsDirFile));
        FFDC.setLogRoot(baseAbsolutePath);

        Configure.newConfiguration(1);
        FFDC.setState(1);
        FfdcProvider provider = new FfdcProvider();
        Ffdc.set(provider);

    }

    public synchronized void initializeSystemStreams(String logDir) {
        if (!cvAreSystemStreamsInitialized) {

            // The flag below is set even when logDir is null or the replacement throws, so a
            // failed redirect is never retried.
            if (logDir != null) {
                String systemOutFile = logDir + "SystemOut.log";
                String systemErrFile = logDir + "SystemErr.log";

                try {
                    if (objectGridRasInitializer != null) {
                        // System.out and System.err each rotate over 10 files of 20,000,000 bytes,
                        // starting at file number 1.
                        objectGridRasInitializer.replaceSystemOutStream(
                                                                        systemOutFile,
                                                                        1, //initialFileNumber,
                                                                        10, // numberOFiles,
                                                                        20000000L, // maxSizeInBytes,
                                                                        0, // severity,
                                                                        0, // resolution,
                                                                        false, // buffering,
                                                                        true, // autoFlush,
                                                                        "basic", // format.
                                                                        false, // hold stream redirect configuration until serverInitialized,
                                                                        true); // hold buffered stream until serverInitialized.
                        objectGridRasInitializer.replaceSystemErrStream(systemErrFile, // System.err file name
                                                                        1, //initialFileNumber,
                                                                        10, // numberOFiles,
                                                                        20000000L, // maxSizeInBytes,
                                                                        0, // severity,
                                                                        0, // resolution,
                                                                        false, // buffering,
                                                                        true); // autoFlush,
                    }
                } catch (Exception e) {
                    FFDCFilter.processException(e, RasRawDelegateImpl.class.getName() + ".initializeSystemStreams()", "437");
                }
            }

            cvAreSystemStreamsInitialized = true;
        }
    }

    public synchronized void setTraceFileName(String fileName) {
        // Before trace exists, this performs the full setup using the current spec. Afterwards it
        // only redirects output to the file with the same 20,000,000-byte, 10-file limits, and
        // failures go to FFDC instead of being thrown.
        if (!cvIsTraceInitialized) {
            initializeTrace(ManagerAdmin.getTraceSpecification(), fileName);
        } else {
            try {
                ManagerAdmin.setTraceOutputToFile(fileName, 20000000L, 10, "basic");
            } catch (Exception e) {
                FFDCFilter.processException(e, RasRawDelegateImpl.class.getName() + ".setTraceFileName()", "454");
            }
        }
    }

    final public synchronized boolean isTraceInitialized() {
        return cvIsTraceInitialized;
    }

    final public synchronized boolean areSystemStreamsInitialized() {
        return cvAreSystemStreamsInitialized;
    }

    public synchronized void serverStarted() {
        // changes to the FFDC configuration to use the Started state
        if (!cvRASconfiguredPreviously)
        {
            // The System.out logger is removed only when streams were redirected to files and a
            // handler manager exists; FFDC then moves from 1 to 2.
            if (cvSystemStreamsToFile && objectGridRasInitializer != null) {
                objectGridRasInitializer.removeSystemOutLogger();
            }
            startFFDC();
        }
    }

    public final static synchronized void startFFDC() {
        Configure.newConfiguration(2);
        FFDC.setState(2);
    }

    public synchronized void serverStopping() {
        if (!cvRASconfiguredPreviously)
        {
            // Moves the FFDC configuration and state on to 3, after serverStarted's 2.
            Configure.newConfiguration(3);
            FFDC.setState(3);
        }
    }

    public String getServerName() {
        return cvFullServerName;
    }

    /**
     * Returns true if the server has been bootstrapped (that is, serverBootstrap has been called).
     */
    public boolean isServerBootstrapped() {
        // The field is static, so this turns true for every instance once any instance's
        // serverBootstrap has obtained a non-null manager.
        return (objectGridRasInitializer != null);
    }

    public void setTraceSpecification(final String traceSpec) {
        // The spec is changed directly under privilege, without touching cvIsTraceInitialized or
        // the trace file.
        AccessController.doPrivileged(
                                      new PrivilegedAction<Object>() {
                                          public Object run() {
                                              ManagerAdmin.setTraceState(traceSpec);
                                              return null;
                                          }
                                      });
    }

    public String getTraceSpecification() {
        return AccessController.doPrivileged(
                                             new PrivilegedAction<String>() {
                                                 public String run() {
                                                     return ManagerAdmin.getTraceSpecification();
                                                 }
                                             });
    }

}
