/*
 * Translates a list of aggregation pipeline tasks into one nested SQL statement over a
 * collection's table. buildQuery runs a DBQueryAnalyzer to split the user tasks into SQL tasks and
 * collect field data types. It then calls makeSQL once per task. Each task's SELECT becomes the
 * derived table in the next task's FROM clause, so the last statement built is the whole query.
 * Per-task state (projection, sort, match, group keys, unwind keys) is loaded into fields at the
 * start of makeSQL and read by the select, where, group-by and order-by builders. Fields that
 * outlive a task, such as tableCounter_, decodeKeys_, params_, useJSON_ and afterGroup_, carry
 * aliases, decode marks, bound parameters and mode flags forward to later tasks and to the caller,
 * who reads them through the package getters after buildQuery returns.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.json.JSONUtil;
import com.ibm.nosql.json.internal.NoSQLProperties;
import com.ibm.nosql.json.resources.Messages;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *
 * <p>  This is the generator for SQL queries for Hybrid collections
 *   The builder will convert each task into one or more SQL selects
 */
public class DBQueryBuilder extends DBQueryCommon {

    /**
     * Read once at class load; Boolean.parseBoolean yields false when the property is absent. When
     * true, buildQuery prints every user task (if there is more than one) and then pretty-prints
     * the finished SQL.
     */
    public static boolean printPrettySQL = Boolean.parseBoolean(NoSQLProperties.getProperty("nosql.printPrettyAggregationSQL"));

    /**
     * When true, applyDataType accepts a projection or sort key written as "$field" and strips the
     * "$". When false, such a key is rejected with a DBException unless it is a known function
     * operator.
     */
    private static boolean FIELD_PREFIX_ALLOWED = true;

    /**
     * Classification codes that getFunction hands back through its one-element list;
     * buildFieldContent compares them to choose between grouping, arithmetic, plain function and
     * date handling, and rejects TYPE_OLAP outright.
     */
    private static int TYPE_DEFAULT = 0;
    private static int TYPE_GROUPING = 1;
    private static int TYPE_ARITHMETIC = 2;
    private static int TYPE_FUNCTION = 3;
    private static int TYPE_DATETIME = 4;
    private static int TYPE_OLAP = 5;

    /**
     * Pipeline stage names as they appear in user tasks; TASK_UNWIND and TASK_GROUP also appear in
     * the error text thrown by buildUnwindSnippet and buildGroupBy.
     */
    static final String TASK_DISTINCT = "$distinct";

    static final String TASK_SORT = "$sort";
    static final String TASK_GROUP = "$group";
    static final String TASK_MATCH = "$match";
    static final String TASK_UNWIND = "$unwind";
    static final String TASK_PROJECT = "$project";
    static final String TASK_LIMIT = "$limit";
    static final String TASK_SKIP = "$skip";
    static final String TASK_TIMETRAVEL = "$timeTravel";

    /**
     * User-facing operator keys; getFunction maps each one to the matching FCT_ SQL token below,
     * and isOtherFunction and isDateFunction use these keys to tell operators apart from
     * "$"-prefixed field names.
     */
    static final String OP_ADD = "$add";
    static final String OP_INC = "$inc";
    static final String OP_DIVIDE = "$divide";
    static final String OP_MULTIPLY = "$multiply";
    static final String OP_SUBTRACT = "$subtract";
    static final String OP_MODULO = "$mod";
    static final String OP_COUNT = "$count";
    static final String OP_SUM = "$sum";
    static final String OP_AVG = "$avg";
    static final String OP_LAST = "$last";
    static final String OP_FIRST = "$first";
    static final String OP_MIN = "$min";
    static final String OP_MAX = "$max";
    static final String OP_CONCAT = "$concat";
    static final String OP_SUBSTR = "$substr";
    static final String OP_TOLOWER = "$toLower";
    static final String OP_TOUPPER = "$toUpper";
    static final String OP_STR_CMP = "$strcasecmp";
    static final String OP_IF_NULL = "$ifNull";

    /**
     * SQL tokens for the operators. Arithmetic tokens carry their own spaces because they are
     * placed between operands, while function tokens are followed by "(" when they are emitted.
     */
    static final String FCT_ADD = " + ";
    static final String FCT_INC = " + ";
    static final String FCT_DIVIDE = " / ";
    static final String FCT_MULTIPLY = " * ";
    static final String FCT_SUBTRACT = " - ";
    static final String FCT_MODULO = "MOD";
    static final String FCT_COUNT = "COUNT";
    static final String FCT_SUM = "SUM";
    static final String FCT_AVG = "AVG";
    /**
     * FCT_LAST and FCT_FIRST open two parentheses that buildFieldContent closes with ")) " after
     * the column. MIN keeps the single value whose RANK_DESC or RANK_ASC column equals 1; those
     * rank columns are produced by buildRankOverSnippet.
     */
    static final String FCT_LAST = "MIN(DECODE(RANK_DESC, 1,";
    static final String FCT_FIRST = "MIN(DECODE(RANK_ASC, 1,";
    static final String FCT_MIN = "MIN";
    static final String FCT_MAX = "MAX";
    static final String FCT_CONCAT = "CONCAT";
    static final String FCT_SUBSTR = "SUBSTR";
    static final String FCT_TOLOWER = "LOWER";
    static final String FCT_TOUPPER = "UPPER";
    static final String FCT_STR_CMPR = " ";
    /**
     * The opening parenthesis is part of the token, so buildFieldContent leaves out its own "("
     * for $ifNull and only closes the list.
     */
    static final String FCT_IF_NULL = "COALESCE(";

    /**
     * Date-part operators; getFunction maps them to the FCT_DATE_ names below, and
     * getFuncNameForGroup accepts most of them as group-key functions.
     */
    static final String OP_DATE_WEEK = "$week";
    static final String OP_DATE_YEAR = "$year";
    static final String OP_DATE_MONTH = "$month";
    static final String OP_DATE_DAYOFWEEK = "$dayOfWeek";
    static final String OP_DATE_DAYOFMONTH = "$dayOfMonth";
    static final String OP_DATE_DAYOFYEAR = "$dayOfYear";
    static final String OP_DATE_MINUTE = "$minute";
    static final String OP_DATE_SECOND = "$second";
    static final String OP_DATE_MILLISECOND = "$millisecond";
    static final String OP_DATE_HOUR = "$hour";

    static final String FCT_DATE_WEEK = "WEEK";
    static final String FCT_DATE_YEAR = "YEAR";
    static final String FCT_DATE_MONTH = "MONTH";
    static final String FCT_DATE_DAYOFWEEK = "DAYOFWEEK";
    static final String FCT_DATE_DAYOFMONTH = "DAY";
    static final String FCT_DATE_DAYOFYEAR = "DAYOFYEAR";
    static final String FCT_DATE_MINUTE = "MINUTE";
    static final String FCT_DATE_SECOND = "SECOND";
    /**
     * Maps $millisecond to a microsecond extraction; buildFieldContent divides the result by 1000,
     * so a microsecond value of 250000 yields 250.
     */
    static final String FCT_DATE_MSECOND = "MICROSECOND";
    static final String FCT_DATE_HOUR = "HOUR";

    static final String OP_DATE_EXT_TIMESTAMP = "$timestamp"; // Hybrid extension
    static final String OP_DATE_EXT_WEEKISO = "$weekISO"; // Hybrid extension
    static final String OP_DATE_EXT_DAYOFWEEKISO = "$dayOfWeekISO"; // Hybrid extension
    static final String OP_DATE_EXT_DAYNAME = "$dayname"; // Hybrid extension
    static final String OP_DATE_EXT_JULIANDAY = "$julianday"; // Hybrid extension
    static final String OP_DATE_EXT_LASTDAY = "$lastday"; // Hybrid extension
    static final String OP_DATE_EXT_MONTHNAME = "$monthname"; // Hybrid extension
    static final String OP_DATE_EXT_TIMESTAMPDIFF = "$timestampdiff"; // Hybrid extension

    /**
     * SQL names for the extension date operators. Only the names without the x prefix are
     * referenced by getFunction, getFuncNameForGroup or getDefaultDataType.
     */
    static final String FCT_DATE_EXT_TIMESTAMP = "TIMESTAMP"; // Hybrid extension
    static final String FCT_DATE_EXT_WEEKISO = "WEEK_ISO"; // Hybrid extension
    static final String FCT_DATE_EXT_DAYOFWEEKISO = "DAYOFWEEK_ISO";
    static final String xFCT_DATE_EXT_DAYNAME = "DAYNAME";
    static final String xFCT_DATE_EXT_JULIANDAY = "JULIANDAY";
    static final String xFCT_DATE_EXT_LASTDAY = "LASTDAY";
    static final String xFCT_DATE_EXT_MONTHNAME = "MONTHNAME";
    static final String xFCT_DATE_EXT_TIMESTAMPDIFF = "TIMESTAMPDIFF";

    // global values
    private DBObject projectObj_ = null;
    /**
     * Read only by makeSelectWithoutProjection. When non-null, its keys are re-selected as quoted
     * column names of the inner query instead of ID and DATA. initFields resets it to null.
     */
    private DBObject projectObjSave_ = null;
    /**
     * Copied from the current task at the start of each makeSQL call. projectObj_ and sortObj_ are
     * also run through applyDataType before any clause is built.
     */
    private DBObject matchObj_ = null;
    private DBObject sortObj_ = null;

    // values tied to a user task
    private DBQueryTask currentTask_ = null;

    /**
     * True only while the first SQL task is built, when columns are read from the stored document.
     * buildQuery clears it after that task, so later tasks address the named columns of the inner
     * select. Many branches in the select and unwind builders depend on it.
     */
    boolean useJSON_ = true;
    /**
     * Reset by initFields; no shown method sets or reads it otherwise.
     */
    boolean finalSQL_ = false;
    boolean useExtensions = true;

    /**
     * False until the first makeFromClause call. From then on each new FROM clause wraps the
     * previous task's SQL as a derived table instead of naming the collection table.
     */
    boolean embed_ = false;
    /**
     * Set after a task with unwind keys and cleared once a later task with a select producer has
     * used that table snippet. While it is set, buildWhereClause turns on useJson2Bson_ for the
     * duration of the where-clause build.
     */
    boolean adjustForUnwind_ = false;
    /**
     * Turned on by buildGroupBy. Before any grouping, applyDataType rewrites an "_id" source to
     * "id", the stored document id column; after grouping, "_id" names the group key instead.
     */
    boolean afterGroup_ = false;

    /**
     * The select projection of the most recently built task. getCurrentSelectProjection returns it
     * when selectProjection_ is empty.
     */
    private DBObject selectProjection_save = null;

    /**
     * Next number for table aliases. initFields uses 0 for the base table "t0" and leaves the
     * counter at 1; buildUnwindSnippet and makeFromClause each take a number and increment it, so
     * aliases never repeat within one statement.
     */
    private int tableCounter_ = 0;

    /**
     * Not touched by the shown methods; initFields instead checks collection_.timeTravelIdx_
     * before calling timeFields().
     */
    protected ArrayList<DB.IndexInfo> timeTravelCols_;

    /**
     * Bound parameter values gathered by every buildWhereClause call in task order. The caller
     * reads them through getParameters to bind the placeholders in the final SQL. initFields does
     * not clear this list.
     */
    private ArrayList<Object> params_ = new ArrayList<Object>();
    // used for $distinct.
    ArrayList<String[]> distinctKeys_ = new ArrayList<String[]>();

    /**
     * unwindKeysForFrom_ drives the json_table snippets that buildUnwindSnippet appends to the
     * FROM clause. unwindKeysForSelect_ lists the unwound values the select list must expose. Both
     * are replaced only when a task has unwind keys, so later tasks keep the last set.
     */
    ArrayList<DBFieldInfo> unwindKeysForFrom_ = null;
    ArrayList<DBFieldInfo> unwindKeysForSelect_ = null;
    /**
     * Output column names that the row reader must decode rather than take as plain values. "ID"
     * is added for the document id unless the task uses a custom id.
     */
    ArrayList<String> decodeKeys_ = new ArrayList<String>();
    /**
     * groupKeys_ drives the GROUP BY of the current task. previousGroupKeys_ is what getGroupKeys
     * returns when the current task has none, so a task after a $group still reports its keys.
     */
    ArrayList<DBFieldInfo> groupKeys_ = new ArrayList<DBFieldInfo>();
    ArrayList<DBFieldInfo> previousGroupKeys_ = new ArrayList<DBFieldInfo>();
    /**
     * Not filled by any of the shown methods.
     */
    ArrayList<String> orderKeys_ = new ArrayList<String>();

    /**
     * The base table with alias t0, set once by initFields. makeInClause always reads ids from it,
     * even when later tasks select from nested derived tables.
     */
    private String from_ = null;
    /**
     * Grows task by task: the base table plus any unwind snippets, then "( previous SQL ) AS Tn"
     * once embedding starts.
     */
    protected String fromClause_ = null;
    /**
     * The latest full statement. makeFromClause wraps it for the next task, and buildQuery returns
     * the final value.
     */
    protected String sql_ = null;
    private String select_ = null;

    /**
     * Kept only to feed the analyzer and the debug print. buildQuery works from the analyzer's SQL
     * tasks, which may split, merge or skip user tasks.
     */
    private ArrayList<DBObject> tasks_ = new ArrayList<DBObject>(); // original user tasks passed in
    /**
     * Copied from buildQuery's argument and passed through to getColumnName and the where-clause
     * builder.
     */
    private boolean useTableFunction_ = false;
    /**
     * Taken from the analyzer. When false, the order by is forced to JSON form and
     * buildWhereClause also uses JSON form unless unwind keys are present.
     */
    private boolean hasData_ = true;
    /**
     * Time-travel settings reported by the analyzer, exposed to the caller through getSystemDate,
     * getBusinessDate and useTimeTravel.
     */
    private String systemDate_ = null;
    private String businessDate_ = null;
    private boolean useTimeTravel_ = false;
    /**
     * Names of system-time columns appended to a select without projection, so the row reader can
     * find them. It is set to null by initFields and rebuilt by makeSelectWithoutProjection.
     */
    ArrayList<String> timeFields_ = new ArrayList<String>();

    /**
     * Only stores the tasks. No SQL is produced until buildQuery, which resets all builder state
     * first.
     */
    public DBQueryBuilder(DBCollection collection, ArrayList<DBObject> tasks) {

        super(collection);
        tasks_ = tasks;
    }

    /**
     * May be null: initFields clears it, and it is rebuilt only when a task selects without a
     * projection.
     */
    ArrayList<String> getTimeFields() {
        return timeFields_;
    }

    /**
     * Falls back to the projection saved by the last makeSQL call when the current one is null or
     * empty.
     */
    DBObject getCurrentSelectProjection() {
        if ((selectProjection_ == null) || (selectProjection_.entrySet().isEmpty()))
            return selectProjection_save;
        else
            return selectProjection_;
    }

    String getSQL() {
        return sql_;
    }

    ArrayList<Object> getParameters() {
        return params_;
    }

    /**
     * Returns the previous task's group keys when the current task has none, so callers see the
     * keys of the most recent $group.
     */
    ArrayList<DBFieldInfo> getGroupKeys() {
        if ((groupKeys_ == null) || groupKeys_.size() == 0) {
            return previousGroupKeys_;
        }
        return groupKeys_;
    }

    /**
     * Returns the unwind keys most recently set by any task, or null if none had unwind keys.
     */
    ArrayList<DBFieldInfo> getUnwindKeys() {

        return unwindKeysForSelect_;

    }

    /**
     * Includes the types copied onto projection and sort targets by applyDataType, not only those
     * reported by the analyzer.
     */
    HashMap<String, DBFieldInfo> getDataTypes() {
        return dataTypes_;
    }

    ArrayList<String> getDecodeKeys() {
        return decodeKeys_;
    }

    boolean hasData() {
        return hasData_;
    }

    String getSystemDate() {
        return systemDate_;
    }

    String getBusinessDate() {
        return businessDate_;
    }

    boolean useTimeTravel() {
        return useTimeTravel_;
    }

    /**
     * @param useTableFunction true when table functions can be used for the select clause, group by, etc.
     * @return SQL statement
     *         <p/>
     *         Convert a filter and a list of PipeLine Commands into SQL.
     */

    String buildQuery(boolean useTableFunction) {
        DBQueryAnalyzer dqba = null;

        // An empty pipeline is rejected before any state is reset.
        if ((tasks_ == null) || (tasks_.size() == 0))
            throw new RuntimeException(Messages.getText("TXT_0335"));

        // Must be set before makeSQL, because the where-clause and column builders read this field
        // rather than take it as an argument.
        useTableFunction_ = useTableFunction; // for analyze select clause, group by, etc.

        // Resets all per-query state, so one builder can run buildQuery more than once. This must
        // happen before the analyzer's results are copied in, because initFields clears
        // useTimeTravel_ and timeFields_.
        initFields();
        dqba = new DBQueryAnalyzer(); // Create an analyzer object and use it for the rest of the query
        // The analyzer turns user tasks into SQL tasks and data types. dataTypes_ is taken from it
        // afterwards, replacing whatever the superclass held.
        dqba.makeSQLQueryTasks(collection_, tasks_);

        ArrayList<DBQueryTask> dqt = dqba.getSQLTasks();
        dataTypes_ = dqba.getDataTypes();

        hasData_ = dqba.hasData();
        useTimeTravel_ = dqba.useTimeTravel();
        businessDate_ = dqba.getBusinessTime();
        systemDate_ = dqba.getSystemTime();

        printFieldInfo(false);

        // Each iteration builds one SELECT and stores it in sql_. Because makeFromClause wraps the
        // previous sql_, task i+1 selects from task i, and only the last statement is returned.
        for (int i = 0; i < dqt.size(); i++) {

            currentTask_ = dqt.get(i);
            // Tasks the analyzer marked as ignorable, or null entries, add no nesting level.
            if (currentTask_ == null || currentTask_.ignoreTask())
                continue;

            // Unwind keys are replaced only when present, so a later task without unwind keys
            // still sees the previous set in the select builders.
            if (currentTask_.hasUnwindKeys()) {
                unwindKeysForFrom_ = currentTask_.getUnwindKeysForFrom();
                unwindKeysForSelect_ = currentTask_.getUnwindKeysForSelect();
            }

            // makeFromClause must run before makeSQL builds the select, since it consumes table
            // numbers from tableCounter_ that makeSelectWithoutProjection later reads.
            sql_ = makeSQL(makeFromClause());

            // From the second task on, fields are columns of the inner select, not paths into the
            // stored document.
            useJSON_ = false;

            // A task with no offset drops its previous group keys after its SQL is built.
            if (currentTask_.getOffset() == 0)
                currentTask_.setPreviousGroupKeys(null);

            // The order of these two checks matters: a task that both uses the pending unwind
            // snippet and has its own unwind keys leaves the flag set for the next task.
            if (adjustForUnwind_ && currentTask_.hasSelectProducer())
                adjustForUnwind_ = false; // we used the table snippet from this adjustment

            if (currentTask_.hasUnwindKeys())
                adjustForUnwind_ = true;
            //this is used in the next SQL task to reference a table snippet
        }

        // Debug output only; it does not change the returned SQL.
        if (printPrettySQL) {
            if (tasks_.size() > 1) {
                System.out.println("***-------------------------------------");
                for (int i = 0; i < tasks_.size(); i++)
                    System.out.println(tasks_.get(i));
            }
            JSONUtil.prettyPrintSQL(sql_);
        }
        return sql_; // whole SQL statement built
    }

    /**
     * Dumps the data-type cache for debugging. The shown calls pass false, so nothing is printed.
     */
    private void printFieldInfo(boolean printit) {

        if (printit && dataTypes_ != null) {

            System.out.println("----- initial datatype population --------");
            DBFieldInfo finfo = null;
            Set<Map.Entry<String, DBFieldInfo>> ds = dataTypes_.entrySet();

            for (Map.Entry<String, DBFieldInfo> field : ds) {
                finfo = field.getValue();
                System.out.println(finfo.getFieldName() + ", " + finfo.getTargetName() + ", " + finfo.getDataType() + ", " + finfo.isArray()
                        + ", " + finfo.isMustDecode() + ", " + finfo.isArrayElement());
            }
        }
    }

    /**
     * Clears the results of any previous buildQuery and starts the FROM clause at the base table.
     * The collection table gets alias t0, and tableCounter_ is left at 1 for the next alias.
     */
    private void initFields() {

        sql_ = null;
        projectObj_ = null;
        projectObjSave_ = null;
        matchObj_ = null;
        groupKeys_ = null;
        previousGroupKeys_ = null;
        distinctKeys_ = null;
        sortObj_ = null;
        selectProjection_ = new BasicDBObject();
        useJSON_ = true;

        unwindKeysForFrom_ = null;
        unwindKeysForSelect_ = null;
        decodeKeys_ = new ArrayList<String>();
        embed_ = false;
        tableCounter_ = 0;
        // from_ keeps this first FROM text for the IN subqueries, while fromClause_ is later
        // extended and wrapped.
        from_ = collection_.getFullName() + " t" + tableCounter_;
        tableCounter_ += 1;
        fromClause_ = from_;

        finalSQL_ = false;

        adjustForUnwind_ = false;
        useTimeTravel_ = false;
        // timeFields_ is cleared before timeFields() runs, so only a collection with a non-empty
        // time-travel index list gets fresh time columns here.
        timeFields_ = null;
        afterGroup_ = false;
        useJson2Bson_ = false;

        if ((collection_.timeTravelIdx_ != null) && (!collection_.timeTravelIdx_.isEmpty()))
            timeFields();

    }

    /**
     * Returns the FROM clause for the current task. The first call appends any $unwind table
     * functions to the base table, and every later call wraps the previous SQL. For example, after
     * one earlier task with tableCounter_ at 1, the result is "( <previous SQL>) AS T1 " and the
     * counter becomes 2.
     */
    protected String makeFromClause() {

        // Unwind snippets are added only on the first call; once embedded, unwound values come
        // from the inner select's columns.
        if (embed_) {
            fromClause_ = "( " + sql_;
            fromClause_ += ") AS T" + tableCounter_ + " ";
            tableCounter_ += 1;
        } else {
            // Adjust for any $unwind operators
            String snip = "";
            if (unwindKeysForFrom_ != null && unwindKeysForFrom_.size() > 0) {
                snip = buildUnwindSnippet();
            }
            fromClause_ = fromClause_ + snip;
        }

        // Set after the first call, so every following task nests the previous one.
        embed_ = true;

        return fromClause_;
    }

    /**
     * Walks a projection or sort object and copies known data types from source fields onto the
     * names the SQL will output, recursing into nested objects. For {total: "$price"} with price
     * known, dataTypes_ gains "total" with price's type. For {_id: "$dept"}, both "_id" and
     * "_id.dept" gain dept's type. Dotted names that are not yet known get an element entry
     * through makeInfoForElement, but only in JSON mode.
     */
    private void applyDataType(String parent, BasicDBObject obj, boolean checkPrefix) {
        DBFieldInfo finfo = null;
        Iterator<Map.Entry<String, Object>> iter = obj.entrySet().iterator();
        String key = "";
        Object value = null;
        String sval = "";
        boolean isFunction = false;

        while (iter.hasNext()) {

            Map.Entry<String, Object> entry = iter.next();
            key = entry.getKey();
            value = entry.getValue();
            isFunction = false;

            // A "$" key is either an operator, which is only allowed below a named parent, or a
            // field reference, whose prefix is stripped.
            if (key.startsWith("$")) {
                if (isOtherFunction(key) || isDateFunction(key)) {
                    if (parent == null)
                        throw new DBException(Messages.getText("TXT_0101", entry));
                    // else we have a function
                    isFunction = true;
                } else { // key starts with $

                    // Applies to keys such as "$price: 1" in a sort, which become "price".
                    if (FIELD_PREFIX_ALLOWED) {
                        key = key.substring(1);
                    } else
                        throw new DBException(Messages.getText("TXT_0101", entry));
                }
            }

            // Integer values are inclusion flags or sort directions. They only copy types: under
            // "_id", {_id: {dept: 1}} types "_id.dept" like dept; under another parent, the parent
            // takes the key's type. At top level, an unknown dotted key gets element info.
            if (value instanceof Integer) {

                if (!isFunction) {
                    if (parent != null) {

                        // Keys already starting with "_id" are skipped here so that "_id._id..."
                        // entries are never created.
                        if (parent.equalsIgnoreCase("_id")) {
                            if (!key.startsWith("_id"))
                                if (dataTypes_.containsKey(key)) {
                                    dataTypes_.put("_id." + key, new DBFieldInfo("_id." + key, "_id." + key, dataTypes_.get(key).getDataType()));
                                }
                        } else {
                            if (dataTypes_.containsKey(key))
                                dataTypes_.put(parent, new DBFieldInfo(parent, parent, dataTypes_.get(key).getDataType()));
                        }
                    } else {  // self referencing
                        if (useJSON_ && key.contains(".") && (dataTypes_.containsKey(key) == false) && key.startsWith("_id") == false) {
                            makeInfoForElement(dataTypes_, currentTask_, key);
                        }
                    }
                }
                continue;
            } else {
                // String values name a source field; the "$" prefix is removed before the cache
                // lookup.
                if (value instanceof String) {
                    sval = (String) value;
                    if (sval.startsWith("$")) {
                        sval = sval.substring(1);
                    }

                    // An "_id" target takes its source's type, and the key is rewritten to
                    // "_id.<source>" so the lookup below also types the compound name.
                    if (key.equalsIgnoreCase("_id")) {
                        if (dataTypes_.containsKey(sval)) {
                            dataTypes_.put(key, new DBFieldInfo(sval, key, dataTypes_.get(sval).getDataType()));
                        }

                        if (!sval.startsWith("_id"))
                            key += "." + sval;

                    }

                    // Registers unknown dotted sources such as "items.qty" so later column
                    // builders know whether they need decoding or array-element access.
                    if (useJSON_ && sval.contains(".") && (dataTypes_.containsKey(sval) == false)) {
                        makeInfoForElement(dataTypes_, currentTask_, sval); // handle unnamed array element
                    }

                    // Before a $group, "_id" means the document id, which the cache lists as "id".
                    if ((afterGroup_ == false) && (sval.equals("_id"))) {
                        sval = "id";
                    }

                    // The target name is chosen from the parent (unless the parent is an operator)
                    // and then overridden by the key when the key differs from the source. For
                    // {$sum: "$qty"} under parent "n", "n" is typed like qty. Copying isArray,
                    // mustDecode and isArrayElement keeps the decode and array handling of the
                    // source.
                    if (dataTypes_.containsKey(sval)) {
                        String fikey = null;
                        if (parent != null && !isOtherFunction(parent) && !isDateFunction(parent))
                            fikey = parent;
                        if ((isFunction == false) && !sval.equals(key))
                            fikey = key;
                        if (fikey != null) {
                            finfo = new DBFieldInfo(sval, fikey, dataTypes_.get(sval).getDataType());
                            finfo.setIsArray(dataTypes_.get(sval).isArray());
                            finfo.setMustDecode(dataTypes_.get(sval).isMustDecode());
                            finfo.setIsArrayElement(dataTypes_.get(sval).isArrayElement());
                            dataTypes_.put(fikey, finfo);
                        }
                    }

                    continue;
                }
                // For an operator object the types belong to the enclosing parent, so the parent
                // is passed down unchanged. For a plain nested object the key becomes the new
                // parent.
                if (value instanceof BasicDBObject) {
                    if (isFunction)
                        applyDataType(parent, (BasicDBObject) value, checkPrefix);
                    else
                        applyDataType(key, (BasicDBObject) value, checkPrefix);
                }
            }

        }
        return;
    }

    /**
     * Builds a cache entry with no data type for a dotted name. If the part before the first dot
     * is a known field, the element must be decoded. If that field is an array, the entry is
     * flagged as an array element and the task is told to use array-element access. The key must
     * contain a dot: the callers check this before calling.
     */
    private void makeInfoForElement(HashMap<String, DBFieldInfo> dataTypes, DBQueryTask currentTask, String key) {
        int pos = key.indexOf(".");
        DBFieldInfo fid = new DBFieldInfo(key, key, null);
        if (dataTypes.containsKey(key.substring(0, pos))) {
            fid.setMustDecode(true);
            if (dataTypes.get(key.substring(0, pos)).isArray()) {
                fid.setIsArrayElement(true);
                currentTask.setUseArrayElement(true);
            }
        }
        dataTypes.put(key, fid);
        return;

    }

    /**
     * Builds one SELECT for currentTask_ over the given FROM clause. It loads the task's parts
     * into fields, propagates data types, then builds the where, select, group-by and order-by
     * pieces in that order before handing them to concatSQL. The select projection is saved for
     * getCurrentSelectProjection.
     */
    private String makeSQL(String fromClause) {
        String sql = "";
        String groupByClause = "";
        String orderByClause = "";
        String whereClause = "";

        // These fields are read by makeSelectProjection, buildGroupBy and the rank builder, so
        // they must be loaded before any clause is built.
        projectObj_ = currentTask_.getProjection();
        sortObj_ = currentTask_.getSort();
        matchObj_ = currentTask_.getMatch();
        groupKeys_ = currentTask_.getGroupKeys();
        distinctKeys_ = currentTask_.getDistinctKeys();
        previousGroupKeys_ = currentTask_.getPreviousGroupKeys();

        // apply datatypes to the projection and order objects
        if (projectObj_ != null)
            applyDataType(null, (BasicDBObject) projectObj_, true);

        // Sort keys are typed too, so that buildOrderBy can cast the columns it orders by.
        if (sortObj_ != null)
            applyDataType(null, (BasicDBObject) sortObj_, false);

        printFieldInfo(false);

        // Build where clause
        // on first, or additional selects go in where clause

        if (currentTask_.needInClause()) {

            // For tasks that filter on the base table, the match is turned into an "ID IN (SELECT
            // ID ...)" predicate over from_, carrying the task's limit and offset into the
            // subquery.
            if (matchObj_ != null)
                whereClause = buildWhereClause(matchObj_, params_, useTableFunction_);

            // When the limit applies after this stage, the subquery must not cut rows, so it is
            // passed as 0.
            int limit = currentTask_.getLimit();
            if (currentTask_.isLimitAfter())
                limit = 0;

            // The offset is passed as the subquery's skip, so RN filtering happens inside the IN
            // subquery.
            whereClause = makeInClause(from_, whereClause, limit, currentTask_.getOffset());
            if (!currentTask_.isLimitAfter())
                currentTask_.setLimit(0); // prevent odd behavior
        }

        // The select is built before GROUP BY because buildGroupBy sets afterGroup_.
        select_ = makeSelectProjection();

        // GROUP BY is emitted only when the task has its own group keys.
        if (groupKeys_ != null && groupKeys_.size() > 0) {
            groupByClause = buildGroupBy();
        }

        // A task that does not filter through the IN subquery applies its match directly to the
        // rows of the inner select.
        if (!currentTask_.needInClause() && matchObj_ != null) { // if we had a where below and a match follows this is additional criteria
            whereClause = buildWhereClause(matchObj_, params_, useTableFunction_);
        }

        // Build Order By clause
        if (sortObj_ != null) {
            // With no data column the order by has to use the JSON form.
            boolean forceJSON = !hasData_;

            // Array-element ordering is allowed only when this select neither produces a new
            // select nor unwinds, and the task asked for array elements.
            boolean arrayAllowed = false;
            if (currentTask_.hasSelectProducer() || currentTask_.hasUnwindKeys()) // in these cases we cannot use array elements in the order by
                arrayAllowed = false;
            else
                arrayAllowed = currentTask_.useArrayElement();
            orderByClause = " ORDER BY " + buildOrderBy(sortObj_, forceJSON, arrayAllowed);
        }

        // Limit and offset handling is left to concatSQL, which reads them from currentTask_.
        sql = concatSQL(select_, fromClause, whereClause, groupByClause, orderByClause);
        // Kept so callers still see the projection after a later task leaves selectProjection_
        // empty.
        selectProjection_save = selectProjection_;
        return sql;
    }

    /**
     * Wraps a where clause in an "ID IN (SELECT ID FROM ...)" subquery. A positive skip adds a
     * ROW_NUMBER column and an "RN > skip" filter, and a positive limit adds "fetch first". For
     * example, where "(A = ?)", limit 10 and skip 0 give " ID IN (SELECT ID  FROM coll t0 WHERE A
     * = ? fetch first 10 rows only ) ".
     */
    private String makeInClause(String from, String where, int limit, int skip) {

        String w = " WHERE ";
        StringBuilder inclause = new StringBuilder(" ID IN (SELECT ID ");

        // With a skip, ids are numbered in an inner select so the outer subquery can drop the
        // first skip rows.
        if (skip > 0)
            inclause.append(" FROM (SELECT ID, ROW_NUMBER() OVER () AS RN ");

        inclause.append(" FROM ");
        inclause.append(from);

        if (skip > 0) {
            inclause.append(" ) ");
            inclause.append("AS T" + tableCounter_);
        }

        // strip the outer parentheses of the where clause
        if (where != null && where.length() > 1) {
            inclause.append(w);
            // Drops the first character and everything from the last ")" onward: "(A = ?)" becomes
            // "A = ?)" and then "A = ?". A where clause with no ")" after its first character is
            // kept minus only its first character.
            String cutoff = where.substring(1);
            int pos = cutoff.lastIndexOf(")");
            if (pos > 0)
                cutoff = cutoff.substring(0, pos);
            inclause.append(cutoff);
            w = " AND ";
        }

        // w is " AND " when a where clause was added, so the RN filter joins it; otherwise it
        // starts the WHERE.
        if (skip > 0) {
            inclause.append(w);
            inclause.append(" RN > ").append(skip).append(" ");
        }

        // A limit of 0 or less means no row cap in the subquery.
        if (limit > 0) {
            inclause.append(" fetch first ");
            inclause.append(limit);
            inclause.append(" rows only ) ");
        } else
            inclause.append(" ) ");

        return inclause.toString();

    }

    /**
     * Joins the clauses in SELECT, FROM, WHERE, GROUP BY, ORDER BY, FETCH FIRST order. Offset
     * handling depends on the task: it adds an RN row number for a following select to filter on,
     * or filters this select by RN, or does nothing when the skip was already placed in an IN
     * subquery. A null group-by is treated as empty.
     */
    protected String concatSQL(String select, String fromClause, String whereClause, String groupByClause, String orderByClause) {

        String sql = "";
        String limitClause = "";

        if (groupByClause == null)
            groupByClause = "";

        // The task's limit is appended last, after ordering. makeSQL sets it to 0 when the limit
        // was already placed in the IN subquery, so it is not applied twice.
        if (currentTask_.getLimit() > 0)
            limitClause = " FETCH FIRST " + currentTask_.getLimit() + " ROWS ONLY ";

        // When the skip was placed in the IN subquery, no RN logic is added here.
        if (!currentTask_.isPutSkipInClause()) {

            // Only one of the RN paths is taken: a task either prepares row numbers or filters on
            // them.
            if (currentTask_.needPrepareOffset()) {
                // add a row number so a following select can filter on the offset
                sql = select + ", ROW_NUMBER() OVER (" + ") AS RN" + " FROM " + fromClause + (whereClause.length() > 0 ? " WHERE " + whereClause : "");
            } else if (currentTask_.getOffset() > 0) {
                // add offset logic to WHERE - [SELECT....RN > skip]
                sql = select + " FROM " + fromClause + " WHERE (";
                // With where "A > ?" and offset 5 this yields "WHERE (A > ? AND  RN > 5)". With no
                // where clause it yields "WHERE ( RN > 5)".
                if (whereClause.length() > 0)
                    sql += whereClause + " AND ";
                sql += " RN > " + currentTask_.getOffset() + ")";
            } else {
                sql = select + " FROM " + fromClause + (whereClause.length() > 0 ? " WHERE " + whereClause : "");
            }
        } else {
            sql = select + " FROM " + fromClause + (whereClause.length() > 0 ? " WHERE " + whereClause : "");
        }

        sql = sql + groupByClause + orderByClause + limitClause;
        return sql;
    }

    /**
     * Builds the SELECT list from the projection and fills selectProjection_ with each output name
     * and its type, or its source name when the type is unknown. It also marks output columns for
     * decoding in decodeKeys_. Unwound fields, the document id, plain fields, renamed fields,
     * literals and operator expressions each take their own branch. Rank and RN columns are added
     * at the end when the task needs them.
     */
    private String makeSelectProjection() {

        boolean printit = false;

        if (printit && dataTypes_ != null) {

            System.out.println("---  after application ----");

            DBFieldInfo finfo = null;
            Set<Map.Entry<String, DBFieldInfo>> ds = dataTypes_.entrySet();

            for (Map.Entry<String, DBFieldInfo> field : ds) {
                finfo = field.getValue();
                System.out.println(finfo.getFieldName() + ", " + finfo.getTargetName() + ", " + finfo.getDataType() + ", " + finfo.isArray()
                        + ", " + finfo.isMustDecode() + ", " + finfo.isArrayElement());
            }
        }

        // A fresh projection map for each task; the previous one was saved by makeSQL.
        selectProjection_ = new BasicDBObject();

        // With a custom id, the id is a normal field and must not be decoded as the document id.
        if ((currentTask_.isCustomID()) && (decodeKeys_.contains("ID")))
            decodeKeys_.remove("ID");

        // With no projection, the task selects whole rows (or the saved projection's columns)
        // instead.
        if (projectObj_ == null || projectObj_.size() == 0) {
            return makeSelectWithoutProjection();
        }

        // Build the select list
        StringBuilder select = new StringBuilder("SELECT ");
        // Build DISTINCT if applicable
        if (distinctKeys_ != null && distinctKeys_.size() > 0) {
            // DISTINCT applies to the whole select list, so it goes before the id position.
            select.append(" DISTINCT ");
        }
        // The position right after "SELECT " (and DISTINCT) where the document id column is
        // inserted later, so ID is always the first selected column even if it appears later in
        // the projection.
        int idPos = select.length();

        // Iterate through projection and build back member of the select list
        String colSrcName = null;
        String srcName = null;
        Object dtype = null;
        int colCount = 0;

        Set<Map.Entry<String, Object>> fields = projectObj_.entrySet();
        String sep = " ";
        // sep is a single space for the first column and ", " after any column, including a
        // skipped or inserted one.
        for (Map.Entry<String, Object> field : fields) {

            String targetName = field.getKey();
            boolean isUnwindField = false;
            boolean isConstant = false;
            String sourceForUWF = null;

            // Checks whether this projection entry reads an unwound field, using exact name match
            // in JSON mode and a "name." prefix match otherwise.
            if (unwindKeysForSelect_ != null) {
                sourceForUWF = DBQueryUtils.getFieldSource(targetName, field.getValue());
                // check all fields, we could have a mixture of fields
                for (int uki = 0; uki < unwindKeysForSelect_.size(); uki++) {
                    // In JSON mode one matching entry is enough, and all unwind fields are then
                    // added at once.
                    if (useJSON_) {
                        if (unwindKeysForSelect_.get(uki).getFieldName().equals(sourceForUWF)) {
                            isUnwindField = true;
                            break;
                        }
                    } else {
                        // use example of _id.b , and _id.b.c
                        String cmps = unwindKeysForSelect_.get(uki).getFieldName();
                        //via.category.first should match via.category.firstypeKey
                        if (sourceForUWF.startsWith(cmps + ".") || sourceForUWF.startsWith("$" + cmps + "."))
                            isUnwindField = true;
                    }
                }

            }

            // Unwound fields do not take the AS and type handling below; they write their own
            // alias.
            if (isUnwindField) {
                // build unwind fields and then continue to next iteration
                if (useJSON_)
                    addUnwindFieldsToSelect(select, true);
                else {
                    select.append(sep);
                    addUnwindElementToSelect(select, sourceForUWF, targetName, true);
                    sep = ", ";
                }
            } else {
                // Handles {_id: 1} or {_id: 0} for the document id when there is no grouping and
                // no custom id. A 0 drops the id, while any other value puts ID first and marks it
                // for decoding.
                if (("_id").equals(targetName) && !currentTask_.isCustomID()
                        && (groupKeys_ == null || groupKeys_.size() == 0) && field.getValue() instanceof Integer) {

                    // An excluded _id adds no column and is not counted in colCount.
                    if (((Integer) field.getValue()).intValue() == 0)
                        continue;

                    // the row handler reads the id from the first column
                    select.insert(idPos, sep.equals(", ") ? " ID," : " ID");
                    selectProjection_.put("_id", 1);
                    sep = ", ";
                    if (!currentTask_.isCustomID()) {
                        if (!decodeKeys_.contains("ID"))
                            decodeKeys_.add("ID");
                    }
                    continue;

                }

                // from here down targetName must use current syntax

                dtype = null;

                // The cached type drives casts in getColumnName. A mustDecode entry in JSON mode
                // is marked for decoding under its output name.
                if (dataTypes_ != null && dataTypes_.containsKey(targetName)) {
                    dtype = dataTypes_.get(targetName).getDataType();

                    // Outside JSON mode the value was already selected by an inner query. If the
                    // source was marked for decoding there, the mark moves to the new output name,
                    // so the renamed column is still decoded.
                    if (dataTypes_.get(targetName).isMustDecode()) {
                        if (useJSON_) {
                            decodeKeys_.add(targetName);
                        } else {

                            // if fields are -> [{y: $_id.x}] -> y may NOT be encoded in from clause because _id was a computed value.
                            // So it could have $ prefix same as g1 when we have the following query - [{y: $_id.x}, {g1: $_id.two}] -> MUST not encode y or g1
                            if (currentTask_.getProjection() != null) {
                                // Looks up which source field the output name comes from in the
                                // task's original projection.
                                String source = DBQueryUtils.getFieldSource(field.getKey(), currentTask_.getProjection());
                                if (decodeKeys_.contains(source)) {
                                    decodeKeys_.remove(source);
                                    decodeKeys_.add(targetName);
                                }
                            }
                        }
                    }
                }

                // An inclusion flag selects the field under its own name. Array elements are read
                // in array-element mode. An "_id" that the cache marks as useIDasField is read
                // from "id", or emitted as a quoted literal when that entry is constant.
                if (field.getValue() instanceof Integer) { // i.e. {first_name: 1} OR {test_name: 5}
                    if (useJSON_ && dataTypes_ != null && dataTypes_.get(targetName) != null && dataTypes_.get(targetName).isArrayElement()) {
                        colSrcName = getColumnName(targetName, dtype, 0, useJSON_, useTableFunction_, FieldSource.SELECT_PROJECTION, true);
                    } else if (useJSON_ && targetName.equals("_id") && dataTypes_ != null && dataTypes_.get(targetName.substring(1)) != null
                            && dataTypes_.get(targetName.substring(1)).useIDasField()) {
                        // The cache entry is looked up under "id", the output name without its
                        // first character.
                        if (dataTypes_.get(targetName.substring(1)).isConstant()) {
                            colSrcName = quoteLiteral(targetName); // we need use the same source and target
                            dtype = "abc";
                        } else {
                            colSrcName = getColumnName("id", dtype, 0, useJSON_, useTableFunction_, FieldSource.SELECT_PROJECTION, false);
                        }
                    } else
                        colSrcName = getColumnName(targetName, dtype, 0, useJSON_, useTableFunction_, FieldSource.SELECT_PROJECTION, false);
                    select.append(sep).append(colSrcName);
                    srcName = targetName;
                } else if (field.getValue() instanceof String) { // i.e. {another_name: $firstName} OR {testName: $name}

                    // A string value renames a source field. Without a "$" it is a literal only
                    // when DBQueryControl.allFieldsWithPrefix is on; otherwise it is still read as
                    // a field name.
                    srcName = (String) field.getValue();
                    if (srcName.startsWith("$"))
                        srcName = srcName.substring(1);
                    else {
                        // Only applies when the source had no "$" prefix.
                        if (DBQueryControl.allFieldsWithPrefix)
                            isConstant = true;
                    }

                    // A literal is quoted and given a String instance as its type marker, so it is
                    // treated as text. {_id: "1"} keeps "1" as raw SQL text.
                    if (isConstant) {
                        colSrcName = quoteLiteral(srcName); // we need to compare the same source and targeet
                        dtype = "abc";
                    } else if (!(("_id").equals(targetName) && ("1").equals(srcName))) {

                        if (useJSON_ && dataTypes_ != null && dataTypes_.get(targetName) != null && dataTypes_.get(targetName).isArrayElement()) {
                            colSrcName = getColumnName(srcName, dtype, 0, useJSON_, useTableFunction_, FieldSource.SELECT_PROJECTION, true);
                        } else {
                            colSrcName = getColumnName(srcName, dtype, 0, useJSON_, useTableFunction_, FieldSource.SELECT_PROJECTION, false);
                        }
                    } else
                        colSrcName = srcName;

                    select.append(sep).append(colSrcName);

                } else if (field.getValue() instanceof BasicDBObject && dataTypes_ != null) { // function reference  {a: {$sum: 1}} or date function, or col like 3
                    StringBuilder sb = new StringBuilder();
                    buildFieldContent(sb, targetName, (BasicDBObject) field.getValue(), dtype, FieldSource.SELECT_PROJECTION);
                    srcName = targetName;
                    select.append(sep).append(sb);

                } else {
                    throw new DBException(Messages.getText("TXT_0106", field.getKey(), field.getValue()));
                } // else invalid

                // Every non-id column is aliased with its quoted output name, so outer tasks can
                // refer to it by that exact name.
                select.append(" AS ").append("\"").append(targetName).append("\"");

                // When no type is known, the source name is stored, so selectProjection_ always
                // has a non-null entry for each output column.
                if (dtype == null)
                    dtype = srcName;
                selectProjection_.put(targetName, dtype);
            }
            colCount++;
            sep = ", ";
        }

        // Adds the RANK columns that the MIN(DECODE(RANK_..., 1, ...)) expressions of $first and
        // $last read. buildFieldContent skips those operators in this same select.
        if (currentTask_.needRank()) {
            // RANK_DESC is for last, RANK_ASC is for first
            if (currentTask_.hasFirstOp())
                select.append(sep).append(buildRankOverSnippet(true, currentTask_.getFirstOpField()));
            if (currentTask_.hasLastOp())
                select.append(sep).append(buildRankOverSnippet(false, currentTask_.getLastOpField()));
        }

        // Carries the row number of the inner select forward so an outer select can filter on RN.
        if (currentTask_.needRowInSelect())
            select.append(", RN ");

        select.append(' ');

        return select.toString();
    }

    /**
     * Builds the select list when the task has no projection. With no saved projection, it selects
     * the document ID and DATA, any unwound values and the system-time columns, qualifying them
     * with t0 only when the FROM clause is the base table. Otherwise it re-selects the saved
     * projection's columns by their quoted names. Either way it fills selectProjection_ and
     * decodeKeys_ for the row reader.
     */
    private String makeSelectWithoutProjection() {

        StringBuilder select = new StringBuilder("SELECT ");
        if (projectObjSave_ == null) {
            // No user specified projection
            // If we have unwind keys then the id of parent contains all info needed for them.
            // If data the unwind keys will be in document
            // If the collection had data it was already added as a unwind key
            if (!currentTask_.isCustomID())
                decodeKeys_.add("ID");

            // tc works out whether this select reads the base table directly. After initFields the
            // counter is 1, so tc is 0. With two unwind snippets the counter is 3, and subtracting
            // two unwind keys gives 0 again, so ID and DATA stay qualified as t0. Once an earlier
            // task is wrapped as a derived table, tc stays above 0 and the columns are selected
            // unqualified.
            int tc = tableCounter_ - 1;
            if (unwindKeysForSelect_ != null && tc > 0)
                tc -= unwindKeysForSelect_.size();

            // Qualification with t0 keeps ID and DATA unambiguous next to the json_table columns
            // of the unwind snippets.
            if (tc == 0) {
                select.append("t").append(tc).append(".ID, t");
                select.append(tc).append(".DATA");
            } else
                select.append("ID, DATA");

            // Unwound values are added after DATA under their target names; addProject is false,
            // so they are not added to selectProjection_.
            if (unwindKeysForSelect_ != null && unwindKeysForSelect_.size() > 0) {
                addUnwindFieldsToSelect(select, false);
            }

            // The time-column list is rebuilt for this select so the caller knows which extra
            // columns follow.
            timeFields_ = new ArrayList<String>();

            // add time columns if temporal
            if (tc == 0) {
                // The system start and end columns follow the same qualification rule as ID and
                // DATA; each is added only when its name is non-empty.
                if (systemStartName_ != null && systemStartName_.length() > 0) {
                    select.append(", t").append(tc).append(".").append(systemStartName_);
                    timeFields_.add(systemStartName_);
                }
                if (systemEndName_ != null && systemEndName_.length() > 0) {
                    select.append(", t").append(tc).append(".").append(systemEndName_);
                    timeFields_.add(systemEndName_);
                }
            } else {
                if (systemStartName_ != null && systemStartName_.length() > 0) {
                    select.append(", ").append(systemStartName_);
                    timeFields_.add(systemStartName_);
                }
                if (systemEndName_ != null && systemEndName_.length() > 0) {
                    select.append(", ").append(systemEndName_);
                    timeFields_.add(systemEndName_);
                }
            }

            if (currentTask_.needRowInSelect())
                select.append(", RN ");
        } else {
            // Build the select list based on saved projection
            //------------------------------------------------
            Object dtype = null;
            // Each saved output name becomes a quoted column of the inner select.
            Set<Map.Entry<String, Object>> fields = projectObjSave_.entrySet();
            String sep = " ";
            // dtype is declared outside the loop, so a later field without a cache entry keeps the
            // previous field's type.
            for (Map.Entry<String, Object> field : fields) {
                select.append(sep).append(" \"").append(field.getKey()).append("\"");
                sep = ", ";

                if (dataTypes_ != null && dataTypes_.containsKey(field.getKey())) {

                    dtype = dataTypes_.get(field.getKey()).getDataType();

                    if (useJSON_ && dataTypes_.get(field.getKey()).isMustDecode())
                        decodeKeys_.add(field.getKey());
                }
                // If not in the field list, then no dtype known. this happens frequently with  $max ->  $_id ->  x ->  field  so use field
                if (dtype == null)
                    dtype = field.getKey();
                selectProjection_.put(field.getKey(), dtype);
            }
            if (currentTask_.needRowInSelect())
                select.append(", RN ");

            // A selected "_id" is the document id unless the task uses a custom id, so the ID
            // decode mark is added once.
            if ((selectProjection_.containsField("_id")) && !currentTask_.isCustomID()) {
                if (!decodeKeys_.contains("ID"))
                    decodeKeys_.add("ID");
            }
        }
        return select.toString();
    }

    /**
     * Appends one column per unwind key, each aliased with its target name. In JSON mode the value
     * comes from the json_table alias T1, T2, and so on, cast to the key's unwind type name when
     * it has one. This matches buildUnwindSnippet numbering its tables from 1 right after
     * initFields. Outside JSON mode the already-unwound column is referenced by name.
     */
    private void addUnwindFieldsToSelect(StringBuilder select, boolean addProject) {
        for (int i = 0; i < unwindKeysForSelect_.size(); i++) {

            DBFieldInfo ukey = unwindKeysForSelect_.get(i);
            if (addProject)
                selectProjection_.put(ukey.getTargetName(), ukey.getDataType());
            // In JSON mode the value column of each unwind table function is selected; otherwise
            // the column produced by the inner select is reused.
            if (useJSON_) {
                if (ukey.getDataTypeNameForUnwind() != null && ukey.getDataTypeNameForUnwind().length() > 0) {
                    select.append(", cast(t");
                    select.append(i + 1);  // we start at 1 here for table names
                    select.append(".value as ");
                    select.append(ukey.getDataTypeNameForUnwind());
                    select.append(") ");
                } else {
                    select.append(", T");
                    select.append(i + 1);  // we start at 1 here for table names
                    select.append(".value ");
                }
            } else {
                select.append(", \"").append(ukey.getTargetName()).append("\" "); // just reference the field
            }
            select.append(" as \"");
            select.append(ukey.getTargetName());
            select.append("\"");
        }
        return;
    }

    /**
     * Selects one unwound element. A dotted source such as "tags.name" is read from the json2bson
     * form of column "tags", using json_val with path "name", and the target is marked for
     * decoding. A source without a dot is selected as it is. An empty source selects the target
     * name itself. The column is always aliased with the quoted target.
     */
    private void addUnwindElementToSelect(StringBuilder select, String source, String target, boolean addProject) {
        if (source == null || source.length() == 0) {
            select.append(target);
        } else {
            int pos = source.lastIndexOf(".");
            // pos > 0 means the source has a parent column and a child path to extract.
            if (pos > 0) { //if > 0 we have an element to get from the other table
                if (decodeKeys_ == null)
                    decodeKeys_ = new ArrayList<String>();
                // Column and path are built from the substrings either side of the last dot; a
                // leading "$" on the source is dropped from the column name.
                select.append(" json_val(systools.json2bson(\"");
                if (source.startsWith("$"))
                    select.append(source.substring(1, pos));
                else
                    select.append(source.substring(0, pos));
                select.append("\"), '");
                select.append(source.substring(pos + 1));
                select.append("', 'b:2048')");
                decodeKeys_.add(target);
            } else
                select.append(source); // get this element from the first table

        }

        select.append(" as \"");
        select.append(target);
        select.append("\"");

        if (addProject)
            selectProjection_.put(target, null);
        return;
    }

    /**
     * Returns the SQL condition for a match object, or "" when it is null or empty. Parameters are
     * appended to params_.
     */
    private String buildWhereClause(DBObject query, ArrayList<Object> params, boolean useTableFunctions) {
        BasicDBObject obj = (BasicDBObject) query;
        if (obj == null || obj.size() == 0)
            return "";

        StringBuilder sb = new StringBuilder();

        // After an $unwind, the where clause must read fields through json2bson; the flag is
        // turned off again once the clause is built.
        if (adjustForUnwind_)
            useJson2Bson_ = true;

        // JSON form is used in the first task, and also when the collection has no data column and
        // no unwind keys are selected.
        whereClauseBuildQuery(sb, obj, params_, useJSON_ || (!hasData_ && (unwindKeysForSelect_ == null || unwindKeysForSelect_.size() == 0)), useTableFunctions);
        useJson2Bson_ = false;
        return sb.toString();
    }

    // Helper routine to build the table function snippet for an $unwind
    private String buildUnwindSnippet() {

        // A null key list is an error, while an empty one just adds nothing.
        if (unwindKeysForFrom_ == null)
            throw new DBException(Messages.getText("TXT_0102", TASK_UNWIND, "null", 0));
        if (unwindKeysForFrom_.size() == 0)
            return "";

        StringBuilder sql = new StringBuilder();
        Object dataType = null;
        DBFieldInfo ukey = null;

        // Each key adds ", table(systools.json_table(data, '<path>', '<type>')) as T<n>" and takes
        // the next table number. Single quotes in the path are doubled, so the path stays one SQL
        // string literal.
        for (int i = 0; i < unwindKeysForFrom_.size(); i++) {
            ukey = unwindKeysForFrom_.get(i);

            // Find data type, if key is in our cache
            if (ukey.getDataType() == null && dataTypes_ != null && dataTypes_.containsKey(ukey.getFieldName())) {
                dataType = dataTypes_.get(ukey.getFieldName()).getDataType();
            } else
                dataType = ukey.getDataType();  // was set from explicit cast in unwind argument

            int dataLength = 0;
            getUDFReturnTypeForValue(dataType, dataLength, true, collection_.db_.featureSet_.productLevel_.serverType_ == 1);
            sql.append(" , table(systools.json_table(data, '");
            sql.append(ukey.getFieldName().replace("'", "''"));
            sql.append("', '");
            sql.append(ukey.getDataTypeNameShortForUnwind());
            sql.append("')) as T");
            sql.append(tableCounter_);
            tableCounter_++;

        }
        return sql.toString();
    }

    /**
     * Builds "RANK() OVER (PARTITION BY <previous group keys> ORDER BY <sort>) AS RANK_ASC" for
     * $first, or the same AS RANK_DESC for $last. Without a previous sort it orders by the
     * operator's field. The sort is reversed for $last, so rank 1 always marks the wanted row.
     */
    private String buildRankOverSnippet(boolean first, String field) {

        StringBuilder rankOver = new StringBuilder();
        String partitionName = "";

        // Without previous group keys the rank covers all rows with no PARTITION BY.
        if (currentTask_.getPreviousGroupKeys() == null || currentTask_.getPreviousGroupKeys().isEmpty())
            rankOver.append("RANK() OVER (");
        else {
            rankOver.append("RANK() OVER (PARTITION BY ");

            for (int i = 0; i < currentTask_.getPreviousGroupKeys().size(); i++) {
                DBFieldInfo gk = currentTask_.getPreviousGroupKeys().get(i);
                Object targetType = null;
                if (dataTypes_ != null && dataTypes_.containsKey(gk.getFieldName())) {
                    targetType = dataTypes_.get(gk.getFieldName()).getDataType();
                }
                partitionName = getColumnName(gk.getFieldName(), targetType, 0, useJSON_, false, FieldSource.GROUP_BY, false);
                rankOver.append(partitionName + ",");
            }
            // Turns the trailing comma after the last partition column into a space.
            rankOver.replace(rankOver.length() - 1, rankOver.length(), " ");
        }

        DBObject sortobj = new BasicDBObject();
        // The previous stage's sort decides first and last. If there was none, the field itself
        // ascending is used.
        if (currentTask_.getPreviousSort() == null || currentTask_.getPreviousSort().size() == 0) {
            sortobj.put(field, 1);
        } else {
            sortobj = currentTask_.getPreviousSort();
        }

        if (sortobj != null && sortobj.size() > 0) {
            String sep = " ";
            rankOver.append(" ORDER BY ");

            Set<Map.Entry<String, Object>> sortParms = sortobj.entrySet();
            for (Map.Entry<String, Object> elem : sortParms) {
                String key = elem.getKey();
                Object targetType = null;
                if (dataTypes_ != null && dataTypes_.get(key) != null) {
                    targetType = dataTypes_.get(key).getDataType();
                }
                String orderByKey = getColumnName(key, targetType, 0, useJSON_, false, FieldSource.ORDER_BY, false);

                rankOver.append(orderByKey);
                // Each sort value must be an Integer. For $first, ascending (1) stays ascending
                // and any other value becomes DESC. For $last, 1 becomes DESC and anything else
                // stays ascending. So with {date: 1}, RANK_ASC is 1 on the earliest date and
                // RANK_DESC is 1 on the latest.
                int sortOrder = ((Integer) elem.getValue()).intValue();
                if ((first && sortOrder != 1) || ((first == false) && sortOrder == 1))
                    rankOver.append(" DESC");
                rankOver.append(sep);
                sep = ", ";
            }

        }

        if (first)
            rankOver.append(") AS RANK_ASC");
        else
            rankOver.append(") AS RANK_DESC");

        return rankOver.toString();
    }

    /**
     * Builds " GROUP BY ..." from the current group keys: quoted literals for constants, date or
     * case functions through getFuncNameForGroup, and typed column names otherwise. It throws if
     * there are no keys and sets afterGroup_ for the rest of the query.
     */
    private String buildGroupBy() {

        DBFieldInfo gk = null;
        StringBuilder sql = new StringBuilder();
        String sep = " GROUP BY ";

        // Validate
        if (groupKeys_ == null || groupKeys_.size() == 0)
            throw new DBException(Messages.getText("TXT_0102", TASK_GROUP, "null", 0));

        Object targetType = null;
        String colName = null;

        for (int i = 0; i < groupKeys_.size(); i++) {
            gk = groupKeys_.get(i);
            DBFieldInfo fieldInfo = dataTypes_.get(gk.getFieldName());

            // A constant _id (for example {_id: null}) makes every row one group, so it adds
            // nothing to GROUP BY. A constant key under any other name is still grouped as a
            // literal.
            if (!gk.getTargetName().equals("_id") || !gk.isConstant()) { // a constant _id doubles as the one summary record
                targetType = null;
                if (fieldInfo != null)
                    targetType = fieldInfo.getDataType();

                // Literal group values are quoted with doubled single quotes.
                if (gk.isConstant())
                    sql.append(sep).append(" ").append(quoteLiteral(gk.getFieldName())).append(" "); // support constant values
                else if (gk.getFunction() != null) {
                    sql.append(sep).append(getFuncNameForGroup(gk.getFieldName(), gk.getFunction()));
                } else {
                    colName = getColumnName(gk.getFieldName(), targetType, 0, useJSON_, false, FieldSource.GROUP_BY, false);
                    sql.append(sep).append(colName);
                }
                sep = ", ";
            }
        }

        // From here on, "_id" in later tasks refers to the group key, not the document id column.
        afterGroup_ = true;
        return sql.toString();
    }

    /**
     * Wraps a group-key column in the SQL function for a $toLower, $toUpper or date operator. Any
     * other operator throws. Example: ("created", "$year") gives "YEAR(<created column>)".
     */
    private String getFuncNameForGroup(String fieldName, String funcNameIn) {

        String funcName = "";

        Object obj = null;
        if (dataTypes_.get(fieldName) != null)
            obj = dataTypes_.get(fieldName).getDataType();

        // Case functions keep the field's cached type for the column lookup.
        if (funcNameIn.equals(OP_TOLOWER)) {
            funcName = FCT_TOLOWER;
        } else if (funcNameIn.equals(OP_TOUPPER)) {
            funcName = FCT_TOUPPER;
        } else {
            // For date operators a current Date instance replaces the cached type, so
            // getColumnName reads the field as a date or time value.
            obj = Calendar.getInstance().getTime(); // used for datetime expressions

            if (funcNameIn.equals(OP_DATE_EXT_TIMESTAMP)) {
                funcName = FCT_DATE_EXT_TIMESTAMP;
            } else if (funcNameIn.equals(OP_DATE_YEAR))
                funcName = FCT_DATE_YEAR;
            else if (funcNameIn.equals(OP_DATE_MONTH))
                funcName = FCT_DATE_MONTH;
            else if (funcNameIn.equals(OP_DATE_WEEK)) {
                funcName = FCT_DATE_WEEK;
            } else if (funcNameIn.equals(OP_DATE_EXT_WEEKISO)) {
                funcName = FCT_DATE_EXT_WEEKISO;
            } else if (funcNameIn.equals(OP_DATE_DAYOFMONTH)) {
                funcName = FCT_DATE_DAYOFMONTH;
            } else if (funcNameIn.equals(OP_DATE_DAYOFWEEK)) {
                funcName = FCT_DATE_DAYOFWEEK;
            } else if (funcNameIn.equals(OP_DATE_EXT_DAYOFWEEKISO)) {
                funcName = FCT_DATE_EXT_DAYOFWEEKISO;
            } else if (funcNameIn.equals(OP_DATE_DAYOFYEAR)) {
                funcName = FCT_DATE_DAYOFYEAR;
            } else if (funcNameIn.equals(OP_DATE_HOUR)) {
                funcName = FCT_DATE_HOUR;
            } else if (funcNameIn.equals(OP_DATE_SECOND)) {
                funcName = FCT_DATE_SECOND;
            } else if (funcNameIn.equals(OP_DATE_MINUTE)) {
                funcName = FCT_DATE_MINUTE;
            } else
                throw new DBException(Messages.getText("TXT_0336", funcNameIn));
        }
        // The column is built in GROUP_BY form so it matches the expression used in the select.
        return funcName + "(" + getColumnName(fieldName, obj, 0, useJSON_, false, FieldSource.GROUP_BY, false) + ")";
    }

    /**
     * Translates one operator object into SQL text appended to expr, recursing for nested
     * operators. getFunction gives each key its SQL token and type. A number value makes an
     * aggregate or a plain column, a string makes FUNC(column), and a list makes an arithmetic
     * chain, COALESCE, or a call handled by getValueForFunction. A nested object is wrapped in the
     * outer function. Example: {$sum: "$qty"} gives "SUM(<qty column>)".
     */
    private void buildFieldContent(StringBuilder expr, String fieldName, BasicDBObject obj, Object targetType, FieldSource source) {

        String key = null;
        String colSrcName = null;
        String funcName = "";
        Integer funcType = 0;
        Set<Map.Entry<String, Object>> entries = obj.entrySet();

        for (Map.Entry<String, Object> elem : entries) {
            key = elem.getKey();
            ArrayList<Integer> vec = new ArrayList<Integer>();
            // getFunction reports the type through the one-element list vec.
            funcName = getFunction(key, elem.getValue(), vec);
            funcType = vec.get(0);

            // While rank columns are being produced, $first and $last emit nothing here;
            // makeSelectProjection adds their RANK columns instead.
            if (currentTask_.needRank() && (funcName.equals(FCT_FIRST) || funcName.equals(FCT_LAST))) {
                continue;
                // do nothing - need to address in select clause.
            }

            // No operator maps to TYPE_OLAP in getFunction; such a type is rejected.
            if (funcType == TYPE_OLAP) {
                throw new DBException(Messages.getText("TXT_0101", key));
            }
            // For grouping operators, {$sum: 1} becomes COUNT(*) through getFunction and
            // getColumnNameForFunction. For other operators only the value 1 is accepted and
            // selects the key as a column; anything else throws. The break stops after the first
            // entry.
            if (elem.getValue() instanceof Integer || elem.getValue() instanceof Double) {
                if (funcType == TYPE_GROUPING) {
                    // i.e. expr = ", count(*) AS c" or "sum(p) DESC"
                    colSrcName = getColumnNameForFunction(funcName, key, (Object) elem.getValue(), source);
                    expr.append(funcName).append("(").append(colSrcName).append(")");// Example ... select {$count:1} || select {$count:n*2}
                } else if (((Integer) elem.getValue()).intValue() == 1) {
                    // expr = " b.col as b,
                    colSrcName = getColumnName(key, targetType, 0, useJSON_, useTableFunction_, source, false);
                    expr.append(colSrcName);
                } else
                    throw new DBException(Messages.getText("TXT_0366", elem.getKey()));
                // Only the first entry of a numeric-valued object is used.
                break; // We will have no other element to process in this entry.
            } else if (elem.getValue() instanceof String) {

                colSrcName = getColumnNameForFunction(funcName, key, (String) elem.getValue(), source);
                // $first and $last close the two parentheses opened by their token. $millisecond
                // divides the microsecond value by 1000.
                if (funcName.equals(FCT_FIRST) || funcName.equals(FCT_LAST))
                    expr.append(funcName).append(colSrcName).append(")) ");
                else if (funcName.equals(FCT_DATE_MSECOND))
                    expr.append(funcName).append("(").append(colSrcName).append(")/1000");
                else
                    expr.append(funcName).append("(").append(colSrcName).append(")");
                break;
            } else if (elem.getValue() instanceof ArrayList) {

                // $ifNull uses the shared list loop below, with COALESCE( already written.
                // $concat, $substr, $mod, $divide, $timestamp and $strcasecmp are built by
                // getValueForFunction and end the method. Other arithmetic falls through to the
                // list loop; anything else throws.
                if (key.equals(OP_IF_NULL)) {
                    expr.append(funcName);
                } else if (key.equals(OP_CONCAT) || key.equals(OP_SUBSTR) || key.equals(OP_MODULO) || key.equals(OP_DIVIDE)) {
                    StringBuilder sbi = new StringBuilder();
                    getValueForFunction(sbi, funcName, targetType, key, elem.getValue(), source);
                    expr.append(sbi);
                    return;
                } else if (key.equals(OP_DATE_EXT_TIMESTAMP)) {
                    StringBuilder sbi = new StringBuilder();
                    getValueForFunction(sbi, funcName, targetType, key, elem.getValue(), source);
                    expr.append(sbi);
                    return;
                } else if (key.equals(OP_STR_CMP)) {
                    StringBuilder sbi = new StringBuilder();
                    getValueForFunction(sbi, funcName, targetType, key, elem.getValue(), source);
                    expr.append(sbi);
                    return;
                } else if (funcType == TYPE_ARITHMETIC) {
                    // do nothing. code below handles this.
                } else {
                    throw new DBException(Messages.getText("TXT_0367", elem.getKey()));
                }

                // Joins the list items with the operator token, inside parentheses. {$add: ["$a",
                // 5]} gives "(<a column> + 5)". For $ifNull items are separated by ", " and the
                // token's own parenthesis is closed. Lists of one item emit only the parentheses.
                ArrayList al = (ArrayList) elem.getValue();
                if (al.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    // For non-COALESCE lists the current expr text goes right after the "(".
                    if (!key.equals(OP_IF_NULL)) // COALESCE has its opening parenthesis in the operator token
                        sb.append("(").append(expr);
                    if (al.size() > 1) {
                        Object o = null;
                        for (int i = 0; i < al.size(); i++) {
                            o = al.get(i);
                            if (o instanceof String) {
                                String os = (String) o;
                                if (os.startsWith("$")) {
                                    colSrcName = getColumnName(os.substring(1), targetType, 0, useJSON_, useTableFunction_, source, false);
                                    sb.append(colSrcName);
                                    // The comma is added only after a "$" field that is not the
                                    // last item, so the COALESCE list gets no trailing comma.
                                    if (key.equals(OP_IF_NULL) && (i + 1 < al.size()))  // remove last comma for IF_NULL
                                        sb.append(", ");
                                } else {
                                    sb.append(quoteLiteral(os));
                                }

                            } else if (o instanceof Number) {
                                sb.append(o);
                            } else if (o instanceof BasicDBObject) {
                                StringBuilder sbi = new StringBuilder();
                                buildFieldContent(sbi, key, (BasicDBObject) o, targetType, source);
                                sb.append(sbi);
                            } else {
                                throw new DBException(Messages.getText("TXT_0102", elem.getKey(), o, 0));
                            }
                            // The arithmetic token goes between items, never after the last one.
                            if (i < al.size() - 1 && !key.equals(OP_IF_NULL))  // add separator
                                sb.append(funcName);

                        }
                    }
                    sb.append(")");
                    expr.append(sb);
                }

            } else if (elem.getValue() instanceof BasicDBObject) {

                // expr and params are passed in and will be built further
                if (key.equals(OP_INC) || key.equals(OP_CONCAT) || key.equals(OP_SUBSTR)) {
                    // Object forms such as {$inc: {qty: 2}} or {$concat: {name: "x"}} are built
                    // from their single field and value by getValueForFunction.
                    StringBuilder sbi = new StringBuilder();
                    getValueForFunction(sbi, funcName, targetType, key, elem.getValue(), source);
                    expr.append(sbi);
                } else { // e.g. {$min: {money:5}}
                    // Any other operator wraps the recursively built inner expression, for example
                    // {$min: {$multiply: [...]}} becomes MIN(...).
                    StringBuilder sbi = new StringBuilder();
                    buildFieldContent(sbi, key, (BasicDBObject) elem.getValue(), targetType, source);
                    expr.append(funcName).append(("(")).append(sbi).append(")");
                }
            } else { // Invalid type
                throw new DBException(Messages.getText("TXT_0104", elem.getKey(), elem.getValue(), (elem.getValue()).getClass()));
            }
        }
    }

    /**
     * Builds the SQL for $inc, $concat and $substr given as a one-field object, and for $substr,
     * $concat, $mod, $divide, $strcasecmp and $timestamp given as a list. Each list form checks
     * its argument count first. Results are appended to sb; nested operator items are built
     * through buildFieldContent.
     */
    private void getValueForFunction(StringBuilder sb, String funcName, Object targetType, String funcCheck, Object obj, FieldSource source) {

        String colSrcName = null;
        String key = null;

        // Only the first field of the object is used. Its value must be a string, number, Date or
        // Timestamp.
        if (obj instanceof BasicDBObject) { // this code performs $inc, $concat & $substr
            Set<Map.Entry<String, Object>> entries = ((BasicDBObject) obj).entrySet();
            Iterator entryIter = entries.iterator();
            if (entryIter.hasNext()) {
                Map.Entry<String, Object> elem = (Map.Entry<String, Object>) entryIter.next();
                key = elem.getKey();
                Object val = elem.getValue();
                if (!(val instanceof String) && !(val instanceof Number) && !(val instanceof Date) && !(val instanceof Timestamp))
                    throw new DBException(Messages.getText("TXT_0104", funcCheck, val, (val).getClass()));

                // {$inc: {qty: 2}} gives "<qty column> + 2"; a non-numeric increment throws.
                if (funcCheck.equals(OP_INC)) {
                    if (elem.getValue() instanceof Number) {
                        colSrcName = getColumnName(key, targetType, 0, useJSON_, useTableFunction_, source, false);
                        sb.append(colSrcName).append(funcName).append(elem.getValue());
                    } else {
                        throw new DBException(Messages.getText("TXT_0102", funcCheck, (BasicDBObject) obj, 0));
                    }
                } else if (funcCheck.equals(OP_SUBSTR) || funcCheck.equals(OP_CONCAT)) {
                    // {$concat: {name: "x"}} gives "CONCAT(<name column>, 'x') "; a "$" value is
                    // read as a second column instead of a literal.
                    colSrcName = getColumnName(key, targetType, 0, useJSON_, useTableFunction_, source, false);
                    sb.append(funcName).append("(").append(colSrcName).append(", ");

                    if (val instanceof String) {
                        if (((String) val).startsWith("$")) {
                            colSrcName = getColumnName((String) val, targetType, 0, useJSON_, useTableFunction_, source, false);
                            sb.append(colSrcName);
                        } else
                            sb.append(quoteLiteral(val));
                    } else
                        sb.append(val);
                    sb.append(") ");
                } else
                    throw new DBException(Messages.getText("TXT_9901", funcCheck, 495)); // should never get here.
            }
        } else {
            if (obj instanceof ArrayList) { // this code performs $substr, $concat, $mod, $divide, $strcasecmp & $timestamp
                ArrayList al = (ArrayList) obj;
                String sep = " ";
                // Argument counts: $substr takes 2 or 3 items, $concat at least 2, and $mod,
                // $divide and $strcasecmp exactly 2. $timestamp takes exactly a String and an
                // Integer; any other count, or any other operator, throws.
                if (funcCheck.equals(OP_SUBSTR)) {
                      /*Substr takes 3 args
                      example {$substr:["ace",2, localtion]}
                      */
                    if (al.size() >= 2 && al.size() <= 3) {

                    } else
                        throw new DBException(Messages.getText("TXT_0102", funcCheck, (ArrayList) obj, 0));
                } else if (funcCheck.equals(OP_CONCAT)) {
                    //Syntax for concatenation shown below
                    //{$concat:["Hello", “World”]},
                    if (al.size() >= 2) {

                    } else
                        throw new DBException(Messages.getText("TXT_0102", funcCheck, (ArrayList) obj, 0));
                } else if (funcCheck.equals(OP_MODULO) || funcCheck.equals(OP_DIVIDE) || funcCheck.equals(OP_STR_CMP)) {
                    if (al.size() == 2) {

                    } else
                        throw new DBException(Messages.getText("TXT_0102", funcCheck, (ArrayList) obj, 0));
                } else if (funcCheck.equals(OP_DATE_EXT_TIMESTAMP)) {
                    if (al.size() == 2) {
                        if (!(al.get(0) instanceof String))
                            throw new DBException(Messages.getText("TXT_0102", funcCheck, (Object) al.get(0), 0));
                        if (!(al.get(1) instanceof Integer))
                            throw new DBException(Messages.getText("TXT_0102", funcCheck, (Object) al.get(1), 0));
                    } else
                        throw new DBException(Messages.getText("TXT_0102", funcCheck, (ArrayList) obj, 0));
                } else {
                    throw new DBException(Messages.getText("TXT_0102", funcCheck, (ArrayList) obj, 0));
                }

                // $strcasecmp becomes a CASE expression returning 0, -1 or 1. Two NULLs compare
                // equal and a NULL sorts before any value. Otherwise the values are compared after
                // LOWER, so "ABC" and "abc" give 0.
                if (funcCheck.equals(OP_STR_CMP)) {

                    sb.append("(CASE ");
                    StringBuffer field = new StringBuffer();
                    StringBuilder sbi = null;
                    String field1 = null, field2 = null;

                    //preparation of first and second field
                    for (int i = 0; i < al.size(); i++) {

                        if (al.get(i) instanceof String) {
                            String os = (String) al.get(i);
                            if (os.startsWith("$")) {
                                colSrcName = getColumnName((String) al.get(i), targetType, 0, useJSON_, useTableFunction_, source, false);
                                field.append(colSrcName);
                            } else
                                field.append(sep).append(quoteLiteral(al.get(i)));

                        } else if (al.get(i) instanceof BasicDBObject) {
                            sbi = new StringBuilder();
                            buildFieldContent(sbi, key, (BasicDBObject) al.get(i), targetType, source);
                            field.append(sep).append(sbi);

                        } else
                            field.append(sep).append(al.get(i));

                        if (i == 0)
                            field1 = field.toString();
                        else
                            field2 = field.toString();

                        field = new StringBuffer();
                    }
                    // Both operands were built as text in the loop above, so each CASE branch can
                    // repeat them.
                    sb.append(" WHEN ").append(field1).append(" IS NULL AND ").append(field2).append(" IS NULL THEN 0");
                    sb.append(" WHEN ").append(field1).append(" IS NULL THEN -1");
                    sb.append(" WHEN ").append(field2).append(" IS NULL THEN 1 ");
                    sb.append(" WHEN LOWER(").append(field1).append(") = LOWER(").append(field2);
                    sb.append(" ) THEN 0 WHEN LOWER(").append(field1);
                    sb.append(" ) > LOWER(").append(field2).append(" ) THEN 1 ELSE -1 END )");
                    return;
                } else if (funcCheck.equals(OP_SUBSTR)) {
                    //{$substr: [ "THRIFTY WHALE", 0, 4 ] }
                    sb.append(funcName).append("(");
                    // The first item is the string source (column, literal or nested expression).
                    // Later items must be Integers.
                    for (int i = 0; i < al.size(); i++) {
                        if (i == 0) {
                            if (al.get(i) instanceof String) {
                                String os = (String) al.get(i);
                                if (os.startsWith("$")) {
                                    colSrcName = getColumnName((String) al.get(i), targetType, 0, useJSON_, useTableFunction_, source, false);
                                    sb.append(sep).append(colSrcName);
                                } else {
                                    sb.append(sep).append(quoteLiteral(al.get(i)));
                                }
                            } else if (al.get(i) instanceof BasicDBObject) {
                                StringBuilder sbi = new StringBuilder();
                                buildFieldContent(sbi, key, (BasicDBObject) al.get(i), targetType, source);
                                sb.append(sep).append(sbi);
                            } else
                                sb.append(sep).append(al.get(i));
                        } else if (al.get(i) instanceof Integer) {
                            if (i == 1) {
                                // {$substr: ["$name", 0, 4]} gives "SUBSTR( <name column>, 1, 4
                                // )", since the start index is zero-based in the task and
                                // one-based in SQL.
                                sb.append(sep).append(((Integer) al.get(i)).intValue() + 1);// add 1 because the DB start position is one-based
                            } else {
                                sb.append(sep).append(al.get(i));
                            }
                        } else
                            throw new DBException(Messages.getText("TXT_0102", funcCheck, (ArrayList) obj, 0));
                        sep = ", ";
                    }
                    sb.append(" )");
                    return;
                } else if (funcCheck.equals(OP_CONCAT)) {
                    //{$concat : [colName, " ", colName] };
                    //to Generate below string SQL statement:
                    //concat(concat (concat (colName," ")),colName);
                    String back = "";
                    int count = 0;
                    // Builds nested two-argument CONCAT calls from the last item backwards. With
                    // items "$a", " ", "$b" the text grows as "<b> ", then "' ', <b> )", then
                    // "<a>, CONCAT(' ', <b> ))", giving "CONCAT(<a>, CONCAT(' ', <b> ))".
                    for (int i = al.size() - 1; i > -1; i--) {

                        count++;
                        back = sep + back;

                        if (count > 1)
                            back += ")";

                        if (al.get(i) instanceof String) {
                            String os = (String) al.get(i);
                            if (os.startsWith("$")) {
                                colSrcName = getColumnName((String) al.get(i), targetType, 0, useJSON_, useTableFunction_, source, false);
                                back = colSrcName + back;
                            } else {
                                back = quoteLiteral(al.get(i)) + back;
                            }
                        } else if (al.get(i) instanceof BasicDBObject) {
                            StringBuilder sbi = new StringBuilder();
                            buildFieldContent(sbi, key, (BasicDBObject) al.get(i), targetType, source);
                            back = sbi + back;
                        } else
                            back = al.get(i) + back;

                        sep = ", ";
                        if (count > 1)
                            sep += funcName + "(";
                    }
                    sb.append(funcName).append("(").append(back);
                } else {
                    //{$mod : [$hours , 24] }
                    // math functions here
                    if (funcCheck.equals(OP_MODULO) || funcCheck.equals(OP_DIVIDE)) {

                        // Each operand may be a "$" field, a number or a nested operator.
                        String field1 = getFunctionArgument(targetType, key, (Object) al.get(0), source);
                        String field2 = getFunctionArgument(targetType, key, (Object) al.get(1), source);

                        // A zero divisor yields NULL instead of a SQL division error. {$mod:
                        // ["$hours", 24]} gives " CASE WHEN 24 = 0 THEN NULL ELSE MOD(<hours
                        // column>, 24) END ".
                        sb.append(" CASE WHEN ").append(field2).append(" = 0 THEN NULL ELSE "); // handle a zero denominator

                        if (funcCheck.equals(OP_MODULO)) {
                            sb.append(funcName).append("(").append(field1).append(", ").append(field2);
                            sb.append(")");
                        } else
                            sb.append(field1).append(funcName).append(field2);

                        sb.append(" END ");

                    } else if (funcCheck.equals(OP_DATE_EXT_TIMESTAMP)) {
                        // The first item names a field with or without "$". The second is passed
                        // as the function's second argument: {$timestamp: ["$d", 0]} gives
                        // "TIMESTAMP(<d column>, 0)".
                        String field1 = (String) al.get(0); // name
                        if (field1.startsWith("$"))
                            field1 = getColumnName(field1.substring(1), targetType, 0, useJSON_, useTableFunction_, source, false);
                        else
                            field1 = getColumnName(field1, targetType, 0, useJSON_, useTableFunction_, source, false);

                        sb.append(funcName).append("(").append(field1).append(", ").append((Integer) al.get(1));
                        sb.append(")");

                    } else {
                        throw new DBException(Messages.getText("TXT_0102", funcCheck, (ArrayList) obj, 0));
                    }

                }
            }
        }
    }

    /**
     * Turns one operand of $mod or $divide into SQL text: a "$" string becomes a column, a number
     * is written as it is, and an object is built recursively. Any other value gives an empty
     * string.
     */
    private String getFunctionArgument(Object targetType, String key, Object obj, FieldSource source) {

        String field = "";
        String colSrcName = null;

        if (obj instanceof String) {
            String os = (String) obj;
            if (os.startsWith("$")) {
                colSrcName = getColumnName((String) obj, targetType, 0, useJSON_, useTableFunction_, source, false);
                field = colSrcName;
            }
        } else if (obj instanceof Number) {
            field = (String) "" + obj;
        } else if (obj instanceof BasicDBObject) {
            StringBuilder sbi = new StringBuilder();
            buildFieldContent(sbi, key, (BasicDBObject) obj, targetType, source);
            field = sbi.toString();
        }

        return field;
    }

    /**
     * Returns the argument text for an aggregate. A numeric value is accepted only for COUNT, and
     * only if it equals 1, which yields "*". A string names a field, which is typed from the cache
     * (with or without its "$") and then defaulted by getDefaultDataType. Any other value type
     * throws.
     */
    private String getColumnNameForFunction(String funcName, String fieldName, Object value, FieldSource source) {

        String colSrcName = "";
        Object dtype = null;

        // Allowed value types for group functions are  Integer or String or Double

        if (funcName != null && (value instanceof Integer || value instanceof Double)) {
            // Both Integer 1 and Double 1.0 count as 1, so {$sum: 1} and {$sum: 1.0} both become
            // COUNT(*).
            if (funcName.equalsIgnoreCase(DBQueryBuilder.FCT_COUNT) || funcName.equalsIgnoreCase("$count")) {

                if (!((value instanceof Double && ((Double) value).intValue() == 1) || (value instanceof Integer && ((Integer) value).intValue() == 1)))
                    throw new DBException(Messages.getText("TXT_0106", fieldName, value));

                colSrcName = "*";

                value = new Integer(1); // this will correctly set it up
            } else {
                throw new DBException(Messages.getText("TXT_0106", fieldName, value));
            }
        } else if (funcName != null && value instanceof String) {
            // The field name comes from the value, not from the operator key passed in.
            fieldName = (String) value;
            if (fieldName.startsWith("$")) {
                if (dataTypes_.containsKey(fieldName.substring(1)))
                    dtype = dataTypes_.get(fieldName.substring(1)).getDataType();
            } else {

                if (dataTypes_.containsKey(fieldName)) {
                    dtype = dataTypes_.get(fieldName).getDataType();
                }
            }
            // Aggregates over fields of unknown or unsuitable type get a default type, so sums and
            // averages are read as numbers and date functions as timestamps.
            dtype = getDefaultDataType(funcName, dtype);

            colSrcName = getColumnName(fieldName, dtype, 0, useJSON_, useTableFunction_, source, false);
        } else
            throw new DBException(Messages.getText("TXT_0324", funcName));

        return colSrcName;
    }

    /**
     * Maps an operator key to its SQL token and adds its type code to vec. $sum with a number
     * becomes COUNT, as in {$sum: 1} counting rows, while $sum with a field name becomes SUM. Keys
     * that match nothing return "" with TYPE_DEFAULT. $sum with any other value type throws.
     */
    private String getFunction(String fieldName, Object obj, ArrayList<Integer> vec) {

        Integer funcType = TYPE_DEFAULT;
        String funcName = "";

        if (fieldName.equals(OP_SUM)) {
            if (obj instanceof Integer || obj instanceof Double) {
                funcName = FCT_COUNT;
                funcType = TYPE_GROUPING;
            } else if (obj instanceof String) {
                funcName = FCT_SUM;
                funcType = TYPE_GROUPING;
            } else {
                throw new DBException(Messages.getText("TXT_0104", OP_SUM, obj, obj.getClass()));
            }
        } else if (fieldName.equals(OP_AVG)) {
            funcName = FCT_AVG;
            funcType = TYPE_GROUPING;
        } else if (fieldName.equals(OP_MAX)) {
            funcName = FCT_MAX;
            funcType = TYPE_GROUPING;
        } else if (fieldName.equals(OP_MIN)) {
            funcName = FCT_MIN;
            funcType = TYPE_GROUPING;
        } else if (fieldName.equals(OP_ADD) || fieldName.equals(OP_INC)) {
            funcName = FCT_ADD;
            funcType = TYPE_ARITHMETIC;
        } else if (fieldName.equals(OP_DIVIDE)) {
            funcName = FCT_DIVIDE;
            funcType = TYPE_ARITHMETIC;
        } else if (fieldName.equals(OP_SUBTRACT)) {
            funcName = FCT_SUBTRACT;
            funcType = TYPE_ARITHMETIC;
        } else if (fieldName.equals(OP_MODULO)) {
            funcName = FCT_MODULO;
            funcType = TYPE_FUNCTION;
        } else if (fieldName.equals(OP_MULTIPLY)) {
            funcName = FCT_MULTIPLY;
            funcType = TYPE_ARITHMETIC;
        } else if (fieldName.equals(OP_CONCAT)) {
            funcName = FCT_CONCAT;
            funcType = TYPE_FUNCTION;
        } else if (fieldName.equals(OP_SUBSTR)) {
            funcName = FCT_SUBSTR;
            funcType = TYPE_FUNCTION;
        } else if (fieldName.equals(OP_TOLOWER)) {
            funcName = FCT_TOLOWER;
            funcType = TYPE_FUNCTION;
        } else if (fieldName.equals(OP_TOUPPER)) {
            funcName = FCT_TOUPPER;
            funcType = TYPE_FUNCTION;
        } else if (fieldName.equals(OP_STR_CMP)) {
            funcName = FCT_STR_CMPR;
            funcType = TYPE_FUNCTION;
        } else if (fieldName.equals(OP_IF_NULL)) {
            funcName = FCT_IF_NULL;
            funcType = TYPE_FUNCTION;
        } else if (fieldName.equals(OP_DATE_YEAR)) {
            funcName = FCT_DATE_YEAR;
            funcType = TYPE_DATETIME;
        } else if (fieldName.equals(OP_DATE_MONTH)) {
            funcName = FCT_DATE_MONTH;
            funcType = TYPE_DATETIME;
        } else if (fieldName.equals(OP_DATE_WEEK)) {
            funcName = FCT_DATE_WEEK;
            funcType = TYPE_DATETIME;
        } else if (fieldName.equals(OP_DATE_EXT_WEEKISO)) {
            funcName = FCT_DATE_EXT_WEEKISO;
            funcType = TYPE_DATETIME;
        } else if (fieldName.equals(OP_DATE_EXT_DAYOFWEEKISO)) {
            funcName = FCT_DATE_EXT_DAYOFWEEKISO;
            funcType = TYPE_DATETIME;
        } else if (fieldName.equals(OP_DATE_EXT_TIMESTAMP)) {
            funcName = FCT_DATE_EXT_TIMESTAMP;
            funcType = TYPE_DATETIME;
        } else if (fieldName.equals(OP_DATE_DAYOFMONTH)) {
            funcName = FCT_DATE_DAYOFMONTH;
            funcType = TYPE_DATETIME;
        } else if (fieldName.equals(OP_DATE_DAYOFWEEK)) {
            funcName = FCT_DATE_DAYOFWEEK;
            funcType = TYPE_DATETIME;
        } else if (fieldName.equals(OP_DATE_DAYOFYEAR)) {
            funcName = FCT_DATE_DAYOFYEAR;
            funcType = TYPE_DATETIME;
        } else if (fieldName.equals(OP_DATE_HOUR)) {
            funcName = FCT_DATE_HOUR;
            funcType = TYPE_DATETIME;
        } else if (fieldName.equals(OP_DATE_SECOND)) {
            funcName = FCT_DATE_SECOND;
            funcType = TYPE_DATETIME;
        } else if (fieldName.equals(OP_DATE_MILLISECOND)) {
            funcName = FCT_DATE_MSECOND;
            funcType = TYPE_DATETIME;
        } else if (fieldName.equals(OP_DATE_MINUTE)) {
            funcName = FCT_DATE_MINUTE;
            funcType = TYPE_DATETIME;
        } else if (fieldName.equals(OP_FIRST)) {

            funcName = FCT_FIRST;
            funcType = TYPE_GROUPING;
        } else if (fieldName.equals(OP_LAST)) {
            funcName = FCT_LAST;
            funcType = TYPE_GROUPING;
        }

        if (funcType == TYPE_ARITHMETIC && fieldName.equals(OP_MODULO)) {
            if (!(obj instanceof ArrayList) && !(obj instanceof BasicDBObject))
                throw new DBException(Messages.getText("TXT_0325", fieldName.toUpperCase(), obj));
        }
        // Callers read vec.get(0), so the type is always added, even for unknown keys.
        vec.add(funcType);
        return funcName;
    }

    /**
     * Wraps a value in single quotes and doubles any inner quote, so it's becomes 'it''s'. Null is
     * written as 'null' through String.valueOf.
     */
    private static String quoteLiteral(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * True for the date-part operators that applyDataType treats as functions rather than field
     * references.
     */
    static boolean isDateFunction(String key) {

        if (key.equals(OP_DATE_DAYOFMONTH) || key.equals(OP_DATE_DAYOFWEEK) || key.equals(OP_DATE_DAYOFYEAR) || key.equals(OP_DATE_HOUR)
                || key.equals(OP_DATE_MINUTE) || key.equals(OP_DATE_SECOND) || key.equals(OP_DATE_MONTH) || key.equals(OP_DATE_WEEK)
                || key.equals(OP_DATE_EXT_WEEKISO) || key.equals(OP_DATE_EXT_DAYOFWEEKISO) || key.equals(OP_DATE_EXT_TIMESTAMP) || key.equals(OP_DATE_YEAR))
            return true;
        return false;
    }

    /**
     * Returns a sample value whose class stands for the type an aggregate result should be read
     * as. Numeric aggregates with no type get a Double, and AVG, MOD and divide get a Double
     * unless they already have one. Case and substring functions get a String, and date functions
     * get a fixed Timestamp unless the type is already a date, timestamp or string. Other
     * functions keep their type.
     */
    private static Object getDefaultDataType(String fct, Object dtype_in) {

        Object dtype = dtype_in;

        // giving default datatype and value to the Null field i.e count=>$null,  hours=>$null
        if (fct.equals(FCT_SUM) || fct.equals(FCT_ADD) || fct.equals(FCT_SUBTRACT) || fct.equals(FCT_MULTIPLY)) {
            // SUM and arithmetic keep any existing type and only fill in a missing one.
            if (dtype == null)
                dtype = new Double(123.4);
        } else if (fct.equals(FCT_AVG) || fct.equals(FCT_MODULO) || fct.equals(FCT_DIVIDE)) {
            if (dtype == null || !(dtype instanceof Double))
                dtype = new Double(123.4);
        } else if (fct.equals(FCT_TOLOWER) || fct.equals(FCT_TOUPPER) || fct.equals(FCT_SUBSTR)) {
            dtype = new String((fct));
        } else if (fct.equals(FCT_DATE_WEEK) || fct.equals(FCT_DATE_DAYOFWEEK) || fct.equals(FCT_DATE_MONTH) || fct.equals(FCT_DATE_DAYOFMONTH) || fct.equals(FCT_DATE_YEAR)
                || fct.equals(FCT_DATE_DAYOFYEAR) || fct.equals(FCT_DATE_HOUR) || fct.equals(FCT_DATE_MINUTE) || fct.equals(FCT_DATE_EXT_TIMESTAMP)
                || fct.equals(FCT_DATE_EXT_DAYOFWEEKISO) || fct.equals(FCT_DATE_EXT_WEEKISO) || fct.equals(FCT_DATE_SECOND)) {
            if (dtype == null || (!(dtype instanceof Timestamp) && !(dtype instanceof Date) && !(dtype instanceof String)))
                dtype = Timestamp.valueOf("2013-02-25 08:00:00.000000");
        } else {
            // No modifications
        }
        return dtype;
    }

    /**
     * True for the non-date operators that applyDataType treats as functions rather than field
     * references. $concat is matched by suffix, while the others must match exactly.
     */
    static boolean isOtherFunction(String key) {

        if (key.equals(OP_ADD) || key.equals(OP_AVG) || key.endsWith(OP_CONCAT) || key.equals(OP_COUNT) || key.equals(OP_FIRST) || key.equals(OP_INC)
                || key.equals(OP_DIVIDE) || key.equals(OP_LAST) || key.equals(OP_MAX) || key.equals(OP_MIN) || key.equals(OP_MODULO) || key.equals(OP_MULTIPLY)
                || key.equals(OP_SUBTRACT) || key.equals(OP_SUM) || key.equals(OP_SUBSTR) || key.equals(OP_TOLOWER) || key.equals(OP_TOUPPER) || key.equals(OP_IF_NULL))
            return true;
        return false;
    }
}
