/*
 * An immutable record of one session action: the session id, the action type, the kind of resource
 * and the resource's id. equals and hashCode use all four fields, so identical events compare
 * equal and can be deduplicated in hash-based collections.
 */
package com.ibm.nosql.client;

/**
 * Something one session did that the other sessions must learn of, for example a dropped database
 * or collection whose cached objects they must forget. The target id names the resource.
 */
public class SessionEvent {

    public enum Type {
        OPEN, CLOSE, CREATE, DROP, DISCONNECT
    }

    public enum Resource {
        SESSION, DB, COLLECTION, SERVER
    }

    private final int sessionId;
    private final Type type;
    private final Resource target;
    private final String targetId;

    public SessionEvent(final int sessionId, final Type type, final Resource target, final String targetId) {
        this.sessionId = sessionId;
        this.type = type;
        this.target = target;
        this.targetId = targetId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public Type getType() {
        return type;
    }

    public Resource getTarget() {
        return target;
    }

    public String getTargetId() {
        return targetId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null fields hash to 0, which matches the null-aware comparison in equals.
        result = prime * result + sessionId;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((target == null) ? 0 : target.hashCode());
        result = prime * result + ((targetId == null) ? 0 : targetId.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Classes must match exactly, so a subclass instance never equals a SessionEvent.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SessionEvent other = (SessionEvent) obj;
        // The enums are compared by identity; targetId is compared by value and may be null on
        // both sides.
        return sessionId == other.sessionId && type == other.type && target == other.target
                && (targetId == null ? other.targetId == null : targetId.equals(other.targetId));
    }

    @Override
    public String toString() {
        return "SessionEvent [sessionId=" + sessionId + ", type=" + type + ", target=" + target + ", targetId="
                + targetId + "]";
    }
}
