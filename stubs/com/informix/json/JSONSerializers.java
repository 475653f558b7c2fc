// Stand-in for the Informix JDBC driver's com.informix.json.JSONSerializers: the legacy, strict and
// Informix flavours of JSON output (the Informix flavour writes dates as {"$date": millis}, which the
// server's JSON cast reads back), each optionally minified.
package com.informix.json;

public class JSONSerializers {

    private JSONSerializers() {
    }

    public static ObjectSerializer getLegacy() {
        return getLegacy(false);
    }

    public static ObjectSerializer getLegacy(boolean minify) {
        return new JSONSerializer(JSONSerializer.Flavour.LEGACY, true, minify);
    }

    public static ObjectSerializer getStrict() {
        return getStrict(false);
    }

    public static ObjectSerializer getStrict(boolean minify) {
        return new JSONSerializer(JSONSerializer.Flavour.STRICT, true, minify);
    }

    public static ObjectSerializer getInformix() {
        return getInformix(false);
    }

    public static ObjectSerializer getInformix(boolean minify) {
        return new JSONSerializer(JSONSerializer.Flavour.INFORMIX, true, minify);
    }
}
