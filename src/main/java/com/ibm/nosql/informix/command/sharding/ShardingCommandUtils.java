/*
 * Builds the shared error response that sharding commands return when the session options have
 * sharding disabled.
 */
package com.ibm.nosql.informix.command.sharding;

import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;

import java.text.MessageFormat;

import org.slf4j.Logger;

public final class ShardingCommandUtils {

  private ShardingCommandUtils() {}

  /**
   * The command name fills the message placeholder. The error is both added to the caller's
   * builder and attached to the returned wrapper.
   */
  static ResponseWrapper createShardingNotEnabledResponse(ResponseBuilder responseBuilder,
      String command, Logger logger) {
    String msg = MessageFormat.format(
        "Command not supported: {0}.  Sharding not enabled in the listener.", command);

    logger.debug(msg);

    Exception e = new NosqlException(msg);

    responseBuilder.addError(e);
    return new ResponseWrapper(responseBuilder.get(), e);
  }
}
