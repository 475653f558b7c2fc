/*
 * Derives collection descriptors from the collection name alone, with no database connection.
 */
package com.ibm.nosql.informix.util;

import com.ibm.nosql.client.ICollectionDescriptorFactory;
import com.ibm.nosql.client.SessionOptions;

import java.sql.Connection;

import org.slf4j.Logger;

public class StaticCollectionDescriptorFactory implements ICollectionDescriptorFactory {

  @Override
  public boolean needsConnection() {
    return false;
  }

  @Override
  public CollectionDescriptor getCollectionDescriptor(Connection connection,
          String collnm,
          SessionOptions options,
          Logger logger)
  {
    // The table name is the collection name with every dot replaced by an underscore, so
    // system.users becomes system_users. The connection, options and logger are not used.
    return new CollectionDescriptor(collnm, collnm.replace('.','_'));
  }

}
