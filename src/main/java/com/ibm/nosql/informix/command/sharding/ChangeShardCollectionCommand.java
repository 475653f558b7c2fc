/*
 * Redefines the expression-based sharding of one collection. After the sharding check and format
 * validation, it takes the namespace from the command field's value and validates both it and its
 * collection name. It resolves the target database through the session and calls ensureCollection
 * unless the target is a relational table. The change then runs over a sysadmin connection opened
 * with the target database's locale, after which the target database refreshes its connections.
 * The sysadmin connection is returned and its session unset in the finally block.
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
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.util.NamespaceUtils;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeShardCollectionCommand
  implements Command
{
  private static final Logger logger = LoggerFactory.getLogger(ChangeShardCollectionCommand.class);
  private static final String name = "changeShardCollection";

  public String getName()
  {
    return "changeShardCollection";
  }

  public boolean is(QueryRequest request)
  {
    String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
    return "changeShardCollection".equals(firstField);
  }

  public boolean can(QueryRequest request) {
    return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.changeShardCollection, request.getNamespace());
  }

  public ResponseWrapper process(QueryRequest request)
  {
    ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
    Session session = request.getSession();
    SessionOptions options = session.getSessionOptions();
    if (!options.isShardingEnabled()) {
      return ShardingCommandUtils.createShardingNotEnabledResponse(responseBuilder, "changeShardCollection", logger);
    }

    // This is the same document as request.getQuery(), which the validation and logging below read
    // directly.
    DBObject arguments = request.getQuery();
    logger.debug("changeShardCollection: " + request.getQuery());
    InformixDB sysadminDb = null;
    Connection conn = null;
    try {
      InformixShardingUtils.validateChangeShardCollectionCommandFormat(request.getQuery(), logger);

      // The command field's value is the namespace, converted with toString; NamespaceUtils splits
      // a value such as "db.coll" into its database and collection parts.
      String namespace = arguments.get("changeShardCollection").toString();
      // Read as a plain Object and cast to DBObject only when passed on below; a value of another
      // type makes that cast throw, and the catch block reports it.
      Object expressions = arguments.get("expressions");

      NamespaceUtils.validateNamespace(namespace);
      NamespaceUtils.validateCollection(NamespaceUtils.extractCollectionName(namespace));

      String dbName = NamespaceUtils.extractDBName(namespace);

      // The target database is looked up by name through the session, not taken from the request,
      // so it can differ from the database the command was sent to.
      InformixDB collectionDB = InformixDB.ensureInformixDB(session.getDB(dbName));
      InformixDBCollection collection = collectionDB.getCollection(NamespaceUtils.extractCollectionName(namespace));

      // ensureCollection is skipped for relational tables and called for every other collection
      // kind.
      if (!(collection instanceof InformixDBRelationalTable)) {
        InformixCollectionUtils.ensureCollection(collectionDB, namespace, logger);
      }

      // The sysadmin sister is obtained from the request's database, while the locale for its
      // connection comes from the target database.
      sysadminDb = InformixDB.ensureInformixDB(request.getDB().getSisterDB("sysadmin"));
      conn = sysadminDb.getConnection(collectionDB.getLocale());
      InformixShardingUtils.changeShardCollection(conn, namespace, (DBObject)expressions, session, options, logger);

      // Runs only after changeShardCollection returned without throwing.
      collectionDB.refreshConnections();

      responseBuilder.setFlags(8);

      BasicDBObject object = new BasicDBObject();
      object.append("ok", Float.valueOf(1.0F));
      responseBuilder.addObject(object);
    } catch (Exception e) {
      logger.debug("Unable to changeShardCollection", e);
      responseBuilder.addError(e);

      return new ResponseWrapper(responseBuilder.get(), e);
    } finally {
      // Cleanup runs only once the sysadmin DB was obtained; conn may still be null if
      // getConnection threw.
      if (sysadminDb != null) {
        sysadminDb.returnConnection(conn);
        sysadminDb.unsetSession();
      }
    }

    return new ResponseWrapper(responseBuilder.get());
  }

  public String getHelp()
  {
    return "change the shard definition for a collection that is sharded by expression";
  }

  public DBObject getInfo() {
    BasicDBObject info = new BasicDBObject();
    info.put("help", getHelp());
    info.put("adminOnly", Boolean.valueOf(false));

    return new BasicDBObject("changeShardCollection", info);
  }
}
