/*
 * Translates one aggregation pipeline stage over an Informix JSON collection into a SQL string
 * that works on the BSON data column. The process callbacks turn $group keys and accumulators into
 * parallel lists of select expressions, aliases and GROUP BY ordinals for up to two aggregation
 * levels. generateSQL reads those lists and nests level 1, an optional level 2 (used for a first
 * stage with sharding, or for the OLAP form) and a level 3 that folds the result columns back into
 * one data column with SKIP, FIRST and ORDER BY. Stages without $group get one plain SELECT, and
 * $geoNear gets its own distance query.
 */
package com.ibm.nosql.informix.query.aggregation;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.query.IfxCollectionQueryProcessorFactory;
import com.ibm.nosql.informix.query.MongoValueUtils;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.informix.json.JSONSerializers;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IfxCollectionAggregationPipelineStage extends AbstractAggregationPipelineStage {
	/**
	 * Used for the geospatial index lookup and the table name in $geoNear SQL, and to pick the
	 * query processor.
	 */
	private InformixDBCollection collection;
	/**
	 * The values and names lists at each level are parallel: entry n is emitted as "values[n] AS
	 * names[n]", so every add to one list must be matched by an add to the other. The group-by
	 * lists hold 1-based column ordinals as strings.
	 */
	List<String> level1ProjectionValuesList = new ArrayList<String>(); // holds the SQL value part of the projection fields for level 1 SQL statement (such as in sum($count))
	List<String> level1ProjectionNamesList = new ArrayList<String>(); // holds the SQL AS part of the projection fields for level 1 SQL statement (such as in sum($count))
	List<String> level1GroupByList = new ArrayList<String>(); // holds the group by list for level 1 SQL statement
	List<String> level2ProjectionValuesList = new ArrayList<String>(); // holds the SQL value part of the projection fields for level 2 SQL statement (such as in sum($count))
	List<String> level2ProjectionNamesList = new ArrayList<String>(); // holds the SQL AS part of the projection fields for level 2 SQL statement (such as in sum($count))
	List<String> level2GroupByList = new ArrayList<String>(); // holds the group by list for level 2 SQL statement
	List<String> olapGroupByList = new ArrayList<String>(); // holds the group by list for OLAP SQL statement
	
	public IfxCollectionAggregationPipelineStage(Session session, InformixDBCollection collection, boolean parameterizeArguments) {
		super(session);
		this.collection = collection;
		// The processor turns $match objects into WHERE clauses; when parameterizeArguments is
		// true, SKIP values are also emitted as "?" with their values appended to
		// parameterArguments.
		processor = IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(collection, parameterizeArguments);
		this.parameterizeArguments = parameterizeArguments;
	}

	@Override
	protected String getFieldName(String key) {
		// Every field reference in this stage is resolved through this method, including those
		// made by processField.
		return getCollectionFieldName(key);
	}

	@Override
	protected void processGroupByField(String key, String value) {
		// A null group value reaches processField as the text "null" and leaves fieldName null, so
		// the rename branch below always runs for it.
		String groupByField = processField(value == null ? "null" : value.toString());
		if (useOlap)
			olapGroupByList.add(groupByField);
		String fieldName = value == null ? null : getFieldName(value.toString());
		if (!key.equals(fieldName)) {
			String oldName = fieldName;
			// Only the part after the first dot is renamed when the output key has no dot, e.g.
			// field "a.b" grouped under "_id" renames "b" to "_id".
			if (fieldName != null && fieldName.contains(".") && !key.contains(".")) {
				oldName = fieldName.substring(fieldName.indexOf(".")+1);
			}
			groupByField = getSQLToRenameBsonField( groupByField, oldName, key );
		}

		level1ProjectionValuesList.add(groupByField);
		level1ProjectionNamesList.add(key);
		// The ordinal is the list size after the add, so with two group fields level 1 groups by
		// "1, 2", matching their select positions.
		level1GroupByList.add( Integer.toString(level1ProjectionValuesList.size()) );

		// At level 2 the key is already a column of the derived table from level 1, so it is
		// selected and regrouped by name.
		if( (shardingEnabled && isFirstStage) || useOlap ) {
			level2ProjectionValuesList.add(key);
			level2ProjectionNamesList.add(key);
			level2GroupByList.add( Integer.toString( level2ProjectionValuesList.size() ) );
		}
	}

	@Override
	protected void processGroupByObject(String key, DBObject value) {
		// If an object is passed, it is a multi-field group by key
		// ( e.g. group: { _id: { year: { $year: "$date" }, month: { $month: "$date" }} } )

		/*	Transform the above query into SQL (converting the year/month values to bson for the output BSON object)
			select ...
			bson_create('_id', bson_concat(bson_create('year', year(bson_get(DT1.data, 'date'))),
									   bson_create('month', month(bson_get(DT1.data, 'date')))) ) AS data 
		*/
		
		// Each value is a field transform (e.g. { $month: "$date" }, or "$name")
		Map<String,Object> groupIdMap = value.toMap();
		// Nested bson_concat calls are built outward: parts a, b, c give "a", then "bson_concat(a,
		// b)", then "bson_concat(bson_concat(a, b), c)".
		StringBuilder bsonConcat = new StringBuilder();
		int i = 0;
		for (Map.Entry<String, Object> e : groupIdMap.entrySet()) {
			// Null parts are skipped and do not advance i, so the first non-null part starts the
			// chain.
			if (e.getValue() == null) {
				continue;
			}
			String groupByField = processField(e.getValue().toString());
			String origKey = getFieldName(e.getValue().toString());
			if (!e.getKey().equals(origKey)) {
				// rename the field to the key of the group by object
				if (origKey != null && origKey.contains(".")) {
					origKey = origKey.substring(origKey.indexOf(".")+1);
				}
				groupByField = getSQLToRenameBsonField( groupByField, origKey, e.getKey() );
			}
			
			if (i == 0)
				bsonConcat.append(groupByField);
			else {
				bsonConcat.insert(0, "bson_concat(");
				bsonConcat.append(", ");
				bsonConcat.append(groupByField);
				bsonConcat.append(")");
			}
			i++;
		}
		// construct the bson_create statement to create a BSON object with the multiple group by parts
		String groupByField = "bson_create('"+escapeSQLString(key)+"', ("+bsonConcat.toString()+")::json::lvarchar)";
		level1ProjectionValuesList.add(groupByField);
		level1ProjectionNamesList.add(key);
		level1GroupByList.add( Integer.toString(level1ProjectionValuesList.size()) );

		if( (shardingEnabled && isFirstStage) || useOlap ) {
			level2ProjectionValuesList.add(key);
			level2ProjectionNamesList.add(key);
			level2GroupByList.add( Integer.toString( level2ProjectionValuesList.size() ) );
		}
		// Unlike processGroupByField, the OLAP partition key here is the full bson_create
		// expression built above.
		if (useOlap)
			olapGroupByList.add(groupByField);
	}

	@Override
	protected void processAggregationField(String key, Object aggregate) {
		super.processAggregationField(key, aggregate);
		// The key becomes an unquoted SQL alias (and the stem of aliases like key_sum), so names
		// such as "total" pass while "my-field" or "1st" are rejected.
		if (!isSQLIdentifier(key)) {
			throw new NosqlException(MessageFormat.format("Unsupported group field name {0}", key));
		}

		// Transform $sum, $max, $min, $avg, $addToSet, $push, $first, $last into SQL
		Map<String, Object> map = ((DBObject)aggregate).toMap();
		// map should only have 1 value. Format: { $operator: $$name }
		for (Map.Entry<String, Object> e : map.entrySet()) {

			// origKey is the source field name, used only when a result field has to be renamed to
			// the output key; "a.b.c" is cut to "b.c".
			String origKey = getFieldName(e.getValue().toString());
			// to convert "a.b.c" to "b.c"
			if (origKey != null && origKey.contains(".")) {
				origKey = origKey.substring(origKey.indexOf(".") + 1);
			}

			if (e.getKey().equals("$sum")) {
				// In the OLAP form level 1 only extracts per-row values under key_value; the SUM
				// happens at level 2 over the grouped derived table.
				if (useOlap) {
					String field = null;
					// A numeric operand such as { $sum: 1 } is summed as a constant, so SUM(1)
					// counts the rows in each group.
					if (e.getValue() instanceof Number) {
						field = e.getValue().toString();
					} else {
						field = processField(e.getValue().toString(), "bson_value_double");
					}
					level1ProjectionValuesList.add(field);
					level1ProjectionNamesList.add(key + "_value");

					level2ProjectionValuesList.add(getSQLToConvertValueToBSON(key, "SUM(" + key + "_value)"));
					level2ProjectionNamesList.add(key);
				} else {
					String sum = null;
					if (e.getValue() instanceof Number) {
						sum = "SUM(" + e.getValue().toString() + ")";
					} else {
						sum = "SUM(" + processField(e.getValue().toString(),
								"bson_value_double") + ")";
					}
					// With sharding, level 1 keeps the partial sum as a plain number and level 2
					// sums the partials, wrapping the total in BSON only once.
					if (shardingEnabled && isFirstStage) {
						level1ProjectionValuesList.add(sum);
						level1ProjectionNamesList.add(key);

						level2ProjectionValuesList.add(getSQLToConvertValueToBSON(key, "SUM(" + key + ")"));
						level2ProjectionNamesList.add(key);
					} else {
						// Without a second level the sum is converted to a BSON field directly in
						// the level-1 select.
						level1ProjectionValuesList.add(getSQLToConvertValueToBSON(key, sum));
						level1ProjectionNamesList.add(key);
					}
				}
			}
			else if (e.getKey().equals("$avg")) {
				if (useOlap) {
					level1ProjectionValuesList.add(processField(e.getValue().toString(), "bson_value_double"));
					level1ProjectionNamesList.add(key + "_value");

					level2ProjectionValuesList.add(getSQLToConvertValueToBSON(key, "AVG(" + key + "_value)"));
					level2ProjectionNamesList.add(key);
				} else {
					// An average of averages would be wrong across partial results, so sum and
					// count travel separately: partials (sum 10, cnt 2) and (sum 20, cnt 3) give
					// 30 / 5 = 6, not the mean of 5 and 6.67.
					if (shardingEnabled && isFirstStage) {
						level1ProjectionValuesList.add("SUM(" + processField(e.getValue().toString(),
								"bson_value_double") + ")");
						level1ProjectionNamesList.add(key + "_sum");
						// Rows count only where the field exists per bson_keys_exist, so documents
						// lacking it do not dilute the average.
						level1ProjectionValuesList.add("SUM(CASE WHEN "
								+ processField(e.getValue().toString(),
								"bson_keys_exist") + " THEN 1 ELSE 0 END)");
						level1ProjectionNamesList.add(key + "_cnt");

						level2ProjectionValuesList.add(getSQLToConvertValueToBSON(key,
								"(SUM(" + key + "_sum) / SUM(" + key + "_cnt))"));
						level2ProjectionNamesList.add(key);
					} else {
						level1ProjectionValuesList.add(getSQLToConvertValueToBSON(key,
								"AVG(" + processField(e.getValue().toString(), "bson_value_double") + ")"));
						level1ProjectionNamesList.add(key);
					}
				}
			}
			else if(e.getKey().equals("$max") || e.getKey().equals("$min")) {
				String function = e.getKey().equals("$max") ? "MAX" : "MIN";
				// The alias is prefixed, e.g. "$max" under key "total" gives "ifx_max_total", so
				// the minimum and maximum columns get separate names.
				String projectionName = "ifx_" + function.toLowerCase() + "_" + key;
				if (useOlap) {
					level1ProjectionValuesList.add(processField(e.getValue().toString()));
					level1ProjectionNamesList.add(projectionName + "_value");

					// MAX and MIN here work on BSON values from processField, so the result keeps
					// the source field name and is renamed only when it differs from the key.
					if (key.equals(origKey)) {
						level2ProjectionValuesList.add(function + "(" + projectionName + "_value)");
					}
					else {
						level2ProjectionValuesList.add(getSQLToRenameBsonField(function + "(" + projectionName + "_value)", origKey, key));
					}
					level2ProjectionNamesList.add(projectionName);
				} else {
					if (shardingEnabled && isFirstStage) {
						level1ProjectionValuesList.add(function + "("
								+ processField(e.getValue().toString()) + ")");
						level1ProjectionNamesList.add(projectionName);

						if (key.equals(origKey)) {
							level2ProjectionValuesList.add(function + "(" + projectionName + ")");
						}
						else {
							level2ProjectionValuesList.add(getSQLToRenameBsonField(function + "(" + projectionName + ")", origKey, key));
						}
						level2ProjectionNamesList.add(projectionName);
					} else {
						String sqlValue = function + "(" + processField(e.getValue().toString()) + ")";
						if (!key.equals(origKey)) {
							// rename the result field to the group key
							sqlValue = getSQLToRenameBsonField(sqlValue, origKey, key);
						}
						level1ProjectionValuesList.add(sqlValue);
						level1ProjectionNamesList.add(projectionName);
					}
				}
			}
			else if(e.getKey().equals("$addToSet") || e.getKey().equals("$push")) {
				// Level 1 builds addtoset or push arrays; with sharding, level 2 combines the
				// partial results with the addtoset2 or push2 function instead of reapplying the
				// level-1 one.
				String aggFunction = e.getKey().equals("$addToSet") ? "addtoset" : "push";
				if (useOlap) {
					level1ProjectionValuesList.add(processField(e.getValue().toString()));
					level1ProjectionNamesList.add(key + "_value");

					if (key.equals(origKey)) {
						level2ProjectionValuesList.add(aggFunction + "(" + key + "_value)");
					}
					else {
						level2ProjectionValuesList.add(getSQLToRenameBsonField(aggFunction + "(" + key + "_value)", origKey, key));
					}
					level2ProjectionNamesList.add(key);
				} else {
					if (shardingEnabled && isFirstStage) {
						level1ProjectionValuesList.add(aggFunction + "("
								+ processField(e.getValue().toString()) + ")");
						level1ProjectionNamesList.add(key);

						if (key.equals(origKey)) {
							level2ProjectionValuesList.add(aggFunction + "2(" + key + ")");
						} else {
							level2ProjectionValuesList.add(getSQLToRenameBsonField(aggFunction + "2(" + key + ")", origKey, key));
						}
						level2ProjectionNamesList.add(key);
					} else {
						String sqlValue = aggFunction + "(" + processField(e.getValue().toString()) + ")";
						if (!key.equals(origKey)) {
							// rename the result field to the group key
							sqlValue = getSQLToRenameBsonField(sqlValue, origKey, key);
						}
						level1ProjectionValuesList.add(sqlValue);
						level1ProjectionNamesList.add(key);
					}
				}
			}
			else if(e.getKey().equals("$first") || e.getKey().equals("$last")) {
				//generates the SQL:
				//	first_value(<field>)
				//	  over (partition by <group by fields>
				//	  order by <previous sort fields> ASC/DESC)
				StringBuilder olapExpression = new StringBuilder("first_value(");
				// first_value takes the field from the first row of each partition under the
				// previous stage's sort order.
				olapExpression.append(processField(e.getValue().toString()));
				olapExpression.append(") over (partition by ");
				int i = 0;
				// olapGroupByList must already hold the group keys, so the group key has to be
				// processed before this accumulator.
				for (i = 0; i < olapGroupByList.size(); i++) {
					if (i > 0)
						olapExpression.append(", ");
					olapExpression.append(olapGroupByList.get(i));
				}
				olapExpression.append(" order by ");
				i = 0;
				for (Map.Entry<String, Object> sortEntry : (Set<Map.Entry<String, Object>>) prevSort.toMap().entrySet()) {
					if (i > 0)
						olapExpression.append(", ");
					olapExpression.append(processField(sortEntry.getKey().toString()));
					// $last reverses each sort direction so that first_value returns the last row:
					// a prevSort entry whose value isMongoTrueValue gives ASC for $first and DESC
					// for $last.
					if ((e.getKey().equals("$first") && MongoValueUtils.isMongoTrueValue(sortEntry.getValue()))
						|| (e.getKey().equals("$last") && !MongoValueUtils.isMongoTrueValue(sortEntry.getValue())))
						olapExpression.append(" ASC");
					else
						olapExpression.append(" DESC");
					i++;
				}
				olapExpression.append(")");
				level1ProjectionValuesList.add(olapExpression.toString());
				level1ProjectionNamesList.add(key);

				// Every row of a partition carries the same first_value, so MAX at level 2
				// collapses them to one value per group.
				String level2SQLValue = "MAX(" + key + ")";
				if (!key.equals(origKey)) {
					// rename the result field to the group key
					level2SQLValue = getSQLToRenameBsonField(level2SQLValue, origKey, key);
				}
				level2ProjectionValuesList.add(level2SQLValue);
				level2ProjectionNamesList.add(key);
			}
			else {
				throw new NosqlException(MessageFormat.format("Unsupported group aggregate operator {0}", e.getKey()));
			}
		}
	}

	/**
	 * Inclusions need no per-field work: getProjectionClause serializes the whole project object
	 * at once.
	 */
	@Override
	protected void processProjectInclusion(String key) {
		// do nothing
	}

	@Override
	protected void processProjectRename(String oldName, String newName) {
		throw new NosqlException("Unsupported $project operation. Cannot use $project to rename fields in collection aggregation queries");
	}

	@Override
	protected void processProjectOperator(String key, String operator, Object value) {
		throw new NosqlException(MessageFormat.format("Invalid/unsupported $project operator {0}", operator));
	}
	
	@Override
	protected String generateSQL(String table, int i) {
		// The input is processed before any builder runs, since the builders only read the lists
		// and clauses it leaves behind.
		processAggregationInput();
		if (geoNear != null)
			// build $geoNear SQL with one stage
			return generateGeoNearSQL(table);
		if (group == null) {
			// do simple SQL with one stage
			return generateSQLNoGroup(table);
		}

		// Do multi-stage aggregation sql with group
		if (useOlap) {
			// For stage i the derived tables are named DT(2i+1) and DT(2i+2), so stage 0 uses DT1
			// and DT2 and stage 1 uses DT3 and DT4, keeping nested names distinct.
			return generateOlapSQL(table, i);
		}
		else {
			String sql = getLevel1SQLQuery(table, i);
			if (shardingEnabled && isFirstStage) {
				// Level 2 runs only for a first stage with sharding, where partial aggregates from
				// level 1 must be combined again.
				sql = getLevel2SQLQuery(sql, i);
			}
			sql = getLevel3SQLQuery(sql, i);
			return sql;
		}
	}
	
	private String generateSQLNoGroup(String table) {
		StringBuilder sb = new StringBuilder("SELECT ");
		// Skip and limit use -1 for unset. SKIP can be parameterized, while FIRST is always
		// written inline.
		if (skip != -1) {
			if (parameterizeArguments) {
				sb.append("SKIP ? ");
				parameterArguments.add(Integer.valueOf(skip));
			}
			else
				sb.append("SKIP " + skip + " ");
		}
		if (limit != -1) {
			sb.append("FIRST " + limit + " ");
		}
		// With sharding on the first stage the filtered projection becomes a derived table and the
		// outer SELECT returns its data column, so SKIP, FIRST and ORDER BY sit on the outer
		// query.
		if( shardingEnabled && isFirstStage ) {
			sb.append(" data FROM ( SELECT ");
		}
		sb.append(getProjectionClause());
		sb.append(" FROM ");
		sb.append(table);
		// bson_unwind expands the named array field of each document into separate rows before the
		// WHERE clause filters them.
		if (unwind != null) {
			sb.append(" unwind ");
			sb.append("bson_unwind");
			sb.append("( data, '");
			sb.append(escapeSQLString(unwind == null ? null : unwind.toString()));
			sb.append("') ");
		}
		if (match != null) {
			sb.append(processor.convertDBObjectToWhereClause(match));
		}
		if( shardingEnabled && isFirstStage ) {
			sb.append(" ) ");
		}
		if (sort != null) {
			sb.append(getOrderByClause());
		}
		return sb.toString();
	}
	
	protected String generateOlapSQL(String table, int i) {
		StringBuilder sb = new StringBuilder("SELECT ");
		// The outer select uses the level-2 expressions (SUM, AVG, MAX and the rest) over the
		// per-row values produced by the inner level-1 select.
		sb.append(getProjectionFields(2));
		sb.append(" FROM ( SELECT ");
		sb.append(getProjectionFields(1));
		sb.append(" FROM ");
		sb.append(table);
		if (match != null) {
			sb.append(processor.convertDBObjectToWhereClause(match));
		}
		sb.append(")");
		// The GROUP BY uses the ordinals recorded in level1GroupByList, applied to the outer
		// select list.
		if (group != null && level1GroupByList.size() > 0) {
			sb.append(" GROUP BY ");
			for( int j = 0; j < level1GroupByList.size(); j++ ) {
				if( j > 0 )
					sb.append(", ");
				sb.append( level1GroupByList.get(j) );
			}
		}
		// Level 3 wraps the grouped result to rebuild the single data column and apply skip, limit
		// and sort.
		return this.getLevel3SQLQuery(sb.toString(), i);
	}
	
	private String getLevel1SQLQuery(String table, int i) {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT ");
		sb.append(getProjectionFields(1));
		sb.append(" FROM ");
		sb.append(table);
		if( match != null )
			sb.append(processor.convertDBObjectToWhereClause(match));
		if( group != null ) {
			// Level 1 groups by select-list ordinals, so the grouping stays tied to column
			// positions rather than repeating long expressions.
			sb.append(getGroupByClause(1));
		}
		return sb.toString();
	}
	
	private String getLevel2SQLQuery(String dt1, int i) {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT ");
		sb.append(getProjectionFields(2));
		sb.append(" FROM ");
		sb.append("(");
		sb.append(dt1);
		sb.append(") AS DT");
		sb.append(i*2+1);
		sb.append(" (");
		// Naming the derived table's columns with the level-1 aliases lets level-2 expressions
		// such as SUM(total_cnt) refer to them.
		for( int j = 0; j < level1ProjectionNamesList.size(); j++ ) {
			if( j > 0 )
				sb.append(", ");
			sb.append(level1ProjectionNamesList.get(j) );
		}
		sb.append(")");
		if( group != null ) {
			sb.append(getGroupByClause(2));
		}
		return sb.toString();
	}
	
	private String getLevel3SQLQuery(String dt2, int i) {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT ");
		if (skip != -1) {
			if (parameterizeArguments) {
				sb.append("SKIP ? ");
				parameterArguments.add(Integer.valueOf(skip));
			}
			else
				sb.append("SKIP " + skip + " ");
		}
		if (limit != -1) {
			sb.append("FIRST " + limit + " ");
		}
		sb.append(getProjectionFields(3));
		sb.append(" FROM ");
		sb.append("(");
		sb.append(dt2);
		sb.append(") AS DT");
		sb.append(i*2+2);
		sb.append("(");
		// The column list must match what the inner query produced: the level-1 aliases when only
		// level 1 ran, otherwise the level-2 aliases. getProjectionFields(3) makes the same
		// choice.
		List<String> projectionList = !useOlap && (!shardingEnabled || !isFirstStage) ? level1ProjectionNamesList : level2ProjectionNamesList; 
		for( int j = 0; j < projectionList.size(); j++ ) {
			if( j > 0 )
				sb.append(",");
			sb.append( projectionList.get(j) );
		}
		sb.append(")");
		if( sort != null ) {
			sb.append(getOrderByClause(true));
		}
		return sb.toString();
	}
	
	/**
	 * build $geoNear SQL with one stage
	 */
	private String generateGeoNearSQL(String table) {
		// distanceField is required; a dotted name is rejected because the distance is added as a
		// top-level field.
		DBObject near = (DBObject)geoNear.get("near");
		String distanceField = (String)geoNear.get("distanceField");
		if(distanceField.contains(".")) {
			throw new NosqlException("$geoNear: dot-notation is not supported in the 'distanceField'");
		}
		
		// This local limit hides the inherited one: num wins over limit, the default is 100, 0
		// writes no LIMIT and a negative value is used by its absolute value.
		int limit = 100;
		if (geoNear.get("num") != null)
			limit = DocumentFieldHelper.getFieldAsInteger(geoNear, "num");
		else if (geoNear.get("limit") != null)
			limit = DocumentFieldHelper.getFieldAsInteger(geoNear, "limit");
		
		// Exactly one geospatial index must exist, and the first key of that index is taken as the
		// location field.
		List<DBObject> geoIndexes = InformixCollectionUtils.getGeospatialIndex(collection);
		if (geoIndexes.size() == 0) {
			throw new NosqlException(MessageFormat.format("no geospatial indexes on {0}", collection.getName()));
		}
		if (geoIndexes.size() > 1) {
			throw new NosqlException(MessageFormat.format("more than one 2dsphere index, not sure which to run geoNear on", collection.getName()));
		}
		String locationFieldName = DocumentFieldHelper.getFirstField((DBObject)geoIndexes.get(0).get("key"));
		
		DBObject geoNearQuery;
		// The caller's query, or an empty one, gets a $near condition on the location field; an
		// existing condition on that field is replaced by the put.
		if (geoNear.get("query") != null && geoNear.get("query") instanceof DBObject)
			geoNearQuery = (DBObject)geoNear.get("query");
		else
			geoNearQuery = new BasicDBObject();
		DBObject nearObject = new BasicDBObject("$geometry", near);
		if (geoNear.get("maxDistance") != null)
			nearObject.put("$maxDistance", DocumentFieldHelper.getFieldAsDouble(geoNear, "maxDistance"));
		geoNearQuery.put(locationFieldName, new BasicDBObject("$near", nearObject));
		
		boolean includeLocs = false;
		String includeLocsFieldName = "";
		if (geoNear.get("includeLocs") != null) {
			includeLocs = true;
			includeLocsFieldName = DocumentFieldHelper.getFieldAsString(geoNear, "includeLocs");
			if(includeLocsFieldName.contains(".")) {
				throw new NosqlException("$geoNear: dot-notation is not supported in the 'includeLocs' field");
			}
		}

		double distanceMultipler = 1;
		if (geoNear.get("distanceMultiplier") != null)
			distanceMultipler = DocumentFieldHelper.getFieldAsDouble(geoNear, "distanceMultiplier");

		StringBuilder sqlSB = new StringBuilder();
		sqlSB.append("SELECT ");
		if (limit != 0)
			sqlSB.append(" LIMIT " + Math.abs(limit) + " ");
		
		if (shardingEnabled && isFirstStage)
			sqlSB.append("* FROM ( SELECT ");
		
		if (includeLocs) {
			sqlSB.append("bson_concat(");
		}
		sqlSB.append("bson_concat");
		sqlSB.append("(data, ");
		
		StringBuilder distanceSB = new StringBuilder();
		distanceSB.append("ST_Distance");
		distanceSB.append("(");
		distanceSB.append("SE_GeomFromBSON");
		distanceSB.append("(data, '");
		distanceSB.append(escapeSQLString(locationFieldName));
		distanceSB.append("'), ");
		distanceSB.append("SE_GeomFromBSON");
		distanceSB.append("('");
		BasicDBObject location = new BasicDBObject("near", geoNear.get("near"));
		// The near point is serialized as { near: ... } and read back with SE_GeomFromBSON under
		// the name "near".
		distanceSB.append(escapeSQLString(JSONSerializers.getInformix().serialize(location)));
		distanceSB.append("'::json::bson, 'near'), 'meter')");
		// The unscaled distance is captured before the multiplier is appended: with 2500 meters
		// and multiplier 0.001 the document field gets 2.5 while the distance column stays 2500.
		String distanceString = distanceSB.toString();
		if (distanceMultipler != 1)
			distanceSB.append(" * " + distanceMultipler + " ");
		String distanceStringWithMultiplier = distanceSB.toString();
		
		// The scaled distance is added to each document under distanceField; with includeLocs an
		// outer bson_concat also adds the bson_get result for the location field.
		sqlSB.append(getSQLToConvertValueToBSON(distanceField, distanceStringWithMultiplier));

		if (includeLocs) {
			sqlSB.append("), ");
			sqlSB.append("bson_get(data, '"+escapeSQLString(locationFieldName)+"', '"+escapeSQLString(includeLocsFieldName)+"')");
		}
		sqlSB.append(") as data, ");
		
		sqlSB.append(distanceString);
		sqlSB.append(" as distance ");
		sqlSB.append("FROM ");
		sqlSB.append(collection.getTableName());
		sqlSB.append(processor.convertDBObjectToWhereClause(geoNearQuery));

		// With sharding on the first stage the rows are wrapped so they can be ordered by the
		// unscaled distance column.
		if (shardingEnabled && isFirstStage)
			sqlSB.append(") ORDER BY distance");
		
		return sqlSB.toString();
	}
	
	private String getProjectionFields(int level) {	
		StringBuilder sb = new StringBuilder(" ");
		if (level <= 2) {
			List<String> projectionValues;
			List<String> projectionNames;
			if (level == 1) {
				projectionValues = level1ProjectionValuesList;
				projectionNames = level1ProjectionNamesList;
			}
			else {
				projectionValues = level2ProjectionValuesList;
				projectionNames = level2ProjectionNamesList;
			}
			// Level 1 or 2 emits "value AS name" pairs, e.g. "SUM(total_value) AS total".
			for (int i = 0; i < projectionValues.size(); i++) {
				if (i > 0)
					sb.append(", ");
				sb.append(projectionValues.get(i));
				sb.append(" AS ");
				sb.append(projectionNames.get(i));
			}
		}
		else {
			// concatenate the projected BSON columns into a single data column
			List<String> projectionNames = !useOlap && (!shardingEnabled || !isFirstStage) ? level1ProjectionNamesList : level2ProjectionNamesList; 
			if (projectionNames.size() == 0)
				sb.append("*");
			else {
				sb.append(projectionNames.get(0));
				for (int i = 1; i < projectionNames.size(); i++) {
					sb.insert(0, "bson_concat(");
					sb.append(",");
					sb.append(projectionNames.get(i));
					sb.append(")");
				}
				sb.append(" AS data ");
			}
		}
		return sb.toString();
	}
	
	protected String getProjectionClause() {
		// With no project, or an empty one, documents pass through unchanged; otherwise bson_new
		// gets the serialized project object.
		if (project == null || project.toMap().isEmpty())
			return "data";
		StringBuilder sb = new StringBuilder(" ");
		sb.append("bson_new");
		sb.append("( data, '");
		sb.append(escapeSQLString(JSONSerializers.getInformix().serialize(project)));
		sb.append("') as data ");
		return sb.toString();
	}

	private String getGroupByClause(int level) {
		// Without $group there are no ordinals, so the clause is empty.
		if (group == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(" GROUP BY ");
		List<String> groupByList;
		if (level == 1)
			groupByList = level1GroupByList;
		else
			groupByList = level2GroupByList;
		for (int i = 0; i < groupByList.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(groupByList.get(i));
		}
		return sb.toString();
	}
	
	/**
	 * Returns the SQL format: $udr(data, 'fieldName')
	 * @param bson_udr BSON value udr name (ex: bson_value_double)
	 */
	private String processField(String key, String bson_udr) {
		// For example ("$qty", "bson_value_double") gives bson_value_double(data, '<resolved
		// field>'), with the name coming from getFieldName and quotes escaped.
		StringBuilder sb = new StringBuilder(bson_udr);
		sb.append("(data, '");
		sb.append(escapeSQLString(getFieldName(key)));
		sb.append("')");
		return sb.toString();
	}
	
	/**
	 * Converts a value into a BSON field: bson_create('fieldName', value)
	 */
	private String getSQLToConvertValueToBSON(String key, String value) {
		StringBuilder sb = new StringBuilder();
		sb.append("bson_create");
		sb.append("('");
		// The key is escaped because it is written inside a quoted SQL literal.
		sb.append(escapeSQLString(key));
		sb.append("', ");
		sb.append(value);
		sb.append(")");
		return sb.toString();
	}
	
	private String getSQLToRenameBsonField(String bson, String oldName, String newName) {
		StringBuilder sb = new StringBuilder();
		sb.append("bson_rename");
		sb.append("(");
		sb.append(bson);
		sb.append(", '");
		// A null name passes through escapeSQLString as null and is appended as the text "null".
		sb.append(escapeSQLString(oldName));
		sb.append("', '");
		sb.append(escapeSQLString(newName));
		sb.append("')");
		return sb.toString();
	}

	/**
	 * Returns true if the name can be used as an unquoted SQL column alias
	 */
	private static boolean isSQLIdentifier(String name) {
		// The first character must be a letter (Character.isLetter, so non-ASCII letters count) or
		// an underscore; later characters may also be digits or "$". So "total_1" passes, while
		// "1st" and "a.b" fail.
		if (name == null || name.isEmpty() || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_'))
			return false;
		for (int i = 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$')
				return false;
		}
		return true;
	}

	/**
	 * Doubles single quotes so the value can be placed inside an SQL string literal
	 */
	private static String escapeSQLString(String value) {
		// A single quote is doubled, so O'Neil becomes O''Neil; null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}
}
