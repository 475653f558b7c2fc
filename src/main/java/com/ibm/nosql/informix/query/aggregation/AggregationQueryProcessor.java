/*
 * Turns a pipeline list of single-operator stage documents into a chain of stage objects. It picks
 * the relational or the collection stage subclass according to the table type, and fuses
 * consecutive operators into one stage where canFusePipe allows. It then renders nested SQL in
 * which each stage wraps the previous stage's SQL as a subquery. Other methods wrap that SQL in an
 * INSERT for $out, gather bind parameters and copy group keys in result rows back into _id.
 * buildAggregationPipeline must run first; the pipeline list is never cleared, so a second call
 * appends to the stages already built.
 */
package com.ibm.nosql.informix.query.aggregation;

import com.ibm.nosql.client.BasicDBList;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.client.InformixDBRelationalTable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * This class converts Aggregation Pipeline queries into Informix relational queries. If the collection is not a relational table native to Informix, the query is converted into one that
 * operates on the JSON documents within the BSON column of the collection table. If the collection is a relational table that is native (not JSON), then it is converted into a relational
 * query.
 * 
 */
public class AggregationQueryProcessor {

    /**
     * Names of the group accumulators; $first and $last are the ones that make a stage switch on
     * useOlap.
     */
    public static final List<String> AGGREGATION_GROUP_OPERATORS = new ArrayList<String>(
            Arrays.asList("$sum", "$avg", "$min", "$max", "$first", "$last"));

    private Session session;
    private InformixDBCollection collection;
    /**
     * Stays null unless a $out stage was parsed; convertQueryToOutCollectionInsert returns the
     * query unchanged while it is null.
     */
    private InformixDBCollection outCollection = null;

    /**
     * Stages in execution order; index 0 reads the collection's table and each later stage reads
     * the SQL of the one before it.
     */
    private ArrayList<AbstractAggregationPipelineStage> pipeline = new ArrayList<AbstractAggregationPipelineStage>();

    public AggregationQueryProcessor(Session session, InformixDBCollection collection) {
        this.session = session;
        this.collection = collection;
    }

    // Build the Aggregation pipeline into one or more pipeline stages
    // Pipeline stages are combined together as appropriate
    public void buildAggregationPipeline(BasicDBList objectPipeline, int numberToSkip, boolean parameterizeArguments) {
        // A negative numberToSkip means no extra skip; parameterizeArguments is passed to every
        // stage created here.
        if (objectPipeline == null || objectPipeline.size() == 0)
            throw new NosqlException("The aggregation pipeline cannot be empty");

        // Create aggregation pipeline stages
        AbstractAggregationPipelineStage previousPipe = null;
        AbstractAggregationPipelineStage currentPipe = null;
        // Every list element gets a fresh stage holding exactly one operator, which is then either
        // fused into the previous stage or appended.
        for (int i = 0; i < objectPipeline.size(); i++) {

            // Create a current pipe for use with the new pipe operation to be added
            if (collection instanceof InformixDBRelationalTable) {
                currentPipe = new IfxRelationalAggregationPipelineStage(session, parameterizeArguments);
            }
            else {
                currentPipe = new IfxCollectionAggregationPipelineStage(session, collection, parameterizeArguments);
            }
            DBObject obj = (DBObject) objectPipeline.get(i);
            // Each element must have exactly one key, e.g. {$match:{...}}; {$match:..., $sort:...}
            // is rejected.
            if (obj.toMap().size() != 1)
                throw new NosqlException("A pipeline stage specification object must contain exactly one field.");
            Map.Entry<String, Object> e = (Map.Entry<String, Object>) obj.toMap().entrySet().iterator().next();
            if (e.getKey().equals("$match")) {
                if (!(e.getValue() instanceof DBObject))
                    throw new NosqlException("The match filter must be an expression in an object.");
                currentPipe.setMatch((DBObject) e.getValue());
            } else if (e.getKey().equals("$group")) {
                if (!(e.getValue() instanceof DBObject))
                    throw new NosqlException("A group's fields must be specified in an object.");
                currentPipe.setGroup((DBObject) e.getValue());
            } else if (e.getKey().equals("$project")) {
                if (!(e.getValue() instanceof DBObject))
                    throw new NosqlException("The $project specification must be an object.");
                currentPipe.setProject((DBObject) e.getValue());
            } else if (e.getKey().equals("$sort")) {
                if (!(e.getValue() instanceof DBObject))
                    throw new NosqlException("The $sort key specification must be an object.");
                currentPipe.setSort((DBObject) e.getValue());
            } else if (e.getKey().equals("$limit")) {
                // Accepts only Integer or Double; a Double is truncated, so 2.9 becomes 2. Other
                // numeric types such as Long are rejected. The skip branch below follows the same
                // rules.
                int limit = -1;
                if (e.getValue() instanceof Integer)
                    limit = (Integer) e.getValue();
                else if (e.getValue() instanceof Double)
                    limit = ((Double) e.getValue()).intValue();
                else
                    throw new NosqlException("The limit must be specified as a number.");
                currentPipe.setLimit(limit);
            } else if (e.getKey().equals("$skip")) {
                int skip = -1;
                if (e.getValue() instanceof Integer)
                    skip = (Integer) e.getValue();
                else if (e.getValue() instanceof Double)
                    skip = ((Double) e.getValue()).intValue();
                else
                    throw new NosqlException("The skip must be specified as a number.");
                currentPipe.setSkip(skip);
            } else if (e.getKey().equals("$unwind")) {
                if (collection instanceof InformixDBRelationalTable) {
                    throw new NosqlException("$unwind is not supported for relational tables");
                }
                if (!(e.getValue() instanceof String))
                    throw new NosqlException("The $unwind specification must be a string.");

                // must currently be prefixed with $
                String unwind = (String) e.getValue();
                if (unwind.length() == 0 || unwind.charAt(0) != '$')
                    throw new NosqlException("exception: field path references must be prefixed with a '$'");

                currentPipe.setUnwind(unwind);
            } else if (e.getKey().equals("$geoNear")) {
                if (collection instanceof InformixDBRelationalTable) {
                    throw new NosqlException("$geoNear is not supported for relational tables");
                }
                // i is the raw list index, so $geoNear must be element 0 even before any fusion
                // takes place.
                if (i > 0)
                    throw new NosqlException("$geoNear is only allowed as the first pipeline stage");
                if (!(e.getValue() instanceof DBObject))
                    throw new NosqlException("The $geoNear specification must be an object.");
                DBObject geoNear = (DBObject) e.getValue();
                if (geoNear.get("near") == null || !(geoNear.get("near") instanceof DBObject))
                    throw new NosqlException("$geoNear requires a 'near' option as an object.");
                if (geoNear.get("distanceField") == null || !(geoNear.get("distanceField") instanceof String))
                    throw new NosqlException("$geoNear requires a 'distanceField' option as a string.");
                currentPipe.setGeoNear(geoNear);
            } else if (e.getKey().equals("$out")) {
                if (!(e.getValue() instanceof String))
                    throw new NosqlException("The $out specification must be a string.");
                // $out must be the final stage
                if (i != objectPipeline.size() - 1)
                    throw new NosqlException("$out can only be the final stage in the pipeline");
                // $out fills outCollection but leaves the stage empty. canFusePipe returns false
                // for an empty stage, so it is still appended as its own stage.
                outCollection = collection.getDB().getCollection(e.getValue().toString());
            } else {
                throw new NosqlException(MessageFormat.format("Unrecognized pipeline stage name: {0}", e.getKey()));
            }

            // When previousPipe absorbs the operator, currentPipe is dropped and previousPipe
            // stays the fusion target for the next element.
            if (previousPipe != null && previousPipe.canFusePipe(currentPipe)) {
                previousPipe.fusePipe(currentPipe);
            } else {
                if (previousPipe != null) {
                    // Passes the previous stage's sort forward as prevSort.
                    currentPipe.setPrevSort(previousPipe.getSort());
                }
                pipeline.add(currentPipe);
                previousPipe = currentPipe;
            }
        }
        // The first element is always appended, never fused, so index 0 exists here.
        pipeline.get(0).setFirstStage(true);

        // Contruct the skipped statement using an added pipeline
        if (numberToSkip >= 0) {
            // If the last stage already has a skip, the extra skip goes into a new skip-only stage
            // that wraps it. Otherwise it is set on the last stage, e.g. [{$limit:10}] with
            // numberToSkip 3 ends as one stage with limit 10 and skip 3.
            if (pipeline.get(pipeline.size() - 1).hasSkip()) {
                AbstractAggregationPipelineStage skipPipe = null;
                if (collection instanceof InformixDBRelationalTable) {
                    skipPipe = new IfxRelationalAggregationPipelineStage(session, parameterizeArguments);
                }
                else {
                    skipPipe = new IfxCollectionAggregationPipelineStage(session, collection, parameterizeArguments);
                }
                skipPipe.setSkip(numberToSkip);
                pipeline.add(skipPipe);
            } else {
                pipeline.get(pipeline.size() - 1).setSkip(numberToSkip);
            }
        }
    }

    // Generate the SQL query from the pipeline stages
    public String convertToSQL() {

        String sql = null;
        // Three stages render as stage2(stage1(stage0(table))); the result is null if no stages
        // were built.
        for (int i = 0; i < pipeline.size(); i++) {
            if (i == 0)
                sql = pipeline.get(i).convertToSQL(collection, i);
            else
                sql = pipeline.get(i).convertToSQL(sql, i);
        }
        return sql;
    }

    public String convertQueryToOutCollectionInsert(String query, String sequenceName) {

        if(outCollection == null) {
            return query;
        }

        // Example result: "INSERT INTO t SELECT seq.NEXTVAL as id, data, 0 as modCount, 0 as flags
        // FROM (q)". The query must yield a column named data.
        StringBuilder sb = new StringBuilder("INSERT INTO ");
        sb.append(outCollection.getTableName());
        sb.append(" SELECT ");
        sb.append(sequenceName);
        sb.append(".NEXTVAL as id, data, 0 as modCount, 0 as flags FROM (");
        sb.append(query);
        sb.append(")");

        return sb.toString();
    }

    public InformixDBCollection getOutCollection() {
        return outCollection;
    }

    public List<Object> getParameterArguments() {
        // The stage lists are added last stage first, and the processor lists after them first
        // stage first. Reordering these loops changes the order of the returned values.
        List<Object> paramList = new ArrayList<Object>();
        // Generated from the pipeline
        for (int i = pipeline.size() - 1; i >= 0; i--) {
            paramList.addAll(pipeline.get(i).getParameterArguments());
        }

        // Generated from the query processor part
        for (int i = 0; i < pipeline.size(); i++) {
            paramList.addAll(pipeline.get(i).processor.getParameterArguments());
        }
        return paramList;
    }

    public void setAggregationIDOnResults(List<DBObject> results, boolean isRelational) {
        if (pipeline.size() == 0)
            return;

        // Get the _id group key
        DBObject group = null;
        // Searches from the last stage backward for the nearest group. If a stage with a project
        // but no group is reached first, the search stops and nothing is rewritten.
        for (int i = pipeline.size() - 1; i >= 0; i--) {
            if (pipeline.get(i).group != null) {
                group = pipeline.get(i).group;
                break;
            }
            // If a project is detected, this won't apply
            if (pipeline.get(i).project != null) {
                group = null;
                break;
            }
        }
        if (group == null)
            return;

        Object groupID = group.get("_id");
        // Relational results are rewritten only for a compound _id, and collection results only
        // for a null _id; every other combination returns without changes.
        if (isRelational && !(groupID instanceof DBObject)) {
            return;
        } else if (!isRelational && !(groupID == null)) {
            return;
        }
        for (DBObject obj : results) {
            // Compound key
            if (groupID instanceof DBObject) {
                BasicDBObject id = new BasicDBObject();
                // For each compound key entry, the value is read from the column named after the
                // entry key, then removed from the row. Example: relational {_id:{y:"$year"}}
                // moves column "_id_y" into _id.y.
                for (Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>) ((DBObject) groupID).toMap().entrySet()) {
                    String fieldName;
                    if (isRelational) {
                        fieldName = "_id_" + getFieldName(e.getKey());
                    } else {
                        fieldName = getFieldName(e.getKey());
                    }
                    id.put(e.getKey(), obj.get(fieldName));
                    obj.removeField(fieldName);
                }
                obj.put("_id", id);
            }
            // _id is null
            else if (groupID == null) {
                obj.put("_id", null);
            }
            // Single key
            else {
                String fieldName = getFieldName(groupID.toString());
                obj.put("_id", obj.get(fieldName));
                obj.removeField(fieldName);
            }
        }
    }

    /**
     * Strips a single leading '$'; an empty key would fail in charAt.
     */
    private String getFieldName(String key) {
        if (key.charAt(0) == '$') {
            return key.substring(1);
        }
        return key;
    }
}
