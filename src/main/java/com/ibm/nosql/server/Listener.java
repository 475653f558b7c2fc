/*
 * Declares what every listener offers: start, stop and bounded-wait shutdown, plus its status, id,
 * thread details and options.
 */
package com.ibm.nosql.server;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ListenerOptions;

/**
 * Interface to be implemented by all Listener implementations.
 *
 */
public interface Listener {

    ServerStatus getServerStatus();

    Integer getListenerId();

    String getThreadName();

    ThreadGroup getThreadGroup();

    void startListener();

    void stopListener();

    DBObject shutdownAndAwaitTermination(int waitSeconds);

    ListenerOptions getListenerOptions();
}
