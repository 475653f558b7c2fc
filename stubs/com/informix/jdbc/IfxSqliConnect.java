// Stand-in for the Informix JDBC driver's com.informix.jdbc.IfxSqliConnect: a connection to the stand-in
// server. It wraps a connection to the server's H2 database, runs the Informix statements that are not
// plain SQL itself (DATABASE, CREATE/DROP DATABASE, CREATE COLLECTION/TABLE, CREATE/DROP INDEX, DROP TABLE,
// SET ..., savepoints and transactions) and hands the rest, translated, to H2. Its type map decides the
// class that a bson value is read into.
package com.informix.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import com.informix.jdbc.IfxSqlTranslator.Tok;

public class IfxSqliConnect implements Connection {

    private final IfxServer server;
    private final Connection h2;
    private final String user;
    private final String locale;
    private String dbName;
    private Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();
    private final Map<String, String> environment = new HashMap<String, String>();
    private final Map<String, Savepoint> savepoints = new HashMap<String, Savepoint>();
    private boolean beganWork;
    private final Map<String, Boolean> seriesColumns = new HashMap<String, Boolean>();

    IfxSqliConnect(IfxServer server, String database, Properties properties) throws SQLException {
        this.server = server;
        this.h2 = server.open();
        this.user = properties.getProperty("USER", properties.getProperty("user", "informix"));
        this.locale = properties.getProperty("DB_LOCALE", "en_US.819");
        server.define(h2, properties.getProperty("IFXHOST"), properties.getProperty("PORTNO"));
        if (database != null && database.length() > 0) {
            try {
                database(database.toLowerCase());
            } catch (SQLException e) {
                h2.close();
                throw e;
            }
        }
    }

    public String getConnectionDbName() throws SQLException {
        return dbName;
    }

    /** The description of a user-defined type by its extended id; the server knows bson only. */
    public IfxUDTInfo getUDTInfo(int extendedId) throws SQLException {
        if (extendedId != IfxServer.BSON_EXTENDED_ID) {
            throw IfxErrors.error(-9628, "Type not found: extended id " + extendedId, null);
        }
        return new IfxUDTInfo("bson", 40, null);
    }

    Connection h2() {
        return h2;
    }

    Map<String, Class<?>> typeMap() {
        return typeMap;
    }

    /** Whether a column of a table holds TimeSeries values. */
    boolean isSeriesColumn(String schema, String table, String column) throws SQLException {
        String key = schema + "." + table + "." + column;
        Boolean series = seriesColumns.get(key);
        if (series == null) {
            List<Object[]> rows = IfxSysmaster.rows(h2, "SELECT domain_name FROM information_schema.columns WHERE "
                    + "table_schema = ? AND table_name = ? AND column_name = ?", schema, table, column);
            series = !rows.isEmpty() && rows.get(0)[0] != null && ((String) rows.get(0)[0]).startsWith(IfxTimeSeriesStore.DOMAIN);
            seriesColumns.put(key, series);
        }
        return series;
    }

    /** The statement in H2 SQL; genbson over a table alias reads the table's columns. */
    IfxSqlTranslator.Translation translate(String sql) {
        return IfxSqlTranslator.translate(sql, new IfxSqlForms.ColumnResolver() {
            @Override
            public List<String> columns(String table) {
                List<String> columns = new ArrayList<String>();
                try {
                    for (Object[] row : IfxSysmaster.rows(h2, "SELECT column_name FROM information_schema.columns WHERE "
                            + "table_schema = CURRENT_SCHEMA AND table_name = ? AND column_name NOT LIKE 'ifx\\_%' "
                            + "ORDER BY ordinal_position", table)) {
                        columns.add((String) row[0]);
                    }
                } catch (SQLException e) {
                    // the call keeps its table alias, which H2 reports as an unknown column
                }
                return columns;
            }
        });
    }

    // ---- the Informix statements run here

    /** Runs sql when it is one of the statements that the connection runs itself; false otherwise. */
    boolean runCommand(String sql) throws SQLException {
        List<Tok> t = IfxSqlTranslator.tokenize(sql);
        if (!isCommand(t)) {
            return false;
        }
        String w0 = word(t, 0);
        String w1 = word(t, 1);
        seriesColumns.clear();
        try {
            if (w0.equals("database")) {
                database(t.get(1).lower());
            } else if (w0.equals("create") && w1.equals("database")) {
                String name = t.get(2).lower();
                server.createDatabase(h2, name, user, locale, sql.toLowerCase().matches(".*\\swith\\s+(buffered\\s+)?log.*"));
                database(name);
            } else if (w0.equals("drop") && w1.equals("database")) {
                String name = t.get(2).lower();
                if (name.equals(dbName)) {
                    h2.createStatement().execute("SET SCHEMA PUBLIC");
                    dbName = null;
                }
                server.dropDatabase(h2, name);
            } else if (w0.equals("create") && (w1.equals("collection") || indexOf(t, "table") > 0 && indexOf(t, "table") < 4)) {
                createTable(t, w1.equals("collection") ? unquote(t.get(2).text) : null);
            } else if (w0.equals("create") && indexOf(t, "index") > 0 && indexOf(t, "index") < 4) {
                IfxCatalog.createIndex(this, t, user);
            } else if (w0.equals("drop") && w1.equals("index")) {
                IfxCatalog.dropIndex(this, t);
            } else if (w0.equals("drop") && w1.equals("table")) {
                IfxCatalog.dropTable(this, t);
            } else if (w0.equals("set") && (w1.equals("environment") || w1.equals("explain") || w1.equals("pdqpriority")
                    || w1.equals("optimization") || w1.equals("lock"))) {
                environment.put(w1.equals("environment") ? t.get(2).lower() : w1, t.get(t.size() - 1).text);
            } else if (w0.equals("set") && w1.equals("isolation")) {
                isolation(sql.toLowerCase());
            } else if (w0.equals("savepoint")) {
                savepoints.put(t.get(1).lower(), h2.setSavepoint(t.get(1).lower()));
            } else if (w0.equals("rollback") && indexOf(t, "savepoint") > 0) {
                h2.rollback(savepoint(t.get(indexOf(t, "savepoint") + 1).lower()));
            } else if (w0.equals("release") && w1.equals("savepoint")) {
                h2.releaseSavepoint(savepoints.remove(t.get(2).lower()));
            } else if (w0.equals("begin")) {
                h2.setAutoCommit(false);
                beganWork = true;
            } else if ((w0.equals("commit") || w0.equals("rollback")) && t.size() <= 2) {
                if (w0.equals("commit")) {
                    h2.commit();
                } else {
                    h2.rollback();
                }
                savepoints.clear();
                if (beganWork) {
                    h2.setAutoCommit(true);
                    beganWork = false;
                }
            } else if (w0.equals("update") && w1.equals("statistics")) {
                h2.createStatement().execute("ANALYZE");
            } else {
                return false;
            }
            return true;
        } catch (SQLException e) {
            throw IfxErrors.map(e);
        }
    }

    static boolean isCommand(List<Tok> t) {
        String w0 = word(t, 0);
        String w1 = word(t, 1);
        if (w0.equals("create")) {
            int table = indexOf(t, "table");
            int index = indexOf(t, "index");
            return w1.equals("database") || w1.equals("collection") || (table > 0 && table < 4) || (index > 0 && index < 4);
        }
        if (w0.equals("drop")) {
            return w1.equals("database") || w1.equals("index") || w1.equals("table");
        }
        if (w0.equals("set")) {
            return w1.matches("environment|explain|pdqpriority|optimization|lock|isolation");
        }
        if (w0.equals("rollback") || w0.equals("commit")) {
            return t.size() <= 2 || indexOf(t, "savepoint") > 0;
        }
        return w0.matches("database|savepoint|begin") || (w0.equals("release") && w1.equals("savepoint"))
                || (w0.equals("update") && w1.equals("statistics"));
    }

    private static String word(List<Tok> t, int i) {
        return i < t.size() ? t.get(i).lower() : "";
    }

    static int indexOf(List<Tok> t, String word) {
        for (int i = 0; i < t.size(); i++) {
            if (t.get(i).is(word)) {
                return i;
            }
        }
        return -1;
    }

    static String unquote(String s) {
        return s.length() >= 2 && (s.charAt(0) == '\'' || s.charAt(0) == '"')
                ? s.substring(1, s.length() - 1).replace(s.substring(0, 1) + s.substring(0, 1), s.substring(0, 1)) : s;
    }

    private void database(String name) throws SQLException {
        if (!IfxServer.databaseExists(h2, name)) {
            throw IfxErrors.error(-329, "Database not found or no system permission: " + name, null);
        }
        h2.createStatement().execute("SET SCHEMA " + name);
        IfxServer.update(h2, "DELETE FROM sysmaster.sysopendb WHERE odb_sessionid = SESSION_ID()");
        IfxServer.update(h2, "INSERT INTO sysmaster.sysopendb (odb_sessionid, odb_dbname, odb_iscurrent, odb_isolation) "
                + "VALUES (SESSION_ID(), ?, 'Y', ?)", name, h2.getTransactionIsolation());
        dbName = name;
    }

    private void createTable(List<Tok> t, String namespace) throws SQLException {
        if (dbName == null) {
            throw IfxErrors.error(-349, "Database not selected yet", null);
        }
        int tableWord = indexOf(t, "table");
        boolean ifNotExists = t.get(tableWord + 1).is("if");
        String name = t.get(tableWord + (ifNotExists ? 4 : 1)).lower();
        int open = tableWord + (ifNotExists ? 5 : 2);
        if (IfxServer.count(h2, "SELECT COUNT(*) FROM ifx_tables WHERE tabname = ?", name) > 0) {
            if (ifNotExists) {
                return;
            }
            throw IfxErrors.error(-310, "Table (" + name + ") already exists in database.", null);
        }
        int close = IfxSqlTranslator.match(t, open);
        for (int i = open; i + 2 < close; i++) {
            if (t.get(i).is("timeseries") && t.get(i + 1).is("(")) {
                h2.createStatement().execute("CREATE DOMAIN IF NOT EXISTS " + IfxTimeSeriesStore.DOMAIN + t.get(i + 2).lower()
                        + " AS VARBINARY");
            }
        }
        List<Tok> defs = IfxSqlTranslator.columnDefinitions(new ArrayList<Tok>(t.subList(open, close + 1)));
        h2.createStatement().execute("CREATE TABLE " + name + " " + IfxSqlTranslator.join(defs, 0, defs.size()));
        IfxCatalog.recordTable(this, name, namespace, user, t.subList(close + 1, t.size()));
    }

    private void isolation(String sql) throws SQLException {
        int level = sql.contains("dirty") ? TRANSACTION_READ_UNCOMMITTED
                : sql.contains("repeatable") ? TRANSACTION_REPEATABLE_READ
                : sql.contains("serializable") ? TRANSACTION_SERIALIZABLE : TRANSACTION_READ_COMMITTED;
        h2.setTransactionIsolation(level);
    }

    private Savepoint savepoint(String name) throws SQLException {
        Savepoint sp = savepoints.get(name);
        if (sp == null) {
            throw IfxErrors.error(-12853, "Savepoint does not exist: " + name, null);
        }
        return sp;
    }

    // ---- statements

    @Override
    public Statement createStatement() throws SQLException {
        return new IfxStatement(this, h2.createStatement());
    }

    @Override
    public Statement createStatement(int type, int concurrency) throws SQLException {
        return new IfxStatement(this, h2.createStatement(type, concurrency));
    }

    @Override
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
        return new IfxStatement(this, h2.createStatement(type, concurrency, holdability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return new IfxPreparedStatement(this, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                h2.getHoldability(), Statement.NO_GENERATED_KEYS);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
        return new IfxPreparedStatement(this, sql, type, concurrency, h2.getHoldability(), Statement.NO_GENERATED_KEYS);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException {
        return new IfxPreparedStatement(this, sql, type, concurrency, holdability, Statement.NO_GENERATED_KEYS);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return new IfxPreparedStatement(this, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                h2.getHoldability(), autoGeneratedKeys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        // Stored procedure calls always fail here with SQLFeatureNotSupportedException, unlike the
        // Informix driver, which prepares a callable statement for them; the other two prepareCall
        // forms behave the same way.
        throw new SQLFeatureNotSupportedException("stored procedure calls");
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException {
        throw new SQLFeatureNotSupportedException("stored procedure calls");
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException {
        throw new SQLFeatureNotSupportedException("stored procedure calls");
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        // This returns the statement translated into H2 SQL, whereas the Informix driver's
        // nativeSQL returns SQL in the Informix server's own grammar.
        return IfxSqlTranslator.translate(sql).sql;
    }

    // ---- handed on to H2

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        h2.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return h2.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        h2.commit();
        savepoints.clear();
    }

    @Override
    public void rollback() throws SQLException {
        h2.rollback();
        savepoints.clear();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        h2.rollback(savepoint);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return h2.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return h2.setSavepoint(name);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        h2.releaseSavepoint(savepoint);
    }

    @Override
    public void close() throws SQLException {
        if (!h2.isClosed()) {
            try {
                IfxServer.update(h2, "DELETE FROM sysmaster.sysopendb WHERE odb_sessionid = SESSION_ID()");
            } finally {
                h2.close();
            }
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        return h2.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // The metadata comes straight from H2, so the product name, version and capabilities it
        // reports are H2's, unlike the Informix driver, which describes the Informix server.
        return h2.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        h2.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return h2.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        runCommand("DATABASE " + catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return dbName;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        h2.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return h2.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return h2.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        h2.clearWarnings();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return typeMap;
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        this.typeMap = map == null ? new HashMap<String, Class<?>>() : map;
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        h2.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return h2.getHoldability();
    }

    @Override
    public Clob createClob() throws SQLException {
        return h2.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return h2.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return h2.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return h2.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return h2.isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        h2.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        h2.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return h2.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return h2.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return h2.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return new IfxStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        runCommand("DATABASE " + schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return dbName;
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        h2.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        h2.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return h2.getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.isInstance(this) ? iface.cast(this) : h2.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || h2.isWrapperFor(iface);
    }
}
