/*
 * Handles dropDatabase for the database the request is addressed to, guarded by the dropDatabase
 * privilege. It answers {dropped: name, ok: 1}, or an error reply built from the exception when
 * the drop throws.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops the request's database.
 */
public class DropDatabaseCommand implements Command {

	private static final Logger logger = LoggerFactory.getLogger(DropDatabaseCommand.class);

	private static final String name = "dropDatabase";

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
				PrivilegeAction.dropDatabase, request.getNamespace());
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		try {
			// The name is read before the drop so the reply can still name the database once it is
			// gone.
			String dbName = request.getDB().getName();
			request.getDB().dropDatabase();
			BasicDBObject responseObject = new BasicDBObject("dropped", dbName);
			responseObject.put("ok", 1.0F);
			responseBuilder.addObject(responseObject);
		} catch (Exception e) {
			logger.error("Error dropping database", e);
			responseBuilder.addError(e);
			// The wrapper carries the exception so the caller can tell this failure from a
			// successful reply.
			return new ResponseWrapper(responseBuilder.get(), e);
		}
		return new ResponseWrapper(responseBuilder.get());
	}

	@Override
	public String getHelp() {
		return "drop (delete) this database";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		// adminOnly is false: the command runs against any database, and access rests on the
		// privilege check in can.
		info.put("adminOnly", false);
		return new BasicDBObject(name, info);
	}

}
