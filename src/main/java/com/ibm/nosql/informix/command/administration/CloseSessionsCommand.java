/*
 * Closes every session that matches a database and user, or all sessions when db is "*", and
 * reports the ids it closed. process() reads the db, user and now fields and checks that the
 * needed ones are present. It then takes the matching sessions from the SessionManager singleton
 * and closes each one, either at once or normally.
 */
package com.ibm.nosql.informix.command.administration;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionManager;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CloseSessionsCommand implements Command {

	private static final String name = "closeSessions";
	private static final String DB = "db";
	private static final String USER = "user";
	private static final String NOW = "now";

	public CloseSessionsCommand() {
	}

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
				PrivilegeAction.closeSessions, request.getNamespace());
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {

	    // When listener commands are disabled, the command reports itself as unsupported before
	    // reading any field.
	    if(!request.getSession().getSessionOptions().areListenerCommandsEnabled())
	    	return OperationValidation.createUnsupportedCommandResponse(request);

		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		DBObject query = request.getQuery();
		String dbName = DocumentFieldHelper.getFieldAsString(query, DB);
		String userName = DocumentFieldHelper.getFieldAsString(query, USER);
		Boolean now = DocumentFieldHelper.getFieldAsBoolean(query, NOW);
		// A missing now field means a normal close() rather than closeNow().
		if(now == null) {
			now = false;
		}
		if(dbName == null){
			responseBuilder.addErrorMessage("The "+DB+" field must be specified" , null, 1000);
			return new ResponseWrapper(responseBuilder.get());
		}
		// The user field is needed only for a named database. With "*" it is ignored, so db "*"
		// alone closes every session.
		if(!dbName.equals("*") && userName == null){
			responseBuilder.addErrorMessage("The "+USER+" field must be specified" , name, null, 1000);
			return new ResponseWrapper(responseBuilder.get());
		}

		Collection<Session> sessions;
		if(dbName.equals("*")){
			sessions = SessionManager.getInstance().getAllSessions();
		}else{
			sessions = SessionManager.getInstance().getSessions(dbName, userName);
		}
		// Ids are collected in the order the collection yields its sessions. An empty match still
		// returns ok with an empty sessionIds list.
		List<Integer> closedSessionIds = new ArrayList<Integer>(sessions.size());
		for(Session session : sessions){
			// now applies to the whole batch: every matched session gets closeNow(), or every one
			// gets close().
			if(now){
				session.closeNow();
			}else{
				session.close();
			}
			closedSessionIds.add(session.getId());
		}

		BasicDBObject response = new BasicDBObject();
		response.put("sessionIds", closedSessionIds);
		//The sessionIds allows the caller to determine if sessions were terminated
		response.put("ok", 1.0F);
		responseBuilder.addObject(response);
		return new ResponseWrapper(responseBuilder.get());
	}

	@Override
	public String getHelp() {
		return "closes all sessions for a db and/or user name";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(name, info);
	}

}
