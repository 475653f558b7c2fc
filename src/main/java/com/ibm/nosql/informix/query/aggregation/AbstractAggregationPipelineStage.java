/*
 * Holds one SQL-generating aggregation stage: the match, geoNear, group, project, sort, unwind,
 * limit and skip operators it carries, plus the rules for folding a following stage into it. A
 * pipeline builder fills these fields through the setters, asks canFusePipe whether the next
 * stage's operator can be absorbed, and calls fusePipe to copy it. convertToSQL then passes either
 * a table name or a parenthesized subquery to the subclass's generateSQL. processAggregationInput
 * validates the group and then the project specification and hands each part to the abstract
 * hooks. The field helpers turn "$a.b" paths into processor field references or column
 * identifiers.
 */
package com.ibm.nosql.informix.query.aggregation;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.query.AbstractQueryProcessor;
import com.ibm.nosql.informix.query.MongoValueUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractAggregationPipelineStage {

    /**
     * Field references built by both processField overloads go through this processor after
     * getFieldName has prepared the key.
     */
    protected AbstractQueryProcessor processor;
    protected boolean parameterizeArguments = true;
    /**
     * Returned as the live list by getParameterArguments, not a copy, so values added after the
     * call are still visible to the caller.
     */
    protected final List<Object> parameterArguments = new ArrayList<Object>();

    /**
     * Set to true by the pipeline builder for the stage at index 0 only.
     */
    protected boolean isFirstStage = false;
    /**
     * Read once from the session options at construction and fixed for the stage's lifetime.
     */
    protected final boolean shardingEnabled;
    /**
     * Assigned by processGroup from isOlapRequired, so it stays false for a stage without a group.
     */
    protected boolean useOlap = false;

    /* Aggregation pipeline stage data */
    protected DBObject match = null;
    protected DBObject geoNear = null;
    protected DBObject group = null;
    protected DBObject project = null;
    protected DBObject sort = null;
    /**
     * Holds the sort of the preceding unfused stage; the builder sets it when this stage is
     * appended as a new stage.
     */
    protected DBObject prevSort = null;
    protected String unwind = null;
    /**
     * -1 means "not set" for both limit and skip; hasLimit and hasSkip test for exactly -1, so any
     * other negative value counts as present.
     */
    protected int limit = -1;
    protected int skip = -1;

    public AbstractAggregationPipelineStage(Session session) {
	shardingEnabled = session.getSessionOptions().isShardingEnabled();
    }

    /**
     * The collectionName argument is either a real table name or "(subquery)" from the previous
     * stage; pipelineIndex is the stage's position in the pipeline.
     */
    abstract protected String generateSQL(String collectionName, int pipelineIndex);
    abstract protected String getFieldName(String field);
    abstract protected void processGroupByField(String fieldName, String groupByKey);
    abstract protected void processGroupByObject(String fieldName, DBObject groupByObject);
    abstract protected void processProjectInclusion(String field);
    abstract protected void processProjectRename(String field, String renameField);
    abstract protected void processProjectOperator(String field, String operatorField, Object argumentsObj);

    public boolean isFirstStage() {
        return isFirstStage;
    }

    public void setFirstStage(boolean isFirstStage) {
        this.isFirstStage = isFirstStage;
    }

    public DBObject getMatch() {
	return match;
    }

    public void setMatch(DBObject match) {
	this.match = match;
    }

    public boolean hasMatch() {
	return match != null;
    }

    public DBObject getGeoNear() {
        return geoNear;
    }

    public void setGeoNear(DBObject geoNear) {
        this.geoNear = geoNear;
    }

    public boolean hasGeoNear() {
        return geoNear != null;
    }

    public DBObject getGroup() {
	return group;
    }

    public void setGroup(DBObject group) {
	this.group = group;
    }

    public boolean hasGroup() {
	return group != null;
    }

    public DBObject getProject() {
	return project;
    }

    public void setProject(DBObject project) {
	this.project = project;
    }

    public boolean hasProject() {
	return project != null;
    }

    public DBObject getSort() {
	return sort;
    }

    public void setSort(DBObject sort) {
	this.sort = sort;
    }

    public boolean hasSort() {
	return sort != null;
    }

    public DBObject getPrevSort() {
	return prevSort;
    }

    public void setPrevSort(DBObject prevSort) {
	this.prevSort = prevSort;
    }

    public String getUnwind() {
	return unwind;
    }

    public void setUnwind(String unwind) {
	this.unwind = unwind;
    }

    public boolean hasUnwind() {
	return unwind != null;
    }

    public int getLimit() {
	return limit;
    }

    public void setLimit(int limit) {
	this.limit = limit;
    }

    public boolean hasLimit() {
	return limit != -1;
    }

    public int getSkip() {
	return skip;
    }

    public void setSkip(int skip) {
	this.skip = skip;
    }

    public boolean hasSkip() {
	return skip != -1;
    }

    /**
     * Counts group, match, sort, unwind, limit, skip and geoNear; project is not counted, so a
     * stage holding only a $project returns 0.
     */
    public int getOpCount() {
	int opCount = 0;
	if (this.hasGroup())
	    opCount++;
	if (this.hasMatch())
	    opCount++;
	if (this.hasSort())
	    opCount++;
	if (this.hasUnwind())
	    opCount++;
	if (this.hasLimit())
	    opCount++;
	if (this.hasSkip())
	    opCount++;
	if (this.hasGeoNear())
	    opCount++;
	return opCount;
    }

    public List<Object> getParameterArguments() {
        return this.parameterArguments;
    }

    public String convertToSQL(InformixDBCollection collection, int pipelineIndex) {
	return generateSQL(collection.getTableName(), pipelineIndex);
    }

    /**
     * Parenthesizing lets the previous stage's SQL stand where a table name would go, e.g.
     * "(SELECT ...)".
     */
    public String convertToSQL(String query, int pipelineIndex) {
	return generateSQL("(" + query + ")", pipelineIndex);
    }

    /**
     * Group runs before project, so group validation errors surface first.
     */
    protected void processAggregationInput() {
        processGroup();
        processProject();
    }

    protected void processGroup() {
        if (group == null)
            return;

        // useOlap is set before the _id check, so it is already updated when that check throws.
        useOlap = isOlapRequired();

        // Only the presence of the key is checked; {_id: null} passes and reaches
        // processGroupByField as a null String.
        if (!group.keySet().contains("_id")) {
            throw new NosqlException("a group specification must include an _id");
        }

        // The _id is the group by key
        // It is either a subobject (nested fields) or a single field
        Object groupBy = group.get("_id");
        // An object value is a compound key; any other value is cast to String.
        if (groupBy instanceof DBObject) {
            processGroupByObject("_id", (DBObject) groupBy);
        } else {
            processGroupByField("_id", (String) groupBy);
        }

        // Get the map of group fields
        Map<String, Object> map = group.toMap();
        // Each entry other than _id goes through processAggregationField, which only validates
        // here; subclasses may extend it.
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!e.getKey().equals("_id")) {
                processAggregationField(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Returns true at the first non-_id field whose operator object has a $first or $last key,
     * e.g. {_id:"$a", f:{$first:"$b"}} gives true; {_id:"$a", s:{$sum:1}} gives false.
     */
    private boolean isOlapRequired() {
        if (group == null)
            return false;

        // Get the map of group fields
        Map<String, Object> map = group.toMap();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!e.getKey().equals("_id")) {
                if (e.getValue() instanceof DBObject) {
                    DBObject groupOperation = (DBObject) e.getValue();
                    if (groupOperation.keySet().contains("$first") || groupOperation.keySet().contains("$last")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rejects names that start with '$' and values that are not objects, so {total: 5} fails and
     * {total: {$sum: 1}} passes.
     */
    protected void processAggregationField(String key, Object aggregate) {
        // The aggregation field name can't be an operator name
        if (key.charAt(0) == '$')
            throw new NosqlException(MessageFormat.format("The group aggregate field name {0} cannot be an operator name", key));

        // The aggregate value must be an object
        if (!(aggregate instanceof DBObject))
            throw new NosqlException(MessageFormat.format("The group aggregation field {0} must be defined as an expression inside an object", key));
    }

    protected void processProject() {
        // A missing or empty $project invokes no hooks at all.
        if (project == null || project.toMap().isEmpty()) {
            return;
        }

        Map<String, Object> projectMap = project.toMap();
        for (Map.Entry<String, Object> pair : projectMap.entrySet()) {
            // Field inclusion, it can be any numeric type with truth value
            if (pair.getValue() instanceof Number) {
                if (MongoValueUtils.isMongoTrueValue(pair.getValue())) {
                    processProjectInclusion(pair.getKey());
                } else {
                    // Exclusion of fields is not supported except _id
                    if (!pair.getKey().equals("_id")) {
                        throw new NosqlException("The top-level _id field is the only field currently supported for exclusion");
                    }
                }
            }
            // The value is a document
            else if (pair.getValue() instanceof DBObject) {

                // Every key inside the nested document must be an operator, e.g. {total: {$add:
                // ["$a","$b"]}} calls processProjectOperator("total", "$add", [...]).
                Map<String, Object> projectDocument = ((DBObject) pair.getValue()).toMap();
                for (Map.Entry<String, Object> docPair : projectDocument.entrySet()) {

                    if (docPair.getKey().charAt(0) == '$') {
                        processProjectOperator(pair.getKey(), docPair.getKey(), docPair.getValue());
                    } else {
                        throw new NosqlException("Forming sub-documents using $project is not yet supported");
                    }
                }
            }
            // Field renaming
            else {
                // Any value that is neither Number nor DBObject is cast to String. {newName:
                // "$old"} calls processProjectRename("$old", "newName"): the source path comes
                // first and the output name second.
                String valueStr = (String) pair.getValue();
                if (valueStr.length() != 0 && valueStr.charAt(0) == '$') {
                    processProjectRename(valueStr, pair.getKey());
                } else {
                    throw new NosqlException("Field path references must be prefixed with a '$'");
                }
            }
        }
    }

    // Convert an object key to a SQL field reference
    protected String processField(Object key) {
        // Numeric keys pass through as literal SQL text, e.g. 1 becomes "1".
        if (key instanceof Number) {
            return key.toString();
        }

        // Remove $ if present
        return processor.processField(getFieldName(key.toString()), null);
    }

    // Convert a string intended for field to a SQL field reference
    protected String processField(String key) {
        // Remove $ if present
        return processor.processField(getFieldName(key), null);
    }

    // Convert a string intended for field to a relational field reference (not JSON)
    protected String processRelationalField(String key) {
        // Unlike processField, this never touches the processor; it yields a plain column name.
        return getRelationalFieldName(key);
    }

    // Get the name for a field that is formatted for a collection record
    protected String getCollectionFieldName(String key) {
        // Strips only a single leading '$', so "$$a" becomes "$a".
        if (key.charAt(0) == '$') {
            return key.substring(1);
        }
        return key;
    }

    // Get the name for a field formatted as a relational table column
    protected String getRelationalFieldName(String key) {
        // Example: "$a.b" becomes "a_b". Letters, digits, '_' and '$' are allowed, so "a-b"
        // throws, and "$" alone leaves an empty name and also throws.
        if (key.charAt(0) == '$') {
            key = key.substring(1);
        }
        // Replace dots with an underscore
        String name = key.replace(".", "_");
        // The name is used as a column identifier, so it must be a valid SQL identifier
        if (name.length() == 0) {
            throw new NosqlException(MessageFormat.format("Invalid field name: {0}", key));
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') {
                throw new NosqlException(MessageFormat.format("Invalid field name: {0}", key));
            }
        }
        return name;
    }

    protected String getOrderByClause() {
        return getOrderByClause(true);
    }

    /**
     * When proceessField is true, keys go through processField (JSON paths); otherwise they become
     * relational column names. A true sort value gives ASC and anything else gives DESC, so {a:1,
     * b:-1} yields " ORDER BY <a> ASC, <b> DESC" in toMap iteration order.
     */
    protected String getOrderByClause(boolean proceessField) {
	if (sort == null)
	    return "";

	StringBuilder sb = new StringBuilder(" ORDER BY ");

	// Process sort fields
	Map<String, Object> map = sort.toMap();
	int i = 0;
	for (Map.Entry<String, Object> e: map.entrySet()) {
	    if (i > 0)
		sb.append(", ");
	    if (proceessField)
		sb.append(processField(e.getKey()));
	    else
		sb.append(this.processRelationalField(e.getKey()));
	    if (MongoValueUtils.isMongoTrueValue(e.getValue()))
		sb.append(" ASC");
	    else
		sb.append(" DESC");
	    i++;
	}
	return sb.toString();
    }

    /**
     * nextPipe's operators are tested in a fixed order (group, match, project, sort, unwind,
     * limit, skip), and only the first one present decides the result. Example: a stage holding
     * only a match accepts a following group, but a stage holding a group rejects a following
     * match. A nextPipe with none of these operators is never fused.
     */
    public boolean canFusePipe(AbstractAggregationPipelineStage nextPipe) {
	// Don't fuse if there is geoNear
	if (this.hasGeoNear())
	    return false;

	if (nextPipe.hasGroup()) {
	    if (!this.hasGroup() && !this.hasProject() && !this.hasSort() && !this.hasUnwind() &&
		!this.hasLimit() && !this.hasSkip())
		return true;
	    return false;
	} else if (nextPipe.hasMatch()) {
	    if (!this.hasGroup() && !this.hasMatch() && !this.hasProject() && !this.hasUnwind() &&
		!this.hasLimit() && !this.hasSkip())
		return true;
	    return false;
	} else if (nextPipe.hasProject()) {
	    if (!this.hasGroup() && !this.hasMatch() && !this.hasProject() && !this.hasSort() &&
		!this.hasUnwind())
		return true;
	    return false;
	} else if (nextPipe.hasSort()) {
	    if (!this.hasProject() && !this.hasSort() && !this.hasUnwind() &&
		!this.hasLimit() && !this.hasSkip())
		return true;
	    return false;
	} else if (nextPipe.hasUnwind()) {
	    if (!this.hasGroup() && !this.hasProject() && !this.hasSort() &&
		!this.hasUnwind() && !this.hasLimit() && !this.hasSkip())
		return true;
	    return false;
	} else if (nextPipe.hasLimit()) {
	    // A later limit fuses only if it does not widen the current one: limit 10 then limit 5
	    // fuses, while limit 5 then limit 10 stays separate.
	    if (!this.hasLimit() || nextPipe.getLimit() <= this.getLimit())
		return true;
	    return false;
	} else if (nextPipe.hasSkip()) {
	    // A skip cannot follow an existing limit or skip in the same stage, so skip after limit
	    // always starts a new stage.
	    if (!this.hasLimit() && !this.hasSkip())
		return true;
	    return false;
	}
	return false;
    }

    /**
     * Copies only operators this stage lacks, except that a smaller limit replaces a larger one.
     * geoNear is never copied: it is accepted only as the
     * first pipeline stage, so it cannot arrive in nextPipe.
     */
    public void fusePipe(AbstractAggregationPipelineStage nextPipe) {
	if (!this.hasGroup() && nextPipe.hasGroup())
	    this.setGroup(nextPipe.getGroup());
	if (!this.hasMatch() && nextPipe.hasMatch())
	    this.setMatch(nextPipe.getMatch());
	if (!this.hasSort() && nextPipe.hasSort())
	    this.setSort(nextPipe.getSort());
	if (nextPipe.hasLimit() && (!this.hasLimit() || nextPipe.getLimit() < this.getLimit()))
	    this.setLimit(nextPipe.getLimit());
	if (!this.hasSkip() && nextPipe.hasSkip())
	    this.setSkip(nextPipe.getSkip());
	if (!this.hasProject() && nextPipe.hasProject())
	    this.setProject(nextPipe.getProject());
	if (!this.hasUnwind() && nextPipe.hasUnwind())
	    this.setUnwind(nextPipe.getUnwind());
    }

    /**
     * These five predicates classify a $project operator name by exact, case-sensitive string
     * match; subclasses use them to pick how an operator is rendered.
     */
    protected boolean isProjectArtihmeticOperator(String operator) {
	return operator.equals("$add") || operator.equals("$divide") ||
	       operator.equals("$mod") || operator.equals("$multiply") ||
	       operator.equals("$subtract");
    }

    protected boolean isProjectBooleanOperator(String operator) {
	return operator.equals("$and") || operator.equals("$or") ||
	       operator.equals("$not");
    }

    protected boolean isProjectComparisonOperator(String operator) {
	return operator.equals("$cmp") || operator.equals("$eq") ||
	       operator.equals("$gt") || operator.equals("$gte") ||
	       operator.equals("$lt") || operator.equals("$lte") ||
	       operator.equals("$ne");
    }

    protected boolean isProjectDateOperator(String operator) {
	return operator.equals("$dayOfYear") || operator.equals("$dayOfMonth") ||
	       operator.equals("$dayOfWeek") || operator.equals("$year") ||
	       operator.equals("$month") || operator.equals("$week") ||
	       operator.equals("$hour") || operator.equals("$minute") ||
	       operator.equals("$second") || operator.equals("$millisecond");
    }

    protected boolean isProjectStringOperator(String operator) {
	return operator.equals("$concat") || operator.equals("$strcasecmp") ||
	       operator.equals("$substr") || operator.equals("$toLower") ||
	       operator.equals("$toUpper");
    }
}
