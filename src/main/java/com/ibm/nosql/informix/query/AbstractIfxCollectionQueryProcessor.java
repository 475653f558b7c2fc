/*
 * Translates query, projection, hint and operator pieces into Informix SQL fragments over a
 * collection table whose documents sit in a BSON column named data, qualifying it with tableAlias
 * when one is set. Most operator methods append to the caller's StringBuilder and also return its
 * full text. processField picks a BSON value function for a field, usually by matching the value's
 * type against the collection's indexes, and stores it in lastIndexType. serializeData reads that
 * stored choice, so a field must go through processField before its value is serialized. In
 * parameterized mode values become "?" placeholders and are added to parameterArguments in the
 * same order the placeholders are written.
 */
package com.ibm.nosql.informix.query;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBEncoder;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.DefaultDBEncoder;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.client.InformixDBIndex;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.ibm.nosql.informix.util.SystemCollection;
import com.informix.json.JSONSerializers;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.bson.BSONObject;
import org.bson.types.ObjectId;

public abstract class AbstractIfxCollectionQueryProcessor extends AbstractQueryProcessor {

    final DBEncoder encoder = DefaultDBEncoder.FACTORY.create();

    /**
     * Written by processField and read by serializeData; starts at the subclass's default UDR so
     * serialization works before any field has been processed.
     */
    private String lastIndexType = getDefaultInformixBSONUDR();

    public AbstractIfxCollectionQueryProcessor(final InformixDBCollection collection) {
        this(collection, false);
    }

    public AbstractIfxCollectionQueryProcessor(final InformixDBCollection collection,
            boolean parameterizeIfxArguments) {
        super(collection, parameterizeIfxArguments);
    }

    public abstract String getDefaultInformixBSONUDR();

    public abstract String getDefaultInformixIndexType();

    /*
     * Note: This processes the non-parameterized serialization
     */
    protected abstract String processNonParameterizedData(String parentKey, Object o);

    /*
     * Note: This processes the parameterized serialization
     */
    protected abstract String processParameterizedData(String parentKey, Object o);

    /**
     * Looks the name up as given first, then with a "$" prefix and lower-cased, so "int" and
     * "$int" reach the same entry; unknown names fall back to the default UDR.
     */
    public String getBsonUDRByType(String bsonType) {
        if (InformixUDRConstants.INFORMIX_BSON_UDR_TYPE_MAP.containsKey(bsonType)) {
            return InformixUDRConstants.INFORMIX_BSON_UDR_TYPE_MAP.get(bsonType.toLowerCase());
        } else if (InformixUDRConstants.INFORMIX_BSON_UDR_TYPE_MAP.containsKey("$" + bsonType.toLowerCase())) {
            return InformixUDRConstants.INFORMIX_BSON_UDR_TYPE_MAP.get("$" + bsonType.toLowerCase());
        } else {
            return getDefaultInformixBSONUDR();
        }
    }

    /**
     * With no projection, or only $meta entries, the raw data column is returned. Otherwise
     * bson_new trims data to the inclusion/exclusion spec. A textScore $meta entry wraps the
     * result in bson_concat with a document holding score, which must be bound by a bts_contains
     * call in the WHERE clause. For example, {a:1} with alias t gives " bson_new( t.data,
     * '{...}')::bson  as data".
     */
    @Override
    public String processProjection(DBObject projection) {

        String tableAliasPrefix = "";

        if (tableAlias != null && tableAlias.length() > 0) {
            tableAliasPrefix = tableAlias + '.';
        }

        StringBuilder sb = new StringBuilder(" ");
        if (projection == null || projection.toMap().isEmpty()) {
            // return all the fields
            sb.append(tableAliasPrefix);
            sb.append("data");
        } else {
            DBObject projectionBase = getInclusionExclusionProjection(projection);
            DBObject projectionMeta = getProjectionMeta(projection);

            Entry<String, Object> projectionMetaTextScore = getProjectionMetaTextScore(projectionMeta);

            if (projectionBase.toMap().isEmpty()) {
                sb.append(tableAliasPrefix);
                sb.append("data");
            } else {
                sb.append("bson_new");
                sb.append("( ");
                sb.append(tableAliasPrefix);
                sb.append("data");
                sb.append(", '");
                sb.append(JSONSerializers.getInformix().serialize(projectionBase));
                sb.append("')::bson ");
            }

            // If there is no textscore info, just rename the data field
            if (projectionMetaTextScore == null) {
                sb.append(" as "); // rename the data field
                sb.append("data");
            } else {

                // Inserting at position 0 wraps everything built so far, so bson_concat's first
                // argument is whichever data expression was chosen above.
                sb.insert(0, "bson_concat" + " ("); // the above data processing code should have the data set
                                                     // to return the fetched bson document here
                sb.append(", ");
                sb.append("bson_create");
                sb.append("('");
                sb.append(escapeSqlLiteral(projectionMetaTextScore.getKey()));
                sb.append("', score)");
                // projection meta textScore have the score returned as the textScore field
                sb.append(") as data, score as textScore");
            }
        }

        return sb.toString();
    }

    /**
     * Projection that adds the ST_Distance from the $near / $nearSphere point of the query as st_distance.
     * 
     * @param query
     *            the query holding the $near or $nearSphere condition
     * @return the projection fragment, or an empty string if the query has no usable near condition
     */
    @Override
    protected String processShardedGeoNearProjection(DBObject query) {
        // Extract the key and value of the query parameter field.
        if ((query == null) || (query.toMap() == null)) {
            // If query parameter is empty, just return empty string.
            return "";
        }

        // Variables to store the results of this method if processing succeeds.
        String nearKey = null;
        // Stays null when the $near value is not an object, which makes the method return an empty
        // string even though a near field was found.
        BSONObject nearObj = null;

        // Only the first top-level field whose condition object holds $near or $nearSphere is
        // used; later fields are ignored.
        for (Entry<String, Object> entry : (Set<Entry<String, Object>>) query.toMap().entrySet()) {
            if (nearKey != null) {
                // nearKey has already been set, so break.
                break;
            }
            if (entry.getValue() instanceof BSONObject) {
                for (Entry<String, Object> object : (Set<Entry<String, Object>>) ((BSONObject) entry.getValue())
                        .toMap().entrySet()) {
                    if (object.getKey().equals("$near") || object.getKey().equals("$nearSphere")) {
                        nearKey = entry.getKey();
                        if (object.getValue() instanceof BSONObject) {
                            nearObj = ((BSONObject) object.getValue());
                        }
                        break;
                    }
                }
            }
        }
        if ((nearKey == null) || (nearObj == null)) {
            // If invalid values, just return an empty string.
            return "";
        }

        // Build the string to return.
        StringBuilder sb = new StringBuilder(", ");
        sb.append("ST_Distance");
        sb.append("(");
        sb.append("SE_GeomFromBSON");
        sb.append("(");
        if (tableAlias != null && tableAlias.length() > 0) {
            sb.append(tableAlias);
            sb.append(".");
        }
        sb.append("data");
        sb.append(", '");
        sb.append(escapeSqlLiteral(nearKey));
        sb.append("'), ");
        sb.append("SE_GeomFromBSON");
        sb.append("('");
        sb.append(JSONSerializers.getInformix().serialize(nearObj));
        // The whole near object is serialized and SE_GeomFromBSON extracts its $geometry member,
        // so other keys such as $maxDistance can stay in it; the distance is measured in meters.
        sb.append("'::json::bson, '$geometry'), 'meter') AS st_distance ");

        return sb.toString();
    }

    /**
     * A string hint is used as the index name; an object hint names index tableName_ plus its
     * first key. For example, table t and hint {a:1} give " {+INDEX(t t_a)}".
     */
    @Override
    protected String processHint(Object hintQuery, String tableName) {
        StringBuilder sb = new StringBuilder(" {+INDEX(");
        sb.append(tableName);
        sb.append(' ');
        // Marks where the caller-supplied text begins so the check below looks only at the hint
        // and not at the table name.
        int hintStart = sb.length();

        // check to see if we're receiving a string or a dbobject, since
        // the syntax for each is quite different
        if (hintQuery instanceof String) {
            sb.append(hintQuery);
        } else {
            sb.append(tableName);
            sb.append('_');

            DBObject hintObject = DBObject.class.cast(hintQuery);
            @SuppressWarnings("unchecked")
            Map<Object, Object> map = hintObject.toMap();

            Iterator<Entry<Object, Object>> iterator = map.entrySet().iterator();
            if (iterator.hasNext()) {
                Entry<Object, Object> entry = iterator.next();
                sb.append(entry.getKey());
            }
        }
        // A ')' or '}' inside the hint would close the optimizer directive early, so such hints
        // are rejected.
        if (sb.indexOf("}", hintStart) >= 0 || sb.indexOf(")", hintStart) >= 0) {
            throw new NosqlException("Invalid hint: " + hintQuery);
        }

        sb.append(")}");

        return sb.toString();
    }

    /**
     * Emits MOD(field, divisor) = remainder. The values are serialized with whatever lastIndexType
     * the last processField call left, since this method does not call processField.
     */
    @Override
    protected String processMod(String parentKey, StringBuilder sql, final List<Object> theList) {

        if (theList.size() == 1) {
            // This changes the caller's list: [4] becomes [4, 0], so the match is on a remainder
            // of 0.
            theList.add(0); // auto-complete the mod value to be 0 if it is missing
        }

        // The same exception and message cover an empty list, non-numeric values and an Integer
        // divisor of 0.
        if (theList.size() == 0 || !(theList.get(0) instanceof Number) || !(theList.get(1) instanceof Number)
                || theList.get(0).equals(0)) {
            throw new RuntimeException("mod can't be 0");
        }

        sql
                .append("MOD ( bson_value_double(")
                .append((tableAlias != null && tableAlias.length() > 0) ? tableAlias + "." : "")
                .append("data, '" + escapeSqlLiteral(parentKey) + "') ")
                .append(", " + serializeData(null, theList.get(0))).append(" ) = " + serializeData(null, theList.get(1)));

        return sql.toString();
    }

    @Override
    public String processField(String field, Object o) {
        lastIndexType = getUDRForIndex(field, o);
        return processFieldByFunction(field, lastIndexType);
    }

    /**
     * Produces function(alias.data, 'field'), doubling any quotes in the field name.
     */
    public String processFieldByFunction(String field, String bsonTypeFunction) {
        StringBuilder sb = new StringBuilder(bsonTypeFunction);
        sb.append("(");
        if (tableAlias != null && tableAlias.length() > 0) {
            sb.append(tableAlias);
            sb.append(".");
        }
        sb.append("data");
        sb.append(", '");
        sb.append(escapeSqlLiteral(field));
        sb.append("')");
        return sb.toString();
    }

    /**
     * A null collection and the system indexes collection always use the default UDR. Otherwise
     * the value's Java type is mapped to a UDR and compared with each index whose key entry for
     * this field is a list; the entry's second element names the indexed type. A match returns
     * that index's UDR so the generated expression fits the index. An lvarchar value also accepts
     * a varchar index.
     */
    private String getUDRForIndex(String field, Object o) {
        if (collection == null ||
                collection.getName().equals(SystemCollection.INDEXES.getName())) {
            return getDefaultInformixBSONUDR();
        }

        // Map the type of the incoming value to its UDR
        String incomingType = null;
        if (o instanceof String || o instanceof ObjectId) {
            incomingType = getBsonUDRByType("$string");
        } else if (o instanceof Integer) {
            incomingType = getBsonUDRByType("$int");
        } else if (o instanceof Number) {
            incomingType = getBsonUDRByType("$double");
        } else {
            incomingType = getDefaultInformixBSONUDR();
        }

        List<InformixDBIndex> indexes = ((InformixDBCollection) collection).getIndexes();

        for (InformixDBIndex index : indexes) {
            BSONObject indexInfo = index.getDescriptor().getSpecification();
            // Assumes every index specification has a key object; a missing key would fail the
            // cast chain here.
            Object indexKey = (((BSONObject) indexInfo.get("key")).get(field));

            if (indexKey != null && indexKey instanceof List) {
                // Plan of attack: if index type == type of the value we are serializing, return it
                String indexType = this.getBsonUDRByType(((List) indexKey).get(1).toString());
                if (incomingType.equals(indexType) ||
                        (incomingType.equals("bson_value_lvarchar") && indexType.equals("bson_value_varchar"))) {
                    return indexType;
                }
            }
        }
        return getDefaultInformixBSONUDR();
    }

    /**
     * Process the mongo $ne operation. Maps to the <> operation in SQL. $ne also matches documents that do not have
     * the field, so a negated bson_keys_exist check is added with OR.
     */
    @Override
    protected String processNotEqual(String parentKey, StringBuilder sql, Object object) {
        // For parentKey a, value 5 and no alias this gives " (f(data, 'a') <> v OR NOT
        // bson_keys_exist(data, 'a')) ", where f is the UDR chosen by processField.
        sql.append(" (");
        sql.append(processField(parentKey, object));
        sql.append(" <> ");
        sql.append(serializeData(parentKey, object));
        sql.append(" OR NOT ");
        processExists(parentKey, sql);
        sql.append(") ");
        return sql.toString();
    }

    /**
     * Compares bson_array_size with the given number. A BigDecimal is cut to its int value; any
     * other Number is appended as its toString text.
     */
    @Override
    protected String processSize(String parentKey, StringBuilder sql, Object o) {
        if (!(o instanceof Number)) {
            throw new NosqlException("Could not process $size operator. Value provided was not a number.");
        }

        sql.append("bson_array_size" + "(");
        if (tableAlias != null && tableAlias.length() > 0) {
            sql.append(tableAlias);
            sql.append(".");
        }
        sql.append("data, '" + escapeSqlLiteral(parentKey) + "') = ");

        if (o instanceof BigDecimal) {
            sql.append(((BigDecimal) o).intValue());
        } else {
            sql.append(o);
        }

        return sql.toString();
    }

    /**
     * Build the SQL for processing elemMatch
     * 
     * @param parentKey
     * @param value
     * @param sql
     *            current SQL string from previously processed condition
     * @return processed elemMatch SQL
     */
    @Override
    protected String processElemMatch(String parentKey, DBObject value, StringBuilder sql) {
        // be sure to add unwind for parent and parent.child elemMatch operations
        DBObject elemMatchCondition = value;
        // The SQL built so far is moved into the WHERE of a query over the unwound parent array.
        // The final shape is " id IN ( SELECT id FROM (SELECT id, data FROM table UNWIND
        // bson_unwind(data,'$parent')  WHERE earlier) WHERE condition)".
        StringBuilder prependSQL = new StringBuilder();

        // we have to unwind the parent array here and check for subdoc elemMatch conditions at the start for the case
        // when elemMatch has the form parent { childArray: { $elemMatch : {" child }". Specifically, the (child) key
        // needs to go to UNWIND and the $elemMatch fields go into the processObject beneath
        prependSQL.append("SELECT id, data FROM ");
        prependSQL.append(((InformixDBCollection) collection).getTableName());
        prependSQL.append(" UNWIND ");
        prependSQL.append("bson_unwind");
        prependSQL.append("(data,'$");
        prependSQL.append(escapeSqlLiteral(parentKey));
        prependSQL.append("') ");

        // The WHERE keyword is added only when earlier conditions exist; an empty builder gets
        // just the unwind query.
        if (sql.toString().length() > 0) { // some or-clauses may not yet have a WHERE-clause identifier attached
            sql.insert(0, " WHERE ");
        }

        sql.insert(0, prependSQL.toString());

        // Nested $elemMatch levels add more UNWIND layers around sql before the outer id IN
        // wrapper is inserted, so this call must come before the inserts below.
        elemMatchCondition = processNestedElemMatch(elemMatchCondition, parentKey, sql);
        sql.insert(0, " id IN ( SELECT id FROM (");
        sql.append(") WHERE ");
        // The returned condition may have rewritten dotted keys, but it is still resolved against
        // the original parentKey.
        sql.append(processObject(elemMatchCondition, parentKey));
        sql.append(")");
        return sql.toString();
    }

    /**
     * Handles two nesting forms recursively. A direct {$elemMatch:{...}} must be the only key; it
     * adds one more unwind of the same path and descends. A field whose condition is itself an
     * $elemMatch unwinds parentKey.key and prefixes the inner keys. For example, under parent a,
     * {b:{$elemMatch:{c:1}}} unwinds "$a.b" and becomes {"b.c":1}. Only the first such field is
     * handled; otherwise the condition is returned unchanged.
     */
    private DBObject processNestedElemMatch(DBObject elemMatchCondition, String parentKey, StringBuilder sql) {
        if (elemMatchCondition.containsField("$elemMatch")) {
            if (elemMatchCondition.toMap().size() > 1) {
                throw new NosqlException(
                        "$elemMatch can only be nested inside of another $elemMatch if it is the only condition");
            }

            if (!(elemMatchCondition.get("$elemMatch") instanceof DBObject)) {
                throw new NosqlException("$elemMatch needs an object");
            }

            sql.insert(0, "SELECT id, data FROM (");
            sql.append(") UNWIND ");
            sql.append("bson_unwind");
            sql.append("(data,'$");
            sql.append(escapeSqlLiteral(parentKey));
            sql.append("') ");

            elemMatchCondition = (DBObject) elemMatchCondition.get("$elemMatch");
            return processNestedElemMatch(elemMatchCondition, parentKey, sql);
        } else {
            for (Entry<String, Object> e : (Set<Entry<String, Object>>) elemMatchCondition.toMap().entrySet()) {
                if (e.getValue() instanceof DBObject) {
                    String key = e.getKey();
                    DBObject cond = (DBObject) e.getValue();
                    if (cond.containsField("$elemMatch")) {
                        if (!(cond.get("$elemMatch") instanceof DBObject)) {
                            throw new NosqlException("$elemMatch needs an object");
                        }

                        if (cond.toMap().size() > 1) {
                            throw new NosqlException(
                                    "$elemMatch can only be nested inside of another $elemMatch if it is the only condition");
                        }

                        DBObject emCond = (DBObject) cond.get("$elemMatch");
                        // Each layer wraps everything built so far as the source of another
                        // UNWIND, so deeper levels unwind the rows of outer ones.
                        sql.insert(0, "SELECT id, data FROM (");
                        sql.append(") UNWIND ");
                        sql.append("bson_unwind");
                        sql.append("(data,'$");
                        sql.append(escapeSqlLiteral(parentKey + "." + key));
                        sql.append("') ");

                        DBObject newEMCondition = new BasicDBObject();
                        for (Entry<String, Object> e2 : (Set<Entry<String, Object>>) emCond.toMap().entrySet()) {
                            newEMCondition.put(key + "." + e2.getKey(), e2.getValue());
                        }

                        elemMatchCondition = newEMCondition;
                        return processNestedElemMatch(newEMCondition, parentKey + "." + key, sql);
                    }
                }
            }
        }
        return elemMatchCondition;
    }

    @Override
    protected String processExists(String parentKey, StringBuilder sql) {
        // Emits bson_keys_exist(alias.data, 'key'); processNotEqual calls it to match documents
        // that lack the field.
        sql.append("bson_keys_exist" + "(");
        if (tableAlias != null && tableAlias.length() > 0) {
            sql.append(tableAlias);
            sql.append(".");
        }
        sql.append("data, '" + escapeSqlLiteral(parentKey) + "')");
        return sql.toString();
    }

    @Override
    protected String processLike(String parentKey, StringBuilder sql, Object value, boolean caseInsensitive) {
        // The value's toString is used as the LIKE pattern as is, so % and _ in it act as
        // wildcards.
        String likePattern = value.toString();

        // For case-insensitive matching both sides are lower-cased: the pattern here and the
        // column through the LOWER wrapper opened here.
        if (caseInsensitive) {
            likePattern = likePattern.toLowerCase();
            sql.append("LOWER(");
        }
        // Case-sensitive:
        // SELECT * FROM table WHERE bson_value_lvarchar(data, '<key>') LIKE [query-pattern];
        // Case-insensitive:
        // SELECT * FROM table WHERE LOWER(bson_value_lvarchar(data, '<key>')) LIKE [lower-case-query-pattern];
        sql.append("bson_value_lvarchar" + "(");
        if (tableAlias != null && tableAlias.length() > 0) {
            sql.append(tableAlias);
            sql.append(".");
        }
        sql.append("data, '" + escapeSqlLiteral(parentKey) + "')");

        if (caseInsensitive) {
            // Append the closing parenthesis for the LOWER function.
            sql.append(")");
        }

        sql.append(" LIKE ");
        // In parameterized mode the pattern is bound as an argument; otherwise it is inlined with
        // single quotes doubled.
        if (parameterizeArguments) {
            sql.append(" ? ");
            parameterArguments.add(likePattern);
        } else {
            sql.append(" '");
            sql.append(likePattern.replace("'", "''"));
            sql.append("'");
        }

        return sql.toString();
    }

    @Override
    protected String processType(String parentKey, StringBuilder sql, Object value) {
        sql.append("bson_type" + "(");

        if (tableAlias != null && tableAlias.length() > 0) {
            sql.append(tableAlias);
            sql.append(".");
        }
        // The type value is serialized with the current lastIndexType, which this method does not
        // set.
        sql.append("data, '" + escapeSqlLiteral(parentKey) + "') = "
                + serializeData(null, value));
        return sql.toString();
    }

    /**
     * Requires {$search: ...} and a text index from getTextIndex. When the index has keys, the
     * search text is repeated per key, e.g. keys title and body with "cat" give "title:(cat) OR
     * body:(cat)". The bts_contains call binds score, which processProjection and
     * processMetaTextScoreOrderBy read as textScore.
     */
    @Override
    protected String processText(String parentKey, StringBuilder sql, Object value) {
        if (!(value instanceof DBObject)) {
            throw new NosqlException("Bad value: $text expects an object.");
        }

        Object search = ((DBObject) value).get("$search");
        if (search == null) {
            throw new NosqlException("Bad value: $search needs a string.");
        }

        DBObject textIndex = InformixCollectionUtils.getTextIndex((InformixDBCollection) collection);
        if (textIndex == null) {
            throw new NosqlException("Unable to execute query: need exactly one text index for $text query");
        }

        Set<String> indexKeySet = ((DBObject) textIndex.get("key")).toMap().keySet();
        String btsSearchStr = search.toString();
        if (indexKeySet != null && indexKeySet.size() > 0) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (String key : indexKeySet) {
                if (i > 0) {
                    sb.append(" OR ");
                }
                sb.append(key);
                sb.append(":(");
                sb.append(search.toString());
                sb.append(")");
                i++;
            }
            btsSearchStr = sb.toString();
        }

        sql.append("bts_contains" + "(");
        if (tableAlias != null && tableAlias.length() > 0) {
            sql.append(tableAlias);
            sql.append(".");
        }
        sql.append("data, ");
        if (parameterizeArguments) {
            sql.append(" ? ");
            parameterArguments.add(btsSearchStr);
        } else {
            sql.append("'");
            sql.append(btsSearchStr.replace("'", "''"));
            sql.append("'");
        }
        sql.append(", score # real)");

        return sql.toString();
    }

    /**
     * Like processText, but the $search text goes to bts_contains unchanged, and $key is rejected;
     * a text index must still exist.
     */
    @Override
    protected String processIfxText(String parentKey, StringBuilder sql, Object value) {
        if (!(value instanceof DBObject)) {
            throw new NosqlException("Bad value: $ifxtext expects an object.");
        }

        Object search = ((DBObject) value).get("$search");
        if (search == null) {
            throw new NosqlException("Bad value: $search needs a string.");
        }

        if (((DBObject) value).get("$key") != null) {
            // NOTE: the $key option is not supported when searching against a collection.
            throw new NosqlException("$key is not supported when using the $ifxtext operator on collections.");
        }

        DBObject textIndex = InformixCollectionUtils.getTextIndex((InformixDBCollection) collection);
        if (textIndex == null) {
            throw new NosqlException("Unable to execute query: need exactly one text index for $ifxtext query");
        }
        String btsSearchStr = search.toString();

        sql.append("bts_contains" + "(");
        if (tableAlias != null && tableAlias.length() > 0) {
            sql.append(tableAlias);
            sql.append(".");
        }
        sql.append("data, ");
        if (parameterizeArguments) {
            sql.append(" ? ");
            parameterArguments.add(btsSearchStr);
        } else {
            sql.append("'");
            sql.append(btsSearchStr.replace("'", "''"));
            sql.append("'");
        }
        sql.append(", score # real)");

        return sql.toString();
    }

    /**
     * The key is ignored; the sort uses the textScore alias that processProjection defines when a
     * textScore $meta is projected.
     */
    @Override
    public String processMetaTextScoreOrderBy(String key) {
        return "textScore DESC";
    }

    /**
     * $near and $nearSphere map to SE_Nearest, $geoWithin to ST_Within and $geoIntersects to
     * ST_Intersects; any other operator is rejected. Only the near operators use $minDistance and
     * $maxDistance, as extra AND distance checks.
     */
    @Override
    protected String processGeospatial(final String parentKey, StringBuilder sql, final String operation, Object value) {

        // all geospatial stuff is expected to receive an object for the matching
        if (!(value instanceof DBObject)) {
            throw new NosqlException(MessageFormat.format("Geospatial query operator {0} requires an object", operation));
        }

        // $maxDistance, if given, must be numeric
        if ((((DBObject) value).get("$maxDistance") != null) && !(((DBObject) value).get("$maxDistance") instanceof Number)) {
            throw new NosqlException(MessageFormat.format("$maxDistance must be a number", operation));
        }

        // $minDistance, if given, must be numeric
        if ((((DBObject) value).get("$minDistance") != null) && !(((DBObject) value).get("$minDistance") instanceof Number)) {
            throw new NosqlException(MessageFormat.format("$minDistance must be a number", operation));
        }

        String geos_udr = null;

        // Add additional information to the WHERE clause using the AND logical operator for radius conditions.
        StringBuilder extraClauseSb = new StringBuilder();

        if (operation.equals("$near") || operation.equals("$nearSphere")) {
            geos_udr = "SE_Nearest";
            // min and maxDistance filter the results down
            if (((DBObject) value).get("$maxDistance") != null) {
                extraClauseSb.append(getGeoNearDistanceComparisonClause(parentKey, value, "$maxDistance"));
            }
            if (((DBObject) value).get("$minDistance") != null) {
                extraClauseSb.append(getGeoNearDistanceComparisonClause(parentKey, value, "$minDistance"));
            }
        } else if (operation.equals("$geoWithin")) {
            geos_udr = "ST_Within";
        } else if (operation.equals("$geoIntersects")) {
            geos_udr = "ST_Intersects";
        } else {
            throw new NosqlException(MessageFormat.format("Unsupported geospatial query operator: {0}", operation));
        }

        // if there are more conditions, add parenthesis to around this clause and add the conditions inside. This will
        // let us handle potentially multiple conditions, which may or may not be over indexed fields in the geo
        // collection document
        if (extraClauseSb.length() > 0) {
            sql.append("(");
        }

        sql.append(geos_udr + "(");
        sql.append("SE_GeomFromBSON" + "(");
        if (tableAlias != null && tableAlias.length() > 0) {
            sql.append(tableAlias);
            sql.append(".");
        }
        sql.append("data, '" + escapeSqlLiteral(parentKey) + "'), ");
        processGeometry(parentKey, operation, (DBObject) value, sql);
        sql.append(")");

        if (extraClauseSb.length() > 0) {
            sql.append(extraClauseSb.toString());
            sql.append(")");
        }
        return sql.toString();
    }

    /**
     * Builds " AND ST_Distance(stored geometry, query geometry, 'meter') <= n" for $maxDistance
     * and ">= n" for any other operator name. The number is appended as its toString text; the
     * caller has already checked that it is a Number.
     */
    private String getGeoNearDistanceComparisonClause(final String parentKey, Object value, final String distanceOperator) {
        // Build the string to return.
        StringBuilder sb = new StringBuilder(" AND ");
        sb.append("ST_Distance");
        sb.append("(");
        sb.append("SE_GeomFromBSON");
        sb.append("(");
        if (tableAlias != null && tableAlias.length() > 0) {
            sb.append(tableAlias);
            sb.append(".");
        }
        sb.append("data, '" + escapeSqlLiteral(parentKey) + "'), ");
        sb.append("SE_GeomFromBSON" + "('");
        sb.append(JSONSerializers.getInformix().serialize(value));
        sb.append("'::json::bson, '$geometry'), 'meter') ");

        // Append the operator and value to the clause.
        if (distanceOperator.equals("$maxDistance")) {
            sb.append("<");
        } else {
            sb.append(">");
        }
        sb.append("= ");
        sb.append(((DBObject) value).get(distanceOperator).toString());

        return sb.toString();
    }

    /**
     * Requires $geometry to be an object whose type is a key of the geometry UDR map and whose
     * coordinates are a list. The whole operator object is then serialized and SE_GeomFromBSON
     * extracts its $geometry member.
     */
    private void processGeometry(final String parentKey, final String operation, final DBObject object, final StringBuilder sql) {
        // must be a geometry type for the values
        if (object.get("$geometry") != null && object.get("$geometry") instanceof DBObject) {
            DBObject geometry = (DBObject) object.get("$geometry");

            // must have a type field when using geometry
            if (geometry.get("type") == null) {
                throw new NosqlException("$geometry requires a type");
            }

            String type = geometry.get("type").toString();
            if (InformixUDRConstants.INFORMIX_BSON_GEOS_UDR_TYPE_MAP.get(type) == null) {
                throw new NosqlException(MessageFormat.format("Unsupported type in $geometry: {0}", type));
            }

            // must have a coordinates object within the geometry object
            if (geometry.get("coordinates") != null && geometry.get("coordinates") instanceof List) {
                sql.append("SE_GeomFromBSON");
                sql.append("('");
                sql.append(JSONSerializers.getInformix().serialize(object));
                sql.append("'::json::bson, '$geometry')");
            } else {
                throw new NosqlException(MessageFormat.format("$geometry requires coordinates", operation));
            }
        } else {
            throw new NosqlException(MessageFormat.format("$geometry object required for {0} query operator", operation));
        }
    }

    /**
     * Picks one of four serializers: parameterized or not, and whether lastIndexType is
     * bson_extract or bson_get, which the subclass serializes as BSON. Any other UDR uses the
     * plain forms below.
     */
    @Override
    public String serializeData(String key, Object o) {
        String ret = null;

        if (parameterizeArguments) {
            // Parameterized Informix data serialization.
            if (lastIndexType.equals("bson_extract") || lastIndexType.equals("bson_get")) {
                ret = processParameterizedData(key, o);
            } else {
                ret = processParameterizedDataNonBson(key, o);
            }
        } else {
            // non-parameterized serialization
            if (lastIndexType.equals("bson_extract") || lastIndexType.equals("bson_get")) {
                ret = processNonParameterizedData(key, o);
            } else {
                ret = processNonParameterizedDataNonBson(key, o);
            }
        }

        return ret;
    }

    private String processNonParameterizedDataNonBson(String parentKey, Object o) {

        // ObjectId and Date are quoted through their toString text; all other values go through
        // the Informix JSON serializer.
        if (o instanceof ObjectId) {
            return "'" + o.toString() + "'";
        } else if (o instanceof Date) {
            return "'" + o.toString() + "'";
        } else {
            return JSONSerializers.getInformix().serialize(o);
        }

    }

    /**
     * Doubles single quotes so keys fit inside SQL string literals; null passes through.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * An ObjectId is bound as its toString text, while other values are bound as they are, for the
     * JDBC layer to convert.
     */
    private String processParameterizedDataNonBson(String key, Object o) {
        // Only record the argument and return the '?' placeholder

        if (o instanceof ObjectId) {
            parameterArguments.add(o.toString());
        } else {
            parameterArguments.add(o);
        }

        return "?";
    }
}
