/*
 * A database handle that can be shared across sessions, tying one session to each thread through a
 * per-instance ThreadLocal and keeping bound sessions in a concurrent set. The constructor binds
 * the template session to the constructing thread. getSession returns the thread's binding or
 * falls back to the session found by Session.getSession, throwing when neither exists. setSession
 * binds once per thread and rejects a session with a different id, while unsetSession, close and
 * closeNow remove the current thread's binding.
 */
package com.ibm.nosql.client;

import com.ibm.nosql.request.DBManager;
import com.ibm.nosql.request.RequestHandler;

import java.text.MessageFormat;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSharedDB extends AbstractDB implements DB,SharedDB {
    
    private static final Logger logger = LoggerFactory.getLogger(AbstractSharedDB.class);
    
    /**
     * Copy-on-write set, so threads can add and remove sessions while others iterate over a
     * snapshot.
     */
    protected final Set<Session> sessions = new CopyOnWriteArraySet<Session>();
    /**
     * Per instance, so each thread has its own binding for this database only.
     */
    protected final ThreadLocal<Session> threadLocalSession = new ThreadLocal<Session>();

    public AbstractSharedDB(String name, DBManager dbManager, RequestHandler requestHandler,
            Session templateSession) {
        super(name, dbManager, requestHandler, templateSession);
        // Runs after the base constructor and binds the template session to the thread doing the
        // construction.
        setSession(templateSession);
    }

    /**
     * Gets the session currently associated with this thread for this db.
     * 
     * @return Session the associated session
     */
    public Session getSession() {
        // The fallback session is cached in the ThreadLocal but not added to sessions, unlike a
        // binding made through setSession.
        Session session = threadLocalSession.get();
        if (session == null) {
            session = Session.getSession();
            threadLocalSession.set(session);
        }
        if (session != null) {
            return session;
        } else {
            String message = MessageFormat.format(
                    "A session is not associated with the current thread ({0}) accessing the SharedDB {1}",
                    Thread.currentThread().getName(), name);
            throw new NosqlException(message);    
        }
    }

    /**
     * Associate the provided session with this thread for this db.
     * 
     * @param session
     *            the session to associate with this db
     */
    public void setSession(Session session) {
        // Null is refused outright. Binding the same session id again is a no-op, and binding a
        // different id on a thread that already has one logs a warning and throws.
        if (session == null) {
            throw new NullPointerException(MessageFormat.format(
                    "DB {0} cannot be associated with a null session", name));
        }
        final Session tlSession = threadLocalSession.get();
        if (tlSession == null) {
            threadLocalSession.set(session);
            sessions.add(session);
            if (logger.isTraceEnabled()) {
                String message = MessageFormat.format("Associating session {0} with db {1}", 
                        session.getId(), name);
                logger.debug(message);
            }
        } else if (tlSession.getId() != session.getId()) {
            String message = MessageFormat.format("DB {0} is already associated with session {1} (attempting to associate with session {2})", 
                    name, tlSession.getId(), session.getId());
            logger.warn(message);
            throw new NosqlException(message);
        }
    }

    /**
     * Unsets the session for this DB.
     */
    public void unsetSession() {
        // Only the calling thread's binding is removed; bindings made by other threads are
        // untouched.
        final Session tlSession = threadLocalSession.get();
        if (tlSession != null) {
            if (logger.isTraceEnabled()) {
                String message = MessageFormat.format("Dissociating session {0} from db {1}", 
                        tlSession.getId(), name);
                logger.debug(message);
            }
            sessions.remove(tlSession);
            threadLocalSession.set(null);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AbstractSharedDB [name=");
        builder.append(name);
        builder.append(", locale=");
        // getLocale is supplied by a subclass.
        builder.append(getLocale());
        builder.append(", lastCollection=");
        if (lastCollection != null) {
            builder.append(lastCollection.getName());
        } else {
            builder.append("null");
        }
        builder.append(", sessionOptions=");
        builder.append(sessionOptions);
        builder.append("]");
        return builder.toString();
    }

    /*
     * remove and unset the session.
     * 
     * @see com.ibm.nosql.client.AbstractDB#close()
     */
    @Override
    public void close() {
        // The base close clears lastCollection first, then only the calling thread's session is
        // unbound and removed from the set.
        super.close();
        final Session currentSession = threadLocalSession.get();
        if (currentSession != null) {
            sessions.remove(currentSession);
            threadLocalSession.set(null);
        }
    }

    /*
     * remove and unset the session. 
     * 
     * @see com.ibm.nosql.client.AbstractDB#closeNow()
     */
    @Override
    public void closeNow() {
        // Same order as close: the base call first, then the calling thread's binding is dropped.
        super.closeNow();
        final Session currentSession = threadLocalSession.get();
        if (currentSession != null) {
            sessions.remove(currentSession);
            threadLocalSession.set(null);
        }
    }
    
}
