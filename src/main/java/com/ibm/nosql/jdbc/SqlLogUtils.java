/*
 * Helpers that write SQL activity to an SLF4J logger. Statements go to the debug level, labelled
 * with their leading keyword. SQLException codes and messages go to the error or trace level.
 */
package com.ibm.nosql.jdbc;

import java.sql.SQLException;

import org.slf4j.Logger;

public final class SqlLogUtils {


    public static final void logSql(String sql, Logger logger) {
        // The check skips the keyword classification entirely when debug output is off. It also
        // means a null sql is never inspected in that case.
        if (logger.isDebugEnabled()) {
            String operation = getSqlOperation(sql);
            logger.debug("{ \"operation\" : \"{}\",  \"sql\" : \"{}\" }", operation, sql);
        }
    }

    /**
     * Lowercases and trims, then matches the first keyword by prefix. Example: "  SELECT * FROM t"
     * gives "select". Two-word forms need exactly one space, so "execute  procedure" with two
     * spaces gives "unknown", as does any unlisted statement.
     */
    final static String getSqlOperation(String input) {
        String sql = input.toLowerCase().trim();
        if (sql.startsWith("select")) {
            return "select";
        } else if (sql.startsWith("insert")) {
            return "insert";
        } else if (sql.startsWith("update")) {
            return "update";
        } else if (sql.startsWith("delete")) {
            return "delete";
        } else if (sql.startsWith("merge")) {
            return "merge";
        } else if (sql.startsWith("drop")) {
            return "drop";
        } else if (sql.startsWith("create")) {
            return "create";
        } else if (sql.startsWith("set")) {
            return "set";
        } else if (sql.startsWith("database")) {
            return "database";
        } else if (sql.startsWith("execute function")) {
            return "execute function";
        } else if (sql.startsWith("execute procedure")) {
            return "execute procedure";
        } else if (sql.startsWith("close")) {
            return "close";
        } else {
            return "unknown";
        }
    }

    public static final void logSqlError(SQLException e, Logger logger) {
        logger.error("SQLCODE: " + e.getErrorCode() + "  " + e.getMessage());
    }

    public static final void traceSqlException(SQLException e, Logger logger) {
        logger.trace("SQLCODE: " + e.getErrorCode() + "  " + e.getMessage());
    }

}
