/*
 * Defines the userAdminAnyDatabase role: the user and role administration actions, write access to
 * system.users and system.roles, and three actions on the cluster resource.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.nosql.informix.util.SystemCollection;
import org.bson.BasicBSONObject;

/**
 * A user administration role across every database, plus the cluster actions that user
 * administration needs.
 */
public class UserAdminAnyDatabaseDBRole extends AbstractDBRole {
	public UserAdminAnyDatabaseDBRole(final String db) {
		// The first three privileges repeat those of UserAdminDBRole with "" in place of db as the
		// database; db itself goes to AbstractDBRole but appears in no resource. The cluster
		// resource is built as a document, as RootDBRole builds anyResource.
		super(
				"userAdminAnyDatabase",
				db,
				true,
				new String[0],
				new Privilege[] {
				new Privilege(
					new PrivilegeResource("", ""),
					new PrivilegeAction[] {
						PrivilegeAction.changeCustomData,
						PrivilegeAction.changePassword,
						PrivilegeAction.createRole,
						PrivilegeAction.createUser,
						PrivilegeAction.dropRole,
						PrivilegeAction.dropUser,
						PrivilegeAction.grantRole,
						PrivilegeAction.lockAccounts,
						PrivilegeAction.revokeRole,
						PrivilegeAction.unlockAccounts,
						PrivilegeAction.viewRole,
						PrivilegeAction.viewUser
					}),
				new Privilege(
					new PrivilegeResource("", SystemCollection.USERS.getName()),
					new PrivilegeAction[] {
						PrivilegeAction.find,
						PrivilegeAction.insert,
						PrivilegeAction.remove,
						PrivilegeAction.update
					}),
				new Privilege(
					new PrivilegeResource("", SystemCollection.ROLES.getName()),
					new PrivilegeAction[] {
						PrivilegeAction.find,
						PrivilegeAction.insert,
						PrivilegeAction.remove,
						PrivilegeAction.update
					}),
				new Privilege(
					new PrivilegeResource(new BasicBSONObject("cluster", Boolean.TRUE)),
					new PrivilegeAction[] {
						PrivilegeAction.authSchemaUpgrade,
						PrivilegeAction.invalidateUserCache,
						PrivilegeAction.listDatabases
					})
		});
	}
}
