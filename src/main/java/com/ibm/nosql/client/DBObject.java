/*
 * A BSON object that can be flagged as partial and that re-declares hashCode and equals.
 */
package com.ibm.nosql.client;

import org.bson.BSONObject;

public interface DBObject extends BSONObject
{
    public void markAsPartialObject();

    public boolean isPartialObject();

    @Override
    public int hashCode();

    @Override
    public boolean equals(Object o);
}
