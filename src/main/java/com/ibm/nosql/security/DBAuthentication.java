/*
 * Defines how a session is authenticated. The QueryRequest overloads answer a client command with
 * a Response, while the Session overload applies a user name and password directly. newNonce
 * supplies the challenge that a client must send back, and InformixDBAuthentication compares it
 * with the session's stored nonce before logging in.
 */
package com.ibm.nosql.security;

import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.Response;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.request.QueryRequest;

public interface DBAuthentication {
	public static final String FIELD_NONCE = "nonce"; //$NON-NLS-1$
	public static final String FIELD_OTHER_DB_ROLES = "otherDBRoles"; //$NON-NLS-1$
	public static final String FIELD_PWD = "pwd"; //$NON-NLS-1$
	public static final String FIELD_ROLES = "roles"; //$NON-NLS-1$
	public static final String FIELD_USER = "user"; //$NON-NLS-1$

	public Response authenticate(QueryRequest request);

	public Response deauthenticate(QueryRequest request);

	public void authenticate(Session session, String dbName, String username, String password);

	public DBObject getUserEntry(Session session, DB db, String user);

	public String getPasswordDigest(Session session, DB db, String user);

	public String getPasswordDigest(String user, String password);

	AuthenticationInfo getAuthenticationInfo(Session session, DB db, DBObject userEntry, String user);

	public String newNonce();
}
