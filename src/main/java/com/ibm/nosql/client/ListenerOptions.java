package com.ibm.nosql.client;

import com.ibm.nosql.server.OnException;

import java.util.List;

import javax.net.ServerSocketFactory;

/**
 * A set of options for the listener, covering such topics as determining the nature of the connections the listener makes, and the
 * configuration of the listener.
 */
public interface ListenerOptions extends SessionOptions
{
    /** Indicates whether this listener should use the compatible max bson object size as the session's max bson objects size. */
    boolean isCompatibleMaxBsonObjectSizeEnabled();

    /** The IP address on which to expose administrative functionality. */
    String getListenerAdminIpAddress();

    /** Indicates whether the thread pool that services admin requests is enabled. */
    boolean isListenerPoolAdminEnabled();

    /** The host name on which the listener runs. */
    String getListenerHostName();

    /** The time a session can idle before the listener closes the session. */
    int getListenerIdleTimeout();

    /** The size of the input buffer of the listener. */
    int getListenerInputBufferSize();

    /** Indicates whether the listener will register an mbean. */
    boolean isListenerMbeanEnabled();

    /** The behavior of the listener when an exception occurs. */
    OnException getListenerOnException();

    /** The size of the output buffer of the listener. */
    int getListenerOutputBufferSize();

    /** The keep alive time of threads in the thread pool. */
    int getListenerPoolKeepAliveTime();

    /** The queue size of the thread pool. */
    int getListenerPoolQueueSize();

    /** The number of threads held in the thread pool. */
    int getListenerPoolSizeCore();

    /** The maximum size of the thread pool. */
    int getListenerPoolSizeMaximum();

    /** The port on which the listener listens for incoming connections. */
    int getListenerPort();

    /** The accept timeout of the server socket. */
    int getListenerSocketAcceptTimeout();

    /** The maximum number of pending connections on a server socket. */
    int getListenerSocketBacklog();

    /** The timeout for socket reads. */
    int getListenerSocketReadTimeout();

    /** The listener type. */
    String getListenerType();

    /**
     * The algorithm used by SSL.
     * 
     * @return the ssl algorithm
     */
    String getListenerSslAlgorithm();

    /** The Ciphers to be used for SSL in the listener */
    String getListenerSslCiphers();

    /** Whether or not SSL is enabled for the listener */
    boolean isListenerSslEnabled();

    /** The http access control allow credentials field for the listener. */
    boolean getListenerHttpAccessControlAllowCredentials();

    /** The http access control allow headers field for the listener. */
    String getListenerHttpAccessControlAllowHeaders();

    /** The http access control allow methods field for the listener. */
    String getListenerHttpAccessControlAllowMethods();

    /** The http access control allow origin field for the listener. */
    String getListenerHttpAccessControlAllowOrigin();

    /** The http access control expose headers field for the listener. */
    String getListenerHttpAccessControlExposeHeaders();

    /** The http access control max age field for the listener. */
    int getListenerHttpAccessControlMaxAge();

    /** The headers to return when an http client is making a request. */
    String getListenerHttpHeaders();

    /** Retrieves the domain value for the http cookie. */
    String getListenerHttpCookieDomain();

    /** Determines whether the http cookie is HTTP only. */
    boolean isListenerHttpCookieHttpOnly();

    /** The length of the http cookie. */
    int getListenerHttpCookieLength();

    /** The name of the http cookie. */
    String getListenerHttpCookieName();

    /** Retrieves the path associated with the http cookie. */
    String getListenerHttpCookiePath();

    /** Whether or not the cookie is sent over SSL only. */
    boolean isListenerHttpCookieSecure();

    /** The port to which non-SSL http requests are redirected. */
    int getListenerHttpNonSslRedirectedPort();

    /**
     * Retrieves the value of the key store field.
     * 
     * @return the key store field
     */
    String getListenerSslKeyStoreFile();

    /**
     * Gets the key store password.
     * 
     * @return password
     */
    String getListenerSslKeyStorePassword();

    /**
     * Retrieves the value of the key store type field.
     * 
     * @return the keystore type
     */
    String getListenerSslKeyStoreType();

    /**
     * Retrieves the value of the protocol used.
     * 
     * @return the protocol
     */
    String getListenerSslProtocol();

    /**
     * Gets the configured bson object size.
     */
    int getMaxBsonObjectSize();

    /**
     * Gets the configured message size.
     */
    int getMaxMessageSize();

    /**
     * Gets the ServerSocketFactory used by the listener.
     * 
     * @return factory
     */
    ServerSocketFactory getServerSocketFactory();

    /**
     * Returns a list of all startup warnings.
     */
    List<String> getStartupWarnings();

    /**
     * Gets the time to wait for a server stop.
     * 
     * @return int
     */
    int getStopWait();
}
