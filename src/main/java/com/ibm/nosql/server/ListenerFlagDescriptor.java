/*
 * Defines each listener command-line flag with its name, minimum and maximum value counts, value
 * descriptors and usage text. parse maps a token to a constant by comparing it case-insensitively
 * to the dash-prefixed flag. printUsage renders every constant's flag, value placeholders and
 * usage through ParameterPrettyPrinter. ListenerConfiguration uses the counts to decide how many
 * tokens a flag consumes and how many values it may keep.
 */
package com.ibm.nosql.server;

import com.ibm.arcs.basic.flag.AbstractFlagArgument;
import com.ibm.arcs.basic.flag.FileFlagArgument;
import com.ibm.arcs.basic.flag.FlagArgument;
import com.ibm.arcs.basic.flag.FlagDescriptor;
import com.ibm.arcs.basic.flag.IntegerFlagArgument;
import com.ibm.arcs.basic.flag.PredefinedFlagArgument;
import com.ibm.arcs.basic.flag.TextFlagArgument;
import com.ibm.arcs.basic.parameter.ImmutableParameter;
import com.ibm.arcs.basic.parameter.Parameter;
import com.ibm.arcs.basic.parameter.ParameterPrettyPrinter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Each constant passes name, minimum value count, maximum value count, value descriptors and usage
 * in that order; a minimum above zero makes the parser take the next token as a value.
 */
public enum ListenerFlagDescriptor implements FlagDescriptor {

    
    BUILD_INFORMATION("buildInformation", 0, 0, new FlagArgument[0], "prints the build information"),
    /**
     * The maximum of 128 lets -config repeat to name several files; every other flag that takes a
     * value keeps only one.
     */
    CONFIG("config", 1, 128, new AbstractFlagArgument[] { new FileFlagArgument("<config_file>") }, "sets the configuration file"),
    DAEMON("daemon", 0, 0, new FlagArgument[0], "daemonize the listener process"),
    HELP("help", 0, 0, new FlagArgument[0], "display help information"),
    HOSTNAME("hostname", 1, 1, new FlagArgument[] { new TextFlagArgument("<hostname>") }, "use the host name specified for the listener"),
    LIST_PROPERTIES("listProperties", 0, 0, new FlagArgument[0], "prints all of the supported properties and the default value"),
    LOGFILE("logfile", 1, 1, new FlagArgument[] { new TextFlagArgument("<logfile>") }, "specify the file messages are logged to. (default: System.err)"),
    /**
     * Only these five level names are declared as valid values.
     */
    LOGLEVEL("loglevel", 1, 1, new FlagArgument[] { new PredefinedFlagArgument("<level>", new String[] { "error", "warn", "info", "debug", "trace" }) },
              "specify the logging level. Valid logging levels are: error, warn, info, debug, and trace"), 
    /**
     * The value is declared as an integer from 0 through 65535.
     */
    PORT("port", 1, 1, new FlagArgument[] { new IntegerFlagArgument("<number>", 0, 65535) }, "use the port number specified for the listener"),
    START("start", 0, 0, new FlagArgument[0], "start the JSON listener"),
    STOP("stop", 0, 0, new FlagArgument[0], "stop the JSON listener"),
    WAIT("wait", 1, 1, new FlagArgument[] { new IntegerFlagArgument("<wait>", 0, Integer.MAX_VALUE) }, "specify the time to wait before shutting down the listener"),
    VERSION("version", 0, 0,  new FlagArgument[0], "prints the version");

    private final String flagName;
    private final String flag;
    private final String usage;
    private final FlagArgument[] args;
    private final int minArgs;
    private final int maxArgs;

    private ListenerFlagDescriptor(String flagName, int minArgs, int maxArgs, FlagArgument[] args, String usage) {
        this.flagName = flagName;
        // The stored flag is the name with a leading dash, which toString returns and parse
        // matches against.
        this.flag = "-" + flagName;
        this.args = args;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        this.usage = usage;
    }

    public String getFlag() {
        return this.flag;
    }

    public FlagArgument[] getArgs() {
        return this.args;
    }

    /**
     * Appends each value placeholder after the flag, e.g. "-port <number>", or just "-start" for a
     * flag without values.
     */
    public String getFlagWithArgs() {
        StringBuffer buffer = new StringBuffer(getFlag());
        for (FlagArgument arg : getArgs()) {
            buffer.append(' ');
            buffer.append(arg.getName());
        }
        return buffer.toString();
    }

    public String getFlagName() {
        return this.flagName;
    }

    public int getMinimumArgs() {
        return this.minArgs;
    }

    public int getMaximumArgs() {
        return this.maxArgs;
    }

    public String getUsage() {
        return this.usage;
    }

    public String toString() {
        return this.flag;
    }

    /**
     * Matches ignoring case, so "-PORT" yields PORT; a name without the dash, or an unknown token,
     * returns null.
     */
    public static ListenerFlagDescriptor parse(String flagString) {
        for (ListenerFlagDescriptor flag : values()) {
            if (flagString.equalsIgnoreCase(flag.toString())) {
                return flag;
            }
        }
        return null;
    }

    /**
     * Wraps the listing at 120 characters, one entry per constant in declaration order.
     */
    public static void printUsage(PrintWriter pw) {
        ParameterPrettyPrinter ppp = new ParameterPrettyPrinter();
        ppp.setLineLength(120);
        ppp.print(pw, getFlags());
    }

    private static List<Parameter> getFlags() {
        List<Parameter> flags = new ArrayList<Parameter>();
        for (ListenerFlagDescriptor flag : values()) {
            flags.add(new ImmutableParameter(flag.getFlagWithArgs(), flag.getUsage()));
        }
        return flags;
    }
}
