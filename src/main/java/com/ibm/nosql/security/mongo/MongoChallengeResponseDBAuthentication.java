/*
 * Checks a client's challenge-response login against the password digest stored in a database's
 * system.users collection and, on success, attaches the user's roles to the session. A client
 * first gets a nonce (made by newNonce and held by the session), then sends nonce, user and key,
 * where key must equal hexMD5(nonce + user + passwordDigest). The user entry (roles, locked flag)
 * is read from the request's database, while the digest may come from another database by
 * following userSource references. Every rejection goes through authenticationFailure, which
 * clears the nonce, waits a random 0 to 10 ms and replies with error code 18. A second
 * authenticate overload checks a plaintext password directly.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.arcs.host.Host;
import com.ibm.arcs.host.HostAddress;
import com.ibm.arcs.host.HostCatalog;
import com.ibm.arcs.host.HostName;
import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.BasicDBList;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Response;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.AuthenticationInfo;
import com.ibm.nosql.security.DBAuthentication;
import com.ibm.nosql.util.Util;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoChallengeResponseDBAuthentication implements
		DBAuthentication {
	/**
	 * Static, so every instance shares one generator; it supplies both nonce bytes and the failure
	 * delay.
	 */
	protected static final SecureRandom random = new SecureRandom();
	private static final Logger logger = LoggerFactory
			.getLogger(MongoChallengeResponseDBAuthentication.class);

	private final SessionOptions sessionOptions;
	private final String dbName;

	public MongoChallengeResponseDBAuthentication(
			final SessionOptions sessionOptions, final String dbName) {
		this.sessionOptions = sessionOptions;
		this.dbName = dbName;
	}

	// we handle logging here so that we make sure to always log the client
	public static void log(final Logger logger, final Session session,
			final String formatStr, final Object... objects) {
		// The client's "host:port" is appended as the last format argument to fill the trailing
		// "(client: {})" placeholder. Callers must therefore pass exactly as many objects as
		// formatStr has placeholders, or the client address lands in the wrong slot. Example:
		// log(l, s, "key mismatch. db: {}", "test") logs with arguments ["test", "host:port"].
		final String remoteAddressStr = session.getRemoteAddress()
				.getHostAddress()
				+ ":" + session.getRemotePort();
		final Object[] newObjects = new Object[objects.length + 1];
		System.arraycopy(objects, 0, newObjects, 0, objects.length);
		newObjects[objects.length] = remoteAddressStr;
		logger.info("auth: " + formatStr + " (client: {})", newObjects);
	}

	/**
	 * Returns true only when the localhost bypass option is on and the remote address is either
	 * null or equal to one of the addresses of any host name of the local host in HostCatalog. The
	 * first matching address ends the search.
	 */
	public static boolean isLocalAdmin(final Session session) {
		if (session.getSessionOptions().isAuthenticationLocalhostBypassEnabled()) {
			final InetAddress remoteAddress = session.getRemoteAddress();
			if (remoteAddress == null) {
				return true;
			} else {
				final Host localhost = HostCatalog.getLocalHost();
				for (final HostName hostName : localhost.getHostNames()) {
					for (final HostAddress hostAddress : hostName
							.getHostAddresses()) {
						if (hostAddress.getInetAddress().equals(remoteAddress)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public Response authenticate(final QueryRequest request) {
		final BasicDBObject response = new BasicDBObject();
		final DB db = request.getDB();
		final Session session = request.getSession();
		final DBObject query = request.getQuery();
		// The checks run in a fixed order (nonce, nonce value, user, key), each field having to be
		// a String. Any failure clears the nonce, so the client must request a new one before
		// retrying.
		if (query.containsField("nonce") && query.get("nonce") instanceof String) {
			final String nonce = (String) request.getQuery().get("nonce");
			if (nonce.equals(session.getNonce())) {
				if (query.containsField("user") && query.get("user") instanceof String) {
					final String user = (String) query.get("user");
					if (query.containsField("key") && query.get("key") instanceof String) {
						final String key = (String) request.getQuery().get("key");
						// getUserEntry and getPasswordDigest each query system.users separately;
						// the digest can come from a userSource database while roles and the lock
						// flag come from this one.
						final DBObject userEntry = getUserEntry(session, db, user);
						if (userEntry != null) {
							final String passwordDigest = getPasswordDigest(session, db, user);
							if (passwordDigest != null) {
								// Only a Boolean TRUE counts as locked; a missing field, a string
								// "true" or any non-Boolean value leaves the account usable.
								final Object locked = userEntry.get("locked");
								if (locked == null || 
									!(locked instanceof Boolean) ||
									!((Boolean)locked).equals(Boolean.TRUE)) {
									final String messageDigest = getMessageDigest(nonce,
											user, passwordDigest);
									// Exact string comparison, so the client must produce the same
									// hex text that Util.hexMD5 yields for the same input.
									if (messageDigest.equals(key)) {
										// Clearing the nonce on success means a later authenticate
										// on this session needs a new nonce from the client.
										session.clearNonce();
										response.append("dbname", db.getName());
										response.append("user", user);
										response.append("ok", 1);
										session.getResponseBuilder().addObject(response);
										addAuthenticationInfo(session, db, userEntry,
												user);
										// Only a login against "admin" also grants the roles
										// listed under otherDBRoles for other databases.
										if (db.getName().equals("admin")) {
											addOtherDbRolesAuthenticationInfo(session, userEntry,
													user);
										}
										log(logger, session, "successfully authenticated {}@{}",
												user, db.getName());
										return session.getResponseBuilder().get();
									} else {
										log(logger, session, "key mismatch. db: {}", db.getName());
										return authenticationFailure(session);
									}
								} else {
									final String message = MessageFormat.format("account {0}@{1} is locked", user, db.getName());
									log(logger, session, message);
									// A locked account still has its key verified: a correct key
									// gets the plain "locked" message without code 18, and a wrong
									// key gets the generic failure.
									final String messageDigest = getMessageDigest(nonce,
											user, passwordDigest);
									if (messageDigest.equals(key)) {
										session.clearNonce();
										session.getResponseBuilder().addErrorMessage(message, null, null);
										return session.getResponseBuilder().get();
									} else {
										log(logger, session, "key mismatch. db: {}", db.getName());
										return authenticationFailure(session);
									}
								}
							} else {
								// Reached when the userSource chain ends at an entry with neither
								// pwd nor userSource, or at a missing user; no log line is written
								// here.
								return authenticationFailure(session);
							}
						} else {
							log(logger, session, "couldn't find user {}@{}, {}",
									user, db.getName(),
									db.getName() + ".system.users");
							return authenticationFailure(session);
						}
					} else {
						log(logger, session,
								"the 'key' field was missing/wrong type (expected String)");
						return authenticationFailure(session);
					}
				} else {
					log(logger, session,
							"the 'user' field was missing/wrong type (expected String)");
					return authenticationFailure(session);
				}
			} else {
				log(logger, session,
						"bad nonce received or getnonce not called. could be a driver bug or a security attack. db: {}",
						db.getName());
				return authenticationFailure(session);
			}
		} else {
			log(logger, session,
					"the 'nonce' field was missing/wrong type (expected String)");
			return authenticationFailure(session);
		}
	}

	@Override
	public void authenticate(Session session, String dbName, String user, String password) throws NosqlException {
		DB db = session.getDB(dbName);
		DBCollection users = db.getCollection("system.users");
		DBObject userEntry;
		try {
			// Authentication checks are switched off only for the lookup, and the finally block
			// switches them back on even if findOne throws.
			session.setAuthenticationEnable(false);
			userEntry = users.findOne(new BasicDBObject("user", user));
		} finally {
			session.setAuthenticationEnable(true);
		}
		if (userEntry == null) {
			String message = MessageFormat.format("the user, {0}, could not be found", user);
		    throw new NosqlException(message);
		}
		
		// Only this database's entry is used, without following userSource; an entry lacking pwd
		// yields null here, which never equals the computed digest, so it ends in "incorrect
		// password".
		String storedPasswordDigest = (String) userEntry.get("pwd");
		String passwordDigest = getPasswordDigest(user, password);
		if (passwordDigest.equals(storedPasswordDigest)) {
		    AuthenticationInfo authInfo = new AuthenticationInfo(db.getName(), user);
		    BasicDBList roles = (BasicDBList) userEntry.get("roles");
		    if (roles != null) {
		    // An unknown role name throws before addAuthenticationInfo runs, so the session gains
		    // nothing from a partly resolved role list.
		    for (Iterator<Object> rolesIterator = roles.iterator(); rolesIterator.hasNext();) {
				String roleName = (String) rolesIterator.next();
				DBRole role = db.getRoleCatalog().getRole(roleName);
				if (role != null) {
				    authInfo.addRole(role);
				} else {
				    throw new NosqlException(MessageFormat.format("unable to find role {0}",roleName));
				}
			}
		    }
		    session.addAuthenticationInfo(authInfo);
		} else {
		    throw new NosqlException("incorrect password");
		}	
	}

	/**
	 * Reads otherDBRoles as a document mapping database names to lists of role ids, and adds one
	 * AuthenticationInfo per database. Example: {otherDBRoles: {sales: ["read", 5]}} adds info for
	 * "sales" holding its "read" role if that catalog has it, and trace-logs and skips the 5.
	 * Unknown ids and malformed entries are skipped rather than failing the login.
	 */
	public void addOtherDbRolesAuthenticationInfo(final Session session,
			final DBObject userEntry, final String user) {
		final Object otherDbRolesObject = userEntry.get("otherDBRoles");
		if (otherDbRolesObject != null
				&& otherDbRolesObject instanceof DBObject) {
			final DBObject otherDbRolesDocument = (DBObject) otherDbRolesObject;
			for (final String otherDbName : otherDbRolesDocument.keySet()) {
				final AuthenticationInfo authInfo = new AuthenticationInfo(
						otherDbName, user);
				final Object rolesObject = otherDbRolesDocument
						.get(otherDbName);
				if (rolesObject != null && rolesObject instanceof List) {
					final BasicDBList roles = (BasicDBList) rolesObject;
					for (final Iterator<Object> rolesIterator = roles
							.iterator(); rolesIterator.hasNext();) {
						final Object roleObject = rolesIterator.next();
						if (roleObject instanceof String) {
							final String roleId = (String) roleObject;
							final DB db = session.getDB(otherDbName);
							final DBRole role = db.getRoleCatalog().getRole(roleId);
							if (role != null) {
								authInfo.addRole(role);
							} else {
								logger.trace("while adding otherDBRoles for db {} the unrecognized roleId {} was encountered", otherDbName, roleId);
							}
						} else {
							logger.trace("while adding otherDBRoles for db {} the non-string object of type {} was encountered", otherDbName, roleObject.getClass().getName());
						}
					}
					// Added even when none of the listed roles resolved, leaving an entry for that
					// database with no roles.
					session.addAuthenticationInfo(authInfo);
				} else {
					logger.trace("userEntry document contained the field 'otherDBRoles' but the rolesObject for db {} was not of type List", otherDbName);
				}
			}
		} else {
			logger.trace("userEntry document does not contain the field 'otherDBRoles' or it is not of type DBObject");
		}
	}

	/**
	 * Shared by every rejection path; the nonce is cleared first so a failed attempt cannot be
	 * retried with the same challenge.
	 */
	public static Response authenticationFailure(final Session session) {
		session.clearNonce();
		randomSleep();
		session.getResponseBuilder().addErrorMessage("auth fails", null, Integer.valueOf(18));
		return session.getResponseBuilder().get();
	}


	private static final void randomSleep() {
		try {
			// nextInt(11) gives 0 to 10 ms inclusive; any exception from the sleep is swallowed so
			// the failure reply is still sent.
			long millis = random.nextInt(11);
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}


	/**
	 * Assembles the {authenticate: 1, nonce, user, key} document a client would send for the given
	 * password, deriving key exactly as authenticate expects it.
	 */
	private String buildSampleMessage(final String nonce, final String user,
			final String password) {
		final DBObject msg = new BasicDBObject("authenticate", 1);
		msg.put("nonce", nonce);
		msg.put("user", user);
		msg.put("key",
				getMessageDigest(nonce, user, getPasswordDigest(user, password)));
		return msg.toString();
	}

	@Override
	public Response deauthenticate(QueryRequest request) {
		// Removes only the authentication info for the request's database and always answers ok
		// 1.0.
		request.getSession().removeAuthenticationInfo(request.getDB());
		request.getSession().getResponseBuilder().addObject(new BasicDBObject("ok", Double.valueOf(1.0)));
		return request.getSession().getResponseBuilder().get();	
	}

	@Override
	public DBObject getUserEntry(final Session session, final DB db, final String user) {
		final DBCollection users = db.getCollection("system.users");
		final DBObject userEntry;
		try {
			session.setAuthenticationEnable(false);
			userEntry = users.findOne(new BasicDBObject("user", user));
		} finally {
			session.setAuthenticationEnable(true);
		}
		return userEntry;	
	}

	@Override
	public AuthenticationInfo getAuthenticationInfo(final Session session,
			final DB db, final DBObject userEntry, final String user) {
		final AuthenticationInfo authInfo = new AuthenticationInfo(db.getName(),
				user);
		// A local admin receives every role in this database's catalog, unlike
		// addAuthenticationInfo, which grants such a session only "root".
		if (isLocalAdmin(session)) {
			authInfo.addRoles(Arrays.asList(db.getRoleCatalog().getRoles()));
		} else {
			final BasicDBList roles = (BasicDBList) userEntry.get("roles");
			if (roles != null) {
				for (final Iterator<Object> rolesIterator = roles.iterator(); rolesIterator
						.hasNext();) {
					final String role = (String) rolesIterator.next();
					authInfo.addRole(db.getRoleCatalog().getRole(role));
				}
			}
		}
		return authInfo;
	}

	public void addAuthenticationInfo(final Session session, final DB db,
			final DBObject userEntry, final String user) {
		final AuthenticationInfo authInfo = new AuthenticationInfo(db.getName(),
				user);
		// On the bypass path the stored roles are ignored and only this database's "root" role is
		// granted.
		if (isLocalAdmin(session)) {
			authInfo.addRoles(Arrays.asList(db.getRoleCatalog().getRole("root")));
		} else {
			final BasicDBList roles = (BasicDBList) userEntry.get("roles");
			if (roles != null) {
				for (final Iterator<Object> rolesIterator = roles.iterator(); rolesIterator
						.hasNext();) {
					final String role = (String) rolesIterator.next();
					authInfo.addRole(db.getRoleCatalog().getRole(role));
				}
			}
		}
		session.addAuthenticationInfo(authInfo);
	}

	public String getMessageDigest(final String nonce, final String user,
			final String passwordDigest) {
		// Plain concatenation without separators, encoded with the platform default charset.
		// Example: nonce "ab", user "u", digest "d" hashes "abud".
		final String input = nonce + user + passwordDigest;
		return Util.hexMD5(input.getBytes());
	}

	@Override
	public String newNonce() {
		// Eight bytes from the shared SecureRandom, hex-encoded by Util.toHex.
		byte[] bytes = new byte[8];
		random.nextBytes(bytes);
		final String nonce = Util.toHex(bytes);
		return nonce;
	}

	@Override
	public String getPasswordDigest(final String user, final String password) {
		// Example: user "u" and password "p" hash the token "u:mongo:p"; the result is what
		// system.users holds in "pwd".
		final String token = user + ":mongo:" + password;
		return Util.hexMD5(token.getBytes());
	}

	@Override
	public String getPasswordDigest(final Session session, final DB db, final String user) {
		String passwordDigest = null;
		DB localDB = db;
		// follow "userSource" references until an entry with a password is found
		while (passwordDigest == null) {
			// Each pass reads the same user name from localDB; an entry whose userSource is "B"
			// makes the next pass read that user from database B.
			DBObject userEntry = getUserEntry(session, localDB, user);
			if (userEntry != null) {
				if (userEntry.containsField("pwd")) {
					passwordDigest = (String) userEntry.get("pwd");
				} else if (userEntry.containsField("userSource")) {
					final String userSourceDbName = (String) userEntry
							.get("userSource");
					localDB = session.getDB(userSourceDbName);
				} else {
					return null;
				}
			} else {
				// the user doesn't exist
				return null;
			}
		}
		return passwordDigest;
	}

	/**
	 * Prints the digests for a fixed nonce so a client-side implementation can be compared against
	 * the server's computation.
	 */
	private static void printExample(final String username, final String password) {
		System.out.println("username: " + username);
		System.out.println("password: " + password);
		final MongoChallengeResponseDBAuthentication auth = new MongoChallengeResponseDBAuthentication(
				new BaseOptions(), "test");
		final String passwordDigest = auth.getPasswordDigest(username, password);
		System.out.println("passwordDigest: " + passwordDigest);
		final String nonce = "0123456789abcdef";
		System.out.println("nonce: " + nonce);
		final String messageDigest = auth.getMessageDigest(nonce, username, passwordDigest);
		System.out.println("messageDigest: " + messageDigest);
	}

	public static void main(final String[] args) {
		printExample("user1", "AbCd1234");
	}
}
