/*
 * Receives parse events from the JSON reader and builds trees of BasicDBObject and BasicDBList.
 * Each time a document closes, objectDone checks it for an extended JSON key and, if one is found,
 * swaps the document for the value it encodes, in the parent or as the root. Inner documents close
 * first, so nested extended forms are already converted when their container is examined.
 */
package com.ibm.nosql.json.util;

import com.ibm.nosql.bson.BSONObject;
import com.ibm.nosql.bson.BasicBSONCallback;
import com.ibm.nosql.bson.types.BSONTimestamp;
import com.ibm.nosql.bson.types.Binary;
import com.ibm.nosql.bson.types.Code;
import com.ibm.nosql.bson.types.CodeWScope;
import com.ibm.nosql.bson.types.MaxKey;
import com.ibm.nosql.bson.types.MinKey;
import com.ibm.nosql.bson.types.ObjectId;
import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBRef;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Builds the objects of a parsed JSON text, turning each extended JSON document into the value
 * it stands for.
 */
public class JSONCallback extends BasicBSONCallback {

    /**
     * Shared with JSONSerializers, so dates written there parse back here with millisecond
     * precision.
     */
    static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    @Override
    public org.bson.BSONObject create() {
        return new BasicDBObject();
    }

    @Override
    protected org.bson.BSONObject createList() {
        return new BasicDBList();
    }

    @Override
    public org.bson.BSONCallback createBSONCallback() {
        return new JSONCallback();
    }

    @Override
    public Object objectDone() {
        // The name must be read before super.objectDone, which closes the current document;
        // afterwards curName no longer refers to it.
        String name = curName();
        Object o = super.objectDone();
        Object v = convert((BSONObject) o);
        // Only a replaced value is stored again: super has already placed the raw document under
        // name in its parent, or as the root, so it is overwritten; {"a" : {"$oid" : ...}} ends
        // with an ObjectId under "a".
        if (v != o) {
            if (!isStackEmpty())
                _put(name, v);
            else
                setRoot(v);
        }
        return v;
    }

    /**
     * Keys are tried in a fixed order and the first hit wins; other fields are ignored, so
     * {"$date" : 0, "x" : 1} becomes just a Date. Lists are never converted.
     */
    private static Object convert(BSONObject b) {
        if (b instanceof BasicDBList)
            return b;
        if (b.containsField("$oid"))
            return new ObjectId((String) b.get("$oid"));
        if (b.containsField("$date"))
            return convertToDate(b);
        if (b.containsField("$timestamp"))
            return convertToTimestamp(b);
        if (b.containsField("$binary"))
            return convertToBinary(b);
        if (b.containsField("$regex"))
            return convertToRegex(b);
        if (b.containsField("$ts"))
            return convertToBSONTimestamp(b);
        if (b.containsField("$code"))
            return convertToCode(b);
        if (b.containsField("$ref"))
            return convertToDBRef(b);
        if (b.containsField("$minKey"))
            return convertToMinKey(b);
        if (b.containsField("$maxKey"))
            return convertToMaxKey(b);
        if (b.containsField("$uuid"))
            return convertToUUID(b);
        // The value may be a string or a number; its text must be an integer, or Long.valueOf
        // throws NumberFormatException.
        if (b.containsField("$numberLong"))
            return Long.valueOf(b.get("$numberLong").toString());
        return b;
    }

    /**
     * {$date : millis} or {$date : "yyyy-MM-ddTHH:mm:ss[.SSS]Z"} (UTC).
     */
    public static Object convertToDate(BSONObject b) {
        Object d = b.get("$date");
        if (d instanceof Number)
            return new Date(((Number) d).longValue());
        String s = d.toString();
        // The pattern is chosen by the presence of a '.', so strings with and without milliseconds
        // both parse, and both demand a literal trailing Z; a new formatter per call, as
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat(s.indexOf('.') < 0 ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : ISO_DATE_FORMAT);
        f.setTimeZone(new SimpleTimeZone(0, "GMT"));
        try {
            return f.parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad $date: " + s, e);
        }
    }

    /**
     * {$timestamp : millis} or {$timestamp : "yyyy-mm-dd hh:mm:ss[.f...]"} as a java.sql.Timestamp.
     */
    public static Object convertToTimestamp(BSONObject b) {
        Object t = b.get("$timestamp");
        if (t instanceof Number)
            return new Timestamp(((Number) t).longValue());
        // A string must be in JDBC timestamp escape form; Timestamp.valueOf throws
        // IllegalArgumentException otherwise.
        return Timestamp.valueOf(t.toString());
    }

    /**
     * {$binary : base64, $type : subtype}
     */
    public static Object convertToBinary(BSONObject b) {
        byte[] data = Base64.getDecoder().decode((String) b.get("$binary"));
        Object type = b.get("$type");
        if (type == null)
            return new Binary(data);
        // A numeric $type is narrowed to a byte; a string is read as hexadecimal, so "0a" gives
        // subtype 10.
        return new Binary(type instanceof Number ? ((Number) type).byteValue()
            : (byte) Integer.parseInt(type.toString(), 16), data);
    }

    /**
     * {$regex : pattern, $options : "imsx..."}
     */
    public static Object convertToRegex(BSONObject b) {
        Object options = b.get("$options");
        return Pattern.compile((String) b.get("$regex"),
            org.bson.BSON.regexFlags(options == null ? "" : options.toString()));
    }

    /**
     * {$ts : seconds, $inc : increment}
     */
    public static Object convertToBSONTimestamp(BSONObject b) {
        Object inc = b.get("$inc");
        // $ts must be a Number; a missing $inc counts as 0.
        return new BSONTimestamp(((Number) b.get("$ts")).intValue(), inc == null ? 0 : ((Number) inc).intValue());
    }

    /**
     * {$code : text} or {$code : text, $scope : {...}}
     */
    public static Object convertToCode(BSONObject b) {
        if (b.containsField("$scope"))
            return new CodeWScope((String) b.get("$code"), (BSONObject) b.get("$scope"));
        return new Code((String) b.get("$code"));
    }

    /**
     * {$ref : collection, $id : id}
     */
    public static Object convertToDBRef(BSONObject b) {
        return new DBRef((String) b.get("$ref"), b.get("$id"));
    }

    public static Object convertToMinKey(BSONObject b) {
        return new MinKey();
    }

    public static Object convertToMaxKey(BSONObject b) {
        return new MaxKey();
    }

    /**
     * {$uuid : "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx"}
     */
    public static Object convertToUUID(BSONObject b) {
        return UUID.fromString((String) b.get("$uuid"));
    }
}
