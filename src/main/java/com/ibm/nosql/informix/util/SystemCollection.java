/*
 * Lists the known system collections with their collection names and backing table names, and
 * looks collections up by name. By default the table name is the collection name with dots changed
 * to underscores. Three timeseries entries give their table name explicitly instead. getDescriptor
 * pairs the cleaned namespace for a database with that table name.
 */
package com.ibm.nosql.informix.util;

import com.ibm.nosql.util.NamespaceUtils;

public enum SystemCollection {
    CURSORS("system.cursors"),
    INDEXES("system.indexes"),
    JOIN("system.join"),
    JS("system.js"),
    NAMESPACES("system.namespaces"),
    PROFILE("system.profile"),
    REPLICATE("system.replicate"),
    ROLES("system.roles"),
    SQL("system.sql"),
    TIMESERIES_CALENDAR("system.timeseries.calendar", "calendartable"),
    TIMESERIES_CALENDARPATTERN("system.timeseries.calendarPattern", "calendarpatterns"),
    TIMESERIES_CONTAINER("system.timeseries.container", "tscontainertable"),
    TIMESERIES_ROWTYPE("system.timeseries.rowType"),
    USERS("system.users");

    /**
     * Groups the four timeseries entries; three of them use explicit table names instead of the
     * underscore rule.
     */
    public static final SystemCollection[] TIMESERIES_COLLECTIONS = {
            TIMESERIES_CALENDAR, TIMESERIES_CALENDARPATTERN, TIMESERIES_CONTAINER,
            TIMESERIES_ROWTYPE
    };

    private final String name;
    private final String tableName;
    
    /**
     * Derives the table name from the collection name, so system.users maps to system_users.
     */
    SystemCollection(String collectionName) {
        this.name = collectionName; 
        this.tableName = name.replace('.', '_');        
    }
    
    SystemCollection(String collectionName, String tableName) {
        this.name = collectionName;
        this.tableName = tableName;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }
    
    public String getNamespace(String database) {
        return NamespaceUtils.cleanNamespace(database + "." + this.name);
    }
   
    public CollectionDescriptor getDescriptor(String dbName) {
        String namespace = getNamespace(dbName);
        CollectionDescriptor collection = new CollectionDescriptor(namespace, getTableName());
        return collection;
    }
    
    /**
     * Scans every constant with exact, case-sensitive matching and returns null when nothing
     * matches, including for a null argument.
     */
    public static final SystemCollection getSystemCollection(String collection) {
        for (SystemCollection item : SystemCollection.values()) {
            if(item.getName().equals(collection)) {
                return item;
            }
        }        
        return null;
    }

    public static final boolean isSystemCollection(String collection) {
        for (SystemCollection item : SystemCollection.values()) {
            if(item.getName().equals(collection)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reduces the namespace to a collection name with NamespaceUtils, then matches it against the
     * known names.
     */
    public static final boolean isNamespaceSystemCollection(String namespace) {
        String collection = NamespaceUtils.uncheckedFilterDatabase(namespace);
        return isSystemCollection(collection);
    }
}
