/*
 * Supplies the wire listener's log messages and command-line help texts as a ListResourceBundle
 * keyed by the string constants below. Callers pass one of those constants to a static getMessage
 * method. That method creates the shared bundle on first use and looks the key up through the
 * inherited getString, which reads the resources table via getContents. The two-argument form also
 * fills numbered placeholders such as {0} with MessageFormat. Every key a caller uses needs a
 * matching row in resources, and the static cacheMessages field is the only state shared between
 * calls.
 */
package com.ibm.nosql.server;

import java.text.MessageFormat;
import java.util.ListResourceBundle;

/**
 * Contains the messages used by the wire listener.
 */
public class MessageBundle extends ListResourceBundle {
    /**
     * Starts null and is filled by the first getMessage call, then reused by every later call. The
     * null check and assignment are not synchronized, so two threads can each build a bundle on
     * first use; both read the same static table, so their lookups agree.
     */
    public static MessageBundle     cacheMessages    = null;

    /**
     * Lookups match the constant's value, not its name, and this value differs from the name. The
     * resources table refers to the constant itself, so a caller and the table agree as long as
     * both use the constant.
     */
    public static final String NOSQL_LISTENER_TRACE_TO_FILE            = "COMMAND_LINE_TRACE_FILE_CWOBJ2506";
    public static final String NOSQL_LISTENER_TRACE_SPECIFICATION      = "COMMAND_LINE_TRACE_SPEC_CWOBJ2507";
    public static final String NOSQL_INFOMSG_DEBUG_DISABLED            = "NOSQL_INFOMSG_DEBUG_DISABLED";
    public static final String NOSQL_INFOMSG_DEBUG_ENABLED             = "NOSQL_INFOMSG_DEBUG_ENABLED";
    public static final String NOSQL_AUDITMSG_RAS_MULTIPLE_INIT        = "NOSQL_AUDITMSG_RAS_MULTIPLE_INIT";
    public static final String NOSQL_WARNMSG_NOT_UNINIT_READY          = "NOSQL_WARNMSG_NOT_UNINIT_READY";
    public static final String NOSQL_GENERIC_EXCEPTION                 = "NOSQL_GENERIC_EXCEPTION";
    /**
     * Messages from here down to the CMD_OPTION keys carry placeholders like {0} when their text
     * needs a runtime value, and must then be fetched with the two-argument getMessage to have
     * them filled.
     */
    public static final String NOSQL_MISSING_REQUIRED_ARGUMENT         = "NOSQL_MISSING_REQUIRED_ARGUMENT";
    public static final String NOSQL_INVALID_ARGUMENT                  = "NOSQL_INVALID_ARGUMENT";
    public static final String NOSQL_MISSING_ARGUMENT_OPTION           = "NOSQL_MISSING_ARGUMENT_OPTION";
    public static final String NOSQL_DB2_LISTENER_USAGE                = "NOSQL_DB2_LISTENER_USAGE";
    public static final String NOSQL_WXS_LISTENER_USAGE                = "NOSQL_WXS_LISTENER_USAGE";
    public static final String NOSQL_STARTING_CHANNEL_LISTENER         = "NOSQL_STARTING_CHANNEL_LISTENER";
    public static final String NOSQL_LISTENER_TERMINATED               = "NOSQL_LISTENER_TERMINATED";
    public static final String NOSQL_LISTENER_TERMINATED_UNEXPECTED    = "NOSQL_LISTENER_TERMINATED_UNEXPECTED";
    public static final String NOSQL_ERROR_STARTING_LISTENER           = "NOSQL_ERROR_STARTING_LISTENER";
    public static final String NOSQL_WIRE_LISTENER_SHUTDOWN_REQUEST    = "NOSQL_WIRE_LISTENER_SHUTDOWN_REQUEST";
    public static final String NOSQL_SHUTDOWN_TOKEN_MISMATCH           = "NOSQL_SHUTDOWN_TOKEN_MISMATCH";
    public static final String NOSQL_SHUTDOWN_COMPLETE                 = "NOSQL_SHUTDOWN_COMPLETE";
    public static final String NOSQL_WARNMSG_WIRE_LISTENER_PAYLOAD_VERIFICATION  = "NOSQL_WARNMSG_WIRE_LISTENER_PAYLOAD_VERIFICATION";
    public static final String NOSQL_ERROR_PARSING_COMMAND_LINE        = "NOSQL_ERROR_PARSING_COMMAND_LINE";
    public static final String NOSQL_INFOMSG_POOL_NOT_TERMINATED       = "NOSQL_INFOMSG_POOL_NOT_TERMINATED";
    public static final String NOSQL_ERRMSG_NO_START_STOP_OPTIONS      = "NOSQL_ERRMSG_NO_START_STOP_OPTIONS";
    public static final String NOSQL_ERRMSG_INCORRECT_COLLECTION_NAME  = "NOSQL_ERRMSG_INCORRECT_COLLECTION_NAME";
    public static final String NOSQL_ERRMSG_GRIDNAME_NOT_FOUND         = "NOSQL_ERRMSG_GRIDNAME_NOT_FOUND";
    public static final String NOSQL_ERRMSG_ID_INDEX_NOT_READY         = "NOSQL_ERRMSG_ID_INDEX_NOT_READY";
    public static final String NOSQL_ERRMSG_ID_BSON_INDEX_NOT_READY    = "NOSQL_ERRMSG_ID_BSON_INDEX_NOT_READY";
    public static final String NOSQL_ERRMSG_MAP_NOT_FOUND_IN_INDEX     = "NOSQL_ERRMSG_MAP_NOT_FOUND_IN_INDEX";
    public static final String NOSQL_ERRMSG_CANT_CONNECT_WXS           = "NOSQL_ERRMSG_CANT_CONNECT_WXS";
    /**
     * Descriptions of the listener's command-line options, one text per option.
     */
    public static final String CMD_OPTION_DB2_DBNAME            = "CMD_OPTION_DB2_DBNAME";
    public static final String CMD_OPTION_DB2_HOST              = "CMD_OPTION_DB2_HOST";
    public static final String CMD_OPTION_MONGO_PORT            = "CMD_OPTION_MONGO_PORT";
    public static final String CMD_OPTION_DEBUG                 = "CMD_OPTION_DEBUG";
    public static final String CMD_OPTION_START                 = "CMD_OPTION_START";
    /**
     * The value here is "CMD_OPTIONS_SHUTDOWN" while the name has no S. Lookups still work because
     * both the table row and callers use this constant.
     */
    public static final String CMD_OPTION_SHUTDOWN              = "CMD_OPTIONS_SHUTDOWN";
    public static final String CMD_OPTIONS_USERID               = "CMD_OPTIONS_USERID";
    public static final String CMD_OPTIONS_PASSWORD             = "CMD_OPTIONS_PASSWORD";
    public static final String CMD_OPTIONS_SHUTDOWN_WAIT        = "CMD_OPTIONS_SHUTDOWN_WAIT";
    public static final String CMD_OPTIONS_PROPERTIES_FILE      = "CMD_OPTIONS_PROPERTIES_FILE";
    public static final String CMD_OPTIONS_WXS_HOST             = "CMD_OPTIONS_WXS_HOST";
    public static final String CMD_OPTIONS_WXS_GRID             = "CMD_OPTIONS_WXS_GRID";
    public static final String CMD_OPTION_NOSQL_HOST            = "CMD_OPTION_NOSQL_HOST";
    public static final String CMD_OPTION_HELP                  = "CMD_OPTION_HELP";
    public static final String CMD_OPTION_IDS_DBNAME            = "CMD_OPTION_IDS_DBNAME";
    public static final String CMD_OPTION_IDS_HOST              = "CMD_OPTION_IDS_HOST";
    /**
     * Short bracketed labels, such as "[port]", standing for an option's argument.
     */
    public static final String CMD_OPTION_METAVAR_DATABASE      = "CMD_OPTION_METAVAR_DATABASE";
    public static final String CMD_OPTION_METAVAR_DB2_HOST      = "CMD_OPTION_METAVAR_DB2_HOST";
    public static final String CMD_OPTION_METAVAR_PORT          = "CMD_OPTION_METAVAR_PORT";
    public static final String CMD_OPTION_METAVAR_USER          = "CMD_OPTION_METAVAR_USER";
    public static final String CMD_OPTION_METAVAR_PASSWORD      = "CMD_OPTION_METAVAR_PASSWORD";
    public static final String CMD_OPTION_METAVAR_SECONDS       = "CMD_OPTION_METAVAR_SECONDS";
    public static final String CMD_OPTION_METAVAR_PATH          = "CMD_OPTION_METAVAR_PATH";
    public static final String CMD_OPTION_METAVAR_WXS_HOST      = "CMD_OPTION_METAVAR_WXS_HOST";
    public static final String CMD_OPTION_METAVAR_WXS_GRID      = "CMD_OPTION_METAVAR_WXS_GRID";
    public static final String CMD_OPTION_METAVAR_NOSQL_HOST    = "CMD_OPTION_METAVAR_NOSQL_HOST";

    /**
     * ListResourceBundle calls this to build its key-to-text lookup, which it then serves for
     * every getString on this instance.
     */
    @Override
    public Object[][] getContents() {
        // Returns the shared static array itself rather than a copy, so a caller that edits the
        // returned rows changes the table every bundle reads.
        return resources;
    }


    /**
     * Each row is a key followed by its text, and keys must be non-null Strings for
     * ListResourceBundle to load them. Row order has no effect on lookups. Texts are MessageFormat
     * patterns only when read through the two-argument getMessage; with one argument they come
     * back exactly as written here, braces included.
     */
    private static final Object[][] resources = {
        { NOSQL_LISTENER_TRACE_TO_FILE, "Trace is being logged to {0}" },
        { NOSQL_LISTENER_TRACE_SPECIFICATION, "Trace specification is set to {0}" },
        { NOSQL_INFOMSG_DEBUG_DISABLED, "Wire Protocol Listener Debug disabled." },
        { NOSQL_INFOMSG_DEBUG_ENABLED, "Wire Protocol Listener Debug enabled with trace spec: {0}" },
        { NOSQL_AUDITMSG_RAS_MULTIPLE_INIT, "RAS initializer object is already set, initialization should only be done once." },
        { NOSQL_WARNMSG_NOT_UNINIT_READY, "RAS initializer object has not been set for unintialization." },
        { NOSQL_GENERIC_EXCEPTION, "An exception has been thrown: {0}" },
        { NOSQL_MISSING_REQUIRED_ARGUMENT, "The required argument \"{0}\" is missing from the command line." },
        { NOSQL_DB2_LISTENER_USAGE, "Usage :\n wplistener\n{0}" },
        { NOSQL_WXS_LISTENER_USAGE, "Usage :\n wxsNoSQLWireListener\n{0}" },
        { NOSQL_LISTENER_TERMINATED, "Terminating the wire listener due to exception {0}" },
        { NOSQL_LISTENER_TERMINATED_UNEXPECTED, "Terminating the wire listener due to an unexpected exception {0}" },
        { NOSQL_INVALID_ARGUMENT, "The argument \"{0}\" is not a valid option." },
        { NOSQL_MISSING_ARGUMENT_OPTION, "The argument \"{0}\" is missing an option" },
        { NOSQL_ERROR_PARSING_COMMAND_LINE, "An error occurred while parsing the command line input {0}" },
        { NOSQL_STARTING_CHANNEL_LISTENER, "Starting the channel listener on port {0}" },
        { NOSQL_ERROR_STARTING_LISTENER, "Error starting the channel listener on port {0} : {1}" },
        { NOSQL_WIRE_LISTENER_SHUTDOWN_REQUEST, "The IBM NoSQL Wire Listener is being shutdown by request" },
        { NOSQL_SHUTDOWN_TOKEN_MISMATCH, "Received a request to shutdown the wire listener, but the authentication tokens did not match so we did not shut down the listener." },
        { NOSQL_SHUTDOWN_COMPLETE, "Wire Protocol Listener shutdown is complete." },
        { NOSQL_WARNMSG_WIRE_LISTENER_PAYLOAD_VERIFICATION, "Possible payload error as int32 is zero but not in {0}" },
        { NOSQL_INFOMSG_POOL_NOT_TERMINATED, "Pool did not terminate within {0} seconds." },
        { NOSQL_ERRMSG_NO_START_STOP_OPTIONS, "The -start or -stop options must be provided.  Exiting." },
        { NOSQL_ERRMSG_INCORRECT_COLLECTION_NAME, "ERROR: The \"system\" collection name is not correct: {0}" },
        { NOSQL_ERRMSG_GRIDNAME_NOT_FOUND, "removeGrid: ObjectGrid with the objectGridName was not found in the cache" },
        { NOSQL_ERRMSG_ID_INDEX_NOT_READY, "_id index is not ready; {0}" },
        { NOSQL_ERRMSG_ID_BSON_INDEX_NOT_READY, "{0} index is not ready" },
        { NOSQL_ERRMSG_MAP_NOT_FOUND_IN_INDEX, "ERROR in Mongo2WXSSystem: Map {0} cannot be found in insertIndexes for DB name {1}" },
        { NOSQL_ERRMSG_CANT_CONNECT_WXS, "connect cannot establish connection with WXS server ({0}). Grid= {1}" },
        { CMD_OPTION_DB2_DBNAME,  "DB2 database name used as the NoSQL data store" },
        { CMD_OPTION_DB2_HOST, "hostname and port when connecting to a remote DB2 server(host:port)" },
        { CMD_OPTION_MONGO_PORT, "Port that is listening for Mongo client requests" },
        { CMD_OPTION_DEBUG, "Enable debug for the wire listener" },
        { CMD_OPTION_START, "Start the NoSQL listener" },
        { CMD_OPTION_SHUTDOWN, "Stop the NoSQL listener" },
        { CMD_OPTIONS_USERID, "Userid for the backend server" },
        { CMD_OPTIONS_PASSWORD, "Password for the backend server" },
        { CMD_OPTIONS_SHUTDOWN_WAIT, "Wait for n seconds before shutting down the listener"},
        { CMD_OPTIONS_PROPERTIES_FILE, "Path to the properties file"},
        { CMD_OPTIONS_WXS_HOST, "Host name and port of the eXtreme Scale Grid"},
        { CMD_OPTIONS_WXS_GRID, "Name of the eXtreme Scale grid"},
        { CMD_OPTION_NOSQL_HOST, "Name of the Host running the NoSQL Wire Listener"},
        { CMD_OPTION_HELP, "Display usage help for the listener"},
        { CMD_OPTION_IDS_DBNAME,  "Informix database name used as the NoSQL data store" },
        { CMD_OPTION_IDS_HOST, "hostname and port when connecting to a remote Informix server(host:port)" },

        { CMD_OPTION_METAVAR_DATABASE, "[database name]"},
        { CMD_OPTION_METAVAR_DB2_HOST, "[hostname:port]"},
        { CMD_OPTION_METAVAR_PORT, "[port]"},
        { CMD_OPTION_METAVAR_USER, "[user]"},
        { CMD_OPTION_METAVAR_PASSWORD, "[password]"},
        { CMD_OPTION_METAVAR_SECONDS, "[seconds]"},
        { CMD_OPTION_METAVAR_PATH, "[path]"},
        { CMD_OPTION_METAVAR_WXS_HOST,  "[hostname:port]"},
        { CMD_OPTION_METAVAR_WXS_GRID,  "[grid name]"},
        { CMD_OPTION_METAVAR_NOSQL_HOST,  "[hostname]"},
    };
    /**
     * Retrieves the specified message from the message bundle
     * @param resourceId resource id of the message
     * @return the message text
     */
    public static String getMessage(String resourceId) {
        // The first call on any thread creates the bundle here, and later calls find it already
        // set and skip creation.
        if (null == cacheMessages) {
            // Building the bundle does no lookup yet; the table is read when getString runs.
            cacheMessages = new MessageBundle ();
        }
        // Returns the raw text, so a message with {0} comes back with the placeholder still in it.
        // An unknown key makes getString throw MissingResourceException instead of returning null.
        return cacheMessages.getString(resourceId);
    }

    /**
     * Retrieves the specified message from the message bundle
     * @param resourceId resource id of the message to retrieve
     * @param parms parameters passed to the message
     * @return the message text
     */
    public static String getMessage(String resourceId, Object[] parms) {
        // Same lazy creation as the one-argument form, sharing the same cacheMessages field.
        if (null == cacheMessages) {
            // Either getMessage method can be the one that creates the shared bundle, since both
            // check and fill the same field.
            cacheMessages = new MessageBundle ();
        }
        // A key missing from the table throws MissingResourceException here, before any formatting
        // happens.
        final String result = (cacheMessages.getString(resourceId));
        // Each {n} in the text is replaced by the parms element at index n, formatted for the
        // default locale. For example, NOSQL_ERROR_STARTING_LISTENER with {Integer 27017, "bind
        // failed"} gives "Error starting the channel listener on port 27,017 : bind failed" under
        // an English locale, because numbers get grouping separators. Passing the port as the
        // String "27017" avoids the comma. A placeholder whose index is past the end of parms
        // stays in the output as written, such as {1}.
        return MessageFormat.format(result, parms);
    }


}
