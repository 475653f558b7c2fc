/*
 * Wraps org.bson's CodeWScope so that a scope of this package's BSONObject type can be given. A
 * scope that is not an org.bson object is copied through toMap.
 */
package com.ibm.nosql.bson.types;

import com.ibm.nosql.bson.BSONObject;

/**
 * JavaScript code with the document of variables it runs in.
 */
public class CodeWScope extends org.bson.types.CodeWScope {

    private static final long serialVersionUID = -6284832275113680002L;

    public CodeWScope(String code, BSONObject scope) {
        super(code, scope instanceof org.bson.BSONObject ? (org.bson.BSONObject) scope
                : new org.bson.BasicBSONObject(scope.toMap()));
    }
}
