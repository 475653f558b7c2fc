package com.ibm.nosql.informix.query;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;

import java.text.MessageFormat;

public class UnsupportedCommandScanner implements IDBObjectVisitor {

  // queries using any of these would result in an
  // Exception being thrown for unsupported commands

  private static String[] UNSUPPORTED_COMMANDS = {
      "$slice", "$explain", "$near", "$nearSphere", "$geoWithin", "$geoIntersects", "$where", "$regex"
  };

  /**
   * The match is exact and case-sensitive.
   */
  private boolean commandMatchesUnsupportedCommands(String key) {
    for (String cmd : UNSUPPORTED_COMMANDS) {
      if (cmd.equals(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only this object's own keys are checked. Nested documents are caught only when the visitor
   * reaches them too.
   */
  @Override
  public void visit(DBObject o, DBObject parent /* no use */) {
    // check every key of the object, whatever its value
    for (Object key : o.toMap().keySet()) {

      if (commandMatchesUnsupportedCommands(key.toString())) {
        throw new NosqlException(MessageFormat.format("Unsupported command: {0}", key));
      }

    }
  }

}
