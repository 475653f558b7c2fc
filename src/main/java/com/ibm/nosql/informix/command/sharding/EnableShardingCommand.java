/*
 * Accepts enableSharding without doing any database work. When the session options enable
 * sharding, it replies with ok 1.0 and sets flags on the session's response builder. When sharding
 * is off, it returns the shared not-enabled response instead. The privilege check in can applies
 * either way.
 */
package com.ibm.nosql.informix.command.sharding;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnableShardingCommand
  implements Command
{
  private static final Logger logger = LoggerFactory.getLogger(EnableShardingCommand.class);
  private static final String name = "enableSharding";

  public String getName()
  {
    return "enableSharding";
  }

  public boolean is(QueryRequest request)
  {
    String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
    return "enableSharding".equals(firstField);
  }

  public boolean can(QueryRequest request) {
    // The enableSharding privilege is still required for the namespace even though the command
    // changes nothing.
    return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.enableSharding, request.getNamespace());
  }

  public ResponseWrapper process(QueryRequest request)
  {
    ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
    Session session = request.getSession();
    SessionOptions options = session.getSessionOptions();
    if (!options.isShardingEnabled()) {
      // Returns before flags are set or any document is added.
      return ShardingCommandUtils.createShardingNotEnabledResponse(responseBuilder, "enableSharding", logger);
    }

    responseBuilder.setFlags(8);

    BasicDBObject object = new BasicDBObject();
    // The reply holds only ok; no value of the command document is read, so any database name
    // given is ignored.
    object.append("ok", Float.valueOf(1.0F));
    responseBuilder.addObject(object);

    return new ResponseWrapper(responseBuilder.get());
  }

  public String getHelp()
  {
    return "enable sharding on a specific database.  This operation is not required for Informix.";
  }

  public DBObject getInfo() {
    BasicDBObject info = new BasicDBObject();
    info.put("help", getHelp());
    info.put("adminOnly", Boolean.valueOf(false));

    return new BasicDBObject("enableSharding", info);
  }
}
