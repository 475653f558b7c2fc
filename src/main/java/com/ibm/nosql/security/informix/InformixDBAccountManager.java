/*
 * Creates database users by turning an account document into a CREATE USER statement, run over a
 * JDBC connection borrowed from the JdbcDB. The private helpers check or quote the user name, the
 * optional password and the optional surrogate user name or numeric id. Every outcome, including a
 * rejected field, becomes a command result with ok set to 1.0 or 0.0, wrapped in a journaled
 * WriteResult.
 */
package com.ibm.nosql.security.informix;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.nosql.client.CommandResult;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ServerAddress;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.WriteConcern;
import com.ibm.nosql.client.WriteResult;
import com.ibm.nosql.jdbc.client.JdbcDB;
import com.ibm.nosql.security.DBAccountManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class InformixDBAccountManager implements DBAccountManager {
	/**
	 * These account-document keys name the surrogate identity; a document may carry one of them,
	 * but not both.
	 */
	public static final String SURROGATE_USER_ID = "surrogateUserId";       //$NON-NLS-1$
	public static final String SURROGATE_USER = "surrogateUser";

	@Override
	public WriteResult createAccount(DB db, DBObject accountDocument) {
		Connection connection = null;
		Statement statement = null;
		// The result is addressed to the first server in the session's list and collects the msg
		// or err, errmsg and ok fields.
		CommandResult cr = new CommandResult(
				(ServerAddress) db.getSession().getServerAddressList().get(0));

		try {
			connection = ((JdbcDB) db).getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("CREATE USER ");
			sqlBuilder.append(checkToken(accountDocument.get(USER).toString(),
					IDENTIFIER_PATTERN));
			if (accountDocument.containsField(PWD)) {
				sqlBuilder.append(" WITH PASSWORD ");
				sqlBuilder.append(quoteLiteral(accountDocument.get(PWD).toString()));

			}

			boolean hasSurrogateUser = accountDocument
					.containsField(SURROGATE_USER);
			boolean hasSurrogateUserId = accountDocument
					.containsField(SURROGATE_USER_ID);

			// This path returns early with ok 0.0, but the finally block still runs, so the
			// connection is returned here too.
			if (hasSurrogateUser && hasSurrogateUserId) {
				cr.append("err", "unable to create user");
				cr.append("errmsg",
						"must specify either the surrogate user id or name (not both");
				cr.append("ok", 0.0);
				return new WriteResult(cr, WriteConcern.JOURNALED);
			}

			if (hasSurrogateUser || hasSurrogateUserId) {
				sqlBuilder.append(" PROPERTIES");
				if (hasSurrogateUser) {
					sqlBuilder.append(" USER ");
					sqlBuilder.append(checkToken(accountDocument.get(SURROGATE_USER)
							.toString(), IDENTIFIER_PATTERN));
				} else if (hasSurrogateUserId) {
					sqlBuilder.append(" UID ");
					sqlBuilder.append(checkToken(accountDocument.get(SURROGATE_USER_ID)
							.toString(), "\\d+"));
				}
			}

			// Example: {user: "app_user", pwd: "pw", surrogateUser: "svc"} yields CREATE USER
			// app_user WITH PASSWORD 'pw' PROPERTIES USER svc.
			String sql = sqlBuilder.toString();

			statement = connection.createStatement();
			statement.execute(sql);			
			cr.append("msg", "created user");
			cr.append("ok", 1.0);
		} catch (SQLException e) {
			cr.append("err", "unable to create user");
			cr.append("errmsg", e.getMessage());
			cr.append("ok", 0.0);
		} finally {
			JdbcObjectClosers.closeWithoutException(statement);
			((JdbcDB) db).returnConnection(connection);
		}
		return new WriteResult(cr, WriteConcern.JOURNALED);
	}

	/**
	 * Allows a letter or underscore followed by letters, digits, underscores or dollar signs; the
	 * surrogate id must instead be all digits.
	 */
	private static final String IDENTIFIER_PATTERN = "[\\p{L}_][\\p{L}\\p{N}_$]*";
	private static final String LITERAL_PATTERN = "'(?:[^']|'')*'";

	/**
	 * String.matches must match the whole value, so "app-user" fails the identifier pattern and
	 * raises SQLException, which createAccount turns into an error result.
	 */
	private static String checkToken(String value, String pattern)
			throws SQLException {
		if (!value.matches(pattern)) {
			throw new SQLException("invalid account field value");
		}
		return value;
	}

	/**
	 * A value already in quoted form with its inner quotes doubled, such as 'pw', is kept as is.
	 * Otherwise quotes are doubled and the value is wrapped, so it's becomes 'it''s'.
	 */
	private static String quoteLiteral(String value) {
		if (value.matches(LITERAL_PATTERN)) {
			return value;
		}
		return "'" + value.replace("'", "''") + "'";
	}

	@Override
	public WriteResult deleteAccount(DB db, String userName) {
		return null;
	}

	@Override
	public WriteResult updateAccounts(DB db, DBObject queryDocument,
			DBObject accountDocument) {
		return null;
	}

	@Override
	public WriteResult lockAccount(DB db, String userName) {
		return null;
	}

	@Override
	public WriteResult unlockAccount(DB db, String userName) {
		return null;
	}

	@Override
	public WriteResult lockAccounts(Session session, DBObject userQuery) {
		return null;
	}

	@Override
	public WriteResult unlockAccounts(Session session, DBObject userQuery) {
		return null;
	}
}
