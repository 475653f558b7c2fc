/*
 * Holds the fixed data of one role (name, database, builtin flag, granted privileges and child
 * role names) and answers authorization checks by scanning the granted privileges. Subclasses pass
 * everything through the constructor and every field is final, so a role is not reassigned after
 * it is built. The inherited role and privilege arrays are always empty here and take no part in
 * permits.
 */
package com.ibm.nosql.security.mongo;

public abstract class AbstractDBRole implements DBRole {

    protected final String id;
    protected final String name;
    protected final String db;
    protected final boolean isBuiltin;
    protected final Privilege[] privileges;
    protected final String[] roles;
    protected final String[] inheritedRoles = new String[]{};
    protected final Privilege[] inheritedPrivileges = new Privilege[]{};
    
	protected AbstractDBRole(String name, String db, boolean isBuiltin, String[] roles, Privilege[] privileges) {
		if (name == null)
			throw new NullPointerException("name must not be null");
		this.name = name;
		if (db == null)
			throw new NullPointerException("db must not be null");
		this.db = db;
		// The id joins database and name with a dot, so db "test" and name "dbAdmin" give
		// "test.dbAdmin". Both were checked non-null above, so the id never contains the text
		// null.
		this.id = db + '.' + name;
		this.isBuiltin = isBuiltin;
		this.privileges = privileges;
		this.roles = roles;
	}
	
    /* (non-Javadoc)
	 * @see com.ibm.nosql.security.mongo.DBRole#getId()
	 */
    @Override
	public String getId() {
        return id;
    }

	/* (non-Javadoc)
	 * @see com.ibm.nosql.security.mongo.DBRole#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see com.ibm.nosql.security.mongo.DBRole#getDb()
	 */
	@Override
	public String getDb() {
		return db;
	}

	/* (non-Javadoc)
	 * @see com.ibm.nosql.security.mongo.DBRole#getPrivileges()
	 */
	@Override
	public Privilege[] getPrivileges() {
		return privileges;
	}

	/* (non-Javadoc)
	 * @see com.ibm.nosql.security.mongo.DBRole#getRoles()
	 */
	@Override
	public String[] getRoles() {
		return roles;
	}

	/* (non-Javadoc)
	 * @see com.ibm.nosql.security.mongo.DBRole#isBuiltin()
	 */
	@Override
	public boolean isBuiltin() {
		return isBuiltin;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.nosql.security.mongo.DBRole#getInheritedRoles()
	 */
	@Override
	public String[] getInheritedRoles() {
		return inheritedRoles;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.nosql.security.mongo.DBRole#getInheritedPrivileges()
	 */
	@Override
	public Privilege[] getInheritedPrivileges() {
		return inheritedPrivileges;
	}

	/* (non-Javadoc)
	 * @see com.ibm.nosql.security.mongo.DBRole#permits(com.ibm.nosql.security.mongo.PrivilegeAction, java.lang.String)
	 */
	@Override
	public boolean permits(PrivilegeAction action, String namespace) {
		// Grants on the first privilege that permits the pair and denies when none does, so an
		// empty privileges array denies everything. Inherited privileges and the names in roles
		// are not consulted.
		for (Privilege p : privileges)
			if (p.permits(action, namespace))
				return true;
		return false;
	}

}
