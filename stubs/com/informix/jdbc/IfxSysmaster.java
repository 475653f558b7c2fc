// Part of the stand-in for the Informix server behind com.informix.jdbc: the sysmaster tables of storage,
// replication and high availability. The server has one dbspace (rootdbs) of one chunk; every table and
// index of every database is a partition of it, whose pages and extents are worked out from the rows it
// holds (systabnames, sysptntab, sysptnhdr, sysextents, syschunks, syschktab, sysdbstab, sysdbspaces,
// sysshmvals). sysconfig names the server; syssqlhosts, syscdrs, sysha_type and syscluster hold the
// server and replication definitions (a standalone server until admin('cdr', ...) defines others).
package com.informix.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.SimpleResultSet;

public final class IfxSysmaster {

    static final int CHUNK_PAGES = 1048576;

    /**
     * Chunk, dbspace and high-availability rows are fixed here, so chunk free space is only the
     * fixed chunk size less the estimated partition pages, unlike a real server, which reports its
     * actual storage layout.
     */
    static final String[] TABLES = {
        "CREATE TABLE sysconfig (cf_id INT PRIMARY KEY, cf_name VARCHAR(128), cf_original VARCHAR(256), "
                + "cf_effective VARCHAR(256), cf_default VARCHAR(256))",
        "CREATE TABLE sysshmvals (sh_pagesize INT, sh_mode INT)",
        "INSERT INTO sysshmvals VALUES (" + IfxServer.PAGE_SIZE + ", 5)",
        "CREATE TABLE sysdbspaces (dbsnum INT PRIMARY KEY, name VARCHAR(128), owner CHAR(32), pagesize INT, fchunk INT, "
                + "nchunks INT, is_mirrored INT DEFAULT 0, is_blobspace INT DEFAULT 0, is_temp INT DEFAULT 0, flags INT DEFAULT 0)",
        "INSERT INTO sysdbspaces (dbsnum, name, owner, pagesize, fchunk, nchunks) VALUES (1, 'rootdbs', 'informix', "
                + IfxServer.PAGE_SIZE + ", 1, 1)",
        "CREATE VIEW sysdbstab AS SELECT dbsnum, name, flags, pagesize, fchunk, nchunks, 0 AS tenant_partnum FROM sysdbspaces",
        "CREATE ALIAS ifx_partitions FOR \"com.informix.jdbc.IfxSysmaster.partitions\"",
        "CREATE ALIAS ifx_extents FOR \"com.informix.jdbc.IfxSysmaster.extents\"",
        "CREATE VIEW systabnames AS SELECT partnum, dbsname, owner, tabname, 'en_US.819' AS collate FROM ifx_partitions()",
        "CREATE VIEW sysptntab AS SELECT partnum, tablock, flags FROM ifx_partitions()",
        "CREATE VIEW sysptnhdr AS SELECT partnum, flags, rowsize, ncols, nkeys, nextns, nptotal, npused, npdata, nrows, "
                + "pagesize FROM ifx_partitions()",
        "CREATE VIEW sysextents AS SELECT dbsname, tabname, chunk, \"offset\", size FROM ifx_extents()",
        "CREATE VIEW syschktab AS SELECT 1 AS chknum, 1 AS dbsnum, 0 AS nxchunk, " + CHUNK_PAGES + " AS chksize, "
                + CHUNK_PAGES + " - COALESCE((SELECT SUM(nptotal) FROM ifx_partitions()), 0) AS nfree, -1 AS mdsize, "
                + "0 AS udsize, 0 AS udfree, 0 AS \"offset\", " + IfxServer.PAGE_SIZE + " AS pagesize, 'rootdbs_chunk' AS fname",
        "CREATE VIEW syschunks AS SELECT chknum, dbsnum, nxchunk, chksize, nfree, mdsize, udsize, udfree, \"offset\", "
                + "pagesize, fname, 0 AS is_offline, 0 AS is_blobchunk FROM syschktab",
        "CREATE TABLE sysha_type (ha_type INT, ha_primary VARCHAR(128), ha_secondary VARCHAR(128))",
        "INSERT INTO sysha_type VALUES (0, '', '')",
        "CREATE TABLE syscluster (name VARCHAR(128), role VARCHAR(32), nodetype VARCHAR(32), supports_updates INT, "
                + "server_status VARCHAR(32), connection_status VARCHAR(32))",
        "CREATE TABLE syssqlhosts (dbsvrnm VARCHAR(128), nettype VARCHAR(32), svrtype VARCHAR(32), netprot VARCHAR(32), "
                + "hostname VARCHAR(256), svcname VARCHAR(64), options VARCHAR(256), svrgroup VARCHAR(128))",
        "CREATE TABLE syscdrs (servid INT PRIMARY KEY, servname VARCHAR(128), cnnstate CHAR(1), cnnstatechg INT DEFAULT 0, "
                + "servstate CHAR(1) DEFAULT 'A', ishub CHAR(1) DEFAULT 'N', isleaf CHAR(1) DEFAULT 'N', "
                + "rootserverid INT DEFAULT 0, forwardnodeid INT DEFAULT 0)" };

    private IfxSysmaster() {
    }

    /** The server's own entries: its name in sysconfig and its address in sqlhosts. */
    static void defineServer(Connection h2, String name, String host, String port) throws SQLException {
        if (IfxServer.count(h2, "SELECT COUNT(*) FROM sysmaster.sysconfig") == 0) {
            IfxServer.update(h2, "INSERT INTO sysmaster.sysconfig VALUES (1, 'DBSERVERNAME', ?, ?, ?)", name, name, name);
            IfxServer.update(h2, "INSERT INTO sysmaster.sysconfig VALUES (2, 'ROOTNAME', 'rootdbs', 'rootdbs', 'rootdbs')");
        }
        if (host != null && IfxServer.count(h2, "SELECT COUNT(*) FROM sysmaster.syssqlhosts WHERE dbsvrnm = ?", name) == 0) {
            IfxServer.update(h2, "INSERT INTO sysmaster.syssqlhosts (dbsvrnm, nettype, svrtype, netprot, hostname, svcname) "
                    + "VALUES (?, 'onsoctcp', 'on', 'tcp', ?, ?)", name, host, port == null ? "9088" : port);
        }
    }

    private static SimpleResultSet partitionColumns() {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("partnum", Types.INTEGER, 10, 0);
        rs.addColumn("tablock", Types.INTEGER, 10, 0);
        rs.addColumn("dbsname", Types.VARCHAR, 128, 0);
        rs.addColumn("owner", Types.VARCHAR, 32, 0);
        rs.addColumn("tabname", Types.VARCHAR, 128, 0);
        rs.addColumn("flags", Types.INTEGER, 10, 0);
        rs.addColumn("rowsize", Types.INTEGER, 10, 0);
        rs.addColumn("ncols", Types.INTEGER, 10, 0);
        rs.addColumn("nkeys", Types.INTEGER, 10, 0);
        rs.addColumn("nextns", Types.INTEGER, 10, 0);
        rs.addColumn("nptotal", Types.INTEGER, 10, 0);
        rs.addColumn("npused", Types.INTEGER, 10, 0);
        rs.addColumn("npdata", Types.INTEGER, 10, 0);
        rs.addColumn("nrows", Types.BIGINT, 19, 0);
        rs.addColumn("pagesize", Types.INTEGER, 10, 0);
        return rs;
    }

    private static boolean columnList(Connection h2) throws SQLException {
        return h2.getMetaData().getURL().startsWith("jdbc:columnlist:");
    }

    /** A partition: [partnum, tablock, db, owner, name, rowsize, ncols, nkeys, nrows, npused, extent pages...]. */
    private static List<Object[]> scan(Connection h2) throws SQLException {
        List<Object[]> partitions = new ArrayList<Object[]>();
        for (Object[] db : rows(h2, "SELECT name FROM sysmaster.sysdatabases ORDER BY partnum")) {
            String schema = (String) db[0];
            for (Object[] t : rows(h2, "SELECT m.partnum, m.owner, m.tabname, m.rowsize, m.fextsize, m.nextsize, m.tabid FROM "
                    + schema + ".ifx_tables m JOIN information_schema.tables i ON i.table_schema = ? AND i.table_name = m.tabname "
                    + "WHERE i.table_type = 'BASE TABLE' ORDER BY m.tabid", schema)) {
                String table = (String) t[2];
                long rows = number(h2, "SELECT COUNT(*) FROM " + schema + "." + table);
                long bytes = rows * ((Number) t[3]).longValue();
                List<Object[]> columns = rows(h2, "SELECT column_name, domain_name, data_type FROM information_schema.columns "
                        + "WHERE table_schema = ? AND table_name = ? AND column_name NOT LIKE 'ifx\\_%'", schema, table);
                for (Object[] column : columns) {
                    if ("bson".equals(column[1])) {
                        bytes += number(h2, "SELECT COALESCE(SUM(OCTET_LENGTH(" + column[0] + ")), 0) FROM " + schema + "."
                                + table) - rows * 4096;
                    }
                }
                int tabPart = ((Number) t[0]).intValue();
                List<Object[]> indexes = rows(h2, "SELECT partnum, owner, idxname, ifx_columns, ifx_keys FROM " + schema
                        + ".sysindices WHERE tabid = ?", t[6]);
                partitions.add(partition(tabPart, tabPart, schema, t[1], table, ((Number) t[3]).intValue(), columns.size(),
                        indexes.size(), rows, bytes, ((Number) t[4]).intValue(), ((Number) t[5]).intValue()));
                for (Object[] index : indexes) {
                    long keyBytes = rows * 9;
                    String generated = (String) index[3];
                    for (String key : ((String) index[4]).split(",(?![^(]*\\))")) {
                        String column = key.trim().split("[\\s(]")[0];
                        keyBytes += key.contains("(") ? 0 : columnBytes(h2, schema, table, column, rows);
                    }
                    for (String column : generated == null ? new String[0] : generated.split(",")) {
                        keyBytes += column.length() == 0 ? 0 : columnBytes(h2, schema, table, column, rows);
                    }
                    partitions.add(partition(((Number) index[0]).intValue(), tabPart, schema, index[1], index[2], 0, 0, 1,
                            rows, keyBytes, 16, 16));
                }
            }
        }
        return partitions;
    }

    private static long columnBytes(Connection h2, String schema, String table, String column, long rows) throws SQLException {
        List<Object[]> type = rows(h2, "SELECT data_type FROM information_schema.columns WHERE table_schema = ? "
                + "AND table_name = ? AND column_name = ?", schema, table, column.toLowerCase());
        String t = type.isEmpty() ? "" : String.valueOf(type.get(0)[0]).toLowerCase();
        if (t.contains("char") || t.contains("binary")) {
            return number(h2, "SELECT COALESCE(SUM(OCTET_LENGTH(" + column + ")), 0) FROM " + schema + "." + table);
        }
        return rows * 8;
    }

    private static Object[] partition(int partnum, int tablock, String db, Object owner, Object name, int rowsize,
            int ncols, int nkeys, long rows, long bytes, int firstKb, int nextKb) {
        int pagesize = IfxServer.PAGE_SIZE;
        // Pages are estimated from row counts and row or key sizes, with one extra page per
        // partition, unlike a real server, which reports the pages it has actually allocated.
        int used = 1 + (int) ((Math.max(bytes, 0) + pagesize - 25) / (pagesize - 24));
        List<Integer> extents = new ArrayList<Integer>();
        int total = 0;
        while (total < used) {
            int size = Math.max(4, (extents.isEmpty() ? firstKb : nextKb) * 1024 / pagesize);
            extents.add(size);
            total += size;
        }
        return new Object[] { partnum, tablock, db, String.valueOf(owner).trim(), name, rowsize, ncols, nkeys, rows, used,
            extents };
    }

    /** One row a partition of a table or an index of any database. */
    public static ResultSet partitions(Connection h2) throws SQLException {
        SimpleResultSet rs = partitionColumns();
        if (columnList(h2)) {
            return rs;
        }
        for (Object[] p : scan(h2)) {
            int total = 0;
            for (int size : extents(p)) {
                total += size;
            }
            int used = (Integer) p[9];
            rs.addRow(p[0], p[1], p[2], p[3], p[4], ((Integer) p[0]).equals(p[1]) ? 0x0901 : 0x0902, p[5], p[6], p[7],
                    extents(p).size(), total, used, ((Integer) p[0]).equals(p[1]) ? used - 1 : 0, p[8], IfxServer.PAGE_SIZE);
        }
        return rs;
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> extents(Object[] partition) {
        return (List<Integer>) partition[10];
    }

    /** One row an extent: the pages of chunk 1 that each partition holds, laid out one after another. */
    public static ResultSet extents(Connection h2) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("dbsname", Types.VARCHAR, 128, 0);
        rs.addColumn("tabname", Types.VARCHAR, 128, 0);
        rs.addColumn("chunk", Types.INTEGER, 10, 0);
        rs.addColumn("offset", Types.INTEGER, 10, 0);
        rs.addColumn("size", Types.INTEGER, 10, 0);
        if (columnList(h2)) {
            return rs;
        }
        int offset = 53;
        for (Object[] p : scan(h2)) {
            for (int size : extents(p)) {
                rs.addRow(p[2], p[4], 1, offset, size);
                offset += size;
            }
        }
        return rs;
    }

    static List<Object[]> rows(Connection h2, String sql, Object... args) throws SQLException {
        PreparedStatement pstmt = h2.prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                pstmt.setObject(i + 1, args[i]);
            }
            ResultSet rs = pstmt.executeQuery();
            List<Object[]> rows = new ArrayList<Object[]>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        } finally {
            pstmt.close();
        }
    }

    private static long number(Connection h2, String sql) throws SQLException {
        Statement stmt = h2.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            return rs.next() ? rs.getLong(1) : 0;
        } finally {
            stmt.close();
        }
    }
}
