/*
 * Wraps a JDBC DataSource, either a ConnectionPool or a SingleConnectionDataSource, and turns
 * SQLException into DBException. reset() replaces a pool with a fresh one built from the same
 * settings. It publishes the new pool through the volatile field before shutting the old one down.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.json.conpool.ConnectionPool;
import com.ibm.nosql.json.conpool.SingleConnectionDataSource;
import com.ibm.nosql.json.internal.Debug;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public final class DBDataSource {
	
	/**
	 * volatile so that a pool swapped in by reset() is seen by threads calling getConnection().
	 */
	volatile DataSource cpds_;
	
	DBDataSource(DataSource ds)
	{    
		cpds_ = ds;
	}
	
	public Connection getConnection(String user, String pass)
	{
		try{
			Connection con = cpds_.getConnection(user, pass);
			// Keeps asking the data source for as long as it returns null.
			while(con == null){ 
				con =  retryConnection(user,pass);
			}			
			return con;
		}
		catch (SQLException ex) {
			throw new DBException(ex);
		}
	}
	
	protected Connection retryConnection(String user, String pass) throws SQLException{
		Debug.out.println(Thread.currentThread().getName() + "DBDataSource.retryConnection()");

	    return cpds_.getConnection(user,pass);
	}
	
	public Connection getConnection()
	{    
		try{
			Connection con =  cpds_.getConnection();
			while(con == null){ 
				con =  retryConnection();
			}			
			return con;
		}
		catch (SQLException ex) {
			throw new DBException(ex);
		}
	}
	
	protected Connection retryConnection() throws SQLException{
		Debug.out.println(Thread.currentThread().getName() + "DBDataSource.retryConnection()");
		return cpds_.getConnection();
	}
	
	/**
	 * Only valid when the wrapped source is a SingleConnectionDataSource; any other type fails the
	 * cast.
	 */
	void setConnection(Connection con)
	{
		try {
			((SingleConnectionDataSource)cpds_).setConnection(con);
		}
		catch (SQLException ex) {
			throw new DBException(ex);
		}
	}
	
	public boolean isSingleConnection()
	{
		return (cpds_ instanceof SingleConnectionDataSource);
	}
	
	void shutdown () {
		if (cpds_ != null && cpds_ instanceof ConnectionPool){
			((ConnectionPool)cpds_).shutdown();
		}
	}

	void reset () {		
	    DataSource ds = cpds_;
	    if (ds != null && ds instanceof ConnectionPool) {
		try {
			synchronized (ds) {
				// Checked under the old pool's lock: a pool that is already shut down or already
				// replaced has been reset by another thread, so this call returns. Setting the
				// flag makes later callers return the same way.
				if (((ConnectionPool) ds).isShutdown() || ds != cpds_)
					return;
				((ConnectionPool) ds).setShutdownFlag(true);
			}	

			Debug.out.println(Thread.currentThread().getName()+ " - Reset the old pool." + this+ " "+cpds_.hashCode());
	
			ConnectionPool oldPool = (ConnectionPool) ds;
			String jdbcUrl = oldPool.getUrl();
			String user = oldPool.getUsername();
			String pass = oldPool.getPassword();
			String driver = oldPool.getDriverName();
			int size = oldPool.getMaxAlloc();
			int timeout = oldPool.getLoginTimeout();
			ConnectionPool newPool = new ConnectionPool(driver,
					jdbcUrl, user, pass, size, timeout);
			// The new pool is published before the old one is shut down, so getConnection()
			// callers switch to it at once.
			cpds_ = newPool;
			Debug.out.println(Thread.currentThread().getName()+ " - Create the new pool." + this+ " "+cpds_.hashCode());
			oldPool.shutdown();
		} catch (Exception e) {
				throw new DBException(e);
		}
	   } 
	}// reset
}
