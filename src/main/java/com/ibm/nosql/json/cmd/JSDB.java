/*
 * Exposes a database handle to a Rhino JavaScript shell as a script object whose class name is
 * "DB". Any property name that is not already defined becomes, on first lookup, a read-only
 * JSCollection bound to the same DB, so db.<name> resolves to a collection of that name. Shell
 * commands are inner FunctionAction classes, gathered in a FunctionHandler that the constructor
 * has CmdLineUtil fill and then installs as the hidden __noSuchMethod__ property. Each doAction
 * reads the script arguments from the NativeArray at args[1], checks their count and types, calls
 * the matching DB method, and either returns a message string or result object or throws a
 * RuntimeException. Each help() prints localized usage text, and the help action walks every
 * registered action to print all of them.
 */
package com.ibm.nosql.json.cmd;

import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DB;
import com.ibm.nosql.json.api.DBCollection;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.json.api.WriteResult;
import com.ibm.nosql.json.resources.Messages;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The DB object wrapper for interaction with the DB object to be used in the JS shell.
 */
public class JSDB extends ScriptableObject {
    private static final long serialVersionUID = 4779002872235055964L;
    // The DB connection object
    DB db_;

    /**
     * Handler that maps command names to FunctionAction instances; it is installed as
     * __noSuchMethod__ and read back by HelpAction through getFunctionHandler to list every
     * command.
     */
    private Callable functionHandler_;

    /**
     * Constructor takes a DB object and sets it into an object which will be used in the JS
     * environment.
     *
     * @param db the DB connection
     */
    public JSDB(DB db) {
        this.db_ = db;
        // The handler must exist before populateFunctionHandler fills it with this object's
        // actions, and it must be filled before it is published as a property.
        this.functionHandler_ = new FunctionHandler();
        CmdLineUtil.populateFunctionHandler((FunctionHandler) this.functionHandler_, this);
        // DONTENUM keeps the handler out of property enumeration, so listing the object's
        // properties does not show it beside the collections.
        defineProperty("__noSuchMethod__", functionHandler_, ScriptableObject.DONTENUM);
    }
    
    /**
     * Returns the same handler instance installed as __noSuchMethod__; HelpAction casts it back to
     * FunctionHandler to reach its action map.
     */
    public Callable getFunctionHandler() {
      return functionHandler_;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.mozilla.javascript.ScriptableObject#has(java.lang.String, org.mozilla.javascript.Scriptable)
     */
    @Override
    public boolean has(String name, Scriptable start) {
        // Any unknown name is defined on the spot as a read-only JSCollection named after it. For
        // example, `db.orders` or even an `in` test for "orders" creates a collection wrapper for
        // "orders". Later lookups find the stored property, so the same wrapper is reused and this
        // method always reports true.
        if (!super.has(name, start)) {
            // no such method defined in the scope - thus it must be a collection
            defineProperty(name, new JSCollection(db_, name), ScriptableObject.READONLY);

        }
        // the name is now always defined
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.mozilla.javascript.ScriptableObject#get(java.lang.String, org.mozilla.javascript.Scriptable)
     */
    @Override
    public Object get(String name, Scriptable start) {
        // Goes through has, which lazily defines a JSCollection for an unknown name, so super.get
        // can then return either a real property or the new collection wrapper.
        if (!has(name, start)) {
            // no such method defined in the scope - thus it must be a collection
            defineProperty(name, new JSCollection(db_, name), ScriptableObject.READONLY);
        }

        return super.get(name, start);
    }

	public String getClassName() {
        return "DB";
    }

    //
    // Class wrapper functions
    //

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The Connection is read from the scope's associated value stored under the key "con", and
        // it must be a java.sql.Connection for the cast to succeed.
        Connection con = (Connection) getAssociatedValue("con");
        String schema = null;
        String url = null;

        // The schema comes from the DB wrapper and the URL from JDBC metadata. If either call
        // fails with SQLException, the error message text is returned in place of the description
        // instead of being thrown to the shell.
        try {
            schema = db_.getUserTableSchema();
            url = con.getMetaData().getURL();
        } catch (SQLException e) {           
            return e.getMessage();
        }
        // Builds a one-line summary such as "<MRI_DB text> <jdbc url> <MRI_SCHEMA text> <schema>"
        // from two localized labels.
        String dbInfo = Messages.getText("MRI_DB") + " " + url + " " + Messages.getText("MRI_SCHEMA") + " " + schema;

        return dbInfo;
    }
    
    /**
     * Prints the full command list: a heading, then, for every key in the handler's action map,
     * the key followed by that action's own help block.
     */
    protected class HelpAction implements FunctionAction {
      public Object doAction(Object []  args) {
        System.out.println(Messages.getText("USE_LIST_CMDS_DB"));    
        System.out.println();
        System.out.println("   " + Messages.getText("USE_DB_CMDS_USAGE"));
        // Lists only what was registered in the shared handler, so a new action shows up here once
        // it is added to the handler.
        FunctionHandler<String, FunctionAction> handler = (FunctionHandler<String, FunctionAction>)getFunctionHandler();
        for (String key:handler.getFunctionActions().keySet()) {
          System.out.print("       " + key + "-");
          handler.getAction(key).help();
        }
        // Returns an empty string so the shell has a value to print after the help text has
        // already gone to standard output.
        return "";
      }

      /**
       * Prints only this command's own usage; it does no database work, like every other help
       * method in the class.
       */
      public void help() {
        System.out.println("---------     help db help     ---------");
        System.out.println(" ");
        System.out.println(Messages.getText("USE_DB_HELP"));
        System.out.println(Messages.getText("USE_DB_HELP_DETAILS"));
        System.out.println(" ");
        System.out.println(Messages.getText("USE_USAGE2"));
        System.out.println(" db.help()");
        System.out.println(" ");
      }
    }
    
    protected class GetIndexesAction implements FunctionAction {
      /**
       * Accepts either no arguments, which returns all index info, or exactly one script object,
       * which is converted into a query filter.
       */
      public Object doAction(Object []  args) {
        String fct = "getIndexes";
        NativeArray arr = (NativeArray)args[1];
        if (arr.getLength() < 1) {
          // String.valueOf renders the index info for the shell and yields "null" if the DB
          // returns null.
          return String.valueOf(db_.getIndexInfo());
        } else if (arr.getLength() == 1 && arr.get(0, null) instanceof NativeObject) {
          // One object argument, e.g. {"name": "_id_"}, is turned into a BasicDBObject by
          // JSCursor.toDBObject and passed as the filter.
          NativeObject obj = (NativeObject)arr.get(0, null);
          BasicDBObject query = JSCursor.toDBObject(obj);
          return String.valueOf(db_.getIndexInfo(query));
        } else
          return Messages.getText("TXT_1100", fct, arr.get(1, null));
      }

      public void help() {
        System.out.println("---------     help db getIndexes     ---------");
        System.out.println(" ");
        System.out.println(Messages.getText("USE_GET_IDX"));
        System.out.println(" ");
        System.out.println(Messages.getText("USE_USAGE2"));
        System.out.println(" db.getIndexes( { [<filter>] } ) - " + Messages.getText("USE_NOTE_BRACKETS_FILTER_OPT"));
        System.out.println(" ");
        System.out.println(Messages.getText("USE_ARGS"));
        System.out.println(" filter  - " + Messages.getText("USE_SELECT_CRITERIA"));
        System.out.println(" ");
        System.out.println(Messages.getText("USE_EXAMPLES"));
        System.out.println(" db.getIndexes()");
        System.out.println(" db.getIndexes({\"name\": \"_id_\"}) - " + Messages.getText("USE_FILTER_BY_NAME") + " " +  Messages.getText("USE_NOTE_BRACKETS_FILTER_OPT"));
        System.out.println(" db.getIndexes({\"key\":\"age\",\"name\":\"c_xage\"}) - " + Messages.getText("USE_FILTER_KEY_NAME"));
        System.out.println(" ");
        System.out.println(Messages.getText("USE_QUERY_CRITERIA_INCLUDE"));
        System.out.println("  ns     - " + Messages.getText("USE_QUERY_CRITERIA_NS"));
        System.out.println("  id     - " + Messages.getText("USE_QUERY_CRITERIA_ID"));
        System.out.println("  key    - " + Messages.getText("USE_QUERY_CRITERIA_KEY"));
        System.out.println("  name   - " + Messages.getText("USE_QUERY_CRITERIA_NAME"));
        System.out.println("  schema - " + Messages.getText("USE_QUERY_CRITERIA_SCHEMA"));
        System.out.println(" ");
        System.out.println(Messages.getText("USE_OUTPUT"));
        System.out.println("  _id             " + Messages.getText("USE_OUTPUT_ID"));
        System.out.println("  ns              " + Messages.getText("USE_OUTPUT_NS"));
        System.out.println("  name            " + Messages.getText("USE_OUTPUT_NAME"));
        System.out.println("  key             " + Messages.getText("USE_OUTPUT_KEY"));
        System.out.println("  unique          " + Messages.getText("USE_OUTPUT_UNIQUE"));
        System.out.println("  ");
      }
    }      

    protected class StatsAction implements FunctionAction {
      /**
       * Takes no arguments. Supplying any argument returns the TXT_1100 message built from the
       * first argument without calling stats.
       */
      public Object doAction(Object []  args) {
        String fct = "stats";
        NativeArray arr = (NativeArray)args[1];
        DBObject stats = null;
        if (arr.getLength() < 1) {
          stats = db_.stats();
          // A null or empty stats result is replaced by {ok: 1}, so the shell always receives a
          // document when the call does not fail.
          if (stats != null && stats.size() > 0)
            return stats;
          else
            return new BasicDBObject("ok", 1);
        } else
          return Messages.getText("TXT_1100", fct, arr.get(0, null));
      }

      public void help() {
        System.out.println("---------     help db stats     ---------");
        System.out.println(" ");
        System.out.println(Messages.getText("USE_DB_STATS"));
        System.out.println(" ");
        System.out.println(Messages.getText("USE_USAGE2"));
        System.out.println(" db.stats()      ");
        System.out.println(" ");
        System.out.println(Messages.getText("USE_ARGS"));
        System.out.println(" " + Messages.getText("USE_NO_ARGS"));
        System.out.println(" ");
        System.out.println(Messages.getText("USE_EXAMPLES"));
        System.out.println(" db.stats() ");
        System.out.println(" ");
        System.out.println(Messages.getText("USE_OUTPUT"));
        System.out.println("  collections     " + Messages.getText("USE_NUM_COLLECTIONS"));
        System.out.println("  objects         " + Messages.getText("USE_NUM_DOCS"));
        System.out.println("  indexes         " + Messages.getText("USE_NUM_IDX"));
        System.out.println("  ");
      }
    }
    
    protected class TimeTravelAction implements FunctionAction {
        /**
         * Both times are optional. A value that is missing or of another type stays null, and null
         * is passed to DB.timeTravel as it is.
         */
        public Object doAction(Object []  args) {
          NativeArray arr = (NativeArray)args[1];
          String systemTime = null ;
          String businessTime = null;
          if (arr.getLength() > 0) {
            // The first argument may be a String or a Date. A Date is turned into text with
            // Date.toString before it is passed on.
            if (arr.get(0, null) instanceof String)
              systemTime = (String)arr.get(0, null);
            else if (arr.get(0, null) instanceof Date)
            {
              Date aDate = (Date)arr.get(0, null);
              systemTime = aDate.toString();
            }
          }
          // The second argument is taken only when it is a String; anything else, including null,
          // leaves businessTime null.
          if (arr.getLength() > 1 && arr.get(1, null) instanceof String) {
            if (arr.get(1, null) instanceof String)
              businessTime = (String)arr.get(1, null);
            else if (arr.get(1, null) instanceof Date)
            {
              Date aDate = (Date)arr.get(1, null);
              businessTime = aDate.toString();
            }
          }
          // The DB receives the raw values, nulls included. Only afterwards are nulls replaced by
          // "current date", and that replacement affects nothing but the reply text. For example,
          // timeTravel(null, "2001-02-08") calls db_.timeTravel(null, "2001-02-08") and then
          // reports "current date" and "2001-02-08".
          db_.timeTravel(systemTime, businessTime);
          if (systemTime == null)
            systemTime = "current date";
          if (businessTime == null)
            businessTime = "current date";
          return Messages.getText("TXT_1005", systemTime, businessTime);
        }

      public void help() {
        System.out.println("---------     help db timeTravel     ---------");
        System.out.println(" ");
        System.out.println(Messages.getText("USE_TIME_TRAVEL"));
        System.out.println(" ");
        System.out.println(Messages.getText("USE_USAGE2"));
        System.out.println(" db.timeTravel('<systemTime>','<businessTime>') ");
        System.out.println(" " + Messages.getText("USE_NOTE_QUOTES2"));
        System.out.println(Messages.getText("USE_ARGS"));
        System.out.println(" systemTime    - " +  Messages.getText("USE_TIME_TRAVEL_FORMAT"));
        System.out.println("                 " +  Messages.getText("USE_RESETS_TO_CURRENT_DATE"));
        System.out.println(" businessTime  - " +  Messages.getText("USE_TIME_TRAVEL_FORMAT"));
        System.out.println("                 " +  Messages.getText("USE_RESETS_TO_CURRENT_DATE"));
        System.out.println(Messages.getText("USE_EXAMPLES"));
        System.out.println("");
        System.out.println("   db.timeTravel('1999-09-09','2001-02-09')");
        System.out.println("   db.timeTravel(\"1999-09-09\",\"2001-02-08\") ");
        System.out.println("   db.timeTravel(null,\"2001-02-08\")");
        System.out.println("   db.timeTravel('2001-02-08',null)");
      }
    }

    protected class CreateCollectionAction implements FunctionAction {
        /**
         * Expects a collection name and an optional table-spec object. It validates both before
         * creating anything, so a bad argument leaves the database untouched.
         */
        public Object doAction(Object []  args) {
          final String fct = "createCollection";          
          NativeArray arr = (NativeArray)args[1];
          String name = null;
          BasicDBObject tableSpec = null;
          // An argument count outside 1..2 fails at once with TXT_0108, which carries the actual
          // count, e.g. 0 or 3.
          if (arr.getLength() < 1 || arr.getLength() > 2)
  		    {
    		    throw new RuntimeException(Messages.getText("TXT_0108", fct, arr.getLength()));
  		    }
          if(arr.get(0, null) instanceof String)
		    {
	  		    name = (String)arr.get(0, null);
	  		    // The name must consist only of ASCII letters, digits and '$'. "newC" and "a$1"
	  		    // pass, while "my-col", "a.b" or "" fail, and a failing name is cleared to null so
	  		    // it hits the check below.
	  		    if (!name.matches("^[A-Za-z0-9\\$]+$"))
	  		      name = null;
		    }
          // A null name here covers both a non-String first argument and a String that failed the
          // pattern; both produce the same TXT_1144 error.
          if (name == null)
          {
		  		throw new RuntimeException(Messages.getText("TXT_1144", Messages.getText("MRI_FIRST"), fct, arr.get(0, null)));  		  
	  		}    
          if (arr.getLength() > 1) {
            // A second argument is optional, but if present it must be a script object; any other
            // type throws TXT_1146.
            if (arr.get(1, null) instanceof NativeObject) {
              NativeObject obj = (NativeObject)arr.get(1, null);
              tableSpec = JSCursor.toDBObject(obj);
              // An inline option must be a non-negative Integer. inline: 0 is accepted, while
              // inline: -1 or a non-Integer value throws TXT_1145.
              if (tableSpec != null && tableSpec.containsField("inline")) {
                Object inlineVal = tableSpec.get("inline");
                if (!(inlineVal instanceof Integer) || (Integer)inlineVal < 0)
                  throw new RuntimeException(Messages.getText("TXT_1145"));
              }
            } else
              throw new RuntimeException(Messages.getText("TXT_1146", Messages.getText("MRI_SECOND"), fct));
          }
          // The collection is created with the spec, which is null when only a name was given, and
          // the reply shows its full name prefixed with "db.".
          return Messages.getText("TXT_1006","db." + db_.createCollection(name,tableSpec).getFullName(), name);
        }

      public void help() {
        System.out.println("---------     help db createCollection     ---------");
        System.out.println(" ");
        System.out.println(Messages.getText("USE_CREATE_COLLECTION"));
        System.out.println(Messages.getText("USE_NOSQL_JSON_DOC"));
        System.out.println(" ");
        System.out.println(Messages.getText("USE_USAGE2"));
        System.out.println("db.createCollection(<name>, [<tableSpec>])       ");
        System.out.println(" ");
        System.out.println(Messages.getText("USE_ARGS"));
        System.out.println("name - " + Messages.getText("USE_CREATE_COLLECTION_NAME_ARG1"));
        System.out.println("tableSpec - " +  Messages.getText("USE_OPTIONAL"));
        System.out.println("   _id: " +  Messages.getText("USE_ID_DEF") + " - $int, $long, $number, $date, $timestamp, ");
        System.out.println("                               $string: length, $binary: length ");
        System.out.println("   compress: YES | NO ");
        System.out.println("   tablespace: " +  Messages.getText("USE_TBLSPACE_NAME"));
        System.out.println("   inline: integer                       - " +  Messages.getText("USE_CONTROLS_BF_SPACE"));
        System.out.println("   systemTime: [sysStartField,sysEndField]      - " +  Messages.getText("USE_TEMPORAL_FEATURE"));
        System.out.println("   businessTime: [busStartField, busEndField]    - " +  Messages.getText("USE_TEMPORAL_FEATURE"));
        System.out.println(" ");
        System.out.println("USE_CAPPED_COLLECTIONS");
        System.out.println("   capped: true/false");
        System.out.println("   size: integer");
        System.out.println("   max: integer");
        System.out.println(" ");
        System.out.println( Messages.getText("USE_STRING_BINARY_LENGTH", 1000, 1022));
        System.out.println( Messages.getText("USE_EXAMPLES"));
        System.out.println("db.createCollection(\"newC\",{_id:\"$int\", tablespace:\"USERSPACE1\"}) ");
        System.out.println("db.createCollection(\"newC\",{_id:[\"$string\", 20]}) ");
        System.out.println("db.createCollection( \"log\", { capped: true, size: 100000 } )");
        System.out.println("db.createCollection(\"log\", { capped : true, size : 5242880, max : 5000 } )");
        System.out.println(" ");
      }
    }

    protected class GetCollectionNamesAction implements FunctionAction {
        /**
         * Takes no arguments. Extra arguments only print the TXT_1002 notice and are otherwise
         * ignored, so the names are still returned.
         */
        public Object doAction(Object []  args) {
          NativeArray arr = (NativeArray)args[1];
          if (arr.getLength() > 0) {
            System.out.println(Messages.getText("TXT_1002", "getCollectionNames()"));
          }
          return String.valueOf(db_.getCollectionNames());
        }

      public void help() {
        System.out.println("---------     help db getCollectionNames     ---------");
        System.out.println(" ");
        System.out.println(Messages.getText("USE_GET_COLLECTION_NAMES"));
        System.out.println(" ");
        System.out.println(Messages.getText("USE_USAGE2"));
        System.out.println(" db.getCollectionNames() ");
        System.out.println(" ");
        System.out.println(Messages.getText("USE_ARGS"));
        System.out.println(" " + Messages.getText("USE_NO_ARGS"));
        System.out.println(" ");
      }
    }
    
    protected class RunCommandAction implements FunctionAction {
        /**
         * Supports one command shape, {convertToCapped: <name>, size: <n>}, which converts an
         * existing collection into a capped collection of the given size.
         */
        public Object doAction(Object []  args) {
          String fct = "runCommand";          
          NativeArray arr = (NativeArray)args[1];
          String cappedCol = null;
          int size = 0;
          // More than one argument fails with TXT_0108. With no arguments, the element at index 0
          // is not a NativeObject, so the call reaches the final TXT_1174 error.
          if (arr.getLength() > 1)
          {
            throw new RuntimeException(Messages.getText("TXT_0108", fct, arr.getLength()));
          }
          if(arr.get(0, null) instanceof NativeObject )
          {
            NativeObject obj = (NativeObject)arr.get(0, null);          
            // convertToCapped must be a String and size a number; any other type, or a missing
            // size, fails the cast or unboxing with a runtime exception before the check that
            // follows.
            cappedCol = (String)obj.get("convertToCapped");
            size = ((Number)obj.get("size")).intValue();

            // Both the collection and the size are checked before any conversion. intValue
            // truncates, so size 100.7 becomes 100 and is accepted, while size 0.5 becomes 0 and
            // is rejected.
            if (!db_.collectionExists(cappedCol) || size <= 0)
            {
              throw new RuntimeException(Messages.getText("TXT_1174"));
            }   
            else
            {
              // The conversion runs on the collection object fetched by name. The reply echoes the
              // name and the truncated integer size.
              DBCollection newCappedCol = db_.getCollection(cappedCol);
              newCappedCol.convertToCapped(size);
              return com.ibm.nosql.json.resources.Messages.getText("TXT_1219", cappedCol, size);             
            }
          }
          else
          {
            throw new RuntimeException(Messages.getText("TXT_1174"));
          }
        }
        public void help() {
          System.out.println("---------     help db runCommand     ---------");
          System.out.println(Messages.getText("USE_RUNCOM_CAPPED_COLLECTIONS_1"));
          System.out.println(Messages.getText("USE_EXAMPLE"));
          System.out.println( Messages.getText("USE_RUNCOM_CAPPED_COLLECTIONS_2") );
        }
      }
    
    protected class DropAllCollections implements FunctionAction {
        /**
         * Extra arguments only print the TXT_1002 notice. The drop runs anyway, and TXT_1211 is
         * returned unless dropAllCollections throws.
         */
        public Object doAction(Object []  args) {
          NativeArray arr = (NativeArray)args[1];
          if (arr.getLength() > 0) {
            System.out.println(Messages.getText("TXT_1002", "dropAllCollections"));
          }
          db_.dropAllCollections();
          return Messages.getText("TXT_1211");
        }
            
      public void help() {
        System.out.println("---------     help db dropAllCollections     ---------");
        System.out.println(" ");
        System.out.println(Messages.getText("USE_DROP_ALL_COLLECTIONS_HELP"));
        System.out.println(" ");
        System.out.println(Messages.getText("USE_USAGE2"));
        System.out.println("db.dropAllCollections()       ");
        System.out.println(" ");
        System.out.println(Messages.getText("USE_ARGS"));
        System.out.println(" "+ Messages.getText("USE_NO_ARGS"));
        System.out.println(" ");
      }
    } 

    protected class DropDatabaseAction implements FunctionAction {
        public Object doAction(Object []  args) {
          // Extra arguments print the TXT_1002 notice and are ignored. The database is dropped in
          // every case.
          NativeArray arr = (NativeArray)args[1];
          if (arr.getLength() > 0) {
            System.out.println(Messages.getText("TXT_1002", "dropDatabase"));
          }
          WriteResult wr = db_.dropDatabase();        
          // An error message is returned only when the WriteResult has a last error that reports
          // not ok. A null result, a missing error or an ok error all yield the TXT_1212 success
          // text.
          if (wr != null && wr.getLastError() != null && !wr.getLastError().ok() )
              return wr.getLastError().getErrorMessage();
          else
             return Messages.getText("TXT_1212");
        }
            
      public void help() {
        System.out.println("---------     help db dropDatabase     ---------");
        System.out.println(" ");
        System.out.println(Messages.getText("USE_DROP_DATABASE_HELP"));
        System.out.println(" ");
        System.out.println(Messages.getText("USE_USAGE2"));
        System.out.println("db.dropDatabase()       ");
        System.out.println(" ");
        System.out.println(Messages.getText("USE_ARGS"));
        System.out.println(" "+ Messages.getText("USE_NO_ARGS"));
        System.out.println(" ");
      }
    } 
  
    
    protected class SqlUpdateAction implements FunctionAction {
        /**
         * The first argument must be the SQL text. Every later argument becomes a positional
         * parameter in the same order.
         */
        public Object doAction(Object []  args) {
          String fct = "sqlUpdate"; 
          NativeArray arr = (NativeArray)args[1];
          // A missing first argument or a non-String first argument throws TXT_1126, which quotes
          // whatever value was found at index 0.
          if (arr.getLength() > 0 && arr.get(0, null) instanceof String) {
            String sql = (String)arr.get(0, null);
            ArrayList<Object> params = new ArrayList<Object>();
            if (arr.getLength() > 1) {
              // Parameters keep their order after the SQL text. For example, sqlUpdate("... WHERE
              // id=?", 5) yields params [5], and a call with only the SQL yields an empty array.
              for (int i = 1; i < arr.getLength(); i++) {
                params.add(arr.get(i, null));
              }
            }
            // Whatever DB.sqlUpdate returns is handed straight back to the shell without
            // conversion.
            return db_.sqlUpdate(sql, params.toArray());
          }  else
            throw new RuntimeException(com.ibm.nosql.json.resources.Messages.getText("TXT_1126", 
                                    com.ibm.nosql.json.resources.Messages.getText("MRI_FIRST"), fct, arr.get(0,null)));
        }

        public void help() {
          System.out.println("---------     help db sqlUpdate     ---------");
          System.out.println(" ");
          System.out.println(Messages.getText("USE_SQL_UPDATE"));
          System.out.println(Messages.getText("USE_TABLE_NAMES_CASE_SENSITIVE"));
          System.out.println(Messages.getText("USE_TABLE_NAMES_ESCAPED"));
          System.out.println("");
          System.out.println(Messages.getText("USE_USAGE2"));
          System.out.println(" db.sqlUpdate(<sql> [, <params>]) ");
          System.out.println(" ");
          System.out.println(Messages.getText("USE_ARGS"));
          System.out.println(" sql    - " + Messages.getText("USE_SQL_UPDATE_SQL_ARG1"));
          System.out.println(" params - "+ Messages.getText("USE_SQL_UPDATE_PARAMS_ARG1"));
          System.out.println(" ");
          System.out.println(Messages.getText("USE_RETURNS"));
          System.out.println(" " +Messages.getText("USE_SQL_UPDATE_RETURNS"));
          System.out.println(" ");
          System.out.println(Messages.getText("USE_EXAMPLES"));
          System.out.println(" db.sqlUpdate(\"update TEST.\\\"products\\\" SET DATA=SYSTOOLS.JSON_UPDATE(DATA, '{ price : 9.80, pid : 45 }') WHERE JSON_VAL(DATA, 'pid', 'f:na') = 45\")");
        }
    } 

    protected class SqlQueryAction implements FunctionAction {
        /**
         * Follows the same argument rules as sqlUpdate, namely SQL text first and positional
         * parameters after it, but runs a query.
         */
        public Object doAction(Object []  args) {
          String fct = "sqlQuery";           
          NativeArray arr = (NativeArray)args[1];
          if (arr.getLength() > 0 && arr.get(0, null) instanceof String) {
            String sql = (String)arr.get(0, null);
            ArrayList<Object> params = new ArrayList<Object>();
            if (arr.getLength() > 1) {
              for (int i = 1; i < arr.getLength(); i++) {
                params.add(arr.get(i, null));
              }
            }
            // The query result is wrapped in a JSCursor, so the shell receives a script-facing
            // cursor instead of the raw result.
            JSCursor jsCursor = new JSCursor(db_.sqlQuery(sql, params.toArray()));
            return jsCursor;
          }  else
            throw new RuntimeException(com.ibm.nosql.json.resources.Messages.getText("TXT_1126", 
                                    com.ibm.nosql.json.resources.Messages.getText("MRI_FIRST"), fct, arr.get(0,null)));
        }
        public void help() {
          System.out.println("---------     help db sqlQuery     ---------");
          System.out.println(" ");
          System.out.println(Messages.getText("USE_SQL_QUERY"));
          System.out.println(Messages.getText("USE_TABLE_NAMES_CASE_SENSITIVE"));
          System.out.println(Messages.getText("USE_TABLE_NAMES_ESCAPED"));
          System.out.println("");
          System.out.println(Messages.getText("USE_USAGE2"));
          System.out.println(" db.sqlQuery(<sql> [, <params>]) ");
          System.out.println(" ");
          System.out.println(Messages.getText("USE_ARGS"));
          System.out.println(" sql    - "+ Messages.getText("USE_SQL_QUERY_SQL_ARG1"));
          System.out.println(" params - "+ Messages.getText("USE_SQL_QUERY_SQL_PARAMS_ARG1"));
          System.out.println(" ");
          System.out.println(Messages.getText("USE_EXAMPLES"));
          System.out.println(" db.sqlQuery(\"select count(*) from TEST.\\\"products\\\"\")");
          System.out.println(" db.sqlQuery(\"SELECT * FROM TEST.\\\"books\\\" where id=?\",\"51a465f9ec78aa02997b06a9\")");
       }
    } 
  
    protected class CopyMongoDatabaseAction implements FunctionAction {
        /**
         * Accepts either (host, port, database) or (host, port, database, user, password). Every
         * check runs before any connection setting is touched.
         */
        public Object doAction(Object []  args) {
          NativeArray arr = (NativeArray)args[1];
          String hostName = null;
          int port = 0;
          String fromDatabase = null;
          String userName = null;
          String fct = "copyMongoDatabase";
          char[] password = null;                    
          int commitCount = 0;    
          
		      long length = arr.getLength();              
		      // Only exactly 3 or exactly 5 arguments are allowed. A count of 4, for example, is
		      // rejected with TXT_0108 because it supplies a user without a password.
		      if (length != 3 && length != 5)
		      {
        		throw new RuntimeException(com.ibm.nosql.json.resources.Messages.getText("TXT_0108", fct, length));
		      }
		      if (!(arr.get(0, null) instanceof String))
        		throw new RuntimeException(Messages.getText("TXT_1101",Messages.getText("MRI_FIRST"), fct));
          hostName = (String)arr.get(0, null); 

          // The port must already be a java.lang.Integer. A value of any other boxed type is
          // rejected with TXT_1102 even if it is numerically whole.
          if (!(arr.get(1, null) instanceof Integer))
    		    throw new RuntimeException(Messages.getText("TXT_1102",Messages.getText("MRI_SECOND"), fct));
		      
          port = ((Integer)arr.get(1, null)).intValue();          

          if (!(arr.get(2, null) instanceof String))
    		    throw new RuntimeException(Messages.getText("TXT_1103",Messages.getText("MRI_THIRD"), fct));
          fromDatabase = (String)arr.get(2, null);          

          if (length == 5)
          {

            if (!(arr.get(3, null) instanceof String))
      		    throw new RuntimeException(Messages.getText("TXT_1105",Messages.getText("MRI_FOURTH"), fct));
		        userName = (String)arr.get(3, null);         

  		      // The password may arrive as a script string or as a char[]; a string is turned into a char[].
  		      if (!(arr.get(4, null) instanceof String) && !(arr.get(4, null) instanceof char[]))
    		      throw new RuntimeException(Messages.getText("TXT_1106",Messages.getText("MRI_FIFTH"), fct));
    		      
  		      // A char[] password is used as it is, while a String is converted with toCharArray.
  		      password = (arr.get(4, null) instanceof String) ? ((String)arr.get(4, null)).toCharArray() : (char[])arr.get(4, null);     
			    }
          
          try
          { 
			      // Set the auto commit off
			      boolean autoCommit = db_.getAutoCommit();		      	  
			      if (autoCommit)
			      {
		    		   db_.setAutoCommit(false);
			      }
			      try
			      {				
          	    // Elapsed time is wall-clock milliseconds around the copy call alone. TXT_1201
          	    // reports the count returned by the copy together with that duration.
          	    long start = System.currentTimeMillis();
          			int count;
          			// The argument count decides the overload: 3 arguments copy without
          			// credentials, and 5 arguments pass the user name and password.
          			if (length == 3)
          			{
                  count = db_.copyMongoDatabase(hostName, port, fromDatabase);
              }
          			else
          			{
          				count = db_.copyMongoDatabase(hostName, port, fromDatabase, userName, password); 
          			}
          			long end = System.currentTimeMillis();
              return Messages.getText("TXT_1201", count, (end-start));
				    }
			      finally
			      {
		    		   if (autoCommit)
	    			   {
		    	        db_.setAutoCommit(autoCommit);
			         }
       		  }
       	 	}
       	 	catch (Exception ex)
       		{
       			// Any exception raised inside the try, including one from getAutoCommit or
       			// setAutoCommit, is rethrown as a RuntimeException that keeps the original message
       			// and cause. The argument-check errors above are thrown before the try and are not
       			// wrapped.
       			throw new RuntimeException(ex.getMessage(), ex);
       		}
        }
        /**
         * Documents only the three-argument form. It prints host, port and database placeholders
         * along with one example call.
         */
        public void help() {
          System.out.println("---------     help db copyMongoDatabase     ---------");
          System.out.println(" ");
          System.out.println(Messages.getText("USE_COPY_MONGODB"));
          System.out.println(Messages.getText("USE_NOSQL_JSON_DOC"));
          System.out.println(" ");
          System.out.println(Messages.getText("USE_USAGE2"));
          System.out.println("db.copyMongoDatabase(\"<hostname>\",<port>,\"<dbname>\")");
          System.out.println(Messages.getText("USE_NOTE_QUOTES"));
          System.out.println(" ");
          System.out.println(Messages.getText("USE_ARGS"));
          System.out.println("host - " + Messages.getText("USE_MONGODB_HOST"));
          System.out.println("port - "+ Messages.getText("USE_MONGODB_PORT"));
          System.out.println("database - "+ Messages.getText("USE_MONGODB_DB_NAME"));
          System.out.println(" ");
          System.out.println(Messages.getText("USE_EXAMPLES"));
          System.out.println("db.copyMongoDatabase(\"remote-host-name\", 27017, \"dbname\"); ");
          System.out.println(" ");
        }
    }
}
