/*
 * Applies MongoDB update documents to in-memory DBObjects through IfxUpdateProcessor and checks
 * the result, the error code of refused updates, or the generated SQL SET clause. Results are
 * mostly compared through toString, so the order of fields must match as well as their values.
 * apply passes false for both flags and, when given, a query document that positional $ paths
 * resolve against; assertFails expects a NosqlException carrying the given code.
 */
package com.ibm.nosql.informix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.JSONDBCallback;
import com.ibm.nosql.client.NosqlException;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import com.mongodb.util.JSON;

public class IfxUpdateProcessorTest {

    private static DBObject doc(String json) {
        return (DBObject) JSON.parse(json, new JSONDBCallback());
    }

    private static String update(String document, String update) {
        return apply(document, update, null).toString();
    }

    private static DBObject apply(String document, String update, String query) {
        return IfxUpdateProcessor.processUpdateOnDBObject(doc(document), doc(update), false, false,
                query == null ? null : doc(query));
    }

    private static void assertUpdate(String expected, String document, String update) {
        assertEquals(doc(expected).toString(), update(document, update));
    }

    private static void assertFails(int code, String document, String update) {
        try {
            update(document, update);
            fail("no error for " + update);
        } catch (NosqlException e) {
            assertEquals(e.getMessage(), code, e.getCode());
        }
    }

    @Test
    public void fieldOperators() {
        DBObject original = doc("{_id: 1, a: 1, b: {c: 2}, l: [1, 2]}");
        // 'l.3' on a two-element array pads index 2 with null, $unset on l.0 leaves a null in
        // place, and $inc on the missing n creates it as 3.
        DBObject updated = IfxUpdateProcessor.processUpdateOnDBObject(original,
                doc("{$set: {'b.d': 'x', 'l.3': 9}, $unset: {'b.c': 1, 'l.0': 1}, $inc: {a: 2.5, n: 3}}"),
                false, false);
        assertEquals(doc("{_id: 1, a: 3.5, b: {d: 'x'}, l: [null, 2, null, 9], n: 3}").toString(), updated.toString());
        // The input document is left as it was; the update builds a separate result.
        assertEquals("the original stays as it was", doc("{_id: 1, a: 1, b: {c: 2}, l: [1, 2]}"), original);

        // 2147483647 + 1 no longer fits an int, so the result is the Long 2147483648.
        assertEquals(Long.valueOf(2147483648L), apply("{a: 2147483647}", "{$inc: {a: 1}}", null).get("a"));
        assertUpdate("{a: 6, m: 0}", "{a: 2}", "{$mul: {a: 3, m: 5}}");
        assertUpdate("{c: 1, x: {z: 1, y: 2}}", "{a: 1, b: 2, c: 1}", "{$rename: {a: 'x.z', b: 'x.y'}}");
        // $min only lowers and $max only raises a value; a missing field takes the given value, as
        // c does.
        assertUpdate("{a: 1, b: 9, c: 5}", "{a: 3, b: 4}", "{$min: {a: 1, c: 5}, $max: {b: 9}}");
        assertUpdate("{a: 3, b: 9}", "{a: 3, b: 9}", "{$min: {a: 5}, $max: {b: 1}}");
        assertTrue(apply("{}", "{$currentDate: {d: true}}", null).get("d") instanceof Date);
        // Refused in turn: $inc on a string field, a non-numeric increment, and $set through a
        // number as if it were a subdocument.
        assertFails(10140, "{a: 'x'}", "{$inc: {a: 1}}");
        assertFails(10152, "{a: 1}", "{$inc: {a: 'x'}}");
        assertFails(10145, "{a: 1}", "{$set: {'a.b': 1}}");
    }

    @Test
    public void pushAndAddToSet() {
        // $push adds the array [4] as one element, while $pushAll appends 2 and 3 one by one.
        assertUpdate("{l: [1, 2, 3], m: [[4]]}", "{l: [1]}", "{$push: {m: [4]}, $pushAll: {l: [2, 3]}}");
        // Inserted at index 1 this gives [5, 3, 1, 0]; $slice 3 keeps the first three.
        assertUpdate("{l: [5, 3, 1]}", "{l: [5, 0]}", "{$push: {l: {$each: [3, 1], $position: 1, $slice: 3}}}");
        assertUpdate("{l: [{s: 9}, {s: 7}]}", "{l: [{s: 1}, {s: 7}]}", "{$push: {l: {$each: [{s: 9}], $sort: {s: -1}, $slice: 2}}}");
        // [1, 2, 3, 4, 5] sorted descending is [5, 4, 3, 2, 1]; $slice -2 keeps the last two, [2,
        // 1].
        assertUpdate("{l: [2, 1]}", "{l: [1, 2, 3]}", "{$push: {l: {$each: [4, 5], $sort: -1, $slice: -2}}}");
        assertUpdate("{l: [3, 1, null]}", "{l: []}", "{$push: {l: {$each: [null, 3, 1], $sort: -1}}}");
        // 2 matches 2.0, 1.0 matches 1 and {a: 1} matches the stored document, so only 3 is added.
        assertUpdate("{l: [1, 2.0, {a: 1}, 3]}", "{l: [1, 2.0, {a: 1}]}", "{$addToSet: {l: {$each: [2, {a: 1}, 3, 1.0]}}}");
        assertUpdate("{l: [2], m: [1]}", "{l: [1, 2], m: [1, 2]}", "{$pop: {l: -1, m: 1}}");
        assertFails(10141, "{l: 1}", "{$push: {l: 2}}");
        assertFails(12591, "{l: 'x'}", "{$addToSet: {l: 2}}");
        assertFails(10153, "{l: []}", "{$pushAll: {l: 2}}");
    }

    @Test
    public void pull() {
        // $pull of 2 also removes 2.0, so numbers are compared by value across types.
        assertUpdate("{l: [1, 3], m: ['b']}", "{l: [1, 2, 3, 2.0], m: ['a', 'b', 'c']}", "{$pull: {l: 2}, $pullAll: {m: ['a', 'c']}}");
        // Both conditions must hold, so 6 and 7 are removed while 1 and 9 stay.
        assertUpdate("{l: [1, 9]}", "{l: [1, 6, 7, 9]}", "{$pull: {l: {$gte: 6, $lt: 8}}}");
        assertUpdate("{l: ['x', 3]}", "{l: ['x', 1, 2, 3]}", "{$pull: {l: {$in: [1, 2]}}}");
        assertUpdate("{l: [{s: 8, i: 'A'}, {s: 9}]}", "{l: [{s: 8, i: 'A'}, {s: 8, i: 'B'}, {s: 9}]}", "{$pull: {l: {s: 8, i: 'B'}}}");
        assertUpdate("{l: [{s: 1}]}", "{l: [{s: 1}, {s: 7}]}", "{$pull: {l: {s: {$gt: 5}}}}");
        DBObject regex = new BasicDBObject("$regex", "^a").append("$options", "i");
        assertEquals(doc("{l: ['b']}").toString(), IfxUpdateProcessor.processUpdateOnDBObject(doc("{l: ['Ab', 'b', 'ax']}"),
                new BasicDBObject("$pull", new BasicDBObject("l", regex)), false, false).toString());
        assertFails(10142, "{l: 1}", "{$pull: {l: 1}}");
    }

    @Test
    public void bit() {
        // 13 & 10 = 8, then 8 | 4 = 12; the missing b counts as 0, and 0 ^ 3 = 3.
        assertUpdate("{a: 12, b: 3}", "{a: 13}", "{$bit: {a: {and: 10, or: 4}, b: {xor: 3}}}");
        assertEquals(Long.valueOf(5), apply("{a: 1}", "{$bit: {a: {or: {$numberLong: '4'}}}}", null).get("a"));
        assertFails(9016, "{a: 1}", "{$bit: {a: {not: 1}}}");
    }

    @Test
    public void positional() {
        String grades = "{_id: 1, g: [{n: 80, s: 'a'}, {n: 85, s: 'b'}, {n: 85, s: 'c'}]}";
        // The query g.n: 85 first matches index 1, so $ refers to that element, whose s is b.
        assertEquals("b", ((DBObject) ((java.util.List<?>) apply(grades, "{$set: {'g.$.n': 90}}", "{_id: 1, 'g.n': 85}")
                .get("g")).get(1)).get("s"));
        assertEquals(doc("[1, 7, 3]"), apply("{l: [1, 2, 3]}", "{$set: {'l.$': 7}}", "{l: 2}").get("l"));
        assertEquals(doc("[1, 2, 4]"), apply("{l: [1, 2, 3]}", "{$inc: {'l.$': 1}}", "{l: {$gt: 2}}").get("l"));
        assertEquals(doc("[{a: 1, b: 1}, {a: 2, b: 5}]"),
                apply("{l: [{a: 1, b: 1}, {a: 2, b: 2}]}", "{$set: {'l.$.b': 5}}", "{l: {$elemMatch: {a: 2}}}").get("l"));
        try {
            // The query does not constrain l, so $ has no element to stand for.
            apply("{l: [1, 2]}", "{$set: {'l.$': 7}}", "{x: 1}");
            fail();
        } catch (NosqlException e) {
            assertEquals(16650, e.getCode());
        }
    }

    @Test
    public void replacementAndUpsert() {
        // With no operators the document is replaced, keeping its _id.
        assertUpdate("{_id: 7, b: 2}", "{_id: 7, a: 1}", "{b: 2}");
        assertTrue(IfxUpdateProcessor.isWholeDocumentUpdate(doc("{b: 2}").toMap()));
        assertFalse(IfxUpdateProcessor.isWholeDocumentUpdate(doc("{$set: {b: 2}}").toMap()));

        // Operator conditions and $or are dropped, the dotted key becomes a subdocument and the
        // $and clause contributes f: 4.
        DBObject base = IfxUpdateProcessor.removeOperators(doc("{a: 1, 'c.d': 3, b: {$gt: 2}, $or: [{e: 1}], $and: [{f: 4}]}"));
        assertEquals(doc("{a: 1, c: {d: 3}, f: 4}"), base);
        DBObject update = doc("{$set: {b: 2}, $setOnInsert: {created: true}}");
        assertEquals(doc("{a: 1, c: {d: 3}, f: 4, b: 2, created: true}"),
                IfxUpdateProcessor.processUpdateOnDBObject(base, update, true, true));
        assertEquals("$setOnInsert only on insert", doc("{a: 1, c: {d: 3}, f: 4, b: 2}"),
                IfxUpdateProcessor.processUpdateOnDBObject(base, update, true, false));
    }

    @Test
    public void validation() {
        // Refused in turn: operators mixed with plain fields, an unknown operator, two operators
        // on one field, a path with its child, an empty path part, a part starting with $, and a
        // non-string $rename target.
        assertFails(10154, "{}", "{$set: {a: 1}, b: 2}");
        assertFails(10147, "{}", "{$foo: {a: 1}}");
        assertFails(10150, "{}", "{$set: {a: 1}, $inc: {a: 1}}");
        assertFails(10151, "{}", "{$set: {a: 1}, $unset: {'a.b': 1}}");
        assertFails(10149, "{}", "{$set: {'a.': 1}}");
        assertFails(15896, "{}", "{$set: {'a.$b': 1}}");
        assertFails(13494, "{a: 1}", "{$rename: {a: 1}}");
    }

    @Test
    public void relationalSetClause() {
        IfxUpdateProcessor processor = new IfxUpdateProcessor();
        // $min binds its value twice, once for the comparison and once as the new value;
        // $setOnInsert adds nothing to the clause.
        assertEquals(" SET a = ?, b = b + ?, c = NULL, d = CASE WHEN d IS NULL OR ? < d THEN ? ELSE d END",
                processor.processRelationalUpdate(doc("{$set: {a: 'x'}, $inc: {b: 2}, $unset: {c: 1}, $min: {d: 0}, $setOnInsert: {e: 1}}")));
        assertEquals(Arrays.<Object>asList("x", 2, 0, 0), processor.getParameterArguments());
        // A replacement document skips _id, and the parameter list holds only this call's value.
        assertEquals(" SET a = ?", processor.processRelationalUpdate(doc("{_id: 1, a: 5}")));
        assertEquals(Arrays.<Object>asList(5), processor.getParameterArguments());
        try {
            processor.processRelationalUpdate(doc("{$push: {a: 1}}"));
            fail();
        } catch (NosqlException e) {
            assertTrue(e.getMessage().contains("relational"));
        }
    }
}
