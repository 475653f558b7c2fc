/*
 * Handles a command document whose first field is setShardVersion. is() compares that first field
 * with the command name, can() requires the internal privilege on the request namespace, and
 * process() passes the request to OperationValidation without reading any arguments. getInfo()
 * wraps the help text and a false adminOnly flag in a document keyed by the command name.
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
 * Provides support for the setShardVersion command.
 *
 * <p>
 * This command is recognized, and returns an error saying the command is not supported.
 */
public class SetShardVersionCommand implements Command {
  private static final String name = "setShardVersion";

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean is(QueryRequest query) {
    String firstField = DocumentFieldHelper.getFirstField(query.getQuery());
    // equals is called on the constant, so a null first field gives false.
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
    // The result has the form {setShardVersion: {help: "unsupported", adminOnly: false}}.
    return new BasicDBObject(getName(), info);
  }
}
