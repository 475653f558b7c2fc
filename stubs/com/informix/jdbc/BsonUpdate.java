// Part of the stand-in for the Informix server behind com.informix.jdbc: bson_update(doc, update), the
// server-side update of a BSON document. It applies the update operators $set, $unset, $inc, $mul,
// $rename, $min, $max, $currentDate, $setOnInsert (which only an insert uses), $push (with $each,
// $slice, $sort and $position), $pushAll, $addToSet (with $each), $pop, $pull, $pullAll and $bit, or
// replaces the document (keeping its _id) when the update holds no operator. What it cannot apply is
// refused with error -9659, on which the listener updates on the client instead.
package com.informix.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.BSONTimestamp;
import org.bson.types.BasicBSONList;

public final class BsonUpdate {

    private static final Object MISSING = BsonFunctions.MISSING;

    private BsonUpdate() {
    }

    private static SQLException refuse(String message) {
        return IfxErrors.error(-9659, "The server does not support the specified UPDATE operation on JSON documents: "
                + message, null);
    }

    public static byte[] update(byte[] doc, byte[] update) throws SQLException {
        BSONObject result = BsonFunctions.decode(doc);
        BSONObject spec = BsonFunctions.decode(update);
        if (result == null || spec == null) {
            return null;
        }
        boolean operators = false;
        for (String op : spec.keySet()) {
            operators |= op.startsWith("$");
        }
        if (!operators) {
            BSONObject replacement = new BasicBSONObject();
            if (result.containsField("_id")) {
                replacement.put("_id", result.get("_id"));
            }
            replacement.putAll(spec);
            return BsonFunctions.encode(replacement);
        }
        for (String op : spec.keySet()) {
            if (!(spec.get(op) instanceof BSONObject) || !op.startsWith("$")) {
                throw refuse(op);
            }
            BSONObject fields = (BSONObject) spec.get(op);
            for (String path : fields.keySet()) {
                apply(result, op, path, fields.get(path));
            }
        }
        return BsonFunctions.encode(result);
    }

    static Object get(BSONObject doc, String path) {
        Object current = doc;
        for (String part : path.split("\\.")) {
            if (current instanceof List && part.matches("\\d+")) {
                List<?> list = (List<?>) current;
                int i = Integer.parseInt(part);
                current = i < list.size() ? list.get(i) : MISSING;
            } else if (current instanceof BSONObject && !(current instanceof List)
                    && ((BSONObject) current).containsField(part)) {
                current = ((BSONObject) current).get(part);
            } else {
                return MISSING;
            }
        }
        return current;
    }

    private static void apply(BSONObject doc, String op, String path, Object arg) throws SQLException {
        Object old = get(doc, path);
        if (op.equals("$set")) {
            BsonFunctions.putPath(doc, path, arg);
        } else if (op.equals("$unset")) {
            BsonFunctions.removePath(doc, path);
        } else if (op.equals("$setOnInsert")) {
            return;
        } else if (op.equals("$inc") || op.equals("$mul")) {
            if (!(arg instanceof Number) || (old != MISSING && !(old instanceof Number))) {
                throw refuse(op + " needs numbers: " + path);
            }
            Number base = old == MISSING ? Integer.valueOf(0) : (Number) old;
            BsonFunctions.putPath(doc, path, op.equals("$inc") ? add(base, (Number) arg) : multiply(base, (Number) arg));
        } else if (op.equals("$rename")) {
            if (!(arg instanceof String)) {
                throw refuse("$rename needs a field name: " + path);
            }
            if (old != MISSING) {
                BsonFunctions.removePath(doc, path);
                BsonFunctions.putPath(doc, (String) arg, old);
            }
        } else if (op.equals("$min") || op.equals("$max")) {
            int c = old == MISSING ? 0 : BsonFunctions.compare(arg, old);
            if (old == MISSING || (op.equals("$min") ? c < 0 : c > 0)) {
                BsonFunctions.putPath(doc, path, arg);
            }
        } else if (op.equals("$currentDate")) {
            boolean timestamp = arg instanceof BSONObject && "timestamp".equals(((BSONObject) arg).get("$type"));
            BsonFunctions.putPath(doc, path, timestamp ? new BSONTimestamp((int) (System.currentTimeMillis() / 1000), 1)
                    : new Date());
        } else if (op.equals("$bit")) {
            if (!(arg instanceof BSONObject) || !(old == MISSING || old instanceof Integer || old instanceof Long)) {
                throw refuse("$bit needs integers: " + path);
            }
            long value = old == MISSING ? 0 : ((Number) old).longValue();
            boolean wide = old instanceof Long;
            for (String how : ((BSONObject) arg).keySet()) {
                Number n = (Number) ((BSONObject) arg).get(how);
                wide |= n instanceof Long;
                value = how.equals("and") ? value & n.longValue() : how.equals("or") ? value | n.longValue()
                        : how.equals("xor") ? value ^ n.longValue() : value;
            }
            BsonFunctions.putPath(doc, path, wide ? (Object) value : (Object) (int) value);
        } else {
            array(doc, op, path, arg, old);
        }
    }

    private static void array(BSONObject doc, String op, String path, Object arg, Object old) throws SQLException {
        if (old != MISSING && !(old instanceof List)) {
            throw refuse(op + " needs an array: " + path);
        }
        List<Object> list = new BasicBSONList();
        if (old != MISSING) {
            list.addAll((List<?>) old);
        }
        if (op.equals("$push") || op.equals("$pushAll") || op.equals("$addToSet")) {
            BSONObject modifiers = arg instanceof BSONObject && !(arg instanceof List)
                    && ((BSONObject) arg).containsField("$each") ? (BSONObject) arg : null;
            List<?> items = op.equals("$pushAll") ? (List<?>) arg : modifiers != null
                    ? (List<?>) modifiers.get("$each") : Arrays.asList(arg);
            int position = modifiers != null && modifiers.get("$position") instanceof Number
                    ? Math.min(((Number) modifiers.get("$position")).intValue(), list.size()) : list.size();
            for (Object item : items) {
                if (op.equals("$addToSet") && contains(list, item)) {
                    continue;
                }
                list.add(position++, item);
            }
            if (modifiers != null && modifiers.containsField("$sort")) {
                sort(list, modifiers.get("$sort"));
            }
            if (modifiers != null && modifiers.get("$slice") instanceof Number) {
                int slice = ((Number) modifiers.get("$slice")).intValue();
                List<Object> kept = slice >= 0 ? list.subList(0, Math.min(slice, list.size()))
                        : list.subList(Math.max(0, list.size() + slice), list.size());
                list = new BasicBSONList();
                list.addAll(new ArrayList<Object>(kept));
            }
        } else if (op.equals("$pop")) {
            if (!list.isEmpty()) {
                list.remove(arg instanceof Number && ((Number) arg).intValue() < 0 ? 0 : list.size() - 1);
            }
        } else if (op.equals("$pull") || op.equals("$pullAll")) {
            List<Object> kept = new BasicBSONList();
            for (Object element : list) {
                boolean pull = op.equals("$pullAll") ? contains((List<?>) arg, element) : matches(element, arg);
                if (!pull) {
                    kept.add(element);
                }
            }
            list = kept;
        } else {
            throw refuse(op);
        }
        if (old != MISSING || !list.isEmpty() || op.startsWith("$push") || op.equals("$addToSet")) {
            BsonFunctions.putPath(doc, path, list);
        }
    }

    private static boolean contains(List<?> list, Object item) {
        for (Object element : list) {
            if (equal(element, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(Object a, Object b) {
        return Arrays.equals(BsonFunctions.key(a), BsonFunctions.key(b));
    }

    /** Whether an element meets the condition of $pull: a value, or a document of conditions. */
    private static boolean matches(Object element, Object condition) throws SQLException {
        if (!(condition instanceof BSONObject) || condition instanceof List) {
            return equal(element, condition);
        }
        BSONObject c = (BSONObject) condition;
        for (String key : c.keySet()) {
            Object value = key.startsWith("$") ? element : element instanceof BSONObject ? get((BSONObject) element, key)
                    : MISSING;
            if (!test(value, key.startsWith("$") ? key : null, c.get(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Object value, String op, Object arg) throws SQLException {
        if (op == null) {
            if (arg instanceof BSONObject && !(arg instanceof List)) {
                for (String key : ((BSONObject) arg).keySet()) {
                    if (key.startsWith("$")) {
                        return matches(value, arg);
                    }
                }
            }
            return value != MISSING && equal(value, arg);
        }
        if (op.equals("$in") || op.equals("$nin")) {
            return (value != MISSING && contains((List<?>) arg, value)) == op.equals("$in");
        }
        if (op.equals("$ne")) {
            return value == MISSING || !equal(value, arg);
        }
        if (op.equals("$exists")) {
            return (value != MISSING) == Boolean.TRUE.equals(arg);
        }
        if (value == MISSING || !sameKind(value, arg)) {
            return false;
        }
        int c = BsonFunctions.compare(value, arg);
        if (op.equals("$eq")) return c == 0;
        if (op.equals("$gt")) return c > 0;
        if (op.equals("$gte")) return c >= 0;
        if (op.equals("$lt")) return c < 0;
        if (op.equals("$lte")) return c <= 0;
        throw refuse("$pull with " + op);
    }

    private static boolean sameKind(Object a, Object b) {
        return BsonFunctions.key(a)[0] == BsonFunctions.key(b)[0];
    }

    private static void sort(List<Object> list, final Object spec) {
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                if (spec instanceof BSONObject) {
                    for (String key : ((BSONObject) spec).keySet()) {
                        int sign = ((Number) ((BSONObject) spec).get(key)).intValue() < 0 ? -1 : 1;
                        Object x = a instanceof BSONObject ? get((BSONObject) a, key) : MISSING;
                        Object y = b instanceof BSONObject ? get((BSONObject) b, key) : MISSING;
                        int c = BsonFunctions.compare(x == MISSING ? null : x, y == MISSING ? null : y);
                        if (c != 0) {
                            return sign * c;
                        }
                    }
                    return 0;
                }
                return (((Number) spec).intValue() < 0 ? -1 : 1) * BsonFunctions.compare(a, b);
            }
        });
    }

    static Number add(Number a, Number b) {
        if (a instanceof Double || b instanceof Double || a instanceof Float || b instanceof Float) {
            return a.doubleValue() + b.doubleValue();
        }
        long sum = a.longValue() + b.longValue();
        return (a instanceof Long || b instanceof Long || sum != (int) sum) ? Long.valueOf(sum) : Integer.valueOf((int) sum);
    }

    private static Number multiply(Number a, Number b) {
        if (a instanceof Double || b instanceof Double || a instanceof Float || b instanceof Float) {
            return a.doubleValue() * b.doubleValue();
        }
        long product = a.longValue() * b.longValue();
        return (a instanceof Long || b instanceof Long || product != (int) product) ? Long.valueOf(product)
                : Integer.valueOf((int) product);
    }
}
