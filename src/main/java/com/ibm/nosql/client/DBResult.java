package com.ibm.nosql.client;

import java.util.Iterator;
import java.util.List;

/**
 * An Iterator over result documents that also exposes batch size, server address and cursor id.
 */
public interface DBResult extends Iterator<DBObject>
{

    /**
     * Returns the batch size
     */
    public int getBatchSize();

    /**
     * Returns the server address
     */
    public ServerAddress getServerAddress();

    /**
     * Sets the batch size
     * 
     * @param size number of records to batch
     */
    public void setBatchSize(int size);

    /**
     * Returns the number of times this iterator has been sent to server
     * 
     */
    public int numGetMores();

    /**
     * Returns the recorded sizes.
     * 
     */
    public List<Integer> getSizes();

    /**
     * Closes this result
     */
    public void close();

    /**
     * Check if this result has a finalizer method
     * 
     */
    boolean hasFinalizer();

    /**
     * Returns a cursors id.
     * 
     * @return a cursors id
     */
    public long getCursorId();

    /**
     * Direction-aware form of hasNext, offered alongside the no-argument Iterator method.
     */
    boolean hasNext(boolean forward);

}
