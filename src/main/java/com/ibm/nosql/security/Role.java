/*
 * Lists the built-in roles by their string ids. For each role it records whether ordinary
 * collections are covered, which system collections it reaches and which privilege actions it
 * grants. lookupById maps an id string back to its constant. Each "AnyDatabase" constant carries
 * the same collections and actions as its per-database counterpart, so within this enum only the
 * id tells them apart.
 */
package com.ibm.nosql.security;

import com.ibm.nosql.informix.util.SystemCollection;
import com.ibm.nosql.security.mongo.PrivilegeAction;

public enum Role {
    /**
     * This role has a false flag and empty collection and action arrays, so it grants nothing
     * through these fields.
     */
    CLUSTER_ADMIN("clusterAdmin", false, new SystemCollection[] {},
            new PrivilegeAction[] {}),
    DB_ADMIN("dbAdmin", false,
            new SystemCollection[] { SystemCollection.CURSORS, SystemCollection.INDEXES,
                    SystemCollection.NAMESPACES, SystemCollection.PROFILE, SystemCollection.REPLICATE },
            new PrivilegeAction[] {}),
    DB_ADMIN_ANY_DATABASE("dbAdminAnyDatabase", false,
            new SystemCollection[] { SystemCollection.CURSORS, SystemCollection.INDEXES,
                    SystemCollection.NAMESPACES, SystemCollection.PROFILE, SystemCollection.REPLICATE },
            new PrivilegeAction[] {}),
    /**
     * Only the read and readWrite families set the ordinary-collections flag and grant actions.
     * All four share the same system collections and the same four actions: collStats, dbHash,
     * find and killCursors.
     */
    READ("read", true,
            new SystemCollection[] { SystemCollection.INDEXES, SystemCollection.JOIN, SystemCollection.JS,
                    SystemCollection.NAMESPACES },
            new PrivilegeAction[] { PrivilegeAction.collStats, PrivilegeAction.dbHash, PrivilegeAction.find,
                    PrivilegeAction.killCursors }),
    READ_ANY_DATABASE("readAnyDatabase", true,
            new SystemCollection[] { SystemCollection.INDEXES, SystemCollection.JOIN, SystemCollection.JS,
                    SystemCollection.NAMESPACES },
            new PrivilegeAction[] { PrivilegeAction.collStats, PrivilegeAction.dbHash, PrivilegeAction.find,
                    PrivilegeAction.killCursors }),
    READ_WRITE("readWrite", true,
            new SystemCollection[] { SystemCollection.INDEXES, SystemCollection.JOIN, SystemCollection.JS,
                    SystemCollection.NAMESPACES },
            new PrivilegeAction[] { PrivilegeAction.collStats, PrivilegeAction.dbHash, PrivilegeAction.find,
                    PrivilegeAction.killCursors }),
    READ_WRITE_ANY_DATABASE("readWriteAnyDatabase", true,
            new SystemCollection[] { SystemCollection.INDEXES, SystemCollection.JOIN, SystemCollection.JS,
                    SystemCollection.NAMESPACES },
            new PrivilegeAction[] { PrivilegeAction.collStats, PrivilegeAction.dbHash, PrivilegeAction.find,
                    PrivilegeAction.killCursors }),
    SQL("sql", false, new SystemCollection[] { SystemCollection.SQL }, new PrivilegeAction[] {}),
    SQL_ANY_DATABASE("sqlAnyDatabase", false, new SystemCollection[] { SystemCollection.SQL }, new PrivilegeAction[] {}),
    TIMESERIES_ADMIN("timeseriesAdmin", false,
            new SystemCollection[] { SystemCollection.TIMESERIES_CALENDAR, SystemCollection.TIMESERIES_CALENDARPATTERN,
                    SystemCollection.TIMESERIES_CONTAINER, SystemCollection.TIMESERIES_ROWTYPE },
            new PrivilegeAction[] {}),
    TIMESERIES_ADMIN_ANY_DATABASE("timeseriesAdminAnyDatabase", false,
            new SystemCollection[] { SystemCollection.TIMESERIES_CALENDAR, SystemCollection.TIMESERIES_CALENDARPATTERN,
                    SystemCollection.TIMESERIES_CONTAINER, SystemCollection.TIMESERIES_ROWTYPE },
            new PrivilegeAction[] {}),
    USER_ADMIN("userAdmin", false, new SystemCollection[] { SystemCollection.ROLES, SystemCollection.USERS },
            new PrivilegeAction[] {}),
    USER_ADMIN_ANY_DATABASE("userAdminAnyDatabase", false,
            new SystemCollection[] { SystemCollection.ROLES, SystemCollection.USERS }, new PrivilegeAction[] {});

    private final String id;
    /**
     * True when the role reaches collections beyond the listed system ones; it is false for every
     * administrative, SQL and timeseries role.
     */
    private final boolean nonSystemCollections;
    /**
     * The constructor stores the arrays as passed, without copying; each constant builds its own
     * arrays, so no two roles share one.
     */
    private final SystemCollection[] systemCollections;
    private final PrivilegeAction[] actions;

    Role(String id, boolean nonSystemCollections, SystemCollection[] systemCollections, PrivilegeAction[] actions) {
        this.id = id;
        this.nonSystemCollections = nonSystemCollections;
        this.systemCollections = systemCollections;
        this.actions = actions;
    }

    public String id() {
        return id;
    }

    /**
     * Linear scan with an exact, case-sensitive match: "readWrite" returns READ_WRITE, while
     * "readwrite" or an unknown id returns null. A null id also yields null, since equals(null) is
     * false, so callers must handle null.
     */
    public static Role lookupById(String id) {
        for (Role role : Role.values()) {
            if (role.id().equals(id)) {
                return role;
            }
        }
        return null;
    }
}
