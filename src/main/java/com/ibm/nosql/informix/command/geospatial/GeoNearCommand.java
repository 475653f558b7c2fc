/*
 * Runs geoNear by rewriting it into a collection query with a $near condition on the collection's
 * single geospatial index field. It then issues SQL that computes each matching document's
 * distance in meters from the given point. process() returns an error document early for a missing
 * collection name, a relational table, a near value that is not a document, or zero or several
 * geospatial indexes. Each result row becomes {dis, loc?, obj}, and the reply adds the namespace,
 * the rows, the average and maximum distance, and ok.
 */
package com.ibm.nosql.informix.command.geospatial;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.InformixDMLUtils;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.client.InformixDBRelationalTable;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.query.AbstractQueryProcessor;
import com.ibm.nosql.informix.query.IfxCollectionQueryProcessorFactory;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.informix.json.JSONSerializers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command for returning a list of documents sorted by distance from a given point
 */
public class GeoNearCommand implements Command {
	private final static Logger logger = LoggerFactory.getLogger(GeoNearCommand.class);
			
	private static final String name = "geoNear";
	
	/**
	 * These option keys are read from the command document; the collection name itself is stored
	 * under the geoNear key.
	 */
	public static final String KEY_NEAR = "near";
	public static final String KEY_LIMIT = "limit";
	public static final String KEY_NUM = "num";
	public static final String KEY_MAX_DISTANCE = "maxDistance";
	public static final String KEY_QUERY = "query";
	public static final String KEY_DISTANCE_MULTIPLIER = "distanceMultiplier";
	public static final String KEY_INCLUDE_LOCS = "includeLocs";
	
	@Override
	public String getName() {
		return GeoNearCommand.name;
	}

	@Override
	public boolean is(QueryRequest request) {
		String firstKey = DocumentFieldHelper.getFirstField(request.getQuery());
		return GeoNearCommand.name.equals(firstKey);
	}

	@Override
	public boolean can(QueryRequest request) {
    	return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.find, request.getNamespace());
	}
	
	@Override
	public ResponseWrapper process(QueryRequest request) {
		Session session = request.getSession();
		ResponseBuilder responseBuilder = session.getResponseBuilder();
		InformixDB db = InformixDB.ensureInformixDB(request.getDB());

		DBObject query = request.getQuery();
		String collectionName = DocumentFieldHelper.getFieldAsString(query, GeoNearCommand.name);

		if (collectionName == null) {
			responseBuilder.addErrorMessage("A collection name must be specified", null, 1000);
			return new ResponseWrapper(responseBuilder.get());
		}
		
		InformixDBCollection collection = db.getCollection(collectionName);

		if (collection instanceof InformixDBRelationalTable) {
			responseBuilder.addErrorMessage("geoNear is not supported on relational tables", null, 1000);
			return new ResponseWrapper(responseBuilder.get());
		}

		// near must itself be a document, because it is used both as the $geometry of the $near
		// condition and, serialized, as the reference point in the SQL.
		if (query.get(GeoNearCommand.KEY_NEAR) == null || !(query.get(GeoNearCommand.KEY_NEAR) instanceof DBObject)) {
			responseBuilder.addErrorMessage("Invalid geometry given as arguments to geoNear", null, 1000);
			return new ResponseWrapper(responseBuilder.get());
		}
		
		DBObject near = (DBObject) query.get(GeoNearCommand.KEY_NEAR);
		
		//Get limit, default is 100
		int limit = 100;
		// num takes precedence over limit when both are present; e.g. {num: 5, limit: 20} yields
		// 5.
		if (query.get(GeoNearCommand.KEY_NUM) != null) {
			limit = DocumentFieldHelper.getFieldAsInteger(query, GeoNearCommand.KEY_NUM);
		} else if (query.get(GeoNearCommand.KEY_LIMIT) != null) {
			limit = DocumentFieldHelper.getFieldAsInteger(query, GeoNearCommand.KEY_LIMIT);
		}

		//Find the collection's geospatial indexes
		List<DBObject> geoIndexes = InformixCollectionUtils.getGeospatialIndex(collection);
		
		// Exactly one geospatial index is required, because its key names the field that distance
		// is measured on.
		if (geoIndexes.size() == 0) {
			responseBuilder.addErrorMessage(MessageFormat.format("no geospatial indexes on {0}", collectionName), null, 1000);
			return new ResponseWrapper(responseBuilder.get());
		} else if (geoIndexes.size() > 1) {
			responseBuilder.addErrorMessage("more than one 2dsphere index, not sure which to run geoNear on", null, 1000);
			return new ResponseWrapper(responseBuilder.get());
		}
		
		// The first key of the index's key document is taken as the location field; e.g. key {loc:
		// "2dsphere"} gives "loc".
		String locationFieldName = DocumentFieldHelper.getFirstField((DBObject)geoIndexes.get(0).get("key"));
		
		//Create a collection query
		DBObject geoNearQuery;
		if (query.get(GeoNearCommand.KEY_QUERY) != null && query.get(GeoNearCommand.KEY_QUERY) instanceof DBObject) {
			geoNearQuery = (DBObject) query.get(GeoNearCommand.KEY_QUERY);
		} else {
			geoNearQuery = new BasicDBObject();
		}
		DBObject nearObject = new BasicDBObject("$geometry", near);
		if (query.get(GeoNearCommand.KEY_MAX_DISTANCE) != null) {
			nearObject.put("$maxDistance", DocumentFieldHelper.getFieldAsDouble(query, GeoNearCommand.KEY_MAX_DISTANCE));
		}
		// This overwrites any condition the user's query already had on the location field; e.g.
		// with maxDistance 500 the field gets {$near: {$geometry: near, $maxDistance: 500.0}}.
		geoNearQuery.put(locationFieldName, new BasicDBObject("$near", nearObject));
			
		logger.debug(MessageFormat.format("Converted geoNear command to query: {0}", geoNearQuery));
		
		//Get includeLocs, default to false
		boolean includeLocs = false;
		if (query.get(GeoNearCommand.KEY_INCLUDE_LOCS) != null) {
			includeLocs = DocumentFieldHelper.getFieldAsBoolean(query, GeoNearCommand.KEY_INCLUDE_LOCS);
		}
		
		double distanceMultipler = 1.0;
		if (query.get(GeoNearCommand.KEY_DISTANCE_MULTIPLIER) != null) {
			distanceMultipler = DocumentFieldHelper.getFieldAsDouble(query, GeoNearCommand.KEY_DISTANCE_MULTIPLIER);
		}
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try {
			connection = db.getConnection();
			AbstractQueryProcessor queryProcessor = IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(collection, true);
			
			//Form SQL statement
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ");
			
			// A limit of 0 adds no LIMIT clause, and a negative limit is made positive, so -10
			// becomes LIMIT 10. The clause sits right after the first SELECT, so with sharding on
			// it applies to the outer select, after ORDER BY dis.
			if (limit != 0) {
				sb.append(" LIMIT " + Math.abs(limit) + " ");
			}
			
			// With sharding on, the distance select is wrapped in an outer select so the combined
			// rows can be ordered by dis; without sharding, no ORDER BY is added here.
			if (session.getSessionOptions().isShardingEnabled()) {
				sb.append("* FROM ( SELECT ");
			}

			sb.append("ST_Distance");
			sb.append("(");
			sb.append("SE_GeomFromBSON");
			sb.append("(data, '");
			// Single quotes in the field name are doubled so that a quote stays part of the SQL
			// string literal.
			sb.append(locationFieldName.replace("'", "''"));
			sb.append("'), ");
			sb.append("SE_GeomFromBSON");
			sb.append("('");
			
			// The point is wrapped as {near: ...} so that SE_GeomFromBSON can extract it by the
			// path 'near' after the ::json::bson cast.
			BasicDBObject location = new BasicDBObject(GeoNearCommand.KEY_NEAR, query.get(GeoNearCommand.KEY_NEAR));
			
			// Quotes are doubled so the JSON stays inside the SQL string literal
			sb.append(JSONSerializers.getInformix().serialize(location).replace("'", "''"));
			sb.append("'::json::bson, 'near'), 'meter') ");
			// The multiplier is applied in SQL, so dis and both stats are scaled; e.g. 1500 meters
			// with a multiplier of 0.001 gives 1.5.
			if (distanceMultipler != 1.0) {
				sb.append(" * " + distanceMultipler + " ");
			}
			sb.append("as dis, ");
			
			if (includeLocs) {
				sb.append("bson_value_document");
				sb.append("(data, '");
				sb.append(locationFieldName.replace("'", "''"));
				sb.append("')::bson as loc, ");
			}
			
			sb.append("data as obj ");
			
			sb.append("FROM ");
			sb.append(collection.getTableName());
			// The rewritten query, including the $near condition, becomes the WHERE clause.
			sb.append(queryProcessor.convertDBObjectToWhereClause(geoNearQuery));
			if (session.getSessionOptions().isShardingEnabled()) {
				sb.append(") ORDER BY dis");
			}	
			String sql = sb.toString();
			// The parameters come from the same processor that produced the WHERE clause and are
			// bound to the prepared statement below.
			List<Object> parameters = queryProcessor.getParameterArguments();
			SqlLogUtils.logSql(sql, logger);

			// Execute the query
			statement = connection.prepareStatement(sql);
			InformixDMLUtils.processParametersForPreparedStatement(statement, parameters, logger);
			rs = statement.executeQuery();
			
			List<DBObject> results = new ArrayList<DBObject>();
			ResultSetMetaData rsmd = rs.getMetaData();

			int count = 0;
			double lastDistance = 0, totalDistance = 0;
			while (rs.next()) {
				BasicDBObject obj = new BasicDBObject();
				// Every column is copied under its own name, so rows look like {dis, loc, obj} or
				// {dis, obj}; the dis column also feeds the running totals.
				for (int i = 1; i <= rsmd.getColumnCount(); i ++) {
					obj.append(rsmd.getColumnName(i), rs.getObject(i));
					if (rsmd.getColumnName(i).equals("dis")) {
						lastDistance = rs.getDouble(i);
						totalDistance += lastDistance;
					}
				}
				results.add(obj);
				count ++;
			}
			
			if (logger.isTraceEnabled()) {
				logger.trace(MessageFormat.format("geoNear query results: {0}", results));
			}
			
			BasicDBObject response = new BasicDBObject("ns", collection.getFullName());
			response.put("results", results);
			
			BasicDBObject stats = new BasicDBObject();
			// Empty results report 0 for both stats, which also avoids dividing by zero.
			if (count == 0) {
				stats.put("avgDistance", 0);
				stats.put("maxDistance", 0);
			} else {
				// maxDistance is the dis of the last row read, so it is the largest only when rows
				// arrive in ascending distance; e.g. rows at 100 and 300 give avgDistance 200 and
				// maxDistance 300.
				stats.put("avgDistance", totalDistance/count);
				stats.put("maxDistance", lastDistance);
			}
			response.put("stats", stats);
			
			response.put("ok", 1.0f);
			responseBuilder.addObject(response);
			return new ResponseWrapper(responseBuilder.get());
		} catch (Exception e) {
			String message = MessageFormat.format("Unable to run geoNearCommand for collection {0}", collectionName);
			// The connection passed here may still be null if getConnection itself failed.
			db.processDatabaseException(e, connection);
			if (e instanceof SQLException) {
				SqlLogUtils.logSqlError((SQLException) e, logger);
			}
			logger.debug(message, e);
			// The builder is reset first so that anything added before the failure is dropped and
			// the reply holds only the error.
			responseBuilder.reset();
			responseBuilder.addError(e);
			responseBuilder.addErrorMessage(message, ResponseBuilder.createMessageFromException(e), 1000);
			return new ResponseWrapper(responseBuilder.get());
		} finally {
			JdbcObjectClosers.closeWithoutException(rs);
			JdbcObjectClosers.closeWithoutException(statement);
			db.returnConnection(connection);
		}
	}

	@Override
	public String getHelp() {
		return "geospatial query for the nearest document to a specified point";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(GeoNearCommand.name, info);
	}
}
