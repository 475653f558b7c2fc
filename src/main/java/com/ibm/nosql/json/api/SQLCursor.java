package com.ibm.nosql.json.api;

import com.ibm.nosql.json.internal.Debug;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Cursor over arbitrary SQL with positional parameters; limit and offset are applied by wrapping
 * that SQL.
 */
public class SQLCursor extends DBCursor
{
    static SQLResultRowHandler sqlResultRowHandler__ = new SQLResultRowHandler();
    
    String sql_;
    Object[] params_;
    DB db_;
    
    public SQLCursor( DB db, String sql, Object... params )
    {
        super( sqlResultRowHandler__ );
        
        sql_ = sql;
        params_ = params;
        db_ = db;
    }
    
    @Override
    protected void find()
    {
        String sql = buildSQLQuery();
        
        ResultSet rs = null;
        
        // The connection is owned here until it is handed to the result set; on a query failure it
        // has to be closed here.
        Connection con = db_.ds_.getConnection(db_.getUser2(), db_.getPass2());
        
        try
        {
            rs = DBData.queryResults( db_, con, sql, params_ );
        }
        catch( DBException ex )
        {
        	// No results were obtained.
        	// Close the connection and rethrow the exception.
        	try
        	{
        		con.close();
        		// Rethrows the original failure once close succeeds; if close fails, the original
        		// becomes the cause.
        		throw ex;
        	}
        	catch( SQLException sqlex )
        	{
        		throw new DBException( sqlex.getMessage(), ex );
        	}
        }

        // Attach the connection so it is closed together with the result set.
        ((DBResultSet)rs).setConnectionToClose( con );
                
        // Clear the cached result object cursor values since we are about to query a new result set
        result_.clear();
        // Rows are fetched lazily through the iterator, so the connection stays open until the
        // result set is closed.
        iterator_ = new BaseResultIterator<DBObject>( rs, rowHandler_ );
        lazyFetch_ = true;
    }
    
    private String buildSQLQuery()
    {
        String where = "";
        String orderBy = "";
        String sql;
        
        // where and orderBy are always empty here, so only the limit and offset wrapping applies.
        if( limit_ > 0 )
        {
            if( offset_ > 0 )
            {
                // Use FETCH and ROW_NUMBER instead of OFFSET .. ROWS.
                // The ROW_NUMBER is calculated first then the predicate is evaluated.  Since we need to filter
                // on for offset rows a subquery is required.  Filter on the results for FETCH FIRST N.
                sql =
                    "SELECT * FROM (SELECT TEMP.*, ROW_NUMBER() OVER () AS RN" +
                    " FROM (" + sql_ + ") AS TEMP) AS NUMBERED" +
                    " WHERE NUMBERED.RN > " + offset_ +
                    ( where.length() > 0 ? " AND (" + where + ")" : "" ) +
                    orderBy +
                    " FETCH FIRST " + limit_ + " ROWS ONLY";              
            }
            else
            {
            	// Limit without offset
                sql =
                    "SELECT TEMP.* " +
                    " FROM (" + sql_ + ") AS TEMP" +
                    ( where.length() > 0 ? " WHERE " + where : "" ) +
                    orderBy +
                    " FETCH FIRST " + limit_ + " ROWS ONLY";
            }
        }
        else if( offset_ > 0 )
        {
        	// Offset without limit specified
            sql =
                "SELECT * FROM (SELECT TEMP.*, ROW_NUMBER() OVER () AS RN" +
                " FROM (" + sql_ + ") AS TEMP) AS NUMBERED" +
                " WHERE NUMBERED.RN > " + offset_ +
                ( where.length() > 0 ? " AND (" + where + ")" : "" ) +
                orderBy;                
        }
        else
        {
        	// No offset or limit specified
            sql = sql_ +
                ( where.length() > 0 ? " WHERE " + where : "" ) +
                orderBy;   
        }
        
        Debug.out.println( sql );
    
        return sql;
    }
}
