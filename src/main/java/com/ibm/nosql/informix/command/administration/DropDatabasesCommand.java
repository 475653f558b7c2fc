/*
 * Handles dropDatabases through the session instead of the request's database, so it reaches every
 * database the session can drop. It answers with the list of dropped names, or with an error reply
 * when the session throws.
 */
package com.ibm.nosql.informix.command.administration;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops every database of the session's database server and answers with their names.
 */
public class DropDatabasesCommand implements Command {

	private static final Logger logger = LoggerFactory.getLogger(DropDatabasesCommand.class);

	private static final String name = "dropDatabases";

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
				PrivilegeAction.dropDatabases, request.getNamespace());
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		try {
			// The session returns the names it dropped; if it throws, the reply carries only the
			// error and no list.
			List<String> dropped = request.getSession().dropDatabases();
			BasicDBObject responseObject = new BasicDBObject("dropped", dropped);
			responseObject.put("ok", 1.0F);
			responseBuilder.addObject(responseObject);
		} catch (Exception e) {
			logger.error("Error dropping databases", e);
			responseBuilder.addError(e);
			return new ResponseWrapper(responseBuilder.get(), e);
		}
		return new ResponseWrapper(responseBuilder.get());
	}

	@Override
	public String getHelp() {
		return "drop (delete) all databases";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		// Unlike the single-database drop, this command is listed as adminOnly; the access check
		// itself is the dropDatabases privilege in can.
		info.put("adminOnly", true);
		return new BasicDBObject(name, info);
	}

}
