package com.ibm.nosql.request;

import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBNamespace;

/**
 * Interface for a request that supplies a namespace.
 */
public interface NamespaceRequest extends Request {

    /**
     * Gets the full namespace for this request.
     * 
     * @return the full namespace for this request
     */
    public String getNamespace();

    /**
     * Gets the {@link DB} representing the namespace against which the request was run.
     * 
     * @return the DB
     */
    public DB getDB();

    /**
     * Gets the full namespace on which this request was run.
     * 
     * @return the full namespace for this request
     */
    public DBNamespace getDBNamespace();

    /**
     * Redeclaring these does not force implementations to override them, because Object's versions
     * still satisfy the interface.
     */
    public int hashCode();

    public boolean equals(Object obj);

}
