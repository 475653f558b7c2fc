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

        // Authorization is looked up for the database named in the namespace and for admin,
        // whose roles (root, the AnyDatabase roles) reach every database.
        String db = NamespaceUtils.extractDBName(namespace);
        AuthenticationInfo dbAuthInfo = session.getAuthenticationInfo(db);
        AuthenticationInfo adminAuthInfo = session.getAuthenticationInfo(ADMIN_DB);

        // Not authenticated: only a localhost client passes, when the bypass is enabled
        if (dbAuthInfo == null && adminAuthInfo == null)
        {
            return MongoChallengeResponseDBAuthentication.isLocalAdmin(session);
        }

        // One role that permits the action is enough. A user with no roles is denied.
        return permits(dbAuthInfo, action, namespace) || permits(adminAuthInfo, action, namespace);
    }

    private static boolean permits(AuthenticationInfo authInfo, PrivilegeAction action, String namespace) {
        if (authInfo != null) {
            for (DBRole role : authInfo.getRoles()) {
                if (role.permits(action, namespace)) {
                    return true;
                }
            }
        }
        return false;
    }

}
