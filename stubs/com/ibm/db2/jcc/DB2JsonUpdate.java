// Stand-in for the DB2 server's JSON update routine (SYSTOOLS.JSON_UPDATE): the update operators
// applied to a BSON document.
package com.ibm.db2.jcc;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * Applies a single MongoDB-style update operator, chosen by name in apply, to a BSON document in
 * place. It reads the current value at a dotted path through DB2Bson.lookupRaw, which gives
 * DB2Bson.MISSING when the path is absent. It writes back through set, which creates documents
 * along the path and pads arrays with nulls up to a numeric position. The array operators reach
 * their list through array, which creates an empty list for $push, $pushAll and $addToSet when the
 * field is absent or null. Bad operands and unknown operators raise an SQLException with SQLSTATE
 * 22546 and vendor code -20398.
 */
final class DB2JsonUpdate {

    private DB2JsonUpdate() {
    }

    static void apply(BSONObject doc, String op, String field, Object value) throws SQLException {
        if (op.equals("$set")) {
            set(doc, field, value);
        } else if (op.equals("$setOnInsert")) {
            // applies to inserted documents only; an update leaves the document as it is
        } else if (op.equals("$unset")) {
            unset(doc, field);
        } else if (op.equals("$inc") || op.equals("$mul")) {
            Object old = get(doc, field);
            if (!(value instanceof Number) || (old != DB2Bson.MISSING && !(old instanceof Number)))
                throw error(op + " needs numbers: " + field);
            Number a = old == DB2Bson.MISSING ? 0 : (Number) old;
            set(doc, field, arith(a, (Number) value, op.equals("$inc"), old == DB2Bson.MISSING));
        } else if (op.equals("$min") || op.equals("$max")) {
            Object old = get(doc, field);
            Integer c = old == DB2Bson.MISSING ? null : DB2Bson.compare(value, old);
            if (old == DB2Bson.MISSING || (c != null && (op.equals("$min") ? c < 0 : c > 0)))
                set(doc, field, value);
        } else if (op.equals("$rename")) {
            Object old = get(doc, field);
            if (old != DB2Bson.MISSING) {
                unset(doc, field);
                set(doc, String.valueOf(value), old);
            }
        } else if (op.equals("$currentDate")) {
            set(doc, field, new Date());
        } else if (op.equals("$bit")) {
            Object old = get(doc, field);
            if (!(value instanceof BSONObject) || (old != DB2Bson.MISSING && !(old instanceof Integer || old instanceof Long)))
                throw error("$bit needs an integer field and {and|or|xor: n}: " + field);
            long v = old == DB2Bson.MISSING ? 0 : ((Number) old).longValue();
            boolean isLong = old instanceof Long;
            BSONObject bits = (BSONObject) value;
            for (String k : bits.keySet()) {
                Number n = (Number) bits.get(k);
                isLong |= n instanceof Long;
                if (k.equals("and")) v &= n.longValue();
                else if (k.equals("or")) v |= n.longValue();
                else if (k.equals("xor")) v ^= n.longValue();
                else throw error("$bit takes and, or or xor: " + k);
            }
            set(doc, field, isLong ? (Object) Long.valueOf(v) : (Object) Integer.valueOf((int) v));
        } else if (op.equals("$push") || op.equals("$pushAll") || op.equals("$addToSet")) {
            List<Object> list = array(doc, field, true);
            List<?> items;
            if (op.equals("$pushAll"))
                items = asList(value);
            else if (value instanceof BSONObject && !(value instanceof List) && ((BSONObject) value).containsField("$each"))
                items = asList(((BSONObject) value).get("$each"));
            else {
                BasicBSONList one = new BasicBSONList();
                one.add(value);
                items = one;
            }
            for (Object item : items) {
                boolean present = false;
                if (op.equals("$addToSet"))
                    for (Object e : list)
                        present |= DB2Bson.same(e, item);
                if (!present)
                    list.add(item);
            }
        } else if (op.equals("$pop")) {
            List<Object> list = array(doc, field, false);
            if (list != null && !list.isEmpty()) {
                if (value instanceof Number && ((Number) value).intValue() < 0)
                    list.remove(0);
                else
                    list.remove(list.size() - 1);
            }
        } else if (op.equals("$pull") || op.equals("$pullAll")) {
            List<Object> list = array(doc, field, false);
            if (list != null) {
                for (Iterator<Object> it = list.iterator(); it.hasNext();) {
                    Object e = it.next();
                    boolean drop = false;
                    if (op.equals("$pullAll")) {
                        for (Object x : asList(value))
                            drop |= DB2Bson.same(e, x);
                    } else if (DB2Bson.isDocument(value) && DB2Bson.isDocument(e)
                            && !((BSONObject) value).keySet().isEmpty()
                            && !((BSONObject) value).keySet().iterator().next().startsWith("$")) {
                        drop = DB2Bson.matchesDocument((BSONObject) e, (BSONObject) value);
                    } else {
                        drop = DB2Bson.matches(e, value);
                    }
                    if (drop)
                        it.remove();
                }
            }
        } else {
            throw error("Unknown update operator " + op);
        }
    }

    private static SQLException error(String msg) {
        return DB2SqlException.of(msg, "22546", -20398);
    }

    private static List<?> asList(Object v) throws SQLException {
        if (!(v instanceof List))
            throw error("An array is needed: " + v);
        return (List<?>) v;
    }

    private static Number arith(Number a, Number b, boolean add, boolean missing) {
        if (a instanceof Double || b instanceof Double || a instanceof Float || b instanceof Float) {
            if (missing && !add)
                return 0.0;
            return add ? a.doubleValue() + b.doubleValue() : a.doubleValue() * b.doubleValue();
        }
        long r = missing && !add ? 0 : add ? a.longValue() + b.longValue() : a.longValue() * b.longValue();
        if ((a instanceof Long || b instanceof Long) || r != (int) r)
            return r;
        return (int) r;
    }

    private static Object get(BSONObject doc, String field) {
        return DB2Bson.lookupRaw(doc, field);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> array(BSONObject doc, String field, boolean create) throws SQLException {
        Object v = get(doc, field);
        if (v == DB2Bson.MISSING || v == null) {
            if (!create)
                return null;
            BasicBSONList l = new BasicBSONList();
            set(doc, field, l);
            return l;
        }
        if (!(v instanceof List))
            throw error("The field is not an array: " + field);
        return (List<Object>) v;
    }

    /** Sets a dotted path, making documents on the way; a number names an array position. */
    @SuppressWarnings("unchecked")
    static void set(BSONObject doc, String field, Object value) throws SQLException {
        String[] keys = field.split("\\.");
        Object cur = doc;
        for (int i = 0; i < keys.length; i++) {
            boolean last = i == keys.length - 1;
            if (cur instanceof List) {
                List<Object> list = (List<Object>) cur;
                Integer n = DB2Bson.index(keys[i]);
                if (n == null)
                    throw error("Cannot set field " + keys[i] + " of an array: " + field);
                while (list.size() <= n)
                    list.add(null);
                if (last) {
                    list.set(n, value);
                    return;
                }
                if (!(list.get(n) instanceof BSONObject))
                    list.set(n, new BasicBSONObject());
                cur = list.get(n);
            } else if (cur instanceof BSONObject) {
                BSONObject o = (BSONObject) cur;
                if (last) {
                    o.put(keys[i], value);
                    return;
                }
                Object next = o.get(keys[i]);
                if (!(next instanceof BSONObject)) {
                    if (next != null)
                        throw error("Cannot set a field under a value that is not a document: " + field);
                    next = new BasicBSONObject();
                    o.put(keys[i], next);
                }
                cur = next;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void unset(BSONObject doc, String field) {
        int dot = field.lastIndexOf('.');
        Object parent = dot < 0 ? doc : DB2Bson.lookupRaw(doc, field.substring(0, dot));
        String key = field.substring(dot + 1);
        if (parent instanceof List) {
            Integer n = DB2Bson.index(key);
            List<Object> list = (List<Object>) parent;
            if (n != null && n < list.size())
                list.set(n, null);
        } else if (parent instanceof BSONObject) {
            ((BSONObject) parent).removeField(key);
        }
    }
}
