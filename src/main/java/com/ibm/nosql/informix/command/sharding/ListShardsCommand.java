/*
 * Returns the list of shard servers, read through a connection to the sysmaster sister database of
 * the request's database. process refuses when sharding is off. Otherwise it obtains the
 * connection and fetches the list with InformixShardingUtils.getShardList, then replies with
 * shards and ok after setting flags. Any exception becomes an error reply that also carries the
 * exception. The connection is returned and the sister's session unset in finally.
 */
package com.ibm.nosql.informix.command.sharding;

import com.ibm.nosql.client.BasicDBList;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.InformixShardingUtils;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListShardsCommand
  implements Command
{
  private static final Logger logger = LoggerFactory.getLogger(ListShardsCommand.class);
  private static final String name = "listShards";

  public String getName()
  {
    return "listShards";
  }

  public boolean is(QueryRequest request)
  {
    String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
    return "listShards".equals(firstField);
  }

  /**
   * Requires the listShards privilege for the request's namespace.
   */
  public boolean can(QueryRequest request) {
    return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.listShards, request.getNamespace());
  }

  public ResponseWrapper process(QueryRequest request)
  {
    ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();

    Session session = request.getSession();
    SessionOptions options = session.getSessionOptions();
    if (!options.isShardingEnabled()) {
      return ShardingCommandUtils.createShardingNotEnabledResponse(responseBuilder, "listShards", logger);
    }

    logger.debug("listShards");
    // This command reads from sysmaster rather than sysadmin, and opens its connection without
    // passing a locale.
    InformixDB sysmasterDb = null;
    Connection conn = null;
    try {
      // If ensureInformixDB or getSisterDB throws, sysmasterDb stays null and the finally block
      // skips cleanup.
      sysmasterDb = InformixDB.ensureInformixDB(request.getDB()).getSisterDB("sysmaster");
      conn = sysmasterDb.getConnection();
      BasicDBList shardList = InformixShardingUtils.getShardList(conn, logger);

      responseBuilder.setFlags(8);
      BasicDBObject object = new BasicDBObject();
      // The list returned by getShardList is placed under "shards" as it is.
      object.append("shards", shardList);
      object.append("ok", Float.valueOf(1.0F));
      responseBuilder.addObject(object);
    } catch (Exception e) {
      logger.debug("Unable to listShards", e);
      responseBuilder.addError(e);

      return new ResponseWrapper(responseBuilder.get(), e);
    } finally {
      // Runs on success and on error whenever the sister DB was obtained, even if getConnection
      // threw and conn is null.
      if (sysmasterDb != null) {
        sysmasterDb.returnConnection(conn);
        sysmasterDb.unsetSession();
      }
    }

    return new ResponseWrapper(responseBuilder.get());
  }

  public String getHelp()
  {
    return "return the list of shard servers";
  }

  public DBObject getInfo() {
    BasicDBObject info = new BasicDBObject();
    info.put("help", getHelp());
    info.put("adminOnly", Boolean.valueOf(false));

    return new BasicDBObject("listShards", info);
  }
}
