package com.ibm.nosql.informix.query.join;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.client.InformixDBIndex;
import com.ibm.nosql.informix.client.InformixDBRelationalTable;
import com.ibm.nosql.informix.query.AbstractIfxCollectionQueryProcessor;
import com.ibm.nosql.informix.query.MongoValueUtils;
import com.ibm.nosql.informix.util.InformixDataTypeUtils;
import com.informix.json.JSONSerializers;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This class is responsible for converting a join command into a SQL query
 * that joins the tables/collections.
 * 
 */
public class IfxJoinQueryProcessor
{

    // parse constants
    public static String FIELD_COLLECTIONS = "$collections";
    public static String FIELD_CONDITION = "$condition";
    public static String FIELD_PROJECT = "$project";
    public static String FIELD_WHERE = "$where";

    boolean parameterizeArguments = true;
    InformixDB db = null;
    DBObject joinCollections = null;
    DBObject joinCondition = null;
    DBObject fields = null;
    DBObject orderby = null;

    // tables in the join, keyed by collection/table name
    HashMap<String, IfxJoinTable> tables = new HashMap<String, IfxJoinTable>();
    final Logger logger;
    int skip = 0;

    /**
     * constructor
     * 
     * @param db Database connection
     * @param joinCollections Join collections object
     * @param joinCondition Join condition object
     * @param fields Projection fields, if any
     * @param orderby Sort fields
     */
    public IfxJoinQueryProcessor(InformixDB db, DBObject joinCollections, DBObject joinCondition, DBObject fields, 
                                 DBObject orderby, boolean parameterizeArguments, final Logger logger)
    {
        this.db = db;
        this.joinCollections = joinCollections;
        this.joinCondition = joinCondition;
        this.fields = fields;
        this.orderby = orderby;
        this.parameterizeArguments = parameterizeArguments;
        this.logger = logger;
    }

    /**
     * Return a full SQL string which performs the join.
     * 
     * @param limit The maximum number of rows, 0 for no limit.
     * @param skip The number of rows to skip.
     * @return The SQL string.
     */
    public String convertJoinSQLQuery(int limit, int skip)
    {

        // process JSON to create the tables
        processJoinTables();

        StringBuilder projectionSB = new StringBuilder();
        StringBuilder fromSB = new StringBuilder();
        StringBuilder whereSB = new StringBuilder();

        // for each table in the join, process its contents
        int i = 0;
        // Tables are visited in HashMap order, not in $collections order. getParameters walks the
        // same unchanged map, so its placeholder values come out in the same order as the WHERE
        // fragments built here.
        for (Map.Entry<String, IfxJoinTable> e : tables.entrySet())
        {
            IfxJoinTable table = e.getValue();

            // Each table after the first wraps everything built so far. For three tables the
            // projection is bson_concat (bson_concat ( p1, p2), p3), with one merged document per
            // row.
            if (i > 0)
            {
                // wrap with bson_concat if joining two or more tables
                projectionSB.insert(0, "bson_concat (");
                projectionSB.append(", ");
                fromSB.append(", ");
            }

            // build projection
            projectionSB.append(table.getProjectionSQL());
            if (i > 0)
            {
                projectionSB.append(")");
            }

            // build from
            fromSB.append(table.getTableName());
            fromSB.append(" ");
            fromSB.append(table.getAlias());

            // build where
            String where = table.getWhereSQL();
            // Each table's filter is wrapped in parentheses before AND-joining, so an OR inside
            // one table's filter cannot bind to another table's filter.
            if (where.length() > 0)
            {
                if (whereSB.length() > 0)
                {
                    whereSB.append(" AND ");
                }
                whereSB.append("(");
                whereSB.append(where);
                whereSB.append(")");
            }

            i++;
        }
        // The merged document is named data. The outer select, bson_new and getOrderByClause all
        // refer to that name.
        projectionSB.append(" as data ");    // the combined document is named data

        // Set to true if we will use an additional select to either
        // alter the projection or sort the results
        boolean useDerivedTableSelect = fields != null || orderby != null;

        StringBuilder sb = new StringBuilder("SELECT ");

        if (useDerivedTableSelect)
        {
            // move the limit and skip clauses to the derived table select
            if (parameterizeArguments)
            {
                // When parameterized, the placeholder is always emitted, even for a skip of 0.
                // getParameters can then always put skip first.
                sb.append(" SKIP ?");
                this.skip = skip;       // passed as the first parameter
            }
            else if (skip > 0)
            {
                sb.append(" SKIP " + skip);
            }

            if (limit != 0)
            {
                // A limit of -5 gives LIMIT 5.
                sb.append(" LIMIT " + Math.abs(limit));    // a negative limit is treated as positive
            }

            sb.append(" ");

            if (fields != null)
            {
                // if there is a single fields projection
                sb.append("bson_new");
                sb.append("( ");
                sb.append("data, '");
                // The fields document becomes a SQL string literal, so single quotes are doubled.
                // For example, a'b becomes a''b.
                sb.append(JSONSerializers.getInformix().serialize(fields).replace("'", "''"));
                sb.append("') as data");
            }
            else
            {
                sb.append("data");
            }

            sb.append(" FROM ( SELECT ");
        }
        else
        {
            if (parameterizeArguments)
            {
                sb.append(" SKIP ?");
                this.skip = skip;       // passed as the first parameter
            }
            else if (skip > 0)
            {
                sb.append(" SKIP " + skip);
            }

            if (limit != 0)
            {
                sb.append(" LIMIT " + Math.abs(limit));    // a negative limit is treated as positive
            }
            sb.append(" ");
        }

        sb.append(projectionSB.toString());
        sb.append(" FROM ");
        sb.append(fromSB.toString());
        // WHERE is always emitted. getJoinCondition throws on an empty $condition, so a condition
        // normally follows.
        sb.append(" WHERE ");
        sb.append(whereSB.toString());

        // This local shadows the joinCondition field; the field is still the document being read
        // inside getJoinCondition.
        String joinCondition = getJoinCondition();
        if (joinCondition.length() > 0)
        {
            // AND is added only when table filters came first. Otherwise the join condition
            // directly follows WHERE.
            if (whereSB.toString().length() > 0)
            {
                sb.append(" AND ");
            }

            sb.append("(");
            sb.append(joinCondition);
            sb.append(")");
        }

        // close the derived table
        if (useDerivedTableSelect)
        {
            sb.append(")");
        }

        // ORDER BY goes after the closing parenthesis, so it sorts the outer result, where data
        // exists.
        sb.append(getOrderByClause());

        return sb.toString();
    }

    /**
     * Process the parameter arguments.  These must be gathered in the order in which 
     * they appear within the final SQL statement.
     * 
     * @return The arguments
     */
    public List<Object> getParameters()
    {
        // Valid only after convertJoinSQLQuery has run, because that call fills tables and records
        // skip. Order must match the placeholders: the SKIP placeholder first, then each table's
        // filter arguments.
        List<Object> params = new ArrayList<Object>();

        // add skip as the first parameter
        params.add(skip);

        // add parameters for inner collection parameter arguments
        for (Map.Entry<String, IfxJoinTable> e : tables.entrySet())
        {
            params.addAll(e.getValue().processor.getParameterArguments());
        }

        return (params);
    }

    /**
     * Each $collections key names a table or collection. Its value must be an object holding
     * $project and optionally $where.
     */
    private void processJoinTables()
    {
        // each entry of the join collections maps a table/collection name
        // to its $project and $where clauses; aliases are c1, c2, ...

        Map<String, Object> map = joinCollections.toMap();
        for (Map.Entry<String, Object> e : map.entrySet())
        {
            // process table
            String tableName = e.getKey();
            // Aliases follow insertion count: the first table is c1, the second is c2. Map keys
            // are unique, so a name appears only once.
            String alias = "c" + (tables.size() + 1);

            if (!(e.getValue() instanceof DBObject))
            {
                throw new NosqlException(MessageFormat.format(
                                                              "Invalid object in join command.  The key {0} must have an object.", tableName));
            }

            IfxJoinTable table = new IfxJoinTable(db, tableName, alias, (DBObject)e.getValue(), parameterizeArguments, logger);
            tables.put(tableName, table);
        }
    }

    /**
     * Each $condition key "collection.field" maps to one "collection.field" string or an array of
     * them. Every pair becomes one equality, and all are ANDed. For example, {"a.x": ["b.y",
     * "c.z"]} gives a.x=b.y AND a.x=c.z.
     */
    private String getJoinCondition()
    {
        StringBuilder sb = new StringBuilder();
        Map<String, Object> map = joinCondition.toMap();

        if (map.isEmpty())
        {
            throw new NosqlException("The join $condition cannot be empty.");
        }

        int i = 0;
        for (Map.Entry<String, Object> e : map.entrySet())
        {
            List<Object> list;
            // each entry can contain a string or an array
            if (e.getValue() instanceof List)
            {
                list = (List<Object>) e.getValue();
            }
            else if (e.getValue() instanceof String)
            {
                // A single string is treated as a one-element list, so both forms share the loop
                // below.
                list = Arrays.asList(e.getValue());
            }
            else
            {
                throw new NosqlException(MessageFormat
                                         .format(
                                                 "Invalid object in join $condition.  The key {0} must map to a string or an array.", e
                                                 .getKey()));
            }

            // verify that the fields are in the correct format
            String left = e.getKey();
            // A dot must be present and may be neither first nor last. Only the first dot splits
            // the name. "orders.cust.id" gives table orders and field cust.id.
            if ((left.contains(".") == false) || (left.indexOf(".") == 0) || (left.indexOf(".") == (left.length() - 1)))
            {
                throw new NosqlException(MessageFormat
                                         .format("Invalid string in join $condition: {0}.  All strings must be in the format collection.field.",
                                                 left));
            }

            // verify that the left is a table or collection used for the join
            String leftTableName = left.substring(0, left.indexOf("."));
            String leftField = left.substring(left.indexOf(".") + 1);
            if (tables.containsKey(leftTableName) == false)
            {
                throw new NosqlException(MessageFormat.format(
                                                              "Collection/table name {0} is used in the join $condition but does not appear as part of the join.",
                                                              leftTableName));
            }

            for (int j = 0; j < list.size(); j++)
            {
                // Array elements are converted with toString before the same format check as the
                // key.
                String right = list.get(j).toString();

                if ((right.contains(".") == false) || (right.indexOf(".") == 0) || (right.indexOf(".") == right.length() - 1))
                {
                    throw new NosqlException(MessageFormat
                                             .format("Invalid string in join $condition: {0}.  All strings must be in the format collection.field.",
                                                     right));
                }

                // verify that the right is a table or collection used for the join
                String rightTableName = right.substring(0, right.indexOf("."));
                if (tables.containsKey(rightTableName) == false)
                {
                    throw new NosqlException(MessageFormat.format(
                                                                  "Collection/table name {0} is used in the join $condition but does not appear as part of the join.",
                                                                  rightTableName));
                }

                String rightField = right.substring(right.indexOf(".") + 1);

                // Add "field" command
                if (i > 0)
                {
                    sb.append(" AND ");
                }

                // 1) Collection == Collection
                // 2) Table == Table
                // 3) Collection == Table
                // 4) Table == Collection

                IfxJoinTable leftTable = tables.get(leftTableName);
                IfxJoinTable rightTable = tables.get(rightTableName);

                if (leftTable.isCollection() && rightTable.isCollection())
                {
                    // case #1
                    String bsonTypeFunction = getCollectionToCollectionBSONUDR(leftTable, leftField,
                                                                               rightTable, rightField);

                    sb.append(((AbstractIfxCollectionQueryProcessor)leftTable.processor).processFieldByFunction(
                                                                                                                leftField, bsonTypeFunction));
                    sb.append("=");

                    String rightSide = ((AbstractIfxCollectionQueryProcessor)rightTable.processor).processFieldByFunction(
                                                                                                                           rightField, bsonTypeFunction);

                    // Field names differ, so the right value is renamed to the left field's last
                    // path segment, giving both sides the same key. For example, left a.b.x and
                    // right y gives bson_rename(right, 'y', 'x').
                    if (bsonTypeFunction.equals("bson_get") && (leftField.equals(rightField) == false))
                    {
                        // We use bson_get between two collections where the field is not the same in both collections.
                        // In this case, we must use bson_rename on the right-hand side
                        String rightRename = rightField.contains(".") ? rightField.substring(rightField
                                                                                                     .lastIndexOf(".") + 1)
                                                                     : rightField;
                        String leftRename = leftField.contains(".") ? leftField.substring(leftField.lastIndexOf(".") + 1) : leftField;
                        // quotes are doubled to keep the names inside the SQL string literals
                        rightSide = "bson_rename(" + rightSide + ", '" + rightRename.replace("'", "''") + "', '"
                                    + leftRename.replace("'", "''") + "')";
                    }

                    sb.append(rightSide);
                }
                else if (leftTable.isRelational() && rightTable.isRelational())
                {
                    // case #2
                    sb.append(leftTable.processor.processField(leftField, null));
                    sb.append("=");
                    sb.append(rightTable.processor.processField(rightField, null));
                }
                else
                {
                    // case #3 and #4
                    // the BSON function is chosen from the type of the relational column
                    if (leftTable.isCollection())
                    {
                        // The collection side is read with the BSON function that matches the
                        // relational column's type.
                        String bsonTypeFunction = getCollectionToRelationalBSONUDR(rightTable, rightField);

                        sb.append(((AbstractIfxCollectionQueryProcessor)leftTable.processor).processFieldByFunction(
                                                                                                                    leftField, bsonTypeFunction));
                        sb.append("=");
                        sb.append(rightTable.processor.processField(rightField, null));
                    }
                    else
                    {
                        String bsonTypeFunction = getCollectionToRelationalBSONUDR(leftTable, leftField);

                        sb.append(leftTable.processor.processField(leftField, null));
                        sb.append("=");
                        sb.append(((AbstractIfxCollectionQueryProcessor)rightTable.processor).processFieldByFunction(
                                                                                                                     rightField, bsonTypeFunction));
                    }
                }

                i++;
            }
        }

        return sb.toString();
    }

    /**
     * Return the complete order by clause, or an empty String() if there is none.
     *  
     * @return the order by clause.  Order by fields will be in the same order as the 
     *          order by document entries.
     */
    private String getOrderByClause() 
    {
        // Sort keys are read from the merged data document. The keys keep the iteration order of
        // the orderby document.
        if (orderby == null || orderby.toMap().isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder(" ORDER BY ");

        Iterator<Map.Entry<String, Object>> i = orderby.toMap().entrySet().iterator();

        while(i.hasNext()){

            Map.Entry<String, Object> entry = i.next();

            sb.append("bson_get");
            sb.append("(data, '" );
            // quotes are doubled to keep the field name inside the SQL string literal
            sb.append(entry.getKey().replace("'", "''"));
            sb.append("')");
            sb.append(' ');

            // true values sort ascending, all others descending
            if (MongoValueUtils.isMongoTrueValue(entry.getValue())){
                sb.append("ASC");
            } else {
                sb.append("DESC");
            }

            if(i.hasNext()){
                sb.append(" , ");
            }

        }

        return sb.toString();

    }

    /**
     * Picks a BSON function that both collections' indexes use for their join field. Failing that,
     * it uses bson_get.
     */
    private String getCollectionToCollectionBSONUDR(IfxJoinTable leftTable, String leftField, IfxJoinTable rightTable,
                                                    String rightField)
    {
        List<InformixDBIndex> leftIndexes = leftTable.getCollection().getIndexes();
        List<InformixDBIndex> rightIndexes = rightTable.getCollection().getIndexes();
        List<String> leftBsonUdrs = new ArrayList<String>();
        for (InformixDBIndex idx : leftIndexes)
        {
            String udr = idx.getBsonUdrForKey(leftField);
            if (udr != null)
            {
                leftBsonUdrs.add(udr);
            }
        }

        List<String> rightBsonUdrs = new ArrayList<String>();
        for (InformixDBIndex idx : rightIndexes)
        {
            String udr = idx.getBsonUdrForKey(rightField);
            if (udr != null)
            {
                rightBsonUdrs.add(udr);
            }
        }

        // retainAll keeps the left list's order, so among common functions the left table's index
        // order decides which is chosen.
        leftBsonUdrs.retainAll(rightBsonUdrs);

        if (leftBsonUdrs.size() > 0)
        {
            return leftBsonUdrs.get(0);
        }

        // Used when neither side has an index on the field, or when the indexes use different
        // functions.
        return "bson_get";
    }

    private String getCollectionToRelationalBSONUDR(IfxJoinTable relationalTable, String relationalField)
    {
        // get the type information for the column
        DBObject columnInfo = ((InformixDBRelationalTable)relationalTable.getCollection())
        .getColumnTypeInfo(relationalField);

        // The column's type codes coltype and colexttype decide the function.
        return InformixDataTypeUtils.getBSONFunctionForRelationalDataType((Integer)columnInfo.get("coltype"),
                                                                          (Integer)columnInfo.get("colexttype"));
    }

}
