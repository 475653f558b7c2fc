// Part of the stand-in for the Informix server behind com.informix.jdbc: TimeSeries columns and their
// virtual tables. A column of type timeseries(rowtype) holds, in BSON, the calendar, origin, kind
// (regular or irregular) and the elements of its series, each element a timestamp and the values of the
// row type's other fields (kept in the database's tsrowtypes). TSCreateVirtualTab makes a view with one
// row per element (the base table's other columns, then the row type's fields) and an INSTEAD OF INSERT
// trigger that puts each inserted row into the series of its base row, which it makes from the new
// series specification ("calendar(ts_1min), origin(...), irregular") when there is none. A series read
// from the base table comes to the client as an IfmxTimeSeries.
package com.informix.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;
import org.h2.api.Trigger;
import org.h2.tools.SimpleResultSet;

import com.informix.timeseries.IfmxCalendar;
import com.informix.timeseries.IfmxTimeSeries;

public final class IfxTimeSeriesStore {

    static final String DOMAIN = "timeseries_";

    private static final Pattern SPEC = Pattern.compile("(calendar|origin|container|threshold)\\s*\\(([^)]*)\\)");

    private IfxTimeSeriesStore() {
    }

    /** A row type's fields as [name, SQL type] pairs. */
    static List<String[]> fields(Connection h2, String rowType) throws SQLException {
        List<Object[]> rows = IfxSysmaster.rows(h2, "SELECT definition FROM tsrowtypes WHERE name = ?", rowType);
        if (rows.isEmpty()) {
            throw IfxErrors.error(-9752, "The row type " + rowType + " is not defined", null);
        }
        List<String[]> fields = new ArrayList<String[]>();
        for (String field : ((String) rows.get(0)[0]).split(",(?![^(]*\\))")) {
            String[] parts = field.trim().split("\\s+", 2);
            fields.add(new String[] { parts[0].toLowerCase(), sqlType(parts[1]) });
        }
        return fields;
    }

    private static String sqlType(String informix) {
        String t = informix.trim().toLowerCase();
        if (t.startsWith("datetime")) return "TIMESTAMP";
        if (t.equals("bson")) return "VARBINARY";
        if (t.startsWith("int8") || t.startsWith("bigint")) return "BIGINT";
        if (t.startsWith("int") || t.startsWith("smallint") || t.startsWith("serial")) return "INTEGER";
        if (t.startsWith("float") || t.startsWith("double")) return "DOUBLE";
        if (t.startsWith("smallfloat") || t.startsWith("real")) return "REAL";
        if (t.startsWith("decimal") || t.startsWith("money") || t.startsWith("numeric")) return "DECIMAL";
        if (t.startsWith("boolean")) return "BOOLEAN";
        return "VARCHAR";
    }

    private static int jdbcType(String sql) {
        if (sql.equals("TIMESTAMP")) return Types.TIMESTAMP;
        if (sql.equals("VARBINARY")) return Types.VARBINARY;
        if (sql.equals("BIGINT")) return Types.BIGINT;
        if (sql.equals("INTEGER")) return Types.INTEGER;
        if (sql.equals("DOUBLE")) return Types.DOUBLE;
        if (sql.equals("REAL")) return Types.REAL;
        if (sql.equals("DECIMAL")) return Types.DECIMAL;
        if (sql.equals("BOOLEAN")) return Types.BOOLEAN;
        return Types.VARCHAR;
    }

    private static void addColumn(SimpleResultSet rs, String name, String type) {
        boolean text = type.equals("VARCHAR") || type.equals("VARBINARY");
        rs.addColumn(name, jdbcType(type), text ? 1048576 : type.equals("DECIMAL") ? 32 : type.equals("TIMESTAMP") ? 26 : 0,
                type.equals("DECIMAL") ? 8 : type.equals("TIMESTAMP") ? 5 : 0);
    }

    /** TSCreateVirtualTab(vtable, base table, new series, mode, series column). */
    public static int createVirtualTable(Connection h2, String vtable, String base, String newSeries, String mode,
            String column) throws SQLException {
        String schema = h2.getSchema();
        List<Object[]> columns = IfxSysmaster.rows(h2, "SELECT column_name, domain_name, data_type, character_maximum_length "
                + "FROM information_schema.columns WHERE table_schema = ? AND table_name = ? AND column_name NOT LIKE 'ifx\\_%' "
                + "ORDER BY ordinal_position", schema, base.toLowerCase());
        if (columns.isEmpty()) {
            throw IfxErrors.error(-206, "The specified table (" + base + ") is not in the database.", null);
        }
        String rowType = null;
        List<String> keys = new ArrayList<String>();
        StringBuilder spec = new StringBuilder();
        for (Object[] c : columns) {
            String domain = (String) c[1];
            if (c[0].equals(column.toLowerCase()) && domain != null && domain.startsWith(DOMAIN)) {
                rowType = domain.substring(DOMAIN.length());
            } else {
                keys.add((String) c[0]);
                String type = String.valueOf(c[2]).toUpperCase();
                spec.append(c[0]).append(' ').append(type.contains("CHAR") ? "VARCHAR" : type).append(',');
            }
        }
        if (rowType == null) {
            throw IfxErrors.error(-9753, "Column " + column + " of " + base + " is not a TimeSeries column", null);
        }
        for (String[] field : fields(h2, rowType)) {
            spec.append(field[0]).append(' ').append(field[1]).append(',');
        }
        spec.setLength(spec.length() - 1);
        Statement stmt = h2.createStatement();
        try {
            stmt.execute("CREATE TABLE IF NOT EXISTS ifx_tsvti (vtname VARCHAR(128) PRIMARY KEY, basetable VARCHAR(128), "
                    + "tscolumn VARCHAR(128), newseries VARCHAR(1024), mode VARCHAR(256), keycols VARCHAR(1024))");
            stmt.execute("CREATE VIEW " + vtable + " AS SELECT * FROM ifx_ts_rows('" + base.toLowerCase() + "', '"
                    + column.toLowerCase() + "', '" + spec + "', " + keys.size() + ")");
            stmt.execute("CREATE TRIGGER " + vtable + "_ins INSTEAD OF INSERT ON " + vtable + " FOR EACH ROW CALL \""
                    + Insert.class.getName() + "\"");
        } finally {
            stmt.close();
        }
        IfxServer.update(h2, "INSERT INTO ifx_tsvti VALUES (?, ?, ?, ?, ?, ?)", vtable.toLowerCase(), base.toLowerCase(),
                column.toLowerCase(), newSeries, mode, String.join(",", keys));
        int tabid = Math.max(IfxServer.count(h2, "SELECT COALESCE(MAX(tabid), 0) FROM ifx_tables"), 99) + 1;
        IfxServer.update(h2, "INSERT INTO ifx_tables (tabid, tabname, owner, flags, tabtype) VALUES (?, ?, CURRENT_USER, 0, "
                + "'T')", tabid, vtable.toLowerCase());
        return 0;
    }

    /** ifx_ts_rows(base, column, spec, keys): one row an element of the series of each base row. */
    public static ResultSet rows(Connection h2, String base, String column, String spec, int keyCount) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        String[] specs = spec.split(",");
        for (String s : specs) {
            String[] parts = s.split(" ");
            addColumn(rs, parts[0], parts[1]);
        }
        if (h2.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
            return rs;
        }
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < keyCount; i++) {
            keys.append(specs[i].split(" ")[0]).append(", ");
        }
        for (Object[] row : IfxSysmaster.rows(h2, "SELECT " + keys + column + " FROM " + base)) {
            BSONObject series = BsonFunctions.decode((byte[]) row[keyCount]);
            for (Object e : series == null ? new BasicBSONList() : (List<?>) series.get("elements")) {
                List<?> element = (List<?>) e;
                Object[] out = new Object[specs.length];
                for (int i = 0; i < keyCount; i++) {
                    out[i] = row[i] instanceof String ? ((String) row[i]).replaceAll("\\s+$", "") : row[i];
                }
                for (int i = 0; i < element.size() && keyCount + i < out.length; i++) {
                    out[keyCount + i] = sql(element.get(i));
                }
                rs.addRow(out);
            }
        }
        return rs;
    }

    private static Object sql(Object v) {
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        return v instanceof BSONObject ? BsonFunctions.encode((BSONObject) v) : v;
    }

    /** A new, empty series of the specification "calendar(c), origin(t), [ir]regular, ...". */
    static BSONObject newSeries(String rowType, String spec) {
        BSONObject series = new BasicBSONObject("rowtype", rowType);
        Matcher m = SPEC.matcher(spec);
        while (m.find()) {
            String value = m.group(2).trim();
            series.put(m.group(1), m.group(1).equals("origin") ? Timestamp.valueOf(value.length() > 29 ? value.substring(0, 29)
                    : value) : m.group(1).equals("threshold") ? (Object) Integer.valueOf(value) : value);
        }
        series.put("regular", !spec.toLowerCase().matches(".*\\birregular\\b.*"));
        series.put("elements", new BasicBSONList());
        return series;
    }

    /** Puts the rows inserted into a virtual table into the series of their base rows. */
    public static final class Insert implements Trigger {

        private String vtable;

        @Override
        public void init(Connection h2, String schema, String trigger, String table, boolean before, int type) {
            this.vtable = table.toLowerCase();
        }

        @Override
        public void fire(Connection h2, Object[] oldRow, Object[] newRow) throws SQLException {
            List<Object[]> defs = IfxSysmaster.rows(h2, "SELECT basetable, tscolumn, newseries, mode, keycols FROM ifx_tsvti "
                    + "WHERE vtname = ?", vtable);
            String base = (String) defs.get(0)[0];
            String column = (String) defs.get(0)[1];
            String[] keys = ((String) defs.get(0)[4]).split(",");
            StringBuilder where = new StringBuilder();
            Object[] keyValues = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                where.append(i > 0 ? " AND " : "").append(keys[i]).append(" = ?");
                keyValues[i] = newRow[i];
            }
            List<Object[]> found = IfxSysmaster.rows(h2, "SELECT " + column + " FROM " + base + " WHERE " + where, keyValues);
            BSONObject series;
            if (found.isEmpty() || found.get(0)[0] == null) {
                if (defs.get(0)[2] == null) {
                    throw IfxErrors.error(-19999, "No time series for the row and no new time series specification", null);
                }
                List<Object[]> domain = IfxSysmaster.rows(h2, "SELECT domain_name FROM information_schema.columns WHERE "
                        + "table_schema = CURRENT_SCHEMA AND table_name = ? AND column_name = ?", base, column);
                series = newSeries(((String) domain.get(0)[0]).substring(DOMAIN.length()), (String) defs.get(0)[2]);
            } else {
                series = BsonFunctions.decode((byte[]) found.get(0)[0]);
            }
            BasicBSONList element = new BasicBSONList();
            for (int i = keys.length; i < newRow.length; i++) {
                element.add(BsonFunctions.plain(newRow[i]));
            }
            if (!(element.get(0) instanceof Date)) {
                throw IfxErrors.error(-19998, "A time series element needs a timestamp", null);
            }
            // Elements are placed here only by their own timestamps, kept in time order with at
            // most one element per time when replacing. A regular series gets the same ordering,
            // and its calendar's intervals are neither checked nor used to place elements, whereas
            // the server places each element of a regular series at a calendar interval.
            put(series, element, String.valueOf(defs.get(0)[3]).contains("nodups") || Boolean.TRUE.equals(series.get("regular")));
            byte[] bytes = BsonFunctions.encode(series);
            if (found.isEmpty()) {
                Object[] values = new Object[keys.length + 1];
                System.arraycopy(keyValues, 0, values, 0, keys.length);
                values[keys.length] = bytes;
                IfxServer.update(h2, "INSERT INTO " + base + " (" + String.join(", ", keys) + ", " + column + ") VALUES ("
                        + String.join(", ", java.util.Collections.nCopies(keys.length + 1, "?")) + ")", values);
            } else {
                Object[] values = new Object[keys.length + 1];
                values[0] = bytes;
                System.arraycopy(keyValues, 0, values, 1, keys.length);
                IfxServer.update(h2, "UPDATE " + base + " SET " + column + " = ? WHERE " + where, values);
            }
        }

        /** Adds the element in time order; with replace, an element of the same time is replaced. */
        private static void put(BSONObject series, List<Object> element, boolean replace) {
            @SuppressWarnings("unchecked")
            List<Object> elements = (List<Object>) series.get("elements");
            Date t = (Date) element.get(0);
            int at = elements.size();
            for (int i = 0; i < elements.size(); i++) {
                Date other = (Date) ((List<?>) elements.get(i)).get(0);
                if (replace && other.equals(t)) {
                    elements.set(i, element);
                    return;
                }
                if (other.after(t)) {
                    at = i;
                    break;
                }
            }
            elements.add(at, element);
        }

        @Override
        public void close() {
        }

        @Override
        public void remove() {
        }
    }

    /** A series read from a TimeSeries column, seen as IfmxTimeSeries. */
    static final class Series implements IfmxTimeSeries {

        private final Connection connection;
        private final BSONObject series;
        private final List<?> elements;
        private final SimpleResultSet metaData = new SimpleResultSet();
        private int row = -1;

        Series(Connection connection, byte[] bytes) throws SQLException {
            this.connection = connection;
            this.series = BsonFunctions.decode(bytes);
            this.elements = (List<?>) series.get("elements");
            Connection h2 = ((IfxSqliConnect) connection).h2();
            for (String[] field : fields(h2, (String) series.get("rowtype"))) {
                addColumn(metaData, field[0], field[1]);
            }
        }

        @Override
        public ResultSetMetaData getMetaData() throws SQLException {
            return metaData.getMetaData();
        }

        @Override
        public boolean isRegular() {
            return Boolean.TRUE.equals(series.get("regular"));
        }

        @Override
        public void beforeFirst() {
            row = -1;
        }

        @Override
        public boolean next() {
            return ++row < elements.size();
        }

        @Override
        public IfmxCalendar getCalendar() throws SQLException {
            for (IfmxCalendar calendar : IfmxCalendar.getCalendars(connection)) {
                if (calendar.getName().equals(series.get("calendar"))) {
                    return calendar;
                }
            }
            throw IfxErrors.error(-19997, "The calendar " + series.get("calendar") + " is not defined", null);
        }

        @Override
        public Object getObject(int column) throws SQLException {
            Object v = ((List<?>) elements.get(row)).get(column - 1);
            if (v instanceof Date) {
                return new Timestamp(((Date) v).getTime());
            }
            return v instanceof BSONObject ? new IfxBSONObject(BsonFunctions.encode((BSONObject) v), false) : v;
        }
    }
}
