package com.ibm.nosql.util;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.request.QueryRequest;

import java.text.MessageFormat;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Operations on MongoDB namespaces.
 */
public final class NamespaceUtils {
	/**
	 * Matched only against the whole text after the first dot, so "admin.$cmd" is a command
	 * namespace but "admin.$cmd.x" is not.
	 */
	public final static String COMMAND_COLLECTION = "$cmd";

	/**
	 * Includes '.', so a valid database name can never contain the database/collection separator.
	 * Also reused by validateInformixIdentifier.
	 */
	private static final char[] dbRestrictedChars = new char[] { '/', '\\',
			'.', ' ', '"', '\'', '*', '<', '>', ':', '|', '?' };

	/**
	 * '$' is rejected, so "$cmd" and an index suffix such as ".$_id_" fail collection validation
	 * unless stripped first.
	 */
	private static final char[] collectionRestrictedChars = new char[] { '$',
			'"', '\'' };

	/**
	 * Extracts the database name from the namespace.
	 * 
	 * @param namespace
	 *            the namespace, which must not be null/empty
	 * @throws java.lang.NullPointerException
	 *             if namespace was null
	 * @throws IllegalArgumentException
	 *             if namespace is empty or the database name is invalid
	 */
	public final static String extractDBName(String namespace) {
		// Null and empty are checked before extraction so the caller gets these specific errors,
		// not a generic database-name error.
		if (namespace == null)
			throw new NullPointerException("namespace must not be null");
		if (namespace.isEmpty())
			throw new IllegalArgumentException("namespace must not be empty");
		// Splits at the first dot: "a.b.c" gives "a"; ".coll" gives "", which validateDatabase
		// rejects as empty.
		String dbName = uncheckedExtractDBName(namespace);
		IllegalArgumentException e = validateDatabase(dbName);
		if (e != null)
			throw e;
		return dbName;
	}

	/**
	 * Extract database name from a namespace. The parameter is allowed to be
	 * null/empty, and database name is not validated.
	 * 
	 * @param namespace
	 *            the nullable namespace
	 * @return the database name (potentially null or empty)
	 */
	public final static String uncheckedExtractDBName(String namespace) {
		if (namespace == null)
			return null;
		// The first dot is the separator because database names may not contain dots; collection
		// names may.
		int idx = namespace.indexOf('.');
		if (idx != -1)
			return namespace.substring(0, idx);
		else
			return namespace;
	}

	/**
	 * Extracts the collection name from the namespace.
	 * 
	 * @param namespace
	 *            the namespace, which must not be null/empty
	 * @throws java.lang.NullPointerException
	 *             if namespace was null
	 * @throws IllegalArgumentException
	 *             if namespace is empty or the collection name is invalid
	 */
	public final static String extractCollectionName(String namespace) {
		if (namespace == null)
			throw new NullPointerException("namespace must not be null");
		if (namespace.isEmpty())
			throw new IllegalArgumentException("namespace must not be empty");
		// Example: "test.foo.$_id_" gives "foo.$_id_", then "foo". A bare "db" gives "", which is
		// rejected as empty.
		String collectionName = uncheckedFilterIndex(uncheckedFilterDatabase(namespace));
		IllegalArgumentException e = validateCollection(collectionName);
		if (e != null)
			throw e;
		return collectionName;
	}

	/**
	 * Filters out the database component of the namespace. The parameter is
	 * allowed to be null/empty, and the return value is not validated.
	 * 
	 * @param namespace
	 *            the nullable namespace
	 * @return the collection namespace (potentially null or empty)
	 */
	public final static String uncheckedFilterDatabase(String namespace) {
		if (namespace == null)
			return null;
		int idx = namespace.indexOf('.');
		if (idx == -1)
			return "";
		else
			return namespace.substring(idx + 1);
	}

	/**
	 * Filters out the index component of the namespace. The parameter must not
	 * be null, and the return value is not validated.
	 * 
	 * @param namespace
	 *            the namespace
	 * @return the collection namespace (potentially empty)
	 */
	public final static String uncheckedFilterIndex(String namespace) {
		// Searches for ".$" rather than "$", so "$cmd" alone is returned unchanged and then fails
		// on the '$' check.
		int idx = namespace.indexOf(".$");
		if (idx == -1)
			return namespace;
		else
			return namespace.substring(0, idx);
	}

	public final static String extractInformixDatabaseName(String namespace) {
		return extractInformixDatabaseName(namespace, null);
	}

	/**
	 * With a null log, dropped characters are discarded silently.
	 */
	public final static String extractInformixDatabaseName(String namespace,
			Logger log) {
		String dbName = uncheckedExtractDBName(namespace);
		dbName = cleanInformixIdentifier(dbName, log);
		// Example: "-.coll" has database "-", which cleans to "" and is rejected here.
		if (dbName.length() == 0) {
			String message = MessageFormat
					.format("After dropping all characters not supported by Informix from the namespace {0} the remaining database name was an empty string",
							namespace);
			throw new IllegalArgumentException(message);
		}

		return dbName;
	}

	/**
	 * See if the identifier name for a database, table, collection, column,
	 * index, etc. is valid.
	 * 
	 * @param identifier
	 *            - the identifier name being checked
	 * @return null if the identifier is valid, or else the
	 *         IllegalArgumentException with a description as to why it is not
	 *         valid
	 */
	public final static IllegalArgumentException validateInformixIdentifier(
			String identifier) {
		IllegalArgumentException exception = null;
		if (identifier == null) {
			exception = new IllegalArgumentException(
					"identifier must not be null");
			return exception;
		}

		if (identifier.length() == 0) {
			exception = new IllegalArgumentException(
					"identifier must not be empty");
			return exception;
		}

		// The loop stops at the first hit in array order, not string order: "a b.c" reports '.' at
		// position 3, not ' ' at 1.
		for (int i = 0; i < dbRestrictedChars.length && exception == null; i++) {
			char restrictedChar = dbRestrictedChars[i];
			int idx = identifier.indexOf(restrictedChar);
			if (idx != -1) {
				String message = MessageFormat
						.format("identifier ''{0}'' must not contain the ''{1}'' character (at position {2})",
								identifier, dbRestrictedChars[i], idx);
				exception = new IllegalArgumentException(message);
			}
		}

		return exception;
	}

	/**
	 * Checks that every character of the identifier is allowed in an Informix
	 * identifier.
	 * 
	 * @param identifier
	 *            the table, database name, etc that is being checked
	 * @return null if the identifier is valid, else the error message in an
	 *         IllegalArgumentException
	 */
	public final static IllegalArgumentException validateInformixIdentifier2(
			String identifier) {
		// Returns at the first disallowed character. Letters and '_' are allowed anywhere; digits
		// and '$' are allowed only after position 0.
		String string = java.text.Normalizer.normalize(identifier,
				java.text.Normalizer.Form.NFC);
		final StringBuilder out = new StringBuilder();
		for (int i = 0; i < string.length(); i++) {
			int c = string.codePointAt(i);
			String ch = String.valueOf(Character.toChars(c));
			if ((Character.isLetter(c)) || (ch.equals("_"))) {
				out.append(ch);
			} else if (i > 0
					&& (Character.isDigit(c) || (ch.equals("$")))) {
				out.append(ch);
			} else {
				return new IllegalArgumentException(MessageFormat.format(
						"The string ''{0}'' is not a valid Informix identifier. An Informix identifier cannot contain the character ''{1}''.",
						identifier, ch));
			}
		}

		return null;
	}

	/**
	 * Same character rules as validateInformixIdentifier2, but offending characters are dropped,
	 * not rejected, and the result is lowercased. Example: "my-Coll" gives "mycoll".
	 */
	private final static String cleanInformixIdentifier(String identifier,
			Logger log) {

		String string = java.text.Normalizer.normalize(identifier,
				java.text.Normalizer.Form.NFC);
		final StringBuilder out = new StringBuilder();

		for (int i = 0; i < string.length(); i++) {
			int c = string.codePointAt(i);
			
			String ch = String.valueOf(Character.toChars(c));
			if ((Character.isLetter(c)) || (ch.equals("_"))) {
				out.append(ch);
			} else if (out.length() > 0
					&& (Character.isDigit(c) || (ch.equals("$")))) {
				out.append(ch);
			} else {
				if (log != null) {
					String message = MessageFormat.format(
							"dropping character ''{0}'' from identifier name", ch);
					log.info(message);
				}
			}
		}

		return out.toString().toLowerCase();
	}

	public static final String extractTableName(final String mongoNamespace) {
		String tableName = extractCollectionName(mongoNamespace);
		// Dots must become '_' before cleaning, because cleaning drops '.'. Otherwise "my.coll"
		// and "mycoll" would map to the same table.
		tableName = tableName.replace('.', '_');
	
		tableName = cleanInformixIdentifier(tableName, null);
		return tableName;
	}

	public static final String convertCollectionNameToTableName(
			final String collectionName) {
		String tableName = collectionName.replace('.', '_');
	
		tableName = cleanInformixIdentifier(tableName, null);

		return tableName;
	}

	public final static String convertToInformixIndexName(
			final String mongoIndexName) {
		// '-' becomes '_' before cleaning for the same reason, so "a-b" stays distinct from "ab".
		String indexName = mongoIndexName.replace("-", "_");
		return cleanInformixIdentifier(indexName, null);
	}

	public final static String getIndexName(final String table,
			final String mongoIndexName) {
		String idxName = mongoIndexName.replace("-", "_");
		idxName = cleanInformixIdentifier(idxName, null);
		// Example: table "t" and index "a-b" give "t_a_b".
		return table + "_" + idxName;
	}

	/**
	 * The "name" is a string comprised of the fields and their order in the
	 * index.
	 * 
	 * @param table
	 * @param indexKeys
	 * @return
	 */
	public final static String getIndexName(final String table,
			final DBObject indexKeys) {
		StringBuilder idxName = new StringBuilder();
		// "fieldname1_1_fieldname2__1" - 1 and _1 is ascending or descending
		// order
		boolean afterFirst = false;
		final Map<String, Object> map = indexKeys.toMap();
		// Example: {a: 1, b: -1} gives "a_1_b__1". A non-numeric value is appended as text, so {a:
		// "text"} gives "a_text". A null value throws NullPointerException.
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (afterFirst)
				idxName.append("_");

			idxName.append(e.getKey());
			idxName.append("_");
			if (e.getValue() instanceof Number) {
				// Compared as a double, so -0.5 counts as descending and 0 as ascending.
				if (((Number) e.getValue()).doubleValue() < 0) {
					idxName.append("_1");
				} else {
					idxName.append("1");
				}
			} else {
				idxName.append(e.getValue().toString());
			}
			afterFirst = true;
		}

		return idxName.toString();
	}

	public final static String extractIndexName(String namespace) {
		int idx = namespace.indexOf(".$");
		if (!isIndex(namespace)) {
			String message = MessageFormat.format(
					"namespace ''{0}'' is not an index", namespace);
			throw new IllegalArgumentException(message);
		}
		// Skips the two characters of ".$": "t.c.$idx" gives "idx".
		return namespace.substring(idx + 2);
	}

	/**
	 * Extracts the parent namespace of a namespace. For example,
	 * <code>foo.bar</code> -&gt; <code>foo</code>. <code>foo.bar.baz</code> -&gt;
	 * <code>foo.bar</code>. <code>foo</code> -&gt; empty string.
	 */
	public final static String extractParentNamespace(String namespace) {
		// split drops trailing empty strings, so "foo." yields [foo] and the result is "".
		String[] components = namespace.split("\\.");
		StringBuilder sb = new StringBuilder();
		for (int i = 0, len = components.length - 1; i < len; ++i) {
			if (i > 0)
				sb.append('.');
			sb.append(components[i]);
		}
		return sb.toString();
	}

	/**
	 * Extracts the last component of a namespace. For example,
	 * <code>foo.bar</code> -&gt; <code>bar</code>. <code>foo.bar.baz</code>
	 * -&gt; <code>baz</code>. <code>foo</code> -&gt; <code>foo</code>.
	 */
	public final static String extractLastComponent(String namespace) {
		int idx = namespace.lastIndexOf('.');
		if (idx == -1)
			return namespace;
		++idx;
		// A trailing dot returns the whole input: "foo." gives "foo.".
		if (idx >= namespace.length())
			return namespace;
		else
			return namespace.substring(idx);
	}

	public final static boolean isDatabaseOnly(String namespace) {
		return namespace.indexOf('.') == -1;
	}

	/**
	 * Result is entirely contingent upon the arguments; no validation is
	 * performed.
	 * 
	 * @param keyFieldName
	 *            The name of the field where the collection name is stored,
	 *            e.g. <code>insert</code>.
	 * @param request
	 *            The request representing the query.
	 * @return The name of the collection being operated on.
	 */
	public final static String extractCollectionName(QueryRequest request,
			String keyFieldName) {
		// No "$query" unwrapping here, unlike extractNamespace. A non-String value throws
		// ClassCastException.
		return (String) request.getQuery().get(keyFieldName);
	}

	/**
	 * Builds the namespace from the request's database name and the collection
	 * name stored in the given query field, unwrapping a <code>$query</code>
	 * document if present.
	 */
	public final static String extractNamespace(QueryRequest request,
			String keyFieldName) {
		DBObject query = request.getQuery();
		if (query.containsField("$query")) {
			// The collection field lives inside the wrapped document when the query uses the
			// "$query" form.
			query = (DBObject) query.get("$query");
		}
		StringBuilder sb = new StringBuilder();
		sb.append(request.getDB().getName());
		sb.append('.');
		// A missing field is appended as the text "null", for example "db.null".
		sb.append((String) query.get(keyFieldName));
		return sb.toString();
	}

	/**
	 * Converts the namespace so that the database and collection names are in
	 * the format approved by MongoDB.
	 * 
	 * @param namespace
	 *            namespace to clean
	 * @return the cleaned namespace
	 */
	public final static String cleanNamespace(String namespace) {
		IllegalArgumentException e = validateNamespace(namespace);
		if (e != null)
			throw e;

		String dbName = uncheckedExtractDBName(namespace);
		String collNamespace = uncheckedFilterDatabase(namespace);

		StringBuilder cleanNamespace = new StringBuilder();
		cleanNamespace.append(dbName);
		if (collNamespace != null && !collNamespace.isEmpty()) {
			cleanNamespace.append('.');
			// Index namespaces are appended as-is, because cleanCollection would reject the '$' in
			// the index suffix; validateNamespace has already checked their collection part.
			if (isIndex(namespace))
				cleanNamespace.append(collNamespace);
			else
				cleanNamespace.append(cleanCollection(collNamespace));
		}
		return cleanNamespace.toString();
	}

	/**
	 * Cleans the database component of the namespace.
	 * 
	 * @param database
	 *            database name
	 * @return the cleaned database name
	 */
	public final static String cleanDatabase(String database) {
		IllegalArgumentException e = validateDatabase(database);
		if (e != null)
			throw e;

		// Lowercasing uses the default locale.
		return database.toLowerCase();
	}

	/**
	 * Cleans the collection component of the namespace. In other words,
	 * validates it to ensure that it is a valid MongoDB collection name.
	 * 
	 * @param collection
	 *            collection name
	 * @return the cleaned collection name
	 */
	public final static String cleanCollection(String collection) {
		IllegalArgumentException e = validateCollection(collection);
		if (e != null)
			throw e;

		return collection;
	}

	/**
	 * Checks if a namespace is valid. It must be not null and it must contain
	 * a valid database portion, optionally followed by a '.' and a valid
	 * collection name.
	 * 
	 * @param namespace
	 *            a nullable namespace
	 * @return null if it is a valid namespace, or the IllegalArgumentException
	 *         otherwise
	 */
	public final static IllegalArgumentException validateNamespace(
			String namespace) {
		// A null namespace fails here with the null-database error, before isDatabaseOnly could
		// dereference it.
		IllegalArgumentException e = validateDatabase(uncheckedExtractDBName(namespace));
		if (e != null)
			return e;

		if (isDatabaseOnly(namespace))
			return null;

		if (isIndex(namespace)) {
			// The index suffix is stripped first because its '$' would otherwise fail collection
			// validation.
			e = validateCollection(uncheckedFilterIndex(uncheckedFilterDatabase(namespace)));
		} else {
			e = validateCollection(uncheckedFilterDatabase(namespace));
		}

		return e;
	}

	/**
	 * Checks if a database specification is valid. It must not be null or
	 * empty, and must not contain any of the dbRestrictedChars.
	 * 
	 * @param database
	 *            a nullable database name
	 * @return the IllegalArgumentException if it is an invalid database, and
	 *         null otherwise.
	 */
	public final static IllegalArgumentException validateDatabase(String database) {
		IllegalArgumentException exception = null;
		if (database == null) {
			exception = new IllegalArgumentException(
					"database name must not be null");
			return exception;
		}

		if (database.length() == 0) {
			exception = new IllegalArgumentException(
					"database name must not be empty");
			return exception;
		}

		for (int i = 0; i < dbRestrictedChars.length && exception == null; ++i) {
			char restrictedChar = dbRestrictedChars[i];
			int idx = database.indexOf(restrictedChar);
			if (idx != -1) {
				String message = MessageFormat
						.format("database ''{0}'' name must not contain the ''{1}'' character (at position {2})",
								database, dbRestrictedChars[i], idx);
				exception = new IllegalArgumentException(message);
			}
		}

		return exception;
	}

	/**
	 * Checks if a collection name is valid. It must not be null or empty, must
	 * not end with '.', and must not contain any of the
	 * collectionRestrictedChars.
	 * 
	 * @param collection
	 *            a nullable collection name
	 * @return the IllegalArgumentException if it is an invalid collection, and
	 *         null otherwise.
	 */
	public final static IllegalArgumentException validateCollection(
			String collection) {
		IllegalArgumentException exception = null;

		if (collection == null) {
			exception = new IllegalArgumentException(
					"collection name must not be null");
			return exception;
		}

		if (collection.isEmpty()) {
			exception = new IllegalArgumentException(
					"collection name must not be empty");
			return exception;
		}

		// Example: "db.coll." yields collection "coll.", which is rejected here.
		if (collection.charAt(collection.length() - 1) == '.') {
			exception = new IllegalArgumentException(
					"collection name must not end with '.'");
			return exception;
		}

		for (int i = 0; i < collectionRestrictedChars.length
				&& exception == null; ++i) {
			char restrictedChar = collectionRestrictedChars[i];
			int idx = collection.indexOf(restrictedChar);
			if (idx != -1) {
				String message = MessageFormat
						.format("collection name ''{0}'' must not contain the ''{1}'' character (at position {2})",
								collection, collectionRestrictedChars[i], idx);
				exception = new IllegalArgumentException(message);
			}
		}

		return exception;
	}

	/**
	 * Decomposes a namespace into its components. Relies on the fact that the
	 * database part is separated from the collection part by a '.' character.
	 * 
	 * @param namespace
	 *            namespace to be decomposed
	 * @return an array of 2 String values, the first being the database name
	 *         and the second the name of the collection
	 */
	public final static String[] decompose(String namespace) {
		String[] result = new String[2];
		result[0] = extractDBName(namespace);
		// "db" gives {"db", null}. "db.coll" gives {"db", "coll"}, with both parts validated.
		if (!isDatabaseOnly(namespace)) {
			result[1] = extractCollectionName(namespace);
		} else {
			result[1] = null;
		}
		return result;
	}

	/**
	 * Takes a namespace string and returns true if the collection represented
	 * by the namespace is an index namespace. Index namespaces are identified
	 * by a ".$" sequence followed by the index name, something like this:
	 * "test.foo.$_id_"
	 * 
	 * @param namespace
	 * @return true if the collection represented by the namespace is the index
	 *         collection, false if not
	 */
	public final static boolean isIndex(String namespace) {

		int idx = namespace.indexOf(".$");
		if (idx == -1)
			return false;

		// A namespace starting with ".$" has no database part, so it is not an index.
		if (idx == 0)
			return false;

		// At least one character must follow ".$": "t.c.$" is false and "t.c.$x" is true.
		return (namespace.length() > idx + 2);
	}

	/**
	 * Takes a namespace string and returns true if the collection represented
	 * by the namespace is a command collection. In MongoDB, a command
	 * collection is identified by a namespace consisting of a well-formed
	 * database name followed by the suffix ".$cmd".
	 * 
	 * @param namespace
	 *            a MongoDB namespace
	 * @return true if the collection represented by the namespace is a command
	 *         collection, false if not
	 */
	public final static boolean isCommand(String namespace) {
		String collName = uncheckedFilterDatabase(namespace);
		if (collName.length() == 0)
			return false;

		return collName.equals(COMMAND_COLLECTION);
	}

	/**
	 * A system collection is a collection with the name "system" or starting
	 * with "system.".
	 * 
	 * @param coll_name
	 * @return true if the collection is "system" or begins with "system."
	 */
	public final static boolean isSystemCollection(String coll_name) {
		if (coll_name.length() == 0)
			return false;

		// "system" exactly, or anything starting with "system."; "systemx" and "system" followed
		// by anything other than '.' are false.
		if (coll_name.length() == 6)
			return coll_name.equals("system");

		return coll_name.startsWith("system.");
	}

	/**
	 * Takes a namespace and extracts the collection name from it, and passes
	 * the result in to isSystemCollection.
	 * 
	 * @param namespace
	 * @return true if the namespace contains a system collection name, either
	 *         "system" or "system."
	 */
	public final static boolean isSystemNamespace(String namespace) {
		String collName = uncheckedFilterDatabase(namespace);
		return isSystemCollection(collName);
	}

	/**
	 * A system time series collection is a collection with the name beginning
	 * with "system.timeseries"
	 * 
	 * @param coll_name
	 *            the collection name to check
	 * @return true if the collection name starts with "system.timeseries",
	 *         otherwise false
	 */
	public final static boolean isSystemTimeSeriesCollection(String coll_name) {
		if (coll_name.length() == 0)
			return false;

		// Plain prefix test with no separator required, so "system.timeseriesX" also matches.
		return coll_name.startsWith("system.timeseries");
	}

	/**
	 * Takes a namespace and extracts the collection name from it, and then
	 * determines if the collection begins with "system.timeseries"
	 * 
	 * @param namespace
	 *            a MongoDB namespace
	 * @return true if the namespace contains a system time series collection
	 *         name, otherwise false
	 */
	public final static boolean isSystemTimeSeriesNamespace(String namespace) {
		String collName = uncheckedFilterDatabase(namespace);
		return isSystemTimeSeriesCollection(collName);
	}

	public final static String extractIndexNameFromIdentifier(String identifier) {
		int idx = identifier.indexOf(".$");
		if (!isIndex(identifier)) {
			throw new IllegalArgumentException(
					"Unable to find ''.$'' character sequence at the start of the index name");
		}
		// Same result as extractIndexName: "t.c.$idx" gives "idx".
		return identifier.substring(idx + 2);
	}
}
