// Stand-in for the DB2 server's JSON routines (the built-in JSON_VAL and the SYSTOOLS JSON_* functions)
// as Java functions of the H2 engine behind the DB2 stand-in, over documents stored as BSON.
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;
import org.h2.tools.SimpleResultSet;

/**
 * The functions return typed values as text (see {@link DB2Bson#asText}); the driver casts each call
 * to the SQL type its type code names, so one Java function serves every type code.
 */
public final class DB2JsonRoutines {

    private DB2JsonRoutines() {
    }

    /** JSON_VAL(document, path, type): the field's value, SQLSTATE 22547 for an array under ":na". */
    public static String jsonVal(byte[] data, String path, String type) throws SQLException {
        BSONObject doc = DB2Bson.decode(data);
        if (doc == null || path == null || type == null)
            return null;
        boolean na = type.endsWith(":na");
        return DB2Bson.asText(DB2Bson.lookup(doc, path, na), type);
    }

    /** JSON_BINARY(document, path, length): the field in binary form. */
    public static byte[] jsonBinary(byte[] data, String path, int length) throws SQLException {
        BSONObject doc = DB2Bson.decode(data);
        if (doc == null || path == null)
            return null;
        Object v = DB2Bson.lookup(doc, path, false);
        if (v == DB2Bson.MISSING)
            return null;
        byte[] b = DB2Bson.toBinaryForm(v);
        return b.length > length ? null : b;
    }

    /** JSON_BINARY2(document, path, length): a document holding only the path (a projection). */
    public static byte[] jsonBinary2(byte[] data, String path, int length) throws SQLException {
        BSONObject doc = DB2Bson.decode(data);
        if (doc == null || path == null)
            return null;
        Object p = DB2Bson.project(doc, path.split("\\.", -1), 0);
        if (p == DB2Bson.MISSING || !(p instanceof BSONObject))
            return null;
        return DB2Bson.encode((BSONObject) p);
    }

    /** JSON_LEN(document, path): the number of elements of an array field. */
    public static Integer jsonLen(byte[] data, String path) throws SQLException {
        BSONObject doc = DB2Bson.decode(data);
        if (doc == null || path == null)
            return null;
        Object v = DB2Bson.lookupRaw(doc, path);
        return v instanceof List ? Integer.valueOf(((List<?>) v).size()) : null;
    }

    /** JSON_TYPE(document, path, length): the BSON type code of the field. */
    public static Integer jsonType(byte[] data, String path, int length) throws SQLException {
        BSONObject doc = DB2Bson.decode(data);
        if (doc == null || path == null)
            return null;
        Object v = DB2Bson.lookupRaw(doc, path);
        return v == DB2Bson.MISSING ? null : Integer.valueOf(DB2Bson.typeOf(v));
    }

    public static Integer regMatches(String text, String pattern) {
        return regMatches(text, pattern, null);
    }

    /** REG_MATCHES(text, pattern, flags): 1 when the pattern is found in the text. */
    public static Integer regMatches(String text, String pattern, String flags) {
        if (text == null || pattern == null)
            return null;
        int f = 0;
        if (flags != null) {
            if (flags.indexOf('i') >= 0) f |= Pattern.CASE_INSENSITIVE;
            if (flags.indexOf('m') >= 0) f |= Pattern.MULTILINE;
            if (flags.indexOf('s') >= 0) f |= Pattern.DOTALL;
            if (flags.indexOf('x') >= 0) f |= Pattern.COMMENTS;
        }
        return Pattern.compile(pattern, f).matcher(text).find() ? 1 : 0;
    }

    /** JSON_TABLE(document, path, type): one row (TYPE, VALUE) per value at the path. */
    public static ResultSet jsonTable(Connection con, byte[] data, String path, String type) throws SQLException {
        return table(con, data, path, type, false);
    }

    /** JSON_TABLE_BINARY(document, path, type): as JSON_TABLE, each VALUE in binary form. */
    public static ResultSet jsonTableBinary(Connection con, byte[] data, String path, String type) throws SQLException {
        return table(con, data, path, type, true);
    }

    private static ResultSet table(Connection con, byte[] data, String path, String type, boolean binary)
            throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("TYPE", Types.INTEGER, 10, 0);
        if (binary)
            rs.addColumn("VALUE", Types.VARBINARY, DB2Bson.length(type, 2048), 0);
        else
            rs.addColumn("VALUE", Types.VARCHAR, DB2Bson.length(type, 2048), 0);
        if (con.getMetaData().getURL().equals("jdbc:columnlist:connection"))
            return rs;
        BSONObject doc = DB2Bson.decode(data);
        if (doc == null || path == null)
            return rs;
        for (Object v : DB2Bson.collect(doc, path)) {
            if (binary)
                rs.addRow(DB2Bson.typeOf(v), DB2Bson.toBinaryForm(v));
            else
                rs.addRow(DB2Bson.typeOf(v), DB2Bson.asText(v, type.startsWith("b") ? "s:2048" : type));
        }
        return rs;
    }

    /** Number of rows JSON_TABLE gives; used where the driver turns a correlated JSON_TABLE into a range. */
    public static int jsonTableCount(byte[] data, String path, String type) throws SQLException {
        List<Object> l = values(data, path);
        return l.size();
    }

    /** VALUE of row pos (from 1) of JSON_TABLE, as text of the type. */
    public static String jsonTableValue(byte[] data, String path, String type, int pos) throws SQLException {
        List<Object> l = values(data, path);
        if (pos < 1 || pos > l.size())
            return null;
        return DB2Bson.asText(l.get(pos - 1), type.startsWith("b") ? "s:2048" : type);
    }

    /** VALUE of row pos (from 1) of JSON_TABLE_BINARY. */
    public static byte[] jsonTableBinaryValue(byte[] data, String path, String type, int pos) throws SQLException {
        List<Object> l = values(data, path);
        if (pos < 1 || pos > l.size())
            return null;
        return DB2Bson.toBinaryForm(l.get(pos - 1));
    }

    // the last document expanded, kept per thread since a range asks once per position
    private static final ThreadLocal<Object[]> lastValues__ = new ThreadLocal<Object[]>();

    private static List<Object> values(byte[] data, String path) throws SQLException {
        Object[] last = lastValues__.get();
        if (last != null && Arrays.equals((byte[]) last[0], data) && last[1].equals(path)) {
            @SuppressWarnings("unchecked")
            List<Object> l = (List<Object>) last[2];
            return l;
        }
        BSONObject doc = DB2Bson.decode(data);
        List<Object> l = doc == null || path == null ? new BasicBSONList() : DB2Bson.collect(doc, path);
        lastValues__.set(new Object[] { data, path, l });
        return l;
    }

    /**
     * JSON_UPDATE(document, operator, field, value, position): the document changed by one update
     * operator; an empty operator and field replace the document by the value. The value is in
     * binary form; position replaces "$" in the field.
     */
    public static byte[] jsonUpdate(byte[] data, String op, String field, byte[] value, Integer pos) throws SQLException {
        if (op == null || op.length() == 0) {
            if (value == null)
                return data;
            Object v = DB2Bson.fromBinaryForm(value);
            if (!(v instanceof BSONObject) || v instanceof List)
                throw DB2SqlException.of("The replacement is not a document.", "22546", -20398);
            return DB2Bson.encode((BSONObject) v);
        }
        BSONObject doc = DB2Bson.decode(data);
        if (doc == null)
            doc = new BasicBSONObject();
        if (field == null)
            return data;
        if (field.contains("$")) {
            if (pos == null || pos < 0)
                throw DB2SqlException.of("The positional operator did not find the match needed from the query.",
                        "22546", -20398);
            field = field.replace(".$.", "." + pos + ".");
            if (field.endsWith(".$"))
                field = field.substring(0, field.length() - 1) + pos;
        }
        Object v = value == null ? null : DB2Bson.fromBinaryForm(value);
        DB2JsonUpdate.apply(doc, op, field, v);
        return DB2Bson.encode(doc);
    }

    /**
     * JSON_GET_POS_ARR_INDEX(document, query): the position of the first array element that the query
     * matched, for the positional "$" operator; -1 when no array element matched.
     */
    public static Integer jsonGetPosArrIndex(byte[] data, byte[] query) throws SQLException {
        BSONObject doc = DB2Bson.decode(data);
        Object q = DB2Bson.fromBinaryForm(query);
        if (doc == null || !(q instanceof BSONObject))
            return -1;
        BSONObject qo = (BSONObject) q;
        for (String key : qo.keySet()) {
            if (key.startsWith("$"))
                continue;
            String[] keys = key.split("\\.");
            Object cur = doc;
            for (int i = 0; i < keys.length; i++) {
                if (DB2Bson.isList(cur)) {
                    List<?> list = (List<?>) cur;
                    String rest = join(keys, i);
                    for (int n = 0; n < list.size(); n++) {
                        Object e = list.get(n);
                        if (DB2Bson.isDocument(e) && DB2Bson.matchesDocument((BSONObject) e, new BasicBSONObject(rest, qo.get(key))))
                            return n;
                    }
                    break;
                }
                if (!DB2Bson.isDocument(cur) || !((BSONObject) cur).containsField(keys[i])) {
                    cur = DB2Bson.MISSING;
                    break;
                }
                cur = ((BSONObject) cur).get(keys[i]);
            }
            if (DB2Bson.isList(cur)) {
                List<?> list = (List<?>) cur;
                Object cond = qo.get(key);
                if (cond instanceof BSONObject && ((BSONObject) cond).containsField("$elemMatch"))
                    cond = ((BSONObject) cond).get("$elemMatch");
                for (int n = 0; n < list.size(); n++) {
                    Object e = list.get(n);
                    boolean m = DB2Bson.matches(e, cond);
                    if (!m && DB2Bson.isDocument(e) && cond instanceof BSONObject && !(cond instanceof List)
                            && !((BSONObject) cond).keySet().iterator().next().startsWith("$"))
                        m = DB2Bson.matchesDocument((BSONObject) e, (BSONObject) cond);
                    if (m)
                        return n;
                }
            }
        }
        return -1;
    }

    private static String join(String[] keys, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < keys.length; i++) {
            if (sb.length() > 0)
                sb.append('.');
            sb.append(keys[i]);
        }
        return sb.toString();
    }

    /** JSON_REGISTER(schema, name): records the table schema.name(ID, DATA) as a collection of ObjectId ids. */
    public static void jsonRegister(Connection con, String schema, String name) throws SQLException {
        PreparedStatement ps = con.prepareStatement("INSERT INTO SYSTOOLS.SYSJSON_INDEX (IDXNAME, COLLECTION, FIELD,"
                + " DATATYPE, LENGTH, COLNAME, DIRECTION, \"UNIQUE\", IDXTYPE, SKIPINVALID, COLLECTION_SCHEMA)"
                + " VALUES (NULL, ?, 'ID', '$oid', 12, 'ID', 1, 1, 'normal', 0, ?)");
        try {
            ps.setString(1, name);
            ps.setString(2, schema);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** JSON_DEREGISTER(schema, name): forgets the collection schema.name; its table stays. */
    public static void jsonDeregister(Connection con, String schema, String name) throws SQLException {
        PreparedStatement ps = con.prepareStatement(
                "DELETE FROM SYSTOOLS.SYSJSON_INDEX WHERE COLLECTION_SCHEMA = ? AND COLLECTION = ?");
        try {
            ps.setString(1, schema);
            ps.setString(2, name);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** Text of a binary value given as hex (the cast the driver puts on 'b' values). */
    public static byte[] bits(String hex) {
        if (hex == null)
            return null;
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** VARCHAR_BIT_FORMAT(value): a character string of hex digits as binary; binary stays as it is. */
    public static byte[] varcharBitFormat(byte[] value) {
        // Returns its argument unchanged in this stub. DB2's VARCHAR_BIT_FORMAT converts a
        // character string of hex digits into bit data by a format string.
        return value;
    }

    /** BLOB(string): the string's bytes as a BLOB. */
    public static byte[] blob(String s) {
        return s == null ? null : s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** CONTAINS(document, 'field: words'): 1 when every word occurs in the field's text (or in any field for no field). */
    public static Integer contains(byte[] data, String search) throws SQLException {
        BSONObject doc = DB2Bson.decode(data);
        if (doc == null || search == null)
            return 0;
        String field = null;
        String words = search;
        int colon = search.indexOf(':');
        if (colon > 0 && search.substring(0, colon).trim().matches("[^\\s]+")) {
            field = search.substring(0, colon).trim();
            words = search.substring(colon + 1);
        }
        StringBuilder text = new StringBuilder();
        if (field == null)
            gatherText(doc, text);
        else
            for (Object v : DB2Bson.collect(doc, field))
                gatherText(v, text);
        String hay = " " + text.toString().toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
        // Every word must appear as a whole word, ignoring case, in the gathered text, or the
        // result is 0. Unlike DB2 Text Search's CONTAINS, which reads the search string as a query
        // with operators and needs a text search index, this stub has no query syntax and no
        // index.
        for (String w : words.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" ")) {
            if (w.length() > 0 && hay.indexOf(" " + w + " ") < 0)
                return 0;
        }
        return 1;
    }

    private static void gatherText(Object v, StringBuilder sb) {
        if (v instanceof String) {
            sb.append(' ').append(v);
        } else if (v instanceof List) {
            for (Object e : (List<?>) v)
                gatherText(e, sb);
        } else if (v instanceof BSONObject) {
            for (String k : ((BSONObject) v).keySet())
                gatherText(((BSONObject) v).get(k), sb);
        }
    }

    /** DB2's DAYOFWEEK_ISO: 1 for Monday to 7 for Sunday. */
    public static Integer dayOfWeekIso(Date d) {
        if (d == null)
            return null;
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(d);
        int dow = c.get(java.util.Calendar.DAY_OF_WEEK);
        return dow == java.util.Calendar.SUNDAY ? 7 : dow - 1;
    }

    /** DB2's WEEK_ISO: the ISO 8601 week of the year. */
    public static Integer weekIso(Date d) {
        if (d == null)
            return null;
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setMinimalDaysInFirstWeek(4);
        c.setFirstDayOfWeek(java.util.Calendar.MONDAY);
        c.setTime(d);
        return c.get(java.util.Calendar.WEEK_OF_YEAR);
    }
}
