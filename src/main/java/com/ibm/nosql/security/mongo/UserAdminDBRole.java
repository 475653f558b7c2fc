/*
 * Defines the userAdmin role for one database as three privileges on resources of that database.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.nosql.informix.util.SystemCollection;

/**
 * Grants the user and role administration actions on the given database, and reading and
 * writing its system.users and system.roles.
 */
public class UserAdminDBRole extends AbstractDBRole {
	public UserAdminDBRole(final String db) {
		// Twelve administration actions on the resource with collection "", plus find, insert,
		// remove and update on system.users and system.roles; UserAdminAnyDatabaseDBRole repeats
		// these lists, so keep both in step when changing one.
		super(
				"userAdmin",
				db,
				true,
				new String[0],
				new Privilege[] {
				new Privilege(
					new PrivilegeResource(db, ""),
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
					new PrivilegeResource(db, SystemCollection.USERS.getName()),
					new PrivilegeAction[] {
						PrivilegeAction.find,
						PrivilegeAction.insert,
						PrivilegeAction.remove,
						PrivilegeAction.update
					}),
				new Privilege(
					new PrivilegeResource(db, SystemCollection.ROLES.getName()),
					new PrivilegeAction[] {
						PrivilegeAction.find,
						PrivilegeAction.insert,
						PrivilegeAction.remove,
						PrivilegeAction.update
					})
		});
	}
}
