// Part of the stand-in for the Informix server behind com.informix.jdbc: the aggregates over BSON values.
// push and addtoset gather the values of one-field documents (bson_get results) into an array under the
// same field name, push2 and addtoset2 merge such arrays; ifx_max and ifx_min, which the driver puts in
// place of MAX and MIN, compare BSON values in BSON order and other values as SQL does.
package com.informix.jdbc;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import org.h2.api.AggregateFunction;

public final class BsonAggregates {

    private BsonAggregates() {
    }

    /** Gathers the values of the one-field documents it is given. */
    abstract static class Gather implements AggregateFunction {

        private String name;
        private final List<Object> values = new ArrayList<Object>();
        private final List<byte[]> keys = new ArrayList<byte[]>();

        abstract boolean distinct();

        abstract boolean merge();

        @Override
        public int getType(int[] inputTypes) {
            return Types.VARBINARY;
        }

        @Override
        public void add(Object value) {
            if (!(value instanceof byte[])) {
                return;
            }
            BSONObject doc = BsonFunctions.decode((byte[]) value);
            for (String key : doc.keySet()) {
                name = name == null ? key : name;
                Object v = doc.get(key);
                for (Object element : merge() && v instanceof List ? (List<?>) v : Arrays.asList(v)) {
                    byte[] k = BsonFunctions.key(element);
                    boolean seen = false;
                    for (byte[] other : distinct() ? keys : new ArrayList<byte[]>()) {
                        seen |= Arrays.equals(k, other);
                    }
                    if (!seen) {
                        values.add(element);
                        keys.add(k);
                    }
                }
                break;
            }
        }

        @Override
        public Object getResult() {
            if (name == null) {
                return null;
            }
            BasicBSONList list = new BasicBSONList();
            list.addAll(values);
            return BsonFunctions.encode(new BasicBSONObject(name, list));
        }
    }

    public static final class Push extends Gather {
        boolean distinct() {
            return false;
        }

        boolean merge() {
            return false;
        }
    }

    public static final class AddToSet extends Gather {
        boolean distinct() {
            return true;
        }

        boolean merge() {
            return false;
        }
    }

    public static final class Push2 extends Gather {
        boolean distinct() {
            return false;
        }

        boolean merge() {
            return true;
        }
    }

    public static final class AddToSet2 extends Gather {
        boolean distinct() {
            return true;
        }

        boolean merge() {
            return true;
        }
    }

    /** The greatest (or least) value; BSON documents by the BSON order of their first value. */
    abstract static class Extreme implements AggregateFunction {

        private Object best;

        abstract int sign();

        @Override
        public int getType(int[] inputTypes) {
            return inputTypes[0] == Types.OTHER || inputTypes[0] == Types.NULL ? Types.VARBINARY : inputTypes[0];
        }

        @SuppressWarnings("unchecked")
        @Override
        public void add(Object value) throws SQLException {
            if (value == null) {
                return;
            }
            int c;
            if (best == null) {
                c = sign();
            } else if (value instanceof byte[] && IfxResultSet.isBson((byte[]) value)) {
                c = unsigned(BsonFunctions.sortKey((byte[]) value), BsonFunctions.sortKey((byte[]) best));
            } else {
                c = ((Comparable<Object>) value).compareTo(best);
            }
            if (c * sign() > 0) {
                best = value;
            }
        }

        private static int unsigned(byte[] a, byte[] b) {
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : -1) : 1;
            }
            for (int i = 0; i < Math.min(a.length, b.length); i++) {
                int d = (a[i] & 0xff) - (b[i] & 0xff);
                if (d != 0) {
                    return d;
                }
            }
            return a.length - b.length;
        }

        @Override
        public Object getResult() {
            return best;
        }
    }

    public static final class Max extends Extreme {
        int sign() {
            return 1;
        }
    }

    public static final class Min extends Extreme {
        int sign() {
            return -1;
        }
    }
}
