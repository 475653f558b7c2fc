/*
 * Builds an InformixDBAuthentication bound to the given options and database name.
 * DBAuthenticationRegistry chooses this factory when the session options name its type.
 */
package com.ibm.nosql.security.informix;

import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.security.DBAuthentication;
import com.ibm.nosql.security.DBAuthenticationFactory;

public class InformixDBAuthenticationFactory implements DBAuthenticationFactory {
	/**
	 * The registry rejects any second factory registered with this type.
	 */
	private static final String TYPE = "informix";

	public InformixDBAuthenticationFactory() {}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public DBAuthentication newDBAuthentication(SessionOptions sessionOptions, String dbName) {
		return new InformixDBAuthentication(sessionOptions, dbName);
	}
}
