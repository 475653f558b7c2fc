/*
 * Drives a DB2Plugin as the wire listener would, without a socket. Each operation turns JSON text
 * into BSON bytes, calls start to set the request on a RequestContext and init the plug-in, hands
 * the decoded documents to the matching plug-in method, and prints the response the context then
 * holds. main enables the database and runs inserts, a query, an update, a delete and commands on
 * one client. It then registers a user and shows a second client before and after it
 * authenticates.
 */
package com.ibm.nosql.db2wire.server.example;

import com.ibm.nosql.db2wire.server.DB2Plugin;
import com.ibm.nosql.json.auth.ConfigTool;
import com.ibm.nosql.json.internal.NoSQLProperties;
import com.ibm.nosql.json.internal.Util;
import com.ibm.nosql.plugins.MongoPlugin;
import com.ibm.nosql.socket.Listener;
import com.ibm.nosql.utils.RequestContext;
import com.mongodb.util.JSON;

import org.bson.BSON;
import org.bson.BSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

/**
 * Does the part of the wire listener that loads DB2Plugin: each request's documents come as BSON,
 * the plug-in decodes them, and the host calls it for the operation and prints what it answers.
 *
 * <pre>java -cp ... com.ibm.nosql.db2wire.server.example.DB2PluginExample [jdbc:db2://host:port/db]</pre>
 */
public class DB2PluginExample
{
	private final MongoPlugin plugin;

	public DB2PluginExample(MongoPlugin plugin)
	{
		this.plugin = plugin;
	}

	public static void main(String[] args) throws Exception
	{
		// A JDBC URL given on the command line replaces the default local database.
		String url = args.length > 0 ? args[0] : "jdbc:db2://localhost:28300/wiredb";
		enable(url);

		// the registration file of the users, kept with ConfigTool
		File users = File.createTempFile("credentials", ".bin");
		// The temporary file is deleted at once, so no registration file exists until ConfigTool
		// writes one below.
		users.delete();
		users.deleteOnExit();
		NoSQLProperties.setProperty("nosql.registrationFile", users.getPath());

		// url, user and password are the listener properties that DB2Utils.getDB reads to open
		// each database.
		Properties config = new Properties();
		config.setProperty("url", url);
		config.setProperty("user", "db2inst1");
		config.setProperty("password", "db2inst1");
		Listener listener = new Listener(config);
		DB2PluginExample host = new DB2PluginExample(new DB2Plugin(listener));
		// Each RequestContext keeps its own attributes, so this client and the one made below hold
		// separate DBs and last errors.
		RequestContext client = new RequestContext(listener, "127.0.0.1:28301");

		host.insert(client, "test.orders", "{item: 'pen', qty: 10}", "{item: 'ink', qty: 2}",
				"{item: 'pad', qty: 5}");
		host.command(client, "test", "{getLastError: 1}");
		// numberToReturn 0 leaves the batch size to the plug-in, and the projection {_id: 0} is
		// decoded and passed as the fields.
		host.query(client, "test.orders", "{qty: {$gt: 3}}", "{_id: 0}", 0);
		host.update(client, "test.orders", 0, "{item: 'ink'}", "{$set: {qty: 20}}");
		host.command(client, "test", "{getLastError: 1}");
		host.delete(client, "test.orders", 0, "{item: 'pad'}");
		host.command(client, "test", "{getLastError: 1}");
		host.command(client, "test", "{count: 'orders', query: {qty: {$gte: 10}}}");

		// once a user is registered, a client must authenticate
		new ConfigTool().updateCredentials("app", "secret", users.getPath(), "add");
		RequestContext other = new RequestContext(listener, "127.0.0.1:28302");
		// This insert is made before authenticating, now that a user exists, unlike the same
		// insert after authenticate.
		host.insert(other, "test.orders", "{item: 'cap', qty: 1}");
		// The nonce is read from the first document of the getnonce reply and then goes into both
		// the authenticate command and the key built from it.
		String nonce = (String) ((BSONObject) host.command(other, "test", "{getnonce: 1}")
				.get(0)).get("nonce");
		host.command(other, "test", "{authenticate: 1, user: 'app', nonce: '" + nonce
				+ "', key: '" + new ConfigTool().getEncryptedPassword(nonce, "app", "secret")
				+ "'}");
		host.insert(other, "test.orders", "{item: 'cap', qty: 1}");
		host.command(other, "test", "{count: 'orders'}");
	}

	/**
	 * Runs the enable script of the JSON API on the database, as NoSqlCmdLine --enable true
	 * does; objects that exist already are left.
	 */
	public static void enable(String url) throws Exception
	{
		// Loads the JDBC driver class so that DriverManager can find it for the URL.
		Class.forName("com.ibm.db2.jcc.DB2Driver");
		List<String> sql = Util.loadSqlFromResource(Util.class, "setupLUW.sql", "@", "--");
		Connection con = DriverManager.getConnection(url, "db2inst1", "db2inst1");
		try
		{
			Statement stmt = con.createStatement();
			for (String s : sql)
			{
				try
				{
					stmt.executeUpdate(s);
				}
				catch (SQLException ex)
				{
					// Only error code -601 is passed over, letting the following statements run;
					// any other error ends the loop and is rethrown after finally closes the
					// connection.
					if (ex.getErrorCode() != -601)
						throw ex;
				}
			}
			stmt.close();
		}
		finally
		{
			con.close();
		}
	}

	public void insert(RequestContext context, String ns, String... docs)
	{
		byte[][] wire = new byte[docs.length][];
		for (int i = 0; i < docs.length; i++)
			wire[i] = toBSON(docs[i]);
		// Only the first document's size goes into the request, so docs must hold at least one
		// document.
		start(context, "insert", ns, wire[0].length, 0, 0);
		for (byte[] doc : wire)
		{
			Object obj = plugin.decode(doc);
			// A namespace ending in .system.indexes turns each document into an index creation; a
			// false from plugin.insert stops the remaining documents.
			boolean cont = ns.endsWith(".system.indexes") ? insertIndex(context, obj) : plugin
					.insert(context, obj, 0);
			if (!cont)
				break;
		}
		print(context);
	}

	private boolean insertIndex(RequestContext context, Object obj)
	{
		plugin.insertIndexes(context, obj);
		return true;
	}

	/**
	 * numberToReturn as in the wire request: 0 for the plug-in's batch size.
	 */
	public List<Object> query(RequestContext context, String ns, String query, String fields,
			int numberToReturn)
	{
		byte[] q = toBSON(query);
		start(context, "query", ns, q.length, 0, numberToReturn);
		// For a command namespace the raw decoded command is also set on the context before the
		// plug-in sees it.
		if (ns.endsWith(".$cmd"))
			context.setCommand(BSON.decode(q));
		Object obj = plugin.decode(q);
		Object f = fields == null ? null : plugin.decode(toBSON(fields));
		// The namespace suffix picks the handler: the two system collections first, then an
		// ordinary query.
		if (ns.endsWith(".system.indexes"))
			plugin.queryIndex(context, obj);
		else if (ns.endsWith(".system.namespaces"))
			plugin.queryNameSpace(context, obj);
		else
			plugin.query(context, obj, f);
		return print(context);
	}

	public List<Object> command(RequestContext context, String db, String cmd)
	{
		// A command is a query on db.$cmd with no projection and a numberToReturn of -1.
		return query(context, db + ".$cmd", cmd, null, -1);
	}

	public List<Object> getMore(RequestContext context, String ns, long cursorID,
			int numberToReturn)
	{
		// No document goes with getMore, so the size is 0 and the cursor id appears only in the
		// printed operation.
		start(context, "getMore " + cursorID, ns, 0, 0, numberToReturn);
		plugin.getMoreCursorResults(context, cursorID);
		return print(context);
	}

	/**
	 * flags: 1 upsert, 2 multi.
	 */
	public void update(RequestContext context, String ns, int flags, String query, String update)
	{
		byte[] q = toBSON(query);
		start(context, "update", ns, q.length, flags, 0);
		// The flags reach the plug-in only through the request set by start; the call itself gets
		// just the two decoded documents.
		plugin.update(context, plugin.decode(q), plugin.decode(toBSON(update)));
		print(context);
	}

	/**
	 * flags: 1 single remove.
	 */
	public void delete(RequestContext context, String ns, int flags, String query)
	{
		byte[] q = toBSON(query);
		start(context, "delete", ns, q.length, flags, 0);
		plugin.delete(context, plugin.decode(q));
		print(context);
	}

	private void start(RequestContext context, String op, String ns, int documentSize,
			int flags, int numberToReturn)
	{
		System.out.println("> " + op + " " + ns);
		context.setRequest(ns, documentSize, flags, 0, numberToReturn);
		// init follows setRequest, so the plug-in starts from the request that was just set.
		plugin.init(context);
	}

	private static List<Object> print(RequestContext context)
	{
		for (Object obj : context.getResponse())
			System.out.println("  " + obj);
		// A result other than null or 0 is printed as the cursor id, the value getMore takes for
		// further results.
		if (context.getResult() != null && ((Long) context.getResult()).longValue() != 0)
			System.out.println("  cursor " + context.getResult());
		return context.getResponse();
	}

	/** The client's document as it comes over the wire. */
	private static byte[] toBSON(String json)
	{
		// The texts in main, with unquoted keys and single quotes, are parsed by JSON.parse and
		// encoded into the bytes a client would send.
		return BSON.encode((BSONObject) JSON.parse(json));
	}
}
