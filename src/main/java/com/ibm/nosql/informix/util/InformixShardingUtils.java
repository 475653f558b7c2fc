/*
 * Runs sharding commands on an Informix server by building cdr command strings and executing them
 * through the SQL Admin API admin() function, and reads the syscdr, sysmaster and sqlhosts
 * catalogs for replication state. Callers are expected to run a validate*CommandFormat method
 * first; then addShard, shardCollection or changeShardCollection build argument arrays that all
 * pass through runSQLAdminAPICommand, which turns a negative return code into a NosqlException
 * carrying the command_history message. shardCollection and changeShardCollection first require a
 * local ER node, checked by isERSetup. Shard names are derived only from the namespace, so define
 * and change target the same name. All methods are static and work only on the caller's
 * connection, sharing no state between calls.
 */
package com.ibm.nosql.informix.util;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.nosql.client.BasicDBList;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.informix.client.InformixDBRelationalTable;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.util.NamespaceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;

public class InformixShardingUtils {
	
	/**
	 * Prefix of every shard name; getShardName joins it with database and table, so a namespace
	 * yielding database test and table users gives sh_test_users.
	 */
	public static final String SHARD_NAME_PREFIX = "sh_";
	/**
	 * Key in the command document that holds either one host:port string or a list of them.
	 */
	private static final  String COMMAND_ADD_SHARD      = "addShard";



	/**
	 * Adds each server to ER in list order and returns the ER group names of the nodes added. If
	 * an add fails, the nodes already added in this call are deleted again through deleteShard and
	 * the original exception is rethrown. Expects validateAddShardCommandFormat to have run: a
	 * value without ':' makes indexOf return -1, and substring(0, -1) throws.
	 */
	public static BasicDBList addShard(Connection conn, DBObject command, Logger logger) throws Exception {
		// Remarks: Add nodes to the replication network

		BasicDBList list = null;
		if(command.get(COMMAND_ADD_SHARD) instanceof String){
			//single server
			list = new BasicDBList();
			list.add(command.get(COMMAND_ADD_SHARD));
		}else{
			//multiple servers
			list = (BasicDBList)command.get(COMMAND_ADD_SHARD);
		}
		
		//Add nodes and save the result into nodeNameList
		BasicDBList nodeNameList = new BasicDBList();
		// i advances only after a node is added, and any failure leaves the loop through the throw
		// below, so no entry is retried.
		for(int i=0;i<list.size();){
			// Splits at the first colon: hostA:9088 gives hostname hostA and port 9088; any
			// further colons stay in the port.
			String hostname = list.get(i).toString().substring(0, list.get(i).toString().indexOf(':'));
			String port = list.get(i).toString().substring(list.get(i).toString().indexOf(':') + 1);
			try{
				String nodeName = addNodeToER(conn, hostname, port, logger);
				nodeNameList.add(nodeName);
				i++;
			}catch(Exception e){
				logger.debug("Exception during addShard", e);
				// Rollback runs only when an earlier entry succeeded; a failure on the first entry
				// is rethrown directly.
				if(nodeNameList.size() > 0){
					//If some nodes were already added, roll them back when there is an error
					logger.debug("An exception occurred while adding multiple shard servers.  Performing rollback.");
					// Rolling back stops at the first deleteShard failure, and the nodes after it
					// stay in ER.
					for(int j=0;j<nodeNameList.size();j++){
						try{
							deleteShard(conn, nodeNameList.get(j).toString(), logger);
						}catch(Exception e2){
							logger.debug("Exception occured while rolling back the addShard command.", e);
							break;
						}
					}
					logger.debug("Rollback successful.");
				}
				// The original exception is rethrown whatever the outcome of the rollback.
				throw e;
			}
		}
		
		return nodeNameList;
	}

	/**
	 * Replaces the expression rules of an already sharded collection. The ER check and the
	 * expression-sharding check both run before any cdr command, so an unsharded or hash-sharded
	 * collection fails with a NosqlException and nothing is changed. session and options are
	 * passed in but not read here.
	 */
	public static void changeShardCollection(Connection conn, String namespace, DBObject expressions, Session session, SessionOptions options, Logger logger) throws SQLException {

		// Remarks: 
		//  1.  Change the shard collection in ER
		//  	change shardCollection   
		
		if(!isERSetup(conn, logger)){
			throw new NosqlException("You have not yet run addShard on this database server.  You must run addShard and shardCollection first before you can change a sharded collection.");
		}
		
		validateCollectionShardedByExpression(conn, namespace, logger);
		
		changeShard(conn, namespace, expressions, logger);
} 
	
	/**
	 * Runs cdr delete server for nodeName on the connected server. When nodeName is not the local
	 * node, it runs the delete a second time with a -c option that names that node.
	 */
	private static void deleteShard(Connection conn, String nodeName, Logger logger) throws SQLException{
		//Remove a node from the replication network

		//when the node is not the current one, the delete is also run against that node
		boolean deleteCurrent = isCurrentNode(conn, nodeName, logger);
		
		String command = "cdr";
		String[] args = new String[2];
		args[0] = "delete server";
		
		//Run this command from the currently connected node
		args[1] = nodeName;
		runSQLAdminAPICommand(conn, command, args, logger);
		
		if(!deleteCurrent){
			args = new String[3];
			args[0] = "delete server";
			args[1] = nodeName;
			args[2] = "-c "+ nodeName;
			runSQLAdminAPICommand(conn, command, args, logger);
		}
	}
	
	public static void shardCollection(Connection	conn,
			   						   String		namespace,
			   						   DBCollection	collection,
			   						   String		shardKey,
			   						   DBObject		expressions,
			   						   Session		session,
			   						   SessionOptions	options,
			   						   Logger		logger) throws SQLException {

// Remarks: 
//  1.  Define the shard collection in ER
//  	define shardCollection   
		
		if(!isERSetup(conn, logger)){
			throw new NosqlException("You have not yet run addShard on this database server.  You must run addShard first before you can shard a collection.");
		}
		
		defineShard(conn, namespace, collection, shardKey, expressions, options, logger);
	}
	
	/**
	 * Runs cdr autoconfig serv for the target host and port, then returns the newest ER group name
	 * as the new node's name. This relies on the added server being the most recently created row
	 * in syscdr:servdef.
	 */
	private static String addNodeToER(Connection conn, String hostname, String port, Logger logger) throws SQLException{
		//Add a node to the replication network
		String command = "cdr";
		String[] args = new String[3];
		args[0] = "autoconfig serv";
		args[1] = "--targethost " +hostname;
		args[2] = " --targetport "+port;
		
		runSQLAdminAPICommand(conn, command, args, logger);
		
		return getERNodeName(conn, logger);

	}
	

	/**
	 * Adds every node in nodeList to each hash-sharded collection. Names are joined with spaces,
	 * so [g1, g2] gives the argument -a g1 g2 with a trailing space. An empty list returns early,
	 * before any query runs.
	 */
	public static void addNodesToHashedShards(Connection conn, BasicDBList nodeList, Logger logger) throws SQLException{
		//A new node has been added, check for hash defined shards and add nodes to them
		
		//If there are no new nodes to add, dont do anything, we just created the shards.
		if(nodeList.size() == 0){
			return;
		}
		
		StringBuilder nodeListSB = new StringBuilder();
		for(int i=0;i<nodeList.size();i++){
			nodeListSB.append(nodeList.get(i).toString());
			nodeListSB.append(" ");
		}
		
		String command = "cdr";
		String[] args = new String[3];
		args[0] = "change shardCollection";
		// args[1] is left unset here and filled per shard inside the loop, so one array serves
		// every command.
		args[2] = "-a "+nodeListSB.toString();
		
		Statement stmt = null;
		ResultSet rs = null;
		String sql = null;
		
		try{
			//find all hashed shards
			sql = "SELECT shard_name FROM syscdr:shard WHERE bitand(flags,'0x00000002') > 0";
			stmt = conn.createStatement();
			SqlLogUtils.logSql(sql, logger);
			rs = stmt.executeQuery(sql);

			//add all nodes to those shards
			while(rs.next()){
				args[1] = rs.getString(1);
				// Each admin call runs while rs is still open on the same connection; a failing
				// call ends the loop, and later shards are left unchanged.
				runSQLAdminAPICommand(conn, command, args, logger);
			}
		}catch(SQLException e){
			SqlLogUtils.logSqlError(e, logger);
			throw e;
		}finally{
			JdbcObjectClosers.closeWithoutException(rs);
			JdbcObjectClosers.closeWithoutException(stmt);
		}
	}

	/**
	 * Issues change shardCollection for the shard named from namespace, with -r followed by the
	 * expression list built by getShardExpressions.
	 */
	private static void changeShard(Connection conn, String namespace, DBObject expressions, Logger logger) throws SQLException{
		String command = "cdr";
		String[] args = new String[2];
		args[0] = "change shardCollection "+ getShardName(namespace);		
		args[1] = "-r "+getShardExpressions(expressions);
		
		runSQLAdminAPICommand(conn, command, args, logger);
	}
	
	/**
	 * Builds the four cdr arguments: the shard name, the qualified db:owner.table name, the option
	 * string, and then either all ER nodes (hash sharding) or the expression list.
	 */
	private static void defineShard(Connection  conn,
								    String      namespace,
								    DBCollection collection,
								    String      shardKey,
								    DBObject    expressions,
								    SessionOptions	options,
								    Logger      logger) throws SQLException{
		
		
		String dbname = NamespaceUtils.extractInformixDatabaseName(namespace);
		String tabname = NamespaceUtils.extractTableName(namespace);
		String shardName = getShardName(namespace);
		//get the table owner from the table name
		String tabowner = getTableOwner(conn, dbname, tabname, options, logger);
		
		String command = "cdr";
		String[] args = new String[4];
		args[0] = "define shardCollection "+shardName;		
		
		args[1] = dbname+":"+tabowner+"."+tabname;
		
		args[2] = "-t delete ";
		// Relational tables shard on the key column directly. Other collections shard on the value
		// taken from the BSON data column, so key zip gives -k "bson_value_lvarchar(data, 'zip')".
		if (collection instanceof InformixDBRelationalTable) {
			args[2] += "-k " + shardKey;
		} else {
			args[2] += "-k \"bson_value_lvarchar(data, '"+shardKey+"')\"";
		}
		// A null expressions means hash sharding, which matches
		// validateShardCollectionCommandFormat allowing no expressions only for hashed keys.
		if(expressions == null){
			args[2] += " -s hash -v modCount";
			args[3] = getNodesInER(conn, logger);
		}else{
			args[2] += " -s expression -v modCount";
			args[3] = getShardExpressions(expressions);
		}
		
		runSQLAdminAPICommand(conn, command, args, logger);
		
		
	}
	
	/**
	 * Returns the trimmed group name of the most recently created ER server, or throws
	 * NosqlException when the join returns no row.
	 */
	private static String getERNodeName(Connection conn, Logger logger) throws SQLException{
		
		String nodeName = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		String sql = "SELECT FIRST 1 trim(groupname) as groupname FROM syscdr:servdef s, syscdr:hostdef h WHERE s.servid = h.servid ORDER BY s.create_time desc";
		
		try{
			stmt = conn.createStatement();
			SqlLogUtils.logSql(sql, logger);
			rs = stmt.executeQuery(sql);
			
			if(rs.next()){
				nodeName = rs.getString(1);
			}
		}catch(SQLException e){
			SqlLogUtils.logSqlError(e, logger);
			throw e;
		}finally{
			JdbcObjectClosers.closeWithoutException(rs);
			JdbcObjectClosers.closeWithoutException(stmt);
		}
		
		if(nodeName == null){
			throw new NosqlException("Cannot determine the ER node name for the newly added server.");
		}
		return nodeName;
		
	}
	
	private static String getNodesInER(Connection conn, Logger logger) throws SQLException{
		String nodeList = "";
		Statement stmt = null;
		ResultSet rs = null;
		
		// ordercol is 0 for the local node (cnnstate 'L'), so it comes first. Names are joined
		// with trailing spaces, e.g. "g1 g2 "; an empty table gives "".
		String sql = "SELECT trim(servname) AS servname, CASE WHEN cnnstate = 'L' THEN 0 ELSE 1 END AS ordercol FROM sysmaster:syscdrs ORDER BY ordercol";
		try{
			stmt = conn.createStatement();
			SqlLogUtils.logSql(sql, logger);
			rs = stmt.executeQuery(sql);
			
			while(rs.next()){
				nodeList += rs.getString(1)+" ";
			}
		}finally{
			JdbcObjectClosers.closeWithoutException(rs);
			JdbcObjectClosers.closeWithoutException(stmt);
		}
		return nodeList;
	}
	
	/**
	 * Turns the expressions object into key and value pairs in the map's iteration order, quoting
	 * every value except the literal remainder, so {g1: "b < 5", g2: "remainder"} gives g1 "b < 5"
	 * g2 remainder.
	 */
	private static String getShardExpressions(DBObject expressions){
		String expStr = "";
		Map<String, Object> map = expressions.toMap();

		for(Map.Entry<String, Object> e : map.entrySet()){
			expStr += e.getKey() + " ";
			if(e.getValue().toString().equals("remainder")){
				expStr += e.getValue().toString();
			}else{
				expStr += "\""+e.getValue().toString()+"\"";
			}
			expStr += " ";
		}
		return expStr;
	}
	
	private static String getShardName(String namespace) {
		String dbname = NamespaceUtils.extractInformixDatabaseName(namespace);
		String tabname = NamespaceUtils.extractTableName(namespace);
		return SHARD_NAME_PREFIX+dbname + "_" + tabname;
	}

	/**
	 * Returns the trimmed owner of the table. Both names are lowercased inside the SQL, so the
	 * match does not depend on the case used in the namespace. No row raises a NosqlException.
	 */
	private static String getTableOwner(Connection	conn,
										String		dbname,
										String		tabname,
										SessionOptions	options,
										Logger		logger) throws SQLException {
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuilder sqlBuilder;
		String owner;

		sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT trim(owner) FROM sysmaster:systabnames ");
		sqlBuilder.append("WHERE dbsname = lower(?) AND tabname = lower(?)");
		String sql = sqlBuilder.toString();

		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, dbname);
			stmt.setString(2, tabname);
			SqlLogUtils.logSql(sql, logger);
			rs = stmt.executeQuery();
			if (rs.next()) {
				owner = rs.getString(1);
			} else {
				throw new NosqlException(MessageFormat.format(
						"Cannot find table {0}:{1} in sysmaster:systabnames",
						dbname, tabname));
			}
		} catch (SQLException e) {
			SqlLogUtils.logSqlError(e, logger);
			throw e;
		} finally {
			JdbcObjectClosers.closeWithoutException(rs);
			JdbcObjectClosers.closeWithoutException(stmt);
		}

		return owner;
	}
	
	/**
	 * True when syscdrs has a row for nodeName with cnnstate 'L', meaning nodeName is the node of
	 * the connected server.
	 */
	private static boolean isCurrentNode(Connection conn, String nodeName, Logger logger) throws SQLException{
		Boolean erSetup = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sql = "SELECT COUNT(*) FROM sysmaster:syscdrs WHERE cnnstate='L' and servname=?";
		
		try{
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, nodeName);
			SqlLogUtils.logSql(sql, logger);
			rs = stmt.executeQuery();
			
			if(rs.next()){
				erSetup = rs.getInt(1) > 0;
			}
		}catch(SQLException e){
			SqlLogUtils.logSqlError(e, logger);
			throw e;
		}finally{
			JdbcObjectClosers.closeWithoutException(rs);
			JdbcObjectClosers.closeWithoutException(stmt);
		}
		return erSetup;
	}
	
	/**
	 * True when syscdrs has at least one row with cnnstate 'L', meaning the connected server is an
	 * ER node; a zero count gives false.
	 */
	private static boolean isERSetup(Connection conn, Logger logger) throws SQLException{
		Boolean erSetup = false;
		Statement stmt = null;
		ResultSet rs = null;

		String sql = "SELECT COUNT(*) FROM sysmaster:syscdrs WHERE cnnstate='L'";
		
		try{
			stmt = conn.createStatement();
			SqlLogUtils.logSql(sql, logger);
			rs = stmt.executeQuery(sql);
			
			if(rs.next()){
				erSetup = rs.getInt(1) > 0;
			}
		}catch(SQLException e){
			SqlLogUtils.logSqlError(e, logger);
			throw e;
		}finally{
			JdbcObjectClosers.closeWithoutException(rs);
			JdbcObjectClosers.closeWithoutException(stmt);
		}
		return erSetup;
	}

	/**
	 * Lists ER servers as documents of the form {_id: group, host: "h:port"}. Rows are ordered by
	 * svrgroup, so all sqlhosts entries of a group arrive together and are merged; rows
	 * (g1,a,9088) and (g1,b,9089) give host "a:9088,b:9089".
	 */
	public static BasicDBList getShardList(Connection conn, Logger logger) throws SQLException{

		BasicDBList shardList = new BasicDBList();
		BasicDBObject obj = null;
		BasicDBObject lastObj = null;

		Statement stmt = null;
		ResultSet rs = null;

		String sql = "SELECT svrgroup, hostname, svcname FROM syscdrs s, syssqlhosts h WHERE s.servname = h.svrgroup ORDER BY svrgroup";
		
		try{
			stmt = conn.createStatement();
			SqlLogUtils.logSql(sql, logger);
			rs = stmt.executeQuery(sql);
			
			while(rs.next()){
				String nodeName = rs.getString(1).trim();
				
				// Comparing only with the previous document is enough because the ORDER BY keeps
				// each group's rows together.
				if (lastObj != null && lastObj.get("_id").equals(nodeName)){
					//found server group name already in list
					lastObj.put("host", lastObj.get("host").toString() + "," + rs.getString(2).trim() + ":" + rs.getString(3).trim());
				}else{
					//new node
					obj = new BasicDBObject();
					obj.append("_id", nodeName);
					//compose host:port
					obj.append("host", rs.getString(2).trim() + ":" + rs.getString(3).trim());
					shardList.add(obj);
					lastObj = obj;
				}
			}
		}catch(SQLException e){
			SqlLogUtils.logSqlError(e, logger);
			throw e;
		}finally{
			JdbcObjectClosers.closeWithoutException(rs);
			JdbcObjectClosers.closeWithoutException(stmt);
		}
		return shardList;
	}


	/**
	 * Runs EXECUTE FUNCTION admin with one placeholder per argument, so three arguments give
	 * admin(?, ?, ?, ?). More than six arguments are rejected before any SQL runs.
	 */
	private static void runSQLAdminAPICommand(Connection conn, String command, String[] arguments, Logger logger) throws SQLException {

		if(arguments.length > 6){
			throw new NosqlException("Command too long to be run through SQL Admin API.  SQL Admin API command exceeds 6 argument limit.");
		}

		StringBuilder sb = new StringBuilder("EXECUTE FUNCTION admin(?");

		// Starts at 1 because the first placeholder already holds command.
		for (int i=1; i <= arguments.length; i++){
			sb.append(", ?");
		}
		sb.append(")");
		String sql = sb.toString();

		logger.debug("Execute SQL Admin API command: "+command+" "+Arrays.toString(arguments));
		
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		int retCode = 0;

		try{
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, command);
			for (int i = 0; i < arguments.length; i++){
				// Arguments bind from index 2, since command takes index 1.
				pstmt.setString(i+2, arguments[i]);
			}
			
			rs = pstmt.executeQuery();
			
			//check results for return code
			if(rs.next()){
				retCode = rs.getInt(1);
			}
			
			//Determine if an error occurred
			if(retCode < 0){
				//Look up the command statement in the command_history Table

				sql = "SELECT cmd_ret_msg FROM command_history where cmd_number = "+Math.abs(retCode);
				// A negative return code is looked up as a command_history cmd_number by its
				// absolute value, so -57 reads the message of cmd_number 57.
				SqlLogUtils.logSql(sql, logger);
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);

				if(rs.next()){
					String msg = rs.getString(1);
					//Remove newline and tab characters
					msg = msg.replaceAll("\n", " ");
					msg = msg.replaceAll("\r", " ");
					msg = msg.replaceAll("\t", " ");

					throw new NosqlException(msg);
				}else{
					String msg = MessageFormat.format("Cannot determine the result of the {0} command from the command_history table.", command);
					throw new NosqlException(msg);
				}
			}
			
		} catch(SQLException e){
			SqlLogUtils.logSqlError(e, logger);
			throw e;
		} finally{
			JdbcObjectClosers.closeWithoutException(pstmt);
			JdbcObjectClosers.closeWithoutException(stmt);
			JdbcObjectClosers.closeWithoutException(rs);
		}
	}

	/**
	 * Checks only the shape of the value: a string, or a list whose entries each contain ':'; the
	 * port is not parsed. maxSize and name only log a warning.
	 */
	public static void validateAddShardCommandFormat(DBObject command, Logger logger){
		Object arg = command.get(COMMAND_ADD_SHARD);
		String errMsg = "Invalid command format.  addShard requires the format \"<hostname>:<port>\" or [\"<hostname1>:<port1>\", \"<hostname2>:<port2>\", ...].";
		if(arg instanceof String){
			//single server
			int idx = arg.toString().indexOf(':');
			if(idx == -1){
				throw new NosqlException(errMsg);
			}

		}else if(arg instanceof BasicDBList){
			//multiple servers
			BasicDBList list = (BasicDBList) arg;
			for(int i=0;i<list.size();i++){
				int idx = list.get(i).toString().indexOf(':');
				if(idx == -1){
					throw new NosqlException(errMsg);
				}
			}
		}else{
			throw new NosqlException(errMsg);
		}
		
		if(command.get("maxSize") != null){
			logger.warn("addShard: maxSize option not supported; it will be ignored");
		}
		if(command.get("name") != null){
			logger.warn("addShard: name option not supported; it will be ignored");
		}
	}

	/**
	 * Lets changeShardCollection target only expression-sharded collections. A missing shard and a
	 * hash-sharded one are both logged and thrown as NosqlException.
	 */
	private static void validateCollectionShardedByExpression(Connection conn, String namespace, Logger logger) throws SQLException {

		//Look up the shard name
		String shardName = getShardName(namespace);
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// Select the flags from syscdr:shard where shard_name = the shard we are looking for
		String sql = "SELECT flags FROM syscdr:shard WHERE shard_name = ?";
		
		try{
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, shardName);
			SqlLogUtils.logSql(sql, logger);
			rs = stmt.executeQuery();
			
			if(!rs.next()){
				//No shard exists within replication with the name we are looking for
				final String message = MessageFormat.format("Collection {0} is not sharded",
						namespace);
				logger.error(message);
				throw new NosqlException(message);
			}
			
			//Check to see if this shard was defined by expression (bit 0x01 of flags is set)
			if((rs.getInt(1) & 0x01) <= 0){
				//No shard exists within replication with the name we are looking for that was defined by expression
				final String message = MessageFormat.format("Collection {0} is sharded by hash.  Cannot changeShardCollection for hash.",
						namespace);
				logger.error(message);
				throw new NosqlException(message);
			}

			//shard found
		}finally{
			JdbcObjectClosers.closeWithoutException(rs);
			JdbcObjectClosers.closeWithoutException(stmt);
		}
	}

	/**
	 * Unlike shardCollection, expressions are required here, and any key option is rejected.
	 */
	public static void validateChangeShardCollectionCommandFormat(DBObject command, Logger logger) {
		Object expressions = command.get("expressions");
		
		if(expressions == null){
			throw new NosqlException("expressions are required");
		}
		if(!(expressions instanceof DBObject)){
			throw new NosqlException("expressions must be an object");
		}
		if (command.get("key") != null) {
			throw new NosqlException("The key option is not valid.  The shard key cannot be changed.");
		}
	}

	/**
	 * The key must be an object with at most one field. It counts as hashed only when that field's
	 * value is the string hashed, e.g. {zip: "hashed"}. An empty key object is not hashed, so it
	 * needs expressions. unique and numInitialChunks only log a warning.
	 */
	public static void validateShardCollectionCommandFormat(DBObject command, Logger logger) {
		Object keyObj = command.get("key");
		Object expressions = command.get("expressions");
		
		boolean hashed = false;
		
		if(keyObj == null){
			throw new NosqlException("a key is required");
		}
		if(!(keyObj instanceof DBObject)){
			throw new NosqlException("the key must be an object");
		}
		if(((DBObject)keyObj).toMap().size() > 1){
			throw new NosqlException("sharding by multiple keys is not supported");
		}
		else{
			Map<String, Object> m = ((DBObject)keyObj).toMap();
			for(Map.Entry<String, Object> e : m.entrySet()){
				hashed = e.getValue().toString().equals("hashed");
			}
		}
		if(expressions != null){
			if(!(expressions instanceof DBObject)){
				throw new NosqlException("expressions must be an object");
			}
		}
		if(expressions == null && !hashed){
			throw new NosqlException("expressions are required unless if you are using hashed sharding");
		}
		if(command.get("unique") != null){
			logger.warn("shardCollection: unique option not supported; it will be ignored");
		}
		if(command.get("numInitialChunks") != null){
			logger.warn("shardCollection: numInitialChunks option not supported; it will be ignored");
		}
	}
	
	/**
	 * Sets GRID_NODE_SKIP to ON or OFF on the given connection's session. An SQLException is
	 * logged and rethrown as a NosqlException with the cause attached.
	 */
	public static void setEnvironmentGridNodeSkip(final Connection connection, final boolean on,
			final Logger logger) {

		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			String sql = "SET ENVIRONMENT GRID_NODE_SKIP '" + (on ? "ON" : "OFF") + "'";
			SqlLogUtils.logSql(sql, logger);
			stmt.execute(sql);
		} catch (final SQLException e) {
			logger.error("Unable to set GRID_NODE_SKIP environment variable", e);
			throw new NosqlException("Unable to set GRID_NODE_SKIP environment variable", e);			
		} finally {
			JdbcObjectClosers.closeWithoutException(stmt);
		}
		
	}
	
}
