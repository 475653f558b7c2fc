// Stand-in for the DB2 JDBC driver's connection, statement, result set and metadata objects: each is a
// proxy over the matching object of the H2 engine that rewrites DB2 SQL, raises DB2 SQLCODEs and
// SQLSTATEs and adds the DB2 members (DB2Connection, DB2Statement).
package com.ibm.db2.jcc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DB2Handler implements InvocationHandler, DB2SqlRewriter.Catalog {

    private final Object target_;
    private final DB2Handler con_;
    private final Object parent_;
    private Object proxy_;

    // connection
    private String url_;
    private String user_;
    private byte[] cookie_;

    // statement
    private List<PreparedStatement> dbBatch_;
    private int[][] heteroCounts_;
    private Map<Integer, Object> out_;

    private DB2Handler(Object target, DB2Handler con, Object parent) {
        target_ = target;
        con_ = con == null ? this : con;
        parent_ = parent;
    }

    static DB2Connection connection(Connection h2, String url, String user) {
        DB2Handler h = new DB2Handler(h2, null, null);
        h.url_ = url;
        h.user_ = user;
        return (DB2Connection) h.wrap(DB2Connection.class);
    }

    private Object wrap(Class<?>... ifaces) {
        proxy_ = Proxy.newProxyInstance(DB2Handler.class.getClassLoader(), ifaces, this);
        return proxy_;
    }

    private Object child(Object target, Object parent) {
        if (target == null)
            return null;
        DB2Handler h = new DB2Handler(target, con_, parent);
        if (target instanceof CallableStatement)
            return h.wrap(CallableStatement.class, DB2Statement.class);
        if (target instanceof PreparedStatement)
            return h.wrap(PreparedStatement.class, DB2Statement.class);
        if (target instanceof Statement)
            return h.wrap(DB2Statement.class);
        if (target instanceof ResultSet)
            return h.wrap(ResultSet.class);
        if (target instanceof DatabaseMetaData)
            return h.wrap(DatabaseMetaData.class);
        return target;
    }

    void setCookie(byte[] cookie) {
        cookie_ = cookie;
    }

    private Connection h2() {
        return (Connection) con_.target_;
    }

    public boolean hasRoutine(String schema, String name) throws SQLException {
        PreparedStatement ps = h2().prepareStatement(
                "SELECT 1 FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = ? AND ROUTINE_NAME = ?");
        try {
            ps.setString(1, schema);
            ps.setString(2, name);
            return ps.executeQuery().next();
        } finally {
            ps.close();
        }
    }

    private String rewrite(String sql) throws SQLException {
        return DB2SqlRewriter.rewrite(DB2Trigger.rewrite(DB2Temporal.rewrite(sql, h2())), this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        try {
            if (method.getDeclaringClass() == Object.class) {
                if (name.equals("equals"))
                    return proxy == args[0];
                if (name.equals("hashCode"))
                    return System.identityHashCode(proxy);
                return "DB2 " + target_;
            }
            if (name.equals("unwrap") && ((Class<?>) args[0]).isInstance(proxy))
                return proxy;
            if (name.equals("isWrapperFor") && ((Class<?>) args[0]).isInstance(proxy))
                return true;
            if (target_ instanceof Connection)
                return connectionCall(method, name, args);
            if (target_ instanceof Statement)
                return statementCall(method, name, args);
            if (target_ instanceof DatabaseMetaData)
                return metaDataCall(method, name, args);
            if (name.equals("getStatement"))
                return parent_;
            return call(method, args);
        } catch (SQLException e) {
            throw mapped(e);
        }
    }

    private Object call(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target_, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof SQLException)
                throw mapped((SQLException) t);
            throw t;
        }
    }

    private static SQLException mapped(SQLException e) {
        if (e instanceof BatchUpdateException && !(e instanceof DBHeterogeneousBatchUpdateException)) {
            BatchUpdateException b = (BatchUpdateException) e;
            SQLException cause = b.getNextException() != null ? b.getNextException() : b;
            SQLException m = DB2SqlException.map(new SQLException(cause.getMessage(), cause.getSQLState(), cause.getErrorCode()));
            BatchUpdateException out = new BatchUpdateException(m.getMessage(), m.getSQLState(), m.getErrorCode(),
                    b.getUpdateCounts(), m);
            out.setNextException(m);
            return out;
        }
        return DB2SqlException.map(e);
    }

    private static final Pattern NO_SCHEMA = Pattern.compile("Schema \"([^\"]+)\" not found");

    /** DB2 makes the schema of a new object when it does not exist yet; so does the stand-in. */
    private boolean makeSchema(Throwable t, String sql) throws SQLException {
        if (!(t instanceof SQLException))
            return false;
        SQLException e = (SQLException) t;
        if (e.getErrorCode() != 90079 || sql == null || !sql.trim().toUpperCase(Locale.ROOT).startsWith("CREATE"))
            return false;
        Matcher m = NO_SCHEMA.matcher(e.getMessage());
        if (!m.find())
            return false;
        Statement s = h2().createStatement();
        try {
            s.execute("CREATE SCHEMA IF NOT EXISTS \"" + m.group(1).replace("\"", "\"\"") + "\"");
        } finally {
            s.close();
        }
        return true;
    }

    private Object connectionCall(Method method, String name, Object[] args) throws Throwable {
        Connection c = (Connection) target_;
        if (name.equals("isDB2Alive")) {
            try {
                return !c.isClosed() && c.isValid(0);
            } catch (SQLException e) {
                return false;
            }
        }
        if (name.equals("isInDB2UnitOfWork")) {
            if (c.getAutoCommit())
                return false;
            ResultSet rs = c.createStatement().executeQuery(
                    "SELECT CONTAINS_UNCOMMITTED FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()");
            return rs.next() && rs.getBoolean(1);
        }
        if (name.equals("reuseDB2Connection")) {
            // Only the cookie, the user and the properties are used here; the other arguments,
            // such as the password, are ignored in this stub, while the IBM driver passes them on
            // to the server when it switches the user of the trusted connection.
            reuse((byte[]) args[0], (String) args[1], (Properties) args[6]);
            return null;
        }
        if (name.equals("getMetaData"))
            return child(c.getMetaData(), proxy_);
        if (name.equals("nativeSQL"))
            return rewrite((String) args[0]);
        if (name.equals("createStatement"))
            return child(call(method, args), proxy_);
        if (name.equals("prepareStatement") || name.equals("prepareCall")) {
            Object[] a = args.clone();
            a[0] = rewrite((String) args[0]);
            try {
                return child(call(method, a), proxy_);
            } catch (SQLException e) {
                if (!makeSchema(e.getCause(), (String) a[0]))
                    throw e;
                return child(call(method, a), proxy_);
            }
        }
        return call(method, args);
    }

    private void reuse(byte[] cookie, String user, Properties properties) throws SQLException {
        if (cookie_ == null || !Arrays.equals(cookie_, cookie))
            throw DB2SqlException.of("The connection is not a trusted connection for this cookie.", "42517", -20361);
        Connection c = (Connection) target_;
        if (!c.getAutoCommit())
            c.rollback();
        Statement s = c.createStatement();
        try {
            s.execute("SET @DB2_SYSTEM_TIME = NULL");
            s.execute("SET @DB2_BUSINESS_TIME = NULL");
        } finally {
            s.close();
        }
        if (user != null) {
            user_ = user;
            DB2Driver.setSchema(c, properties != null && properties.getProperty("currentSchema") != null
                    ? properties.getProperty("currentSchema") : user);
        }
    }

    private Object statementCall(Method method, String name, Object[] args) throws Throwable {
        if (name.equals("getConnection"))
            return con_.proxy_;
        if (name.equals("addDBBatch")) {
            if (dbBatch_ == null)
                dbBatch_ = new ArrayList<PreparedStatement>();
            for (Object o : (List<?>) args[0])
                dbBatch_.add((PreparedStatement) o);
            return null;
        }
        if (name.equals("getHeterogeneousBatchUpdateCounts"))
            return heteroCounts_;
        if (name.equals("executeBatch") && dbBatch_ != null) {
            int n = 0;
            for (int[] c : heterogeneousBatch())
                n += c.length;
            int[] all = new int[n];
            n = 0;
            for (int[] c : heteroCounts_)
                for (int x : c)
                    all[n++] = x;
            return all;
        }
        if (name.equals("registerOutParameter") && args[0] instanceof Integer) {
            if (out_ == null)
                out_ = new HashMap<Integer, Object>();
            // The SQL type passed to registerOutParameter is ignored, and the placeholder is bound
            // as a null VARCHAR in this stub; the IBM driver registers the parameter as an output
            // of the given type.
            out_.put((Integer) args[0], null);
            ((PreparedStatement) target_).setNull((Integer) args[0], Types.VARCHAR);
            return null;
        }
        if (out_ != null && args != null && args.length == 1 && args[0] instanceof Integer
                && out_.containsKey(args[0]) && name.startsWith("get"))
            return outValue(method, (Integer) args[0]);
        if (args != null && args.length > 0 && args[0] instanceof String
                && (name.startsWith("execute") || name.equals("addBatch"))) {
            Object[] a = args.clone();
            a[0] = rewrite((String) args[0]);
            Object r;
            try {
                r = call(method, a);
            } catch (SQLException e) {
                if (!makeSchema(e.getCause(), (String) a[0]))
                    throw e;
                r = call(method, a);
            }
            return r instanceof ResultSet ? child(r, proxy_) : r;
        }
        Object r = call(method, args);
        if (out_ != null && (name.equals("execute") || name.equals("executeUpdate")))
            readOut();
        return r instanceof ResultSet ? child(r, proxy_) : r;
    }

    // the value a procedure returns fills its output parameter
    private void readOut() throws SQLException {
        // Every registered output parameter gets the same value here: the first column of the
        // first row of the statement's result set, or null when there is no row. In the IBM
        // driver, each OUT parameter of a call gets its own value from the procedure.
        ResultSet rs = ((Statement) target_).getResultSet();
        Object v = rs != null && rs.next() ? rs.getObject(1) : null;
        for (Integer i : out_.keySet())
            out_.put(i, v);
    }

    private Object outValue(Method method, int index) {
        Object v = out_.get(index);
        if (method.getReturnType() == String.class)
            return v == null ? null : v.toString();
        if (method.getReturnType() == int.class)
            return v instanceof Number ? ((Number) v).intValue() : 0;
        return v;
    }

    private int[][] heterogeneousBatch() throws SQLException {
        List<PreparedStatement> list = dbBatch_;
        dbBatch_ = null;
        int[][] counts = new int[list.size()][];
        for (int i = 0; i < list.size(); i++) {
            try {
                counts[i] = list.get(i).executeBatch();
            } catch (BatchUpdateException e) {
                counts[i] = e.getUpdateCounts() == null ? new int[0] : e.getUpdateCounts();
                for (int j = i + 1; j < list.size(); j++) {
                    list.get(j).clearBatch();
                    counts[j] = new int[0];
                }
                heteroCounts_ = counts;
                throw new DBHeterogeneousBatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), counts, e);
            }
        }
        heteroCounts_ = counts;
        return counts;
    }

    private Object metaDataCall(Method method, String name, Object[] args) throws Throwable {
        if (name.equals("getDatabaseProductName"))
            return "DB2/LINUXX8664";
        if (name.equals("getDatabaseProductVersion"))
            return "SQL11050";
        if (name.equals("getDatabaseMajorVersion"))
            return 11;
        if (name.equals("getDatabaseMinorVersion"))
            return 5;
        if (name.equals("getDriverName"))
            return DB2Version.getDriverName();
        if (name.equals("getDriverVersion"))
            return DB2Version.getVersion();
        if (name.equals("getDriverMajorVersion"))
            return DB2Version.getMajorVersion();
        if (name.equals("getDriverMinorVersion"))
            return DB2Version.getMinorVersion();
        if (name.equals("getURL"))
            return con_.url_;
        if (name.equals("getUserName"))
            return con_.user_;
        if (name.equals("getConnection"))
            return con_.proxy_;
        Object r = call(method, args);
        return r instanceof ResultSet ? child(r, null) : r;
    }
}
