/*
 * Answers the isdbgrid command with one reply document whose shape depends on whether the session
 * options enable sharding. With sharding on, the reply reports isdbgrid 1, the local host name and
 * ok 1.0. With sharding off, it is an unknown-command error with ok 0.0. No privilege is required,
 * because can returns true for every request. The document is appended to the session's response
 * builder, and the returned wrapper holds whatever the builder's get() yields.
 */
package com.ibm.nosql.informix.command.replication;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IsDbGridCommand
  implements Command
{
  static final String name = "isdbgrid";

  public String getName()
  {
    return "isdbgrid";
  }

  public boolean is(QueryRequest request)
  {
    // Matches only when the first field of the query document equals "isdbgrid" exactly, so any
    // other casing is not recognized.
    String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
    return "isdbgrid".equals(firstField);
  }

  public boolean can(QueryRequest queryRequest)
  {
    return true;
  }

  public ResponseWrapper process(QueryRequest request) {
    Session session = request.getSession();
    BasicDBObject obj_out = new BasicDBObject();
    if (session.getSessionOptions().isShardingEnabled()) {
      obj_out.put("isdbgrid", Integer.valueOf(1));
      obj_out.put("hostname", getListenerHostname());
      obj_out.put("ok", Double.valueOf(1.0D));
    } else {
      // With sharding off, the reply has the form of an unknown-command answer and echoes the
      // command back under "bad cmd" as {isdbgrid: 1}.
      obj_out.put("errmsg", "no such cmd: isdbgrid");
      BasicDBObject isdbgrid = new BasicDBObject();
      isdbgrid.put("isdbgrid", Integer.valueOf(1));
      obj_out.put("bad cmd", isdbgrid);
      obj_out.put("ok", Double.valueOf(0.0D));
    }

    // The builder belongs to the session, so addObject appends to what it already holds rather
    // than starting a fresh response.
    session.getResponseBuilder().addObject(obj_out);

    return new ResponseWrapper(session.getResponseBuilder().get());
  }

  /**
   * Returns the local machine's host name, or null when the lookup throws UnknownHostException; a
   * null is put into the "hostname" field as it is.
   */
  private static String getListenerHostname() {
    try {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e) {
    }
    return null;
  }

  public String getHelp()
  {
    return "returns grid information if the listener is behaving as mongos";
  }

  public DBObject getInfo() {
    BasicDBObject info = new BasicDBObject();
    info.put("help", getHelp());
    info.put("adminOnly", Boolean.valueOf(false));

    return new BasicDBObject("isdbgrid", info);
  }
}
