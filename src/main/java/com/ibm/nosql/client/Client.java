package com.ibm.nosql.client;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every call is delegated to the calling thread's own Session, which is created on first use.
 */
public class Client {

    private final SessionOptions sessionOptions;
    /**
     * Synchronized because initialValue adds to it from whichever thread first calls getSession.
     */
    private final Set<Session> sessions = Collections.synchronizedSet(new HashSet<Session>());
    
    /**
     * For obtaining a session for the calling thread.
     * This is lazily created at the first access and 
     * this class maintains a set of these so that they can be 
     * closed when close is called.
     */
    private final ThreadLocal<Session> threadLocalSession = new ThreadLocal<Session>() {
        // Runs on a thread's first get(), creating and recording a session. Checked exceptions are
        // wrapped in RuntimeException.
        @Override
        protected Session initialValue() {
            try {
                Session session = SessionManager.getInstance().newSession(sessionOptions);
                sessions.add(session);
                return session;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    };

    
    public Client() throws UnknownHostException {
        this(new BaseOptions());
    }

    
    public Client(SessionOptions sessionOptions) throws UnknownHostException {
        this.sessionOptions = sessionOptions;
    }
    
    /**
     * Closes sessions created by every thread. The set and the thread-local bindings are left as
     * they are.
     */
    public void close() {
        for (Session session : sessions) {
            session.close();
        }
    }


    public void closeNow() {
        for (Session session : sessions) {
            session.closeNow();
        }
        
    }

    /**
     * Any public call creates a session for the calling thread if it has none yet.
     */
    private Session getSession() {
        return  threadLocalSession.get();
    }
    
    public SessionOptions getSessionOptions() {
        return sessionOptions;
    }

    /**
     * Gets the address (host + port ) this connection points to.
     */
    public ServerAddress getAddress(){
        return getSession().getAddress();
    }
    
    /**
     * Returns a database
     * @param dbName name of the database
     */
    public DB getDB( String dbName ) {
        return getSession().getDB(dbName);
    }
    
    /**
     * @return databases used by the current session
     */
    public Collection<DB> getUsedDatabases(){
        return this.getSession().getUsedDatabases();
    }
    
    /**
     * @return list of database names
     */
    public List<String> getDatabaseNames()  {
        return this.getSession().getDatabaseNames();
    }

    /**
     * @return the databases that were dropped
     */
    public List<String> dropDatabases() {
        return this.getSession().dropDatabases();
    }
    
    public void dropDatabase(String dbName) {
        this.getSession().dropDatabase(dbName);
    }
    
    /**
     * @return max BSON object size
     */
    public int getMaxBsonObjectSize(){
        return this.getSession().getMaxBsonObjectSize();
    }
    
    /**
     * @return the database version
     */
    public String getVersion(){
        return this.getSession().getVersion();
    }

    public boolean isLocked() {
        return this.getSession().isLocked();
    }

    public DBObject unlock() {
        return this.getSession().unlock();
    }

    public CommandResult fsyncAndLock() {
        return this.getSession().fsyncAndLock();
    }

    public CommandResult fsync(final boolean async) {
        return this.getSession().fsync(async);
    }

    public void addOption(final int option) {
        this.getSession().addOption(option);
    }

    public int getOptions() {
        return this.getSession().getOptions();
    }

    public void setOptions(final int options) {
        this.getSession().setOptions(options);
    }

    public void setWriteConcern(final WriteConcern concern) {
        this.getSession().setWriteConcern(concern);
    }
    
    public WriteConcern getWriteConcern() {
        return this.getSession().getWriteConcern();
    }
    
    /**
     * @return the list of all server addresses of the current session
     */
    public List<ServerAddress> getAllAddress(){
        return this.getSession().getAllAddress();
    }

}
