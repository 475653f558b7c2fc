package com.ibm.nosql.informix.command.administration;

import com.ibm.arcs.basic.util.PropertiesUtils;
import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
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

import java.text.MessageFormat;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the "startListener" command. It runs only when the session options enable listener
 * commands and the caller holds the manageListener privilege. It builds a new listener from the
 * session's properties combined with any request properties.
 */
public class StartListenerCommand implements Command {
	private static final Logger logger = LoggerFactory.getLogger(StartListenerCommand.class);
	private static final String name = "startListener";
	private static final String PROPERTIES_KEY = "properties";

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
		// unsupported-command response whatever the request contains.
		if (!session.getSessionOptions().areListenerCommandsEnabled()) {
			return OperationValidation.createUnsupportedCommandResponse(request);
		}

		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		request.getDB();
		DBObject query = request.getQuery();

		try {
			Properties baseProperties = new Properties();
			PropertiesUtils.copyAllProperties(session.getSessionOptions().getProperties(), baseProperties);
			Properties newProperties = getProperties(query);
			// The request's properties are combined with a copy of the session's properties
			// before the options are built, so the new listener starts from the session's settings.
			PropertiesUtils.copyAllProperties(newProperties, baseProperties);
			BaseOptions updatedOptions = new BaseOptions.Builder(baseProperties).build();
			Listener listener = ListenerManager.newListener(updatedOptions);
			listener.startListener();

			BasicDBObject responseObject = new BasicDBObject("ok", 1.0f);
			responseObject.append("listenerId", listener.getListenerId());
			responseObject.append("threadName", listener.getThreadName());
			responseBuilder.addObject(responseObject);
			return new ResponseWrapper(responseBuilder.get());
		} catch (Exception e) {
			logger.error("Error starting listener", e);
			responseBuilder.addError(e);
			return new ResponseWrapper(responseBuilder.get(), e);
		}
	}

	/**
	 * create a Properties object using the contents of the
	 * listener properties query object
	 * @param query - the query request containing the listener properties
	 * @return a Properties object with the listener properties
	 */
	@SuppressWarnings("unchecked")
	private Properties getProperties(DBObject query) {
		Properties properties = new Properties();
		// Without a "properties" field nothing is added, and the listener uses the session's
		// properties as they are.
		if (!query.containsField(PROPERTIES_KEY)) {
			return properties;
		}
		
		if (!(query.get(PROPERTIES_KEY) instanceof DBObject)) {
			throw new NosqlException(MessageFormat.format("properties must be of type DBObject (was {0})", query.get(PROPERTIES_KEY).getClass().getName()));
		}

		DBObject options = (DBObject) query.get(PROPERTIES_KEY);
		for (String key : options.keySet()) {
			// Every value is stored as its string form, so a number 27017 becomes "27017".
			properties.put(key, options.get(key).toString());
		}

		return properties;
	}

	/**
	 * get the help string for this command
	 * @return a string describing this command
	 */
	@Override
	public String getHelp() {
		return "start a new listener with the specified properties";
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
