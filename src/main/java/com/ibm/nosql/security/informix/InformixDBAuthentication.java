/*
 * Logs a session in with the database server's own accounts. The request-based authenticate checks
 * the nonce, user and password fields. The Session overload then rebuilds the session's JDBC URL
 * with those credentials and swaps in a new DB manager. Afterwards the database caches and nonce
 * are cleared, an AuthenticationInfo is recorded, and a success reply is returned.
 */
package com.ibm.nosql.security.informix;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.Response;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.request.DBManager;
import com.ibm.nosql.request.DBManagerRegistry;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.AuthenticationInfo;
import com.ibm.nosql.security.DBAuthentication;
import com.ibm.nosql.security.mongo.MongoChallengeResponseDBAuthentication;
import com.ibm.nosql.util.Util;

import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InformixDBAuthentication implements DBAuthentication {
	protected static final SecureRandom random = new SecureRandom();
	private static final Logger logger = LoggerFactory.getLogger(InformixDBAuthentication.class);

	private final SessionOptions sessionOptions;
	private final String dbName;

	public InformixDBAuthentication(SessionOptions sessionOptions,
			String dbName) {
		this.sessionOptions = sessionOptions;
		this.dbName = dbName;
	}

	@Override
	public Response authenticate(QueryRequest request) {
		BasicDBObject response = new BasicDBObject();
		DB db = request.getDB();
		Session session = request.getSession();
		DBObject query = request.getQuery();
		// Each check below returns a failure response before this method changes the session's
		// options, DB manager, caches or nonce.
		if (!query.containsField("nonce") || !(query.get("nonce") instanceof String)) {
			MongoChallengeResponseDBAuthentication.log(logger, session,
					"the 'nonce' field was missing/wrong type (expected String)");
			return MongoChallengeResponseDBAuthentication.authenticationFailure(session);
		}

		String nonce = (String) request.getQuery().get("nonce");
		// The nonce must equal the one stored in the session, so a client has to obtain a nonce
		// first and send it back unchanged.
		if (!nonce.equals(session.getNonce())) {
			MongoChallengeResponseDBAuthentication
					.log(logger, session,
							"bad nonce received or getnonce not called. could be a driver bug or a security attack. db: {}",
							db.getName());
			return MongoChallengeResponseDBAuthentication.authenticationFailure(session);
		}

		if (!query.containsField("user") || !(query.get("user") instanceof String)) {
			MongoChallengeResponseDBAuthentication.log(logger, session,
					"the 'user' field was missing/wrong type (expected String)");
			return MongoChallengeResponseDBAuthentication.authenticationFailure(session);
		}

		String user = (String) query.get("user");

		if (!query.containsField("password") || !(query.get("password") instanceof String)) {
			MongoChallengeResponseDBAuthentication.log(logger, session,
					"the 'password' field was missing/wrong type (expected String)");
			return MongoChallengeResponseDBAuthentication.authenticationFailure(session);
		}

		String password = (String) request.getQuery().get("password");
		// The server receives the nonce, a bar and the password as one password value: nonce
		// "ab12" with password "pw" is sent as "ab12|pw".
		authenticate(session, "sysmaster", user, nonce + "|" + password);

		// This runs after the DB manager was replaced, so databases cached under the previous
		// login are dropped and later lookups build them again.
		for (DB cachedDb : session.getUsedDatabases()) {
			session.removeDbFromCaches(cachedDb);
		}

		// The nonce is cleared only on success; every failure path above returns first and leaves
		// it in place.
		session.clearNonce();
		// What the user may do is the database server's to check: the listener lets it pass
		AuthenticationInfo authInfo = new AuthenticationInfo(db.getName(), user);
		// Records the login under the requested database's name, with that database's "root" role.
		authInfo.addRole(db.getRoleCatalog().getRole("root"));
		session.addAuthenticationInfo(authInfo);

			response.append("dbname", db.getName());
			response.append("user", user);
			response.append("ok", 1);
			// The reply carries dbname, user and ok 1, and is returned through the session's
			// response builder.
			session.getResponseBuilder().addObject(response);
			return session.getResponseBuilder().get();
	}

	@Override
	public void authenticate(Session session, String dbName, String username,
			String password) {
		// The credentials are appended as USER and PASSWORD properties separated by ';', so a ';'
		// in either value would end it and begin another property. Null values pass this check.
		if ((username != null && username.indexOf(';') >= 0)
				|| (password != null && password.indexOf(';') >= 0)) {
			throw new IllegalArgumentException("user name and password may not contain ';'");
		}
		String jdbcUrl = session.getSessionOptions().getUrl();
		jdbcUrl = jdbcUrl + ";USER=" + username + ";PASSWORD=" + password;
		// The listener's options are shared by its sessions, so this session gets its own
		session.setSessionOptions(new BaseOptions.Builder(session.getSessionOptions().getProperties()).url(jdbcUrl).build());
		// The DB manager is looked up from the new options, so the session's DB manager matches
		// the options that carry the new credentials.
		DBManager dbManager = DBManagerRegistry.getDBManager(session
				.getSessionOptions());
		session.setDBManager(dbManager);

	}

	@Override
	public Response deauthenticate(QueryRequest request) {
		return null;
	}

	@Override
	public DBObject getUserEntry(Session session, DB db, String user) {
		return null;
	}

	@Override
	public String getPasswordDigest(Session session, DB db, String user) {
		return null;
	}

	@Override
	public AuthenticationInfo getAuthenticationInfo(Session session, DB db,
			DBObject userEntry, String user) {
		return null;
	}

	@Override
	public String newNonce() {
		// The nonce is the hex form of 8 bytes from the shared SecureRandom, so each call gives an
		// independent random value.
		byte[] bytes = new byte[8];
		random.nextBytes(bytes);
		String nonce = Util.toHex(bytes);
		return nonce;
	}

	@Override
	public String getPasswordDigest(String user, String password) {
		return null;
	}
}
