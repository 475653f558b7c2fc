// Part of the stand-in for the Informix server behind com.informix.jdbc: the DDL that changes the
// catalogs. Tables are recorded in systables (with the namespace of a collection in site and flag 1024);
// indexes on expressions ("using bson") become H2 indexes on hidden generated columns, so that unique ones
// are enforced, and are recorded in sysindices with their COLLECTION metadata as jparam; spatial ("using
// rtree") and text ("using bts") indexes are recorded only, their routines reading the rows themselves.
// Dropping a TimeSeries virtual table drops its view.
package com.informix.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.informix.jdbc.IfxSqlTranslator.Tok;

/**
 * Keeps the catalog tables ifx_tables and sysindices in step with the H2 schema. recordTable gives
 * a new table the next tabid above the largest one, never below 100. It sums a row size from the
 * H2 column types and reads EXTENT SIZE, NEXT SIZE and any row token from the storage clause.
 * createIndex splits the key list at top-level commas, strips a trailing ASC/DESC and *_ops class,
 * and adds a hidden generated column for each key that is not a plain column. If a later step
 * fails, those columns are dropped before the error is rethrown; their names go into ifx_columns
 * so dropIndex can drop them. dropTable removes the H2 object first, then the index and table
 * rows.
 */
final class IfxCatalog {

    private IfxCatalog() {
    }

    static void recordTable(IfxSqliConnect connection, String name, String namespace, String owner, List<Tok> storage)
            throws SQLException {
        Connection h2 = connection.h2();
        int tabid = Math.max(IfxServer.count(h2, "SELECT COALESCE(MAX(tabid), 0) FROM ifx_tables"), 99) + 1;
        int rowsize = 0;
        PreparedStatement pstmt = h2.prepareStatement("SELECT LOWER(data_type), domain_name, character_maximum_length "
                + "FROM information_schema.columns WHERE table_schema = CURRENT_SCHEMA AND table_name = ?");
        try {
            pstmt.setString(1, name);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                rowsize += width(rs.getString(1), rs.getString(2), rs.getLong(3));
            }
        } finally {
            pstmt.close();
        }
        int first = number(storage, "extent", 16);
        int next = number(storage, "next", 16);
        String lock = IfxSqliConnect.indexOf(storage, "row") >= 0 ? "R" : "P";
        IfxServer.update(h2, "INSERT INTO ifx_tables (tabid, tabname, owner, site, flags, rowsize, fextsize, nextsize, "
                + "locklevel) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", tabid, name, owner, namespace,
                namespace == null ? 0 : 1024, rowsize, first, next, lock);
    }

    private static int width(String type, String domain, long length) {
        if ("bson".equals(domain)) {
            return 4096;
        }
        if (type.equals("character")) {
            return (int) length;
        }
        if (type.equals("character varying")) {
            return (int) Math.min(length, 255) + 1;
        }
        if (type.equals("bigint") || type.equals("double precision") || type.equals("timestamp")) {
            return 8;
        }
        return type.equals("smallint") || type.equals("boolean") ? 2 : 4;
    }

    /** The number after "word SIZE" (EXTENT SIZE n, NEXT SIZE n). */
    private static int number(List<Tok> toks, String word, int otherwise) {
        int i = IfxSqliConnect.indexOf(toks, word);
        return i >= 0 && i + 2 < toks.size() && toks.get(i + 2).kind == 'n' ? Integer.parseInt(toks.get(i + 2).text) : otherwise;
    }

    private static int tabid(Connection h2, String table) throws SQLException {
        PreparedStatement pstmt = h2.prepareStatement("SELECT tabid FROM ifx_tables WHERE tabname = ?");
        try {
            pstmt.setString(1, table);
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
                throw IfxErrors.error(-206, "The specified table (" + table + ") is not in the database.", null);
            }
            return rs.getInt(1);
        } finally {
            pstmt.close();
        }
    }

    /** CREATE [UNIQUE|DISTINCT] [CLUSTER] INDEX [IF NOT EXISTS] name ON table (keys) [USING m] ... [COLLECTION 'json'] */
    static void createIndex(IfxSqliConnect connection, List<Tok> t, String owner) throws SQLException {
        Connection h2 = connection.h2();
        boolean unique = t.get(1).is("unique") || t.get(1).is("distinct");
        boolean cluster = IfxSqliConnect.indexOf(t, "cluster") == 1 || IfxSqliConnect.indexOf(t, "cluster") == 2;
        int i = IfxSqliConnect.indexOf(t, "index") + 1;
        boolean ifNotExists = t.get(i).is("if");
        String name = t.get(ifNotExists ? i + 3 : i).lower();
        String table = t.get(IfxSqliConnect.indexOf(t, "on") + 1).lower();
        int open = IfxSqliConnect.indexOf(t, "on") + 2;
        int close = IfxSqlTranslator.match(t, open);
        List<Tok> rest = t.subList(close + 1, t.size());
        int using = IfxSqliConnect.indexOf(rest, "using");
        String method = using >= 0 ? rest.get(using + 1).lower() : "btree";
        int collection = IfxSqliConnect.indexOf(rest, "collection");
        String jparam = collection >= 0 ? IfxSqliConnect.unquote(rest.get(collection + 1).text) : null;
        if (!method.matches("bson|btree|rtree|bts")) {
            throw IfxErrors.error(-9800, "The access method " + method + " is not available on this server", null);
        }
        boolean secondary = method.equals("rtree") || method.equals("bts");
        if (IfxServer.count(h2, "SELECT COUNT(*) FROM sysindices WHERE idxname = ?", name) > 0) {
            if (ifNotExists) {
                return;
            }
            throw IfxErrors.error(-316, "Index (" + name + ") already exists in database.", null);
        }
        int tabid = tabid(h2, table);

        List<List<Tok>> keys = new ArrayList<List<Tok>>();
        List<Tok> key = new ArrayList<Tok>();
        int depth = 0;
        for (Tok tok : t.subList(open + 1, close)) {
            depth += tok.is("(") ? 1 : tok.is(")") ? -1 : 0;
            if (depth == 0 && tok.is(",")) {
                keys.add(key);
                key = new ArrayList<Tok>();
            } else {
                key.add(tok);
            }
        }
        keys.add(key);
        StringBuilder keyText = new StringBuilder();
        StringBuilder columns = new StringBuilder();
        StringBuilder generated = new StringBuilder();
        List<String> added = new ArrayList<String>();
        Statement stmt = h2.createStatement();
        try {
            for (int k = 0; k < keys.size(); k++) {
                List<Tok> expr = keys.get(k);
                String direction = "ASC";
                if (expr.get(expr.size() - 1).is("asc") || expr.get(expr.size() - 1).is("desc")) {
                    direction = expr.remove(expr.size() - 1).text.toUpperCase();
                }
                if (expr.size() > 1 && expr.get(expr.size() - 1).lower().endsWith("_ops")) {
                    expr.remove(expr.size() - 1);
                }
                keyText.append(k > 0 ? "," : "").append(IfxSqlTranslator.join(expr, 0, expr.size()).toLowerCase())
                        .append(' ').append(direction);
                String column;
                if (secondary) {
                    continue;
                } else if (expr.size() == 1 && expr.get(0).kind == 'w') {
                    column = expr.get(0).lower();
                } else {
                    column = "ifx_" + name + "_" + k;
                    String function = expr.get(0).lower();
                    boolean bson = function.equals("bson_get") || function.equals("bson_extract") || function.equals("bson_new");
                    IfxSqlTranslator.rewrite(expr);
                    String sql = IfxSqlTranslator.join(expr, 0, expr.size());
                    stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + resultType(function)
                            + " INVISIBLE GENERATED ALWAYS AS (" + (bson ? "bson_sortkey(" + sql + ")" : sql) + ")");
                    added.add(column);
                    generated.append(generated.length() > 0 ? "," : "").append(column);
                }
                columns.append(k > 0 ? ", " : "").append(column).append(' ').append(direction);
            }
            if (IfxServer.count(h2, "SELECT COUNT(*) FROM sysindices WHERE tabid = ? AND ifx_keys = ?", tabid,
                    keyText.toString()) > 0) {
                throw IfxErrors.error(-350, "Index already exists on column.", null);
            }
            try {
                if (!secondary) {
                    stmt.execute("CREATE " + (unique ? "UNIQUE " : "") + "INDEX " + name + " ON " + table + " (" + columns + ")");
                }
            } catch (SQLException e) {
                throw e.getErrorCode() == 23505
                        ? IfxErrors.error(-371, "Cannot create unique index on column with duplicate data.", e) : e;
            }
        } catch (SQLException e) {
            for (String column : added) {
                stmt.execute("ALTER TABLE " + table + " DROP COLUMN " + column);
            }
            throw e;
        } finally {
            stmt.close();
        }
        IfxServer.update(h2, "INSERT INTO sysindices (idxname, owner, tabid, idxtype, clustered, indexattr, jparam, pagesize, "
                + "ifx_keys, ifx_columns) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", name, owner, tabid, unique ? "U" : "D",
                cluster ? "C" : "-", jparam == null ? 0 : 4, jparam, IfxServer.PAGE_SIZE, keyText.toString(),
                generated.toString());
    }

    private static String resultType(String function) {
        if (function.equals("bson_value_lvarchar") || function.equals("bson_value_varchar")) return "VARCHAR";
        if (function.equals("bson_value_int")) return "INTEGER";
        if (function.equals("bson_value_bigint")) return "BIGINT";
        if (function.equals("bson_value_double")) return "DOUBLE PRECISION";
        if (function.equals("bson_value_boolean")) return "BOOLEAN";
        if (function.equals("bson_value_date")) return "DATE";
        if (function.equals("bson_value_timestamp")) return "TIMESTAMP";
        return "VARBINARY";
    }

    /** DROP INDEX [IF EXISTS] name */
    static void dropIndex(IfxSqliConnect connection, List<Tok> t) throws SQLException {
        Connection h2 = connection.h2();
        boolean ifExists = t.get(2).is("if");
        String name = t.get(ifExists ? 4 : 2).lower();
        PreparedStatement pstmt = h2.prepareStatement("SELECT m.tabname, i.ifx_columns FROM sysindices i, ifx_tables m "
                + "WHERE i.idxname = ? AND i.tabid = m.tabid");
        try {
            pstmt.setString(1, name);
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
                if (ifExists) {
                    return;
                }
                throw IfxErrors.error(-319, "Index (" + name + ") does not exist.", null);
            }
            Statement stmt = h2.createStatement();
            try {
                if (IfxServer.count(h2, "SELECT COUNT(*) FROM information_schema.indexes WHERE table_schema = CURRENT_SCHEMA "
                        + "AND index_name = ?", name) > 0) {
                    stmt.execute("DROP INDEX " + name);
                }
                for (String column : rs.getString(2).split(",")) {
                    if (column.length() > 0) {
                        stmt.execute("ALTER TABLE " + rs.getString(1) + " DROP COLUMN " + column);
                    }
                }
            } finally {
                stmt.close();
            }
        } finally {
            pstmt.close();
        }
        IfxServer.update(h2, "DELETE FROM sysindices WHERE idxname = ?", name);
    }

    /** DROP TABLE [IF EXISTS] name */
    static void dropTable(IfxSqliConnect connection, List<Tok> t) throws SQLException {
        Connection h2 = connection.h2();
        boolean ifExists = t.get(2).is("if");
        String name = t.get(ifExists ? 4 : 2).lower();
        if (ifExists && IfxServer.count(h2, "SELECT COUNT(*) FROM ifx_tables WHERE tabname = ?", name) == 0) {
            return;
        }
        int tabid = tabid(h2, name);
        Statement stmt = h2.createStatement();
        try {
            if (IfxServer.count(h2, "SELECT COUNT(*) FROM information_schema.views WHERE table_schema = CURRENT_SCHEMA "
                    + "AND table_name = ?", name) > 0) {
                stmt.execute("DROP VIEW " + name + " CASCADE");
                stmt.execute("DELETE FROM ifx_tsvti WHERE vtname = '" + name + "'");
            } else {
                stmt.execute("DROP TABLE " + name);
            }
        } finally {
            stmt.close();
        }
        IfxServer.update(h2, "DELETE FROM sysindices WHERE tabid = ?", tabid);
        IfxServer.update(h2, "DELETE FROM ifx_tables WHERE tabid = ?", tabid);
    }
}
