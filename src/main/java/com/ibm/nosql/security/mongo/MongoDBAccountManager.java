/*
 * Administers user accounts stored as documents in a database's system.users collection. Locking
 * and unlocking set the "locked" Boolean on every matching document, and createAccount,
 * deleteAccount and updateAccounts write directly to that collection. The two Session-based
 * methods use the database name fixed at construction, while the DB-based methods act on the
 * database passed in. createStringMatcher separately turns a BSON value into a string matcher made
 * of exact, regex, and/or/not parts.
 */
package com.ibm.nosql.security.mongo;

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
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.WriteResult;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.security.DBAccountManager;

import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

public class MongoDBAccountManager implements DBAccountManager {

    private final String dbName;

    public MongoDBAccountManager(final String dbName) {
        this.dbName = dbName;
    }

    public String getDbName() {
        return this.dbName;
    }

    @Override
    public WriteResult lockAccounts(final Session session, final DBObject userQuery) {
        DB db = session.getDB(this.dbName);
        DBCollection collection = db.getCollection("system.users");
        // Upsert false and multi true: every account matching the query is updated, and none is
        // created when nothing matches.
        return collection.update(userQuery, new BasicDBObject("$set", new BasicDBObject("locked", Boolean.TRUE)), false, true);
    }

    /**
     * Builds a matcher recursively: null becomes always-true or always-false as nullIsTrue says, a
     * String an exact match, a list an OR of its elements, a document whose first field is $regex
     * a regex, and any other document include AND NOT exclude; other types give null. A missing
     * include matches everything and a missing exclude matches nothing. Example: {include: ["a",
     * "b"], exclude: {$regex: "^b"}} matches "a" but not "b".
     */
    public static IStringMatcher createStringMatcher(final Object object, final boolean nullIsTrue) {
        final IStringMatcher stringMatcher;
        if (object == null) {
            if (nullIsTrue) {
                stringMatcher = new StringMatcherTrue();
            } else {
                stringMatcher = new StringMatcherFalse();
            }
        } else if (object instanceof String) {
            stringMatcher = new StringMatcherExact((String) object);
        } else if (object instanceof BasicBSONList) {
            final List<Object> listOfObjects = (BasicBSONList) object;
            final List<IStringMatcher> stringMatchers = new Vector<IStringMatcher>();
            for (final Object o : listOfObjects) {
                // Elements are built with nullIsTrue false, so a null element in a list never
                // matches.
                stringMatchers.add(createStringMatcher(o, false));
            }
            final IStringMatcher[] matcherArray = stringMatchers.toArray(new IStringMatcher[stringMatchers.size()]);
            stringMatcher = new StringMatcherOr(matcherArray);
        } else if (object instanceof BSONObject) {
            final BSONObject document = (BasicBSONObject) object;
            // Only the first field decides: {$regex: "x", other: 1} is a regex and the other field
            // is ignored, while {other: 1, $regex: "x"} is read as include/exclude.
            if ("$regex".equals(DocumentFieldHelper.getFirstField(document))) {
                final Object regex = document.get("$regex");
                if (!(regex instanceof String)) {
                    throw new IllegalArgumentException("regex must be an instanceof String");
                }
                // A malformed pattern throws PatternSyntaxException from Pattern.compile.
                final Pattern pattern = Pattern.compile((String) regex);
                stringMatcher = new StringMatcherRegex(pattern);
            } else {
                final IStringMatcher includeMatcher = createStringMatcher(document.get("include"), true);
                final IStringMatcher excludeMatcher = createStringMatcher(document.get("exclude"), false);
                stringMatcher = new StringMatcherAnd(includeMatcher, new StringMatcherNot(excludeMatcher));
            }
        } else {
            stringMatcher = null;
        }
        return stringMatcher;
    }

    @Override
    public WriteResult unlockAccounts(final Session session, final DBObject userQuery) {
        DB db = session.getDB(this.dbName);
        DBCollection collection = db.getCollection("system.users");
        return collection.update(userQuery, new BasicDBObject("$set", new BasicDBObject("locked", Boolean.FALSE)), false, true);
    }

    @Override
    public WriteResult createAccount(DB db, DBObject accountDocument) {
        DBCollection c = db.getCollection("system.users");
        return c.save(accountDocument);
    }

    @Override
    public WriteResult deleteAccount(DB db, String userName) {
        DBCollection c = db.getCollection("system.users");
        // Removes every document whose "user" equals userName.
        return c.remove(new BasicDBObject("user", userName));
    }

    @Override
    public WriteResult updateAccounts(DB db, DBObject queryDocument, DBObject updateDocument) {
        DBCollection c = db.getCollection("system.users");
        return c.update(queryDocument, updateDocument, false, true);
    }

    @Override
    public WriteResult lockAccount(DB db, String userName) {
        // Delegates to updateAccounts, so every entry with this user name is locked, not just the
        // first.
        return updateAccounts(db, new BasicDBObject("user", userName), new BasicDBObject("$set", new BasicDBObject("locked", Boolean.TRUE)));
    }

    @Override
    public WriteResult unlockAccount(DB db, String userName) {
        return updateAccounts(db, new BasicDBObject("user", userName), new BasicDBObject("$set", new BasicDBObject("locked", Boolean.FALSE)));
    }
}
