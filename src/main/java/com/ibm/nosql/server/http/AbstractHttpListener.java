package com.ibm.nosql.server.http;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ListenerOptions;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionManager;
import com.ibm.nosql.server.ListenerManager;
import com.ibm.nosql.server.ListenerUtils;
import com.ibm.nosql.server.ServerStatus;
import com.ibm.nosql.util.InternalClock;
import com.informix.json.Base64Codec;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Authenticator;
import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Loader;
import org.apache.catalina.Service;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.loader.WebappClassLoaderBase;
import org.apache.catalina.startup.Tomcat;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.tomcat.util.IntrospectionUtils;
import org.apache.tomcat.util.net.NioEndpoint;
import org.slf4j.Logger;

/**
 * Abstract implementation for an HTTP listener, built on an embedded Apache Tomcat.
 */
public abstract class AbstractHttpListener implements HttpListener
{
    /**
     * A ticket for this listener which helps to uniquely track it back to listener-specific information during logging
     * and debugging.
     */
    protected final int listenerId;
    /**
     * The options for this listener.
     */
    protected final ListenerOptions options;
    /**
     * The name of the cookie used to track sessions, followed by an equals sign.
     */
    protected final String cookieNamePlusEquals;
    /**
     * This listener's unique name.
     */
    protected final String name;
    /**
     * The main entry point into Apache Tomcat.
     */
    protected final Tomcat tomcat;
    /**
     * An {@link AtomicBoolean} which is used as both a locking device and a synchronized flag.
     */
    protected final AtomicBoolean active = new AtomicBoolean(true);
    /**
     * A thread whose purpose is to keep this listener alive. This thread is started from {@link #startListener()} and
     * released from {@link #stopListener()}. What it does as actual work is to acquire the monitor for the
     * {@link #active} object, and then wait on it until the flag is cleared and it is notified.
     */
    protected final Thread stayAliveThread;
    /**
     * An {@link ScheduledExecutorService} which is used to handle timeouts of idle HTTP sessions, and other periodic
     * activities.
     */
    protected final ScheduledExecutorService scheduleExecutor;
    /**
     * Whether sessions are closed (and forgotten) when they are returned to this listener.
     */
    private boolean closeSessionsOnReturn = false;
    /**
     * A single instance of {@link SecureRandom}, used to generate random numbers, in particular for use as HTTP cookie
     * numbers.
     */
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * A {@link Map} linking HTTP cookie IDs with WeakReferences to sessions.
     */
    protected final Map<String, WeakReference<Session>> sessions = new ConcurrentHashMap<String, WeakReference<Session>>();
    /**
     * The current server status, updated as client requests are received/closed and sessions are opened/closed.
     */
    protected final ServerStatus serverStatus = new ServerStatus();
    /**
     * The pathname of the directory where Tomcat's configuration, logs, and other support information can be maintained
     * (this is distinct from a "webapps" directory).
     */
    protected final String baseDir = System.getProperty("java.io.tmpdir");
    
    
    /**
     * The usual constructor, taking the "ticket" for this listener and a {@link ListenerOptions} object.
     * @param listenerId The ticket for this listener, which helps to uniquely track it back to listener-specific
     *        information during logging and debugging.
     * @param options The options for this listener.
     */
    protected AbstractHttpListener(int listenerId, ListenerOptions options)
    {
        super();

        this.listenerId = listenerId;
        this.options = options;
        // Prebuilt as "name=" so the Set-Cookie parser can find the value with one indexOf. For
        // cookie name "SID" this holds "SID=".
        this.cookieNamePlusEquals = options.getListenerHttpCookieName() + "=";
        // For listenerId 3 this gives "HttpListener-3", which also prefixes the stay-alive thread
        // name.
        this.name = HttpListener.class.getSimpleName() + "-" + listenerId;
        this.tomcat = new Tomcat();
        // Created here but started only in startListener; a Thread can be started once, so
        // startListener cannot be rerun on the same instance.
        this.stayAliveThread = new Thread(new StayAlive(), this.name + "-StayAlive");
        // One thread, so idle-session scans run one at a time and never overlap.
        this.scheduleExecutor = Executors.newScheduledThreadPool(1);
    }
    
    /**
     * Causes this thread to sit idly by, while waiting for the listener to be stopped.
     */
    public class StayAlive implements Runnable
    {
        @Override
        public void run()
        {
            synchronized (AbstractHttpListener.this.active)
            {
                // The flag is rechecked after every wake-up, so spurious wake-ups and interrupts
                // do not end the thread. Only clearing active and notifying does.
                while (AbstractHttpListener.this.active.get())
                {
                    try
                    {
                        AbstractHttpListener.this.active.wait();
                    }
                    catch (final InterruptedException ie)
                    {
                        // Swallow InterruptedException.
                    }
                }
            }
        }
    }

    /**
     * Bind remote socket information from the HTTP request to the session for logging.
     * @param session The session to bind to the HTTP remote socket information.
     * @param request The {@link HttpServletRequest} from the HTTP client.
     * @throws UnknownHostException
     */
    public static void bindSession(final Session session, final HttpServletRequest request) throws UnknownHostException
    {
        // Resolves the textual remote address through InetAddress; this is the source of the
        // declared UnknownHostException.
        session.setRemoteAddress(InetAddress.getByName(request.getRemoteAddr()));
        session.setRemotePort(request.getRemotePort());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startListener()
    {
        try
        {
            this.tomcat.setSilent(false);

            // Set up the base directory, and the port.
            this.tomcat.setBaseDir(this.baseDir);
            this.tomcat.setPort(this.options.getListenerPort());

            // Connectors and servlets must be in place before tomcat.start(), which binds the
            // ports and starts the contexts.
            setupConnectors();
            
            // Now, on to the servlet(s). Set them up.
            configureServlets();

            // Now, let's start the world...
            this.tomcat.start();

            // A thread scheduler for idle session timeouts...
            if (this.options.getListenerIdleTimeout() > 0)
            {
                // Scheduled only for a positive timeout; scheduleAtFixedRate rejects a period of
                // zero or less.
                startIdleSessionTimeoutThread();
            }

            // Get ready for HTTP requests...
            this.stayAliveThread.start();
        }

        catch (final Exception e)
        {
            // Failures are printed and rethrown unchecked. A failed start does not return normally
            // and leaves the stay-alive thread unstarted.
            e.printStackTrace();
            throw new IllegalStateException("The HTTP listener " + this.name + " failed to start", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean authenticate(final String dbName, final HttpServletRequest request, final HttpServletResponse response)
    {
        // Each missing or mismatched link in the host, context, authenticator, next-valve chain
        // yields false rather than an exception.
        try
        {
            // Find the context for the database, then its authenticator, then the authenticator in the next valve,
            // and let that one authenticate the request.
            final Host host = this.tomcat.getHost();
            if (host == null)
            {
                return false;
            }

            final Container container = host.findChild(dbName);
            if ((container == null) || !(container instanceof Context))
            {
                return false;
            }

            final Context context = (Context) container;
            final Authenticator authenticator = context.getAuthenticator();
            if ((authenticator == null) || !(authenticator instanceof Valve))
            {
                return false;
            }

            final Valve valve = (Valve) authenticator;

            final Valve nextValve = valve.getNext();
            if ((nextValve == null) || !(nextValve instanceof Authenticator))
            {
                return false;
            }

            // The cast needs Tomcat's own Request; any other HttpServletRequest throws
            // ClassCastException, which the catch turns into false.
            return ((Authenticator) nextValve).authenticate((Request) request, response);
        }
        catch (final Exception e)
        {
            return false;
        }
    }

    /**
     * Sets up the Tomcat {@link Connector}(s).
     */
    private void setupConnectors() throws UnknownHostException
    {
        // Let's throw one connector away, and set up a couple correctly...
        final Service tomcatService = this.tomcat.getService();
        // Tomcat's default connector is removed first so that only the connectors configured below
        // are bound.
        if (this.tomcat.getConnector() != null)
        {
            tomcatService.removeConnector(this.tomcat.getConnector());
        }

        if (this.options.isListenerSslEnabled())
        {
            // Set up the main connector for the proper port...
            final Connector httpsConnector = newConnector(tomcatService, this.options.getListenerPort(), true);
            tomcatService.addConnector(httpsConnector);

            // A redirect port of 0 means no plain-HTTP connector is added when SSL is on.
            if (this.options.getListenerHttpNonSslRedirectedPort() != 0)
            {
                // Set up another connector that redirects non-SSL connections to the main connector...
                final Connector httpConnector = newConnector(tomcatService, this.options.getListenerHttpNonSslRedirectedPort(), false);
                // Requests on the plain port that need a secure transport are redirected to the
                // SSL listener port.
                httpConnector.setRedirectPort(this.options.getListenerPort());
                tomcatService.addConnector(httpConnector);
            }
        }
        else
        {
            // Set up the main connector for non-SSL connections...
            final Connector httpConnector = newConnector(tomcatService, this.options.getListenerPort(), false);
            tomcatService.addConnector(httpConnector);
        }
    }

    /**
     * Sets up a new Tomcat {@link Connector}.
     * @param tomcatService The Apache Tomcat {@link Service} to which this {@link Connector} will be added.
     * @param port The port that this {@link Connector} will listen on.
     * @param secure A {@code boolean} flag indicating whether this {@link Connector} should handle client requests for
     *        secure (SSL) transactions.
     * @return The newly-constructed connector, which has yet to be added to the Tomcat instance.
     * @throws UnknownHostException (if the listener hostname lookup fails)
     */
    private Connector newConnector(final Service tomcatService, final int port, final boolean secure) throws UnknownHostException
    {
        final Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");

        // Set up the protocol handler to handle incoming connections...
        final Http11NioProtocol protocolHandler = (Http11NioProtocol) connector.getProtocolHandler();
        final NioEndpoint endpoint = protocolHandler.getEndpoint();
        endpoint.setUseSendfile(false);
        endpoint.setAddress(ListenerUtils.hostnameToInetAddress(this.options.getListenerHostName()));
        endpoint.setMaxThreads(this.options.getListenerPoolSizeMaximum());
        // Allows ten connections per worker thread; a pool maximum of 50 gives 500 connections.
        endpoint.setMaxConnections(this.options.getListenerPoolSizeMaximum() * 10);
        endpoint.setMinSpareThreads(this.options.getListenerPoolSizeCore());
        endpoint.setSoTimeout(this.options.getListenerSocketAcceptTimeout());
        endpoint.setBacklog(this.options.getListenerSocketBacklog());
        connector.setPort(port);
        connector.setService(tomcatService);
        connector.setSecure(secure);

        if (secure)
        {
            connector.setScheme("https");
            // The SSL settings below are applied by property name through IntrospectionUtils, so a
            // misspelled name is not caught at compile time.
            connector.setAttribute("SSLEnabled", true);
            IntrospectionUtils.setProperty(connector, "algorithm", getSSLAlgorithm());
            IntrospectionUtils.setProperty(connector, "ciphers", this.options.getListenerSslCiphers());
            IntrospectionUtils.setProperty(connector, "clientAuth", "false");
            IntrospectionUtils.setProperty(connector, "keystoreFile", this.options.getListenerSslKeyStoreFile());
            IntrospectionUtils.setProperty(connector, "keystorePass", this.options.getListenerSslKeyStorePassword());
            IntrospectionUtils.setProperty(connector, "keystoreType", this.options.getListenerSslKeyStoreType());
            IntrospectionUtils.setProperty(connector, "sslProtocol", this.options.getListenerSslProtocol());
        }
        return connector;
    }

    /**
     * Gets the SSL algorithm, using either the one defined in the options, or a default value when the options value
     * is an empty string.
     * @return The SSL algorithm to be used for connections on this listener.
     */
    private String getSSLAlgorithm()
    {
        String result = this.options.getListenerSslAlgorithm();

        // Only an empty string is replaced by the JVM default key-manager algorithm; null is
        // returned unchanged.
        if ((result != null) && (result.length() < 1))
        {
            result = KeyManagerFactory.getDefaultAlgorithm();
        }

        return result;
    }
    
    /**
     * Schedules a job on the {@link #scheduleExecutor} which times out idle HTTP server sessions.
     */
    private void startIdleSessionTimeoutThread()
    {
        // Calculate the interval at which to run the idle session timeout...
        int idleTimeout = this.options.getListenerIdleTimeout();
        // Above 10 ms the scan runs at half the timeout. With 60000 ms it runs every 30000 ms, so
        // an idle session is closed between 60 and about 90 seconds after its last use.
        if (idleTimeout > 10)
        {
            idleTimeout /= 2;
            this.scheduleExecutor.scheduleAtFixedRate(new IdleSessionTimeoutScanner(), idleTimeout, idleTimeout,
                    TimeUnit.MILLISECONDS);
        }
        else
        {
            // At 10 ms or less the scan period equals the timeout itself.
            this.scheduleExecutor.scheduleAtFixedRate(new IdleSessionTimeoutScanner(), idleTimeout, idleTimeout,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The job that closes sessions which have been idle longer than the configured timeout.
     */
    class IdleSessionTimeoutScanner implements Runnable
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            // Everything is caught because an exception escaping a scheduleAtFixedRate task
            // cancels all later runs.
            try
            {
                // Cache the current instant in time for speed...
                final int current = InternalClock.current().getSeconds();
                
                final Iterator<Map.Entry<String, WeakReference<Session>>> iterator = sessions.entrySet().iterator();
                while (iterator.hasNext())
                {
                    final Map.Entry<String, WeakReference<Session>> entry = iterator.next();
                    // Entries whose weak reference has been cleared are skipped here;
                    // getSessionWithCookie removes them when their cookie is next seen.
                    final Session session = entry.getValue().get();
                    if (session != null)
                    {
                        // The clock has one-second resolution, converted to milliseconds. Last use
                        // at 100 s and now 130 s gives 30000.
                        final int delta = (current - session.getLastUse().getSeconds()) * 1000;
                        if (delta > AbstractHttpListener.this.options.getListenerIdleTimeout())
                        {
                            getLogger().info("closing idle session {} (idle for {} milliseconds)", session.getId(), delta);
                            session.updateContext();
                            // Removed from the map before closing, so a concurrent request cannot
                            // look up a session that is being closed. ConcurrentHashMap iterators
                            // allow this removal while other threads use the map.
                            iterator.remove();
                            session.close();
                        }
                    }
                }
            }
            catch (final Exception e)
            {
               // Swallow up any exceptions...
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopListener()
    {
        try
        {
            // Clean up the ListenerManager (and make sure our clock gets stopped, too)...
            ListenerManager.removeListener(getListenerId());
            // The shared InternalClock is stopped only when no listener remains registered.
            if (ListenerManager.getListeners().size() == 0)
            {
                InternalClock.stop();
            }

            // Release the stayAlive thread...
            this.active.set(false);
            // Java 9 and later refuse Tomcat 8.0 the clearing of the serialization caches on stop.
            for (final Container child : this.tomcat.getHost().findChildren())
            {
                final Loader loader = ((Context) child).getLoader();
                if ((loader != null) && (loader.getClassLoader() instanceof WebappClassLoaderBase))
                {
                    ((WebappClassLoaderBase) loader.getClassLoader()).setClearReferencesObjectStreamClassCaches(false);
                }
            }
            // If tomcat.stop() throws, the notify, executor shutdown and uptime stop below are all
            // skipped.
            this.tomcat.stop();
            // Wake the stay-alive thread so it sees the cleared flag...
            synchronized (this.active)
            {
                // The flag is cleared before notifying, and notify happens under the same monitor
                // the waiter holds while checking, so the wake-up cannot be missed.
                this.active.notify();
            }

            // In case we accidentally left the idle session timeout thread running, stop it, too...
            this.scheduleExecutor.shutdown();

            // Finally, stop the uptime timer...
            this.serverStatus.uptime.stop();
        }
        catch (final LifecycleException e)
        {
            getLogger().error("An exception was thrown while shutting down the JSON REST listener", e);
        }
    }

    /**
     * Configures the Apache Tomcat servlets to be used with this connector.
     */
    protected abstract void configureServlets();

    /**
     * Configures the security subsystem to be used with the specified configuration, database, and realm.
     * @param context The Apache Tomcat context, for associating other configuration into, like servlets and roles.
     * @param dbName The name of the database to configure with.
     * @param realm The realm name to configure with.
     */
    protected abstract void configureSecurity(final Context context, final String dbName, final String realm);

    /**
     * Gets the cookie property key.
     * @return The cookie property key name.
     */
    protected abstract String getCookiePropertyKey();

    /**
     * Gets the SLF4J-style logger to use for this listener.
     * @return the SLF4J-style logger used for this listener.
     */
    protected abstract Logger getLogger();

    /**
     * {@inheritDoc}
     */
    @Override
    public ListenerOptions getListenerOptions()
    {
        return this.options;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Session getSessionForRequest(final HttpServletRequest request, final HttpServletResponse response) throws UnknownHostException
    {
        Session session = null;

        // First, try and get the session cookie from the request...
        Cookie cookie = getSessionCookie(request);
        // Lookup order: the request's cookie first, then a cookie already set on this response,
        // and only then a new session.
        session = getSessionWithCookie(cookie);

        // Next, try and get the session cookie from the current response...
        if (session == null)
        {
            // Covers a cookie issued earlier while handling this same exchange, so a second
            // session is not created for it.
            cookie = getSessionCookie(response);
            session = getSessionWithCookie(cookie);
        }

        // Next, if no existing cookie was found, then create a new session in response to this request...
        if (session == null)
        {
            cookie = newCookie();
            // The cookie is added before the session exists; it is sent to the client even if
            // createSession throws.
            response.addCookie(cookie);
            
            session = createSession();

            // Remember the new session, keyed by the cookie value, so later requests with this cookie find it.
            this.sessions.put(cookie.getValue(), new WeakReference<Session>(session));
            // The cookie value is also stored as a session property, so SessionManager can find
            // the session by cookie even after the weak reference is gone.
            session.setProperty(getCookiePropertyKey(), cookie.getValue());
        }

        // Update the various diagnostic fields in Session and then get busy!
        bindSession(session, request);
        // Refreshing last use here keeps the idle scanner from closing a session that is being
        // served.
        session.updateLastUse();
        session.updateContext();
        return session;
    }

    /**
     * Gets the {@link Session} associated with the specified cookie, unless not present in which case returns {@code null}.
     * @param cookie The Cookie to attempt to find and return the Session for.
     * @return The Session for the specified Cookie, unless not present in which case returns {@code null}.
     */
    private Session getSessionWithCookie(final Cookie cookie)
    {
        Session session = null;

        if ((cookie != null) && this.sessions.containsKey(cookie.getValue()))
        {
            final WeakReference<Session> weakRef = this.sessions.get(cookie.getValue());
            session = weakRef.get();
            if (session == null)
            {
                // A cleared weak reference drops the entry; the SessionManager lookup below may
                // still recover the session.
                this.sessions.remove(cookie.getValue());
            }

            final Set<Session> results = SessionManager.getInstance().getSessionsWithProperty(getCookiePropertyKey(), cookie.getValue());
            if (results.isEmpty() == false)
            {
                // Only an exact single match replaces the weak-reference result; zero or several
                // matches leave it as it was.
                if (results.size() == 1)
                {
                    session = results.iterator().next();
                }
            }
        }

        // The session may have been closed by an earlier request or by the idle scanner. A closed
        // session is forgotten and treated as not found.
        if ((session != null) && session.isClosed())
        {
            // the session may have been closed in a previous request...
            this.sessions.remove(cookie.getValue());
            session = null;
        }

        return session;
    }

    /**
     * Creates a new HTTP session cookie, configured from the listener options.
     * @return A new HTTP session cookie.
     */
    private Cookie newCookie()
    {
        // Create a cookie to send back to the caller...
        final String cookieValue = createCookieValue();
        final Cookie cookie = new Cookie(this.options.getListenerHttpCookieName(), cookieValue);

        // Set the ancillary properties of the cookie...
        cookie.setHttpOnly(this.options.isListenerHttpCookieHttpOnly());
        cookie.setSecure(this.options.isListenerHttpCookieSecure());
        // Domain and path are set only when non-empty. The option getters must not return null
        // here.
        if (this.options.getListenerHttpCookieDomain().length() > 0)
        {
            cookie.setDomain(this.options.getListenerHttpCookieDomain());
        }
        if (this.options.getListenerHttpCookiePath().length() > 0)
        {
            cookie.setPath(this.options.getListenerHttpCookiePath());
        }
        
        return cookie;
    }
    
    /**
     * Creates a new HTTP session cookie value, using the {@link SecureRandom} number generator built into the JRE.
     * @return A new HTTP session cookie value.
     */
    private String createCookieValue()
    {
        // Display some diagnostic information about the security providers available...
        System.out.println(Arrays.toString(Security.getProviders()));
        
        // Generate a new cookie number for this stream...
        final byte[] cookieBytes = new byte[this.options.getListenerHttpCookieLength()];
        this.secureRandom.nextBytes(cookieBytes);
        final Base64Codec base64codec = new Base64Codec();
        String cookieValue = base64codec.encode(cookieBytes);
        // Base64 output is longer than its input, so truncation always fits. For 16 bytes the 24
        // encoded characters are cut to 16.
        cookieValue = cookieValue.substring(0, this.options.getListenerHttpCookieLength());
        
        return cookieValue;
    }
    
    /**
     * Gets the current HTTP session cookie from the specified request, or null if not found.
     * @param request The {@link HttpServletRequest} to get the current HTTP session cookie from.
     * @return The current HTTP session cookie, or null if not found.
     */
    private Cookie getSessionCookie(final HttpServletRequest request)
    {
        // Be very quick when no cookies have been specified...
        final Cookie[] cookies = request.getCookies();
        if ((cookies == null) || (cookies.length <= 0))
        {
            return null;
        }

        // Iterate over the cookies to look for a matching one...
        for (final Cookie cookie : cookies)
        {
            // The first cookie whose name matches exactly, case-sensitively, is used.
            if (cookie.getName().equals(this.options.getListenerHttpCookieName()))
            {
                return cookie;
            }
        }

        return null;
    }
    
    /**
     * Gets the current HTTP session cookie from the Set-Cookie header of the specified response, or null if not found.
     * @param response The {@link HttpServletResponse} to get the current HTTP session cookie from.
     * @return The current HTTP session cookie, or null if not found.
     */
    private Cookie getSessionCookie(final HttpServletResponse response)
    {
        final String header = response.getHeader("Set-Cookie");
        if ((header != null) && (header.length() > 0))
        {
            // Takes the text after "name=" up to the next ';'. For "SID=abc; Path=/" this yields
            // "abc".
            int beginIndex = header.indexOf(this.cookieNamePlusEquals);
            beginIndex += this.cookieNamePlusEquals.length();
            if (header.length() > beginIndex) {
                String cookie = header.substring(beginIndex);
                final int endIndex = cookie.indexOf(';');
                if (endIndex >= 0) {
                    cookie = cookie.substring(0, endIndex);
                }
                return new Cookie(this.options.getListenerHttpCookieName(), cookie);
            }
        }

        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void returnSession(final HttpServletRequest request, final Session session)
    {
        // Clean up on the session...
        session.unsetContext();

        // When set, the mapping keyed by the request's cookie is dropped and the session closed,
        // so the next request with that cookie gets a new session.
        if (this.closeSessionsOnReturn)
        {
            final Cookie sessionCookie = getSessionCookie(request);
            if (sessionCookie != null)
            {
                this.sessions.remove(sessionCookie.getValue());
            }
            session.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Session createSession()
    {
        final SessionManager sessionManager = SessionManager.getInstance();
        final Session session = sessionManager.newSession(this.options);
        // These properties tie a session back to the listener that created it.
        session.setProperty("listener", this);
        session.setProperty("listenerId", this.listenerId);
        
        return session;
    }

    /**
     * Gets the current status of the server.
     * @return Status information about the server.
     */
    @Override
    public ServerStatus getServerStatus()
    {
        return this.serverStatus;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getListenerId()
    {
        return this.listenerId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getThreadName()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ThreadGroup getThreadGroup()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DBObject shutdownAndAwaitTermination(final int waitTime)
    {
        stopListener();
        return null;
    }
    
}
