// Part of the stand-in for the Informix JDBC driver (com.informix.jdbc): the SQLInput and SQLOutput through
// which an SQLData value of an opaque type such as bson is read from and written to its bytes.
package com.informix.jdbc;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

final class IfxSQLData {

    private IfxSQLData() {
    }

    /** An SQLData value as the bytes it writes. */
    static byte[] write(SQLData value) throws SQLException {
        // Every value must be written through writeBytes alone: each call appends its bytes to the
        // result, and any other SQLOutput method throws SQLFeatureNotSupportedException, where a
        // full JDBC SQLOutput accepts every attribute type.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        SQLOutput stream = (SQLOutput) Proxy.newProxyInstance(IfxSQLData.class.getClassLoader(),
                new Class<?>[] { SQLOutput.class }, (proxy, method, args) -> {
                    if (method.getName().equals("writeBytes")) {
                        byte[] bytes = (byte[]) args[0];
                        out.write(bytes, 0, bytes.length);
                        return null;
                    }
                    throw new SQLFeatureNotSupportedException("opaque types are written as bytes: " + method.getName());
                });
        value.writeSQL(stream);
        return out.toByteArray();
    }

    /** A new value of the mapped class, read from the bytes. */
    static Object read(Class<?> type, String typeName, final byte[] bytes) throws SQLException {
        SQLData value;
        try {
            value = (SQLData) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw IfxErrors.error(-79700, "cannot make a " + type.getName() + " for " + typeName, e);
        }
        // Each readBytes call returns the same whole array rather than reading the next attribute
        // as a JDBC SQLInput does, and wasNull only tells whether that array is null.
        SQLInput stream = (SQLInput) Proxy.newProxyInstance(IfxSQLData.class.getClassLoader(),
                new Class<?>[] { SQLInput.class }, (proxy, method, args) -> {
                    if (method.getName().equals("readBytes")) {
                        return bytes;
                    }
                    if (method.getName().equals("wasNull")) {
                        return bytes == null;
                    }
                    throw new SQLFeatureNotSupportedException("opaque types are read as bytes: " + method.getName());
                });
        value.readSQL(stream, typeName);
        return value;
    }
}
