/*
 * Sets locked to true in the system.users rows of every matching database. The "db" field of the
 * command is turned into a string matcher by createStringMatcher and checked against each database
 * name of the session. The "user" field becomes the row filter. The command stops with an error
 * before any update if no database matches or if "user" has an unsupported type. It needs the
 * lockAccounts privilege and is listed as admin-only.
 */
package com.ibm.nosql.informix.command.authentication;

import com.ibm.arcs.basic.strings.IStringMatcher;
import com.ibm.arcs.basic.strings.StringMatcherAnd;
import com.ibm.arcs.basic.strings.StringMatcherExact;
import com.ibm.arcs.basic.strings.StringMatcherFalse;
import com.ibm.arcs.basic.strings.StringMatcherNot;
import com.ibm.arcs.basic.strings.StringMatcherOr;
import com.ibm.arcs.basic.strings.StringMatcherRegex;
import com.ibm.arcs.basic.strings.StringMatcherTrue;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * Locks the matching user accounts in the matching dbs.
 */
public class LockAccountsCommand implements Command
{

	private static final String name = "lockAccounts";

	/**
	 * Set to lock the (system.users) row matching the db and user.
	 */
	static final String FIELD_LOCKED = "locked";

	/**
	 * Command field holding the database filter, given as a string, list, pattern or document.
	 */
	static final String DB = "db";

	/**
	 * Command field holding the user filter; it is also the field name matched in system.users.
	 */
	static final String USER = "user";

	/**
	 * Keys inside a filter document: names must match include and must not match exclude.
	 */
	static final String INCLUDE = "include";
	static final String EXCLUDE = "exclude";

	/** Account password. */
	static final String PWD = "pwd";

	/*
	 * Close sessions of the db+user.
	 */
	static final String CLOSE_SESSIONS = "closeSessions";

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public boolean is(QueryRequest request)
	{
		String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
		return name.equals(firstField);
	}
	@Override
	public boolean can(QueryRequest request)
	{
		return request.getDB()
				.getDBAuthorization()
				.can(request.getSession(), PrivilegeAction.lockAccounts, request.getNamespace());
	}
	
	@Override
	public ResponseWrapper process(QueryRequest request)
	{
		ResponseBuilder responseBuilder = request.getSession()
				.getResponseBuilder();

		DBObject query = request.getQuery();

		// Locate the names of the dbs this request applies to
		IStringMatcher dbNameMatcher = createStringMatcher(query.get(DB), true);

		List<String> dbNames = new Vector<String>();
		for (String dbName : request.getSession().getDatabaseNames())
		{
			// Does the db name match the db filter?
			if (dbNameMatcher.matches(dbName))
			{
				dbNames.add(dbName);
			}
		}

		// Ends before any row is changed; the reply holds only the error, with no ok field.
		if (dbNames.size() == 0)
		{
			responseBuilder.addErrorMessage("Zero candidate dbs remain after applying the db filter", null, Integer.valueOf(1000));
			return new ResponseWrapper(responseBuilder.get());
		}

		// Locate the users whose accounts should be locked
		Object userObject = query.get(USER);
		DBObject userQuery;
		if (userObject == null)
		{
			// With no user field the empty query matches every row, so every account in each
			// chosen database is locked.
			userQuery = new BasicDBObject();
		} 
		else if (userObject instanceof String) {
			userQuery = new BasicDBObject(USER, (String)userObject);
		} 
		else if (userObject instanceof BSONObject)
		{
			// A document is converted to an IfxDBObject and used as the condition on the user
			// field.
			userQuery = new BasicDBObject(USER,IfxDBObject.ensureIfxDBObject(userObject));
		} 
		else
		{
			responseBuilder.addErrorMessage("The field '" + USER + "' must be a string or document", null, Integer.valueOf(1000));
			return new ResponseWrapper(responseBuilder.get());
		}

		// Update the lock flag in whatever row is identified by query
		for (String dbName : dbNames)
		{
			DB db = request.getSession().getDB(dbName); 

			DBCollection collection = db.getCollection("system.users");
			// $set writes only the locked field and leaves the other fields of each matching row
			// unchanged.
			collection.update(userQuery,
					new BasicDBObject("$set", new BasicDBObject(FIELD_LOCKED, true)),
					false, true);
		}
		BasicDBObject response = new BasicDBObject();
		response.put("ok", 1f);
		responseBuilder.addObject(response);

		return new ResponseWrapper(responseBuilder.get());
	}

	/**
	 * Return a filter based on a string, list of strings, pattern or document
	 */
	public static IStringMatcher createStringMatcher(Object object, boolean isNullUniversalQualifier)
	{
		IStringMatcher stringMatcher;
		if (object == null)
		{
			if (isNullUniversalQualifier)
			{
				stringMatcher = new StringMatcherTrue();
			} else
			{
				stringMatcher = new StringMatcherFalse();
			}
		} else if (object instanceof String)
		{
			stringMatcher = new StringMatcherExact((String) object);

		} else if (object instanceof BasicBSONList)
		{
			@SuppressWarnings("unchecked")
			List<Object> listOfObjects = (BasicBSONList) object;
			List<IStringMatcher> stringMatchers = new Vector<IStringMatcher>();
			for (Object o : listOfObjects)
			{
				// List elements are built with the flag false, so a null element matches nothing.
				stringMatchers.add(createStringMatcher(o, false));
			}
			IStringMatcher[] matcherArray = stringMatchers.toArray(new IStringMatcher[stringMatchers.size()]);
			stringMatcher = new StringMatcherOr(matcherArray); 
		} 
		else if (object instanceof Pattern)
		{
			stringMatcher = new StringMatcherRegex((Pattern)object);
		} 
		else if (object instanceof BSONObject)
		{
			BasicBSONObject document = (BasicBSONObject) object;
			if (("$regex").equals(DocumentFieldHelper.getFirstField(document))) // If regex is present.. Only string is allowed.
			{							// other types like { String regex , String options } are not handled.
				Object regex = document.get("$regex");
				Pattern pattern;
				if (regex instanceof String)
					pattern  = Pattern.compile((String)regex);
				else 
					throw new IllegalArgumentException("regex must be an instanceof String");
			    
				stringMatcher = new StringMatcherRegex(pattern);
			} else
			{
				IStringMatcher includeMatcher = createStringMatcher(document.get(INCLUDE), true);
				IStringMatcher excludeMatcher = createStringMatcher(document.get(EXCLUDE), false);
				// A missing include matches everything and a missing exclude matches nothing, so
				// an empty document matches every name.
				stringMatcher = new StringMatcherAnd(includeMatcher, new StringMatcherNot(excludeMatcher));
			}
		}
		else
			stringMatcher = null;
		return stringMatcher;
	}
	@Override
	public String getHelp() {
		return "locks an account in a db";
	}
	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		// Unlike the other commands shown here, this one is listed as admin-only.
		info.put("adminOnly", true);
		return new BasicDBObject(getName(), info);
	}
}
