/*
 * Wraps a database cursor as a Rhino script object so the command-line shell can chain calls such
 * as db.coll.find().sort({name:1}).limit(3). The constructor has CmdLineUtil fill a
 * FunctionHandler for this wrapper and installs it as __noSuchMethod__, the hook Rhino calls for
 * methods the object does not define. The action classes read the call's script arguments from
 * args[1], check them, apply them to the shared cursor_ and return either this wrapper for
 * chaining or a result value. The static converters turn script objects, arrays, numbers and dates
 * into the Java values the BSON layer stores, for use in sort documents.
 */
package com.ibm.nosql.json.cmd;

import com.ibm.nosql.bson.types.ObjectId;
import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBCursor;
import com.ibm.nosql.json.api.DBException;
import com.ibm.nosql.json.resources.Messages;
import com.ibm.nosql.json.util.JSONCallback;

import java.sql.Date;
import java.sql.Timestamp;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;

public class JSCursor extends ScriptableObject{
	
	private static final long serialVersionUID = -9209283823227676522L;
	/**
	 * Every action except HelpAction works on this one cursor, so chained calls build up their
	 * settings on the same instance.
	 */
	DBCursor cursor_;

    /**
     * Typed as Callable so it can be installed as a script property; the constructor and
     * HelpAction cast it back to FunctionHandler to reach the actions by name.
     */
    private Callable functionHandler_;

    @SuppressWarnings("unchecked")
	public JSCursor(DBCursor cursor) {
        cursor_ = cursor;
        functionHandler_ = new FunctionHandler();
        CmdLineUtil.populateFunctionHandler((FunctionHandler<String, FunctionAction>)functionHandler_, this);
        // Rhino calls __noSuchMethod__ with the method name and an array of the call's arguments,
        // which is why every action reads args[1] as a NativeArray; DONTENUM keeps the hook out of
        // for-in enumeration of the cursor.
        this.defineProperty("__noSuchMethod__", functionHandler_, ScriptableObject.DONTENUM);
    }

    public Callable getFunctionHandler() {
        return functionHandler_;
    }
	
	
	/**
	 * Copies each property id of a script object into a BasicDBObject and runs every value through
	 * convertScriptingObjects, which recurses back here for nested objects. Integer ids are read
	 * by index and stored under their decimal string, so {0:'a'} becomes {"0":"a"}, while other
	 * ids are read by name.
	 */
	static BasicDBObject toDBObject( NativeObject obj ){

        BasicDBObject dbObj = new BasicDBObject();
        Object[] keys = obj.getAllIds();
        for (Object key : keys) {
            String s_key;
            Object o;
            if (key instanceof Integer) {
                o = obj.get(((Integer)key).intValue(), null);
                s_key = String.valueOf((Integer)key);
            } else {
                s_key = key.toString();
                o = obj.get(s_key, null);
            }
            o = convertScriptingObjects(o);
            dbObj.put(s_key, o);
        }
        return dbObj;
	}
	
    /**
     * The checks below run in order and the first one that applies decides the result; values of
     * any other type, such as strings or booleans, are returned unchanged.
     */
    private static Object convertScriptingObjects(Object o) {
        if (o==null) {
            return null;
        }
        if (o instanceof Double) {
            // JavaScript numbers arrive as Double; whole values become int or long
            double d = ((Double)o).doubleValue();
            // For example 5.0 becomes Integer 5, 3.0E10 exceeds Integer.MAX_VALUE and becomes Long
            // 30000000000, and 2.5 fails this test and falls through unchanged as a Double; NaN
            // also fails because NaN never equals itself.
            if (d==Math.floor(d)){
                long val=(long)d;
                if (val<=Integer.MAX_VALUE && val>=Integer.MIN_VALUE) {
                    return (int)val;
                }
                return val;
            }
        }

        if (o instanceof IdScriptableObject) {
            // A script Date is recognised by its class name; an unparsable date prints as "Invalid
            // Date" and is rejected, otherwise its epoch milliseconds become a java.sql.Date.
            if ("Date".equals(((IdScriptableObject)o).getClassName())){
                String dateString= ScriptRuntime.toString(o);
                if(dateString.equals("Invalid Date")) {
                    throw new RuntimeException(Messages.getText("TXT_1149"));
                }
                Date date= new Date((long)ScriptRuntime.toNumber(o));
                o=date;
            } else if ("Timestamp".equals(((IdScriptableObject)o).getClassName())){
                Timestamp timestamp= new Timestamp((long)ScriptRuntime.toNumber(o));
                o=timestamp;
            }
        }
        // ObjectId values created in the shell unwrap to the ObjectId they hold.
        if (o instanceof JSObjectId){
            o=((JSObjectId)o)._id;
        }
        else if (o instanceof NativeObject) {
            // Nested objects are converted first and then checked for extended-JSON markers; the
            // first marker in this chain wins, so an object carrying both $date and $regex becomes
            // a date, and an object with no marker stays a plain document.
            o = toDBObject( (NativeObject)o );
            if (o instanceof BasicDBObject){
                BasicDBObject dbObject= (BasicDBObject)o;
                if(dbObject.containsField("$oid")){
                    // $oid must be the only field, so {$oid:h, x:1} is rejected with a
                    // DBException.
                    if (dbObject.size() != 1) {
                        throw new DBException(Messages.getText("TXT_1150", "$oid", dbObject));
                    }
                    o= new ObjectId((String)dbObject.get("$oid"));
                } else if(dbObject.containsField("$date")){
                        o= JSONCallback.convertToDate(dbObject);
                } else if(dbObject.containsField("$timestamp")){
                    o= JSONCallback.convertToTimestamp(dbObject);
                } else if(dbObject.containsField("$binary")){
                    o= JSONCallback.convertToBinary(dbObject);
                } else if(dbObject.containsField("$regex")){
                    o= JSONCallback.convertToRegex(dbObject);
                } else if(dbObject.containsField("$ts")){
                    o= JSONCallback.convertToBSONTimestamp(dbObject);
                } else if(dbObject.containsField("$code")){
                    o= JSONCallback.convertToCode(dbObject);
                } else if(dbObject.containsField("$ref")){
                    o= JSONCallback.convertToDBRef(dbObject);
                } else if(dbObject.containsField("$minKey")){
                    o= JSONCallback.convertToMinKey(dbObject);
                } else if(dbObject.containsField("$maxKey")){
                    o= JSONCallback.convertToMaxKey(dbObject);
                } else if(dbObject.containsField("$uuid")){
                    o= JSONCallback.convertToUUID(dbObject);
                }
            }
        }
        else if ( o instanceof NativeArray ){
            o = toDBList( (NativeArray)o );
        }
        return o;
    }
	
	/**
	 * Builds a BasicDBList by converting each element with convertScriptingObjects and appending
	 * it in the order of the ids the array reports, so [1, 2.5, {$oid:h}] becomes a list of
	 * Integer 1, Double 2.5 and an ObjectId.
	 */
	static BasicDBList toDBList( NativeArray obj ){
		
		BasicDBList dbObj = new BasicDBList();
        Object[] keys = obj.getIds();
        for (Object key : keys) {
            Object o;
            o = obj.get((Integer) key, null);
            o = convertScriptingObjects(o);
            dbObj.add(o);
        }
        return dbObj;
	}

	/**
	 * The class name Rhino reports for this script object.
	 */
	public String getClassName(){
        return "DBCursor";
    }
	
	/**
	 * Handles limit(n): only the first script argument is read, extra arguments are ignored, and
	 * the wrapper is returned so further calls can chain.
	 */
	protected class LimitAction implements FunctionAction{

        public Object doAction(Object []args){
            String fct="limit";
            NativeArray arr = (NativeArray)args[1];

            int limit=0;

            // A call with no argument is an error, reported with an empty value.
            if (arr.size() ==0 )
                throw new RuntimeException( Messages.getText("TXT_0120", fct, ""));

            // Numbers may reach Java as Integer or Double; a Double is accepted only when whole,
            // so limit(3.0) sets 3 while limit(2.5) throws, and any non-number, such as a string,
            // throws with that value.
            if (arr.get(0, null) instanceof Integer)
                limit = ((Integer)arr.get(0, null)).intValue( );
            else if (arr.get(0, null) instanceof Double){
                double d=(Double)arr.get(0, null);
                double floor= Math.floor(d);
                if (d!=floor)
                    throw new RuntimeException( Messages.getText("TXT_0120", fct, d));

                limit= (int)floor;
            }
            else
                throw new RuntimeException( Messages.getText("TXT_0120", fct, arr.get(0, null)));

            cursor_.limit(limit);
            return JSCursor.this;
        }

        /**
         * Prints the localized usage text and examples for limit; HelpAction calls each action's
         * help() in turn when listing the cursor commands.
         */
        public void help(){

            System.out.println("---------     help cursor limit" 	      + "     ---------");
            System.out.println(" ");
            System.out.println( Messages.getText("USE_CURSOR_LIMIT"));
            System.out.println(" ");
            System.out.println( Messages.getText("USE_USAGE2"));
            System.out.println(" db.collection.find([<selectProjection>]).limit([<rows>]) ");
            System.out.println(" ");
            System.out.println( Messages.getText("USE_ARGS") );
            System.out.println(" rows     - " + Messages.getText("USE_CURSOR_LIMIT_ROWS_ARG1") );
            System.out.println("            "+Messages.getText("USE_CURSOR_LIMIT_ROWS_ARG2"));
            System.out.println(" ");
            System.out.println( Messages.getText("USE_EXAMPLES" ));
            System.out.println(" db.coll.find({x:1}).limit(3)" );
            System.out.println(" db.coll.find().limit(2)" );
        }

    }

	/**
	 * Handles skip(n) with the same argument checks as limit, except that an Integer must be
	 * non-negative: an Integer -1 fails the first test, is not a Double, and ends in the error
	 * branch.
	 */
	protected class SkipAction implements FunctionAction{

        public Object doAction(Object []args){
            String fct="skip";
            NativeArray arr = (NativeArray)args[1];

            int offset=0;

            if (arr.size() ==0 )
                throw new RuntimeException( Messages.getText("TXT_0120", fct, ""));

            if (arr.get(0, null) instanceof Integer && ((Integer)arr.get(0, null)).intValue()>=0)
                offset = ((Integer)arr.get(0, null)).intValue( );
            else if (arr.get(0, null) instanceof Double){
                double d=(Double)arr.get(0, null);
                double floor= Math.floor(d);
                if (d!=floor)
                    throw new RuntimeException( Messages.getText("TXT_0120", fct, d));

                offset= (int)floor;
            }
            else
                throw new RuntimeException( Messages.getText("TXT_0120", fct, arr.get(0, null)));

            cursor_.skip(offset);
            return JSCursor.this;
        }

        public void help(){
            System.out.println("---------     help cursor skip" 	              + "     ---------");
            System.out.println(" ");
            System.out.println( Messages.getText("USE_CURSOR_SKIP"));
            System.out.println(" ");
            System.out.println( Messages.getText("USE_USAGE2"));
            System.out.println(" db.collection.find([<selectProjection>]).skip([<rows>]) ");
            System.out.println(" ");
            System.out.println( Messages.getText("USE_ARGS") );
            System.out.println(" rows     - " + Messages.getText("USE_CURSOR_SKIP_ROWS_ARG") );
            System.out.println(" ");
            System.out.println( Messages.getText("USE_EXAMPLES" ));
            System.out.println(" db.coll.find({x:1}).skip(3)" );
            System.out.println(" db.coll.find().skip(2)" );
        }
    }

    /**
     * Handles lazyFetch(), which accepts no arguments; lazyFetch(1) throws with the number of
     * arguments given. Otherwise the setting is applied to the cursor and the wrapper is returned
     * for chaining.
     */
    protected class LazyFetchAction implements FunctionAction{

        public Object doAction(Object []args){
            String fct="lazyFetch";
            NativeArray arr = (NativeArray)args[1];

            if (arr.getLength()>0)
                throw new RuntimeException( Messages.getText("TXT_0109", fct, arr.getLength()));
            cursor_.lazyFetch();
            return JSCursor.this;
        }

        public void help(){
            System.out.println("---------     help cursor lazyFetch" 	              + "     ---------");
            System.out.println(" ");
            System.out.println( Messages.getText("USE_CURSOR_LAZY_FETCH"));
            System.out.println(" ");
            System.out.println( Messages.getText("USE_USAGE2"));
            System.out.println(" db.collection.find([<selectProjection>]).lazyFetch() ");
            System.out.println(" ");
            System.out.println( Messages.getText("USE_ARGS") );
            System.out.println(" " + Messages.getText("USE_NO_ARGS") );
            System.out.println(" ");
            System.out.println( Messages.getText("USE_EXAMPLES" ));
            System.out.println(" db.coll.find({x:1}).lazyFetch()" );
            System.out.println(" db.coll.find().lazyFetch()" );
        }
    }

    /**
     * Handles sort(orderBy[, options]). Both arguments must be script objects and are converted
     * with toDBObject, so an array value such as {age:[1,"$int"]} arrives as a BasicDBList.
     * options stays null when only orderBy is given. A non-object second argument throws, and a
     * missing or non-object first argument throws naming it, with the text null when it is absent.
     */
    protected class SortAction implements FunctionAction{

        public Object doAction(Object []args){
            String fct="sort";
            NativeArray arr = (NativeArray)args[1];

            BasicDBObject orderBy = null;
            BasicDBObject orderByOptions = null;

            if (arr.size() ==0 )
                throw new RuntimeException( Messages.getText("TXT_1151", "null"));

            if (arr.get(0, null) instanceof NativeObject){
                NativeObject obj= (NativeObject)arr.get(0, null);
                orderBy = toDBObject(obj);

                if (arr.getLength() > 1){
                    if (arr.get(1, null) instanceof NativeObject){
                        NativeObject obj1= (NativeObject)arr.get(1, null);
                        orderByOptions = toDBObject(obj1);
                    }
                    else
                        throw new RuntimeException( Messages.getText("TXT_1152", arr.get(1, null)));
                }
                cursor_.sort( orderBy, orderByOptions);
            }
            else
                throw new RuntimeException( Messages.getText("TXT_1151", arr.get(0, null)));
            return JSCursor.this;
        }

        public void help(){
            System.out.println("---------     help cursor sort" 	              + "     ---------");
            System.out.println(" ");
            System.out.println( Messages.getText("USE_CURSOR_SORT"));
            System.out.println(" ");
            System.out.println( Messages.getText("USE_USAGE2"));
            System.out.println(" db.collection.find([<selectProjection>]).sort(<orderBy>,[array]) ");
            System.out.println(" ");
            System.out.println( Messages.getText("USE_ARGS") );
            System.out.println(" orderBy - " + Messages.getText("USE_CURSOR_SORT_ORDERBY_ARG1"));
            System.out.println(" array - " + Messages.getText("USE_CURSOR_SORT_ARRAY_ARG1"));
            System.out.println(" ");
            System.out.println( Messages.getText("USE_EXAMPLES" ));
            System.out.println(" db.coll.find().sort({name:1}) - " + Messages.getText("USE_SORT_NAME_ASC"));
            System.out.println(" db.coll.find().sort({age:[1, \"$int\"]}) - " + Messages.getText("USE_SORT_AGE_ASC"));
            System.out.println(" db.coll.find().sort({\"employee.name\":[-1,\"$string\",50]})  - " + Messages.getText("USE_SORT_EMP_NAME_DESC"));
            System.out.println(" db.coll.find().sort({phones:1},{array:true}) - "+ Messages.getText("USE_SORT_PHONES_ARR_ASC"));
        }
    }

    /**
     * Handles size(), which accepts no arguments; unlike the setters it returns the cursor's Long
     * count to the script rather than the wrapper, so it ends a chain. A null argument array is
     * also accepted here.
     */
    protected class SizeAction implements FunctionAction{

        public Object doAction(Object []args){
            String fct="size";
            NativeArray arr = (NativeArray)args[1];

            if( arr != null && arr.getLength()>0)
                throw new RuntimeException( Messages.getText("TXT_0109", fct, arr.getLength()));
            Long count = cursor_.size();
            return count;
        }

        public void help(){
            System.out.println("---------     help cursor size" 	              + "    ---------");
            System.out.println(" ");
            System.out.println( Messages.getText("USE_CURSOR_SIZE"));
            System.out.println(" ");
            System.out.println( Messages.getText("USE_USAGE2"));
            System.out.println(" db.collection.find([<selectProjection>]).size() ");
            System.out.println(" ");
            System.out.println( Messages.getText("USE_ARGS") );
            System.out.println(" " + Messages.getText("USE_NO_ARGS") );
            System.out.println(" ");
            System.out.println( Messages.getText("USE_EXAMPLES" ));
            System.out.println(" db.coll.find({x:1}).size()" );
            System.out.println(" db.coll.find().size()" );
        }
    }

    /**
     * Handles batchSize(n) with the same whole-number checks as limit; negative values are passed
     * on to the cursor, as the help example batchSize(-3) shows.
     */
    protected class BatchSizeAction implements FunctionAction{

        public Object doAction(Object []args){
            String fct="batchSize";
            NativeArray arr = (NativeArray)args[1];

            int limit=0;

            if (arr.size() ==0 )
                throw new RuntimeException( Messages.getText("TXT_0120", fct, ""));

            if (arr.get(0, null) instanceof Integer)
                limit = ((Integer)arr.get(0, null)).intValue( );
            else if (arr.get(0, null) instanceof Double){
                double d=(Double)arr.get(0, null);
                double floor= Math.floor(d);
                if (d!=floor)
                    throw new RuntimeException( Messages.getText("TXT_0120", fct, d));

                limit= (int)floor;
            }
            else
                throw new RuntimeException( Messages.getText("TXT_0120", fct, arr.get(0, null)));

            cursor_.batchSize(limit);
            return JSCursor.this;
        }

        public void help(){

            System.out.println("---------     help cursor batchSize"    + "     ---------");
            System.out.println(" ");
            System.out.println( Messages.getText("USE_CURSOR_BATCH_SIZE"));
            System.out.println(" ");
            System.out.println( Messages.getText("USE_USAGE2"));
            System.out.println(" db.collection.find([<selectProjection>]).batchSize([<size>]) ");
            System.out.println(" ");
            System.out.println( Messages.getText("USE_ARGS") );
            System.out.println(" size - " + Messages.getText("USE_CURSOR_BATCH_SIZE_ARG1") );
            System.out.println(" ");
            System.out.println( Messages.getText("USE_EXAMPLES" ));
            System.out.println(" db.coll.find({x:1}).batchSize(2)" );
            System.out.println(" db.coll.find().batchSize(-3)" );
        }
    }

    /**
     * Prints the cursor command list by walking every name registered in this wrapper's function
     * handler and calling that action's own help(), so any action registered there appears without
     * changes here. Returns an empty string as the script result.
     */
    protected class HelpAction implements FunctionAction{

        public Object doAction(Object []args){

            System.out.println(Messages.getText("USE_LIST_OF_CMDS_CURSOR"));
            System.out.println();

            System.out.println("   " + Messages.getText("USE_CURSOR_CMDS_USAGE"));
            // getFunctionHandler is typed Callable; this cast recovers the map from command names
            // to actions.
            FunctionHandler<String, FunctionAction> handler = (FunctionHandler)getFunctionHandler();
            for(String key : handler.getFunctionActions().keySet()){
                System.out.print("       " + key + " - ");
                (handler.getAction(key)).help();
            }

            return "";
        }

        /**
         * Describes the help command itself, including the "help cursor limit" form.
         */
        public void help(){

            System.out.println("---------     help cursor help" 	              + "     ---------");
            System.out.println(" ");
            System.out.println( Messages.getText("USE_CURSOR_HELP"));
            System.out.println( Messages.getText("USE_CURSOR_HELP_DETAILS"));
            System.out.println(" ");
            System.out.println( Messages.getText("USE_USAGE2"));
            System.out.println(" help cursor limit");
            System.out.println(" db.collection.find().help()");
            System.out.println(" ");
        }
    }
}
