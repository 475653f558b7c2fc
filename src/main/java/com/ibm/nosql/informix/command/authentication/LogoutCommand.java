/*
 * Handles "logout" by removing the session's authentication information for the request's db and
 * replying {ok: 1.0}. There is no privilege check, so any session can log out.
 */
package com.ibm.nosql.informix.command.authentication;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;

public class LogoutCommand implements Command {

	private static final String name = "logout";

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
	public boolean can(QueryRequest queryRequest)
	{
		// Returns true with no privilege lookup, so every session may issue this command.
		return true;
	}
	
	@Override
	public ResponseWrapper process(QueryRequest request) {
		// Only the request's db is passed, so only the authentication held for that db is removed.
		request.getSession().removeAuthenticationInfo(request.getDB());
		request.getSession().getResponseBuilder()
				.addObject(new BasicDBObject("ok", 1.0));
		return new ResponseWrapper(
				request.getSession().getResponseBuilder().get());
	}

	@Override
	public String getHelp() {
		return "de-authenticate from the current db";
	}
	
	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(getName(), info);
	}
}
