/*
 * Keeps a process-wide set of DBAuthenticationFactory objects, identified by their type names, and
 * picks one for each session. The two built-in factories are registered when the class loads.
 * newDBAuthentication then reads the type from the session options, looks it up and hands creation
 * to the matching factory. Every lookup is a linear scan that compares type names with equals.
 */
package com.ibm.nosql.security;

import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.security.informix.InformixDBAuthenticationFactory;
import com.ibm.nosql.security.mongo.MongoChallengeResponseDBAuthenticationFactory;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DBAuthenticationRegistry {
	/**
	 * The set is copy-on-write, so iteration runs over a snapshot, and unregister can remove an
	 * element inside its loop without a ConcurrentModificationException.
	 */
	protected static final Set<DBAuthenticationFactory> dbAuthenticationFactories = new CopyOnWriteArraySet<DBAuthenticationFactory>();

	static {
		register(new InformixDBAuthenticationFactory());
		register(new MongoChallengeResponseDBAuthenticationFactory());
	}

	public static final void register(DBAuthenticationFactory dbAuthenticationFactory) {
		String type = dbAuthenticationFactory.getType();
		// Type names must be unique: registering a second factory whose type is, say, "informix"
		// throws IllegalArgumentException and leaves the set unchanged.
		if (isDBAuthenticationFactoryTypeRegistered(type)) {
			String message = MessageFormat.format(
					"A DBAuthenticationFactory with the type ''{0}'' is already registered", type);
			throw new IllegalArgumentException(message);
		}

		dbAuthenticationFactories.add(dbAuthenticationFactory);
	}

	public static DBAuthenticationFactory unregister(String type) {
		for (Iterator<DBAuthenticationFactory> iterator = dbAuthenticationFactories.iterator(); iterator
				.hasNext();) {
			DBAuthenticationFactory f = iterator.next();
			if (f.getType().equals(type)) {
				dbAuthenticationFactories.remove(f);
				return f;
			}
		}
		return null;
	}

	public static final DBAuthentication newDBAuthentication(SessionOptions sessionOptions, String dbName) {
		String type = sessionOptions.getDBAuthentication();

		// The type is checked first, so an unknown type fails with a message naming it before any
		// factory is fetched or called.
		if (!isDBAuthenticationFactoryTypeRegistered(type)) {
			String message = MessageFormat.format(
					"A DBAuthenticationFactory with the type ''{0}'' could not be found", type);
			throw new IllegalArgumentException(message);
		}

		DBAuthenticationFactory factory = getDBAuthenticationFactory(type);
		DBAuthentication dbAuthentication = factory.newDBAuthentication(sessionOptions, dbName);
		return dbAuthentication;
	}

	public static final DBAuthenticationFactory getDBAuthenticationFactory(String type) {
		for (DBAuthenticationFactory f : dbAuthenticationFactories) {
			if (f.getType().equals(type)) {
				return f;
			}
		}
		return null;
	}

	public static final boolean isDBAuthenticationFactoryTypeRegistered(String type) {
		for (DBAuthenticationFactory f : dbAuthenticationFactories) {
			if (f.getType().equals(type)) {
				return true;
			}
		}
		return false;
	}
}
