package com.ibm.nosql.request;

import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.hashtable.HashtableDBManagerFactory;
import com.ibm.nosql.informix.request.InformixDrdaDBManagerFactory;
import com.ibm.nosql.informix.request.InformixSqliDBManagerFactory;
import com.ibm.nosql.jdbc.request.GenericJdbcDBManagerFactory;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The DBManagerRegistry provides the globally registered list of available database handlers and provides access to the
 * appropriate DBManagers.
 * 
 * A set of DBManagers handles the details associated with DBs and DB collections. The standard
 * factories registered here are:
 * 
 * <ul>
 * <li><code>GenericJdbcDBManagerFactory</code></li>
 * <li><code>HashtableDBManagerFactory</code></li>
 * <li><code>InformixSqliDBManagerFactory</code></li>
 * <li><code>InformixDrdaDBManagerFactory</code></li>
 * <li><code>H2DBManagerFactory</code>, if it can be loaded</li>
 * </ul>
 */
public final class DBManagerRegistry {
	/**
	 * Copy-on-write sets let the unsynchronized lookups iterate over a snapshot while another
	 * thread registers. Iteration follows insertion order.
	 */
	private static final CopyOnWriteArraySet<DBManagerFactory> dbManagerFactories = 
		new CopyOnWriteArraySet<DBManagerFactory>();
	private static final CopyOnWriteArraySet<DBManager> dbManagers = 
			new CopyOnWriteArraySet<DBManager>();
	
	static {
		/*
		 * Register the standard ones
		 */
		register(new GenericJdbcDBManagerFactory());
		// Each registration throws if its type is already present, so two standard factories
		// sharing a type would fail class initialization.
		register(new HashtableDBManagerFactory());
		register(new InformixSqliDBManagerFactory());
		register(new InformixDrdaDBManagerFactory());
		// loaded by name; skipped if the class is not available
		register("com.ibm.nosql.h2.H2DBManagerFactory");
	}
	
	private DBManagerRegistry() {
		// no op
	}
	
	/**
	 * Gets the first DBManager that supports the connection
	 * @param url the client connection string
	 * @return the appropriate DBManager. If no DBManager supports the url, then null is returned.
	 */
	public static synchronized DBManager getDBManagerForUrl(String url) {
		Iterator<DBManager> dm = dbManagers.iterator();

		DBManager result = null;
		while (dm.hasNext()) {
			DBManager temp = dm.next();
			if (temp.manages(url)) {
				result = temp;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Gets an existing DBManager that manages the session options or creates the DBManager new
	 * if necessary. If you have two session options that only vary in their SessionInfo then
	 * you need to use this routine to make sure that you are pointed to the same DBManager for
	 * each.
	 * @param sessionOptions the session options that will be used to hold this session.
	 * @return The DBManager that manages this session
	 */
	public synchronized static DBManager getDBManager(SessionOptions sessionOptions) {
		DBManager manager =  getDBManagerForUrl(sessionOptions.getUrl());
		if (manager == null) {
			DBManagerFactory factory = getDBManagerFactoryForUrl(sessionOptions.getUrl());
			if (factory == null) {
				throw new IllegalArgumentException(MessageFormat.format("unable to find factory for url {0}", sessionOptions.getUrl()));
			} else {
				manager = factory.newDBManager(sessionOptions);
				dbManagers.add(manager);
			}
		}
		return manager;
	}
	

	
	/**
	 * Exactly one factory must claim the url. None gives null. Several give a RuntimeException
	 * listing their class names, so insertion order never decides between them.
	 */
	public synchronized static DBManagerFactory getDBManagerFactoryForUrl(String url) {
		Iterator<DBManagerFactory> dmf = dbManagerFactories.iterator();
		List<DBManagerFactory> results = new LinkedList<DBManagerFactory>();
		while (dmf.hasNext()) {
			DBManagerFactory temp = dmf.next();
			// find which one "supports" the url			
			if (temp.supports(url)) {
				results.add(temp);
			}
	
		}
		if (results.size() == 0) {
			return null;
		} else if (results.size() == 1) {
			return results.get(0);
		} else {
			List<String> factoryNames = new LinkedList<String>();
			for (DBManagerFactory result : results) {
				factoryNames.add(result.getClass().getCanonicalName());
			}
			throw new RuntimeException(MessageFormat.format("more than one factory indicated that it supports the url {0} [factories: {1} ]", 
					url, 
					factoryNames));
 			
		}
	}
		
	/**
	 * Registers a DBManagerFactory
	 * @param dbManagerFactory the DBManagerFactory to register globally.
	 */
	public static final void register(DBManagerFactory dbManagerFactory) {
		// Types must be unique and are compared with equals, so case matters.
		String type = dbManagerFactory.getType();
		if (isDBManagerFactoryTypeRegistered(type)) {
			String message = MessageFormat.format("A db manager handler factory with the type ''{0}'' is already registered",type);
			throw new IllegalArgumentException(message);
		}
		dbManagerFactories.add(dbManagerFactory);
	}

	/**
	 * The factory is created through its no-argument constructor. A missing class, a failed
	 * construction or a duplicate type leaves the registry unchanged without any error. A class
	 * that is not a DBManagerFactory is ignored.
	 */
	static final void register(String dbManagerFactoryClass) {
		try {
			Class<?> clazz = Class.forName(dbManagerFactoryClass);
			Object o = clazz.newInstance();
		
			if(o instanceof DBManagerFactory) {
				DBManagerFactory factory = (DBManagerFactory)o;
				register(factory);
			}
		} catch (Exception e) {
			// the factory is optional; ignore it when it cannot be loaded or registered
		}
	}
	
	/**
	 * Unregisters the specified dbManagerFactory via the type.
	 * @param type the type of the dbManagerFactory.
	 * @return the DBManagerFactory (if one was registered, else null).
	 */
	public static DBManagerFactory unregister(String type) {
	    // Managers already created by this factory stay in the registry.
	    Iterator<DBManagerFactory> iterator = dbManagerFactories.iterator();
        while(iterator.hasNext()) {
            DBManagerFactory lf = iterator.next();
            if(lf.getType().equals(type)) {
                dbManagerFactories.remove(lf);
                return lf;
            }
        }
        return null;
	}
	
	/**
	 * Creates a DBManager based on the provided type and session options
	 * @param type the type of the DBManagerFactory ({@link #getDBManagerFactoryForType(String)}). If no
	 * such DBManagerFactory exists, then an IllegalArgumentException will be thrown.
	 * @param options the session options for the DBManagerFactory to use to construct the right DBManager.
	 * @return the DBManager
	 * @throws IllegalArgumentException when the provided type has no associated DBManagerFactory.
	 */
	public static final DBManager newDBManager(String type, SessionOptions options) {
		// The type is checked first so an unknown type gives a clear message. The new manager is
		// not added to dbManagers, so getDBManagerForUrl will not find it.
		if (!isDBManagerFactoryTypeRegistered(type)) {
			String message = MessageFormat.format("A db manager handler factory with the type ''{0}'' could not be found",type);
			throw new IllegalArgumentException(message);
		}
		DBManagerFactory dbManagerFactory = getDBManagerFactoryForType(type);
		DBManager dbManager = dbManagerFactory.newDBManager(options);
		return dbManager;
	}
	
	public static DBManagerFactory getDefaultDBManagerFactory(SessionOptions options) {
		String type = options.getDBManagerTypeDefault();
		// Gives null when the default type is not registered.
		DBManagerFactory factory = getDBManagerFactoryForType(type);
		return factory;
	}
	
	/**
	 * Gets the DBManagerFactory for the associated type
	 * @param type the DBManagerFactory's type
	 * @return the DBManagerFactory, or null if none is registered for the type
	 */
	public static final DBManagerFactory getDBManagerFactoryForType(String type) {
		for (final DBManagerFactory rhf : dbManagerFactories) {
			if (rhf.getType().equals(type)) {
				return rhf;
			}
		}
		return null;
	}

	/**
	 * Indicates if the provided type is registered.
	 * @param type the DBManagerFactory type
	 * @return true if it exists.
	 */
	public static final boolean isDBManagerFactoryTypeRegistered(String type) {
		for (DBManagerFactory dbmf : dbManagerFactories) {
			if (dbmf.getType().equals(type)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Generates a DBManager from the provided DBManagerFactory
	 * @param dbManagerFactory the dbManagerFactory that will be used to create the DBManager
	 * @param options the session options passed to the factory
	 * @return the new DBManager
	 */
	public static final DBManager newDBManager(DBManagerFactory dbManagerFactory, SessionOptions options) {
		// Like newDBManager(String, SessionOptions), the result is not tracked by the registry.
		DBManager dbManager = dbManagerFactory.newDBManager(options);
		return dbManager;
	}
}
