/*
 * Creates listeners of the one type reported by getType.
 */
package com.ibm.nosql.server;

import com.ibm.nosql.client.BaseOptions;

public interface ListenerFactory {

    public String getType();

    public Listener newListener(int listenerId, BaseOptions options);

}
