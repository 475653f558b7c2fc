/*
 * Handles the shutdown command. It reads the optional force or timeoutSecs field, finds the
 * Listener stored in the session under "listener", and asks it to shut down, waiting up to the
 * chosen timeout. The result document is added to the session's response builder. A wrongly typed
 * field or an unexpected exception gives "shutdown fails" with code 18. A session with no listener
 * gets ok 0 and an error message instead.
 */
package com.ibm.nosql.informix.command.administration;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.server.Listener;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownCommand implements Command {
    private static final Logger logger = LoggerFactory.getLogger( ShutdownCommand.class );
    private static final String name   = "shutdown";

    public ShutdownCommand() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean is( QueryRequest request ) {
        // find the query field
        DBObject object = request.getQuery();
        String firstDocName = DocumentFieldHelper.getFirstField( object );
        // is it a command
        return name.equals( firstDocName );
    }

    /**
     * Do we have the privilege?
     */
    @Override
    public boolean can( QueryRequest request ) {
        // Authorization uses the shutdown privilege for the request namespace; process does not
        // repeat this check.
        return request.getDB().getDBAuthorization()
                .can( request.getSession(), PrivilegeAction.shutdown, request.getNamespace() );
    }

    @Override
    public ResponseWrapper process( QueryRequest request ) {
        DBObject query      = request.getQuery();
        Session session     = request.getSession();
        ResponseBuilder rb  = session.getResponseBuilder();


        try {
            // The timeout is 10 seconds when neither force nor timeoutSecs is present.
            int timeOutSecs = 10;
            boolean force   = false;

            // force takes precedence: when it is present, timeoutSecs is not read and the timeout
            // becomes 0, whether force is true or false.
            if( query.containsField( "force" ) ) {
                // The check is on the exact type, so {force: 1} fails because 1 is not a Boolean.
                // A wrong type is logged with the client's address and returned as a failure
                // before the listener is touched.
                if( !( query.get( "force" ) instanceof Boolean ) ) {
                    log( session, "the 'force' field was the wrong type (expected Boolean)" );
                    return shutdownFailure( session );
                }

                force = (Boolean) query.get( "force" );
                timeOutSecs = 0;

            } else if( query.containsField( "timeoutSecs" ) ) {
                // The value must be an Integer, so a value such as 5.0 is rejected.
                if( !( query.get( "timeoutSecs" ) instanceof Integer ) ) {
                    log( session, "the 'timeoutSecs' field was the wrong type (expected Integer)" );
                    return shutdownFailure( session );
                }

                timeOutSecs = (Integer) query.get( "timeoutSecs" );
            }

            DBObject doc = new BasicDBObject();

            // get access to the listener
            Object listenerObject = session.getProperty( "listener" );
            // Any other object stored under "listener" is treated the same as none and gets the ok
            // 0 reply.
            if( listenerObject != null && listenerObject instanceof Listener ) {
                // the Listener object offers control over shutting down the service
                Listener listener = (Listener) listenerObject;
                logger.info( MessageFormat.format( "Shutting down Informix JSON Listener {0}",listener.getListenerId() ));

                // call shutdown on the listener, specifying a timeout value
                doc  = listener.shutdownAndAwaitTermination( timeOutSecs );
                if( doc == null ) {
                    doc = new BasicDBObject();
                    doc.put("msg", "Informix JSON Listener - shutdown completed");
                    doc.put("ok",1.0);
                }

            } else {
                doc.put("errmsg","Shutdown command not supported.  No JSON listener associated with this session.");
                doc.put("ok", 0.0 );
            }

            session.getResponseBuilder().addObject( doc );

        } catch( Exception e ) {
            // Any exception, including one from the listener's shutdown, is logged with its stack
            // trace and reported only as "shutdown fails".
            logger.error( "An unexpected exception occured while processing the shutdown command", e );
            return shutdownFailure( session );
        }

        return new ResponseWrapper( rb.get() );
    }

    /**
     * Adds the client's host address and port as the last argument, which fills the "{}"
     * placeholder appended after the message. With no extra arguments, the address is the only
     * argument.
     */
    private void log( Session session, String messageFormat, Object... args ) {
        String ipAndPort = session.getRemoteAddress().getHostAddress() + ":" + session.getRemotePort();
        Object[] newArgs = new Object[ args.length + 1 ];
        System.arraycopy( args, 0, newArgs, 0, args.length );
        newArgs[ args.length ] = ipAndPort;
        logger.info( "shutdown: " + messageFormat + " (client: {})", newArgs );
    }

    private static ResponseWrapper shutdownFailure( Session session ) {
        // Every failure path uses this error text with code 18, so the reply does not say which
        // check failed; the log line carries the detail.
        session.getResponseBuilder().addErrorMessage( "shutdown fails", null, 18 );
        return new ResponseWrapper( session.getResponseBuilder().get() );
    }

    @Override
    public String getHelp() {
        return "Shutdown the listener. Must be run against the 'admin' db and either (1) ran from localhost or (2) authenticated.";
    }

    @Override
    public DBObject getInfo() {
        BasicDBObject self = new BasicDBObject();
        self.put("help", this.getHelp());
        // Reported as admin-only, together with the help text above.
        self.put("adminOnly", true);
        return( new BasicDBObject( name, self ) );
    }

}
