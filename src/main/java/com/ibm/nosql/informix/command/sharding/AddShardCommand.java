/*
 * Adds one or more servers as shards of the cluster. process refuses when sharding is off, then
 * validates the command format. It opens a connection to the sysadmin sister database using the
 * request database's locale and registers the servers through InformixShardingUtils.addShard. It
 * then extends the existing hashed sharding schemes to the returned nodes. On success the reply
 * holds ok and the added name or names; any exception becomes an error reply. Once the sister DB
 * has been obtained, its connection is returned and its session unset on every exit.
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

public class AddShardCommand
  implements Command
{
  private static final Logger logger = LoggerFactory.getLogger(AddShardCommand.class);
  private static final String name = "addShard";

  public String getName()
  {
    return "addShard";
  }

  public boolean is(QueryRequest request)
  {
    String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
    return "addShard".equals(firstField);
  }

  public boolean can(QueryRequest request) {
    // Requires the addShard privilege for the request's namespace under the database's
    // authorization rules.
    return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.addShard, request.getNamespace());
  }

  public ResponseWrapper process(QueryRequest request)
  {
    ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();

    Session session = request.getSession();
    SessionOptions options = session.getSessionOptions();
    if (!options.isShardingEnabled()) {
      // Returns before any logging or database work when sharding is disabled.
      return ShardingCommandUtils.createShardingNotEnabledResponse(responseBuilder, "addShard", logger);
    }

    logger.debug("addShard: " + request.getQuery().get("addShard"));
    Connection conn = null;
    // Records that the servers were already registered, so the catch block can log a partial
    // success apart from a failure that happened before any change.
    boolean nodesAdded = false;
    InformixDB sysadminDb = null;
    try {
      // Validation runs before a connection is taken, so a malformed command fails without
      // touching the sysadmin database.
      InformixShardingUtils.validateAddShardCommandFormat(request.getQuery(), logger);

      // A request DB that is not an InformixDB makes this cast throw; the catch block reports it
      // like any other error.
      InformixDB requestDb = (InformixDB)request.getDB();
      sysadminDb = requestDb.getSisterDB("sysadmin");
      conn = sysadminDb.getConnection(requestDb.getLocale());

      BasicDBList nodeList = InformixShardingUtils.addShard(conn, request.getQuery(), logger);
      nodesAdded = true;

      InformixShardingUtils.addNodesToHashedShards(conn, nodeList, logger);

      responseBuilder.setFlags(8);

      BasicDBObject object = new BasicDBObject();
      object.append("ok", Float.valueOf(1.0F));
      // One added node is reported as a single value, while several are reported as the whole
      // list; two servers give a name field holding a two-element list.
      if (nodeList.size() == 1)
        object.append("name", nodeList.get(0));
      else {
        object.append("name", nodeList);
      }
      responseBuilder.addObject(object);
    } catch (Exception e) {
      if (nodesAdded) {
        logger.debug("Error during addShard. Successfully added the server(s) to Enterprise Replication, but an error occured when modifying the existing hashed sharding schemes.", e);
      }
      else
      {
        logger.debug("Unable to addShard", e);
      }
      // The error goes into the response and the exception is also carried by the returned
      // wrapper.
      responseBuilder.addError(e);

      return new ResponseWrapper(responseBuilder.get(), e);
    } finally {
      // Cleanup runs whenever the sister DB was obtained, even if getConnection threw and conn is
      // still null.
      if (sysadminDb != null) {
        sysadminDb.returnConnection(conn);
        sysadminDb.unsetSession();
      }
    }

    return new ResponseWrapper(responseBuilder.get());
  }

  public String getHelp()
  {
    return "add a shard to a sharded cluster";
  }

  public DBObject getInfo() {
    BasicDBObject info = new BasicDBObject();
    info.put("help", getHelp());
    info.put("adminOnly", Boolean.valueOf(false));

    return new BasicDBObject("addShard", info);
  }
}
