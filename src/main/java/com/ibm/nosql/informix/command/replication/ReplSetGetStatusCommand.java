/*
 * Reports replica-set status derived from the Informix high-availability status of the request's
 * database. When sharding is enabled it refuses, answering as a mongos would with ok 0.0.
 * Otherwise it reads the status and either lists the members with this server's state, or replies
 * "not running with --replSet" when the server is not in an HA setup. A NosqlException from the
 * status lookup becomes an error document instead of propagating. Flags are set on the builder for
 * every outcome.
 */
package com.ibm.nosql.informix.command.replication;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.InformixHighAvailability;
import com.ibm.nosql.request.QueryRequest;

import java.text.MessageFormat;

public class ReplSetGetStatusCommand
  implements Command
{
  private static final String name = "replSetGetStatus";

  public String getName()
  {
    return "replSetGetStatus";
  }

  public boolean is(QueryRequest request)
  {
    String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
    return "replSetGetStatus".equals(firstField);
  }

  public boolean can(QueryRequest queryRequest)
  {
    return true;
  }

  public ResponseWrapper process(QueryRequest request) {
    Session session = request.getSession();
    BasicDBObject obj_out = new BasicDBObject();
    if (session.getSessionOptions().isShardingEnabled()) {
      obj_out.put("info", "mongos");
      obj_out.put("errmsg", "replSetGetStatus is not supported through mongos");
      obj_out.put("ok", Double.valueOf(0.0D));
    } else {
      try {
        InformixHighAvailability.Status status = InformixHighAvailability.getStatus(request.getDB());
        if (status.isHA()) {
          // The set name is always sent as an empty string.
          obj_out.put("set", "");
          obj_out.put("date", status.getDate());
          // myState is 1 when this server is writeable and 2 otherwise, so a read-only member
          // reports 2.
          obj_out.put("myState", Integer.valueOf(status.isWriteable() ? 1 : 2));
          obj_out.put("members", status.getMemberInfo());
          obj_out.put("ok", Double.valueOf(1.0D));
        } else {
          obj_out.put("errmsg", "not running with --replSet");
          obj_out.put("ok", Double.valueOf(0.0D));
        }
      } catch (NosqlException e) {
        // The exception's message is substituted into the template, giving "Cannot get replSet
        // status info: " followed by that message.
        obj_out.put("errmsg", MessageFormat.format("Cannot get replSet status info: {0}", new Object[] { e.getMessage() }));

        obj_out.put("ok", Double.valueOf(0.0D));
      }
    }

    // Reached on every branch, so error replies carry the same flags as successful ones.
    session.getResponseBuilder().setFlags(8);

    session.getResponseBuilder().addObject(obj_out);

    return new ResponseWrapper(session.getResponseBuilder().get());
  }

  public String getHelp()
  {
    return "returns replication status information";
  }

  public DBObject getInfo() {
    BasicDBObject info = new BasicDBObject();
    info.put("help", getHelp());
    info.put("adminOnly", Boolean.valueOf(false));

    return new BasicDBObject("replSetGetStatus", info);
  }
}
