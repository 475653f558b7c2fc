package com.ibm.nosql.json.api;

/**
 * Abstract callback interface definition.
 * Called when new DBObjects are created.
 * create must return a new callback class inherited from DBCallback or one of its subclasses.
 */
public interface DBCallbackFactory {
    /**
     * Should return a new callback bound to the given collection.
     */
    public DBCallback create(DBCollection collection);
}
