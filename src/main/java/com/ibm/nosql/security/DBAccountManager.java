/*
 * Defines account administration for a database. Each method takes a DB or Session together with a
 * user name or a document, and reports its outcome as a WriteResult. The constants name fields of
 * those documents. InformixDBAccountManager reads USER and PWD, plus its own surrogate fields,
 * when it builds a CREATE USER statement.
 */
package com.ibm.nosql.security;

import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.WriteResult;

public interface DBAccountManager {
	public static final String PWD = "pwd"; //$NON-NLS-1$
	public static final String USER = "user"; //$NON-NLS-1$
	public static final String DB = "db"; //$NON-NLS-1$
	public static final String EXCLUDE = "exclude"; //$NON-NLS-1$
	public static final String INCLUDE = "include"; //$NON-NLS-1$
	public static final String CLOSE_SESSIONS = "closeSessions"; //$NON-NLS-1$
	public static final String FIELD_LOCKED = "locked"; //$NON-NLS-1$

	/**
	 * Creates a user account in the specified database.
	 * 
	 * @param db
	 *            database in which the user is created
	 * @param accountDocument
	 *            document describing the account
	 */
	public WriteResult createAccount(DB db, DBObject accountDocument);

	public WriteResult deleteAccount(DB db, String userName);

	public WriteResult updateAccounts(DB db, DBObject queryDocument,
			DBObject accountDocument);

	/**
	 * Locks the account of the given user.
	 * 
	 * @param db
	 *            database containing the user
	 * @param userName
	 *            name of the user to lock
	 */
	public WriteResult lockAccount(DB db, String userName);

	public WriteResult unlockAccount(DB db, String userName);

	/**
	 * Unlike the single-user methods, these act within a Session on every user that a query
	 * document selects, rather than on one named user in one DB.
	 */
	public WriteResult lockAccounts(Session session, DBObject userQuery);

	public WriteResult unlockAccounts(Session session, DBObject userQuery);
}
