// Stand-in for the wire listener's own document type (com.ibm.nosql.wireListener.bson): the host's
// documents are org.bson documents.
package com.ibm.nosql.wireListener.bson;

public class BasicBSONObject extends org.bson.BasicBSONObject {

    private static final long serialVersionUID = 1L;
}
