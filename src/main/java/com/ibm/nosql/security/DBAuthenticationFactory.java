/*
 * Builds DBAuthentication objects for one type name; DBAuthenticationRegistry uses that name to
 * find the factory.
 */
package com.ibm.nosql.security;

import com.ibm.nosql.client.SessionOptions;

public interface DBAuthenticationFactory {
	abstract String getType();

	abstract DBAuthentication newDBAuthentication(SessionOptions sessionOptions,
			String dbName);
}
