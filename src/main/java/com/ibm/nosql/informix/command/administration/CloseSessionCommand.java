/*
 * Closes one listener session chosen by its numeric id. The calling session must have listener
 * commands enabled and hold the closeSession privilege. process() parses the id and looks the
 * session up in the SessionManager singleton. If the session stores a message handler, it is
 * closed through that handler; otherwise it is closed directly.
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
import com.ibm.nosql.server.mongo.MongoListenerMessageHandler;

import java.text.MessageFormat;

public class CloseSessionCommand implements Command {

	private static final String name = "closeSession";

	public CloseSessionCommand() {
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
				PrivilegeAction.closeSession, request.getNamespace());
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {

	    // When listener commands are disabled, the command reports itself as unsupported before
	    // reading any field.
	    if(!request.getSession().getSessionOptions().areListenerCommandsEnabled())
	    	return OperationValidation.createUnsupportedCommandResponse(request);

		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
	    Integer id;
	    try{
	    	// The id is parsed from the field's string form, so 12 and "12" both work. A value
	    	// whose text is not an integer, such as 12.5, is caught and gives error code 1000.
	    	id = Integer.parseInt(request.getQuery().get(name).toString());
	    }catch(Exception e){
	    	responseBuilder.addErrorMessage(MessageFormat.format("The {0} field was not of type Integer", name), null, 1000);
	    	return new ResponseWrapper(responseBuilder.get());
	    }

	    Session session = SessionManager.getInstance().getSession(id);

	    if(session != null){
		    // A session with a MongoListenerMessageHandler under messageHandler is closed through
		    // that handler with close(false, null). Any other session is closed with
		    // session.close().
		    Object messageHandlerObject = session.getProperty("messageHandler");
		    if(messageHandlerObject != null && messageHandlerObject instanceof MongoListenerMessageHandler){
		    	MongoListenerMessageHandler messageHandler = (MongoListenerMessageHandler) messageHandlerObject;
		    	messageHandler.close(false, null);
		    }else{
		    	session.close();
		    }
		    BasicDBObject response = new BasicDBObject("ok", 1.0F);
		    responseBuilder.addObject(response);
		    return new ResponseWrapper(responseBuilder.get());
	    }else{
	    	// An unknown id is reported as an error with code 1000, not as a successful no-op.
	    	responseBuilder.addErrorMessage(MessageFormat.format("No session with id {0} could be found", id), null, 1000);
	    	return new ResponseWrapper(responseBuilder.get());
	    }

	}

	@Override
	public String getHelp() {
		return "close a session";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(name, info);
	}

}
