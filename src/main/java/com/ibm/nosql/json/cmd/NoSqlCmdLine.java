/*
 * Runs an interactive JavaScript shell, built on Rhino and optionally jline, that sends JSON
 * document commands to a database reached through the DB2 JDBC driver. main loads the command-line
 * switches into the static option table. executeCmdLine then connects, makes this object the
 * script's global scope, and either runs a one-shot enable, disable or migrate, or loops over
 * lines from a file, an --eval string or the console. Each line is offered first to the
 * FunctionHandler that CmdLineUtil fills for this shell; otherwise it is evaluated as script
 * against a read-only "db" binding, and printResult formats the result. The option table also
 * carries run-time state: "changeschema" tells the loop to rebind "db", and "disable", kept
 * current by checkIsEnabled, enable and disable, decides which lines are evaluated at all.
 */
package com.ibm.nosql.json.cmd;

import com.ibm.nosql.json.JSONUtil;
import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DB;
import com.ibm.nosql.json.api.DBCursor;
import com.ibm.nosql.json.api.DBData;
import com.ibm.nosql.json.api.DBException;
import com.ibm.nosql.json.api.NoSQLClient;
import com.ibm.nosql.json.internal.Configuration;
import com.ibm.nosql.json.internal.Debug;
import com.ibm.nosql.json.internal.FeatureSet;
import com.ibm.nosql.json.internal.NoSQLProperties;
import com.ibm.nosql.json.internal.ProductLevel;
import com.ibm.nosql.json.internal.Util;
import com.ibm.nosql.json.internal.trace.Log;
import com.ibm.nosql.json.internal.trace.NoSQLLogger;
import com.ibm.nosql.json.resources.Messages;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.MalformedInputException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jline.ConsoleReader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;

/**
 * Extends ScriptableObject so that an instance can be Rhino's global scope. Its public methods
 * that executeCmdLine names become script functions, and the nested FunctionAction classes, being
 * inner classes, write through this instance's pw_ and read its connection.
 */
public class NoSqlCmdLine extends ScriptableObject {

    private static final long serialVersionUID = 1;
    /**
     * Shared logger; at FINEST it records every input line, every printed cursor row and every
     * formatted result.
     */
    private static Logger logger__ = Log.getLogger();

    /**
     * Return codes of executeCmdLine besides 0: CONNECT_FAILED when no connection was ever
     * assigned, and COMMAND_FAILED once any line in the session has raised an error.
     */
    private static final int CONNECT_FAILED = -1;
	private static final int COMMAND_FAILED = -2;
	private static final int SYNTAX_ERROR = -3;

	/**
	 * Help lookup tables, built once at class load from JSDB, JSCollection and JSCursor instances
	 * created with null handles only to read their action maps. help(directory, command) looks a
	 * method name up here when the directory is db, collection or cursor.
	 */
	private static final HashMap<String, FunctionAction> jsDBHelpDirectory_ = ((FunctionHandler)new JSDB(null).getFunctionHandler()).getFunctionActions();
    private static final HashMap<String, FunctionAction> jsCollectionHelpDirectory_ = ((FunctionHandler)new JSCollection(null, null).getFunctionHandler()).getFunctionActions();
    private static final HashMap<String, FunctionAction> jsCursorHelpDirectory_ = ((FunctionHandler)new JSCursor(null).getFunctionHandler()).getFunctionActions();
    
	/**
	 * Switches the schema for later commands. It does not touch the connection itself: it records
	 * the name in NoSQLClient.latestSchema and raises changeschema, and the read loop fetches a
	 * new DB and rebinds "db" before the next line.
	 */
	protected class UseAction implements FunctionAction {

    	@Override
	    public Object doAction(Object[] args) {
	        // args[0] is taken as the command word, so exactly two entries, the word plus one
	        // schema name, are accepted; a missing name and extra words get different messages.
	        if (args.length < 2) {
	            return Messages.getText("TXT_1010");
	        }
	        if (args.length > 2) {
	            return Messages.getText("TXT_1147");
	        }
	        String schema = (String) args[1];
	
	        // The length limit applies after trimming, so a 128-character name is rejected while
	        // surrounding blanks do not count.
	        schema = schema.trim();
	        if (schema.length() > 127) {
	            return Messages.getText("TXT_1010");
	        }
	        
	        // getDB returns null when the current schema does not exist (SQLState 42704), so this
	        // lookup tolerates a session that has no valid schema yet.
	        DB db_ = getDB(getConnection());
	        String oldschema = null;
	        if (db_ != null)
	        	oldschema = db_.getUserTableSchema();
	
	        // Fold the schema name to upper case
	        if (DB.caseSensitiveNames_ == -1)
	            schema = schema.toUpperCase();
	
	        // With caseSensitiveNames_ at -1 the name has already been upper-cased above. Unless
	        // the flag is 1, the whole name must consist of letters, digits and underscores, so
	        // "my-db" fails because matches() needs the entire string to fit. With 1, any
	        // characters pass except "?".
	        if (DB.caseSensitiveNames_ != 1) {
	            if (!schema.matches("^[A-Za-z0-9_]+|[A-Za-z0-9_]"))
	                return Messages.getText("TXT_1010");
	        }
	        else if (schema.indexOf("?") >= 0)
	            return Messages.getText("TXT_1012", schema);
	
	        // Save the schema for later
	        NoSQLClient.latestSchema = schema;
	        // Raising this option is what makes the read loop replace the "db" binding before
	        // evaluating the next line; the loop lowers it again once a DB object exists.
	        setOption(optKey.changeschema, true);
	
	        // The returned text is the command's result, which the loop prints through
	        // printResult.
	        return Messages.getText("TXT_1214", schema);
	    }

	    /**
	     * Help text goes to pw_, the same writer that receives command results.
	     */
	    public void help() {
	        pw_.println("---------     help use     ---------");
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_SWITCH_DB"));
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_USAGE2"));
	        pw_.println(" use <schemaName> ");
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_ARGS"));
	        pw_.print(" schemaName  - ");
	        pw_.println(Messages.getText("USE_ARG_SCHEMA_NAME1"));
	        pw_.println("               " + Messages.getText("USE_ARG_SCHEMA_NAME2"));
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_EXAMPLES"));
	        pw_.println(" use media");
	    }

    }

	/**
	 * Dispatches the help command to NoSqlCmdLine.help, turning the word count into a directory
	 * and command pair.
	 */
	protected class HelpAction implements FunctionAction {

    	@Override
	    public Object doAction(Object[] args) {
	        // No argument, or more than two, gives the general listing. One argument is a command
	        // name with no directory. Two are read as directory then command, for example
	        // "collection" followed by a collection method name.
	        if (args == null || args.length <= 1 || args.length > 3)
	            NoSqlCmdLine.this.help(null, null);
	        else {
	            if (args.length == 2)
	                NoSqlCmdLine.this.help(null, (String) args[1]);
	            else
	                NoSqlCmdLine.this.help((String) args[1], (String) args[2]);
	        }
	
	        // The help text has already been written to pw_; an empty string is returned as the
	        // non-null result.
	        return "";
	    }

	    public void help() {
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_DISPLAYS_HELP"));
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_USAGE2"));
	        pw_.println(" help");
	        pw_.println(" ");
	    }

	}

	/**
	 * Reports the schema last set by use or --schema through the shared NoSQLClient.latestSchema;
	 * null or empty gives TXT_1010 instead.
	 */
	protected class SchemaAction implements FunctionAction {

    	@Override
	    public Object doAction(Object[] args) {
	        if (NoSQLClient.latestSchema == null || NoSQLClient.latestSchema.length() == 0)
	            return Messages.getText("TXT_1010");
	        return NoSQLClient.latestSchema;
	    }

	    public void help() {
	        pw_.println(Messages.getText("USE_SCHEMA_HELP"));
	    }

	}

	/**
	 * As a shell command, enable only returns the TXT_1154 usage message; the script function
	 * enable(String) on the global scope does the actual work.
	 */
	protected class EnableAction implements FunctionAction {

    	@Override
	    public Object doAction(Object[] args) {
	        return Messages.getText("TXT_1154", "enable");
	    }

	    public void help() {
	        pw_.println("---------     help enable     ---------");
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_ENABLE_HELP"));
	        pw_.print(Messages.getText("USE_NOT_SUPPORTED_DB2Z"));
	        pw_.println(" " + Messages.getText("USE_CONTACT_ADMIN_SETUP"));
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_USAGE2"));
	        pw_.print("enable([<boolean>]) - ");
	        pw_.println(Messages.getText("USE_NO_WHITESPACE"));
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_ARGS"));
	        pw_.println(" boolean   - true/false");
	        pw_.println("             " + Messages.getText("USE_ENABLE_TRUE_PARAM"));
	        pw_.println("             " + Messages.getText("USE_ENABLE_FALSE_PARAM"));
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_EXAMPLES"));
	        pw_.println("enable(true)");
	        pw_.println("enable(false)");
	    }

	}

	/**
	 * As a shell command, migrate only returns the TXT_1154 usage message; migrate(String) on the
	 * global scope runs the migration.
	 */
	protected class MigrateAction implements FunctionAction {

    	@Override
	    public Object doAction(Object[] args) {
	        return Messages.getText("TXT_1154", "migrate");
	    }

	    public void help() {
	        pw_.println("---------     help migrate     ---------");
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_ENABLE_HELP"));
	        pw_.print(Messages.getText("USE_NOT_SUPPORTED_DB2Z"));
	        pw_.println(" " + Messages.getText("USE_CONTACT_ADMIN_SETUP"));
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_USAGE2"));
	        pw_.print("migrate([<boolean>]) - ");
	        pw_.println(Messages.getText("USE_NO_WHITESPACE"));
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_ARGS"));
	        pw_.println(" boolean   - true/false");
	        pw_.println("             " + Messages.getText("USE_ENABLE_TRUE_PARAM"));
	        pw_.println("             " + Messages.getText("USE_ENABLE_FALSE_PARAM"));
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_EXAMPLES"));
	        pw_.println("migrate(true)");
	        pw_.println("migrate(false)");
	    }

	}

	/**
	 * As a shell command, disable only returns the TXT_1154 usage message; disable(String) on the
	 * global scope runs the drop script.
	 */
	protected class DisableAction implements FunctionAction {

    	@Override
	    public Object doAction(Object[] args) {
	        return Messages.getText("TXT_1154", "disable");
	    }

	    public void help() {
	        pw_.println("---------     help disable    ---------");
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_DISABLE_HELP"));
	        pw_.print(Messages.getText("USE_NOT_SUPPORTED_DB2Z"));
	        pw_.println(" " + Messages.getText("USE_CONTACT_ADMIN_SETUP"));
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_USAGE2"));
	        pw_.print("disable([<boolean>]) - ");
	        pw_.println(Messages.getText("USE_NO_WHITESPACE"));
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_ARGS"));
	        pw_.println(" boolean   - true/false");
	        pw_.println("             " + Messages.getText("USE_DISABLE_TRUE_PARAM"));
	        pw_.println("             " + Messages.getText("USE_DISABLE_FALSE_PARAM"));
	        pw_.println(" ");
	        pw_.println(Messages.getText("USE_EXAMPLES"));
	        pw_.println("disable(true)");
	        pw_.println("disable(false)");

	    }

	}

	/**
	 * Only returns the syntax text; the script function debug(boolean) does the toggling.
	 */
	protected class DebugAction implements FunctionAction {

    	@Override
	    public Object doAction(Object[] args) {
	        return Messages.getText("USE_DEBUG_SYNTAX");
	    }

	    public void help() {
	        pw_.println(Messages.getText("USE_DEBUG_SYNTAX"));
	    }

	}

	/**
	 * Only the form with exactly one argument equal to "dbs" lists schemas, through a fresh
	 * connection in showAllSchemas. Any other argument or count returns TXT_1123 naming "show
	 * dbs".
	 */
	protected class ShowAction implements FunctionAction {

    	@Override
	    public Object doAction(Object[] args) {
	        String fct = "show dbs";
	        if (args.length == 2) {
	            String arg = (String) args[1];
	            if (arg.equals("dbs")) {
	                return showAllSchemas();
	            }
	        }
	        return Messages.getText("TXT_1123", fct);
	    }

	    public void help() {
	        pw_.println(Messages.getText("USE_SHOW_FUNC"));
	        pw_.println(Messages.getText("USE_USAGE2"));
	        pw_.println("show dbs");
	    }

	}

	/**
	 * Keys of opt__. Values are Strings, except quiet and changeschema, which are stored as
	 * Boolean, so the casts in getStringOption and getBooleanOption must match how each key was
	 * set.
	 */
	private enum optKey {
        user, password, url, jsfilename, evalstring, quiet, traceFile, traceLevel, enable, changeschema, disable, schemaName, migrate
    }

    /**
     * Static, so main, processCmdLineArgs, the inner actions and the read loop all share one
     * table. The keys are enum values, not strings, so lookups use get rather than
     * Properties.getProperty.
     */
    private static Properties opt__ = new Properties();
	/**
	 * Maps command names to FunctionAction. Filled in the constructor; used both for dispatching
	 * lines and for general-command help.
	 */
	private FunctionHandler<String, FunctionAction> functionHandler_;

	/**
	 * Session connection behind the "db" binding. It is replaced on reconnect, and setConnection
	 * derives featureSet_ from it.
	 */
	Connection con_;
	/**
	 * Read by enable, disable and migrate through productLevel_.serverType_ to choose scripts and
	 * to refuse server type 1.
	 */
	FeatureSet featureSet_;
	/**
	 * Destination for results and help. The "nosql>" prompts are written to System.out separately.
	 */
	PrintWriter pw_;

    /**
     * Set by the script functions exit() and quit(), and checked by the loop after each evaluated
     * line.
     */
    boolean exit_;
	/**
	 * When true, the loop prints full stack traces and cause chains for failed lines, and
	 * printResult prints them for cursor errors.
	 */
	boolean debug_;
	/**
	 * Cleared by --quiet or output(false); printResult then counts cursor rows without printing
	 * them.
	 */
	boolean output_ = true;

	/**
	 * parseBoolean is true only for the text "true" in any case, and a missing property gives
	 * false. When true, enable, disable and migrate also run on server type 1.
	 */
	static boolean bAllowEnableOverride__= Boolean.parseBoolean(NoSQLProperties.getProperty("nosql.allowEnableOverride"));
    
    /**
     * The handler must be populated here, before any line is read, because parseAndExecuteLine and
     * help() both look commands up in it.
     */
    public NoSqlCmdLine() {
    	functionHandler_ = new FunctionHandler<String, FunctionAction>();
    	CmdLineUtil.populateFunctionHandler(functionHandler_,this);
    }


    private static String getStringOption(optKey key) {
        return (String) opt__.get(key);
    }

    /**
     * An absent key reads as false. A value stored as anything other than Boolean would fail the
     * cast.
     */
    private static Boolean getBooleanOption(optKey key) {
        Boolean b = (Boolean) opt__.get(key);
        return b != null ? b.booleanValue() : false;
    }

    private static void setOption(optKey key, Object val) {
    	opt__.put(key, val);
    }

    /**
     * Entry point: parses the switches, picks the input source and runs one session.
     */
    public static void main(String args[]) {
        Configuration.printProductNameAndCopyrightInformation(null);

        try {
            processCmdLineArgs(args);

            // processCmdLineArgs already rejects --file together with --eval, so at most one of
            // these two branches can apply.
            if (getStringOption(optKey.jsfilename) != null) {
                FileInputStream jsfile = new FileInputStream(getStringOption(optKey.jsfilename));

                executeCmdLine(args, jsfile);
            } else if (getStringOption(optKey.evalstring) != null) {
                // The --eval text is turned into bytes with the platform default charset and read
                // back by the loop exactly like a file.
                ByteArrayInputStream jscommand = new ByteArrayInputStream(getStringOption(optKey.evalstring).getBytes());

                executeCmdLine(args, jscommand);
            } else {
                // A null input means the console: jline if it is on the classpath, otherwise
                // System.in.
                executeCmdLine(args, null);
            }
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            NoSQLLogger.logThrowable(logger__, e);
        }

        // Exits with status 1 on every path, including a normal end of session; the value returned
        // by executeCmdLine is not consulted.
        System.exit(1);
    }

    /**
     * The PrintWriter auto-flushes, so each println reaches the console at once and interleaves
     * correctly with the prompts printed to System.out.
     */
    public static int executeCmdLine(String args[], InputStream input) {
        return executeCmdLine(args, input, new PrintWriter(new OutputStreamWriter(System.out), true));
    }

	/**
	 * A null input selects System.in; both readers decode with the platform default charset.
	 */
	private static BufferedReader getBufReader(InputStream input) {
		BufferedReader br;
		if (input == null)
		    br = new BufferedReader(new InputStreamReader(System.in));
		else
		    br = new BufferedReader(new InputStreamReader(input));
		return br;
	}

    /**
     * Runs one session and returns 0, CONNECT_FAILED or COMMAND_FAILED. It requires
     * processCmdLineArgs to have run first: the url must be set, and enable, disable and migrate
     * must already hold "true" or "false" because they are read without null checks.
     */
    public static int executeCmdLine(String args[], InputStream input, PrintWriter pw) {
        int returnCode = 0;
        Connection con = null;
        
        // Keep original output.
        PrintStream backup = System.out;
		PrintStream errbackup = System.err;
        // The saved System.out and System.err are put back in the finally below, whether or not
        // connecting succeeds.
        try {
            // Context.enter binds a Rhino context to this thread; the outer finally pairs it with
            // Context.exit.
            Context ctx = Context.enter();
        	try {
			
	            NoSqlCmdLine cmdLine = new NoSqlCmdLine();
	            cmdLine.setPrintWriter(pw);
	            
	            // Installs the standard JavaScript objects onto cmdLine, which makes it the global
	            // scope; getClassName reports "global" for it.
	            ctx.initStandardObjects(cmdLine);
	            // Lets scripts construct JSObjectId values.
	            ScriptableObject.defineClass(cmdLine, JSObjectId.class);

	            // Rhino looks each name up among this class's public methods, so renaming exit,
	            // quit, help, debug, output, ObjectId, enable, disable or migrate silently drops
	            // that script function. DONTENUM keeps the functions out of for-in enumeration.
	            cmdLine.defineFunctionProperties(new String[] {"exit", "quit", "help", "debug", "output", "ObjectId", "enable", "disable", "migrate"},
	                    NoSqlCmdLine.class, ScriptableObject.DONTENUM);

	            // Prompts when a user was given without a password; processCmdLineArgs rejects the
	            // reverse case.
	            if (getStringOption(optKey.user) != null && getStringOption(optKey.password) == null)
	                getPasswordFromCmdLine();
        	
					// Redirect output , to make connection.
				ByteArrayOutputStream tempout = new ByteArrayOutputStream();
				// While connecting, both standard streams go to in-memory buffers that are never
				// read, so anything printed during the connect attempt, including
				// getFreshConnection's own messages, is discarded.
				PrintStream tempoutstream = new PrintStream(tempout);
				System.setOut(tempoutstream);
				// Redirect errors , to make connection.
				ByteArrayOutputStream temperr = new ByteArrayOutputStream();
				PrintStream temperrstream = new PrintStream(temperr);
				System.setErr(temperrstream);

	            // If this throws, con stays null. The streams are then restored in the finally
	            // below, which also sets CONNECT_FAILED, and the outer catch prints TXT_0151.
	            con = getFreshConnection();
	
					// Restore to the original stream	
		        System.setOut(backup);
		        System.setErr(errbackup);
	            // Must precede enable, disable and migrate, which read featureSet_ to choose
	            // scripts.
	            cmdLine.setConnection(con);
	
	            //if enable(true) is passed, just enable
	            if (getStringOption(optKey.enable).equalsIgnoreCase("true")) {
	            	// One-shot mode: the setup runs and 0 is returned without entering the loop.
	            	// The checks run in the order enable, disable, migrate. Enable with disable is
	            	// rejected earlier, but migrate combined with either of them only runs the one
	            	// that comes first here.
	            	cmdLine.enable("true");
	            	return returnCode;
	            }
	
	            //if disable(true) is passed, just disable
	            if (getStringOption(optKey.disable).equalsIgnoreCase("true")) {
	            	cmdLine.disable("true");
	            	return returnCode;
	            }
	
					//if migrate(true) passed, just migrate
	            if (getStringOption(optKey.migrate).equalsIgnoreCase("true")) {
	            	cmdLine.migrate("true");
	            	return returnCode;
	            }
			
            	// Inner try: its finally rolls back and closes con, which may by then be a
            	// replacement connection made after a disconnect.
            	try {
	
	            // Set --quiet option
	            if (getBooleanOption(optKey.quiet))
	                cmdLine.output_ = false;
	
	            ConsoleReader cr = null;
	            BufferedReader br = null;
	            try {
	                // Probes for jline without referencing it directly, so a missing jar falls
	                // back to a BufferedReader. jline is used only for console input; a file or
	                // --eval stream always uses the plain reader.
	                Class.forName("jline.ConsoleReader");
	                if (input == null) {
						cr = new ConsoleReader();
	                    cr.setBellEnabled(false);
	                } else
	                    br = getBufReader(input);
	            }
	            catch (ClassNotFoundException e) {
	                // Turn off readline and do the normal thing
	                br = getBufReader(input);
	            }
	
	            System.out.println("nosql>" + Messages.getText("MRI_ENTER_JSON_CMD"));
	            System.out.println("nosql>" + Messages.getText("MRI_ENTER_HELP"));
	
	            // ConsoleReader.readLine prints its own prompt, so the prompt is printed by hand
	            // only for the plain reader; every "cr == null" prompt below follows the same
	            // rule.
	            if (cr == null)
	                System.out.print("nosql>");
	
	            String line;
	            // command accumulates backslash-continued lines, and lineNum goes to Rhino for
	            // error positions. db and jsdb stay null until the first complete line binds them.
	            String command = "";
	            int lineNum = 0;
	            Object result;
	            DB db = null;
	            JSDB jsdb = null;
	            // Sets the "disable" option from two database probes before any line runs. A
	            // DBException here ends the session through the outer catch.
	            cmdLine.checkIsEnabled();
	
	            if (getStringOption(optKey.disable).equals("true"))
	                System.out.print("nosql>");
	            while (true) {
	                try {
	                    if (cr == null)
	                        line = br.readLine();
	                    else
	                        line = cr.readLine("nosql>");
	
	                    if (logger__.isLoggable(Level.FINEST)) {
	                        logger__.log(Level.FINEST, line);
	                    }
	
	                    lineNum++;
	                    // Ends on end of input or on the exact bare words exit or quit. The script
	                    // forms exit() and quit() go through exit_ instead.
	                    if (line == null || line.equals("exit") || line.equals("quit")) {
	                        System.out.println(Messages.getText("MRI_BYE"));
	                        break;
	                    }
	
	                    // Check to see if the previous command ends with "\" and if it does,
	                    // combine the commands
	                    command += line;
	                    // A trailing backslash is stripped and the next line is appended with no
	                    // separator, so "db.t.find(\" followed by "{a:1})" becomes
	                    // "db.t.find({a:1})". trim also drops leading blanks of the accumulated
	                    // text.
	                    if (command.trim().endsWith("\\")) {
	                        command = command.trim();
	                        command = command.substring(0, command.length() - 1);
	                        continue;
	                    }
	
	                    // Fetches the DB on the first line and after use. getDB gives null for a
	                    // missing schema, so this is simply retried on the next line.
	                    if (db == null || getBooleanOption(optKey.changeschema)) {
	                        db = cmdLine.getDB(cmdLine.getConnection());
	                        if (cmdLine.debug_)
	                            System.out.print("nosql>");
	                    }
	                    // "db" was defined READONLY, so the old binding is deleted before the new
	                    // JSDB is defined. changeschema is cleared only once a DB exists, which
	                    // keeps a pending use active until its schema resolves.
	                    if (jsdb == null || getBooleanOption(optKey.changeschema)) {
	                        if (db != null) {
	                            boolean redefine = false;
	                            if (jsdb != null)
	                                redefine = true;
	                            jsdb = new JSDB(db);
	                            if (redefine)
	                                cmdLine.delete("db");
	                            cmdLine.defineProperty("db", jsdb, ScriptableObject.READONLY);
	                            // Attaches the current session connection to the JSDB under the
	                            // key "con".
	                            jsdb.associateValue("con", cmdLine.getConnection());
	                            setOption(optKey.changeschema, false);
	                        }
	                    }
	
	                    // Shell commands get the first chance. A non-null result means the line
	                    // was handled; null means it is evaluated as script below.
	                    Object parseResult = CmdLineUtil.parseAndExecuteLine(cmdLine.functionHandler_, command);
	
	                    if (parseResult != null) {
	                        cmdLine.printResult(parseResult);
	                    }
	                    else if (command != null && command.length() > 0) {
	                        result = null;
	                        // While enabled ("false"), every line is evaluated. While disabled,
	                        // only lines containing "enable" or "disable(false)", or starting with
	                        // "debug", are evaluated, so "db.t.find()" is skipped and result stays
	                        // null.
	                        if (getStringOption(optKey.disable).equalsIgnoreCase("false") || command.contains("enable") || command.contains("disable(false)") || command.startsWith("debug"))
	                            result = ctx.evaluateString(cmdLine, command, "<command>", lineNum, null);
	                        else if (getStringOption(optKey.disable).equalsIgnoreCase("true") && command.contains("disable")) {
	                            System.out.println(Messages.getText("TXT_1216"));
	                        }
	
	                        // System.exit stops the JVM here with status 1, so the rollback and
	                        // close in the finally blocks below are not run on this path.
	                        if (cmdLine.exit_) {
	                            System.out.println(Messages.getText("MRI_BYE"));
	                            System.exit(1);
	                        }
	
	                        // While still disabled, a line other than enable or disable re-runs
	                        // the probes, which print the reason, instead of printing a result.
	                        // After a successful enable(true) the flag is "false", so the next
	                        // result prints normally.
	                        if (getStringOption(optKey.disable).equalsIgnoreCase("true") && (!command.contains("disable") && !command.contains("enable"))) {
	                            cmdLine.checkIsEnabled();
	                        }
	                        else if (result != null) {
	                            cmdLine.printResult(result);
	                        }
	                    }
	
	                    // Clears the accumulator once a complete command has been handled.
	                    command = "";
	
	                    if (cr == null)
	                        System.out.print("nosql>");
	                }
	                catch (Throwable e) {
	                    // Every failure of a line lands here; the session continues unless the
	                    // input is malformed.
	                    Throwable ex = e;
	                    if (ex instanceof DBException) {
	                        // DBException is matched on its message text and SQLException on its
	                        // error code. Both disconnect cases print TXT_0151 with argument 5,
	                        // open a new connection and clear db, jsdb and the "db" binding so the
	                        // next line rebinds against it. If reconnecting fails, TXT_0151 with
	                        // argument 0 is printed and the loop goes on.
	                        if (((DBException) ex).getMessage().contains("4470") || ((DBException) ex).getMessage().contains("4499")) {
	                            pw.println(Messages.getText("TXT_0151", 5));
	                            try {
	                                // con is reassigned, so the closing finally acts on the
	                                // replacement connection.
	                                con = getFreshConnection();
	                                cmdLine.setConnection(con);
	                                db = null;
	                                jsdb = null;
	                                cmdLine.delete("db");
	                                pw.println(Messages.getText("TXT_1003"));
	                            }
	                            catch (SQLException ex1) {
	                                pw.println(Messages.getText("TXT_0151", 0));
	                            }
	                        }
	                        else {
	                            pw.println(ex.getMessage());
	                        }
	                    }
	                    else if (ex instanceof SQLException) {
	                        // Same reconnect path as above, keyed on the JDBC error code -4470 or
	                        // -4499.
	                        if (((SQLException) ex).getErrorCode() == -4470 || ((SQLException) ex).getErrorCode() == -4499) {
	                            pw.println(Messages.getText("TXT_0151", 5));
	                            try {
	                                con = getFreshConnection();
	                                cmdLine.setConnection(con);
	                                db = null;
	                                jsdb = null;
	                                cmdLine.delete("db");
	                                pw.println(Messages.getText("TXT_1003"));
	                            }
	                            catch (SQLException ex2) {
	                                pw.println(Messages.getText("TXT_0151", 0));
	                            }
	                        }
	                        else {
	                            pw.println(ex.getMessage());
	                        }
	                    }
	                    else if (ex instanceof RhinoException) {
	                        // Reprints the command with a caret under the failing column: a column
	                        // of 5 gives four spaces and then "^". The caret and column lines
	                        // appear only when Rhino reports a positive column.
	                        int colNum = ((RhinoException) ex).columnNumber();
	                        pw.println(Messages.getText("TXT_0114"));
	                        pw.println(Messages.getText("MRI_ERR_DETAILS"));
	                        if (colNum > 0) {
	                            pw.println(command);
	                            for (int col = 1; col < colNum; col++)
	                                pw.print(" ");
	                            pw.println("^");
	                        }
	
	                        pw.println(Messages.getText("MRI_ERR_DETAILS2", ((RhinoException) ex).details()));
	                        if (colNum > 0)
	                            pw.println(Messages.getText("MRI_COL_NUM", colNum));
	                        pw.println("");
	                    }
	                    else {
	                        pw.println(Messages.getText("MRI_ERR_DETAILS2", ex.getMessage()));
	                    }
	
	                    // Any failed line marks the whole session as failed; later successful
	                    // lines do not reset the code.
	                    returnCode = COMMAND_FAILED;
	                    NoSQLLogger.logThrowable(logger__, ex);
	
	                    // Malformed input ends the session.
	                    try {
	                        // Undecodable input bytes end the session instead of skipping the
	                        // line.
	                        if (ex instanceof MalformedInputException) {
	                            System.out.println(Messages.getText("TXT_0114"));
	                            break;
	                        }
	                    }
	                    catch (Throwable t1) {
	                        t1.printStackTrace(System.out);
	                    }
	
	                    // In debug mode, prints the full trace, then the message of the deepest
	                    // cause, then, when that root is an SQLException, each chained next
	                    // exception.
	                    if (cmdLine.debug_) {
	                        ex.printStackTrace(System.out);
	
	                        // Print out the chain of causes.
	                        Throwable cause = ex.getCause();
	                        while (cause != null) {
	                            ex = cause;
	                            cause = ex.getCause();
	                        }
	
	                        System.out.println(ex.getMessage());
	
	                        // Handle SQL Exceptions
	                        if (ex instanceof SQLException)
	                            while (null != (ex = ((SQLException) ex).getNextException()))
	                                System.out.println(ex.getMessage());
	                    }
	                    if (cr == null)
	                        System.out.print("nosql>");
	                    // Drops the partial command so the next line starts fresh.
	                    command = "";
	                }
	            }
		        	}
	                finally {
	                    // Rolls back uncommitted work before closing. This runs when the loop
	                    // breaks on exit, end of input or malformed input, and when a one-shot
	                    // enable, disable or migrate returns.
	                    con.rollback();
	                    con.close();
	                }
        	}
        	finally {  
				// Restore to the original stream
                System.setOut(backup);
				System.setErr(errbackup);

		        // This finally runs before the outer catch, so the catch already sees
		        // CONNECT_FAILED when no connection was ever assigned.
		        if (con == null)
		            returnCode = CONNECT_FAILED;

		        // Pairs with Context.enter above; it must run even when setup failed.
		        Context.exit();
        	}
        } catch ( Exception ex ) {
            // A connect failure gets the fixed TXT_0151 text; any other failure prints the
            // exception's own message.
            if (returnCode == CONNECT_FAILED) {
            	pw.print("nosql> ");
                pw.println(Messages.getText("TXT_0151"));
            }
            else
                pw.println(ex.getMessage());
            NoSQLLogger.logThrowable(logger__, ex);
        }

        return returnCode;
    }

    /**
     * printResult
     * 
     * Function to take in a result object and handle the printing of that object
     * depending on type.
     * 
     * @param result
     */
    public void printResult(Object result) {
        if (result == null)
            return;

        // Cursors are drained here, and the row count and elapsed time are printed at the end.
        if (result instanceof JSCursor) {
            try {
                DBCursor cursor = ((JSCursor) result).cursor_;
                BasicDBObject obj;

                // Timing starts here, so it covers fetching and printing the rows rather than any
                // work done before the cursor was returned.
                long startTime = System.currentTimeMillis();
                int i = 0;
                while (cursor.hasNext()) {
                    i++;
                    obj = (BasicDBObject) cursor.next();
                    // With output off, rows are still fetched and counted, so the summary line
                    // keeps the true row count.
                    if (output_) {
						// Prompts go to System.out and content goes to pw_. They interleave only
						// when pw_ wraps System.out; with another writer, the prompts stay on the
						// console.
						System.out.print("nosql>");
                        pw_.println(Messages.getText("MRI_ROW", i));
                                            
                        if (obj != null) {
							System.out.print("nosql> ");
	                        pw_.println(obj.toPrettyString(""));
						}
                        else
                            pw_.println((String) null);

                        if (logger__.isLoggable(Level.FINEST))
                            logger__.log(Level.FINEST, "Row " + i + ":" + (obj != null ? obj.toPrettyString(" ") : null));
                    }
                }

                // Close the cursor
                cursor.close();

                // The cursor is closed only after iteration completes normally. For example, 3
                // rows taking 12 ms gives TXT_1206 with 3 and 12.
                long totalTime = System.currentTimeMillis() - startTime;
                if (i == 1) {
                	System.out.print("nosql>");
                    pw_.println(Messages.getText("TXT_1206", i, totalTime));
                    if (logger__.isLoggable(Level.FINEST))
                        logger__.log(Level.FINEST, i + " row returned in " + totalTime + " milliseconds.");
                }
                else {
                	System.out.print("nosql>");
                    pw_.println(Messages.getText("TXT_1206", i, totalTime));
                    if (logger__.isLoggable(Level.FINEST))
                        logger__.log(Level.FINEST, i + " row returned in " + totalTime + " milliseconds.");
                }
            }
            catch (DBException ex) {
                // Connection errors -4499/-4470 are rethrown so that executeCmdLine
                // can reconnect.
                if (ex.getMessage().contains("-4499") || ex.getMessage().contains("-4470"))
                    throw ex;

                // SQLState 42704 adds TXT_1161 before the general error text, which is still
                // printed below.
                String sqlState = ex.getSQLState();
                if ("42704".equals(sqlState)) {
                	System.out.print("nosql>");
                    pw_.println(Messages.getText("TXT_1161"));
                    if (logger__.isLoggable(Level.FINEST))
                        logger__.log(Level.FINEST, "Collection does not exist.");
                }

                Throwable t = ex.getCause();

                NoSQLLogger.logThrowable(logger__, ex);

                // A wrapped SQLException shows the driver's own message; otherwise the
                // DBException's message is shown.
                if (t instanceof SQLException) {
                    String msg = ((SQLException) t).getMessage();
					System.out.print("nosql>");
                    pw_.println(msg);
                }
                else {
                	System.out.print("nosql>");
                    pw_.println(ex.getMessage());
                }

                if (debug_)
                    ex.printStackTrace(System.out);
            }
        }
        else if (result instanceof BasicDBObject) {
            // Single documents are printed with two-space indentation.
            pw_.println(((BasicDBObject) result).toPrettyString("  "));
            if (logger__.isLoggable(Level.FINEST))
                logger__.log(Level.FINEST, ((BasicDBObject) result).toPrettyString("  "));
        }
        else {
            // Plain values and the db object print through toString. Anything else prints
            // TXT_1011, with its toString logged only at FINEST.
            if (result instanceof String || result instanceof Number || result instanceof Boolean || result instanceof JSDB) {
                pw_.println(result.toString());
            }
            else {
                pw_.println(Messages.getText("TXT_1011"));
                if (logger__.isLoggable(Level.FINEST))
                    logger__.log(Level.FINEST, result.toString());
            }
        }
    }

    /**
     * Wrapping the text in brackets lets comma-separated values parse as one JSON array: `1, "a"`
     * becomes `[1, "a"]`, a list of two. The cast assumes the parsed result is a list.
     */
    static BasicDBList parseCommand(String command) {
        return (BasicDBList) JSONUtil.jsonToDbObject("[" + command + "]");
    }

    /**
     * Opens a new connection on each call, which the caller must close. The session uses one, and
     * enable, disable, migrate, checkIsEnabled and showAllSchemas each open and close their own.
     * The DB2 driver class is loaded first; if it is missing, TXT_0153 is printed and the
     * exception propagates.
     */
    public static Connection getFreshConnection() throws Exception {
        if (getStringOption(optKey.url) == null) {
			System.out.println(Messages.getText("TXT_0151", 1));
			throw new DBException(Messages.getText("TXT_0151", 1));
        }
        else {
            try {
                Class.forName("com.ibm.db2.jcc.DB2Driver");
            }
            catch (ClassNotFoundException e) {
				System.out.println(Messages.getText("TXT_0153"));
                NoSQLLogger.logThrowable(logger__, e);
                throw e;
            }
		}

        // Without both a user and a password, only the URL is passed, which serves connections
        // that need no credentials.
        if (getStringOption(optKey.user) == null || getStringOption(optKey.password) == null)
            return DriverManager.getConnection(getStringOption(optKey.url));

        return DriverManager.getConnection(getStringOption(optKey.url), getStringOption(optKey.user), getStringOption(optKey.password));
    }
    
    private Connection getConnection() {
    	return con_;
    }

    /**
     * con must not be null. Reading its metadata may throw SQLException, and featureSet_ is
     * rebuilt on every reconnect.
     */
    private void setConnection(Connection con) throws SQLException {  
    	con_ = con;
    	featureSet_ = new FeatureSet(new ProductLevel(con.getMetaData()));
    }

    private void setPrintWriter(PrintWriter pw) {
        pw_ = pw;
    }

    /**
     * Rhino class name reported for the global scope object.
     */
    public String getClassName() {
        return "global";
    }

    /**
     * Script function ObjectId(id), registered by name in executeCmdLine.
     */
    public JSObjectId ObjectId(String id) {
        return new JSObjectId(id);
    }

    /**
     * Only raises exit_; the loop ends the process after the current line's evaluation returns.
     */
    public String exit() {
    	exit_ = true;
        return "";
    }

    /**
     * Same as exit(): the loop checks exit_ after evaluation.
     */
    public String quit() {
    	exit_ = true;
        return "";
    }

    /**
     * Switches both this shell's stack-trace printing and the shared Debug state.
     */
    public String debug(boolean on) {
    	debug_ = on;
        if (on) {
            System.out.println(Messages.getText("MRI_DEBUG_MODE_ON"));
            Debug.on();
        }
        else {
            System.out.println(Messages.getText("MRI_DEBUG_MODE_OFF"));
            Debug.off();
        }

        return "";
    }

    /**
     * Controls whether printResult prints each cursor row; the row-count summary is printed either
     * way.
     */
    public String output(boolean on) {
    	output_ = on;
        if (on) {
            pw_.println(Messages.getText("MRI_PRINT_OUTPUT_YES"));
        }
        else {
            pw_.println(Messages.getText("MRI_PRINT_OUTPUT_NO"));
        }

        return "";
    }

    /**
     * Called from script, missing arguments arrive as the string "undefined", which Rhino produces
     * when converting undefined to String; HelpAction passes null. Either way the general listing
     * results. The checks run in order: message ids, general commands with no directory, the three
     * help tables, an unknown directory, a directory name given as the command, and finally an
     * unknown command.
     */
    public String help(String directory, String command) {
        if (command == null || command.equals("") || command.equals("undefined")) {
            pw_.println(Messages.getText("USE_EXAMPLE_CMDS"));
            pw_.print("db.friends.insert({name:\"Joe\", age:5})       ");
            pw_.println(Messages.getText("USE_INSERT_COLLECTION", "friends"));
            pw_.print("db.friends.remove()                   ");
            pw_.println(Messages.getText("USE_DELETE_ROWS_COLLECTION", "friends"));
            pw_.print("db.friends.find({name:\"Joe\"})                ");
            pw_.println(Messages.getText("USE_FIND_FRIENDS_WHERE", "Joe"));
            pw_.print("db.friends.find({age:{$gt:5}})       ");
            pw_.println(Messages.getText("USE_FIND_FRIENDS_AGE_GT", Integer.valueOf(5)));
            pw_.print("db.friends.find().sort({name:1})                      ");
            pw_.println(Messages.getText("USE_ORDER_BY_NAME_ASC"));
            pw_.print("db.friends.find().sort({name:-1}).limit(5)            ");
            pw_.println(Messages.getText("USE_ORDER_BY_NAME_DESC_TOP_ROWS", Integer.valueOf(5)));
            pw_.print("db.friends.find().sort({name:-1}).limit(5).skip(10)   ");
            pw_.println(Messages.getText("USE_ORDER_BY_NAME_DESC_TOP_ROWS_SKIP", Integer.valueOf(5), Integer.valueOf(10)));
            pw_.print("db.friends.importFile(\"C:\\\\myfriends.js\")         ");
            pw_.println(Messages.getText("USE_BULK_IMPORT"));
            pw_.print("db.friends.ensureIndex({age:[1,\"$number\"]})                       ");
            pw_.println(Messages.getText("USE_CREATE_IDX"));
            pw_.print("db.createCollection(\"timeTravel\",{systemTime:[\"sys_start\",\"sys_end\"],businessTime:[\"bus_start\",\"bus_end\"]})  ");
            pw_.println(Messages.getText("USE_CREATE_COLLECTION_TIME_SERIES"));
            pw_.print("db.createCollection(\"timeTravel\",{systemTime:\"sys\",businessTime:\"bus\"})                                      ");
            pw_.println(Messages.getText("USE_CREATE_COLLECTION_TIME_SERIES"));
            pw_.print("quit    ");
            pw_.println(Messages.getText("USE_EXIT_SHELL"));
            printCommandList();
        }
        else {
        	// Upper-casing makes message ids case-insensitive. Anything containing CDJ goes to
        	// printMessageHelp, and an id without the SN part gets TXT_9902 there.
        	String cmdup = command.toUpperCase();
        	if (cmdup.contains("CDJSN"))
            {
            	printMessageHelp(pw_, cmdup);
            }
            else if (cmdup.contains("CDJ"))
            {
            	printMessageHelp(pw_, cmdup);
            }
            else if (directory == null && functionHandler_.getFunctionActions().containsKey(command)) {
            	FunctionAction generalCommand = functionHandler_.getFunctionActions().get(command);
            	generalCommand.help();
            }
            else if (jsDBHelpDirectory_.containsKey(command) && directory != null && directory.equalsIgnoreCase("db")) {
            	FunctionAction dbCommand = jsDBHelpDirectory_.get(command);
	            dbCommand.help();
            }
            else if (jsCollectionHelpDirectory_.containsKey(command) && directory != null && directory.equalsIgnoreCase("collection")) {
            	FunctionAction colCommand = jsCollectionHelpDirectory_.get(command);
            	colCommand.help();
            }
            else if (jsCursorHelpDirectory_.containsKey(command) && directory != null && directory.equalsIgnoreCase("cursor")) {
            	FunctionAction cursorCommand = jsCursorHelpDirectory_.get(command);
            	cursorCommand.help();
            }
            else if (directory != null && !directory.equalsIgnoreCase("cursor") && !directory.equalsIgnoreCase("collection") && !directory.equalsIgnoreCase("db")) {
            	pw_.println(Messages.getText("TXT_1011"));
            	printCommandList();
            }
            else if (command != null && (command.equalsIgnoreCase("cursor") || command.equalsIgnoreCase("collection") || command.equalsIgnoreCase("db"))) {
            	printCommandList();
            }
            else {
                pw_.println(Messages.getText("TXT_1011", command));
                printCommandList();
            }
        }

        return "";
    }

    /**
     * Prints the TXT_ text for a CDJSN message id and then any EXT_ lines that belong to it; an id
     * that cannot be found prints TXT_9902 with the original input.
     */
    private void printMessageHelp(PrintWriter pw_, String cmd) {
        // Message ids look like CDJSN<number>, optionally followed by a letter
        String msgid = cmd;
		int pos = msgid.indexOf("CDJSN");
		if (pos < 0) {
			pw_.println(Messages.getText("TXT_9902", cmd));
			return;
		}
        // Keeps only the text after CDJSN, for example "0151E" from "CDJSN0151E".
        msgid = msgid.substring(pos + ("CDJSN").length());
        // A trailing character that is not a digit fails the parse and is removed, so "0151E"
        // becomes "0151"; a trailing digit is kept.
        String lastpos = msgid.substring(msgid.length()-1);
        try {
		   Integer num = new Integer(lastpos);
		   if (num.intValue() < 0 || num.intValue() > 9)
		      msgid = msgid.substring(0, msgid.length()-1);
        }
        catch (Exception ex) {
           msgid = msgid.substring(0, msgid.length()-1);
		}
		// Normalizes to four digits. Longer ids lose leading zeros down to four ("00151" becomes
		// "0151"), while shorter ids are padded ("12" becomes "0012"). A longer id without leading
		// zeros keeps its length.
		if (msgid.length() > 4) {
		   while (msgid.length() > 4 && msgid.startsWith("0")) {
	  	             msgid = msgid.substring(1);
		   }
		        }
		else {
		  while (msgid.length() < 4) {
		             msgid = "0" + msgid;
		  }                                                                                    
		}
		// A lookup that comes back equal to its own key is treated as a missing message.
		if (Messages.getText("TXT_"+msgid).equalsIgnoreCase("TXT_"+msgid)) {
			pw_.println(Messages.getText("TXT_9902", cmd));
			return;
		}
		pw_.println(Messages.getText("TXT_"+msgid));
	    // Extended lines are EXT_<id>0, EXT_<id>1 and so on, printed until the first missing
	    // index.
	    int i = 0;
		while (true) {
		if (Messages.getText("EXT_"+msgid+i).equalsIgnoreCase("EXT_"+msgid+i)) {
			break;
		}
		pw_.println(Messages.getText("EXT_"+msgid+i));
		i++;
        }
		return;
	}


	/**
	 * newhelp is true, so this prints the fixed layout from printHelp and returns.
	 */
	private void printCommandList() {
        boolean newhelp = true;
        if (newhelp) {
            printHelp();
            return;
        }
        pw_.println(Messages.getText("USE_METHOD_DETAILS"));
        pw_.println(Messages.getText("USE_LIST_OF_CMDS"));
        pw_.println();
        pw_.println("   " + Messages.getText("USE_DB_CMDS"));
        for (String key : jsDBHelpDirectory_.keySet())
            pw_.println("       " + key);

        pw_.println("   " + Messages.getText("USE_COLLECTIONS_METHODS"));
        for (String key : jsCollectionHelpDirectory_.keySet())
            pw_.println("       " + key);

        pw_.println("   " + Messages.getText("USE_CURSOR_METHODS"));
        for (String key : jsCursorHelpDirectory_.keySet())
            pw_.println("       " + key);
    }

    /**
     * The command names are hard-coded, so adding a script method also means updating this layout
     * by hand.
     */
    private void printHelp() {
        pw_.println("\n" + Messages.getText("USE_LIST_OF_CMDS"));

        pw_.println(" " + Messages.getText("USE_GENERAL_CMDS"));
        pw_.println("    debug                 disable              enable");
        pw_.println("    help                  use                  show");
        pw_.println("    migrate");
        pw_.println("");
        pw_.println("    " + Messages.getText("USE_USAGE_PARAM", "<method>"));
        pw_.println("");

        pw_.println(" " + Messages.getText("USE_DB_CMDS2"));
        pw_.println("    createCollection      dropAllCollections   dropDatabase");
        pw_.println("    getCollectionNames    getIndexes           help");
        pw_.println("    sqlQuery              sqlUpdate            stats");
        pw_.println("    timeTravel");
        pw_.println("");
        pw_.println("    " + Messages.getText("USE_USAGE_PARAM", "db.<method> "));
        pw_.println("");

        // The collection section is shared with printCollectionHelp; an empty name selects the
        // generic usage line.
        printCollectionHelp(pw_, "");

        pw_.println(" " + Messages.getText("USE_CURSOR_CMDS"));
        pw_.println("    batchSize             help                 lazyFetch");
        pw_.println("    limit                 size                 skip");
        pw_.println("    sort");
        pw_.println("");

        pw_.println("    " + Messages.getText("USE_USAGE_PARAM", "db.collection.find().<method> "));
        pw_.println("");
    }

    /**
     * A null or empty name uses the placeholder "collection" and the USE_USAGE_DB line. A real
     * name is substituted twice into the USE_USAGE_COLLECTION line.
     */
    static void printCollectionHelp(PrintWriter pw, String collname) {
        boolean forCollection = true;
        if (collname == null || collname.length() == 0) {
            collname = "collection";
            forCollection = false;
        }

        pw.println(" " + Messages.getText("USE_COLLECTION_CMDS"));
        pw.println("    aggregate             count                createIndex");
        pw.println("    distinct              drop                 dropIndex");
        pw.println("    ensureIndex           exportFile           find");
        pw.println("    findAndModify         findOne              getIndexes ");
        pw.println("    help                  group                importFile ");
        pw.println("    insert                markType             remove");
        pw.println("    rename                sampleSchema         save");
        pw.println("    stats                 update");
        pw.println("");
        if (forCollection)
            pw.println("    " + Messages.getText("USE_USAGE_COLLECTION", collname, collname));
        else
            pw.println("    " + Messages.getText("USE_USAGE_DB", collname));
        pw.println("");
    }

    /**
     * Drops the feature's database objects. "true" runs the drop script, "false" only prints its
     * statements, and any other text prints usage. Results go to pw_, and "" is returned for the
     * script result.
     */
    public String disable(String disableVal) throws Exception {
        Connection con = null;
        Statement stmt = null;
        
      	// Server type 1 is refused unless nosql.allowEnableOverride is set.
      	if (this.featureSet_.productLevel_.serverType_ == 1 && !bAllowEnableOverride__) 
            throw new UnsupportedOperationException(Messages.getText("TXT_0103", "disable"));		 //**not support
        
        if (disableVal != null) {
            if (!disableVal.equals("")) {
                try {
                    // The script is loaded before connecting; an IOException from loading is
                    // reported by the outer catch without opening a connection.
                    List<String> sql = Util.loadSqlFromResource(Util.class, getDisableScriptName(),
                    												getScriptStmtSeparator(), "--"); 

                    try {
                        con = getFreshConnection();
                        // With autocommit off, the whole script is one transaction: it is
                        // committed after the last statement or rolled back in the handler below.
                        con.setAutoCommit(false);

                        stmt = con.createStatement();
                        
                        // The value picks the mode. An unknown value returns early, and the
                        // finally below still closes the statement and connection.
                        if (disableVal.equalsIgnoreCase("false"))
                            pw_.println(Messages.getText("MRI_PRINT_SQL"));
                        else if (disableVal.equalsIgnoreCase("true"))
                            pw_.println(Messages.getText("MRI_EXEC_SQL"));
                        else {
                            pw_.println(Messages.getText("TXT_1154", "disable"));
                            return "";
                        }

                        for (String s : sql) {
                            if (disableVal.equalsIgnoreCase("false"))
                                pw_.println(s + ";");
                            else {
                                try {
                                    Debug.out.println(s);
                                    stmt.executeUpdate(s);
                                }
                                catch (SQLException ex) {
                                    // Error codes -204 and -458 are reported and skipped
                                    if (ex.getErrorCode() == -204 || ex.getErrorCode() == -458) {
                                        pw_.println(Messages.getText("TXT_1159"));
                                        pw_.println(s);
                                    }
                                    else {
                                        // Any other error code prints the statement and code and
                                        // is rethrown. The handler below then rolls back every
                                        // statement already run.
                                        pw_.println(s);
                                        pw_.println(Messages.getText("MRI_ERRCODE", ex.getErrorCode()));
                                        NoSQLLogger.logThrowable(logger__, ex);
                                        throw ex;
                                    }
                                }
                            }
                        }

                        // Reached only when every statement either ran or was one of the skipped
                        // error codes.
                        con.commit();

                        if (disableVal.equalsIgnoreCase("true"))
                            pw_.println(Messages.getText("TXT_1210"));
                        // Marks the shell disabled, so the loop stops evaluating general script
                        // lines.
                        if (disableVal.equalsIgnoreCase("true")) // Disabling is successfull, set the option.
                            setOption(optKey.disable, "true");
                    }
                    catch (SQLException ex) {
                        // Failures are reported and rolled back here but not rethrown, so the
                        // caller still receives "".
                        pw_.println(ex.getMessage());
                        NoSQLLogger.logThrowable(logger__, ex);
                        if (stmt != null) stmt.close();
                        pw_.println(Messages.getText("TXT_1157"));
                        if (con != null)
                            con.rollback();
                    }
                    finally {
                        DBData.close(stmt);
                        DBData.close(con);
                    }
                }
                catch (IOException ex) {
                    pw_.println(ex.getMessage());
                    NoSQLLogger.logThrowable(logger__, ex);
                }
                // Placed after both handlers, so a "true" run reaching here marks the shell
                // disabled even when the script stopped part way.
                if (disableVal.equalsIgnoreCase("true")) // Mark the feature as disabled.
                    setOption(optKey.disable, "true");
            }
            else
                pw_.println(Messages.getText("TXT_1154", "disable"));
        }
        else
            pw_.println(Messages.getText("TXT_1154", "disable"));
        return "";
    }


	/**
	 * Statement separator passed when splitting the setup and drop scripts; both server types use
	 * "@".
	 */
	private String getScriptStmtSeparator() {
		if (featureSet_.productLevel_.serverType_ == 1) return "@";
		    return "@";
	}
	
	/**
	 * Server type 1 loads the ZOS script and every other type the LUW one, both as resources next
	 * to Util.
	 */
	private String getEnableScriptName() {
		if (featureSet_.productLevel_.serverType_ == 1) return "setupZOS.sql";
		    return "setupLUW.sql";
	}

	/**
	 * Drop script counterpart of getEnableScriptName, chosen by the same server-type test.
	 */
	private String getDisableScriptName() {
		if (featureSet_.productLevel_.serverType_ == 1) return "dropZOS.sql";
		    return "dropLUW.sql";
	}


	/**
	 * Creates the feature's database objects with the setup script. It uses the same modes and the
	 * same single transaction as disable.
	 */
	public String enable(String enableVal) throws Exception {
        Connection con = null;
        Statement stmt = null;
        
       	if (this.featureSet_.productLevel_.serverType_ == 1 && !bAllowEnableOverride__) 
            throw new UnsupportedOperationException(Messages.getText("TXT_0103", "enable"));		 //**not support

        if (enableVal != null) {
            if (!enableVal.equals("")) {
                try {   

                    List<String> sql = Util.loadSqlFromResource(Util.class, getEnableScriptName(),
                    												getScriptStmtSeparator(), "--"); 

                    try {
                        con = getFreshConnection();
                        con.setAutoCommit(false);

                        stmt = con.createStatement();

                        if (enableVal.equalsIgnoreCase("false"))
                            pw_.println(Messages.getText("MRI_PRINT_SQL"));
                        else if (enableVal.equalsIgnoreCase("true"))
                            pw_.println(Messages.getText("MRI_EXEC_SQL"));
                        else {
                            pw_.println(Messages.getText("TXT_1154", "enable"));
                            return "";
                        }

                        for (String s : sql) {
                            if (enableVal.equalsIgnoreCase("false"))
                                pw_.println(s + ";");
                            else {
                                try {
                                    Debug.out.println(s);
                                    stmt.executeUpdate(s);
                                }
                                catch (SQLException ex) {
                                    // Statements failing with -601 are skipped. Text of more than
                                    // 49 characters is cut to its first 48 plus "..." (a
                                    // 60-character statement shows 48), while shorter text is
                                    // shown whole.
                                    if (ex.getErrorCode() == -601) {
                                        if (s.length() > 49) pw_.println(Messages.getText("TXT_1158", s.substring(0, 48) + "..."));
                                        else pw_.println(Messages.getText("TXT_1158", s));
                                    }
                                    else {
                                        // Other codes print the statement and code, then rethrow
                                        // so that the handler below rolls back the whole script.
                                        pw_.println(s);
                                        pw_.println(Messages.getText("MRI_ERRCODE", ex.getErrorCode()));
                                        NoSQLLogger.logThrowable(logger__, ex);
                                        throw ex;
                                    }
                                }
                            }
                        }

                        // Commits only after every statement ran or was skipped as -601.
                        con.commit();
                        if (enableVal.equalsIgnoreCase("true"))
                            pw_.println(Messages.getText("TXT_1209"));
                    }
                    catch (SQLException ex) {
                        pw_.println(ex.getMessage());
                        NoSQLLogger.logThrowable(logger__, ex);
                        if (stmt != null)
                            stmt.close();
                        // Rollback and TXT_1156 apply only if a connection was opened before the
                        // failure.
                        if (con != null) {
                            pw_.println(Messages.getText("TXT_1156"));
                            con.rollback();
                        }
                    }
                    finally {														
                        DBData.close(stmt);
                        DBData.close(con);
                    }
                    // Clears the disabled flag so the loop evaluates every line again. Since it
                    // follows the SQLException handler, it also runs when that handler caught a
                    // failure.
                    if (enableVal.equalsIgnoreCase("true")) // Mark the feature as enabled.
                        setOption(optKey.disable, "false"); 
                }
                catch (IOException ex) {
                    pw_.println(ex.getMessage());
                    NoSQLLogger.logThrowable(logger__, ex);
                }
            }
            else
                pw_.println(Messages.getText("TXT_1154", "enable"));
        }
        else
            pw_.println(Messages.getText("TXT_1154", "enable"));

        return "";
    }

    /**
     * Upgrades an existing installation in two independent steps: the index-table alteration and,
     * on non-type-1 servers, the register routines. Each step can print its SQL ("false") or run
     * it.
     */
    public String migrate(String enableVal) throws Exception {
        Connection con = null;
        Statement stmt = null;
        boolean migration = false;
        
       	if (this.featureSet_.productLevel_.serverType_ == 1 && !bAllowEnableOverride__) 
            throw new UnsupportedOperationException(Messages.getText("TXT_0103", "migrate"));		 //**not support

        if (enableVal != null) {
            if (!enableVal.equals("")) {
                try {
                    try {
                        con = getFreshConnection();
                        stmt = con.createStatement();
                        // The three statements are fixed and run in this order: add the OPTIONS
                        // column, widen COLNAME, then reorganize the table through ADMIN_CMD.
                        String alterSql1 = "ALTER TABLE SYSTOOLS.SYSJSON_INDEX ADD OPTIONS VARCHAR (2048)";
                        String alterSql2 = "ALTER TABLE SYSTOOLS.SYSJSON_INDEX ALTER COLNAME SET DATA TYPE VARCHAR(128)";
                        String reorgSql = "CALL SYSPROC.ADMIN_CMD ('REORG TABLE SYSTOOLS.SYSJSON_INDEX')";  
                        String createJSONRegAndDeReg = null;
                        
                        // The column count of the index table decides if the first migration step
                        // is needed. Only a 12-column table (without OPTIONS) is altered, so running
                        // migrate twice leaves an already altered table alone.
                        ResultSet rs = stmt.executeQuery("SELECT * from SYSTOOLS.SYSJSON_INDEX");
                        ResultSetMetaData rsmd = rs.getMetaData();
                        int n = rsmd.getColumnCount();
                        // The probe result is closed before autocommit is switched off for the
                        // alteration transaction.
                        rs.close();

                        con.setAutoCommit(false);
                        								//migration only works when SYSJSON_INDEX has 12 columns
                        if ( n == 12 ){		
                            //migrate 	                
                            if (enableVal.equalsIgnoreCase("false"))
                                pw_.println(Messages.getText("MRI_PRINT_SQL"));
                            else if (enableVal.equalsIgnoreCase("true"))
                                pw_.println(Messages.getText("MRI_EXEC_SQL"));
                            else {
                                pw_.println(Messages.getText("TXT_1154", "migrate"));
                                return "";
                            }

                            // "false" prints the three statements, each followed by a semicolon.
                            if (enableVal.equalsIgnoreCase("false")){
                                pw_.println(alterSql1 + ";");
                                pw_.println(alterSql2 + ";");
                                pw_.println(reorgSql + ";");                            
                            }
                            else {
                                try {
                                    Debug.out.println(alterSql1);
                                    stmt.executeUpdate(alterSql1);
                                }
                                catch (SQLException ex) {
                                    // Each statement's failure prints it with its error code and
                                    // rethrows, so the handler below rolls back the alteration.
                                    pw_.println(alterSql1);
                                    pw_.println(Messages.getText("MRI_ERRCODE", ex.getErrorCode()));
                                    NoSQLLogger.logThrowable(logger__, ex);
                                    throw ex;
                                }

                            	try {
                                    Debug.out.println(alterSql2);
                                    stmt.executeUpdate(alterSql2);                                
                                    }
                                catch (SQLException ex) {
                                    pw_.println(alterSql2);
                                    pw_.println(Messages.getText("MRI_ERRCODE", ex.getErrorCode()));
                                    NoSQLLogger.logThrowable(logger__, ex);
                                    throw ex;
                                }
                                
                                try {
                                    Debug.out.println(reorgSql);
                                    stmt.executeUpdate(reorgSql);
                                    // migration becomes true in this step only after the
                                    // reorganization ran.
                                    migration = true;
                                }
                                catch (SQLException ex) {
                                    pw_.println(reorgSql);
                                    pw_.println(Messages.getText("MRI_ERRCODE", ex.getErrorCode()));
                                    NoSQLLogger.logThrowable(logger__, ex);
                                    throw ex;
                                }                        	
                                
                            }
                        con.commit();
                        }
                        
                        //create JSONRegister and JSONDeRegister for LUW if it does not exist in SYSTOOLS
                        if (featureSet_.productLevel_.serverType_ != 1){
                       		// Counts SYSTOOLS routines named JSON_REGISTER in the catalog; a count
                       		// of zero triggers the register script. The commit ends the read
                       		// before any DDL runs.
                       		ResultSet rs2 = stmt.executeQuery("SELECT COUNT(*) from SYSCAT.ROUTINES WHERE ROUTINESCHEMA = 'SYSTOOLS' AND ROUTINENAME = 'JSON_REGISTER'");
                       		rs2.next();
                       		int numSP = rs2.getInt(1);
                       		rs2.close();
                       		con.commit();


                        	if (numSP == 0){
                        		List<String> sql = Util.loadSqlFromResource(Util.class, "createRegAndDeRegLUW.sql", "@","--");

                                for (String s : sql) {
                                    // In this step only "false" means print; every other value
                                    // runs the statement.
                                    if (enableVal.equalsIgnoreCase("false")) {
                                        pw_.println(s + ";");
                                        continue;
                                    }
                                    try {
                                        Debug.out.println(s);
                                        stmt.executeUpdate(s);
                                    }
                                    catch (SQLException ex) {
                                        if (ex.getErrorCode() == -601) {
                                            if (s.length() > 49) pw_.println(Messages.getText("TXT_1158", s.substring(0, 48) + "..."));
                                            else pw_.println(Messages.getText("TXT_1158", s));
                                        }
                                        else {
                                            pw_.println(s);
                                            pw_.println(Messages.getText("MRI_ERRCODE", ex.getErrorCode()));
                                            NoSQLLogger.logThrowable(logger__, ex);
                                            throw ex;
                                        }
                                    }
                                }
                                // Set in print mode too. With 12 columns, "false" and the routine
                                // already present, migration stays false, so TXT_1218 follows the
                                // three printed statements.
                                migration = true;
                        	}         
                        con.commit(); 
                        }

                        // TXT_1217 needs something done in "true" mode. If nothing applied,
                        // TXT_1218 is printed in either mode.
                        if (migration) { 
                        	if (enableVal.equalsIgnoreCase("true")) pw_.println(Messages.getText("TXT_1217"));
                        }
                        else pw_.println(Messages.getText("TXT_1218"));
                        
                    }
                    catch (SQLException ex) {
                        // Any SQL failure in either step is reported with TXT_1163 and rolled
                        // back, and the method still returns "".
                        pw_.println(ex.getMessage());
                        NoSQLLogger.logThrowable(logger__, ex);
                        if (stmt != null)
                            stmt.close();
                        if (con != null) {
                            pw_.println(Messages.getText("TXT_1163"));
                            con.rollback();
                        }
                    }
                    finally {
                        DBData.close(stmt);
                        DBData.close(con);
                    }
                }
                catch (IOException ex) {
                    pw_.println(ex.getMessage());
                    NoSQLLogger.logThrowable(logger__, ex);
                }
            }
            else
                pw_.println(Messages.getText("TXT_1154", "migrate"));
        }
        else
            pw_.println(Messages.getText("TXT_1154", "migrate"));

        return "";
    }
    
    /**
     * Decides the "disable" option with two probes on fresh connections: the index table must be
     * readable, and the JSON_BINARY function must be callable. Results are printed to pw_ followed
     * by a prompt.
     */
    private void checkIsEnabled() throws Exception {
	Connection con = null;
	Statement stmt = null;

	try {
	    // First probe: the index table must exist and be readable.
	    con = getFreshConnection();
	    con.setAutoCommit(false);
	    stmt = con.createStatement();
	    String sql = "SELECT * FROM SYSTOOLS.SYSJSON_INDEX";
	    stmt.execute(sql);
	    con.commit();
	}
	catch (SQLException ex) {
	    // Any failure marks the shell disabled before the error is classified.
	    setOption(optKey.disable, "true");
	    int reason = 0;
	    // Error code -204: the index table is undefined
	    if (ex.getErrorCode() == -204) {
		// Reason 2 is printed, and the early return skips the second probe, leaving the flag at
		// "true".
		reason = 2;
		pw_.println(Messages.getText("TXT_1155", reason, ex.getErrorCode()));
		pw_.print("nosql>");
		Debug.out.println(ex);
		if (con != null)
		    con.rollback();
		return;  
	    }
	    else if (ex.getErrorCode() == -4499){
		    // Indicate to the upper layer that this is a disconnect-reason
		    throw new DBException(Messages.getText("TXT_0151", 6));
		  }
	    else {
		// Codes other than -204 and -4499 are thrown with reason 10, after the finally closes the
		// probe connection.
		throw new DBException(Messages.getText("TXT_1155", 10, ex.getErrorCode()));
	    }
	}
	finally {
	    if (stmt != null)
		DBData.close(stmt);
	    if (con != null)
		DBData.close(con);
	}
	
	// Check that the enabled functions can be called
	try {
	    // Second probe: calls SYSTOOLS.JSON_BINARY on an empty blob through SYSIBM.SYSDUMMY1, then
	    // rolls back.
	    con = getFreshConnection();
	    con.setAutoCommit(false);
	    stmt = con.createStatement();
	    String sql = "SELECT SYSTOOLS.JSON_BINARY(BLOB(''),'myblob','2048') FROM SYSIBM.SYSDUMMY1";
	    stmt.execute(sql);
	    if (con != null)
		con.rollback();
	}
	catch (SQLException ex) {
	    setOption(optKey.disable, "true");
	    if (ex.getErrorCode() == -4499){
		throw new DBException(Messages.getText("TXT_0151", 6));
	    }
	    else {
		    // Indicate that there was a error in accessing the enabled functions
		    int reason = 3;
		    // Reason 3 reports that the function could not be called; unlike the disconnect case,
		    // it is not thrown.
		    pw_.println(Messages.getText("TXT_1155", reason, ex.getErrorCode()));
		    pw_.print("nosql>");
		    Debug.out.println(ex);
		    
		    if (con != null)
			con.rollback();
	    }
	}
	finally {
	    if (stmt != null)
		DBData.close(stmt);
	    if (con != null)
		DBData.close(con);
	}

	// Reached only when the first probe succeeded and no DBException was thrown. It sets the flag
	// that decides which lines the loop evaluates.
	setOption(optKey.disable, "false");
    }

    /**
     * A missing schema (SQLState containing 42704) yields null, and the caller retries on a later
     * line; any other DBException propagates.
     */
    private DB getDB(Connection con) {
        try {
        	return NoSQLClient.getDB(con);
        } catch (DBException e) {
        	if (!e.getSQLState().contains("42704"))
        		throw e;
            return null;
        }
    }

    /**
     * Lists schemas through its own connection, for example "SCHEMAS: \n[A, B]". Failures come
     * back as TXT_1160 text rather than being thrown.
     */
    private String showAllSchemas() {
        Connection con = null;
        Statement stmt = null;
        String schemas = "SCHEMAS: \n";
        ArrayList<String> schemaList = new ArrayList<String>();

        try {
            con = getFreshConnection();
            schemaList = DBData.getAllSchemas(con);
            schemas += schemaList.toString();
        }
        catch (Exception ex) {
            NoSQLLogger.logThrowable(logger__, ex);
            schemas = Messages.getText("TXT_1160", ex.getMessage());
            return schemas;
        }
        finally {
            // Closes the probe connection on both the success and the error path.
            DBData.close(stmt);
            DBData.close(con);
        }

        return schemas;
    }

    /**
     * Runs NoSQLLogger.PrintWriterCloser synchronously on the calling thread.
     */
    private static void closePrintWriters() {
    	new NoSQLLogger.PrintWriterCloser().run();
    }
    
    /**
     * Wraps closePrintWriters in a PrivilegedAction for use with AccessController.doPrivileged.
     */
    private static final PrivilegedAction<?> closePrintWritersPriv() {
        return new PrivilegedAction<Object>() {
            @Override
            public Object run() {
            	NoSqlCmdLine.closePrintWriters();
                return null;
            }
        };
    }

    /**
     * Clears every option so a second processCmdLineArgs call in the same JVM starts from an empty
     * table.
     */
    private static void resetOptions() throws NumberFormatException, PrivilegedActionException {
        opt__.clear();
    }

	/**
	 * Exposes the command table that the constructor filled.
	 */
	public FunctionHandler getFunctionHandler() {
		return functionHandler_;
	}
	
	/**
	 * Loads the switches into opt__ and validates them. Errors are printed to System.out and
	 * thrown as DBException. Defaults are filled for enable, disable and migrate, and tracing is
	 * configured at the end.
	 */
	public static void processCmdLineArgs(String[] args) throws Exception {
        resetOptions();
        // At least "--url <url>" is needed, so fewer than two words print usage and fail.
        if (args.length < 2) {
            System.out.println(Messages.getText("TXT_0113") + "\n " + Messages.getText("TXT_0151", 1) + " " + Messages.getText("USE_OPT_ARE") + "\n"
               + "--url <url> \n"
               + "   [--user <username>] \n"
               + "   [--password <password>] " + Messages.getText("USE_WILL_BE_PROMPTED") + "\n"
               + "   [--file <.js filename>] \n"
               + "   [--eval <javascript command>] \n"
               + "   [--quiet] \n"
               + "   [--enable <true|false>] \n"
               + "   [--traceFile <filename>] \n"
               + "   [--traceLevel <ALL|FINEST|FINER|FINE|CONFIG|INFO|WARNING|SEVERE|OFF>]. \n"
               + "Using --file and --eval are not permitted together. \n"
               + "For Type 2 Connections, you do not have to include --user or --password");
            throw new DBException(Messages.getText("TXT_0113"));
        }

        for (int i = 0; i < args.length; i++) {
            if ("--url".equals(args[i])) {
                // Every switch that takes a value rejects a missing value and a following word
                // that starts with "--", so "--url --user x" fails here.
                if (i == args.length - 1 || args[i + 1].startsWith("--")) {
                    System.out.println(Messages.getText("MRI_ENTER_URL"));
                    throw new DBException(Messages.getText("TXT_0151", 1));
                }
                setOption(optKey.url, args[i + 1]);
            }
            else if ("--user".equals(args[i])) {
                if (i == args.length - 1 || args[i + 1].startsWith("--")) {
                    System.out.println(Messages.getText("MRI_ENTER_USER"));
                    throw new DBException(Messages.getText("TXT_0154"));
                }
                setOption(optKey.user, args[i + 1]);
            }
            else if ("--password".equals(args[i])) {
                if (i == args.length - 1 || args[i + 1].startsWith("--")) {
                    System.out.println(Messages.getText("MRI_ENTER_PASSWORD"));
                    throw new DBException(Messages.getText("TXT_0155"));
                }
                setOption(optKey.password, args[i + 1]);
            }
            else if ("--file".equals(args[i])) {
                if (i == args.length - 1 || args[i + 1].startsWith("--")) {
                    System.out.println(Messages.getText("MRI_MISSING_FILE_NAME"));
                    throw new DBException(Messages.getText("TXT_0374"));
                }
                setOption(optKey.jsfilename, args[i + 1]);
            }
            else if ("--eval".equals(args[i])) {
                if (i == args.length - 1 || args[i + 1].startsWith("--")) {
					System.out.println(Messages.getText("MRI_ENTER_CMD"));
                    throw new DBException(Messages.getText("TXT_0375"));
                }
                setOption(optKey.evalstring, args[i + 1]);
            }
            else if ("--quiet".equals(args[i])) {
                // --quiet takes no value and is stored as a Boolean.
                setOption(optKey.quiet, true);
            }
            else if ("--enable".equals(args[i])) {
                if (i == args.length - 1 || args[i + 1].startsWith("--")) {
                    System.out.println(Messages.getText("TXT_1154", "enable"));
                    throw new DBException(Messages.getText("TXT_1154", "enable"));
                }
                setOption(optKey.enable,args[i + 1]);
            }
            else if ("--disable".equals(args[i])) {
                if (i == args.length - 1 || args[i + 1].startsWith("--")) {
                    System.out.println(Messages.getText("TXT_1154", "disable"));
                    throw new DBException(Messages.getText("TXT_1154", "disable"));
                }
                setOption(optKey.disable,args[i + 1]);
            }
            else if ("--migrate".equals(args[i])) {
                if (i == args.length - 1 || args[i + 1].startsWith("--")) {
                    System.out.println(Messages.getText("TXT_1154", "migrate"));
                    throw new DBException(Messages.getText("TXT_1154", "migrate"));
                }
                setOption(optKey.migrate,args[i + 1]);
            }
            else if ("--traceFile".equals(args[i])) {
                if (i == args.length - 1 || args[i + 1].startsWith("--")) {
                    System.out.println(Messages.getText("MRI_ENTER_TRACE_FILE_NAME"));
                    throw new DBException(Messages.getText("TXT_0208"));
                }
                setOption(optKey.traceFile, args[i + 1]);
            }
            else if ("--traceLevel".equals(args[i])) {
                if (i == args.length - 1 || args[i + 1].startsWith("--")) {
                    System.out.println(Messages.getText("MRI_ENTER_TRACE_LEVEL"));
                    throw new DBException(Messages.getText("TXT_0209"));
                }
                setOption(optKey.traceLevel, args[i + 1]);
            }
            else if ("--schema".equals(args[i])) {
                if (i == args.length - 1 || args[i + 1].startsWith("--")) {
                    System.out.println(Messages.getText("MRI_ENTER_SCHEMA_NAME"));
                    throw new DBException(Messages.getText("TXT_1010"));
                }
                // The regular expression runs before trimming, so " abc" fails. Only letters and
                // digits are allowed, with no underscore, unlike the use command. The stored name
                // is trimmed, upper-cased and also becomes NoSQLClient.latestSchema.
                String schema = args[i + 1];
                if (!schema.matches("^[A-Za-z0-9]+|[A-Za-z0-9]"))
                    throw new DBException(Messages.getText("TXT_1010"));
                if (schema.length() > 127)
                    throw new DBException(Messages.getText("TXT_1010"));
                setOption(optKey.schemaName, schema.trim().toUpperCase());
                NoSQLClient.latestSchema = schema.trim().toUpperCase();
            }
            else {
                /*
                 * If this is not the name of a switch and the option and we do not
                 * know what to do with it, stop.
                 */
                if (args[i].startsWith("--")) {
                    // Any unrecognized word starting with "--" is fatal.
                    System.out.println(Messages.getText("TXT_0101", args[i]));
                    throw new DBException(Messages.getText("TXT_0101", args[i]));
                } else if (!args[i].startsWith("--") && (i == 0 || !args[i - 1].startsWith("--"))) {
				    System.out.println(Messages.getText("MRI_PREFIX_INPUT"));
                    throw new DBException(Messages.getText("TXT_0101", args[i]));
                }
            }
        }//for

        // After the loop: a URL is required, a password without a user is rejected, and --eval and
        // --file are mutually exclusive.
        if (getStringOption(optKey.url) == null) {
            System.out.println(Messages.getText("TXT_0151", 1));
            throw new DBException(Messages.getText("TXT_0151", 1));
        }
        else if (getStringOption(optKey.user) == null && getStringOption(optKey.password) != null) {
		    System.out.println(Messages.getText("TXT_0156"));
            throw new DBException(Messages.getText("TXT_0156"));
        }
        else if (getStringOption(optKey.evalstring) != null && getStringOption(optKey.jsfilename) != null) {
		    System.out.println(Messages.getText("TXT_1153", "--eval", "--file"));
            throw new DBException(Messages.getText("TXT_1153", "--eval", "--file"));
        }
        
        // These defaults are required: executeCmdLine and the read loop call equalsIgnoreCase on
        // these three options without null checks.
        if (getStringOption(optKey.enable) == null) // Enabling is not called , set the option
        	setOption(optKey.enable, "false"); 
        if (getStringOption(optKey.disable) == null)
        	setOption(optKey.disable, "false");
        
        if (getStringOption(optKey.migrate) == null)
        	setOption(optKey.migrate, "false");
        
        // Enabling and disabling in one run is rejected; migrate is not checked against either.
        if (getStringOption(optKey.enable).equalsIgnoreCase("true") && getStringOption(optKey.disable).equalsIgnoreCase("true")) {
		    System.out.println(Messages.getText("TXT_1153", "--enable", "--disable"));
            throw new DBException(Messages.getText("TXT_1153", "--enable", "--disable"));
        }

        // Tracing is configured only when both the file and the level were given.
        if (getStringOption(optKey.traceFile) != null && getStringOption(optKey.traceLevel) != null)
            Log.configureLogger(getStringOption(optKey.traceFile), getStringOption(optKey.traceLevel));
	}

    /**
     * Asks for the password, reaching System.console through reflection so the class still loads
     * on runtimes without it. readPassword does not echo the input. A null console, as when there
     * is no terminal, falls through to an echoed read from System.in.
     */
    private static void getPasswordFromCmdLine() {
        String version = System.getProperty("java.version");
        Object password = null;
        try {
            if (System.class.getMethod("console", (Class[]) null) != null) {
                Method consoleMethod = System.class.getMethod("console", (Class[]) null);
                Object console = consoleMethod.invoke(null, (Object[]) null);
                if (console != null) {
                    Method readPassword = console.getClass().getMethod("readPassword", (Class[]) null);
                    if (readPassword != null) {
                        System.out.print(Messages.getText("MRI_ENTER_PASS"));
                        password = readPassword.invoke(console, (Object[]) null);
                    }
                }
            }

            // The char array from readPassword is stored as a String in the option table.
            if (password != null)
            	setOption(optKey.password, new String((char[]) ((char[]) password)));

            if (password != null)
                return;
        }
        catch (NoSuchMethodException e) {
            // On 1.5 runtimes fall back to reading from stdin
            if (!version.startsWith("1.5"))
                throw new DBException(Messages.getText("TXT_1182"));
        }
        catch (IllegalAccessException e) {
            throw new DBException(Messages.getText("TXT_1182"));
        }
        catch (InvocationTargetException e) {
            throw new DBException(Messages.getText("TXT_1182"));
        }

        // The fallback reads one line from System.in with echo; a read failure is printed and
        // rethrown as TXT_1181.
        try {
            System.out.print(Messages.getText("MRI_ENTER_PASS"));
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            String pw = reader.readLine();
            setOption(optKey.password, pw);
        }
        catch (IOException e) {
            System.out.println(e.getMessage());

            throw new DBException(Messages.getText("TXT_1181"));
        }

    }
}
