/*
 * Handles the getSessions command, listing every session known to SessionManager. Each entry gives
 * the session id, the remote host address, the id of its listener when one is attached, and a
 * status document. Like getListeners, it needs listener commands enabled in the session options
 * and the manageListener privilege.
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
import com.ibm.nosql.server.Listener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSessionsCommand implements Command {

	private static final Logger logger = LoggerFactory.getLogger( GetSessionsCommand.class );

	private static final String name = "getSessions";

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
	public boolean can(QueryRequest request) {
		return request.getDB().getDBAuthorization().can( request.getSession(), PrivilegeAction.manageListener , request.getNamespace() );
	}

	@Override
	public ResponseWrapper process( QueryRequest request ) {

		if ( !request.getSession().getSessionOptions().areListenerCommandsEnabled() ) {
			return OperationValidation.createUnsupportedCommandResponse(request);
		}

		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		try {

			// Reports all sessions in the process, not just the caller's.
			Collection<Session> sessions = SessionManager.getInstance().getAllSessions();
			List<DBObject> list = new ArrayList<DBObject>();
			for ( Session session : sessions ) {
				BasicDBObject info = new BasicDBObject( "sessionId" , session.getId() );
				info.append( "remoteAddress" , session.getRemoteAddress().getHostAddress() );
				Object listenerObject = session.getProperty( "listener" );
				// The listener property is optional. When it is missing or is not a Listener, the
				// listenerId field is left out.
				if ( listenerObject != null && ( listenerObject instanceof Listener ) ) {
					info.append( "listenerId" , ( (Listener) listenerObject ).getListenerId() );
				}
				// Each entry embeds the session's own status document as a nested value rather
				// than flattening its fields.
				info.append( "status" , session.getSessionStatus().createStatusDocument() );
				list.add( info );
			}

			BasicDBObject response = new BasicDBObject( "ok" , 1.0f );
			response.append( "sessions" , list );
			responseBuilder.addObject(response);
			return new ResponseWrapper(responseBuilder.get());

		} catch ( Exception e ) {
			logger.error( "Error stopping listener" , e );

			// Any failure while building the list, including one from a single session, discards
			// the whole list and returns an error instead.
			responseBuilder.addError( e );
			return new ResponseWrapper(responseBuilder.get() , e);
		}

	}

	@Override
	public String getHelp() {
		return "return status information about all active sessions";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put( "help" , getHelp() );
		// Marked as not admin only, though access still depends on the manageListener check in
		// can.
		info.put( "adminOnly" , false );
		return new BasicDBObject( name , info );
	}

}
