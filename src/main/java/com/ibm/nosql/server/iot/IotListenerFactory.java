/*
 * Plugs the IoT listener into the listener factory mechanism: reports the type key "iot" and
 * builds an IotListener from the given id and options.
 */
package com.ibm.nosql.server.iot;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.server.Listener;
import com.ibm.nosql.server.ListenerFactory;

/**
 * Constructs a new "native" iot listener
 */
public class IotListenerFactory implements ListenerFactory {
    private static final String type = "iot";

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Listener newListener(int listenerId, BaseOptions options) {
        return new IotListener(listenerId, options);
    }
}
