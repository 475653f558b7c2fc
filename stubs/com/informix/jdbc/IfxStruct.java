// Stand-in for the Informix JDBC driver's com.informix.jdbc.IfxStruct: a value of a named or unnamed row
// type, as its attributes.
package com.informix.jdbc;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

public class IfxStruct implements Struct {

    private final String typeName;
    private final Object[] attributes;

    public IfxStruct(String typeName, Object[] attributes) {
        this.typeName = typeName;
        this.attributes = attributes;
    }

    @Override
    public String getSQLTypeName() throws SQLException {
        return typeName;
    }

    @Override
    public Object[] getAttributes() throws SQLException {
        return attributes;
    }

    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
        // Ignores the map, unlike JDBC Struct, which applies it to attribute types.
        return attributes;
    }
}
