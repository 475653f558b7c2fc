/*
 * Decides access when authentication is off: every non-system namespace allows every action, while
 * system namespaces are allowed or denied by collection name, and any system collection not known
 * to SystemCollection is always refused.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.util.SystemCollection;
import com.ibm.nosql.security.DBAuthorization;
import com.ibm.nosql.util.NamespaceUtils;

public class NoAuthMongoDBAuthorization implements DBAuthorization {
    @Override
    public boolean can(Session session, PrivilegeAction action, String namespace) {
        if (NamespaceUtils.isSystemNamespace(namespace)) {
            String collection = NamespaceUtils.uncheckedFilterDatabase(namespace);
            if (collection != null && SystemCollection.isSystemCollection(collection)) {
                // The indexes collection allows every action except update.
                if (collection.equals(SystemCollection.INDEXES.getName())) {
                    if (action.equals(PrivilegeAction.update)) {
                        return false;
                    }
                    return true;
                } else if (collection.equals(SystemCollection.NAMESPACES.getName()) || collection.equals(SystemCollection.JOIN.getName())) {
                    return PrivilegeAction.find.equals(action);
                } else if (collection.equals(SystemCollection.JOIN.getName())) {
                    return false;
                } else {
                    // Any other recognised system collection allows every action.
                    return true;
                }
            } else {
            	 // we don't allow access to other system collections
                return false;
            }
        } else {
            return true;
        }
    }
}
