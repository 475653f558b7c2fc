/*
 * Describes the columns of an Informix table named by the "tableSchema" field. It resolves the
 * name to a collection and runs a one-row select against the collection's table on a connection
 * borrowed from the database. The result-set metadata becomes a "columns" array of name, type
 * name, display size, precision and scale. "constraints" and "indexes" are returned as empty
 * arrays. The finally block closes the statement and result set and returns the connection on both
 * the success and the error paths.
 */
package com.ibm.nosql.informix.command.relationaldb;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The schema command to get a table schema
 */
public class TableSchemaCommand implements Command {

	private static final Logger logger = LoggerFactory.getLogger(TableSchemaCommand.class);

	private static final String name = "tableSchema";

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public boolean is(QueryRequest request)
	{
		String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
		return name.equals(firstField);
	}

	@Override
	public boolean can(QueryRequest request)
	{
		return request.getDB().getDBAuthorization().
				can(request.getSession(),
						PrivilegeAction.find,
						request.getNamespace());
	}

	@Override
	public ResponseWrapper process(QueryRequest request)
	{
		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		DBObject query = request.getQuery();

		InformixDB db = null;
		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;
		try
		{
			//get database
			db = InformixDB.ensureInformixDB(request.getDB());

			//query field holds the table name
			Object queryObject = query.get(name);

			// A non-string value fails this cast and is reported through the catch block like
			// other errors.
			String tableName = (String)queryObject;
			//collection is table name
			InformixDBCollection collection = (InformixDBCollection) db.getCollection(tableName);

			BasicDBObject response = new BasicDBObject("ok", 1.0f);

			//execute select query on table
			connection = db.getConnection();
			statement = connection.createStatement();
			// Only the metadata is used; FIRST 1 limits the read to one row, and the column
			// metadata is available even when the table is empty.
			rs = statement.executeQuery("SELECT FIRST 1 * FROM " + collection.getTableName());
			ResultSetMetaData rsmd = rs.getMetaData();
			List<BasicDBObject> columns = new ArrayList<BasicDBObject>();
			// JDBC column indexes start at 1, so the loop runs from 1 to getColumnCount inclusive.
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				BasicDBObject column = new BasicDBObject();
				column.append("name", rsmd.getColumnName(i));
				column.append("typeName", rsmd.getColumnTypeName(i));
				column.append("displaySize", rsmd.getColumnDisplaySize(i));
				column.append("precision", rsmd.getPrecision(i));
				column.append("scale", rsmd.getScale(i));
				columns.add(column);

			}
			response.put("columns", columns);

			//TODO: get constraints and indexes
			response.put("constraints",(DBObject[]) new DBObject[0]);
			response.put("indexes",(DBObject[]) new DBObject[0] );

			responseBuilder.addObject(response);
		}
		catch (Exception e)
		{
			if(db != null)
			{
				// Passes the exception and the possibly null connection to the database before the
				// error is logged and returned.
				db.processDatabaseException(e, connection);
			}
			logger.error("Error converting to SQL", e);
			responseBuilder.addError(e);
			return new ResponseWrapper(responseBuilder.get(), e);
		}
		finally {
			//do not let resource leaks happen here....
			JdbcObjectClosers.closeWithoutException(rs);
			JdbcObjectClosers.closeWithoutException(statement);
			if(db != null) db.returnConnection(connection);
		}

		return new ResponseWrapper(responseBuilder.get());
	}

	@Override
	public String getHelp()
	{
		return "returns the schema of an Informix table";
	}

	@Override
	public DBObject getInfo()
	{
		BasicDBObject info = new BasicDBObject();
		info.put("help", this.getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(name, info);
	}

}
