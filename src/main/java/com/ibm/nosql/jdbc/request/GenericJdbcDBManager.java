/*
 * Builds JDBC connections, connection pools and database handles from a session URL that is itself
 * a JSON document rather than a JDBC URL. The constructor loads the driver class named by the
 * "driver" field once. Each connection or pool then reuses that driver, with the "url" field as
 * the JDBC URL and the "properties" document as driver properties. newDB wraps each database in a
 * GenericJdbcDB whose request handler comes from the optional "requestHandler" field. getDB either
 * returns a cached shared instance or builds a fresh one. Every helper parses the URL string again
 * on each call.
 */
package com.ibm.nosql.jdbc.request;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.arcs.database.universal.connection.DriverAsDataSource;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPool;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPoolProperties;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.client.SharedDB;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.jdbc.client.GenericJdbcDB;
import com.ibm.nosql.request.AbstractDBManager;
import com.ibm.nosql.request.RequestHandler;
import com.ibm.nosql.util.NamespaceUtils;
import com.informix.json.JSON;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;

public class GenericJdbcDBManager
	extends 
		AbstractDBManager
	 implements 
		JdbcDBManager
{
	//-----------------------------------------------------------------------------------------------------
	private final Driver driver;
	
	//-----------------------------------------------------------------------------------------------------
	public GenericJdbcDBManager(final SessionOptions options)
	{
		super(options);
		driver=createDriver(options.getUrl());
	}
	
	//-----------------------------------------------------------------------------------------------------
	static Driver createDriver(String url)
	{
		// A URL that parses to anything other than a JSON document ends at the
		// IllegalArgumentException below.
		Object o=JSON.parse(url);
		
		if (o instanceof BSONObject)
		{
			String field="driver";
			BSONObject doc=(BSONObject)o;
			
			if (!doc.containsField(field))
			{
				throw new IllegalArgumentException(MessageFormat.format("URL JSON document does not contain the field ''{0}''", field));
			}
			
			// The field value is turned into text and used as a class name; for example
			// {"driver":"a.b.MyDriver","url":"..."} loads a.b.MyDriver.
			String driverClassName=doc.get(field).toString();
			
			Class<?> driverClass=null;
			
			try
			{
				driverClass=Class.forName(driverClassName);
			}
			catch (Exception exception)
			{
				throw new RuntimeException(MessageFormat.format("Unable to load class ''{0}''", driverClassName));
			}
			
			try
			{
				// Class.newInstance needs an accessible no-argument constructor; the driver is
				// used directly rather than looked up through DriverManager, so it need not be
				// registered there.
				o=driverClass.newInstance();
			}
			catch (Exception exception)
			{
				throw new RuntimeException(MessageFormat.format("Unable to create an instance of class ''{0}''", driverClassName));
			}
			
			if (o instanceof Driver)
			{
				return (Driver)o;
			}
			
			throw new RuntimeException(MessageFormat.format("The class referred to by the ''{0}'' field is not an instance of java.sql.Driver", field));
		}
		
		throw new IllegalArgumentException(MessageFormat.format("URL ''{0}'' is not a JSON document", url));
	}

	//-----------------------------------------------------------------------------------------------------
	public static Properties getDriverProperties(String url)
	{
		// Copies the optional "properties" document into a java.util.Properties, converting each
		// value with toString; for {"properties":{"user":"u","loginTimeout":5}} the result holds
		// user=u and loginTimeout="5". A missing field yields an empty Properties, and a value
		// that is not a document raises a RuntimeException.
		Object o=JSON.parse(url);
		Properties properties=new Properties();
		
		if (o instanceof BSONObject)
		{
			String field="properties";
			BSONObject doc=(BSONObject)o;
			
			if (!doc.containsField(field))
			{
				return properties;
			}
			
			Object propertiesObject=doc.get(field);
			
			if (propertiesObject instanceof BSONObject)
			{
				BSONObject propertiesDoc=(BSONObject)propertiesObject;
				
				for (String key: propertiesDoc.keySet())
				{
					properties.put(key,propertiesDoc.get(key).toString());
				}
				
				return properties;
			}
			
			throw new RuntimeException(MessageFormat.format("The value referred to by the field ''{0}'' is not a JSON document", field));
		}
		
		throw new IllegalArgumentException(MessageFormat.format("URL ''{0}'' is not a JSON document", url));
	}

	//-----------------------------------------------------------------------------------------------------
	@Override
	protected SharedDB newDB(Session session,BSONObject options)
	{
		// When the caller gives no databaseName, it is derived from dbName by NamespaceUtils.
		String dbName=(String)options.get("dbName");
		String databaseName=(String)options.get("databaseName");
		
		if (databaseName==null)
		{
			databaseName=NamespaceUtils.extractInformixDatabaseName(dbName);
		}		

		// Each DB gets its own request handler instance, built from the session URL when the DB is
		// created.
		return new GenericJdbcDB(dbName,databaseName,this,session,newRequestHandler(session.getSessionOptions().getUrl()));
	}
	
	//-----------------------------------------------------------------------------------------------------
	protected static RequestHandler newRequestHandler(String url)
	{
		// Unlike the other helpers, this one does not reject a non-document URL: that case and a
		// missing "requestHandler" field both fall back to GenericJdbcRequestHandler. A named
		// class needs a no-argument constructor and must implement RequestHandler.
		Object o=JSON.parse(url);
		
		if (o instanceof BSONObject)
		{
			String field="requestHandler";
			BSONObject doc=(BSONObject)o;
			
			if (!doc.containsField(field))
			{
				return new GenericJdbcRequestHandler();
			}
			
			String className=doc.get(field).toString();
			
			Class<?> clazz=null;
			
			try
			{
				clazz=Class.forName(className);
			}
			catch (Exception exception)
			{
				throw new RuntimeException(MessageFormat.format("Unable to load class ''{0}''", className));
			}
			
			try
			{
				o=clazz.newInstance();
			}
			catch (Exception exception)
			{
				throw new RuntimeException(MessageFormat.format("Unable to create an instance of class ''{0}''", className));
			}
			
			if (o instanceof RequestHandler)
			{
				return (RequestHandler)o;
			}
			
			throw new RuntimeException("The class referred to by the ''requestHandler'' field is not an instance of RequestHandler");
		}
		
		return new GenericJdbcRequestHandler();
	}
	
	//-----------------------------------------------------------------------------------------------------
	protected static String getUrlFromJSON(String jsonUrl)
	{
		// The "url" field is the JDBC URL actually handed to the driver, so its absence is an
		// error rather than a default.
		Object o=JSON.parse(jsonUrl);
		
		if (o instanceof BSONObject)
		{
			BSONObject doc=(BSONObject)o;
			String field="url";
			
			if (!doc.containsField(field))
			{
				throw new IllegalArgumentException(MessageFormat.format("URL JSON document does not contain the field ''{0}''", field));
			}
			
			return doc.get(field).toString();
		}
		
		throw new IllegalArgumentException(MessageFormat.format("URL ''{0}'' is not a JSON document", jsonUrl));
	}
	
	//-----------------------------------------------------------------------------------------------------
	@Override
	public ConnectionPool newConnectionPool(SessionOptions sessionOptions,String dbName,String databaseName,String locale)
	{
		// The driver properties from the JSON URL are bound into the DriverAsDataSource, so every
		// pooled connection is opened with them.
		String url=sessionOptions.getUrl();
		Properties p = getDriverProperties(url);
		DataSource dataSource=new DriverAsDataSource(driver,getUrlFromJSON(url),p);
		// The session's pool settings are cloned into a new Properties before the pool is built,
		// so whatever is done to this copy does not alter the session's own table.
		ConnectionPoolProperties copyOfPoolProperties=new ConnectionPoolProperties((Properties)sessionOptions.getConnectionPoolProperties().getProperties().clone());
		ConnectionPool connectionPool=copyOfPoolProperties.newConnectionPool(dataSource);
		
		return connectionPool;
	}
	
	//-------------------------------------------------------------------------------------------------------------	
	@Override
	public DB getDB(Session session,BSONObject options)
	{
		// "shared" defaults to the session's database-share setting. Shared lookups use dbName
		// when it is set and fall back to databaseName. Unshared calls build a fresh, uncached DB
		// from dbName, or from databaseName when dbName is not set, and newDB derives the
		// database name from it.
		boolean shared=getBooleanOption(options,"shared",session.getSessionOptions().isDatabaseShareEnabled());
		String dbName=(String)options.get("dbName");
		String databaseName=(String)options.get("databaseName");
         
		if (shared)
		{
			if (dbName!=null)
			{
				return getSharedDB(session,dbName);
			}
			
			if (databaseName!=null)
			{
				return getDBByDatabaseName(session,databaseName);
			}
			
			throw new NosqlException("must specify db name or database name");
		}

		return newDB(session,new BasicBSONObject("dbName",dbName!=null?dbName:databaseName));			
	}

	/**
	 * Finds a cached DB whose database name equals databaseName by scanning every cache entry
	 * while holding the dbCache lock, so lookup and insertion happen as one step for concurrent
	 * callers. On a miss it builds a DB with dbName set to databaseName and caches it under that
	 * key. The cast to InformixDB means every cached DB must be one. The caller's session is
	 * attached after the lock is released.
	 */
	public DB getDBByDatabaseName(Session session,String databaseName)
	{
		SharedDB db=null;
		
		synchronized(dbCache)
		{		
			for (SharedDB sdb:dbCache.values())
			{
				if (((InformixDB)sdb).getDatabaseName().equals(databaseName))
				{
					db=(InformixDB)sdb;
					break;
				}
			}
			
			if (db==null)
			{
				db=newDB(session,new BasicDBObject("dbName",databaseName));
				dbCache.put(databaseName,db);
			}
		}
	
		if (db!=null)
		{
			db.setSession(session);
		}
	
		return db;
	}

//-------------------------------------------------------------------------------------------------------------	
	@Override
	public void dropDB(DB db)
	{
	}
	
	//-----------------------------------------------------------------------------------------------------
	@Override
	public Connection newConnection(SessionOptions sessionOptions,String dbName,Properties extraDataSourceProperties) throws SQLException
	{
		String url=getUrlFromJSON(sessionOptions.getUrl());
		// The JSON "properties" field is passed to the driver, overlaid by any
		// extraDataSourceProperties, so the driver never receives null.
		Properties properties=getDriverProperties(sessionOptions.getUrl());
		
		if (extraDataSourceProperties!=null)
		{
			for (String name: extraDataSourceProperties.stringPropertyNames())
			{
				properties.setProperty(name,extraDataSourceProperties.getProperty(name));
			}
		}
		
		// Driver.connect is called directly; by the JDBC contract a driver returns null rather
		// than throwing when it does not accept the URL.
		return driver.connect(url,properties);
	}
	
	//-----------------------------------------------------------------------------------------------------
	@Override
	public List<String> getDBNames(Session session)
	{
		Connection connection=null;
		ResultSet resultSet=null;
		List<String> dbNames=new ArrayList<String>();
		
		try
		{
			// The listing uses a one-off connection outside any pool, with no database name and no
			// extra properties.
			connection=newConnection(session.getSessionOptions(),null,null);
			DatabaseMetaData metadata=connection.getMetaData();
			// DatabaseMetaData reports each database as a catalog, and column 1 of getCatalogs
			// holds its name.
			resultSet=metadata.getCatalogs();
			
			while (resultSet.next())
			{
				dbNames.add(resultSet.getString(1));
			}
			
			return dbNames;
		}
		catch (Exception exception)
		{
			// Any failure, including an SQLException from connect or from the metadata calls, is
			// rethrown as a NosqlException with the original as its cause.
			throw new NosqlException("Unable to retrieve listing of db names",exception);
		}
		finally
		{
			// Runs on every path, including after the NosqlException is thrown.
			JdbcObjectClosers.closeWithoutException(connection);
		}
	}
}
