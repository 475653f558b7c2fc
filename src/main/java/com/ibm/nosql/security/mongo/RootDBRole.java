/*
 * Defines the root role: one privilege on the anyResource resource.
 */
package com.ibm.nosql.security.mongo;

import org.bson.BasicBSONObject;

/**
 * Grants every action on every resource. The local administrator gets this role.
 */
public class RootDBRole extends AbstractDBRole {
	public RootDBRole(final String db) {
		// Granting PrivilegeAction.values() means actions added to the enum are covered
		// automatically.
		super(
				"root",
				db,
				true,
				new String[0],
				new Privilege[] {
				new Privilege(
					new PrivilegeResource(new BasicBSONObject("anyResource", Boolean.TRUE)),
					PrivilegeAction.values())
		});
	}
}
