/*
 * Wraps the reply document of a write together with the write concern it ran under, and reads the
 * usual last-error fields out of that reply. Every accessor goes through getField, which yields
 * null when no reply was kept, so the typed getters fall back to null, 0 or false instead of
 * failing. Equality and hashing cover both fields.
 */
package com.ibm.nosql.client;

/**
 * The outcome of a write: the last-error document of the write and the write concern it ran
 * under.
 */
public class WriteResult {

    private final CommandResult lastErrorResult;
    private final WriteConcern lastConcern;

    public WriteResult(final CommandResult o, final WriteConcern concern) {
        this.lastErrorResult = o;
        this.lastConcern = concern;
    }

    public CommandResult getLastError() {
        return lastErrorResult;
    }

    /**
     * Returns the same reply as getLastError; nothing is fetched again.
     */
    public CommandResult getCachedLastError() {
        return lastErrorResult;
    }

    public WriteConcern getLastConcern() {
        return lastConcern;
    }

    public String getError() {
        Object err = getField("err");
        return (err == null) ? null : err.toString();
    }

    /**
     * The number of documents the write affected, 0 when not reported.
     */
    public int getN() {
        Object n = getField("n");
        // A count stored as any Number type, such as 3.0, becomes 3; a missing or non-numeric
        // value gives 0.
        return (n instanceof Number) ? ((Number) n).intValue() : 0;
    }

    public Object getUpsertedId() {
        return getField("upserted");
    }

    public boolean isUpdateOfExisting() {
        // Only a Boolean true counts; a missing field or any other value gives false.
        return Boolean.TRUE.equals(getField("updatedExisting"));
    }

    public Object getField(final String name) {
        return (lastErrorResult == null) ? null : lastErrorResult.get(name);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((lastConcern == null) ? 0 : lastConcern.hashCode());
        result = prime * result + ((lastErrorResult == null) ? 0 : lastErrorResult.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WriteResult other = (WriteResult) obj;
        if (lastConcern == null ? other.lastConcern != null : !lastConcern.equals(other.lastConcern)) {
            return false;
        }
        return lastErrorResult == null ? other.lastErrorResult == null
                : lastErrorResult.equals(other.lastErrorResult);
    }

    @Override
    public String toString() {
        return "WriteResult [lastError=" + lastErrorResult + ", lastConcern=" + lastConcern + "]";
    }
}
