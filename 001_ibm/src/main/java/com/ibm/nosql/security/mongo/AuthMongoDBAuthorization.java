package com.ibm.nosql.security.mongo;

import com.ibm.nosql.client.Session;
import com.ibm.nosql.security.AuthenticationInfo;
import com.ibm.nosql.security.DBAuthorization;
import com.ibm.nosql.util.NamespaceUtils;

public final class AuthMongoDBAuthorization implements DBAuthorization {

    private static final String ADMIN_DB = "admin";

    private final String dbName;

	public AuthMongoDBAuthorization(String dbName) {
		this.dbName = dbName;
	}

	public String getDbName() {
		return dbName;
	}

	@Override
    public boolean can(Session session, PrivilegeAction action, String namespace) {

        // If auth is disabled, everyone gets all permissions
        if (!session.isAuthenticationEnabled()) {
            return true;
        }

        // Authorization is looked up for the database named in the namespace, so being
        // authenticated against another database gives no rights here.
        String db = NamespaceUtils.extractDBName(namespace);
        AuthenticationInfo dbAuthInfo = session.getAuthenticationInfo(db);

        // Not authenticated against the namespace's database
        if (dbAuthInfo == null)
        {
            return false;
        }

        // One role that permits the action is enough. A user with no roles is denied.
        for (DBRole role : dbAuthInfo.getRoles()) {
            if (role.permits(action, namespace)) {
                return true;
            }
        }

        return false;
    }

}
