// Stand-in for the Informix JDBC driver's com.informix.json.JSONSerializer and its Builder: a JSON
// serializer in the legacy, strict or Informix flavour. The text is written by com.mongodb.util's
// serializers; objects they do not know (BSONObjects that are not maps) are turned into maps first.
package com.informix.json;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;

public class JSONSerializer implements ObjectSerializer {

    enum Flavour { LEGACY, STRICT, INFORMIX }

    private final Flavour flavour;
    private final boolean escapeJavaEscapeSequences;
    private final boolean minify;

    JSONSerializer(Flavour flavour, boolean escapeJavaEscapeSequences, boolean minify) {
        this.flavour = flavour;
        this.escapeJavaEscapeSequences = escapeJavaEscapeSequences;
        this.minify = minify;
    }

    @Override
    public String serialize(Object obj) {
        Object plain = toSerializable(obj);
        String json = flavour == Flavour.LEGACY
                ? com.mongodb.util.JSONSerializers.getLegacy().serialize(plain)
                : com.mongodb.util.JSONSerializers.getStrict().serialize(plain);
        if (minify || !escapeJavaEscapeSequences) {
            json = rewrite(json);
        }
        return json;
    }

    @Override
    public void serialize(Object obj, StringBuilder buf) {
        buf.append(serialize(obj));
    }

    @SuppressWarnings("unchecked")
    private Object toSerializable(Object obj) {
        if (obj instanceof Date && flavour == Flavour.INFORMIX) {
            return new BasicBSONObject("$date", ((Date) obj).getTime());
        }
        if (obj instanceof List || obj instanceof Iterable && !(obj instanceof Map) && !(obj instanceof BSONObject)) {
            List<Object> list = new ArrayList<Object>();
            for (Object o : (Iterable<Object>) obj) {
                list.add(toSerializable(o));
            }
            return list;
        }
        if (obj instanceof Map || obj instanceof BSONObject) {
            Map<Object, Object> source = obj instanceof Map ? (Map<Object, Object>) obj : ((BSONObject) obj).toMap();
            Map<Object, Object> map = new LinkedHashMap<Object, Object>();
            for (Map.Entry<Object, Object> e : source.entrySet()) {
                map.put(e.getKey(), toSerializable(e.getValue()));
            }
            return map;
        }
        if (obj != null && obj.getClass().isArray() && !(obj instanceof byte[])) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(obj); i++) {
                list.add(toSerializable(Array.get(obj, i)));
            }
            return list;
        }
        return obj;
    }

    /** Drops the blanks outside strings (minify) and writes escaped control characters as they are. */
    private String rewrite(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\' && i + 1 < json.length()) {
                    char n = json.charAt(++i);
                    if (!escapeJavaEscapeSequences && (n == 'n' || n == 't' || n == 'r' || n == 'b' || n == 'f')) {
                        sb.append("\n\t\r\b\f".charAt("ntrbf".indexOf(n)));
                    } else {
                        sb.append(c).append(n);
                    }
                    continue;
                }
                if (c == '"') {
                    inString = false;
                }
                sb.append(c);
            } else if (c == '"') {
                inString = true;
                sb.append(c);
            } else if (!minify || !Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static class Builder {

        private boolean strict = true;
        private boolean escapeJavaEscapeSequences = true;

        public Builder strict(boolean strict) {
            this.strict = strict;
            return this;
        }

        public Builder escapeJavaEscapeSequences(boolean escape) {
            this.escapeJavaEscapeSequences = escape;
            return this;
        }

        public JSONSerializer build() {
            return new JSONSerializer(strict ? Flavour.STRICT : Flavour.LEGACY, escapeJavaEscapeSequences, false);
        }
    }
}
