/*
 * Tracks open sessions in a map keyed by session id and distributes session events to them. The
 * map itself is the lock for every access, and the query methods return fresh sets so callers can
 * iterate without holding it. A session close event sent through sendSessionEvent removes that
 * session from the map before the remaining sessions are notified asynchronously. The removed
 * session is kept in a small recently-closed set for diagnostics. Adding the first session starts
 * the internal clock.
 */
package com.ibm.nosql.client;

import com.ibm.arcs.collections.set.FixedSizeSet;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPoolStatistics;
import com.ibm.nosql.jdbc.client.JdbcDB;
import com.ibm.nosql.request.DBManager;
import com.ibm.nosql.security.AuthenticationInfo;
import com.ibm.nosql.server.ServerStatus;
import com.ibm.nosql.util.InternalClock;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionManager {

	static final AtomicInteger SESSION_ID = new AtomicInteger(1);

	private static final Logger logger = LoggerFactory.getLogger(SessionManager.class);

	private static final boolean internalClockIdleAllowed = true;

	private static SessionManager instance = null;

	private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();

	/*
	 * Useful for tracking activity that occurred in sessions that have subsequently closed.
	 */
	private final Set<Session> recentlyClosedSessions = Collections
	        .synchronizedSet(new FixedSizeSet<Session>(20));

	SessionManager() {
	}

	/**
	 * Lazily creates the shared instance, locked on the class so concurrent first calls get the
	 * same object.
	 */
	public synchronized static SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	public Session newSession(SessionOptions sessionOptions) {
		Session session;
		synchronized (sessions) {
			session = new Session(this, sessionOptions);
			// An empty map means this is the first live session, so the internal clock is started
			// before the session is registered.
			if (sessions.size() == 0) {
				InternalClock.start(false);
			}
			sessions.put(session.getId(), session);
		}
		return session;
	}

	/**
	 * A copy of the sessions, so that callers may iterate while sessions open and close.
	 */
	public Collection<Session> getAllSessions() {
		// Copy taken under the lock, so later opens and closes do not affect it.
		synchronized (sessions) {
			return new HashSet<Session>(sessions.values());
		}
	}

	/**
	 * A session matches if any of its used databases has exactly this name; the set keeps it once
	 * even when several databases match.
	 */
	public Set<Session> getSessions(String dbName) {
		Set<Session> matches = new HashSet<Session>();
		synchronized (sessions) {
			for (Session session : sessions.values()) {
				Collection<DB> openDatabases = session.getUsedDatabases();
				for (DB db : openDatabases) {
					if (db.getName().equals(dbName)) {
						matches.add(session);
					}
				}
			}
		}
		return matches;
	}

	/**
	 * Returns a map from DB objects to the set of Session objects that have used the given DB. The
	 * map is ordered by database name.
	 * 
	 * @return a potentially empty map
	 */
	public Map<DB, Set<Session>> getDBSessions() {
		// Keys are compared with DBUtilities.DBNameComparator, so DB instances that it treats as
		// equal share one set of sessions.
		Map<DB, Set<Session>> results = new TreeMap<DB, Set<Session>>(new DBUtilities.DBNameComparator());
		synchronized (sessions) {
			for (Session session : sessions.values()) {
				Collection<DB> openDatabases = session.getUsedDatabases();
				for (DB db : openDatabases) {
					Set<Session> setOfSessions = results.get(db);
					if (setOfSessions == null) {
						setOfSessions = new HashSet<Session>();
						results.put(db, setOfSessions);
					}
					setOfSessions.add(session);
				}
			}
		}
		return results;
	}

	/**
	 * Matches only sessions authenticated on dbName whose user equals userName; sessions with no
	 * authentication info for that database are skipped.
	 */
	public Set<Session> getSessions(String dbName, String userName) {
		Set<Session> matches = new HashSet<Session>();
		synchronized (sessions) {
			for (Session session : sessions.values()) {
				AuthenticationInfo authInfo = session.getAuthenticationInfo(dbName);
				if ((authInfo != null) && (authInfo.getUser().equals(userName))) {
					matches.add(session);
				}
			}
		}
		return matches;
	}

	public Set<Session> getSessionsWithProperty(Object key, Object value) {
		Set<Session> matches = new HashSet<Session>();
		synchronized (sessions) {
			for (Session session : sessions.values()) {
				Object pValue = session.getProperty(key);
				// A session whose property is absent or null never matches, even when value is
				// null.
				if ((pValue != null) && pValue.equals(value)) {
					matches.add(session);
				}
			}
		}
		return matches;
	}

	/**
	 * Holding the lock keeps other threads from adding or removing sessions while each session is
	 * closed.
	 */
	public void closeAllSessions() {
		synchronized (sessions) {
			for (Session session : sessions.values()) {
				session.close();
			}
		}
	}

	public void closeAllSessionsNow() {
		synchronized (sessions) {
			for (Session session : sessions.values()) {
				session.closeNow();
			}
		}
	}

	/**
	 * Order matters. The before hook removes a closing session so it is not notified of its own
	 * close, then every remaining session gets the event asynchronously, then the after hook runs,
	 * all under the map lock.
	 */
	public void sendSessionEvent(SessionEvent event) {
		synchronized (sessions) {
			beforeEventHooks(event);
			for (Session session : sessions.values()) {
				session.handleSessionEventAsync(event);
			}
			afterEventHooks(event);
		}
	}

	public void sendSessionEvent(SessionEvent event, Session filter) {
		synchronized (sessions) {
			beforeEventHooks(event);
			for (Session session : sessions.values()) {
				// Sessions are compared by id, so the filter session is skipped even if it is a
				// different object with the same id.
				if (session.getId() != filter.getId()) {
					session.handleSessionEventAsync(event);
				}
			}
			afterEventHooks(event);
		}
	}

	/**
	 * The lock on the map is reentrant, and it is already held when this is called from
	 * sendSessionEvent.
	 */
	private void beforeEventHooks(SessionEvent event) {
		synchronized (sessions) {
			// Remove a session if necessary.
			if (SessionEventUtils.isSessionCloseEvent(event)) {
				Session session = sessions.get(event.getSessionId());
				if (session != null) {
					discardSession(event.getSessionId());
				}
			}
		}
	}

	/**
	 * Reads the map without taking its own lock, relying on the caller holding it. For a
	 * drop-database event, the session named by the event removes the target id from its DBManager
	 * cache. For a close event, each JdbcDB that still has open connections is logged as a
	 * warning.
	 */
	private void afterEventHooks(SessionEvent event) {
		Session session = sessions.get(event.getSessionId());
		if (SessionEventUtils.isSessionCloseEvent(event)) {
			if (session != null) {
				// Log a warning if there are active connections remaining after this session is
				// closed.
				for (DB db : session.getUsedDatabases()) {
					if (db instanceof JdbcDB && ((JdbcDB) db).hasOpenConnections()) {
						String message = MessageFormat
						        .format("active connections remain when closing database {0} from session {1}",
						                ((JdbcDB) db).getDatabaseName(), event.getSessionId());
						logger.warn(message);
					}
				}
			}
		} else if (SessionEventUtils.isDropDatabaseEvent(event)) {
			if (session != null) {
				DBManager dbManager = session.getDBManager();
				dbManager.removeDbFromCache(event.getTargetId());
			}
		}
	}

	/**
	 * Callers first check that the id is present. The removed session is kept in the
	 * recently-closed set, which was created with a size of 20.
	 */
	private void discardSession(int sessionId) {
		synchronized (sessions) {
			Session session = sessions.remove(sessionId);
			recentlyClosedSessions.add(session);
			if (sessions.size() == 0) {
			}
		}
	}

	/**
	 * Builds one ServerStatus from every live session's status, under the lock so the set of
	 * sessions cannot change meanwhile.
	 */
	public ServerStatus getServerStatus() {
		synchronized (sessions) {
			ServerStatus serverStatus = new ServerStatus();
			Iterator<Session> sessionsIt = sessions.values().iterator();
			while (sessionsIt.hasNext()) {
				Session session = sessionsIt.next();
				serverStatus.add(session.getSessionStatus());
			}
			return (serverStatus);
		}
	}

	/**
	 * Linear scan comparing each session's own id; returns null when none matches.
	 */
	public Session getSession(int id) {
		synchronized (sessions) {
			Iterator<Session> sessionsIt = sessions.values().iterator();
			while (sessionsIt.hasNext()) {
				Session session = sessionsIt.next();
				if (session.getId() == id) {
					return (session);
				}
			}
			return (null);
		}
	}

	/**
	 * Prints databases to standard error.
	 */
	public void printOpenDatabases() {
		synchronized (sessions) {
			System.err.println("active sessions");
			printOpenDatabases(sessions.values());
			System.err.println("recently closed sessions");
			printOpenDatabases(recentlyClosedSessions);
		}
	}

	/**
	 * Prints databases to standard error.
	 * 
	 * @param sessions
	 *            the sessions whose databases are printed
	 */
	public static void printOpenDatabases(Collection<Session> sessions) {
		// Each session gives one line such as "SessionID=  7 Databases={a(active=1, idle=0), b}".
		// Here %3d pads the id to three characters, and only JdbcDB entries carry pool counts. A
		// blank line ends the listing.
		for (Session session : sessions) {
			StringBuilder line = new StringBuilder();
			line.append(String.format("SessionID=%3d Databases={", session.getId()));
			boolean afterFirst = false;
			for (DB db : session.getUsedDatabases()) {
				if (afterFirst) {
					line.append(", ");
				}
				line.append(db.getName());
				if (db instanceof JdbcDB) {
					line.append("(");
					ConnectionPoolStatistics stats = ((JdbcDB) db).getConnectionPoolStatistics();
					line.append("active=");
					line.append(stats.getCurrentActiveConnectionCount());
					line.append(", idle=");
					line.append(stats.getCurrentIdleConnectionCount());
					line.append(")");
				}
				afterFirst = true;
			}
			line.append("}");
			System.err.println(line.toString());
		}
		System.err.println();
	}

}
