/*
 * Keeps users in the registration file, rereading it on every call and rewriting it after each
 * change. It answers the nonce, authenticate and logout commands as well as inserts, updates,
 * deletes and queries on system.users. Nonces go into a bounded shared map that authenticate
 * consumes, and a successful check sets the connection's authentication level. Changes to users
 * run under one lock, so load, edit and save never interleave between connections.
 */
package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.json.auth.ConfigTool;
import com.ibm.nosql.json.auth.CredentialCache;
import com.ibm.nosql.json.internal.NoSQLProperties;
import com.ibm.nosql.utils.RequestContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Users and authentication. The users of system.users are those of the registration file that
 * ConfigTool keeps (named by the NoSQL property nosql.registrationFile): each maps to the hex MD5
 * of "user:mongo:password", and a client proves it knows it with the MongoDB challenge: key =
 * hex MD5 of nonce + user + that hash. Once the file holds a user, every database requires
 * authentication.
 */
public class DB2Security
{
	/*
	 * The levels DB2Plugin asks for; a client authenticated at a level may do all that the
	 * levels below it allow.
	 */
	/** Commands and queries. */
	public static final int READ = 0;
	/** Queries of system.indexes and system.namespaces. */
	public static final int READ_CATALOG = 1;
	/** Inserts, updates and deletes. */
	public static final int WRITE = 2;
	/** Changes to system.users. */
	public static final int USER_ADMIN = 3;
	/** Index creation. */
	public static final int INDEX_ADMIN = 4;
	/** Dropping collections; only for users authenticated on the admin database. */
	public static final int DB_ADMIN = 5;

	static final String REGISTRATION_FILE = "nosql.registrationFile";

	/**
	 * At most this many unused nonces are kept; issuing the next one evicts the oldest, which can
	 * then no longer authenticate.
	 */
	private static final int MAX_NONCES = 1000;

	/** Nonces given out and not yet used, the oldest dropped first. */
	private static final Map<String, Boolean> nonces = new LinkedHashMap<String, Boolean>()
	{
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest)
		{
			// Called by LinkedHashMap after each put; the map keeps insertion order, so the entry
			// dropped is the oldest nonce.
			return size() > MAX_NONCES;
		}
	};

	/**
	 * Guards the read-modify-write of the registration file; the nonce map uses its own monitor.
	 */
	private static final Object lock = new Object();

	/**
	 * Null when the registration file can't be read.
	 */
	private static CredentialCache loadUsers()
	{
		String file = NoSQLProperties.getProperty(REGISTRATION_FILE);
		// Without a configured file, the users are an empty cache, so no authentication is
		// required.
		if (file == null)
			return new CredentialCache();
		return new ConfigTool().loadCredentialCacheFromConfigFile(file);
	}

	private static String saveUsers(CredentialCache users)
	{
		String file = NoSQLProperties.getProperty(REGISTRATION_FILE);
		// Callers treat a null result as success and any string as the error to report.
		if (file == null)
			return "no registration file: set the NoSQL property " + REGISTRATION_FILE;
		return new ConfigTool().writeCredentialCacheToConfigFile(users, file);
	}

	public static boolean isDbAuthenticationRequired(String dbName)
	{
		CredentialCache users = loadUsers();
		// An unreadable file also counts as requiring authentication; the dbName argument does not
		// change the answer.
		return users == null || !users.getCache().isEmpty();
	}

	public static BasicDBObject getResponseNotAuthAccess()
	{
		BasicDBObject obj_out = DB2Utils.error("unauthorized");
		obj_out.put("code", 13);
		return obj_out;
	}

	public static void nonce(RequestContext context, DBObject obj)
	{
		String nonce = ConfigTool.getNonce();
		synchronized (nonces)
		{
			nonces.put(nonce, Boolean.TRUE);
		}
		BasicDBObject obj_out = new BasicDBObject("nonce", nonce);
		obj_out.put("ok", new Double(1));
		context.addToResponse(obj_out);
	}

	/**
	 * {authenticate:1, user, nonce, key}: a nonce serves once. A user authenticated on the admin
	 * database may do everything on every database, another user everything but drop
	 * collections on the database it authenticated on.
	 */
	public static void authenticate(RequestContext context, DBObject obj)
	{
		String user = (String) obj.get("user");
		String nonce = (String) obj.get("nonce");
		boolean issued;
		synchronized (nonces)
		{
			// Removing the nonce makes it single-use: a second authenticate with the same nonce
			// finds nothing and fails, even with the right key.
			issued = nonce != null && nonces.remove(nonce) != null;
		}
		CredentialCache users = loadUsers();
		// The user's stored entry is combined with the nonce and the user name by
		// createEncryptedToken, and the result is compared with the client's key.
		byte[] token = users == null || user == null ? null : users.getEntry(user);
		// Unknown users, unissued nonces and wrong keys all get the same auth fails reply.
		if (!issued || token == null
				|| !new ConfigTool().createEncryptedToken(nonce, user, token).equals(
						obj.get("key")))
		{
			BasicDBObject obj_out = DB2Utils.error("auth fails");
			obj_out.put("code", 18);
			context.addToResponse(obj_out);
			return;
		}
		// The level depends only on which database the authenticate command ran on.
		context.setAuthenticationLevel("admin".equals(context.getDBName()) ? DB_ADMIN
				: INDEX_ADMIN);
		BasicDBObject obj_out = new BasicDBObject("dbname", context.getDBName());
		obj_out.put("user", user);
		obj_out.put("ok", new Double(1));
		context.addToResponse(obj_out);
	}

	public static void logoutUser(RequestContext context, DBObject obj)
	{
		// -1 is below every level constant, READ included.
		context.setAuthenticationLevel(-1);
		context.addToResponse(DB2Utils.ok());
	}

	/**
	 * Adds or replaces the user {user, pwd} of a document inserted into system.users.
	 */
	public static boolean insertUser(RequestContext context, DBObject obj)
	{
		Object user = obj.get("user");
		Object pwd = obj.get("pwd");
		if (!(user instanceof String) || !(pwd instanceof String))
		{
			DB2Utils.setLastError(context, "a user needs the fields user and pwd", 0);
			return false;
		}
		synchronized (lock)
		{
			CredentialCache users = loadUsers();
			String err = users == null ? "the registration file can't be read" : null;
			if (err == null)
			{
				// An existing user of the same name is overwritten; the password bytes use the
				// platform's default charset.
				users.updateNewEntry((String) user, ((String) pwd).getBytes());
				err = saveUsers(users);
			}
			// n is 1 when the user was saved and 0 on failure.
			DB2Utils.setLastError(context, err, err == null ? 1 : 0);
			return err == null;
		}
	}

	/**
	 * Changes the password of a user: obj is {user, pwd}, or a findAndModify command on
	 * system.users whose query names the user and whose update sets pwd.
	 */
	public static void updateUser(RequestContext context, DBObject obj)
	{
		boolean findAndModify = obj.containsField("findAndModify")
				|| obj.containsField("findandmodify");
		Object user = obj.get("user");
		Object pwd = obj.get("pwd");
		if (findAndModify)
		{
			DBObject query = (DBObject) obj.get("query");
			DBObject update = (DBObject) obj.get("update");
			// In the findAndModify form, the user comes from query.user and the password from
			// update.$set.pwd or, without $set, from update.pwd.
			user = query == null ? null : query.get("user");
			if (update != null && update.get("$set") instanceof DBObject)
				update = (DBObject) update.get("$set");
			pwd = update == null ? null : update.get("pwd");
		}
		String err = null;
		BasicDBObject value = null;
		synchronized (lock)
		{
			CredentialCache users = loadUsers();
			if (users == null)
				err = "the registration file can't be read";
			else if (!(user instanceof String) || !(pwd instanceof String))
				err = "a user needs the fields user and pwd";
			else if (users.getEntry((String) user) != null)
			{
				users.updateNewEntry((String) user, ((String) pwd).getBytes());
				err = saveUsers(users);
				value = new BasicDBObject("user", user);
				value.put("pwd", pwd);
			}
		}
		if (findAndModify)
		{
			BasicDBObject obj_out = err == null ? DB2Utils.ok() : DB2Utils.error(err);
			obj_out.put("value", value);
			context.addToResponse(obj_out);
		}
		else
		{
			DB2Utils.setLastError(context, err, value == null ? 0 : 1);
			// Adds the flag to the document stored just above, so getLastError reports whether a
			// user changed.
			DB2Utils.getLastError(context).put("updatedExisting", value != null);
		}
	}

	/**
	 * Removes the user named by the selection, or every user for an empty selection.
	 */
	public static void removeUser(RequestContext context, DBObject obj)
	{
		Object user = obj == null ? null : obj.get("user");
		int n = 0;
		String err = null;
		synchronized (lock)
		{
			CredentialCache users = loadUsers();
			if (users == null)
				err = "the registration file can't be read";
			else
			{
				// Iterates over a copy of the names, so removeEntry can change the cache during
				// the loop.
				for (String name : users.getCache().keySet().toArray(new String[0]))
				{
					// A selection without user removes every user; user is compared with equals,
					// so a non-string user value matches no name.
					if (user == null || user.equals(name))
					{
						users.removeEntry(name);
						n++;
					}
				}
				// The file is rewritten only when a user was removed.
				if (n > 0)
					err = saveUsers(users);
			}
		}
		DB2Utils.setLastError(context, err, err == null ? n : 0);
	}

	/**
	 * Answers a query of system.users: the users {user, pwd} the selection matches, as a client
	 * looks up a user before it adds or changes it.
	 */
	public static void checkDuplicateUser(RequestContext context, DBObject obj)
	{
		CredentialCache users = loadUsers();
		if (users == null)
		{
			context.addToResponse(DB2Utils.error("the registration file can't be read"));
			return;
		}
		for (Map.Entry<String, byte[]> entry : users.getCache().entrySet())
		{
			BasicDBObject doc = new BasicDBObject("user", entry.getKey());
			// The stored bytes are turned back into a string with the default charset, so pwd
			// shows the stored entry.
			doc.put("pwd", new String(entry.getValue()));
			if (DB2Utils.matches(doc, obj))
				context.addToResponse(doc);
		}
		context.setResult(new Long(0));
	}
}
