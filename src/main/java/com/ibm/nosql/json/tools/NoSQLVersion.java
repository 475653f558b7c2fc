package com.ibm.nosql.json.tools;

import com.ibm.nosql.json.BuildVersion;
import com.ibm.nosql.json.internal.Configuration;
import com.ibm.nosql.json.resources.Messages;
import com.ibm.nosql.json.tools.internal.optionsProcessing.Help;

import java.io.PrintWriter;

/**
 * Prints the product name and version, or with -configuration the whole configuration: the
 * driver paths, the JDBC driver level, Java and the operating system.
 */
public class NoSQLVersion {

    /**
     * The options of this tool besides help.
     */
    public enum DataVersionPossibleArgs {
        /**
         * The help key names a Messages entry; usageDescription brackets the flag to mark it
         * optional.
         */
        CONFIGURATION("-configuration", "USE_VERSION_CONFIGURATION");

        private final String name_;
        private final String helpKey_;

        private DataVersionPossibleArgs(String name, String helpKey) {
            name_ = name;
            helpKey_ = helpKey;
        }

        public String usageDescription() {
            return "[" + name_ + "]";
        }

        public String helpMessage() {
            return Messages.getText(helpKey_);
        }

        boolean matches(String arg) {
            // Case-insensitive, so -CONFIGURATION is accepted too.
            return name_.equalsIgnoreCase(arg);
        }
    }

    public static String getProductNameAndVersion() {
        return Configuration.nosqlProductNameFull__ + " " + BuildVersion.getVersion();
    }

    public static String getConfiguration() {
        String nl = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append(getProductNameAndVersion()).append(nl);
        sb.append(Messages.getText("MSG_VERSION_DRIVER_PATH", Configuration.nosqlDriverPath__)).append(nl);
        // JDBC driver details appear only when Configuration found the driver; otherwise a fixed
        // message says it is absent.
        if (Configuration.isJCCPresent__)
            sb.append(Messages.getText("MSG_VERSION_JCC", Configuration.JCCDriverName__,
                Configuration.JCCVersionAsString__, Configuration.jccDriverPath__)).append(nl);
        else
            sb.append(Messages.getText("MSG_VERSION_NO_JCC")).append(nl);
        sb.append(Messages.getText("MSG_VERSION_JAVA", System.getProperty("java.version"),
            System.getProperty("java.vendor"), System.getProperty("java.home"))).append(nl);
        // The last line gets no separator; the println in main supplies it.
        sb.append(Messages.getText("MSG_VERSION_OS", System.getProperty("os.name"),
            System.getProperty("os.version"), System.getProperty("os.arch")));
        return sb.toString();
    }

    public static void main(String[] args) {
        // Auto-flush makes every println reach standard output at once, including the error line
        // printed before System.exit.
        PrintWriter pw = new PrintWriter(System.out, true);
        if (args.length == 0) {
            Configuration.printProductNameAndCopyrightInformation(pw);
        } else if (args.length == 1 && Help.ARGS.isHelpRequest(args[0])) {
            Help.displayHelp(Tool.NOSQL_VERSION, pw);
        } else if (args.length == 1 && DataVersionPossibleArgs.CONFIGURATION.matches(args[0])) {
            pw.println(getConfiguration());
        } else {
            pw.println(Messages.getText("ERR_VERSION_BAD_ARGS", String.join(" ", args)));
            Help.displayHelp(Tool.NOSQL_VERSION, pw);
            System.exit(1);
        }
        pw.flush();
    }
}
