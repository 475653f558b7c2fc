// Part of the stand-in for the Informix JDBC driver (com.informix.jdbc): the result sets of the stand-in
// server, H2 result sets seen through a proxy. A BSON value is read as the class that the connection's
// type map names for bson (as SQLData), else as IfxBSONObject, and a TimeSeries value as an IfmxTimeSeries;
// an SQLData value given to updateObject is written as its bytes; H2 intervals read as IntervalDF/IntervalYM;
// a column's name is its label (the alias it was selected as); errors carry Informix codes.
package com.informix.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;

import com.informix.lang.IntervalDF;
import com.informix.lang.IntervalYM;

final class IfxResultSet implements InvocationHandler {

    private final Object target;
    private final IfxSqliConnect connection;
    private final Statement statement;

    private IfxResultSet(Object target, IfxSqliConnect connection, Statement statement) {
        this.target = target;
        this.connection = connection;
        this.statement = statement;
    }

    static ResultSet wrap(ResultSet rs, IfxSqliConnect connection, Statement statement) {
        return (ResultSet) Proxy.newProxyInstance(IfxResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class },
                new IfxResultSet(rs, connection, statement));
    }

    static IfxResultSetMetaData wrap(ResultSetMetaData md, IfxSqliConnect connection) {
        return md == null ? null : (IfxResultSetMetaData) Proxy.newProxyInstance(IfxResultSet.class.getClassLoader(),
                new Class<?>[] { IfxResultSetMetaData.class }, new IfxResultSet(md, connection, null));
    }

    /** Whether the bytes are one BSON document: a length that matches and a closing zero. */
    static boolean isBson(byte[] b) {
        return b.length >= 5 && b[b.length - 1] == 0
                && ((b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24) == b.length;
    }

    @SuppressWarnings("unchecked")
    private Object convert(Object value, Map<String, Class<?>> map, int column) throws SQLException {
        if (value instanceof byte[] && target instanceof ResultSet) {
            ResultSetMetaData md = ((ResultSet) target).getMetaData();
            if (connection.isSeriesColumn(md.getSchemaName(column), md.getTableName(column), md.getColumnName(column))) {
                return new IfxTimeSeriesStore.Series(connection, (byte[]) value);
            }
        }
        // Any byte array whose first four bytes give its own length and whose last byte is zero is
        // returned as BSON, even from a plain binary column, whereas the real driver chooses the
        // Java type by the column's declared type.
        if (value instanceof byte[] && isBson((byte[]) value)) {
            Class<?> type = map == null ? null : map.get("bson");
            return type == null ? new IfxBSONObject((byte[]) value, false) : IfxSQLData.read(type, "bson", (byte[]) value);
        }
        if (value instanceof org.h2.api.Interval) {
            org.h2.api.Interval interval = (org.h2.api.Interval) value;
            if (interval.getQualifier().isYearMonth()) {
                long months = interval.getYears() * 12 + interval.getMonths();
                return new IntervalYM((int) (interval.isNegative() ? -months : months));
            }
            long seconds = ((interval.getDays() * 24 + interval.getHours()) * 60 + interval.getMinutes()) * 60
                    + interval.getSeconds();
            return new IntervalDF(interval.isNegative() ? -seconds : seconds,
                    interval.isNegative() ? -interval.getNanosOfSecond() : interval.getNanosOfSecond());
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy)
                    : "Ifx" + target;
        }
        if (name.equals("getConnection") && args == null) {
            return connection;
        }
        if (target instanceof ResultSetMetaData) {
            if (name.equals("getColumnExtendedId")) {
                int type = ((ResultSetMetaData) target).getColumnType((Integer) args[0]);
                return type == Types.VARBINARY ? IfxServer.BSON_EXTENDED_ID : 0;
            }
            if (name.equals("getChild")) {
                return null;
            }
            if (name.equals("getColumnName")) {
                return ((ResultSetMetaData) target).getColumnLabel((Integer) args[0]);
            }
        } else if (name.equals("getMetaData")) {
            return wrap(((ResultSet) target).getMetaData(), connection);
        } else if (name.equals("getStatement")) {
            return statement;
        } else if (name.equals("getObject") && (args.length == 1 || args[1] instanceof Map)) {
            Method one = ResultSet.class.getMethod("getObject", args[0] instanceof Integer ? int.class : String.class);
            Object value = call(one, new Object[] { args[0] });
            int column = args[0] instanceof Integer ? (Integer) args[0] : ((ResultSet) target).findColumn((String) args[0]);
            return convert(value, args.length == 1 ? connection.typeMap() : (Map<String, Class<?>>) args[1], column);
        } else if (name.equals("updateObject") && args[1] instanceof SQLData) {
            args[1] = IfxSQLData.write((SQLData) args[1]);
        }
        if (name.equals("unwrap") && ((Class<?>) args[0]).isInstance(proxy)) {
            return proxy;
        }
        if (name.equals("isWrapperFor") && ((Class<?>) args[0]).isInstance(proxy)) {
            return true;
        }
        return call(method, args);
    }

    private Object call(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof SQLException ? IfxErrors.map((SQLException) cause) : cause;
        }
    }
}
