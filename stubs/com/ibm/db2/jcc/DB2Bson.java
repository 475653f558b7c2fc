// Stand-in for the DB2 server's JSON support: reads, walks and writes the BSON documents that the
// JSON routines of the DB2 stand-in (JSON_VAL, JSON_TABLE, JSON_UPDATE, ...) work on.
package com.ibm.db2.jcc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.bson.BasicBSONEncoder;
import org.bson.BasicBSONObject;
import org.bson.types.BSONTimestamp;
import org.bson.types.BasicBSONList;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

/**
 * BSON helpers. A value in "binary form" (the 'b' return type, JSON_BINARY, JSON_TABLE_BINARY and
 * the value argument of JSON_UPDATE) is the BSON type byte followed by the BSON encoding of the
 * value, e.g. x'05' + int32 length + subtype + bytes for binary data.
 */
final class DB2Bson {

    /** A field that is not in the document. */
    static final Object MISSING = new Object();

    private DB2Bson() {
    }

    static BSONObject decode(byte[] data) throws SQLException {
        if (data == null || data.length == 0)
            return null;
        // a document in binary form (x'03' + document) is accepted as well
        if (data[0] == 3 && data.length > 5 && readInt(data, 1) == data.length - 1)
            data = Arrays.copyOfRange(data, 1, data.length);
        else if (data[0] == 4 && data.length > 5 && readInt(data, 1) == data.length - 1)
            data = Arrays.copyOfRange(data, 1, data.length);
        try {
            return new BasicBSONDecoder().readObject(data);
        } catch (RuntimeException e) {
            throw DB2SqlException.of("The document is not valid BSON: " + e.getMessage(), "22546", -20398);
        }
    }

    static byte[] encode(BSONObject doc) {
        return new BasicBSONEncoder().encode(doc);
    }

    /** The value in binary form: type byte and value bytes. */
    static byte[] toBinaryForm(Object value) {
        byte[] doc = encode(new BasicBSONObject("", value));
        byte[] out = new byte[doc.length - 6];
        out[0] = doc[4];
        System.arraycopy(doc, 6, out, 1, doc.length - 7);
        return out;
    }

    /** Reads a value in binary form; a whole BSON document is read as a document. */
    static Object fromBinaryForm(byte[] b) throws SQLException {
        if (b == null)
            return null;
        if (b.length >= 5 && readInt(b, 0) == b.length && b[b.length - 1] == 0 && !isTypedValue(b))
            return decode(b);
        byte[] doc = new byte[b.length + 6];
        writeInt(doc, 0, doc.length);
        doc[4] = b[0];
        doc[5] = 0;
        System.arraycopy(b, 1, doc, 6, b.length - 1);
        doc[doc.length - 1] = 0;
        try {
            return new BasicBSONDecoder().readObject(doc).get("");
        } catch (RuntimeException e) {
            throw DB2SqlException.of("The value is not valid BSON: " + e.getMessage(), "22546", -20398);
        }
    }

    // true when the bytes read exactly as one type byte and its value
    private static boolean isTypedValue(byte[] b) {
        int t = b[0];
        int n = b.length - 1;
        switch (t) {
            case 1: case 9: case 17: case 18: return n == 8;
            case 16: return n == 4;
            case 7: return n == 12;
            case 8: return n == 1;
            case 2: case 13: case 14: return n >= 5 && readInt(b, 1) == n - 4;
            case 3: case 4: return n >= 5 && readInt(b, 1) == n;
            case 5: return n >= 5 && readInt(b, 1) == n - 5;
            default: return false;
        }
    }

    static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    private static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    static boolean isList(Object o) {
        return o instanceof List;
    }

    static boolean isDocument(Object o) {
        return o instanceof BSONObject && !(o instanceof List);
    }

    static Integer index(String key) {
        if (key.length() == 0 || key.length() > 9)
            return null;
        for (int i = 0; i < key.length(); i++)
            if (!Character.isDigit(key.charAt(i)))
                return null;
        return Integer.valueOf(key);
    }

    /**
     * The single value at a dotted path. An array met on the way is looked into by position, or
     * else through its first element that has the key; with arrayNotAllowed it raises 22547, as
     * does an array at the end of the path.
     */
    static Object lookup(Object cur, String path, boolean arrayNotAllowed) throws SQLException {
        String[] keys = path.split("\\.", -1);
        for (String key : keys) {
            if (isList(cur)) {
                List<?> list = (List<?>) cur;
                Integer i = index(key);
                if (i != null) {
                    cur = i < list.size() ? list.get(i) : MISSING;
                    continue;
                }
                if (arrayNotAllowed)
                    throw arrayError(path);
                Object found = MISSING;
                for (Object e : list) {
                    if (isDocument(e) && ((BSONObject) e).containsField(key)) {
                        found = ((BSONObject) e).get(key);
                        break;
                    }
                }
                cur = found;
            } else if (isDocument(cur)) {
                BSONObject o = (BSONObject) cur;
                cur = o.containsField(key) ? o.get(key) : MISSING;
            } else {
                return MISSING;
            }
            if (cur == MISSING)
                return MISSING;
        }
        if (isList(cur)) {
            if (arrayNotAllowed)
                throw arrayError(path);
            List<?> list = (List<?>) cur;
            return list.isEmpty() ? MISSING : list.get(0);
        }
        return cur;
    }

    /** The value at a path as stored, arrays included. */
    static Object lookupRaw(Object cur, String path) {
        for (String key : path.split("\\.", -1)) {
            if (isList(cur)) {
                Integer i = index(key);
                List<?> list = (List<?>) cur;
                cur = (i != null && i < list.size()) ? list.get(i) : MISSING;
            } else if (isDocument(cur)) {
                BSONObject o = (BSONObject) cur;
                cur = o.containsField(key) ? o.get(key) : MISSING;
            } else {
                return MISSING;
            }
            if (cur == MISSING)
                return MISSING;
        }
        return cur;
    }

    static SQLException arrayError(String path) {
        return DB2SqlException.of("The JSON field \"" + path + "\" holds an array where only one value is allowed.",
                "22547", -16003);
    }

    /** Every value reached by a path, arrays on the way and at the end expanded. */
    static List<Object> collect(Object root, String path) {
        List<Object> out = new ArrayList<Object>();
        collect(root, path.length() == 0 ? new String[0] : path.split("\\.", -1), 0, out);
        return out;
    }

    private static void collect(Object cur, String[] keys, int i, List<Object> out) {
        if (cur == MISSING)
            return;
        if (i == keys.length) {
            if (isList(cur))
                out.addAll((List<?>) cur);
            else
                out.add(cur);
            return;
        }
        if (isList(cur)) {
            List<?> list = (List<?>) cur;
            Integer n = index(keys[i]);
            if (n != null && n < list.size())
                collect(list.get(n), keys, i + 1, out);
            for (Object e : list)
                if (isDocument(e))
                    collect(e, keys, i, out);
        } else if (isDocument(cur)) {
            BSONObject o = (BSONObject) cur;
            if (o.containsField(keys[i]))
                collect(o.get(keys[i]), keys, i + 1, out);
        }
    }

    /** The document cut down to one path, keeping the structure on the way (a projection). */
    static Object project(Object cur, String[] keys, int i) {
        if (i == keys.length)
            return cur;
        if (isList(cur)) {
            BasicBSONList out = new BasicBSONList();
            for (Object e : (List<?>) cur) {
                if (isDocument(e)) {
                    Object p = project(e, keys, i);
                    if (p != MISSING)
                        out.add(p);
                }
            }
            return out;
        }
        if (isDocument(cur)) {
            BSONObject o = (BSONObject) cur;
            if (!o.containsField(keys[i]))
                return MISSING;
            Object p = project(o.get(keys[i]), keys, i + 1);
            if (p == MISSING)
                return MISSING;
            return new BasicBSONObject(keys[i], p);
        }
        return MISSING;
    }

    /** BSON type code of a value as decoded by org.bson. */
    static int typeOf(Object v) {
        if (v == null) return 10;
        if (v instanceof Double || v instanceof Float) return 1;
        if (v instanceof String) return 2;
        if (v instanceof List) return 4;
        if (v instanceof BSONObject) return 3;
        if (v instanceof byte[] || v instanceof Binary || v instanceof java.util.UUID) return 5;
        if (v instanceof ObjectId) return 7;
        if (v instanceof Boolean) return 8;
        if (v instanceof Date) return 9;
        if (v instanceof Pattern) return 11;
        if (v instanceof CodeWScope) return 15;
        if (v instanceof Code) return 13;
        if (v instanceof Symbol) return 14;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return 16;
        if (v instanceof BSONTimestamp) return 17;
        if (v instanceof Long) return 18;
        if (v instanceof org.bson.types.MinKey) return 255;
        if (v instanceof org.bson.types.MaxKey) return 127;
        return 2;
    }

    /**
     * A value as text of the SQL type that a JSON type code names ("s:2048", "f", "n", "i", "l", "d",
     * "ts", "b:2048", "u"); null when the value has no such form. The caller casts the text.
     */
    static String asText(Object v, String type) {
        if (v == MISSING)
            return type.startsWith("u") ? "0" : null;
        char c = type.charAt(0);
        if (type.startsWith("ts"))
            c = 't';
        if (c == 'u')
            return v == null ? "0" : "1";
        if (v == null)
            return null;
        switch (c) {
            case 's': {
                String s;
                if (v instanceof String || v instanceof Symbol || v instanceof Code)
                    s = v instanceof Code ? ((Code) v).getCode() : v.toString();
                else if (v instanceof Boolean)
                    s = v.toString();
                else
                    return null;
                int len = length(type, 2048);
                return s.length() > len ? s.substring(0, len) : s;
            }
            case 'f':
                return v instanceof Number ? Double.toString(((Number) v).doubleValue()) : null;
            case 'i':
                return v instanceof Number ? Integer.toString(((Number) v).intValue()) : null;
            case 'l':
                return v instanceof Number ? Long.toString(((Number) v).longValue()) : null;
            case 'n':
                if (v instanceof BigDecimal)
                    return ((BigDecimal) v).toPlainString();
                if (v instanceof Double || v instanceof Float)
                    return new BigDecimal(v.toString()).toPlainString();
                return v instanceof Number ? Long.toString(((Number) v).longValue()) : null;
            case 'd':
                return v instanceof Date ? new java.sql.Date(((Date) v).getTime()).toString() : null;
            case 't':
                if (v instanceof Date)
                    return new Timestamp(((Date) v).getTime()).toString();
                if (v instanceof BSONTimestamp)
                    return new Timestamp(((BSONTimestamp) v).getTime() * 1000L).toString();
                return null;
            case 'b':
                return hex(toBinaryForm(v));
            default:
                return null;
        }
    }

    static int length(String type, int dflt) {
        String[] parts = type.split(":");
        if (parts.length > 1) {
            try {
                return Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
        return dflt;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b)
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        return sb.toString();
    }

    /** Equality as documents compare values: numbers by value, documents field by field. */
    static boolean same(Object a, Object b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        if (a instanceof byte[] && b instanceof byte[])
            return Arrays.equals((byte[]) a, (byte[]) b);
        if (a instanceof Pattern && b instanceof Pattern)
            return a.toString().equals(b.toString());
        if (isList(a) && isList(b)) {
            List<?> x = (List<?>) a, y = (List<?>) b;
            if (x.size() != y.size())
                return false;
            for (int i = 0; i < x.size(); i++)
                if (!same(x.get(i), y.get(i)))
                    return false;
            return true;
        }
        if (isDocument(a) && isDocument(b)) {
            Map<?, ?> x = ((BSONObject) a).toMap(), y = ((BSONObject) b).toMap();
            if (x.size() != y.size())
                return false;
            for (Map.Entry<?, ?> e : x.entrySet())
                if (!y.containsKey(e.getKey()) || !same(e.getValue(), y.get(e.getKey())))
                    return false;
            return true;
        }
        return a.equals(b);
    }

    /** Order of two values of the same kind (numbers, strings, dates); null when not comparable. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass())
            return ((Comparable) a).compareTo(b);
        return null;
    }

    /** Whether a value satisfies a query condition: a value, or an object of $ operators. */
    static boolean matches(Object v, Object cond) {
        if (isDocument(cond) && !((BSONObject) cond).keySet().isEmpty()
                && ((BSONObject) cond).keySet().iterator().next().startsWith("$")) {
            BSONObject ops = (BSONObject) cond;
            for (String op : ops.keySet()) {
                Object arg = ops.get(op);
                Integer c = v == MISSING ? null : compare(v, arg);
                boolean ok;
                if (op.equals("$eq")) ok = same(v, arg);
                else if (op.equals("$ne")) ok = !same(v, arg);
                else if (op.equals("$gt")) ok = c != null && c > 0;
                else if (op.equals("$gte")) ok = c != null && c >= 0;
                else if (op.equals("$lt")) ok = c != null && c < 0;
                else if (op.equals("$lte")) ok = c != null && c <= 0;
                else if (op.equals("$in") || op.equals("$nin")) {
                    boolean in = false;
                    if (isList(arg))
                        for (Object x : (List<?>) arg)
                            in |= same(v, x);
                    ok = op.equals("$in") == in;
                } else if (op.equals("$exists")) ok = (v != MISSING) == Boolean.TRUE.equals(arg);
                else if (op.equals("$regex")) ok = v instanceof String && Pattern.compile(arg.toString()).matcher((String) v).find();
                else if (op.equals("$elemMatch")) ok = isDocument(v) && matchesDocument((BSONObject) v, (BSONObject) arg);
                else ok = false;
                if (!ok)
                    return false;
            }
            return true;
        }
        if (cond instanceof Pattern)
            return v instanceof String && ((Pattern) cond).matcher((String) v).find();
        return same(v, cond);
    }

    /** Whether a document matches a query document (fields by dotted path, any array element). */
    static boolean matchesDocument(BSONObject doc, BSONObject query) {
        for (String key : query.keySet()) {
            Object cond = query.get(key);
            List<Object> values = collect(doc, key);
            boolean any = false;
            if (values.isEmpty())
                any = matches(MISSING, cond);
            for (Object v : values)
                any |= matches(v, cond);
            Object raw = lookupRaw(doc, key);
            if (!any && isList(raw))
                any = matches(raw, cond);
            if (!any)
                return false;
        }
        return true;
    }
}
