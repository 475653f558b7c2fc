package com.ibm.nosql.json.conpool;

import java.sql.SQLException;

/**
 *  An Owner is the parent of pooled connections. This interface
 *  allows the pooled resource to be given back to its Owner.
 */
public interface Owner
{
  /**
   *  Return a connection to the owner.
   *  @param con the connection being returned
   *  @param returnToPool
   *               true indicates that the connection is returned by its user
   *               false indicates that the connection is released by the owner itself
   *
   *  @throws SQLException Should anything catastrophic happen to disrupt the normal
   *  release of objects from the pool by its Owner.
   *
   */
  void release(PooledConnection con, boolean returnToPool) throws SQLException;
}
