package com.ibm.nosql.security.mongo;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Role names are unique within a catalog, and the db does not count toward uniqueness. The
 * copy-on-write set lets readers iterate a snapshot while roles are registered or removed.
 */
public class DBRoleCatalog 
{
	private final CopyOnWriteArraySet<DBRole> mongoDbRoles = new CopyOnWriteArraySet<DBRole>();
	
	/**
	 * Every builtin role is bound to the same db. Registering two roles with one name here would
	 * throw from the constructor.
	 */
	public DBRoleCatalog(String db) 
	{
		registerMongoRoles(db);
		registerListenerRoles(db);
		registerInformixSpecificRoles(db);
	}

	/**
	 * Register any roles that are specific to Informix. There are none at present.
	 *
	 * @param db Database name
	 */
	private void registerInformixSpecificRoles(String db) {
	}

	/**
	 * Register any roles that have to do with the listener implementation itself, or
	 * are otherwise closely tied to it.
	 *
	 * @param db Database name
	 */
	private void registerListenerRoles(String db) {
		register(new SqlDBRole(db));
		register(new SqlAnyDatabaseDBRole(db));
	}

	/**
	 * Register all of the MongoDB builtin roles.
	 *
	 *	@param db - Database name
	 */
	private void registerMongoRoles(String db) {
		register(new ClusterAdminDBRole(db));
		register(new DbAdminAnyDatabaseDBRole(db));
		register(new DbAdminDBRole(db));
		register(new ReadAnyDatabaseDBRole(db));
		register(new ReadDBRole(db));
		register(new ReadWriteAnyDatabaseDBRole(db));
		register(new ReadWriteDBRole(db));
		register(new RootDBRole(db));
		register(new UserAdminAnyDatabaseDBRole(db));
		register(new UserAdminDBRole(db));
	}
	
	/**
	 * A duplicate name throws IllegalArgumentException and leaves the catalog unchanged.
	 */
	public final void register(DBRole role) {
		String name = role.getName();
		if (isMongoDBRoleNameRegistered(name))
		{
			// MessageFormat treats a single quote as an escape, so the doubled quotes print one
			// quote around the name.
			String message = MessageFormat.format("A MongoDB role with the name ''{0}'' is already registered", new Object[] { name });
			throw new IllegalArgumentException(message);
		}
		mongoDbRoles.add(role);
	}

	/**
	 * Returns null when no role has the given name.
	 */
	public DBRole unregister(String name) {
		Iterator<DBRole> iterator = mongoDbRoles.iterator();
		while (iterator.hasNext()) {
			DBRole role = iterator.next();
			if (role.getName().equals(name))
			{
				mongoDbRoles.remove(role);
				return role;
			}
		}
		return null;
	}
	
    public final boolean isMongoDBRoleNameRegistered(String name) 
    {
    	for (DBRole role : mongoDbRoles)
    		if (role.getName().equals(name))
    			return true;
    	return false;
    }
    
    /**
     * Returns null when the name is not registered.
     */
    public DBRole getRole(String name)
    {
    	for (DBRole role : mongoDbRoles)
    		if (role.getName().equals(name))
    			return role;
    	return null;
    }
    
    public DBRole[] getRoles()
    {
    	// A new array each call. Changing it does not change the catalog.
    	return mongoDbRoles.toArray(new DBRole[]{});
    }
}
