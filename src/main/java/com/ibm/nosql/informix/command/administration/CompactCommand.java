/*
 * Registers a compact command that is recognised and privilege-checked like the other commands but
 * does no work. process() returns the unsupported-command response, and getInfo() advertises the
 * help text unsupported.
 */
package com.ibm.nosql.informix.command.administration;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

public class CompactCommand implements Command {

	private static final String name = "compact";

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
				PrivilegeAction.compact, request.getNamespace());
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
		// The request contents are not read, so every call gets the same unsupported response
		// whatever its arguments.
		return OperationValidation.createUnsupportedCommandResponse(request);
	}

	@Override
	public String getHelp() {
		return "unsupported";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(name, info);
	}

}
