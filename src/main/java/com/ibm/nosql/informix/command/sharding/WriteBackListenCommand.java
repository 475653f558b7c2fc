/*
 * Recognizes a request whose first document field is writebacklisten. It admits callers holding
 * the internal privilege on the request namespace and answers through OperationValidation without
 * inspecting the rest of the document. getInfo() reports "unsupported" as help and marks the
 * command as not admin-only.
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

/**
 * Provides support for the writebacklisten command.
 *
 * <p>
 * This command is recognized, and returns an error saying the command is not supported.
 */
public class WriteBackListenCommand implements Command {
  private static final String name = "writebacklisten";


  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean is(QueryRequest query) {
    String firstField = DocumentFieldHelper.getFirstField(query.getQuery());
    // Comparing from the constant keeps a null first field from throwing; it simply does not
    // match.
    return name.equals(firstField);
  }

  @Override
  public boolean can(QueryRequest query) {
    return query.getDB().getDBAuthorization().can(query.getSession(), PrivilegeAction.internal,
        query.getNamespace());
  }

  @Override
  public ResponseWrapper process(QueryRequest query) {
    return OperationValidation.createUnsupportedCommandResponse(query);
  }

  @Override
  public String getHelp() {
    return "unsupported";
  }

  @Override
  public DBObject getInfo() {
    BasicDBObject info = new BasicDBObject();
    info.put("help", getHelp());
    info.put("adminOnly", Boolean.valueOf(false));
    // The descriptor is {writebacklisten: {help: "unsupported", adminOnly: false}}, nested under
    // the command name.
    return new BasicDBObject(getName(), info);
  }
}
