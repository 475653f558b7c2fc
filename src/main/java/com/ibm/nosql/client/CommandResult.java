/*
 * Turns a command's reply document into a verdict. ok() and hasErr() sort the reply into success,
 * failed command or failed write, and getErrorMessage() and getCode() supply the text and the
 * number. getException() combines them so that throwOnError() can throw whatever failure the reply
 * reports. The server address is only stored and handed back, so callers can tell which server
 * answered.
 */
package com.ibm.nosql.client;

/**
 * The reply document of a command. A reply with ok 0 failed; a reply with ok 1 and a non-null
 * "err" reports a failed write.
 */
public class CommandResult extends BasicDBObject {

    private static final long serialVersionUID = -4415279469780082177L;

    private final ServerAddress host;

    public CommandResult(final ServerAddress srv) {
        this.host = srv;
    }

    /**
     * True when the "ok" field is true or a non-zero number.
     */
    public boolean ok() {
        // A Boolean ok is taken as is. A number counts only when its int value is exactly 1, so
        // 1.0 passes. A value of 0 or 2, a missing field or a string ok all give false.
        Object okValue = get("ok");
        if (okValue instanceof Boolean) {
            return ((Boolean) okValue).booleanValue();
        }
        if (okValue instanceof Number) {
            return ((Number) okValue).intValue() == 1;
        }
        return false;
    }

    public String getErrorMessage() {
        Object errorMessage = get("errmsg");
        // errmsg is preferred over err; when both are absent the message is null.
        if (errorMessage == null) {
            errorMessage = get("err");
        }
        return (errorMessage == null) ? null : errorMessage.toString();
    }

    /**
     * The "code" field, or -1 when the reply names none.
     */
    public int getCode() {
        Object code = get("code");
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        return -1;
    }

    boolean hasErr() {
        Object err = get("err");
        // Only a non-blank String counts; a whitespace-only err or a non-string err is not treated
        // as a write error.
        return (err instanceof String) && ((String) err).trim().length() > 0;
    }

    /**
     * The failure this reply reports, or null when it reports none. Codes 11000, 11001 and 12582
     * are duplicate keys.
     */
    public NosqlException getException() {
        // A failed command is checked before err, and its code is -1 when the reply names none.
        // With no message text, the whole reply's toString is used instead.
        if (!ok()) {
            String message = getErrorMessage();
            return new NosqlException(getCode(), (message == null) ? "command failed: " + toString() : message);
        }
        if (hasErr()) {
            int code = getCode();
            // For example, {ok:1, err:"...", code:11000} gives a DuplicateKey. Any other code,
            // including -1 for a missing one, gives a WriteConcernException built from this reply.
            if (code == 11000 || code == 11001 || code == 12582) {
                return new NosqlException.DuplicateKey(code, getErrorMessage());
            }
            return new WriteConcernException(this);
        }
        return null;
    }

    public void throwOnError() {
        NosqlException e = getException();
        if (e != null) {
            throw e;
        }
    }

    public ServerAddress getServerUsed() {
        return host;
    }
}
