/*
 * Writes Java values as JSON text in the extended form that JSONCallback converts back, so parsing
 * the output restores the same types. serialize picks a form by testing the value's type in a
 * fixed order and recurses through object, array and the reflective array branch for containers,
 * while string and binary write the leaf forms. A non-null prettyPrefix changes only how documents
 * are laid out; arrays stay on one line.
 */
package com.ibm.nosql.json.util;

import com.ibm.nosql.bson.BSONObject;
import com.ibm.nosql.bson.types.BSONTimestamp;
import com.ibm.nosql.bson.types.Binary;
import com.ibm.nosql.bson.types.Code;
import com.ibm.nosql.bson.types.CodeWScope;
import com.ibm.nosql.bson.types.MaxKey;
import com.ibm.nosql.bson.types.MinKey;
import com.ibm.nosql.bson.types.ObjectId;
import com.ibm.nosql.json.JSONUtil;
import com.ibm.nosql.json.api.DBRef;

import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Serializers that write JSON in the strict extended form that JSON.parse reads back.
 */
public class JSONSerializers {

    /**
     * StrictSerializer declares no fields, so one instance is shared by all callers.
     */
    private static final ObjectSerializer STRICT = new StrictSerializer();

    public static ObjectSerializer getStrict() {
        return STRICT;
    }

    static class StrictSerializer extends AbstractObjectSerializer {

        public void serialize(Object obj, StringBuilder buf, String prettyPrefix) {
            if (obj == null) {
                buf.append("null");
            } else if (obj instanceof String) {
                string(buf, (String) obj);
            } else if (obj instanceof Long) {
                // Long is tested before Number so it is wrapped in $numberLong and parses back as
                // a Long.
                buf.append("{ \"$numberLong\" : \"").append(obj).append("\"}");
            } else if (obj instanceof Number || obj instanceof Boolean) {
                buf.append(obj);
            } else if (obj instanceof ObjectId) {
                buf.append("{ \"$oid\" : \"").append(((ObjectId) obj).toHexString()).append("\"}");
            } else if (obj instanceof Timestamp) {
                buf.append("{ \"$timestamp\" : \"").append(obj).append("\"}");
            } else if (obj instanceof Date) {
                // Always written with milliseconds, so the '.' makes convertToDate choose the
                // matching pattern.
                SimpleDateFormat f = new SimpleDateFormat(JSONCallback.ISO_DATE_FORMAT);
                f.setTimeZone(new SimpleTimeZone(0, "GMT"));
                buf.append("{ \"$date\" : \"").append(f.format((Date) obj)).append("\"}");
            } else if (obj instanceof Binary) {
                binary(buf, ((Binary) obj).getType(), ((Binary) obj).getData());
            } else if (obj instanceof byte[]) {
                // A bare byte array is written as binary subtype 0.
                binary(buf, (byte) 0, (byte[]) obj);
            } else if (obj instanceof Pattern) {
                buf.append("{ \"$regex\" : ");
                string(buf, ((Pattern) obj).pattern());
                buf.append(" , \"$options\" : \"").append(org.bson.BSON.regexFlags(((Pattern) obj).flags())).append("\"}");
            } else if (obj instanceof BSONTimestamp) {
                BSONTimestamp ts = (BSONTimestamp) obj;
                buf.append("{ \"$ts\" : ").append(ts.getTime()).append(" , \"$inc\" : ").append(ts.getInc()).append("}");
            } else if (obj instanceof CodeWScope) {
                buf.append("{ \"$code\" : ");
                string(buf, ((Code) obj).getCode());
                buf.append(" , \"$scope\" : ");
                serialize(((CodeWScope) obj).getScope().toMap(), buf, prettyPrefix);
                buf.append("}");
            } else if (obj instanceof Code) {
                buf.append("{ \"$code\" : ");
                string(buf, ((Code) obj).getCode());
                buf.append("}");
            } else if (obj instanceof DBRef) {
                buf.append("{ \"$ref\" : ");
                string(buf, ((DBRef) obj).getRef());
                buf.append(" , \"$id\" : ");
                serialize(((DBRef) obj).getId(), buf, prettyPrefix);
                buf.append("}");
            } else if (obj instanceof MinKey) {
                buf.append("{ \"$minKey\" : 1}");
            } else if (obj instanceof MaxKey) {
                buf.append("{ \"$maxKey\" : 1}");
            } else if (obj instanceof UUID) {
                buf.append("{ \"$uuid\" : \"").append(obj).append("\"}");
            } else if (obj instanceof List) {
                array(buf, ((List<?>) obj).iterator(), prettyPrefix);
            } else if (obj instanceof BSONObject) {
                object(buf, ((BSONObject) obj).toMap(), prettyPrefix);
            } else if (obj instanceof Map) {
                object(buf, (Map<?, ?>) obj, prettyPrefix);
            } else if (obj instanceof Iterable) {
                array(buf, ((Iterable<?>) obj).iterator(), prettyPrefix);
            } else if (obj.getClass().isArray()) {
                buf.append("[ ");
                for (int i = 0; i < Array.getLength(obj); i++) {
                    if (i > 0)
                        buf.append(" , ");
                    serialize(Array.get(obj, i), buf, prettyPrefix);
                }
                buf.append("]");
            } else {
                // Anything else is written as its toString in quotes, which reads back only as a
                // plain string.
                string(buf, obj.toString());
            }
        }

        /**
         * Compact output looks like { "a" : 1 , "b" : 2}; with prettyPrefix "" each entry starts a
         * new line indented two spaces, commas end the lines and the closing brace sits on its own
         * line at the prefix. Keys pass through String.valueOf, so a null key becomes "null".
         */
        private void object(StringBuilder buf, Map<?, ?> m, String prettyPrefix) {
            String inner = prettyPrefix == null ? null : prettyPrefix + "  ";
            boolean first = true;
            buf.append(inner == null ? "{ " : "{");
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first)
                    buf.append(inner == null ? " ," : ",");
                if (inner != null)
                    buf.append('\n').append(inner);
                else if (!first)
                    buf.append(' ');
                string(buf, String.valueOf(e.getKey()));
                buf.append(" : ");
                serialize(e.getValue(), buf, inner);
                first = false;
            }
            // An empty map closes on the same line: "{ }" compact, "{}" pretty.
            if (prettyPrefix != null && !first)
                buf.append('\n').append(prettyPrefix);
            buf.append("}");
        }

        private void array(StringBuilder buf, Iterator<?> it, String prettyPrefix) {
            buf.append("[ ");
            boolean first = true;
            while (it.hasNext()) {
                if (!first)
                    buf.append(" , ");
                serialize(it.next(), buf, prettyPrefix);
                first = false;
            }
            buf.append("]");
        }

        private static void binary(StringBuilder buf, byte type, byte[] data) {
            // The subtype is written as a signed decimal number, which convertToBinary reads back
            // with byteValue.
            buf.append("{ \"$binary\" : \"").append(Base64.getEncoder().encodeToString(data))
                .append("\" , \"$type\" : ").append(type).append("}");
        }

        private static void string(StringBuilder buf, String s) {
            buf.append('"').append(JSONUtil.escape(s)).append('"');
        }
    }
}
