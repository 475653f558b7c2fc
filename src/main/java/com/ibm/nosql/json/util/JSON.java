/*
 * Entry point for parsing JSON text: the com.mongodb.util.JSON parser reads the text while a
 * JSONCallback builds this package's document and list types and turns extended JSON forms into
 * values.
 */
package com.ibm.nosql.json.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Parses JSON text into BasicDBObjects, BasicDBLists and the BSON types of the extended JSON
 * forms ({"$oid" : ...}, {"$date" : ...}, ...). The text itself is read by com.mongodb.util.JSON.
 */
public class JSON {

    /**
     * The keys that make a document the extended JSON form of a value.
     */
    public static final Collection<String> JSONSpecialTypes__ = Collections.unmodifiableSet(
        new HashSet<String>(Arrays.asList("$oid", "$date", "$timestamp", "$binary", "$regex", "$ts",
            "$code", "$ref", "$minKey", "$maxKey", "$uuid", "$numberLong")));

    /**
     * @throws com.mongodb.util.JSONParseException if s is not JSON
     */
    public static Object parse(String s) {
        // A new callback for each call, since the callback keeps the stack of open documents for a
        // single parse.
        return com.mongodb.util.JSON.parse(s, new JSONCallback());
    }
}
