package com.ibm.nosql.json.api;

/**
 * WriteResult objects are returned from all methods that write to the collection, but can also be re-created from writes that have already happened.
 * You can use this object to look at how many documents were changed.
 */
public class WriteResult {
    WriteResult(DB db, CommandResult o, WriteConcern concern) {

        _lastErrorResult = o;
        _lastConcern = concern;
        if (o != null) {
            _lazy = false;
            done_ = true;
        }
        else {
            _lazy = true;
            done_ = false;
        }
    }

    /**
     * @return cached last error result
     */
    public CommandResult getCachedLastError() {
        return _lastErrorResult;
    }

    /**
     * @return the last concern used
     */
    public WriteConcern getLastConcern() {
        return _lastConcern;
    }

    /**
     * Gets the result of the last write, waiting for the write to finish if needed.
     * @return the command result
     */
    public synchronized CommandResult getLastError() {
        return getLastError(null);
    }
    
    public void setCommandResult(CommandResult cr){
        _lastErrorResult=cr;
    }

    /**
     * Gets the result of the last write for the given {@code WriteConcern}, waiting for the write to finish
     * unless a cached error result satisfies the concern.
     * @param concern the context object to verify against
     * @return the command result
     */
    public synchronized CommandResult getLastError(WriteConcern concern) {
        // Waits when nothing is cached, when only the shared SUCCESS__ placeholder is cached, or
        // when the requested concern needs a higher w than the one used; for example a write made
        // with w=1 and queried with w=2 waits.
        if (_lastErrorResult == null || _lastErrorResult == CommandResult.SUCCESS__ || (concern != null && (_lastConcern == null || _lastConcern.getW() < concern.getW()))) {
            try {
                waitUntilDone();
            }
            catch (InterruptedException ex) {
                throw new com.ibm.nosql.json.api.DBException(ex);
            }
            // A write that finished without reporting an exception resolves to SUCCESS__, so later
            // calls return it without waiting again.
            if (_lastErrorResult == null) {
                _lastErrorResult = CommandResult.SUCCESS__;
            }
        }
        return _lastErrorResult;
    }

    /**
     * Gets the error string that running "getlasterror" would have returned, or null if there is no error.
     * If there is an @{link MongoException.DuplicateKey} thrown then <b>"exception: duplicate key"</b> is returned instead.
     * @return the error string
     */
    public String getError() {

        if (getLastError().getException() instanceof MongoException.DuplicateKey) {
            return "exception: duplicate key";
        }

        Object foo = getField("err");
        if (foo == null) {
            return null;
        }
        return foo.toString();
    }

    /**
     * Get the error code of a duplicate key exception or 0 if that was not the error
     * @return error code
     */
    public int getCode() {
        Throwable t = getLastError().getException();
        if (t != null && t instanceof MongoException.DuplicateKey)
            return ((MongoException.DuplicateKey) t).getCode();
        return 0;
    }

    /**
     * Convenience method to get the count
     * @return the count
     */
    public int getN() {
        CommandResult cr = getLastError();
        if (cr == null) {
            return 0;
        }

        Object n = cr.get("n");
        if (n == null) {
            return 0;
        }

        // Assumes the "n" field holds an Integer; any other numeric type causes a
        // ClassCastException.
        return ((Integer) n).intValue();
    }

    /**
     * @return the named field of the last error result, or null
     */
    public Object getField(String name) {
        CommandResult cr = getLastError();
        if (cr == null) {
            return null;
        }
        return cr.get(name);
    }

    /**
     * @return true if the write call was invoked in a lazy fashion.
     */
    public boolean isLazy() {
        return _lazy;
    }

    @Override
    public String toString() {
        CommandResult res = getCachedLastError();
        if (res != null) {
            return res.toString();
        }
        return "N/A";
    }

    /**
     * Stores the exception as the result before waking a waiter, so the woken getLastError sees
     * the failure.
     */
    public synchronized void notifyDone(Exception ex) {
        done_ = true;
        if (ex != null) {
            _lastErrorResult = new CommandResult(ex);
        }

        if (waiting_)
            notify();
    }

    /**
     * Like notifyDone without an exception: wakes a thread blocked in waitUntilDone.
     */
    public synchronized void markDone() {
        done_ = true;
        notifyAll();
    }


    /**
     * Returns at once if done_ is set; otherwise it blocks until notifyDone or markDone wakes it.
     */
    public synchronized void waitUntilDone() throws InterruptedException {
        while (!done_) {
            waiting_ = true;
            wait();
        }
    }

    private WriteConcern _lastConcern;
    CommandResult _lastErrorResult;
    DBCollection collection_;
    final private boolean _lazy;
    String sql_;
    Object id_;
    byte[] data_;
    boolean done_;
    boolean waiting_;
    DBObject[] batch_;
    Counter counter_;

    /**
     * Shared instance with a non-null result, so it is non-lazy and already marked done.
     */
    static final WriteResult SUCCESS__ = new WriteResult(null, CommandResult.SUCCESS__, null);
}
