/*
 * Subclass of org.bson's Code that passes the source string through.
 */
package com.ibm.nosql.bson.types;

/**
 * JavaScript code.
 */
public class Code extends org.bson.types.Code {

    private static final long serialVersionUID = 475535263314046697L;

    public Code(String code) {
        super(code);
    }
}
