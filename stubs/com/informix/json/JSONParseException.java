// Stand-in for the Informix JDBC driver's com.informix.json.JSONParseException: the error raised when a
// string is not JSON. Wraps com.mongodb.util.JSONParseException (mongo-java-driver 2.14.3).
package com.informix.json;

public class JSONParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
