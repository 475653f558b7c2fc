/*
 * Parses listener command-line arguments into two maps, one recording which flags were seen and
 * one holding the values given to them, then answers queries from those maps. The array
 * constructor saves the joined argument text, seeds log-file and log-level defaults, and parses
 * tokens left to right. It runs the request-level checks in validate only when parsing recorded no
 * error. Problems collect as FlagException objects, and isValid reports whether there are any.
 * Host, port, wait and config getters fall back to BaseOptions values when no value was supplied.
 */
package com.ibm.nosql.server;

import com.ibm.arcs.basic.flag.FlagArgument;
import com.ibm.arcs.basic.flag.FlagDescriptor;
import com.ibm.arcs.basic.flag.FlagException;
import com.ibm.arcs.collections.map.GenericMultiValueMap;
import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.ListenerProperty;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.ibm.nosql.server.ListenerFlagDescriptor.*;

public class ListenerConfiguration {

    /**
     * Seeded into the value map by initialize, and returned by getLogFile when that map holds no
     * log-file value.
     */
    private static final String DEFAULT_LOGFILE = "System.err";

    private static final String DEFAULT_LOGLEVEL = "info";

    /**
     * Space-joined copy of the raw arguments; empty for the no-argument constructor.
     */
    private final String argumentString;

    /**
     * Filled during parsing and validation; an empty list is what isValid treats as a valid
     * configuration.
     */
    private final List<FlagException> errorMessages = new ArrayList<FlagException>();

    /**
     * Records which flags were seen; a missing key reads as false in every isXxxRequest method and
     * in isFlagEnabled.
     */
    private final Map<FlagDescriptor,Boolean> flagState = new HashMap<FlagDescriptor,Boolean>();

    /**
     * A multi-value map so -config can collect several file names, while single-value flags are
     * replaced each time they are set.
     */
    private final GenericMultiValueMap<FlagDescriptor,String> flagArguments = new GenericMultiValueMap<FlagDescriptor,String>();

    /**
     * Holds only the log defaults, with no flags set and no errors, so it reports valid.
     */
    public ListenerConfiguration() {
        initialize();
        this.argumentString = "";
    }

    public ListenerConfiguration(String[] args) {
        // Order matters: initialize runs before parsing so a supplied -logfile or -loglevel
        // replaces the seeded default (maximum of one) instead of being stored beside it, and
        // validate is skipped after a parse error so request-level errors are not added on top of
        // it.
        this.argumentString = buildArgumentString(args);
        initialize();
        parseCommandLine(args);
        if (isValid()) {
            validate();
        }
    }

    /**
     * Sets the default log file and log level.
     */
    private void initialize() {
        this.flagArguments.put(LOGFILE, DEFAULT_LOGFILE);
        this.flagArguments.put(LOGLEVEL, DEFAULT_LOGLEVEL);
    }

    /**
     * Appends each argument plus a space and trims the end, e.g. {"-start", "-port", "27017"}
     * gives "-start -port 27017"; an empty array gives an empty string.
     */
    private static String buildArgumentString(String[] args) {
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            sb.append(arg + ' ');
        }
        return sb.toString().trim();
    }

    /**
     * Consumes one extra token as the value for each flag whose minimum argument count is above
     * zero, and returns at the first error so later tokens are never read.
     */
    private void parseCommandLine(String[] args) {
        for (int i = 0; i < args.length; i++) {
            FlagDescriptor flag = ListenerFlagDescriptor.parse(args[i]);
            if (flag == null) {
                // Flag could not be parsed.
                String message = MessageFormat.format("{0} could not be understood as a flag", args[i]);
                // flag is null here, so the exception carries no descriptor.
                this.errorMessages.add(new FlagException(message, flag));
                // Forcing help means isHelpRequest reports true after any unrecognized token.
                this.setFlag(HELP, true);
                return;
            } else if (!isFlagPermitted(flag)) {
                this.errorMessages.add(new FlagException("Cannot supply more than one of: -test, -testlist, -directory, -label", flag));
                return;
            }
            // The flag is marked enabled before its value is checked, so a flag with a bad or
            // missing value still reads as set.
            this.setFlag(flag, true);
            if (flag.getMinimumArgs() > 0) {
                // This flag must be provided an argument.
                String suppliedArg;
                try {
                    // The pre-increment moves i past the value so the loop doesn't read it as a
                    // flag; e.g. "-port 8080 -start" takes "8080" and then reads "-start". If the
                    // flag is the last token, the index is out of range and the catch reports a
                    // missing argument.
                    suppliedArg = args[++i];
                } catch (IndexOutOfBoundsException ioobe) {
                    // supplied flag requires an argument but wasn't given one.
                    String message = MessageFormat.format("Need to supply at least {0} arguments for {1}", flag.getMinimumArgs(), flag.toString());
                    this.errorMessages.add(new FlagException(message, flag));
                    return;
                }

                FlagArgument[] arguments = flag.getArgs();
                // Only the first declared FlagArgument checks the value, and each occurrence of a
                // flag supplies exactly one value, so several config files need repeated -config
                // flags.
                if (!arguments[0].isValid(suppliedArg)) {
                    // The supplied flag does not match the predescribed arguments.
                    String message = MessageFormat.format("The supplied argument for {0} is not valid", flag.toString());
                    this.errorMessages.add(new FlagException(message, flag));
                    return;
                }
                // Can throw IllegalArgumentException once CONFIG already holds its maximum of 128
                // values; nothing here catches it, so it leaves the constructor.
                setFlagArgument(flag, arguments[0], suppliedArg);
            }
        }
    }

    public synchronized boolean isFlagPermitted(FlagDescriptor flag) {
        return true;
    }

    public synchronized String getArgumentString() {
        return this.argumentString;
    }

    public synchronized boolean isValid() {
        return this.errorMessages.isEmpty();
    }

    /**
     * Runs only after a clean parse; version, help, build-information and list-properties requests
     * skip both checks below.
     */
    private void validate() {
        if (!isVersionRequest() && !isHelpRequest() && !isBuildInformationRequest() && !isListPropertiesRequest()) {
            if (!isStartRequest() && !isStopRequest() && !isVersionRequest() || isBuildInformationRequest() || isListPropertiesRequest()) {
                this.errorMessages.add(new FlagException("must specify one of start, stop, version, buildInformation, or listProperties", null));
            }
            if (getConfigFileNames().size() == 0) {
                this.errorMessages.add(new FlagException("Must supply a configuration file with '-config <path to config file>'.", CONFIG));
            }
        }
    }

    /**
     * Read-only view over the live error list.
     */
    public synchronized List<FlagException> getErrors() {
        return Collections.unmodifiableList(this.errorMessages);
    }

    /**
     * A null state removes the flag, so it reads as unset rather than storing null.
     */
    public synchronized void setFlag(FlagDescriptor flag, Boolean state) {
        if (state != null) {
            this.flagState.put(flag, state);
        } else {
            this.flagState.remove(flag);
        }
    }

    /**
     * Absent flags report false; checking containsKey first avoids unboxing a null.
     */
    public boolean isFlagEnabled(FlagDescriptor flag) {
        return !this.flagState.containsKey(flag) ? false : this.flagState.get(flag);
    }

    /**
     * Enforces the flag's maximum value count: zero throws, one replaces the stored value so the
     * last occurrence wins, and a larger maximum appends until the count is reached and then
     * throws. The FlagArgument parameter is not consulted.
     */
    public void setFlagArgument(FlagDescriptor flag, FlagArgument argument, String value) {
        if (flag.getMaximumArgs() == 0) {
            throw new IllegalArgumentException("cannot set argument for a flag that accepts a maximum of zero arguments");
        } else if (flag.getMaximumArgs() == 1) {
            this.flagArguments.remove(flag);
            this.flagArguments.put(flag, value);
        } else if (this.flagArguments.containsKey(flag) && (this.flagArguments.getMulti(flag).size() >= flag.getMaximumArgs())) {
            throw new IllegalArgumentException(MessageFormat.format("the {0} flag cannot have more than {1} arguments", flag.getFlagName(), flag.getMaximumArgs()));
        } else {
            this.flagArguments.put(flag, value);
        }
    }

    public synchronized boolean isBuildInformationRequest() {
        return (this.flagState.containsKey(BUILD_INFORMATION) ? this.flagState.get(BUILD_INFORMATION) : false);
    }

    /**
     * Wraps each name from getConfigFileNames in a File, so the default settings file appears when
     * no -config was given.
     */
    public synchronized Set<File> getConfigFiles() {
        Set<File> configFiles = new HashSet<File>();
        for (String name : getConfigFileNames()) {
            configFiles.add(new File(name));
        }
        return configFiles;
    }

    /**
     * True only when -config supplied at least one value; the default name that getConfigFileNames
     * falls back to is not counted.
     */
    public synchronized boolean hasConfigFileName() {
        ListenerFlagDescriptor flag = CONFIG;
        List<String> arguments = this.flagArguments.getMulti(flag);
        return (arguments == null || arguments.isEmpty()) ? false : true;
    }

    /**
     * Returns the supplied -config values with duplicates collapsed, or the single default
     * settings file name from BaseOptions when none were given, so the set always has at least one
     * entry.
     */
    public synchronized Set<String> getConfigFileNames() {
        ListenerFlagDescriptor flag = CONFIG;
        List<String> arguments = this.flagArguments.getMulti(flag);

        Set<String> configFileNames = new HashSet<String>();
        if (arguments == null || arguments.isEmpty()) {
            configFileNames.add(BaseOptions.getDefaultSettingsFileName());
        } else {
            for (String arg : arguments) {
                configFileNames.add(arg);
            }
        }

        return configFileNames;
    }

    public synchronized boolean isHelpRequest() {
        return this.flagState.containsKey(HELP) ? this.flagState.get(HELP) : false;
    }

    public synchronized boolean isDaemon() {
        return this.flagState.containsKey(DAEMON) ? this.flagState.get(DAEMON) : false;
    }

    public synchronized boolean hasHostName() {
        ListenerFlagDescriptor flag = HOSTNAME;
        List<String> arguments = this.flagArguments.getMulti(flag);
        return (arguments == null || arguments.isEmpty()) ? false : true;
    }

    /**
     * Uses the first stored value, otherwise the listener host-name property from BaseOptions.
     */
    public synchronized String getHostName() {
        ListenerFlagDescriptor flag = HOSTNAME;
        List<String> arguments = this.flagArguments.getMulti(flag);
        return (arguments == null || arguments.isEmpty()) ? BaseOptions.getValueFromSystemOrDefault(ListenerProperty.LISTENER_HOSTNAME) : arguments.get(0);
    }

    public synchronized boolean isListPropertiesRequest() {
        return (this.flagState.containsKey(LIST_PROPERTIES) ? this.flagState.get(LIST_PROPERTIES) : false);
    }

    /**
     * True even without -logfile, because initialize stores the default value.
     */
    public synchronized boolean hasLogFile() {
        ListenerFlagDescriptor flag = LOGFILE;
        List<String> arguments = this.flagArguments.getMulti(flag);
        return (arguments == null || arguments.isEmpty()) ? false : true;
    }

    /**
     * Returns the stored value, which stays DEFAULT_LOGFILE unless -logfile replaced it.
     */
    public synchronized String getLogFile() {
        ListenerFlagDescriptor flag = LOGFILE;
        List<String> arguments = this.flagArguments.getMulti(flag);
        return (arguments == null || arguments.isEmpty()) ? DEFAULT_LOGFILE : arguments.get(0);
    }

    /**
     * Like hasLogFile, true whenever the seeded default is still stored.
     */
    public synchronized boolean hasLogLevel() {
        ListenerFlagDescriptor flag = LOGLEVEL;
        List<String> arguments = this.flagArguments.getMulti(flag);
        return (arguments == null || arguments.isEmpty()) ? false : true;
    }

    public synchronized String getLogLevel() {
        ListenerFlagDescriptor flag = LOGLEVEL;
        List<String> arguments = this.flagArguments.getMulti(flag);
        return (arguments == null || arguments.isEmpty()) ? DEFAULT_LOGLEVEL : arguments.get(0);
    }

    public synchronized boolean hasPort() {
        ListenerFlagDescriptor flag = PORT;
        List<String> arguments = this.flagArguments.getMulti(flag);
        return (arguments == null || arguments.isEmpty()) ? false : true;
    }

    /**
     * Parses the first stored value, e.g. "-port 9000" gives 9000; with no value, or one that
     * isn't an integer, it falls back to the listener-port property from BaseOptions.
     */
    public synchronized int getPort() {
        ListenerFlagDescriptor flag = PORT;
        List<String> arguments = this.flagArguments.getMulti(flag);
        if (arguments == null || arguments.isEmpty()) {
            return BaseOptions.getIntegerValueFromSystemOrDefault(ListenerProperty.LISTENER_PORT);
        }
        try {
            return Integer.parseInt(arguments.get(0));
        } catch (NumberFormatException e) {
            return BaseOptions.getIntegerValueFromSystemOrDefault(ListenerProperty.LISTENER_PORT);
        }
    }

    public synchronized boolean isStartRequest() {
        return this.flagState.containsKey(START) ? this.flagState.get(START) : false;
    }

    public synchronized boolean isStopRequest() {
        return this.flagState.containsKey(STOP) ? this.flagState.get(STOP) : false;
    }

    public synchronized boolean isVersionRequest() {
        return this.flagState.containsKey(VERSION) ? this.flagState.get(VERSION) : false;
    }

    public synchronized boolean hasWait() {
        ListenerFlagDescriptor flag = WAIT;
        List<String> arguments = this.flagArguments.getMulti(flag);
        return (arguments == null || arguments.isEmpty()) ? false : true;
    }

    /**
     * Same scheme as getPort, with the stop-wait property as the fallback.
     */
    public synchronized int getWait() {
        ListenerFlagDescriptor flag = WAIT;
        List<String> arguments = this.flagArguments.getMulti(flag);
        if (arguments == null || arguments.isEmpty()) {
            return BaseOptions.getIntegerValueFromSystemOrDefault(ListenerProperty.STOP_WAIT);
        }
        try {
            return Integer.parseInt(arguments.get(0));
        } catch (NumberFormatException e) {
            return BaseOptions.getIntegerValueFromSystemOrDefault(ListenerProperty.STOP_WAIT);
        }
    }

    
}
