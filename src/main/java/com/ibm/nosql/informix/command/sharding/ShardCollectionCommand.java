/*
 * Shards the collection or relational table named in a shardCollection command. process() rejects
 * the request when sharding is off in the session options. Otherwise it validates the command
 * document, takes the namespace, shard key and expressions document from it, and ensures that a
 * non-relational collection exists. It then borrows a sysadmin database connection, passes
 * everything to InformixShardingUtils.shardCollection and refreshes the collection database's
 * connections. The finally block returns the sysadmin connection and unsets its session whatever
 * the outcome.
 */
package com.ibm.nosql.informix.command.sharding;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.client.InformixDBRelationalTable;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.ibm.nosql.informix.util.InformixShardingUtils;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.util.NamespaceUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShardCollectionCommand implements Command {

  private static final Logger logger = LoggerFactory.getLogger(ShardCollectionCommand.class);

  private static final String name = "shardCollection";

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean is(QueryRequest query) {
    String firstField = DocumentFieldHelper.getFirstField(query.getQuery());
    return name.equals(firstField);
  }

  @Override
  public boolean can(QueryRequest query) {
    // Authorization is checked against query.getNamespace(), the request namespace, while
    // process() shards the namespace taken from the command's value.
    return query.getDB().getDBAuthorization().can(query.getSession(),
        PrivilegeAction.enableSharding, query.getNamespace());
  }

  @Override
  public ResponseWrapper process(QueryRequest query) {
    ResponseBuilder responseBuilder = query.getSession().getResponseBuilder();
    Session session = query.getSession();
    SessionOptions options = session.getSessionOptions();
    // The check comes before any validation, so a disabled listener gives the same error whatever
    // the argument document holds.
    if (!options.isShardingEnabled()) {
      return ShardingCommandUtils.createShardingNotEnabledResponse(responseBuilder, name, logger);
    }
    DBObject arguments = query.getQuery();

    logger.debug(name + ": " + query.getQuery());

    InformixDB sysadminDb = null;
    Connection conn = null;

    try {
      // Format validation runs before any argument below is read or cast.
      InformixShardingUtils.validateShardCollectionCommandFormat(query.getQuery(), logger);

      // The command field's value is the full namespace; NamespaceUtils splits a value such as
      // db.coll into its database and collection names below.
      String namespace = arguments.get(name).toString();
      Object keyObj = arguments.get("key");
      Object expressions = arguments.get("expressions");
      // The key stays empty if the key document has no fields. For {a: 1, b: 1} iterated in that
      // order, the loop leaves key as "b".
      String key = "";

      // the last field of the key document is used as the shard key
      Map<String, Object> m = ((DBObject) keyObj).toMap();
      for (Map.Entry<String, Object> e : m.entrySet()) {
        key = e.getKey();
      }

      NamespaceUtils.validateNamespace(namespace);
      NamespaceUtils.validateCollection(NamespaceUtils.extractCollectionName(namespace));

      InformixDB collectionDB =
          InformixDB.ensureInformixDB(session.getDB(NamespaceUtils.extractDBName(namespace)));

      InformixDBCollection collection =
          collectionDB.getCollection(NamespaceUtils.extractCollectionName(namespace));

      // relational tables are sharded as they are; anything else must exist as a collection
      if (!(collection instanceof InformixDBRelationalTable)) {
        InformixCollectionUtils.ensureCollection(collectionDB, namespace, logger);
      }

      // sysadminDb is assigned before conn, so the finally block runs cleanup only once the sister
      // database exists. The connection is opened with the collection database's locale.
      sysadminDb = collectionDB.getSisterDB("sysadmin");
      conn = sysadminDb.getConnection(collectionDB.getLocale());

      InformixShardingUtils.shardCollection(conn, namespace, collection, key,
          (DBObject) expressions, session, options, logger);

      // refresh the connections once the collection is sharded.
      collectionDB.refreshConnections();

      responseBuilder.setFlags(8);
      BasicDBObject object = new BasicDBObject();
      // Success is reported as the single document {ok: 1.0}, with ok stored as a float.
      object.append("ok", (float) 1.0);
      responseBuilder.addObject(object);
    } catch (SQLException e) {
      SqlLogUtils.logSqlError(e, logger);
      responseBuilder.addError(e);
      return new ResponseWrapper(responseBuilder.get(), e);
    } finally {
      if (sysadminDb != null) {
        sysadminDb.returnConnection(conn);
        sysadminDb.unsetSession();
      }
    }

    return new ResponseWrapper(responseBuilder.get());
  }

  @Override
  public String getHelp() {
    return "enable sharding on a collection";
  }

  @Override
  public DBObject getInfo() {
    BasicDBObject info = new BasicDBObject();
    info.put("help", getHelp());
    info.put("adminOnly", Boolean.valueOf(false));
    return new BasicDBObject(getName(), info);
  }

}
