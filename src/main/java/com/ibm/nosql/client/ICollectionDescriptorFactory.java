/*
 * Builds a CollectionDescriptor for a named collection; needsConnection reports whether callers
 * must supply a JDBC Connection.
 */
package com.ibm.nosql.client;

import com.ibm.nosql.informix.util.CollectionDescriptor;

import java.sql.Connection;

import org.slf4j.Logger;

public interface ICollectionDescriptorFactory
{
    public boolean needsConnection();

    public CollectionDescriptor getCollectionDescriptor(Connection connection, String name, SessionOptions options, Logger log);
}
