/*
 * Creates a collection in the request's database, named by the value of the create field, and
 * answers ok on success. The whole query document is passed to
 * InformixCollectionUtils.createCollection along with the full namespace. Any options beside the
 * name therefore reach the collection utilities.
 */
package com.ibm.nosql.informix.command.administration;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateCommand implements Command {

	private static final Logger logger = LoggerFactory.getLogger(CreateCommand.class);

	private static final String name = "create";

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
				PrivilegeAction.createCollection, request.getNamespace());
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		InformixDB db = InformixDB.ensureInformixDB(request.getDB());
		DBObject query = request.getQuery();
		// The finally block turns authentication back on after both success and failure, so the
		// session is not left with it disabled.
		try {
			// Authentication is disabled while the collection is created.
			request.getSession().setAuthenticationEnable(false);
			// The namespace is the database name, a dot, and the field's string form. For example,
			// database test with create users gives test.users.
			InformixCollectionUtils.createCollection(db, db.getName() + "." + query.get(name).toString(), request.getQuery(), logger);
			BasicDBObject responseObject = new BasicDBObject("ok", 1.0F);
			responseBuilder.addObject(responseObject);
		} catch (Exception e) {
			// Failures are logged and returned with the exception attached to the response
			// wrapper.
			logger.error("Error creating collection", e);
			responseBuilder.addError(e);
			return new ResponseWrapper(responseBuilder.get(), e);
		} finally {
			  request.getSession().setAuthenticationEnable(true);
		  }

		return new ResponseWrapper(responseBuilder.get());
	}

	@Override
	public String getHelp() {
		return "create a collection";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(name, info);
	}

}
