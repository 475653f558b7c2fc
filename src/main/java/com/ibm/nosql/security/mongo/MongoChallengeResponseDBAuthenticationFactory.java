/*
 * Registered under the type string MONGODB-CR, it returns a new challenge-response authenticator
 * on every call, passing the session options and database name straight through.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.security.DBAuthentication;
import com.ibm.nosql.security.DBAuthenticationFactory;

public class MongoChallengeResponseDBAuthenticationFactory implements DBAuthenticationFactory {
    
    private static final String TYPE = "MONGODB-CR";
    
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public DBAuthentication newDBAuthentication(
			SessionOptions sessionOptions, String dbName) {
		return new MongoChallengeResponseDBAuthentication(sessionOptions, dbName);
	}

}
