/*
 * Records who logged in to which database and the roles granted; the roles grow as they are added
 * and are read through getRoles and toString.
 */
package com.ibm.nosql.security;

import com.ibm.nosql.security.mongo.DBRole;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A user logged in to one database, with the roles the login grants. Shared by the sessions and
 * principals of the user, so the roles may be read while others are added.
 */
public class AuthenticationInfo {

	private final String dbName;
	private final String user;
	/**
	 * Copy-on-write: each add copies the list and iteration works on a snapshot, so readers never
	 * see a concurrent modification.
	 */
	private final List<DBRole> roles = new CopyOnWriteArrayList<DBRole>();

	public AuthenticationInfo(String dbName, String user) {
		this.dbName = dbName;
		this.user = user;
	}

	public String getDbName() {
		return dbName;
	}

	public String getUser() {
		return user;
	}

	/** The roles in the order they were added. */
	public Iterable<DBRole> getRoles() {
		// The live list is returned; as an Iterable it offers no way to add, and the copy-on-write
		// iterator rejects remove.
		return roles;
	}

	/**
	 * Adds a role once; a null role, as the catalog gives for an unknown role name, is ignored.
	 */
	public void addRole(DBRole role) {
		// Duplicates are found with contains, that is with DBRole.equals.
		if (role != null && !roles.contains(role)) {
			roles.add(role);
		}
	}

	public void addRoles(Collection<DBRole> newRoles) {
		for (DBRole role : newRoles) {
			addRole(role);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AuthenticationInfo [dbName=").append(dbName).append(", user=").append(user).append(", roles=[");
		boolean first = true;
		for (DBRole role : roles) {
			builder.append(first ? "" : ", ").append(role.getId());
			first = false;
		}
		return builder.append("]]").toString();
	}
}
