package com.ibm.nosql.server.http;

import com.ibm.nosql.client.Session;
import com.ibm.nosql.server.Listener;

import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A listener for the HTTP and HTTPS protocols.
 */
public interface HttpListener extends Listener
{
    /**
     * Creates a new Session using the options specified at construction.
     * @return A new Session using the options specified at construction.
     */
    public Session createSession();

    /**
     * Returns an open Session to the listener for reuse by other clients.
     * @param request The HttpServletRequest the Session was used for.
     * @param session The open Session to be returned to the listener for reuse by other clients.
     */
    public void returnSession(final HttpServletRequest request,final Session session);
    
    /**
     * Gets a Session from the specified request.
     * @param request The HttpServletRequest to get the Session from.
     * @param response The HttpServletResponse to get the Session from.
     * @return The Session for the specified request.
     * @throws UnknownHostException  
     */
    public Session getSessionForRequest(final HttpServletRequest request, final HttpServletResponse response) throws UnknownHostException;     
    
    /**
     * Performs configuration for the specified database.
     * @param dbName The database name to be configured.
     */
    public void configureForDb(String dbName);

    /**
     * Authenticates the specified request and response.
     * @param dbName The database name to authenticate to.
     * @param request The request to authenticate.
     * @param response The response to authenticate.
     * @return A boolean indicating whether authentication was successful.
     */
    public boolean authenticate(final String dbName, final HttpServletRequest request, final HttpServletResponse response);
    
}
