/*
 * Maps a collection namespace to an Informix table name that the system catalog does not yet hold.
 * Dots in the namespace become underscores, and if a table of that name exists, the suffixes _0,
 * _1 and so on are tried in turn. One prepared count query on SYSTABLES is reused until it returns
 * zero. The chosen name is wrapped in a CollectionDescriptor together with the namespace.
 */
package com.ibm.nosql.informix.util;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.nosql.client.ICollectionDescriptorFactory;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.jdbc.SqlLogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.slf4j.Logger;

public class DynamicCollectionDescriptorFactory implements ICollectionDescriptorFactory {

    
    public DynamicCollectionDescriptorFactory() {
    }

    /**
     * A connection is required because the descriptor is built by querying the system catalog.
     */
    public boolean needsConnection() {
        return true;
    }


    public CollectionDescriptor getCollectionDescriptor(Connection conn, String namespace,
            SessionOptions sessOptions, Logger logger) {

        String table = findUniqueTableNameForCollection(conn, namespace, logger);
        
        return new CollectionDescriptor(namespace, table);
    }
    
    static String findUniqueTableNameForCollection(Connection conn, String namespace, Logger logger)
    {
        String tableName = null;
        
        PreparedStatement select = null;
        ResultSet rs = null;
        
        try {
            // replace all . with _ in namespace
            final String baseTableName = namespace.replace('.', '_');


            tableName = baseTableName;
            
            int count = 0;
            
            String selString = "SELECT count(tabname) FROM SYSTABLES WHERE tabname like ?";
            
            select = conn.prepareStatement(selString);
            
            select.setString(1, tableName);
            
            SqlLogUtils.logSql(selString, logger);
            
            rs = select.executeQuery();
            
            if (rs.next()) {
                count = rs.getInt(1);
            }
            else {
                // An aggregate count without grouping yields a row, so an empty result is treated
                // as unexpected. This RuntimeException is not an SQLException, so it escapes the
                // catch below without being wrapped.
                throw new RuntimeException("no rows returned");
            }
            
            if (count > 0) {
                // we have a collision
                
                boolean found = false;
                int offset = 0;
                
                // Example: for namespace test.users with test_users and test_users_0 both taken,
                // the loop checks test_users_0 and then test_users_1. That name has count 0 and is
                // returned; offset still increments after the match but is not used again.
                while (!found) {
                    tableName = String.format("%s_%d", baseTableName, offset);
                    select.setString(1, tableName);
                    
                    SqlLogUtils.logSql(selString, logger);
                    rs = select.executeQuery();
                    
                    if (rs.next()) {
                        count = rs.getInt(1);
                        
                        if (count == 0) {
                            // we found a good name
                            found = true;
                        }
                    }
                    else {
                        JdbcObjectClosers.closeWithoutException(select);
                        throw new SQLException("no rows returned");
                    }
                    
                    offset ++;
                }
            }
            
        }
        catch (SQLException e) {
            // SQL failures from the first lookup or from a suffixed one are wrapped in a
            // NosqlException that names the namespace.
            String message = MessageFormat.format("Unable to find unique table name for namespace {0}", namespace);
            
            throw new NosqlException(message, e);
        }
        finally {
            // These closes run on success and on every thrown exception, covering the statement
            // and the result set from the last query run.
            JdbcObjectClosers.closeWithoutException(rs);
            JdbcObjectClosers.closeWithoutException(select);
        }
        

        return tableName;
    }
}
