/*
 * Handles the autolocate command by checking the requested mode, building a sysadmin TASK call as
 * SQL text and running it on a connection from the sister sysadmin database. is() matches when the
 * command name is the query's first field, can() checks the autolocate privilege, and process()
 * does the work. Bad input comes back as an error response before any connection is taken. The
 * statement, result set and connection are released in the finally block on both success and
 * failure.
 */
package com.ibm.nosql.informix.command.administration;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutolocateCommand implements Command {

	private static final Logger logger = LoggerFactory.getLogger(AutolocateCommand.class);
	private static final String name = "autolocate";
	/**
	 * The four accepted values of the command field; process() rejects any other value.
	 */
	private static final String AUTOLOCATE_ANYWHERE = "anywhere";
	private static final String AUTOLOCATE_EXCLUDE = "exclude";
	private static final String AUTOLOCATE_INCLUDE = "include";
	private static final String AUTOLOCATE_OFF = "off";

	public String getName(){
		return name;
	}

	@Override
	public boolean is(QueryRequest request) {
		String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
		return name.equals(firstField);
	}

	@Override
	public boolean can(QueryRequest request) {
		return request.getDB().getDBAuthorization().can(request.getSession(),
		        PrivilegeAction.autolocate, request.getNamespace());
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
	    ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
	    InformixDB db = (InformixDB) request.getDB();
	    DBObject doc = request.getQuery();
	    // The value is compared by its string form with equals, so only the exact lowercase words
	    // match.
	    String value = doc.get(name).toString();
	    StringBuilder sb = new StringBuilder("EXECUTE FUNCTION TASK ('autolocate database");
	    // Mode words map onto the TASK argument. Anywhere and off are appended as they are and
	    // exclude becomes remove. Include appends nothing, so its first argument ends at the word
	    // database.
	    if(value.equals(AUTOLOCATE_ANYWHERE)){
	    	sb.append(" anywhere");
	    }else if(value.equals(AUTOLOCATE_OFF)){
	    	sb.append(" off");
	    }else if(!value.equals(AUTOLOCATE_INCLUDE)){
	    	if(value.equals(AUTOLOCATE_EXCLUDE)){
	    		sb.append(" remove");
	    	}else{
	    		responseBuilder.addErrorMessage("Value must be one of : { anywhere, include, exclude, off }", null, null);
	    		return new ResponseWrapper(responseBuilder.get());
	    	}
	    }
	    sb.append("', '");//start dbname
	    // Single quotes in the database name are doubled to keep it inside the SQL literal. For
	    // example, with exclude, database my'db and dbspaces [ds1, null, ds2], the text becomes
	    // EXECUTE FUNCTION TASK ('autolocate database remove', 'my''db', 'ds1,ds2').
	    sb.append(db.getDatabaseName().replace("'", "''"));
	    sb.append("'");//end dbname
	    if(value.equals(AUTOLOCATE_INCLUDE) || value.equals(AUTOLOCATE_EXCLUDE)){
	    	sb.append(", '");//start dbspace list
	    	// Only include and exclude take a dbspace list, and it must be a List. A missing field
	    	// or any other type is rejected before any SQL runs.
	    	if(!doc.containsField("dbspaces") || !(doc.get("dbspaces") instanceof List)){
	    		responseBuilder.addErrorMessage("A list of dbspaces is required", null, null);
	    		return new ResponseWrapper(responseBuilder.get());
	    	}
	    	@SuppressWarnings("unchecked")
			List<Object> dbspaces = (List<Object>) doc.get("dbspaces");
	    	// i counts the names written so far, so commas go only between written names and null
	    	// entries leave no empty slot.
	    	int i = 0;
	    	for(Object d : dbspaces){
	    		if(d == null){
	    			continue;
	    		}
	    		if(i > 0){
	    			sb.append(",");
	    		}
	    		// escape quotes so a dbspace name cannot end the SQL string literal
	    		sb.append(d.toString().replace("'", "''"));
	    		i++;
	    	}
	    	// An empty list, or one made only of nulls, leaves i at zero and is rejected.
	    	if(i == 0){
	    		responseBuilder.addErrorMessage("A non-empty list of dbspaces is required", null, null);
	    		return new ResponseWrapper(responseBuilder.get());
	    	}
	    	sb.append("'");//end dbspace list
	    }
	    sb.append(")");
	    String sql = sb.toString();
	    InformixDB sysadminDb = null;
	    Connection connection = null;
	    Statement stmt = null;
	    ResultSet rs = null;
		try {
			// The TASK call runs against the sysadmin sister database, not the database being
			// configured.
			sysadminDb = db.getSisterDB("sysadmin");
		    connection = sysadminDb.getConnection();
			stmt = connection.createStatement();
			SqlLogUtils.logSql(sql, logger);
			rs = stmt.executeQuery(sql);
			BasicDBObject responseObject = new BasicDBObject("ok", 1.0F);
			// Each row overwrites msg, so the response keeps the first column of the last row.
			// With no rows it holds only ok.
			while(rs.next()){
				responseObject.put("msg", rs.getString(1));
			}
			responseBuilder.addObject(responseObject);
		} catch (Exception e) {
			logger.error("Error configuring the " + name + " properties of the database", e);
			responseBuilder.addError(e);
		    return new ResponseWrapper(responseBuilder.get(), e);
		} finally {
			JdbcObjectClosers.closeWithoutException(rs);
			JdbcObjectClosers.closeWithoutException(stmt);
			// The connection is returned and the session unset only when the sysadmin database was
			// obtained.
			if(sysadminDb != null){
				sysadminDb.returnConnection(connection);
				sysadminDb.unsetSession();
			}
		}
		return new ResponseWrapper(responseBuilder.get());
	}

	@Override
	public String getHelp() {
		return "configure " + name + " settings for database";
	}

	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(name, info);
	}

}
