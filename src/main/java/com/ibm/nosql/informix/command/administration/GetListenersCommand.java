/*
 * Handles the getListeners command, reporting every listener registered with ListenerManager. Each
 * entry gives the listener's id, its thread name, its active thread count and the names of the
 * threads in its thread group. The command replies as unsupported unless listener commands are
 * enabled in the session options, and can requires the manageListener privilege.
 */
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

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetListenersCommand implements Command {
	
	private static final Logger logger = LoggerFactory.getLogger( GetListenersCommand.class );

	private static final String name = "getListeners";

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
	public ResponseWrapper process(QueryRequest request) {
		
		Session session = request.getSession();
		// This check runs before any listener data is touched, so a session with listener commands
		// disabled gets the standard unsupported-command reply.
		if ( !session.getSessionOptions().areListenerCommandsEnabled() ) {
			return OperationValidation.createUnsupportedCommandResponse(request);
		}
		
		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		try {
			
			Set<Listener> listeners = ListenerManager.getListeners();
			List<DBObject> list = new ArrayList<DBObject>();
			for ( Listener listener : listeners ) {
				BasicDBObject l = new BasicDBObject( "listenerId" , listener.getListenerId() );
				l.append( "threadName" , listener.getThreadName() );
				
				// Thread details are best effort. If the thread group cannot be read, the listener
				// is still listed with just its id and thread name, plus any fields appended
				// before the failure.
				try {
					ThreadGroup threadGroup = listener.getThreadGroup();
					l.append( "activeThreads" , threadGroup.activeCount() );
					Thread[] threadListing = getThreads( threadGroup );
					List<String> threadNames = new ArrayList<String>( threadListing.length );
					for ( Thread thread : threadListing ) threadNames.add( thread.getName() );
					l.append( "threads" , threadNames );
				} catch ( Exception e ) {
					// Just ignore
				}
				
				list.add( l );
			}
				
			BasicDBObject response = new BasicDBObject( "ok" , 1.0f );
			response.append( "listeners" , list );
			responseBuilder.addObject(response);
			return new ResponseWrapper(responseBuilder.get());
			
		} catch ( Exception e ) {
			logger.error( "Error stopping listener" , e );

			responseBuilder.addError( e );
			// On failure the reply carries the error, and the exception is also handed to the
			// wrapper.
			return new ResponseWrapper(responseBuilder.get() , e);
		}
		
	}

	/**
	 * Copies the group's own threads into an exactly sized array; enumerate is called with recurse
	 * false, so threads in subgroups are left out. The buffer is the active count plus a margin
	 * that grows by 5 on each pass. For example, 12 active threads give a 17-slot buffer, and if
	 * enumerate fills 12 of them a 12-element copy is returned.
	 */
	private Thread[] getThreads( ThreadGroup threadGroup ) {
		int extra = 0;
		while ( true ) {
			extra += 5;
			Thread[] tmp = new Thread[ threadGroup.activeCount() + extra ];
			int length = threadGroup.enumerate( tmp , false );
			if ( tmp.length >= length ) {
				Thread[] ret = new Thread[ length ];
				System.arraycopy( tmp , 0 , ret , 0 , length );
				return ret;
			}
		}
	}

	@Override
	public String getHelp() {
		return "return information about all listeners in the current process";
	}
	
	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put( "help" , getHelp() );
		info.put( "adminOnly" , false );
		return new BasicDBObject( name , info );
	}

}
