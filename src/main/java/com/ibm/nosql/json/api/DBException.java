/*
 * Wraps database failures as a MongoException subclass and keeps its own text in message_, which
 * getMessage decorates with a product tag, the build version and the full chain of causes. Error
 * code and SQL state come from a wrapped SQLException cause when there is one, and otherwise from
 * the superclass code. Constructors that take a data source and connection also check for a lost
 * connection and reset the data source unless the pooled DB2 connection reports the database
 * alive.
 */
package com.ibm.nosql.json.api;

import com.ibm.db2.jcc.DB2Connection;
import com.ibm.db2.jcc.DB2Diagnosable;
import com.ibm.db2.jcc.DB2Sqlca;
import com.ibm.nosql.bson.BSONObject;
import com.ibm.nosql.json.BuildVersion;
import com.ibm.nosql.json.conpool.PooledConnection;
import com.ibm.nosql.json.internal.Debug;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Exception raised for database errors. Error code and SQL state are taken from a
 * wrapped SQLException when there is one.
 */
public class DBException extends com.ibm.nosql.json.api.MongoException{ 

    static final long serialVersionUID = 238762398723L;
	private static final String productNameAbbreviation_ = "nosql";

    String message_ = "";

    /**                                                                             
     * Returns the message of a throwable, preferring the DB2 SQLCA message
     * for driver exceptions.
     * @param t the original exception, may be null
     * @return the message, or null
     */
	public static String getServerMessage(Throwable t) {
		
		String msg = null;
		// Driver exceptions use the SQLCA message; when getSqlca returns null the result stays
		// null even if t has a message of its own.
		if (t instanceof DB2Diagnosable) {
			DB2Sqlca sqlca =  ((DB2Diagnosable) t).getSqlca();
			if (sqlca != null) {
				{
					try {
				    	msg = sqlca.getMessage();
					} catch (SQLException e) {
				    	// If reading the SQLCA message fails, the throwable's own message is used
				    	// instead.
				    	msg = t.getMessage();
					}	
				}
			}
		} else if (t != null) {
	    	msg = t.getMessage();
		}
		return msg;
	}

	public DBException(Throwable t) {
		super(t);
		// message_ may end up null here, in which case getMessage prints "DBException" in its
		// place.
		message_ = getServerMessage(t);
	}
	
	public DBException(String msg, Throwable t, DBDataSource ds, Connection con) {
		// The superclass receives the server message while message_ keeps the caller's text, which
		// is what getMessage shows first.
		super (getServerMessage(t), t);
		message_ = msg;
		checkForDisconnectException(t, ds, con);
	}

	public DBException(Throwable t, DBDataSource ds, Connection con) {
		super(t);
		message_ = getServerMessage(t);
		checkForDisconnectException(t, ds, con);
	}
	public void checkForDisconnectException(Throwable t, DBDataSource ds, Connection con) {
		
		// Starts false so the data source is reset unless a DB2 connection explicitly reports
		// alive; a null or non-pooled connection, or a non-DB2 underlying connection, always leads
		// to a reset.
		boolean dbAlive = false;
		
		if (t instanceof SQLException) {
			
			// -4499: connection to the database was lost
			if(((SQLException) t).getErrorCode() == -4499){
				Debug.out.println(Thread.currentThread().getName() + " - pool Disconnection occurred" + con); 
				
			    if ( con != null && con instanceof PooledConnection)
			    {   
			    	try {      
			    		Connection myConn = ((PooledConnection)con).getConnection();
			    		Debug.out.println(Thread.currentThread().getName() + " - pool :Check if DB is reachable");
			    		if(myConn instanceof DB2Connection)
			    
			    			dbAlive =  ((DB2Connection)myConn).isDB2Alive();
			    		
					} catch (SQLException e) {
						// A failed liveness check counts as a dead database.
						dbAlive = false;
					}	
			    }	
			    
				if(!dbAlive){
					ds.reset();
				}
			
			}
			
			// Logged for every SQLException, not only for code -4499.
			Debug.out.println(Thread.currentThread().getName() + " - pool Disconnection done");          

		}
	}

    public DBException(String msg){
        super(msg);
        message_ = msg;
    }

    public DBException(int code, String string) {
        super(code, string);
        message_ = string;
    }

    public DBException(String n, Throwable cause){
        super(n, cause);
        message_ = n;
    }

    public DBException(int code, String n, Throwable cause) {
        super(code, n, cause);
        message_ = n;
    }
    
    public DBException(BSONObject o ){
        super(o);
    }
    
    public String getSQLState(){
    	if (getCause() instanceof SQLException) {
    		return ((SQLException)getCause()).getSQLState();
    	}
    	// Empty string, not null, when the cause is not an SQLException.
    	return "";
    }
    
    public int getErrorCode(){
    	if (getCause() instanceof SQLException) {
    		return ((SQLException)getCause()).getErrorCode();
    	}
        // Without an SQLException cause, the code given to the superclass is returned.
        return super.getCode();
    }
    
    // Override so things with the DB will have proper int value returned
    public int getCode() {
    	// Routes through getErrorCode so a wrapped SQLException's vendor code wins over the
    	// superclass code.
    	return getErrorCode();
    }
    
    public void addMessage(String msg) {
    	// Prepends context, e.g. message_ "insert failed" and addMessage("coll x:") gives "coll x:
    	// insert failed".
    	message_ = msg + " " + message_;
    }

    public String getMessage(){
    	
        StringBuilder sb = new StringBuilder();
        // Produces text such as "[nosql][<version>] message;\n Caused by: ...".
        sb.append('[').append(productNameAbbreviation_).append(']');
        sb.append('[').append(BuildVersion.getVersion()).append(']');
        sb.append(' ');
        if (message_ != null && message_.length() != 0)
            sb.append(message_);
        else
        	sb.append("DBException");
        
        Throwable t = this;
        // Walks the whole cause chain; for each SQLException it also follows the getNextException
        // chain.
        while ((t = t.getCause()) != null) {
            sb.append(";\n Caused by: ").append(t.getMessage());
            if (t instanceof SQLException) {
                SQLException ex = (SQLException)t;
                while ((ex = ex.getNextException()) != null)
                    sb.append(";\n SQLException: ").append(ex.getMessage());
            }
        }
        return sb.toString();
    }

    public String getLocalizedMessage() {
    	return getMessage();
    }
}
