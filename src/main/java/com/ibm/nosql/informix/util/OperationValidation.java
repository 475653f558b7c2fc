/*
 * Validates documents written to the users and indexes system collections and builds failure
 * replies for rejected operations. The validate methods check required fields and their types in a
 * fixed order and throw a NosqlException with a numeric code at the first failure. Most create
 * methods add an error message to the session's response builder, wrap the builder's output in a
 * ResponseWrapper, and also store a BasicExecutionResult holding a failed WriteResult on the
 * session. The unknown and unsupported command builders instead set response flags and add a
 * failure document.
 */
package com.ibm.nosql.informix.util;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.CommandResult;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.WriteResult;
import com.ibm.nosql.request.DeleteRequest;
import com.ibm.nosql.request.InsertRequest;
import com.ibm.nosql.request.NamespaceRequest;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.request.UpdateRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.server.BasicExecutionResult;
import com.ibm.nosql.util.NamespaceUtils;
import com.informix.json.JSONSerializer;
import com.informix.json.ObjectSerializer;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OperationValidation {

  private static final Logger logger =
          LoggerFactory.getLogger(OperationValidation.class);

  /**
   * Only static helpers are offered, so the private constructor keeps the class from being
   * instantiated.
   */
  private OperationValidation() {

  }

  /**
   * Checks run in order: user must be present and a String (code 14051 either way), then pwd or
   * userSource must exist, then whichever is present must be a String, with pwd taking precedence.
   * For example {user:'a', pwd:'x', userSource:5} passes, because userSource is not examined once
   * pwd exists.
   */
  public static void validateSystemUsersDocument(DBObject doc) {
    if(!doc.containsField("user")) {
      throw new NosqlException(14051, "system.users entry needs 'user' field " +
              "to be a string");
    }
    // A null value also fails instanceof, so {user: null} gets the same error as a missing user
    // field.
    if (!(doc.get("user") instanceof String)) {
      throw new NosqlException(14051, "system.users entry needs 'user' field " +
              "to be a string");
    }

    if(!doc.containsField("pwd") && !doc.containsField("userSource")) {
      throw new NosqlException(2, "system.users entry must have either a " +
              "'pwd' field or a 'userSource' field, but not both");
    }

    if(doc.containsField("pwd")) {
      if(!(doc.get("pwd") instanceof String)) {
        throw new NosqlException(14052, "system.users entry needs 'pwd' field " +
                "to be a string");
      }
    }
    else if(doc.containsField("userSource")) {
      if(!(doc.get("userSource") instanceof String)) {
        throw new NosqlException(2, "system.users entry needs 'userSource' field " +
                "to be a non-empty string, if present");
      }
    }
  }

  /**
   * Requires ns to be a String from which a collection name can be extracted, then requires name
   * and key fields. Only the presence of name and key is checked, not their types or contents.
   */
  public static void validateSystemIndexesDocument(DBObject doc) {
    if(!doc.containsField("ns")) {
      throw new NosqlException(10096, "invalid ns to index");
    }
    if(!(doc.get("ns") instanceof String)) {
      throw new NosqlException(10096, "invalid ns to index");
    }
    String ns = (String) doc.get("ns");
    // Any exception from the extraction becomes code 10096, so every kind of bad namespace reports
    // the same code.
    try {
      NamespaceUtils.extractCollectionName(ns);
    }
    catch(Exception e) {
      throw new NosqlException(10096, MessageFormat.format("invalid ns to " +
              "index", ns));
    }

    if(!doc.containsField("name")) {
      throw new NosqlException(1, "no index name specified");
    }
    if(!doc.containsField("key")) {
      throw new NosqlException(1, "bad add index attempt test.test key:{}");
    }
  }

  /**
   * Turns a NosqlException that has already been thrown into a failure reply, reusing its message
   * and code; n is 0 and ok is 0.0 to show nothing was written.
   */
  public static final ResponseWrapper createCannotFrom(NamespaceRequest request, NosqlException e) {
    Session session = request.getSession();
    session.getResponseBuilder().addErrorMessage(null, e.getMessage(), null, e.getCode());

    // The wrapper takes the builder's output only after the error message has been added, so these
    // two calls must stay in this order.
    ResponseWrapper wrapper = new ResponseWrapper(session.getResponseBuilder().get());
    CommandResult commandResult = new CommandResult(session.getAddress());
    commandResult.append("err", e.getMessage());
    commandResult.append("code", e.getCode());
    commandResult.append("n", 0);
    // Casting 0.0f to double stores ok as a double 0.0 rather than a float.
    commandResult.append("ok", (double) 0.0f);

    // The execution result pairs the failed CommandResult with the session's write concern and the
    // same code, and it is stored on the session alongside the reply that is returned.
    BasicExecutionResult executionResult = new BasicExecutionResult(new WriteResult(commandResult, session.getWriteConcern()), e.getCode());
    session.setExecutionResult(executionResult);

    return wrapper;

  }

  /**
   * Builds the same failed-reply shape with a fixed code of -1 and the username inserted into the
   * message.
   */
  public static final ResponseWrapper createUserAlreadyExists(Session session, String username) {
    String err = MessageFormat.format("User already exists with username {0}", username);
    int code = -1;
    session.getResponseBuilder().addErrorMessage(null, err, null, -1);

    ResponseWrapper wrapper = new ResponseWrapper(session.getResponseBuilder().get());
    CommandResult commandResult = new CommandResult(session.getAddress());
    commandResult.append("err", err);
    commandResult.append("code", -1);
    commandResult.append("n", 0);
    commandResult.append("ok", (double) 0.0f);

    BasicExecutionResult executionResult = new BasicExecutionResult(new WriteResult(commandResult, session.getWriteConcern()), -1);
    session.setExecutionResult(executionResult);

    return wrapper;

  }

  /**
   * Picks the message and code from the target collection. system.indexes inspects the first
   * document's ns and name, system.namespaces always gives 16459, and any other collection gives
   * 16544. Example: inserting {ns:'db.c'} with no name into db.system.indexes yields 'no index
   * name specified' with code 12523.
   */
  public static final ResponseWrapper createNotAuthorizedForInsert(InsertRequest request) {
    int code;
    String err;
    Session session = request.getSession();

    String collection = NamespaceUtils.extractCollectionName(request.getNamespace());
    if (SystemCollection.INDEXES.getName().equals(collection)) {
      // Only the first document is examined, so the request must carry at least one document.
      Object tmp = request.getDocuments().get(0).get("ns");
      // A null ns also fails instanceof, so a missing ns and a non-string ns both give 10096.
      if (tmp == null || !(tmp instanceof String)) {
        err = "invalid ns to index";
        code = 10096;
        String ns = "";
      } else {
        String ns = (String) tmp;
        if (!request.getDocuments().get(0).containsField("name")) {
          err = "no index name specified";
          code = 12523;
        } else {
          err = "invalid ns to index";
          code = 10096;
        }
      }
    } else if (SystemCollection.NAMESPACES.getName().equals(collection)) {
      // The authorization result only chooses the message form: the database name with
      // system.namespaces appended, or the full request namespace.
      boolean roboAuth = request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.insert, request.getNamespace());
      if (roboAuth) {
        // In MessageFormat two single quotes produce one literal quote, so for
        // db.system.namespaces this reads attempt to insert in system namespace
        // 'db.system.namespaces'.
        err = MessageFormat.format("attempt to insert in system namespace ''{0}.system.namespaces''", NamespaceUtils.extractDBName(request.getNamespace()));
        code = 16459;
      } else {
        err = MessageFormat.format("attempt to insert in system namespace ''{0}''", request.getNamespace());
        code = 16459;
      }
    } else {
      err = MessageFormat.format("not authorized for insert on {0}", request.getNamespace());
      code = 16544;
    }
    session.getResponseBuilder().addErrorMessage(null, err, null, code);

    ResponseWrapper wrapper = new ResponseWrapper(session.getResponseBuilder().get());

    CommandResult commandResult = new CommandResult(session.getAddress());
    commandResult.append("err", err);
    commandResult.append("code", code);
    commandResult.append("n", 0);
    commandResult.append("ok", (double) 0.0f);

    BasicExecutionResult executionResult = new BasicExecutionResult(new WriteResult(commandResult, session.getWriteConcern()), code);
    session.setExecutionResult(executionResult);

    return wrapper;

  }

  /**
   * Deletes on any namespace that NamespaceUtils treats as a system namespace get 12050; all other
   * namespaces get 16542 with the namespace in the message.
   */
  public static final ResponseWrapper createNotAuthorizedForDelete(DeleteRequest request) {
    int code;
    String err;
    Session session = request.getSession();

    String ns = request.getNamespace();
    if (NamespaceUtils.isSystemNamespace(ns)) {
      err = "cannot delete from system namespace";
      code = 12050;
    } else {
      err = MessageFormat.format("not authorized to remove from {0}", request.getNamespace());
      code = 16542;
    }

    session.getResponseBuilder().addErrorMessage(null, err, null, code);
    ResponseWrapper wrapper = new ResponseWrapper(session.getResponseBuilder().get());


    CommandResult commandResult = new CommandResult(session.getAddress());
    commandResult.append("err", err);
    commandResult.append("code", code);
    commandResult.append("n", 0);
    commandResult.append("ok", (double) 0.0f);

    BasicExecutionResult executionResult = new BasicExecutionResult(new WriteResult(commandResult, session.getWriteConcern()), code);
    session.setExecutionResult(executionResult);

    return wrapper;

  }

  /**
   * A namespace containing $ is checked first and gets 10155. Otherwise system namespaces get
   * 10156 with the query and update documents serialized into the message, and all other
   * namespaces get 13.
   */
  public static final ResponseWrapper createNotAuthorizedForUpdate(UpdateRequest request) {
    int code;
    String err;
    Session session = request.getSession();
    String ns = request.getNamespace();

    if (ns.contains("$")) {
      err = "cannot update reserved $ collection";
      code = 10155;
    } else {
      if (NamespaceUtils.isSystemNamespace(ns)) {
        // The non-strict serializer, with Java escape sequences escaped, renders the query and
        // update documents as JSON text for the message.
        ObjectSerializer os = new JSONSerializer.Builder()
                .strict(false)
                .escapeJavaEscapeSequences(true)
                .build();
        String queryJson = os.serialize(request.getQuery());
        String updateJson = os.serialize(request.getObject());
        err = MessageFormat.format("cannot update system collection: {0} q: {1} u: {2}", request.getNamespace(), queryJson, updateJson);
        code = 10156;
      } else {
        err = MessageFormat.format("not authorized for update on {0}", request.getNamespace());
        code = 13;
      }
    }
    session.getResponseBuilder().addErrorMessage(null, err, null, code);
    ResponseWrapper wrapper = new ResponseWrapper(session.getResponseBuilder().get());


    CommandResult commandResult = new CommandResult(session.getAddress());
    commandResult.append("err", err);
    commandResult.append("code", code);
    commandResult.append("n", 0);
    commandResult.append("ok", (double) 0.0f);

    BasicExecutionResult executionResult = new BasicExecutionResult(new WriteResult(commandResult, session.getWriteConcern()), code);
    session.setExecutionResult(executionResult);

    return wrapper;

  }

  /**
   * Uses the fixed code 16548 in all three places: the message, the CommandResult and the
   * execution result.
   */
  public static final ResponseWrapper createNotAuthorizedToCreateIndex(InsertRequest request) {

    Session session = request.getSession();
    String err = MessageFormat.format("not authorized to create index on {0}", request.getNamespace());
    session.getResponseBuilder().addErrorMessage(null, err, null, 16548);
    ResponseWrapper wrapper = new ResponseWrapper(session.getResponseBuilder().get());


    CommandResult commandResult = new CommandResult(session.getAddress());
    commandResult.append("err", err);
    commandResult.append("code", 16548);
    commandResult.append("n", 0);
    commandResult.append("ok", (double) 0.0f);

    BasicExecutionResult executionResult = new BasicExecutionResult(new WriteResult(commandResult, session.getWriteConcern()), 16548);
    session.setExecutionResult(executionResult);

    return wrapper;

  }

  /**
   * Unlike the write variants, this CommandResult has no n field; the code is 16550.
   */
  public static final ResponseWrapper createNotAuthorizedForQuery(QueryRequest request) {

    Session session = request.getSession();
    String err = MessageFormat.format("not authorized for query on {0}", request.getNamespace());
    session.getResponseBuilder().addErrorMessage(null, err, null, 16550);
    ResponseWrapper wrapper = new ResponseWrapper(session.getResponseBuilder().get());

    CommandResult commandResult = new CommandResult(session.getAddress());
    commandResult.append("err", err);
    commandResult.append("code", 16550);
    commandResult.append("ok", (double) 0.0f);

    BasicExecutionResult executionResult = new BasicExecutionResult(new WriteResult(commandResult, session.getWriteConcern()), 16550);
    session.setExecutionResult(executionResult);

    return wrapper;

  }

  /**
   * Only adds an error message with code 16550 and returns the builder output; no execution result
   * is stored on the session.
   */
  public static final ResponseWrapper createUnauthorizedCommandResponse(NamespaceRequest request) {
    request.getSession().getResponseBuilder().addErrorMessage("unauthorized", null, 16550);
    return new ResponseWrapper(request.getSession().getResponseBuilder().get());
  }

  /**
   * Builds a failure document instead of an error message. err joins the query text, the namespace
   * (the text null when it is absent) and the query again; bad cmd holds the query object, code is
   * null and ok is the Float 0. The flags are set to 8 before the document is added.
   */
  public static final ResponseWrapper createUnknownCommandResponse(QueryRequest queryRequest) {
    BasicDBObject object = new BasicDBObject();
    String message = MessageFormat.format("no such command: {0}", queryRequest.getQuery().toString());
    logger.debug(message);
    StringBuilder error = new StringBuilder();
    error.append(message);
    String collectionName = null;
    if (queryRequest.getNamespace() != null) {
      collectionName = queryRequest.getNamespace();
    } else {
      collectionName = "null";
    }
    error.append(MessageFormat.format(" collection: {0} , ", collectionName));
    error.append(MessageFormat.format(" query: {0}", queryRequest.getQuery()));
    object.append("err", error.toString());
    object.append("bad cmd", queryRequest.getQuery());
    object.append("code", null);
    object.append("ok", Float.valueOf(0));

    queryRequest.getSession().getResponseBuilder().setFlags(8);
    queryRequest.getSession().getResponseBuilder().addObject(object);
    return new ResponseWrapper(queryRequest.getSession().getResponseBuilder().get());
  }

  /**
   * Builds the same document shape as the unknown-command reply, with unsupported command as the
   * message prefix and no debug logging.
   */
  public static final ResponseWrapper createUnsupportedCommandResponse(QueryRequest queryRequest) {
    BasicDBObject object = new BasicDBObject();
    StringBuilder error = new StringBuilder();
    error.append(MessageFormat.format("unsupported command: {0}", queryRequest.getQuery().toString()));
    String collectionName = null;
    if (queryRequest.getNamespace() != null) {
      collectionName = queryRequest.getNamespace();
    } else {
      collectionName = "null";
    }
    error.append(MessageFormat.format(" collection: {0} , ", collectionName));
    error.append(MessageFormat.format(" query: {0}", queryRequest.getQuery()));
    object.append("err", error.toString());
    object.append("bad cmd", queryRequest.getQuery());
    object.append("code", null);
    object.append("ok", Float.valueOf(0));

    queryRequest.getSession().getResponseBuilder().setFlags(8);
    queryRequest.getSession().getResponseBuilder().addObject(object);
    return new ResponseWrapper(queryRequest.getSession().getResponseBuilder().get());
  }
}
