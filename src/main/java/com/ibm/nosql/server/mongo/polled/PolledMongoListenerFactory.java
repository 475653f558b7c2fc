/*
 * Registers the "mongo-polled" listener type and builds each listener by passing the id and
 * options to the package-private PolledMongoListener constructor.
 */
package com.ibm.nosql.server.mongo.polled;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.server.Listener;
import com.ibm.nosql.server.ListenerFactory;

/**
 * Factory used to create polled mongo listeners.
 */
public class PolledMongoListenerFactory implements ListenerFactory {

  private static final String type = "mongo-polled";

  public String getType() {
    return type;
  }

  /**
   * Each call builds a new listener with its own thread pools; its socket accept loop begins only
   * when startListener is called.
   */
  public Listener newListener(int listenerId, BaseOptions options) {
    return new PolledMongoListener(listenerId, options);
  }
}
