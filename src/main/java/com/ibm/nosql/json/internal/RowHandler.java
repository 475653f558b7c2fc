/*
 * Callback that builds a ROW value from a ResultSet's current row.
 */
package com.ibm.nosql.json.internal;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RowHandler<ROW>
{
  public ROW handle(ResultSet rs, ROW row)
      throws SQLException;
}
