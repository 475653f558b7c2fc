/*
 * Host and port of a server. Every constructor passes straight to the driver's ServerAddress and
 * no state is added. The constructors that take a host name can throw UnknownHostException.
 */
package com.ibm.nosql.client;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host and port of a server; the default is localhost:27017.
 */
public class ServerAddress extends com.mongodb.ServerAddress {

    public ServerAddress() throws UnknownHostException {
        super();
    }

    public ServerAddress(final String host) throws UnknownHostException {
        super(host);
    }

    public ServerAddress(final String host, final int port) throws UnknownHostException {
        super(host, port);
    }

    public ServerAddress(final InetAddress address) {
        super(address);
    }

    public ServerAddress(final InetAddress address, final int port) {
        super(address, port);
    }
}
