/*
 * Declares a package-private generic one-argument function from A to B.
 */
package com.ibm.nosql.bson.util;

interface Function<A, B> {
    public B apply(final A in);
}
