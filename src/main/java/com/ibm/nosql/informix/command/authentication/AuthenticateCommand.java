/*
 * Handles the "authenticate" command by passing the whole request to the authentication object of
 * the request's db and wrapping whatever Response it returns. No privilege check applies, so a
 * session can reach it before it has authenticated.
 */
package com.ibm.nosql.informix.command.authentication;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.Response;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;

public class AuthenticateCommand implements Command {

	private static final String name = "authenticate";

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public boolean is(QueryRequest request) {
		String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
		return name.equals(firstField);
	}

	@Override
	public boolean can(QueryRequest queryRequest) {
		// Returns true with no privilege lookup, so every session may issue this command.
		return true;
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
		// Checking credentials and building the reply, including any failure reply, are left
		// entirely to the db's authentication object.
		Response response = request.getDB().getDBAuthentication().authenticate(request);
		return new ResponseWrapper(response);
	}

	@Override
	public String getHelp() {
		return "authenticate with the current db";
	}
	
	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(getName(), info);
	}
	
	
}
