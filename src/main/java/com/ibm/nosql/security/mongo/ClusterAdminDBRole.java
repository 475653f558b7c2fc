/*
 * Defines the builtin clusterAdmin role, which has no child roles and whose privileges are built
 * for each instance by a static helper. The db argument only sets the role's database and id; none
 * of the privilege resources refer to it.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.nosql.informix.util.SystemCollection;

import org.bson.BasicBSONObject;

public class ClusterAdminDBRole extends AbstractDBRole {

	/**
	 * One action array shared by the five read-only privileges below. Static initialization makes
	 * it ready before any constructor runs.
	 */
	private static final PrivilegeAction[] basePrivilegeActions = new PrivilegeAction[]{PrivilegeAction.collStats, PrivilegeAction.dbHash, PrivilegeAction.dbStats, PrivilegeAction.find, PrivilegeAction.killCursors, PrivilegeAction.planCacheRead};
	
	public ClusterAdminDBRole(String db) {
		super("clusterAdmin", db, true, new String[]{}, buildPrivileges());
	}
	
    /**
     * Static because it is evaluated as a super constructor argument, before the instance exists.
     * The first two entries take every action listed for the DB and CLUSTER resource types.
     */
    private static final Privilege[] buildPrivileges() {
    	return new Privilege[]{
    			new Privilege(new PrivilegeResource("", ""), PrivilegeAction.getPrivilegeActionsForResourceType(PrivilegeResourceType.DB)),
    			new Privilege(new PrivilegeResource(new BasicBSONObject("cluster", true)), PrivilegeAction.getPrivilegeActionsForResourceType(PrivilegeResourceType.CLUSTER)),
    			new Privilege(new PrivilegeResource("config",""), basePrivilegeActions),
    			new Privilege(new PrivilegeResource("", SystemCollection.INDEXES.getName()), basePrivilegeActions),
    			new Privilege(new PrivilegeResource("", SystemCollection.JOIN.getName()), basePrivilegeActions),
    			new Privilege(new PrivilegeResource("", SystemCollection.JS.getName()), basePrivilegeActions),
    			new Privilege(new PrivilegeResource("", SystemCollection.NAMESPACES.getName()), basePrivilegeActions),
    			new Privilege(new PrivilegeResource("", SystemCollection.SQL.getName()), basePrivilegeActions), 
    		};
    }
}
