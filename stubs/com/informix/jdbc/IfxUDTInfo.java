// Stand-in for the Informix JDBC driver's com.informix.jdbc.IfxUDTInfo: the description of a user-defined
// type (its Informix type code and, for row and collection types, the metadata of its fields).
package com.informix.jdbc;

public class IfxUDTInfo {

    private final String name;
    private final int ifxType;
    private final IfxResultSetMetaData metaData;

    IfxUDTInfo(String name, int ifxType, IfxResultSetMetaData metaData) {
        this.name = name;
        this.ifxType = ifxType;
        this.metaData = metaData;
    }

    public int getIfxType() {
        return ifxType;
    }

    public IfxResultSetMetaData getMetaData() {
        return metaData;
    }

    @Override
    public String toString() {
        return name;
    }
}
