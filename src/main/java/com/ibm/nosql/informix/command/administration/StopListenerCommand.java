package com.ibm.nosql.informix.command.administration;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.server.Listener;
import com.ibm.nosql.server.ListenerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the "stopListener" command, e.g. { stopListener: 1, listenerId: 5 }. It has the same
 * enable-flag and manageListener checks as startListener.
 */
public class StopListenerCommand implements Command {
	private static final Logger logger = LoggerFactory.getLogger(StopListenerCommand.class);
	private static final String name = "stopListener";

	/**
	 * get the name of the command that this class implements
	 * @return the name of this command
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * get whether the client request defines the command that this
	 * class implements
	 * @param request the query request
	 * @return true if the client is using this command, false otherwise
	 */
	@Override
	public boolean is(QueryRequest request) {
		String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
		return name.equals(firstField);
	}

	/**
	 * get whether the user has permission to perform this command on the specified collection
	 * @param request - request object
	 * @return - true, if the user has permissions, false otherwise
	 */
	@Override
	public boolean can(QueryRequest request) {
		return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.manageListener, request.getNamespace());
	}

	/**
	 * handle the client request
	 * @param request the query request
	 * @return the response for the requested object
	 */
	@Override
	public ResponseWrapper process(QueryRequest request) {
		Session session = request.getSession();
		// This is checked before the query is read, so a disabled session gets an
		// unsupported-command response.
		if (!session.getSessionOptions().areListenerCommandsEnabled()) {
			return OperationValidation.createUnsupportedCommandResponse(request);
		}

		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		request.getDB();
		DBObject query = request.getQuery();

		try {
			Integer listenerId = DocumentFieldHelper.getFieldAsInteger(query, "listenerId");
			Listener listener = ListenerManager.getListener(listenerId);
			// An id with no matching listener is not an error, and the reply is still ok: 1. This
			// makes repeated stops harmless.
			if (listener != null) {
				listener.stopListener();
			}

			BasicDBObject responseObject = new BasicDBObject("ok", 1.0f);
			responseBuilder.addObject(responseObject);
			return new ResponseWrapper(responseBuilder.get());
		} catch (Exception e) {
			logger.error("Error stopping listener", e);
			responseBuilder.addError(e);
			return new ResponseWrapper(responseBuilder.get(), e);
		}
	}

	/**
	 * get the help string for this command
	 * @return a string describing this command
	 */
	@Override
	public String getHelp() {
		return "stop the listener with the specified id. example: { stopListener: 1, listenerId: 5 }";
	}

	/**
	 * get a DBObject describing the attributes of this command
	 * @return a DBObject describing this command
	 */
	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", Boolean.valueOf(true));
		return new BasicDBObject(name, info);
	}
}
