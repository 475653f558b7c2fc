/*
 * Reads or changes the database profiling level through the profile command. is() selects the
 * command by its first query field, and can() requires the enableProfiler privilege on the request
 * namespace. process() reads the numeric argument stored under "profile", applies it, and returns
 * a document with was, slowms and ok fields.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

public class ProfileCommand implements Command{
	private static final String name = "profile";
	
	@Override
	public String getName() {
		return ProfileCommand.name;
	}

	@Override
	public boolean is(QueryRequest request) {
		String firstKey = DocumentFieldHelper.getFirstField(request.getQuery());
		return ProfileCommand.name.equals(firstKey);
	}

	@Override
	public boolean can(QueryRequest request) {
		return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.enableProfiler, request.getNamespace());
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
		Object argObj = request.getQuery().get(ProfileCommand.name);
		
		// The argument is any number. intValue truncates it, so 1.7 sets level 1.
		Number arg = (Number) argObj;
		
		DBObject doc = new BasicDBObject();
		
		// A value of -1 only reads the setting: the current level is reported as was and nothing
		// is changed.
		if (arg.intValue() == -1) {
			doc.put("was", request.getDB().getProfilingLevel());
			// slowms is a fixed 100 in both branches and is not read from the database.
			doc.put("slowms", 100);
			
		} else {
			// Any other value goes to setProfilingLevel, and whatever that call returns is
			// reported as was; e.g. {profile: 2} sets level 2.
			doc.put("was", request.getDB().setProfilingLevel(arg.intValue()));
			doc.put("slowms", 100);
		}
		
		doc.put("ok", 1.0f);
		
		request.getSession().getResponseBuilder().addObject(doc);
		return new ResponseWrapper(request.getSession().getResponseBuilder().get());
	}

	@Override
	public String getHelp() {
		return "enable or disable performance profiling";
	}
	
	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(ProfileCommand.name, info);
	}
}
