/*
 * Read-only view of a role: its identity, builtin flag, directly granted and inherited roles and
 * privileges, and a check of whether an action on a namespace is allowed.
 */
package com.ibm.nosql.security.mongo;

public interface DBRole {

	public abstract String getId();

	public abstract String getName();

	public abstract String getDb();

	public abstract boolean isBuiltin();

	public abstract String[] getRoles();

	public abstract String[] getInheritedRoles();

	public abstract Privilege[] getPrivileges();

	public abstract Privilege[] getInheritedPrivileges();

	public abstract boolean permits(PrivilegeAction action, String namespace);

}
