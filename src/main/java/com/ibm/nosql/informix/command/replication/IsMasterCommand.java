/*
 * Builds the isMaster reply, under either spelling, from the high-availability status of the
 * request's database. For an InformixDB it reports whether the server is writeable. Unless the
 * server is standalone, it adds the secondary flag, the primary, the hosts and empty passive and
 * arbiter lists, then the session's size limits. Any other kind of DB is simply reported as
 * master. Every reply carries the local time, both wire versions and ok. process sets flags on the
 * session's response builder before adding the document.
 */
package com.ibm.nosql.informix.command.replication;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.InformixHighAvailability;
import com.ibm.nosql.request.QueryRequest;

import java.util.Date;

public class IsMasterCommand
  implements Command
{
  private static final String name = "isMaster";
  private static final String oldname = "ismaster";

  public String getName()
  {
    return "isMaster";
  }

  public boolean is(QueryRequest request)
  {
    String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
    // Both the camel-case and the all-lowercase spelling are accepted, each compared exactly.
    return ("isMaster".equals(firstField)) || ("ismaster".equals(firstField));
  }

  public boolean can(QueryRequest queryRequest)
  {
    return true;
  }

  public ResponseWrapper process(QueryRequest request)
  {
    ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();

    // Flags are set on the shared builder before the document is added.
    responseBuilder.setFlags(8);

    responseBuilder.addObject(createIsMasterResponseDocument(request));

    return new ResponseWrapper(responseBuilder.get());
  }

  private static DBObject createIsMasterResponseDocument(QueryRequest request) {
    Session session = request.getSession();
    BasicDBObject doc = new BasicDBObject();

    DB db = request.getDB();

    if ((db instanceof InformixDB)) {
      InformixHighAvailability.Status status = InformixHighAvailability.getStatus(db);

      // The single writeable flag drives ismaster here and its inverse, secondary, below: a
      // writeable member answers ismaster true and secondary false, and a read-only one answers
      // the opposite.
      doc.append("ismaster", Boolean.valueOf(status.isWriteable()));

      if (status.getType() != InformixHighAvailability.Type.STANDALONE) {
        doc.append("secondary", Boolean.valueOf(!status.isWriteable()));
        doc.append("primary", status.getPrimary());
        doc.append("hosts", status.getHosts());
        // The passives and arbiters lists are empty arrays in every non-standalone reply.
        doc.append("passives", new Object[0]);
        doc.append("arbiters", new Object[0]);
      }
      doc.append("maxBsonObjectSize", Integer.valueOf(session.getMaxBsonObjectSize()));

      doc.append("maxMessageSizeBytes", Integer.valueOf(session.getMaxMessageSize()));

      // The "msg: isdbgrid" marker is added only in the InformixDB branch and only when sharding
      // is enabled.
      if (session.getSessionOptions().isShardingEnabled())
        doc.append("msg", "isdbgrid");
    }
    else
    {
      // A DB that is not an InformixDB skips the status lookup and gets no size limits.
      doc.append("ismaster", Boolean.valueOf(true));
    }
    doc.append("localTime", new Date());
    // Both the maximum and the minimum wire version take the same major number of the configured
    // API version, so the advertised range is one value; a major of 2 gives min 2 and max 2.
    doc.append("maxWireVersion", Integer.valueOf(session.getSessionOptions().getMongoAPIVersion().getMajor()));

    doc.append("minWireVersion", Integer.valueOf(session.getSessionOptions().getMongoAPIVersion().getMajor()));

    doc.append("ok", Float.valueOf(1.0F));

    return doc;
  }

  public String getHelp()
  {
    return "returns replication-related information";
  }

  public DBObject getInfo() {
    BasicDBObject info = new BasicDBObject();
    info.put("help", getHelp());
    info.put("adminOnly", Boolean.valueOf(false));

    return new BasicDBObject("isMaster", info);
  }
}
