/*
 * Checks the matcher that QueryUtils builds from a query against one fixed document. The document
 * holds a string, an int, a subdocument and a two-element list. Each query goes through matches()
 * and is expected to give true or false.
 */
package com.ibm.nosql.util.matcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.junit.Test;

import com.ibm.nosql.util.QueryUtils;

public class BsonMatcherTest {

    private static final BSONObject DOC = new BasicBSONObject("name", "t1")
            .append("n", 3)
            .append("key", new BasicBSONObject("a", 1))
            .append("tags", Arrays.asList("x", "y"));

    private static boolean matches(BSONObject query) {
        return QueryUtils.createBsonMatcherForQuery(query).matches(DOC);
    }

    @Test
    public void keyValues() {
        // A null query and an empty one both match every document.
        assertTrue(matches(null));
        assertTrue(matches(new BasicBSONObject()));
        // Numbers match across types. The query's 3.0 equals the stored int 3, and 1L on the next
        // line equals the int 1 reached through the dotted path key.a.
        assertTrue(matches(new BasicBSONObject("n", 3.0)));
        assertTrue(matches(new BasicBSONObject("key.a", 1L)));
        // A scalar matches a list field when any element equals it: y is in tags.
        assertTrue(matches(new BasicBSONObject("tags", "y")));
        assertTrue(matches(new BasicBSONObject("name", Pattern.compile("^t"))));
        assertFalse(matches(new BasicBSONObject("n", 4)));
        assertFalse(matches(new BasicBSONObject("missing", 1)));
        // A null value matches a missing field, while 1 against the same missing field does not.
        assertTrue(matches(new BasicBSONObject("missing", null)));
    }

    @Test
    public void andOr() {
        BSONObject hit = new BasicBSONObject("n", 3);
        BSONObject miss = new BasicBSONObject("n", 5);
        assertTrue(matches(new BasicBSONObject("$or", Arrays.asList(miss, hit))));
        assertFalse(matches(new BasicBSONObject("$or", Arrays.asList(miss))));
        assertFalse(matches(new BasicBSONObject("$and", Arrays.asList(hit, miss))));
        // Several fields in one query must all match, as with $and.
        assertTrue(matches(new BasicBSONObject("name", "t1").append("n", 3)));
        assertFalse(matches(new BasicBSONObject("name", "t1").append("n", 5)));
    }

    @Test
    public void severalFieldsKeepTheirNames() {
        // A whole subdocument and a whole list each match by equality, and the other field in the
        // same query still applies under its own name.
        assertTrue(matches(new BasicBSONObject("key", new BasicBSONObject("a", 1)).append("n", 3)));
        assertTrue(matches(new BasicBSONObject("tags", Arrays.asList("x", "y")).append("n", 3)));
        // Here $or picks n of 3, and the plain name field next to it must match as well.
        assertTrue(matches(new BasicBSONObject("$or", Arrays.asList(new BasicBSONObject("n", 5),
                new BasicBSONObject("n", 3))).append("name", "t1")));
    }
}
