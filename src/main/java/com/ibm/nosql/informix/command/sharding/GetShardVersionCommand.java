/*
 * Recognizes getShardVersion, checks the matching privilege, and answers with the generic
 * unsupported-command response built by OperationValidation.
 */
package com.ibm.nosql.informix.command.sharding;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

public class GetShardVersionCommand
  implements Command
{
  private static final String name = "getShardVersion";

  public String getName()
  {
    return "getShardVersion";
  }

  public boolean is(QueryRequest request)
  {
    String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
    return "getShardVersion".equals(firstField);
  }

  public boolean can(QueryRequest request) {
    return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.getShardVersion, request.getNamespace());
  }

  public ResponseWrapper process(QueryRequest request)
  {
    // No sharding-enabled check is made, so the reply is the same whatever the session options
    // say.
    return OperationValidation.createUnsupportedCommandResponse(request);
  }

  public String getHelp()
  {
    return "unsupported";
  }

  public DBObject getInfo() {
    BasicDBObject info = new BasicDBObject();
    info.put("help", getHelp());
    info.put("adminOnly", Boolean.valueOf(false));

    return new BasicDBObject("getShardVersion", info);
  }
}
