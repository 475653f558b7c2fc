/*
 * Answers whether a session may perform a given privilege action on a named database.
 */
package com.ibm.nosql.security;

import com.ibm.nosql.client.Session;
import com.ibm.nosql.security.mongo.PrivilegeAction;

public interface DBAuthorization {
	public boolean can(Session session, PrivilegeAction action, String database);
}
