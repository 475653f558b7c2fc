/*
 * Static helpers that turn NoSQL-style query, insert, update, delete and findAndModify requests
 * into SQL run over JDBC, against collection tables that hold one document per row and against
 * relational tables that hold one column per field. Each entry point borrows a connection from its
 * DB object and gets a prepared statement, either from the per-connection statement cache or
 * prepared directly. It binds values through processParametersForPreparedStatement and returns the
 * connection in a finally block. Query rows flow one at a time into an IResultSetProcessor, by
 * default DefaultResultSetProcessor, which caps the batch and opens a session cursor for the rest.
 * Errors go to processDatabaseException and into the response instead of being thrown, except
 * where a method declares them.
 */
package com.ibm.nosql.informix;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.arcs.database.universal.connection.pool.WrappedConnection;
import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.BasicDBList;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.CommandResult;
import com.ibm.nosql.client.DBDecoder;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ListenerProperty;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.QueryResultCursor;
import com.ibm.nosql.client.Response;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.client.UpdateResponseWrapper;
import com.ibm.nosql.client.WriteConcern;
import com.ibm.nosql.client.WriteResult;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.client.InformixDBRelationalTable;
import com.ibm.nosql.informix.query.AbstractIfxCollectionQueryProcessor;
import com.ibm.nosql.informix.query.AbstractQueryProcessor;
import com.ibm.nosql.informix.query.ArrayQueryScanner;
import com.ibm.nosql.informix.query.BSONTreeTraversal;
import com.ibm.nosql.informix.query.IPostQueryFilterAction;
import com.ibm.nosql.informix.query.IResultSetProcessor;
import com.ibm.nosql.informix.query.IfxCollectionQueryProcessorFactory;
import com.ibm.nosql.informix.query.IfxRelationalQueryProcessor;
import com.ibm.nosql.informix.query.join.IfxJoinQueryProcessor;
import com.ibm.nosql.informix.util.DBObjectProjectionUtils;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.ibm.nosql.informix.util.IfxInsertProcessor;
import com.ibm.nosql.informix.util.IfxUpdateProcessor;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.ibm.nosql.informix.util.InformixShardingUtils;
import com.ibm.nosql.informix.util.SystemCollection;
import com.ibm.nosql.informix.util.TimeSeriesDocumentUtilities;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.jdbc.client.JdbcDB;
import com.ibm.nosql.jdbc.client.JdbcDBCollection;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.request.UpdateRequest;
import com.ibm.nosql.util.InternalClock;
import com.ibm.nosql.util.QueryUtils;
import com.ibm.nosql.util.matcher.BsonMatcher;
import com.informix.jdbc.IfmxResultSetMetaData;
import com.informix.jdbc.IfxResultSetMetaData;
import com.informix.jdbc.IfxStruct;
import com.informix.jdbc.IfxUDTInfo;
import com.informix.json.JSONSerializers;
import com.informix.lang.IntervalDF;
import com.informix.lang.IntervalYM;
import com.informix.timeseries.IfmxCalendar;
import com.informix.timeseries.IfmxCalendarPattern;
import com.informix.timeseries.IfmxTimeSeries;
import com.informix.timeseries.field.definition.DateTimeTimeSeriesFieldDefinition;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.types.Binary;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-call state; the only mutable statics are the package-private toggles trimCharData
 * and enableDateConversion, which every thread shares.
 */
public class InformixDMLUtils {
  /**
   * Key that carries the raw SQL text in processRelationalSqlStatement; the same string is also
   * passed as the table-name argument to getStatement for raw SQL and relational inserts.
   */
  private static final String SQL_COLLECTION="$sql";
  
  private static final Logger logger = LoggerFactory
                                      .getLogger(InformixDMLUtils.class);
  
  /**
   * The generated query text is bound as the single parameter, and the result rows are read as
   * documents from column 1, like a collection query.
   */
  public static final String EXPLAIN_SQL = "SELECT bson_explain(?) FROM sysmaster:sysdual";

  /**
   * One first try plus one retry, used by processPreparedStatement and doInsert.
   */
  private static final int MAX_STATEMENT_ATTEMPTS = 2;
  
  private static final Pattern SELECT = Pattern.compile("SELECT ", Pattern.CASE_INSENSITIVE);

  /**
   * matches() must cover the whole statement, and '.' does not cross line breaks without DOTALL,
   * so only a single-line statement that starts with SELECT and contains FROM counts.
   */
  private static final Pattern SELECT_FROM = Pattern.compile("SELECT.*FROM.*", Pattern.CASE_INSENSITIVE);

  private static final Pattern SELECT_LIMIT_FROM = Pattern.compile("SELECT.*LIMIT \\d+ FROM .+", Pattern.CASE_INSENSITIVE);

  private static final Pattern SELECT_SKIP_FROM = Pattern.compile("SELECT.*SKIP \\d+ FROM .+", Pattern.CASE_INSENSITIVE);

  /**
   * Runs the raw SQL found under "$sql" and turns a result set into documents, or an update count
   * into {n: count}; failures become an error in the response, not an exception.
   */
  public static Response processRelationalSqlStatement(QueryRequest request, JdbcDBCollection collection) {
    Session session = request.getSession();
    SessionOptions options = session.getSessionOptions();
    JdbcDB db = collection.getDB();
    Connection connection = collection.getDB().getConnection();
    DBObject query = request.getQuery();
    String sqlStatement;
    // The SQL is looked up under a "query" wrapper first, then under "$query", and last at the top
    // level; a missing "$sql" key there throws a NullPointerException out of toString().
    if (query.containsField("query"))
      sqlStatement = ((DBObject) DBObject.class.cast(query.get("query"))).get(SQL_COLLECTION).toString();
    else if (query.containsField("$query"))
      sqlStatement = ((DBObject) DBObject.class.cast(query.get("$query"))).get(SQL_COLLECTION).toString();
    else
      sqlStatement = query.get(SQL_COLLECTION).toString();
    List<Object> parameterArguments = new ArrayList<Object>(2);
    boolean isSelectFrom = SELECT_FROM.matcher(sqlStatement).matches();
    ResponseBuilder responseBuilder = session.getResponseBuilder();
    responseBuilder.setFlags(8);
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    logger.debug(MessageFormat.format("SQL Statement: {0}", sqlStatement));
    try {
      // The statement cache is keyed with SQL_COLLECTION as the table name, so all raw SQL shares
      // one cache bucket per connection.
      pstmt = getStatement(options.isQueryPreparedStatementCacheEnabled(), connection, sqlStatement, SQL_COLLECTION);
      if (isSelectFrom)
        processParametersForPreparedStatement(pstmt, parameterArguments, logger);
      // execute() returns true only when the first result is a result set; otherwise the update
      // count is read instead.
      boolean resultSet = pstmt.execute();
      if (resultSet) {
        rs = pstmt.getResultSet();
        // Passing null post-query actions makes process() keep every row, and the row limit comes
        // from the request's numberToReturn.
        DefaultResultSetProcessor resultSetProcessor = new DefaultResultSetProcessor(request, null);
        processRelationalResultSet(request, rs, resultSetProcessor);
        responseBuilder.addObjects(resultSetProcessor.getResults());
        } 
      else
        responseBuilder.addObject(new BasicDBObject("n", Integer.valueOf(pstmt.getUpdateCount())));
    } catch (SQLException e) {
        db.processDatabaseException(e, connection);
        // Dropping the cached statement means the next run of the same SQL prepares it fresh
        // instead of reusing the one that failed.
        if (options.isQueryPreparedStatementCacheEnabled() && (connection instanceof WrappedConnection))
            ((WrappedConnection) connection).removePreparedStatementFromCache(sqlStatement);
        if (e instanceof SQLException)
            SqlLogUtils.logSqlError(e, logger);
        responseBuilder.addError(e);
        logger.error("Unable to process query", e);
    } finally {
        JdbcObjectClosers.closeWithoutException(rs);
        JdbcObjectClosers.closeWithoutException(pstmt);
        // The connection is returned on both the success and the error path.
        db.returnConnection(connection);
    }
    // The cursor id may have been set by DefaultResultSetProcessor.shouldProcess when the batch
    // filled up.
    responseBuilder.setCursor(request.getCursorId());
    Response response = responseBuilder.get();
    return response;
  }
  
  /**
   * Builds one document from the current row, keyed by column labels, with every value passed
   * through ensureResultSetObjectForDBEncoder; JDBC columns are 1-based, so the loop runs
   * 1..columnCount.
   */
  private static IfxDBObject convertCurrentResultSetRowToDocument(ResultSet resultSet, ResultSetMetaData rsmd)
          throws SQLException {
      int columnCount = rsmd.getColumnCount();
      IfxDBObject document = new IfxDBObject();
      for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
          Object columnObject = resultSet.getObject(columnIndex);
          columnObject = ensureResultSetObjectForDBEncoder(columnObject, rsmd, columnIndex);
          String columnLabel = rsmd.getColumnLabel(columnIndex);
          document.put(columnLabel, columnObject);
      }
     return document;
  }
  
  /**
   * When true, CHAR column values lose their padding before they go into documents.
   */
  static boolean trimCharData = true;
  @SuppressWarnings("unchecked")
  private static Object ensureResultSetObjectForDBEncoder(Object o, ResultSetMetaData rsmd, int columnIndex) throws SQLException {
      o = ensureObjectForDBEncoder(o);   
      if (trimCharData && (o instanceof String)) {
          // Only fixed-length CHAR columns are trimmed; values from other string columns keep
          // their spaces.
          if (rsmd.getColumnType(columnIndex) == java.sql.Types.CHAR)
              return ((String)o).trim(); 
      }
      else if (o instanceof IfxStruct) {
          // The cast holds only for metadata from the database driver, which is the only place a
          // struct value comes from here.
          IfxResultSetMetaData ifxRsmd = (IfxResultSetMetaData) rsmd;
          int extendedTypeId = ifxRsmd
                  .getColumnExtendedId(columnIndex);
          return convertIfxStructToDocument((IfxStruct) o,
                  ifxRsmd, extendedTypeId);
      } else if (o instanceof List<?>) {
          List<?> list = (List<?>) o;
          // An empty list is returned unchanged; a non-empty one is copied into a new LinkedList
          // whose elements may themselves be structs or nested lists.
          if (list.size() > 0) {
              List<Object> newList = new LinkedList<Object>();
              for (int j = 0; j < list.size(); j++) {
                  Object listElement = list.get(j);
                  newList.add(ensureResultSetObjectForDBEncoder(listElement, rsmd, columnIndex));
              }
              return newList;
          } 
      }
      return o;
  }
  
  /**
   * Maps driver-specific values to document-friendly ones: intervals become nested documents, time
   * series, calendars and calendar patterns become documents, and BigDecimal becomes int, long or
   * double; any other value passes through.
   */
  private static Object ensureObjectForDBEncoder(Object o) throws SQLException {
      if (o instanceof IntervalDF) {
          // Example result: {IntervalDF: {seconds: s, nanoseconds: n}}, using the interval's own
          // seconds and nanoseconds fields.
          IntervalDF interval = (IntervalDF) o;
          DBObject subDoc = new BasicDBObject();
          subDoc.put("seconds", interval.getSeconds());
          subDoc.put("nanoseconds", interval.getNanoSeconds());
          return new BasicDBObject("IntervalDF", subDoc);
      } else if (o instanceof IntervalYM) {
          IntervalYM interval = (IntervalYM) o;
          DBObject subDoc = new BasicDBObject();
          subDoc.put("months", interval.getMonths());
          return new BasicDBObject("IntervalYM", subDoc);
      } else if (o instanceof IfmxTimeSeries) {
          return convertTimeSeriesToDocument(((IfmxTimeSeries) o));
      } 
      else if (o instanceof IfmxCalendar) {
          return TimeSeriesDocumentUtilities.convertToDocument((IfmxCalendar)o);
      }
      else if ( o instanceof IfmxCalendarPattern ) {
          return TimeSeriesDocumentUtilities.convertToDocument((IfmxCalendarPattern)o);
      }
    
      else if (o instanceof BigDecimal) {
          // precision minus scale is the count of integer digits: 123 (precision 3, scale 0) gives
          // 3 and becomes an int; 1E+10 (unscaled 1, scale -10) gives 11 and becomes a long; 12.5
          // (scale 1) becomes a double.
          BigDecimal bigDecimal = (BigDecimal) o;
          if (bigDecimal.scale() <= 0) {
              // Nine digits always fit an int, since 999,999,999 is below Integer.MAX_VALUE; a
              // value with ten or more digits goes through longValue(), which keeps only the low
              // 64 bits if it is larger still.
              if (bigDecimal.precision() - bigDecimal.scale() <= 9) {
                  return bigDecimal.intValue();
              } else {
                  return bigDecimal.longValue();
              }
          } else {
              return bigDecimal.doubleValue();
          }
      }
      return o;
  }

  /**
   * Produces {type, data} for a series; a regular series also carries "origin" (the calendar
   * pattern start date) and "pattern", and each data row maps column labels to values.
   */
  private static DBObject convertTimeSeriesToDocument(IfmxTimeSeries ts) throws SQLException {
      BasicDBObject result = new BasicDBObject();
      ResultSetMetaData metadata = ts.getMetaData();
      if (ts.isRegular()) {
          result.append("type", "regular");
          // Only the regular branch rewinds the series before reading; the irregular branch reads
          // from the series' current position.
          ts.beforeFirst();
          List<DBObject> rows = new ArrayList<DBObject>();
          result.append("origin", ts.getCalendar().getPatStartDate());
          result.append("pattern", ts.getCalendar().getPattern().toString());
          while (ts.next()) {
              DBObject row = new BasicDBObject();
              // Regular rows start at column 2, so the first column is left out of each row and
              // the origin and pattern are sent once instead.
              for (int columnIndex = 2; columnIndex <= metadata.getColumnCount(); columnIndex++) {
                  row.put(metadata.getColumnLabel(columnIndex),
                          ts.getObject(columnIndex));
              }
              rows.add(row);
          }          
          result.append("data", rows);
      } else {
          result.append("type", "irregular");
          List<DBObject> rows = new ArrayList<DBObject>();
          while (ts.next()) {
              DBObject row = new BasicDBObject();
              // Irregular rows include every column from 1 on.
              for (int columnIndex = 1; columnIndex <= metadata.getColumnCount(); columnIndex++) {
                  row.put(metadata.getColumnLabel(columnIndex),
                          ts.getObject(columnIndex));
              }
              rows.add(row);
          }
          result.append("data", rows);
      }
      return result;
  }

  /**
   * Turns a row-type value into a document whose keys are the row type's field labels, resolving
   * the field list through the UDT info that the connection holds for the column's extended type
   * id.
   */
  private static DBObject convertIfxStructToDocument(IfxStruct ifxStruct,
          IfxResultSetMetaData ifxRsmd, int extendedTypeId)
          throws SQLException {
      // getChild(1) on the UDT metadata gives the struct's own field layout; the step below
      // descends once more when the UDT is a collection of rows.
      IfxUDTInfo udtInfo = ifxRsmd.getConnection().getUDTInfo(extendedTypeId);
      IfxResultSetMetaData udtMetaData = udtInfo
              .getMetaData();
      IfmxResultSetMetaData structRsmd = (IfmxResultSetMetaData) udtMetaData
              .getChild(1);

      int udtIfxType = udtInfo.getIfxType();
      // collection types (set, multiset, list) wrap the row type in a child
      if ((udtIfxType == 19
              || udtIfxType == 20 || udtIfxType == 21)
              && structRsmd.getChild(1) != null) {
          structRsmd = (IfmxResultSetMetaData) structRsmd.getChild(1);
      }
      BasicDBObject document = new BasicDBObject();
      Object[] attrs = ifxStruct.getAttributes();
      // Attributes are indexed from 0 and metadata columns from 1, hence i for attrs and i + 1 for
      // labels and extended ids; the loop length comes from the metadata, so attrs must have at
      // least that many entries.
      for (int i = 0; i < structRsmd.getColumnCount(); i++) {
          Object attr = attrs[i];
          // A list attribute becomes a list of converted elements under the field's label; nested
          // structs inside it are resolved with that field's extended type id.
          if (attr instanceof List<?>) {
              @SuppressWarnings("unchecked")
              List<Object> list = (List<Object>) attr;
              List<Object> subList = new LinkedList<Object>();
              for (int j = 0; j < list.size(); j++) {
                  Object subListElem = list.get(j);
                  appendObjectToList(subList, ifxRsmd, structRsmd, i,
                          subListElem);
              }
              String label = structRsmd.getColumnLabel(i + 1);
              document.append(label, subList);
          } else {
              appendObjectToDocument(document, ifxRsmd, structRsmd,
                      i, attr);
          }
      }
      return document;
  }

  /**
   * Appends one element of a list field: a struct becomes a document through the recursive call
   * with the field's extended type id, and anything else goes through ensureObjectForDBEncoder.
   */
  private static void appendObjectToList(List<Object> list,
          IfxResultSetMetaData ifxRsmd, IfmxResultSetMetaData structRsmd,
          int structIndex, Object object) throws SQLException {
      if (object instanceof IfxStruct) {
          int attrExtendedTypeId = structRsmd
                  .getColumnExtendedId(structIndex + 1);
          object = convertIfxStructToDocument(((IfxStruct) object), ifxRsmd,
                  attrExtendedTypeId);
      } else {
          object = ensureObjectForDBEncoder(object);
      }
      list.add(object);
  }

  /**
   * Same conversion as appendObjectToList, but the value is stored under the field's label in the
   * document.
   */
  private static void appendObjectToDocument(DBObject document,
          IfxResultSetMetaData ifxRsmd, IfmxResultSetMetaData structRsmd,
          int structIndex, Object object) throws SQLException {
      if (object instanceof IfxStruct) {
          int attrExtendedTypeId = structRsmd
                  .getColumnExtendedId(structIndex + 1);
          object = convertIfxStructToDocument(((IfxStruct) object), ifxRsmd,
                  attrExtendedTypeId);
      } else {
          object = ensureObjectForDBEncoder(object);
      }
      String label = structRsmd.getColumnLabel(structIndex + 1);
      document.put(label, object);
  }

  /**
   * Inserts documents into a relational table and reports {n, keys?, ok: 1.0} acknowledged; a
   * SQLException is passed to processDatabaseException and then rethrown.
   */
  public static WriteResult processRelationalInsert(JdbcDB db, String tableName, List<DBObject> objectList)
          throws SQLException {
      CommandResult res = new CommandResult(db.getSession().getAddress());
      SessionOptions options = db.getSessionOptions();
      Connection connection = null;
      BasicDBList generatedKeys;
      try {
          connection = db.getConnection();
          generatedKeys = doRelationalInsert(connection, tableName, objectList, options);
          // n is the number of documents submitted, not a count reported by the driver.
          res.put("n", objectList.size());
          // keys appears only when the driver returned generated keys, for example from a serial
          // column.
          if (generatedKeys.size() > 0) {
              res.put("keys", generatedKeys);
          }
          res.put("ok", 1.0);
      } catch (SQLException e) {
          db.processDatabaseException(e, connection);
          throw e;
      } finally {
          db.returnConnection(connection);
      }
      return new WriteResult(res, WriteConcern.ACKNOWLEDGED);
  }

  /**
   * Builds one INSERT from the first document and binds every document in order, either as a batch
   * or one executeUpdate per document, collecting column 1 of each generated-keys row; objectList
   * must be non-empty or get(0) throws.
   */
  private static BasicDBList doRelationalInsert(Connection conn, String tableName, List<DBObject> objectList,
          SessionOptions options) throws SQLException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      boolean useCache = options.isInsertPreparedStatementCacheEnabled();
      BasicDBList generatedKeys = new BasicDBList();
      try {
          // The SQL shape comes only from objectList.get(0), so every later document is bound into
          // that same column list.
          String sql = IfxInsertProcessor.createSQLForRelationalInsert(objectList.get(0), tableName);
          SqlLogUtils.logSql(sql, logger);
          // Asking for generated keys is what lets getGeneratedKeys() below return rows.
          stmt = getStatement(useCache, conn, sql, SQL_COLLECTION, Statement.RETURN_GENERATED_KEYS);
          for (DBObject document : objectList) {
              int i = 1;
              for (Object o : IfxInsertProcessor.getParameterObjectsFromDocument(document)) {
                  // java.sql date types keep their own setter; a plain java.util.Date becomes a
                  // Timestamp truncated to the target column's precision by setTimestampPrecision.
                  if (o instanceof Date) {
                      if (o instanceof java.sql.Date) {
                          stmt.setDate(i++, (java.sql.Date) o);
                      } else if (o instanceof Timestamp) {
                          stmt.setTimestamp(i++, (java.sql.Timestamp) o);
                      } else if (o instanceof java.sql.Time) {
                          stmt.setTime(i++, (java.sql.Time) o);
                      } else {
                          Date date = (Date)o;
                          Timestamp timestamp = new Timestamp(date.getTime());
                          setTimestampPrecision(stmt, i, timestamp);
                          stmt.setTimestamp(i++, timestamp);
                      }
                  } else if (o instanceof ObjectId) {
                      String s = ((ObjectId) o).toString();
                      stmt.setString(i++, s);
                  } else if (o instanceof BSONObject) {
                      stmt.setObject(i++, IfxDBObject.ensureIfxDBObject(o));
                  } else if (o instanceof Binary) {
                      stmt.setObject(i++,((Binary)o).getData());
                  } else {
                      stmt.setObject(i++, o);
                  }
              }
              if(options.isInsertBatchEnabled()){
                  stmt.addBatch();
              }else{
                  stmt.executeUpdate();
                  rs = stmt.getGeneratedKeys();
                  while (rs.next()) {
                      generatedKeys.add(rs.getObject(1));
                  }
                  
              }
          }
          // One executeBatch covers every queued row, and the keys of the whole batch are then
          // read in one pass.
          if(options.isInsertBatchEnabled()){
              stmt.executeBatch();
              rs = stmt.getGeneratedKeys();
              while (rs.next()) {
                  generatedKeys.add(rs.getObject(1));
              }
              
          }
          return generatedKeys;
      } finally {
          JdbcObjectClosers.closeWithoutException(rs);
          // The cursor is closed when the option asks for it, even for a cached statement that
          // stays open.
          if (options.isInsertCursorCloseEnabled()) {
              JdbcObjectClosers.closeCursor(stmt);
          }
          // A cached statement belongs to the connection's cache and is left open for reuse; only
          // an uncached one is closed here.
          if (!useCache) {
              JdbcObjectClosers.closeWithoutException(stmt);
          }
      }
  }
  
  /**
   * Same as the two-argument form with a DefaultResultSetProcessor built inside.
   */
  public static ResponseWrapper processCollectionQuery(QueryRequest request) {
      return processCollectionQuery(request, null);
  }

  /**
   * Runs a find on a collection or relational table: it translates the query to SQL, or to a
   * bson_explain call, runs it through processPreparedStatement and returns the response with any
   * exception that occurred.
   */
  public static ResponseWrapper processCollectionQuery(QueryRequest request, IResultSetProcessor resultSetProcessor) {
      InformixDBCollection collection = null;
      Exception lastException = null;
      Connection connection = null;
      PreparedStatement statement = null;
      SessionOptions options = request.getSession().getSessionOptions();
      boolean useCache = options.isQueryPreparedStatementCacheEnabled();
      // Any namespace that is not an InformixDBRelationalTable is handled as a document
      // collection.
      boolean isCollectionTable = !( request.getDBNamespace() instanceof InformixDBRelationalTable  );
      ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
      String sqlQuery = null;
      try {
          boolean explain = false;
          collection = InformixDBCollection.ensureInformixDBCollection(request.getDBNamespace());
          connection = collection.getConnection();
          responseBuilder.setFlags(8);

          // A partial query sets the grid-node-skip environment on this connection, and the
          // finally block always switches it back.
          if (request.isPartialQuery()){
              InformixShardingUtils.setEnvironmentGridNodeSkip(connection, true, logger);
          }
          DBObject query = request.getQuery();
          // "$explain": true is removed from the query, and the inner "query" document, if
          // present, becomes the query to translate.
          if ( query.containsField("$explain") && query.get("$explain").toString().equals("true") )
          {
              explain = true;
              query.removeField("$explain");
              if ( query.containsField("query") )
                  query = (DBObject) query.get("query");
          }
          DBObject serverProjection = request.getFields();
          DBObject clientProjection = null;
          AbstractQueryProcessor queryProcessor;
          
          // The processors receive !explain as their argument, so the same flag differs between
          // explain and normal runs.
          if (isCollectionTable) {
              queryProcessor = IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(
                      collection, !explain);
          } else {
              queryProcessor = new IfxRelationalQueryProcessor(!explain);
              // An exclusion projection on a relational table is not pushed into SQL; it is kept
              // as clientProjection and applied to each result document afterwards.
              if (DBObjectProjectionUtils.isExclusionProjection(serverProjection)) {
                  clientProjection = serverProjection;
                  serverProjection = null;
              } 
          }
          
          // The scan collects post-query filter actions that DefaultResultSetProcessor.process
          // applies to each row after SQL filtering.
          ArrayQueryScanner scanner = new ArrayQueryScanner(request.getDB());
          BSONTreeTraversal.traverse(query, scanner);
          List<IPostQueryFilterAction> postQueryActions = scanner.getActions();
          // A query that mixes logical operators with array conditions is rejected before any SQL
          // is built.
          if (scanner.isLogicalOperatorQuery() && scanner.isArrayQuery()) {
              throw new NosqlException("Queries containing both logical operators and arrays are not supported.");
          }
          // This call also fills the processor's parameter list, so getParameterArguments must
          // come after it.
          sqlQuery = queryProcessor.convertDBObjectToSQLQuery(collection.getTableName(), query, serverProjection,
                  getNumberToFetch(request), request.getNumberToSkip(), options);
          List<Object> parameters = queryProcessor.getParameterArguments();
          // For explain, the generated SQL becomes the single bound value of EXPLAIN_SQL, and
          // sqlQuery is switched so a later re-prepare uses the explain statement.
          if ( explain ) {
              SqlLogUtils.logSql(EXPLAIN_SQL, logger);
              statement = getPreparedStatement(connection, collection, EXPLAIN_SQL, options, false);
              parameters.add(sqlQuery);
              sqlQuery = EXPLAIN_SQL;
          } else {
              SqlLogUtils.logSql(sqlQuery, logger);
              statement = getPreparedStatement(connection, collection, sqlQuery, options, false);
          }
          // A caller-supplied processor replaces the default one, and then no results are copied
          // into the response by processPreparedStatement.
          if ( resultSetProcessor == null ) {
              resultSetProcessor = new DefaultResultSetProcessor(request, postQueryActions);
          }
          // isCollectionTable chooses whether rows are read as stored documents or built from
          // columns; explain output is always read as documents.
          processPreparedStatement(request, connection, statement, responseBuilder, collection, request.getDBDecoder(),
                  parameters, options, sqlQuery, clientProjection, resultSetProcessor, isCollectionTable, explain);
      } catch (Exception e) {
          collection.getDB().processDatabaseException(e, connection, request.getNamespace());
          lastException = e;
          if (e instanceof SQLException) {
              SqlLogUtils.logSqlError((SQLException)e,logger);
              // Removing the failed statement from the connection cache makes the next identical
              // query prepare it again.
              if (useCache && (connection instanceof WrappedConnection))
                  ((WrappedConnection) connection).removePreparedStatementFromCache(sqlQuery);
          }
          responseBuilder.addError(e);
          logger.error("Unable to process query", e);
      } finally {
          // A cached statement stays open for reuse; only uncached ones are closed.
          if (!useCache) JdbcObjectClosers.closeWithoutException(statement);
          // If the environment cannot be switched back, the connection is marked so that it is
          // disposed of when returned rather than reused with the skip setting still on.
          if (request.isPartialQuery()){
              try {
                  InformixShardingUtils.setEnvironmentGridNodeSkip(connection, false, logger);
              } catch (Exception e) {
                  logger.debug("Unable to set the GRID_NODE_SKIP environment variable to off.  Closing connection.", e);
                  WrappedConnection.markForDisposalWhenReturned(connection);
              }
          }
          
          // The connection came from the collection, so it can only be returned when the
          // collection was resolved.
          if (collection != null)
              collection.getDB().returnConnection(connection);
      }
      responseBuilder.setCursor(request.getCursorId());
      return new ResponseWrapper(responseBuilder.get(), lastException);
  }
  
  /**
   * Converts the client's numberToReturn into a SQL fetch limit: 0 means the session default, a
   * negative number is made positive, the result is capped at the session maximum and one more row
   * is added; Integer.MIN_VALUE gives 0 with no extra row.
   */
  public static int getNumberToFetch(QueryRequest request) {
      int requestedToFetch = request.getNumberToReturn();
      // Integer.MIN_VALUE cannot be negated in an int, so it is mapped to 0 before the sign flip
      // below.
      if (requestedToFetch == Integer.MIN_VALUE) {
          requestedToFetch = 0;
      } else {
          if (requestedToFetch == 0) {
              requestedToFetch = request.getSession().getSessionOptions().getResponseDocumentsCountDefault();
          } else {
              // Example: numberToReturn -5 with a maximum of 100 becomes 5, then 6 after the
              // increment; numberToReturn 500 becomes 100, then 101.
              if (requestedToFetch < 0)
                  requestedToFetch *= -1;
              int maximumToFetch = request.getSession().getSessionOptions().getResponseDocumentsCountMaximum();
              if (requestedToFetch > maximumToFetch)
                  requestedToFetch = maximumToFetch;
          }
          requestedToFetch++; // Add one because last document fetched is used to determine if there are current records remaining in the cursor.
      }
      return requestedToFetch;
  }

  /**
   * Runs a join query built from "$collections"-style and condition fields by
   * IfxJoinQueryProcessor, with optional projection and sort, as SQL or as bson_explain, and
   * returns the response with any exception.
   */
  public static ResponseWrapper processJoinQuery(QueryRequest request, JdbcDBCollection collection) {
      InformixDB db = null;
      Exception lastException = null;
      Connection connection = null;
      PreparedStatement pstmt = null;
      ResultSet rs = null;
      SessionOptions options = request.getSession().getSessionOptions();
      boolean useCache = options.isQueryPreparedStatementCacheEnabled();
      ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
      boolean explain = false;
      String sql = null;
      try {
          db = InformixDB.ensureInformixDB(request.getDB());
          DBObject query = request.getQuery();
          // "$explain": true is handled as in processCollectionQuery and removed from the
          // request's own query document.
          if ( query.containsField("$explain") && query.get("$explain").toString().equals("true") )
          {
              explain = true;
              query.removeField("$explain");
              if ( query.containsField("query") )
                  query = (DBObject) query.get("query");
          }

          // The join spec itself may sit under "$query" or "query"; after this step query holds
          // only the join definition.
          if ( query.containsField("$query") )
              query = (DBObject) query.get("$query");
          else if ( query.containsField("query") )
              query = (DBObject) query.get("query");
          // Both the collections and condition fields are required; either missing gives a
          // NosqlException carrying the whole query.
          if ( !query.containsField(IfxJoinQueryProcessor.FIELD_COLLECTIONS) ||
               !query.containsField(IfxJoinQueryProcessor.FIELD_CONDITION)) {
              throw new NosqlException(MessageFormat.format(
                      "Invalid join query: {0}", query));
          }
          // Together with the check above, this means the join spec holds exactly those two keys.
          if ( query.keySet().size() > 2 )
              throw new NosqlException(MessageFormat.format(
                      "A join query cannot include other operators: {0}", query));
          
          // $hint is checked on the request's outer query, where query modifiers sit, not on the
          // unwrapped join spec.
          if ( request.getQuery().containsField("$hint" )) {
              throw new NosqlException("$hint is not supported on a join query.");
          }
          
          java.lang.Object joinCollections = query.get(IfxJoinQueryProcessor.FIELD_COLLECTIONS);
          if ( !(joinCollections instanceof DBObject )) {
              String classname = joinCollections == null ? null : joinCollections.getClass().getCanonicalName();
            throw new NosqlException(MessageFormat.format(
                    "Invalid {0} object in join query: {1}.  Must be an object.", IfxJoinQueryProcessor.FIELD_COLLECTIONS,
                    classname));
          }
          
          java.lang.Object joinCondition = query.get(IfxJoinQueryProcessor.FIELD_CONDITION);
          if ( !(joinCondition instanceof DBObject )) {
              String classname = joinCondition == null ? null : joinCondition.getClass().getCanonicalName();
            throw new NosqlException(MessageFormat.format(
                    "Invalid {0} object in join query: {1}.  Must be an object.", IfxJoinQueryProcessor.FIELD_CONDITION,
                    classname));
          }
          
          // An empty projection document is treated as no projection at all.
          DBObject fields = request.getFields();
          if ( fields != null && fields.toMap().isEmpty()) fields = null;
          DBObject sort = null;
          // "orderby" wins over "$orderby" when both are present, and a non-document value for
          // either is ignored.
          if ( request.getQuery().containsField("orderby") && (request.getQuery().get("orderby") instanceof DBObject )) {
              sort = (DBObject) request.getQuery().get("orderby");
          } else if ( request.getQuery().containsField("$orderby") && (request.getQuery().get("$orderby") instanceof DBObject )) {
              sort = (DBObject) request.getQuery().get("$orderby");
          }
          
          connection = db.getConnection();
          
          // The processor takes !explain like the single-collection processors, and its parameter
          // list is read after convertJoinSQLQuery has run.
          IfxJoinQueryProcessor processor = new IfxJoinQueryProcessor(db, (DBObject) joinCollections,
                  (DBObject) joinCondition, fields, sort, !explain, logger);
          // The same fetch limit as for single-collection queries applies, including the extra row
          // used to detect more results.
          sql = processor.convertJoinSQLQuery(getNumberToFetch(request), request.getNumberToSkip());
          SqlLogUtils.logSql(sql, logger);
          // In explain mode the join SQL is bound as the single parameter of EXPLAIN_SQL.
          if ( explain ) {
              SqlLogUtils.logSql(EXPLAIN_SQL, logger);
              pstmt = getPreparedStatement(connection, collection, EXPLAIN_SQL, options, false);
              List<Object> params = new ArrayList<Object>();
              params.add(sql);
              processPreparedStatement(request, connection, pstmt, responseBuilder, collection, request.getDBDecoder(),
                  params, options, EXPLAIN_SQL, null, new DefaultResultSetProcessor(request), true, explain);
          } else {

              // The grid-node-skip setting is turned on only for a non-explain partial query, but
              // the finally block resets it for any partial query.
              if (request.isPartialQuery()){
                  InformixShardingUtils.setEnvironmentGridNodeSkip(connection, true, logger);
              }

              // The statement cache key uses the collection's table name, which requires
              // collection to be an InformixDBCollection.
              pstmt = getStatement(options.isQueryPreparedStatementCacheEnabled(), connection, sql,
                      ((InformixDBCollection)collection).getTableName() );

              // Join rows are read as documents from column 1, so isCollectionTable is passed as
              // true.
              processPreparedStatement(
                      request, connection, pstmt, responseBuilder, collection, request.getDBDecoder(), 
                      processor.getParameters(), options, sql, null,
                      new DefaultResultSetProcessor(request), true, false
              );
          }
      } catch (Exception e) {
          db.processDatabaseException(e, connection);
          lastException = e;
          if (e instanceof SQLException) {
              SqlLogUtils.logSqlError((SQLException) e, logger);
          }
          responseBuilder.addError(e);
          logger.error("Unable to process join query", e);
      } finally {
          JdbcObjectClosers.closeWithoutException(rs);
          if (!useCache) JdbcObjectClosers.closeWithoutException(pstmt);
          // A failed reset marks the connection for disposal instead of returning it with the skip
          // setting on.
          if (request.isPartialQuery()){
              try {
                  InformixShardingUtils.setEnvironmentGridNodeSkip(connection, false, logger);
              } catch (Exception e) {
                  logger.debug("Unable to set the GRID_NODE_SKIP environment variable to off.  Closing connection.", e);
                  WrappedConnection.markForDisposalWhenReturned(connection);
              }
          }
          // db and connection stay null if the failure came before they were set, and then nothing
          // is returned.
          if (db != null && connection != null)
              db.returnConnection(connection);
      }
      responseBuilder.setCursor(request.getCursorId());
      return new ResponseWrapper(responseBuilder.get(), lastException);
  }

  /**
   * With caching off, the statement is prepared directly and the caller owns it; with caching on,
   * a failed lookup clears that connection's whole cache and tries once more, and a second failure
   * is thrown.
   */
  public static PreparedStatement getPreparedStatement(Connection conn, JdbcDBCollection collection, String sql,
          SessionOptions options, boolean reprepare)
          throws SQLException {
      if (!options.isQueryPreparedStatementCacheEnabled()) {
          return conn.prepareStatement(sql);
      }
      try {
          return InformixCollectionUtils.getPreparedStatementForQuery(conn, collection, sql, options, false);
      } catch (SQLException e) {
          WrappedConnection.clearPreparedStatementCache(conn);
          return InformixCollectionUtils.getPreparedStatementForQuery(conn, collection, sql, options, false);
      }
  }

  /**
   * Convenience form that asks for no generated keys.
   */
  private static PreparedStatement getStatement(boolean useCache, Connection con, String sqlStatement,
          String tableName) throws SQLException {
      return getStatement(useCache, con, sqlStatement, tableName, Statement.NO_GENERATED_KEYS);
  }

  /**
   * Gets a statement through InformixCollectionUtils, cached or not according to useCache, keyed
   * by tableName and the SQL text.
   */
  private static PreparedStatement getStatement(boolean useCache, Connection con, String sqlStatement,
          String tableName, int autoGeneratedKeys) throws SQLException {
      // On failure clear the statement cache and prepare once more
      try {
          return InformixCollectionUtils.getPreparedStatement(con, tableName, sqlStatement, useCache, false,
                  autoGeneratedKeys);
      } catch (SQLException e) {
          WrappedConnection.clearPreparedStatementCache(con);
          return InformixCollectionUtils.getPreparedStatement(con, tableName, sqlStatement, useCache, false,
                  autoGeneratedKeys);
      }
  }

  /**
   * Fills in the prepared statement parameter at the given index.
   */
  public static int processParametersForPreparedStatement(PreparedStatement pstmt, Object parameter, int i, Logger logger)
              throws SQLException {
      // Wraps the single value in a one-element list; the return value is the next free index, so
      // binding one value at index 1 returns 2.
      return processParametersForPreparedStatement( pstmt, Arrays.asList(parameter), i, logger );
  }
  
  /**
   * Starts binding at index 1.
   */
  public static int processParametersForPreparedStatement(PreparedStatement pstmt, List<Object> parameters,
          Logger logger)
                  throws SQLException {
      return processParametersForPreparedStatement(pstmt, parameters, 1, logger);
  }

  /**
   * When true, java.util.Date parameters are bound as Timestamps truncated to the column
   * precision.
   */
  static boolean enableDateConversion = true;

  /**
   * Binds each value with setObject from index i on and returns the next unused index; with three
   * parameters starting at 1 it binds 1, 2, 3 and returns 4, which lets callers chain several
   * parameter lists into one statement.
   */
  public static int processParametersForPreparedStatement(PreparedStatement pstmt, List<Object> parameters, int i,
          Logger logger)
                  throws SQLException {
      // The trace check is read once so that the values are serialized only when tracing is on.
      boolean trace = logger.isTraceEnabled();
      for (Object parameter : parameters) {
          if (trace)
              logger.trace("PreparedStatement host variable [{}]: {}", i, JSONSerializers.getInformix().serialize(parameter));
          // Any failure while converting leaves the original Date as the value, because parameter
          // is reassigned only after the conversion has finished.
          if (parameter instanceof java.util.Date && enableDateConversion) {
              try {
                  java.util.Date date = (java.util.Date) parameter;
                  Timestamp timestamp = new Timestamp(date.getTime());
                  setTimestampPrecision(pstmt, i, timestamp);
                  parameter = timestamp;
              } catch (Exception e) {
              }
          }
          pstmt.setObject(i++, parameter);
      }
      return i;
  }

  /**
   * Truncates the timestamp in place to the precision of the target parameter's type, so a value
   * sent to DATE or a coarse DATETIME is cut off instead of being left to the driver; any
   * SQLException from the metadata calls leaves the timestamp unchanged.
   */
  public static void setTimestampPrecision(PreparedStatement pstmt, int parameterIndex, Timestamp timestamp) {
      try {
          ParameterMetaData pmd = pstmt.getParameterMetaData();
          // The type name comes from the statement's parameter metadata, so this needs a statement
          // whose driver can describe its parameters.
          String parameterType = pmd.getParameterTypeName(parameterIndex);
          byte endCode;
          // A DATE parameter is treated like a DATETIME ending at day, which is case 4 below.
          if (parameterType.toLowerCase().equals("date")) {
              endCode = 0x04;
          } else {
              DateTimeTimeSeriesFieldDefinition dtf = DateTimeTimeSeriesFieldDefinition
                      .parseFieldDefinition(parameterType);
              endCode = dtf.getEndCode();
          }

          // Nanoseconds are adjusted in a local variable and written back once at the end; an end
          // code not listed below keeps them unchanged.
          int nanos = timestamp.getNanos();
          switch (endCode) {
              // The Date field setters used by these cases act in the JVM's default time zone, so
              // truncation to year, month, day or hour follows local time.
              case 0: // year
                  nanos = 0;
                  timestamp.setSeconds(0);
                  timestamp.setMinutes(0);
                  timestamp.setHours(0);
                  timestamp.setDate(1);
                  timestamp.setMonth(0);
                  break;
              case 2: // month
                  nanos = 0;
                  timestamp.setSeconds(0);
                  timestamp.setMinutes(0);
                  timestamp.setHours(0);
                  timestamp.setDate(1);
                  break;
              case 4: // day
                  nanos = 0;
                  timestamp.setSeconds(0);
                  timestamp.setMinutes(0);
                  timestamp.setHours(0);
                  break;
              case 6: // hour
                  nanos = 0;
                  timestamp.setSeconds(0);
                  timestamp.setMinutes(0);
                  break;
              case 8: // minute
                  nanos = 0;
                  timestamp.setSeconds(0);
                  break;
              case 10: // seconds
                  nanos = 0;
                  break;
              case 11: // 0.1 sec fraction
                  // Example: 123456789 nanos keep only whole tenths of a second, 123456789 −
                  // 23456789 = 100000000.
                  nanos -= nanos % 100000000;
                  break;
              case 12: // 0.01 sec fraction
                  nanos -= nanos % 10000000;
                  break;
              case 13: // 0.001 sec fraction
                  // Example: 123456789 nanos become 123000000, which keeps only whole
                  // milliseconds.
                  nanos -= nanos % 1000000;
                  break;
              case 14: // 0.0001 sec fraction
                  nanos -= nanos % 100000;
                  break;
              case 15: // 0.00001 sec fraction
                  nanos -= nanos % 10000;
                  break;
          }
          // The nanos are applied last, after the other fields have been cleared.
          timestamp.setNanos(nanos);
      } catch (SQLException e) {
      }
  }

  /**
   * Default IResultSetProcessor: it keeps rows that pass every post-query filter until the
   * document count or byte size limit is reached, then registers or advances a QueryResultCursor
   * so later requests can continue, and drops the cursor once no rows remain.
   */
  public final static class DefaultResultSetProcessor implements IResultSetProcessor {
      /**
       * Both defaults are parsed from the listener property defaults; a value that does not parse
       * falls back to the literal in each getter.
       */
      private static final int DEFAULT_MAXIMUM_RESPONSE_DOCUMENTS = getDefaultMaximumResponseDocuments();
      private static final int DEFAULT_MAXIMUM_RESPONSE_SIZE = getDefaultMaximumResponseSize();

      final QueryRequest request;
      final List<IPostQueryFilterAction> postQueryActions;

      private static final int getDefaultMaximumResponseDocuments() {
          try {
              return Integer.parseInt(ListenerProperty.RESPONSE_DOCUMENTS_COUNT_MAXIMUM.defaultValue());
          } catch (Exception e) {
              return 100;
          }
      }

      private static final int getDefaultMaximumResponseSize() {
          try {
              return Integer.parseInt(ListenerProperty.RESPONSE_DOCUMENTS_SIZE_MAXIMUM.defaultValue());
          } catch (Exception e) {
              return 1048576;
          }
      }

      /**
       * These initial values are replaced in every constructor, by the session's size maximum and
       * by the count worked out from requestedToReturn.
       */
      int maximumDocuments = DEFAULT_MAXIMUM_RESPONSE_DOCUMENTS;
      int maximumSize = DEFAULT_MAXIMUM_RESPONSE_SIZE;
      /**
       * Running total of the encoded bytes of the kept documents, compared against maximumSize in
       * shouldProcess.
       */
      int sizeOfObjects = 0;
      /**
       * hasUnprocessedRows records that the batch filled before the result set ended; closeCursor
       * records a negative request count, which asks for a single batch.
       */
      boolean hasUnprocessedRows = false;
      boolean closeCursor = false;
      boolean continueProcessing = true;

      /**
       * Kept documents in arrival order; getResults hands out this same list, not a copy.
       */
      final List<DBObject> objects = new ArrayList<DBObject>();

      /**
       * No post-query filters, and the limit comes from the request's numberToReturn.
       */
      public DefaultResultSetProcessor(QueryRequest request) {
          this(request, Collections.<IPostQueryFilterAction> emptyList());
      }

      /**
       * Lets a caller set the count limit apart from the request.
       */
      public DefaultResultSetProcessor(QueryRequest request, int requestedToReturn) {
          this(request, requestedToReturn, Collections.<IPostQueryFilterAction> emptyList());
      }

      /**
       * Takes the limit from the request's numberToReturn.
       */
      public DefaultResultSetProcessor(QueryRequest request, List<IPostQueryFilterAction> postQueryActions) {
          this(request, request.getNumberToReturn(), postQueryActions);
      }

      /**
       * Works out maximumDocuments: 0 gives the session default, a negative count sets closeCursor
       * and is negated, and the result is capped at the session maximum; for example -3 with a
       * maximum of 100 gives 3 documents and closeCursor true.
       */
      public DefaultResultSetProcessor(QueryRequest request, int requestedToReturn,
              List<IPostQueryFilterAction> postQueryActions) {
          this.request = request;
          this.postQueryActions = postQueryActions;
          this.maximumSize = request.getSession().getSessionOptions().getResponseDocumentsSizeMaximum();
          if (requestedToReturn==0) {
              this.maximumDocuments = request.getSession().getSessionOptions().getResponseDocumentsCountDefault();
          } else {
              if (requestedToReturn < 0) {
                  this.closeCursor = true;
                  requestedToReturn *= -1;
              }
              int maximumToReturn = request.getSession().getSessionOptions().getResponseDocumentsCountMaximum();
              if (requestedToReturn > maximumToReturn)
                  this.maximumDocuments = maximumToReturn;
              else
                  this.maximumDocuments = requestedToReturn;
          }
      }

      public int getMaximumDocuments() {
          return maximumDocuments;
      }
      
      /**
       * Changing the limit after construction affects only shouldProcess calls made from then on.
       */
      public void setMaximumDocuments(int maximumDocuments) {
          this.maximumDocuments = maximumDocuments;
      }

      /**
       * Callers read results after afterProcessing; the list may still be mutated by later process
       * calls.
       */
      public List<DBObject> getResults() {
          return objects;
      }

      @Override
      public void beforeProcessing() {
      }

      @Override
      public boolean shouldProcess(IfxDBObject dbObject) {
          if ( objects.size()<maximumDocuments  &&  sizeOfObjects<=maximumSize )
              return true;
          // Buffers full.. create cursor
          continueProcessing = false;
          hasUnprocessedRows = true;
          Session session = request.getSession();
          // Cursor id 0 means a first query, so a new cursor is created and its id stored on the
          // request; otherwise the request is continuing an existing cursor.
          if (request.getCursorId() == 0) {
              QueryResultCursor cursor = new QueryResultCursor(session.nextCursorId(), request, maximumDocuments);
              session.addCursor(cursor);
              // The cursor moves past only the rows kept in this batch; the row that triggered the
              // stop is not counted and will be fetched again later.
              cursor.advance(objects.size()); // portion of rows already fetched
              request.setCursorId(cursor.getCursorId());
          } else {
              QueryResultCursor cursor = session.getCursor(request.getCursorId());
              cursor.advance(objects.size()); // portion of rows already fetched
          }
          return false;
      }

      @Override
      public boolean continueProcessing(IfxDBObject dbObject) {
          return continueProcessing;
      }

      @Override
      public void process(IfxDBObject ifxDbObj) {
          boolean isValidDoc = true;
          if (postQueryActions != null) {
              for (IPostQueryFilterAction action : postQueryActions) {
                  if (!action.isMatchingDocument(ifxDbObj)) {
                      isValidDoc = false;
                      break;
                  }
              }
          }
              
          if (isValidDoc) {
              objects.add(ifxDbObj);
              // The size uses the document's encoded bytes as read from the database, not its JSON
              // form.
              sizeOfObjects += ifxDbObj.getBytes().length;      
          }
      }

      @Override
      public void afterProcessing() {
          if ((hasUnprocessedRows == false || closeCursor) && request.getCursorId() > 0) {
              Session session = request.getSession();
              session.removeCursor(request.getCursorId());
              session.getResponseBuilder().setCursor(0);
          }
          if ( logger.isTraceEnabled()) {
              logger.trace(MessageFormat.format("Query results: {0}", objects));
          }
      }
  }

  /**
   * Reads each row's column 1 as a stored document and feeds it through shouldProcess, process and
   * continueProcessing in that order; afterProcessing runs only when the loop finishes without an
   * exception.
   */
  public static void processCollectionResultSet(QueryRequest request, ResultSet rs,
          IResultSetProcessor resultSetProcessor) throws SQLException {
      IfxDBObject doc;
      resultSetProcessor.beforeProcessing();
      while (rs.next()) {
          doc = IfxDBObject.ensureIfxDBObject(rs.getObject(1));
          if ( resultSetProcessor.shouldProcess( doc ) )
              resultSetProcessor.process(doc);
          if ( !resultSetProcessor.continueProcessing(doc) )
              break;
      }
      resultSetProcessor.afterProcessing();
  }
  
  /**
   * Same read loop as processCollectionResultSet, but each row's columns are assembled into a
   * document by convertCurrentResultSetRowToDocument.
   */
  public static void processRelationalResultSet(QueryRequest request, ResultSet rs,
          IResultSetProcessor resultSetProcessor) throws SQLException {
      IfxDBObject ifxDbObj;
      ResultSetMetaData rsmd = rs.getMetaData();
      resultSetProcessor.beforeProcessing();
      while (rs.next()) {
          ifxDbObj = convertCurrentResultSetRowToDocument(rs, rsmd);
          if ( resultSetProcessor.shouldProcess( ifxDbObj ) )
              resultSetProcessor.process(ifxDbObj);
          if ( !resultSetProcessor.continueProcessing(ifxDbObj) )
              break;
      }
      resultSetProcessor.afterProcessing();
  }

  /**
   * Binds the parameters, runs the query and feeds the rows to the processor, retrying at most
   * once with a freshly prepared statement when the exception processor says to re-prepare;
   * default-processor results are copied into the response, with clientProjection applied first
   * when given.
   */
  @SuppressWarnings("unused")
  public static void processPreparedStatement(
          QueryRequest request, 
          Connection conn, 
          PreparedStatement pstmt, 
          ResponseBuilder responseBuilder, 
          JdbcDBCollection collection,
          DBDecoder decoder, 
          List<Object> parameters, 
          SessionOptions options, 
          String sqlQuery, 
          DBObject clientProjection,
          IResultSetProcessor resultSetProcessor,
          boolean isCollectionTable,
          boolean explain
          ) throws Exception {
      ResultSet rs = null;
      int attempts = 0;
      while ( true ) {
        attempts++;
        try {
            // Parameters are bound again on each attempt because a retry may bring a different
            // statement object.
            processParametersForPreparedStatement(pstmt, parameters, logger);
            rs = pstmt.executeQuery();
            // Document tables and explain output are read from column 1; relational results are
            // built from all columns.
            if ( isCollectionTable || explain )
                processCollectionResultSet(request, rs, resultSetProcessor);
            else
                processRelationalResultSet(request, rs, resultSetProcessor);
            // Only DefaultResultSetProcessor results are copied here; other processors deliver
            // their rows themselves.
            if ( resultSetProcessor instanceof InformixDMLUtils.DefaultResultSetProcessor ) {
                List<DBObject> results = ((InformixDMLUtils.DefaultResultSetProcessor)resultSetProcessor).getResults();
                for (DBObject o : results ) {
                    if ( clientProjection != null )
                        o = DBObjectProjectionUtils.processProjection( o, clientProjection);
                    responseBuilder.addObject(o);
                }
            }
            break;  // success
        } catch (Exception e) {
            collection.getDB().processDatabaseException(e, conn, request.getNamespace());
            // The exception is rethrown when the collection must be removed from the cache or the
            // attempts are used up; only an error marked for re-prepare leads to the second
            // attempt.
            if (collection.getDB().getDBExceptionProcessor()
                    .shouldRemoveCollectionFromCache(e) || attempts >= MAX_STATEMENT_ATTEMPTS ) {
                throw e;
            } else if (collection.getDB().getDBExceptionProcessor().shouldReprepare(e)) {
                // The replacement statement is fetched with the reprepare flag set, using the same
                // SQL and parameters.
                pstmt = InformixCollectionUtils.getPreparedStatementForQuery(conn, collection, sqlQuery, options, true);
            } else {
                throw e;
            }
        } finally {
            // The result set is closed after every attempt, success or failure, before any retry
            // runs.
            JdbcObjectClosers.closeWithoutException(rs);
        }
      }
  }

  /**
   * Deletes matching rows from a relational table and returns the affected row count; errors are
   * returned inside the ResponseWrapper instead of being thrown.
   */
  public static ResponseWrapper processRelationalDelete(DBObject query, JdbcDBCollection collection,
          SessionOptions options) {
      // The builder is created from the DB's address here, rather than taken from the session.
      ResponseBuilder responseBuilder = new ResponseBuilder(collection.getDB().getSession().getAddress());
      boolean useCache = options.isQueryPreparedStatementCacheEnabled();
      Connection connection = null;
      PreparedStatement pstmt = null;

      try {
          IfxRelationalQueryProcessor processor = new IfxRelationalQueryProcessor();
          responseBuilder.setFlags(8);
          StringBuilder sb = new StringBuilder();
          sb.append("DELETE FROM ");
          sb.append(collection.getTableName());
          sb.append(processor.convertDBObjectToWhereClause(query));
          String sql = sb.toString();
          logger.debug(sql);
          connection = collection.getDB().getConnection();
          pstmt = getStatement(useCache, connection, sql, collection.getTableName());
          processParametersForPreparedStatement(pstmt, processor.getParameterArguments(), logger);
          int rowsAffected = pstmt.executeUpdate();
          // rowsAffected is the driver's update count for the DELETE.
          return new ResponseWrapper(responseBuilder.get(), rowsAffected);
      } catch (Exception e) {
          collection.getDB().processDatabaseException(e, connection);
          if (e instanceof SQLException) {
              SqlLogUtils.logSqlError((SQLException) e, logger);
          }
          responseBuilder.addError(e);
          logger.error("Unable to process query", e);
          return new ResponseWrapper(responseBuilder.get(), e);
      } finally {
          // A cached statement is left in the connection cache; the connection goes back whenever
          // one was obtained.
          if (!useCache)
              JdbcObjectClosers.closeWithoutException(pstmt);
          if (connection != null)
              collection.getDB().returnConnection(connection);
      }
  }

  /**
   * Runs UPDATE table SET ... WHERE ... on a relational table and, when nothing matched and upsert
   * is set, inserts one row built from the update and the query; it returns the modified count and
   * any upsert information.
   */
  public static ResponseWrapper processRelationalUpdate(UpdateRequest request) {
      boolean useCache = request.getSession().getSessionOptions().isQueryPreparedStatementCacheEnabled();
      IfxRelationalQueryProcessor queryProcessor = new IfxRelationalQueryProcessor();
      IfxUpdateProcessor updateProcessor = new IfxUpdateProcessor();
      ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
      JdbcDBCollection dbCollection = null;
      Connection connection = null;
      PreparedStatement pstmt = null;
      String sql = null;
      int rowsModified = 0;
      try {
          dbCollection = (JdbcDBCollection) request.getDBNamespace();
          connection = dbCollection.getDB().getConnection();
          StringBuilder sb = new StringBuilder();
          sb.append("UPDATE ");
          sb.append(dbCollection.getTableName());
          // The SET clause comes first in the text, so its parameters must be bound before those
          // of the WHERE clause.
          sb.append(updateProcessor.processRelationalUpdate(request.getObject()));
          sb.append(queryProcessor.convertDBObjectToWhereClause(request.getQuery()));
          sql = sb.toString();
          logger.debug(sql);
          pstmt = getStatement(useCache, connection, sql, dbCollection.getTableName());
          // Example: two SET values are bound at 1 and 2, i becomes 3, and the WHERE values start
          // at index 3.
          int i = processParametersForPreparedStatement(pstmt, updateProcessor.getParameterArguments(), logger);
          processParametersForPreparedStatement(pstmt, queryProcessor.getParameterArguments(), i++, logger);
          rowsModified = pstmt.executeUpdate();
          DBObject upsertObject = null;
          // An upsert happens only when the UPDATE touched no rows and the update document is not
          // empty.
          if ( rowsModified==0 && request.isUpsert()) {
              logger.debug("Performing relational upsert.");
              DBObject updateObj = request.getObject();
              Map<String,Object> updateObjMap = updateObj.toMap();
              if ( !updateObjMap.isEmpty() ) {
                  DBObject insObj;
                  // A whole-document replacement is inserted as given; an operator update is
                  // applied to the query's plain fields, so {qty: 5} with {$set: {name: "a"}}
                  // inserts {qty: 5, name: "a"}.
                  if ( IfxUpdateProcessor.isWholeDocumentUpdate(updateObjMap)) {
                      insObj = updateObj;
                  } else {
                      DBObject base = IfxUpdateProcessor.removeOperators(request.getQuery());
                      insObj = IfxUpdateProcessor.processUpdateOnDBObject(base, updateObj, true, true);
                  }
                  List<DBObject> insList = new ArrayList<DBObject>();
                  insList.add( insObj );
                  // The insert runs on the same connection, outside any statement cache of this
                  // method.
                  doRelationalInsert(connection, dbCollection.getTableName(), 
                          insList, request.getSession().getSessionOptions());
                    // The upsert entry reports index 0 and the inserted document's _id.
                    upsertObject = new BasicDBObject("index",
                            Integer.valueOf(0)).append("_id", insObj.get("_id"));
              }
          }
          return new UpdateResponseWrapper(responseBuilder.get(), rowsModified, upsertObject );
      } catch (SQLException e) {
          ((JdbcDB) request.getDB()).processDatabaseException(e, connection);
          if (e instanceof SQLException) {
              SqlLogUtils.logSqlError(e, logger);
              if (useCache && connection instanceof WrappedConnection)
                  ((WrappedConnection) connection).removePreparedStatementFromCache(sql);
          }
          responseBuilder.addError(e);
          logger.error("Unable to process query", e);
          return new UpdateResponseWrapper(responseBuilder.get(), e);
      } finally {
          // The connection is returned in every case, including after a failed update.
          if (!useCache)
              JdbcObjectClosers.closeWithoutException(pstmt);
          dbCollection.getDB().returnConnection(connection);
      }
  }

  /**
   * Atomically finds one document, optionally ordered, and removes it or applies an update,
   * inserting one when upsert is set and nothing matched; it returns {ok, lastErrorObject, value}
   * where value is the old or new document after the field projection.
   */
  public static ResponseWrapper processCollectionFindAndModify( 
          Session session, 
          InformixDBCollection collection,
          DBObject query, 
          DBObject fields, 
          DBObject sort, 
          DBObject update, 
          boolean remove, 
          boolean upsert,
          boolean returnNew ) {
      Connection connection = null;
      PreparedStatement pstmt = null; 
      PreparedStatement pstmt2 = null;
      Statement stmt = null;
      ResultSet rs = null;
      InformixDB db = (InformixDB)collection.getDB();
      // Inside a user transaction the work is wrapped in a savepoint; otherwise, if the database
      // supports transactions, this method runs its own transaction and restores autocommit and
      // isolation in finally.
      boolean userTxInProgress = db.isInTransaction();
      SessionOptions options = session.getSessionOptions();
      boolean useCache = options.isQueryPreparedStatementCacheEnabled();
      // The collection query processor builds only the WHERE and ORDER BY clauses here; the rest
      // of the SQL is written out by hand below.
      AbstractIfxCollectionQueryProcessor processor = 
          IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(collection, useCache);
      String savepoint = null;
      String sql = null;
      if ( logger.isDebugEnabled() )
          logger.debug("Processing findAndModify. Query object: {}. Update object: {}. Remove: {}.", 
                  JSONSerializers.getInformix().serialize(query),
                  JSONSerializers.getInformix().serialize(update), 
                  Boolean.valueOf(remove) 
         );
      try {
          connection = collection.getConnection();
          if ( userTxInProgress ) {
              // The savepoint name comes from the internal clock, so calls in the same transaction
              // get different names.
              savepoint = "sp"+InternalClock.current().toConciseString();
              sql = "SAVEPOINT "+savepoint;
              SqlLogUtils.logSql(sql, logger);
              stmt = connection.createStatement();
              stmt.execute(sql);
          }
          else if ( db.supportsTransactions() ) {
              // Repeatable read keeps the selected row stable between reading it and writing it
              // back.
              logger.debug("Setting transaction isolation to TRANSACTION_REPEATABLE_READ");
              connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
              logger.debug("Setting autoCommit to false");
              connection.setAutoCommit(false);
          }
          
          // get the document, UDT and modCount
          StringBuilder sqlBuilder = new StringBuilder();
          // Without a sort, one FOR UPDATE select both finds and locks the row.
          if ( sort == null ) 
          {
              sqlBuilder.append("SELECT FIRST 1 id, modCount, data FROM ");
              sqlBuilder.append(collection.getTableName());
              sqlBuilder.append(processor.convertDBObjectToWhereClause(query));
              sqlBuilder.append(" FOR UPDATE");
              sql = sqlBuilder.toString();
              SqlLogUtils.logSql(sql, logger);
              // An updatable, forward-only cursor lets updateRow and deleteRow change the row in
              // place.
              pstmt = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
                      ResultSet.CONCUR_UPDATABLE, ResultSet.CLOSE_CURSORS_AT_COMMIT);
              processParametersForPreparedStatement(pstmt, processor.getParameterArguments(), logger);
              rs = pstmt.executeQuery();
          } 
          else 
          {
              // With a sort, a plain read first finds the id of the first row in sort order, and
              // then that row alone is selected FOR UPDATE.
              sqlBuilder.append("SELECT FIRST 1 id FROM ");
              sqlBuilder.append(collection.getTableName());
              sqlBuilder.append(processor.convertDBObjectToWhereClause(query));
              sqlBuilder.append(processor.convertDBObjectToOrderByClause(sort));
              sql = sqlBuilder.toString();
              SqlLogUtils.logSql(sql, logger);
              pstmt2 = connection.prepareStatement(sql); 
              processParametersForPreparedStatement(pstmt2, processor.getParameterArguments(), logger);
              rs = pstmt2.executeQuery();
              if ( rs.next() ) {
                  sqlBuilder = new StringBuilder("SELECT id, modCount, data FROM ");
                  sqlBuilder.append(collection.getTableName());
                  sqlBuilder.append(" WHERE id = ? ");
                  sqlBuilder.append(" FOR UPDATE");
                  sql = sqlBuilder.toString();
                  SqlLogUtils.logSql(sql, logger);
                  pstmt = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_UPDATABLE, ResultSet.CLOSE_CURSORS_AT_COMMIT);
                  // The id from the first query is bound as the only parameter, and the first
                  // result set is closed before the locking query runs.
                  processParametersForPreparedStatement(pstmt, rs.getString(1), 1, logger);
                  JdbcObjectClosers.closeWithoutException(rs);
                  rs = pstmt.executeQuery();
              }
          }
          
          int nModified = 0;
          DBObject returnDoc = null;
          while ( rs.next() ) {
              // modCount is column 2 and the document column 3, matching the SELECT list id,
              // modCount, data.
              Long modCount = Long.valueOf(rs.getLong(2));
              IfxDBObject originalDoc = IfxDBObject.ensureIfxDBObject(rs.getObject(3));
              originalDoc.setCollection(collection);
              if ( !returnNew ) {
                  // keep a copy of the original document
                  returnDoc = new IfxDBObject( originalDoc.getBytes(), collection, true );
              }
              if ( remove ) {
                  // Delete the row using the updatable result set
                  rs.deleteRow();
                  nModified++;
              } else {
                  DBObject updatedDoc;
                  if ( logger.isDebugEnabled() ) {
                      StringBuilder sb = new StringBuilder("updated document: pre-image= ");
                      sb.append( JSONSerializers.getInformix().serialize(originalDoc) );
                      // The update is applied in memory to the fetched document; the query is
                      // passed along as well, and the debug branch only adds logging of the two
                      // images.
                      updatedDoc = IfxUpdateProcessor.processUpdateOnDBObject(originalDoc, update, upsert, false, query);
                      sb.append(" post-image= ").append( JSONSerializers.getInformix().serialize(updatedDoc) );
                      logger.debug(sb.toString());
                  } else
                      updatedDoc = IfxUpdateProcessor.processUpdateOnDBObject(originalDoc, update, upsert, false, query);
                  
                  if ( returnNew ) {
                      returnDoc = updatedDoc;
                  }
                  // modCount goes up by one on every in-place update, and the row is written back
                  // with the new document.
                  rs.updateLong(2, modCount.longValue()+1);
                  rs.updateObject(3, IfxDBObject.ensureIfxDBObject(updatedDoc));
                  rs.updateRow();
                  nModified++;
              }
          }
          JdbcObjectClosers.closeWithoutException(rs);

          Object upsertId = null;
          int nUpserted = 0;
          // The upsert runs only for an update, never for a remove, and only when no row was
          // changed.
          if ( !remove && nModified == 0 && upsert ) {
              logger.debug("performing upsert");
              Map<String,Object> updateObjMap = update.toMap();
              if ( updateObjMap.isEmpty() ) {
                  // nothing to insert.
              }
              else {
                  DBObject insObj;
                  // A whole-document update is inserted as given; an operator update is applied to
                  // the query's plain fields, as in processRelationalUpdate.
                  if ( IfxUpdateProcessor.isWholeDocumentUpdate(updateObjMap)) {
                      insObj = update;
                  } else {
                      DBObject base = IfxUpdateProcessor.removeOperators(query);
                      insObj = IfxUpdateProcessor.processUpdateOnDBObject(base, update, true, true);
                  }
                  // Each inserted document gets a new ObjectId when it has no _id, so upserted can
                  // report it.
                  if ( !insObj.containsField("_id") ) {
                      insObj.put("_id", new ObjectId());
                  }
                  upsertId = insObj.get("_id");
                  if ( returnNew ) {
                      returnDoc = insObj;
                  }
                  // The new document is written with modCount 0 through doInsert on this same
                  // connection and transaction.
                  doInsert( session, connection, collection, insObj, 0L, session.getSessionOptions());
                  nModified++;
                  nUpserted++;
              }
          }
          
          // Commit happens only when this method opened the transaction; inside a user transaction
          // the savepoint stays open.
          if ( !userTxInProgress && db.supportsTransactions()) {
              logger.debug("Committing transaction");
              connection.commit();
          }
          
          // Apply the projection to the returned document
          returnDoc = DBObjectProjectionUtils.processProjection(returnDoc, fields);
          
          // Response shape: {ok: 1.0, lastErrorObject: {updatedExisting, upserted?, n,
          // connectionId, ok}, value}; for a remove, updatedExisting and upserted are left out.
          BasicDBObject ret = new BasicDBObject();
          ret.append("ok", 1.0);
          BasicDBObject lastErrObj = new BasicDBObject();
          if ( !remove ) {
              lastErrObj.append("updatedExisting", (nUpserted == 0));
              if ( nUpserted > 0 )
              {
                  lastErrObj.append( "upserted", upsertId );
              }
          }
          lastErrObj.append( "n", nModified );
          lastErrObj.append("connectionId", session.getId() );
          lastErrObj.append("ok", 1.0 );
          ret.append("lastErrorObject", lastErrObj);
          ret.append("value", returnDoc );
          session.getResponseBuilder().addObject(ret);
          return new ResponseWrapper(session.getResponseBuilder().get());
      } catch (Exception e) {
          // Roll back transaction on failure
          if ( userTxInProgress ) {
              try {
                  // Only the work since the savepoint is undone, so the user's earlier statements
                  // in the transaction remain.
                  sql = "ROLLBACK TO SAVEPOINT "+savepoint;
                  SqlLogUtils.logSql(sql, logger);
                  stmt.execute(sql);
              } catch (SQLException sqle) { 
                  logger.debug("Unable to roll back to savepoint", sqle);
              }
          } else if ( db.supportsTransactions() ) {
              try {
                  logger.debug("Rolling back transaction");
                  // A full rollback applies only when this method turned off autocommit.
                  connection.rollback();
              } catch (SQLException sqle) { 
                  logger.debug("Unable to roll back transaction", e);
              }
          }
          db.processDatabaseException(e, connection);
          session.getResponseBuilder().addError(e);
          String message;
          if (e instanceof SQLException) {
              // The last SQL text run is dropped from the statement cache.
              if (useCache && (connection instanceof WrappedConnection))
                  ((WrappedConnection) connection).removePreparedStatementFromCache(sql);
              // The {0,number,#} pattern prints the error code without grouping separators.
              message = MessageFormat.format("Unable to process findAndModify: {0,number,#} {1}", 
                      Integer.valueOf(((SQLException)e).getErrorCode()),
                      e.getMessage());
          } else
              message = "Unable to process update on findAndModify";
          logger.error(message, e);
          return new ResponseWrapper(session.getResponseBuilder().get(), e);
      } finally {
          JdbcObjectClosers.closeWithoutException(pstmt);
          JdbcObjectClosers.closeWithoutException(pstmt2);
          JdbcObjectClosers.closeWithoutException(stmt);
          // Autocommit and the session's default isolation are restored only when this method
          // changed them.
          if ( !userTxInProgress && db.supportsTransactions() ) {
              try {
                  logger.debug("Setting autoCommit to true");
                  connection.setAutoCommit(true);
                  int defaultIsolationLevel = session.getSessionOptions().getJdbcTransactionIsolationDefault();
                  if ( logger.isDebugEnabled() )
                      logger.debug(
                          MessageFormat.format("Setting transaction isolation to default value {0}", 
                              BaseOptions.getJdbcTransactionIsolationName( defaultIsolationLevel )));
                  connection.setTransactionIsolation(defaultIsolationLevel);
              } catch (SQLException e) { }
          }
          
          collection.getDB().returnConnection(connection);
      }
  }
  
  /**
   * Inserts a document into the collection.
   */
  public static void doInsert(Session session, Connection connection, JdbcDBCollection collection, DBObject insertObject, long modCount, SessionOptions options) throws SQLException {
        // Writes one document with its computed id and the given modCount, retrying once for two
        // driver error codes: after -267 the insert statement is prepared again, and after -208
        // the connection's statement cache is cleared first; any other error is thrown.
        if (logger.isDebugEnabled())
            logger.debug("Inserting: {}",
                    JSONSerializers.getInformix().serialize(insertObject));
        // The statement comes from the collection insert cache; its three parameters are id,
        // document and modCount.
        PreparedStatement pstmt = InformixCollectionUtils.getPreparedStatementForInsertToCollection(connection,
                collection, options, false);
        boolean inserted = false;
        int attempts = 0;
        while (!inserted && attempts < MAX_STATEMENT_ATTEMPTS) {
            attempts++;
            try {
                // Validation and id computation repeat on each attempt, so a document that fails
                // validation ends the loop with that exception.
                IfxInsertProcessor.validateDocumentForInsert(insertObject);
                // The row id is computed by the session's configured document id algorithm from
                // the document itself.
                String  id = options.getDocumentIdAlgorithm().calculateId( insertObject );
                pstmt.setString(1, id);
                pstmt.setObject(2, IfxDBObject.ensureIfxDBObject(insertObject));
                pstmt.setLong(3, modCount);
                // In batch mode a one-row batch is queued and run at once, so each call still
                // writes exactly one row.
                if (options.isInsertBatchEnabled()) {
                    pstmt.addBatch();
                    pstmt.executeBatch();
                } else {
                    pstmt.executeUpdate();
                }
                inserted = true;
            } catch (SQLException e) {
                SqlLogUtils.logSqlError(e, logger);
                collection.getDB().processDatabaseException(e, connection);
                // The attempt limit is checked first, so the second failure is thrown whatever its
                // error code.
                if (attempts >= MAX_STATEMENT_ATTEMPTS) {
                    throw e;
                } else if (e.getErrorCode() == -267) {
                    pstmt = InformixCollectionUtils.getPreparedStatementForInsertToCollection(
                            connection, collection, options, true);
                } else if (e.getErrorCode() == -208) {
                  WrappedConnection.clearPreparedStatementCache(connection);
                  pstmt = InformixCollectionUtils.getPreparedStatementForInsertToCollection(
                          connection, collection, options, true);
                } else {
                    throw e;
                }
            }
        }
  }
  
  
  /**
   * Relational form of findAndModify: it locks the first matching row, removes it or writes back
   * the columns that the updated document provides, and can insert via doRelationalInsert on
   * upsert; the transaction and savepoint handling match processCollectionFindAndModify.
   */
  public static ResponseWrapper processRelationalFindAndModify( 
          Session session, 
          InformixDBCollection collection,
          DBObject query, 
          DBObject fields, 
          DBObject sort, 
          DBObject update, 
          boolean remove, 
          boolean upsert,
          boolean returnNew ) {
      Connection connection = null;
      PreparedStatement pstmt = null; 
      PreparedStatement pstmt2 = null;
      Statement stmt = null;
      ResultSet rs = null;
      InformixDB db = (InformixDB)collection.getDB();
      boolean userTxInProgress = db.isInTransaction();
      SessionOptions options = session.getSessionOptions();
      boolean useCache = options.isQueryPreparedStatementCacheEnabled();
      IfxRelationalQueryProcessor processor = new IfxRelationalQueryProcessor();
      String savepoint = null;
      String sql = null;
      if ( logger.isDebugEnabled() )
          logger.debug("Processing findAndModify on relational table. Query object: {}. Update object: {}. Remove: {}.", 
                  query, update, Boolean.valueOf(remove) );
      try {
          connection = collection.getConnection();
          if ( userTxInProgress ) {
              savepoint = "sp"+InternalClock.current().toConciseString();
              sql = "SAVEPOINT "+savepoint;
              SqlLogUtils.logSql(sql, logger);
              stmt = connection.createStatement();
              stmt.execute(sql);
          }
          else if ( db.supportsTransactions() ) {
              logger.debug("Setting transaction isolation to TRANSACTION_REPEATABLE_READ");
              connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
              logger.debug("Setting autoCommit to false");
              connection.setAutoCommit(false);
          }
          
          // get the matching row
          StringBuilder sqlBuilder = new StringBuilder("SELECT FIRST 1 * FROM ");
          sqlBuilder.append(collection.getTableName());
          // The WHERE clause is appended before the branch, so both the locking select and the
          // sorted lookup apply it.
          sqlBuilder.append(processor.convertDBObjectToWhereClause(query));
          if ( sort == null ) 
          {
              // Without a sort, one FOR UPDATE select both finds and locks the first match.
              sqlBuilder.append(" FOR UPDATE");
              sql = sqlBuilder.toString();
              SqlLogUtils.logSql(sql, logger);
              pstmt = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
                      ResultSet.CONCUR_UPDATABLE, ResultSet.CLOSE_CURSORS_AT_COMMIT);
              processParametersForPreparedStatement(pstmt, processor.getParameterArguments(), logger);
              rs = pstmt.executeQuery();
          } 
          else 
          {
              // Get primary key(s)
              rs = connection.getMetaData().getPrimaryKeys(null, null, collection.getTableName());
              // Column 4 of DatabaseMetaData.getPrimaryKeys is COLUMN_NAME, and every key column
              // is collected.
              List<String> pkColumns = new ArrayList<String>();
              while ( rs.next() ) {
                  pkColumns.add(rs.getString(4));
              }
              // A sorted findAndModify needs the key to re-select exactly one row, so a table
              // without a primary key is rejected.
              if ( pkColumns.size() == 0 ) {
                  throw new NosqlException("findAndModify requires the table to have a primary key");
              }
              sqlBuilder.append(processor.convertDBObjectToOrderByClause(sort));
              sql = sqlBuilder.toString();
              SqlLogUtils.logSql(sql, logger);
              pstmt2 = connection.prepareStatement(sql); 
              processParametersForPreparedStatement(pstmt2, processor.getParameterArguments(), logger);
              rs = pstmt2.executeQuery();
              if ( rs.next() ) {
                  sqlBuilder = new StringBuilder("SELECT * FROM ");
                  sqlBuilder.append(collection.getTableName());
                  sqlBuilder.append(" WHERE ");
                  // Example: key columns (a, b) give WHERE a = ?  AND b = ?  FOR UPDATE.
                  for ( int i=0; i<pkColumns.size(); i++ ) {
                      if ( i>0 )
                          sqlBuilder.append(" AND ");
                      sqlBuilder.append(pkColumns.get(i));
                      sqlBuilder.append(" = ? ");
                  }
                  sqlBuilder.append(" FOR UPDATE");
                  sql = sqlBuilder.toString();
                  SqlLogUtils.logSql(sql, logger);
                  pstmt = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_UPDATABLE, ResultSet.CLOSE_CURSORS_AT_COMMIT);
                  // The key values are read from the sorted row by column name and bound at 1..n
                  // in key order.
                  for ( int i=1; i<=pkColumns.size(); i++ )
                      processParametersForPreparedStatement(pstmt, rs.getObject(pkColumns.get(i - 1)), i, logger);
                  JdbcObjectClosers.closeWithoutException(rs);
                  rs = pstmt.executeQuery();
              }
          }
          
          int nModified = 0;
          DBObject originalDoc = null;
          DBObject updatedDoc = null;
          DBObject returnDoc = null;
          ResultSetMetaData rsmd = rs.getMetaData();
          while ( rs.next() ) {
              originalDoc = convertCurrentResultSetRowToDocument(rs, rsmd);
              // With returnNew false, the row is cloned through an encode and decode round trip so
              // the returned document is not the one being updated.
              if ( !returnNew ) {
                  // clone the document
                  returnDoc = session.decode(session.encode(originalDoc), collection);
              }
              if ( remove ) {
                  // Delete the row using the updatable result set
                  rs.deleteRow();
                  nModified++;
              } else {
                  if ( logger.isDebugEnabled() ) {
                      StringBuilder sb = new StringBuilder("updated document: pre-image= ");
                      sb.append( JSONSerializers.getInformix().serialize(originalDoc) );
                      updatedDoc = IfxUpdateProcessor.processUpdateOnDBObject(originalDoc, update, upsert, false, query);
                      sb.append(" post-image= ").append( JSONSerializers.getInformix().serialize(updatedDoc) );
                      logger.debug(sb.toString());
                  } else
                      updatedDoc = IfxUpdateProcessor.processUpdateOnDBObject(originalDoc, update, upsert, false, query);
                  
                  if ( returnNew ) {
                      returnDoc = updatedDoc;
                  }
                  Object newValue;
                  int updatedColumnCount = 0;
                  // Only columns whose label has a non-null value in the updated document count,
                  // and only changed values are written; for columns (id, name, qty) and {$set:
                  // {qty: 5}}, all three count but only qty is written. Fields set to null or
                  // removed are never written.
                  for ( int i=1; i<=rsmd.getColumnCount(); i++) {
                      if (updatedDoc.get(rsmd.getColumnLabel(i)) != null) {
                          newValue = updatedDoc.get(rsmd.getColumnLabel(i));
                          if (newValue == rs.getObject(i) ||
                                  newValue.equals(rs.getObject(i)))
                              ; // value has not changed
                          else
                              rs.updateObject(i, newValue);
                          updatedColumnCount++;
                      } 
                  }
                  // When no column label matched any field, the update is refused with a
                  // NosqlException, which also rolls back the transaction.
                  if (updatedColumnCount <= 0) {
                      JdbcObjectClosers.closeWithoutException(rs);
                      String message = MessageFormat.format("Cannot process findAndModify.  None of the fields match columns in the table {0}.", 
                              collection.getTableName());
                      logger.debug(message);
                      throw new NosqlException(message);
                  } else {
                      rs.updateRow();
                      nModified++;
                  }
              }
          }
          JdbcObjectClosers.closeWithoutException(rs);

          int nUpserted = 0;
          // The upsert follows processCollectionFindAndModify, but no _id is added and the row
          // goes through doRelationalInsert.
          if ( !remove && (nModified) == 0 && upsert ) {
              logger.debug("performing upsert");
              Map<String,Object> updateObjMap = update.toMap();
              if ( updateObjMap.isEmpty() ) {
                  // nothing to insert.
              }
              else {
                  DBObject insObj;
                  if ( IfxUpdateProcessor.isWholeDocumentUpdate(updateObjMap)) {
                      insObj = update;
                  } else {
                      DBObject base = IfxUpdateProcessor.removeOperators(query);
                      insObj = IfxUpdateProcessor.processUpdateOnDBObject(base, update, true, true);
                  }
                  if ( returnNew ) {
                      returnDoc = insObj;
                  }
                  logger.debug("inserting {}", JSONSerializers.getInformix().serialize(insObj));
                  
                  List<DBObject> insObjList = new ArrayList<DBObject>();
                  insObjList.add( insObj );
                  doRelationalInsert(connection,
                          collection.getTableName(), insObjList, session.getSessionOptions() );
                  nModified++;
                  nUpserted++;
              }
          }
          
          if ( !userTxInProgress && db.supportsTransactions()) {
              logger.debug("Committing transaction");
              connection.commit();
          }
          
          // Apply the projection to the returned document
          returnDoc = DBObjectProjectionUtils.processProjection(returnDoc, fields);
          
          BasicDBObject ret = new BasicDBObject();
          ret.append("ok", 1.0);
          BasicDBObject lastErrObj = new BasicDBObject();
          // Unlike the collection form, the upsert flag is reported as "upsert": true rather than
          // as an upserted id.
          if ( !remove ) {
              lastErrObj.append("updatedExisting", (nUpserted == 0));
              if ( nUpserted > 0 ) {
                  lastErrObj.append( "upsert", true);
              }
          }
          lastErrObj.append( "n", nModified );
          lastErrObj.append("connectionId", session.getId() );
          lastErrObj.append("ok", 1.0 );
          
          ret.append("lastErrorObject", lastErrObj);
          ret.append("value", returnDoc );
          session.getResponseBuilder().addObject(ret);
          return new ResponseWrapper(session.getResponseBuilder().get());
      } catch (Exception e) {
          // Roll back transaction on failure
          if ( userTxInProgress ) {
              try {
                  sql = "ROLLBACK TO SAVEPOINT "+savepoint;
                  SqlLogUtils.logSql(sql, logger);
                  stmt.execute(sql);
              } catch (SQLException sqle) { 
                  logger.debug("Unable to roll back to savepoint", sqle);
              }
          } else if ( db.supportsTransactions() ) {
              try {
                  logger.debug("Rolling back transaction");
                  connection.rollback();
              } catch (SQLException sqle) { 
                  logger.debug("Unable to roll back transaction", e);
              }
          }
          // The last SQL text run is dropped from the statement cache whatever the exception type.
          db.processDatabaseException(e, connection);
          if (useCache && (connection instanceof WrappedConnection))
              ((WrappedConnection) connection).removePreparedStatementFromCache(sql);
          session.getResponseBuilder().addError(e);
          String message;
          if (e instanceof SQLException) {
              message = MessageFormat.format("Unable to process findAndModify: {0,number,#} {1}", 
                      Integer.valueOf(((SQLException)e).getErrorCode()),
                      e.getMessage());
          } else
              message = "Unable to process update on findAndModify";
          logger.error(message, e);
          return new ResponseWrapper(session.getResponseBuilder().get(), e);
      } finally {
          JdbcObjectClosers.closeWithoutException(pstmt);
          JdbcObjectClosers.closeWithoutException(pstmt2);
          JdbcObjectClosers.closeWithoutException(stmt);
          // Autocommit and the session's default isolation are restored only when this method
          // changed them.
          if ( !userTxInProgress && db.supportsTransactions() ) {
              try {
                  logger.debug("Setting autoCommit to true");
                  connection.setAutoCommit(true);
                  int defaultIsolationLevel = session.getSessionOptions().getJdbcTransactionIsolationDefault();
                  if ( logger.isDebugEnabled() )
                      logger.debug(
                          MessageFormat.format("Setting transaction isolation to default value {0}", 
                              BaseOptions.getJdbcTransactionIsolationName( defaultIsolationLevel )));
                  connection.setTransactionIsolation(defaultIsolationLevel);
              } catch (SQLException e) { }
          }
          
          collection.getDB().returnConnection(connection);
      }
  }
  
  /**
   * Serves queries on the time-series system collections by loading the full list of calendars,
   * calendar patterns, containers or row types, then filtering it in memory with a BsonMatcher;
   * any other collection name raises IllegalArgumentException.
   */
  public static List<DBObject> doTimeSeriesQuery( InformixDB db, String collectionName, DBObject query ) throws Exception
  {
      Connection connection = null;
      try 
      {
          connection = db.getConnection();
          List<DBObject> unfilteredResults = null;
          // The collection name picks the loader by comparing it with each SystemCollection name
          // in turn.
          if ( SystemCollection.TIMESERIES_CALENDAR.getName().equals(collectionName)) 
          {
              unfilteredResults = TimeSeriesDocumentUtilities.getCalendars( connection ); 
          }
          else if ( SystemCollection.TIMESERIES_CALENDARPATTERN.getName().equals(collectionName))
          {
              unfilteredResults = TimeSeriesDocumentUtilities.getCalendarPatterns( connection );              
          }
          else if ( SystemCollection.TIMESERIES_CONTAINER.getName().equals(collectionName))
          {
              unfilteredResults = TimeSeriesDocumentUtilities.getContainers( connection );
          }
          else if ( SystemCollection.TIMESERIES_ROWTYPE.getName().equals(collectionName))
          {
              unfilteredResults = TimeSeriesDocumentUtilities.getRowTypes( connection );
          }
          else
              throw new IllegalArgumentException ( MessageFormat.format( "unsupported collection {0} specified", collectionName ));

          List<DBObject> filteredResults = new ArrayList<DBObject>();
          // A null query returns the loaded list itself, unfiltered.
          if ( query == null )
            return unfilteredResults;
          // A "$query" wrapper is unwrapped, so {$query: {name: "x"}} and {name: "x"} match the
          // same documents.
          DBObject queryDoc = query.containsField("$query") ? (DBObject)query.get("$query") : query;
          BsonMatcher matcher = QueryUtils.createBsonMatcherForQuery( queryDoc );
          for (DBObject doc : unfilteredResults )
              if ( matcher.matches(doc))
                  filteredResults.add(doc);
          return filteredResults;
      } catch ( Exception e ) {
          // The exception is passed to processDatabaseException and then rethrown unchanged, and
          // the connection is still returned in finally.
          db.processDatabaseException(e, connection);
          throw e;
      } finally {
          if ( db != null )
              db.returnConnection(connection);
      }

  }

}
