// Stand-in for the Informix JDBC driver's com.informix.json.JSON: parses JSON text into BSON objects and
// serializes objects, handed on to com.mongodb.util.JSON (mongo-java-driver 2.14.3).
package com.informix.json;

import org.bson.BSONCallback;

public class JSON {

    public static String serialize(Object obj) {
        return JSONSerializers.getLegacy().serialize(obj);
    }

    public static Object parse(String s) {
        return parse(s, null);
    }

    public static Object parse(String s, BSONCallback callback) {
        if (s == null || s.trim().isEmpty()) {
            throw new JSONParseException("empty input is not JSON", null);
        }
        try {
            return callback == null ? com.mongodb.util.JSON.parse(s) : com.mongodb.util.JSON.parse(s, callback);
        } catch (JSONParseException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new JSONParseException(e.getMessage(), e);
        }
    }
}
