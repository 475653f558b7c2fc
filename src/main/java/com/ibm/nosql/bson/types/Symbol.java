/*
 * Subclass of org.bson's Symbol in this package; the constructor passes the string through
 * unchanged.
 */
package com.ibm.nosql.bson.types;

/**
 * A BSON symbol: a string kept apart from ordinary strings.
 */
public class Symbol extends org.bson.types.Symbol {

    private static final long serialVersionUID = 1326269319883146072L;

    public Symbol(String symbol) {
        super(symbol);
    }
}
