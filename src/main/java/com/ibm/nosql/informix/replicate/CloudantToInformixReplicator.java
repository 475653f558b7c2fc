/*
 * Copies documents from a Cloudant database's _changes feed into an Informix time-series table or
 * an Informix JSON collection, depending on the request's target tableType. process validates the
 * request and picks one of two replicate methods. Each method pulls the feed in batches over HTTP,
 * optionally inside a cookie session opened through /_session. Each batch is loaded into Informix,
 * and the feed position moves to the batch's last_seq. Every run, successful or failed, ends by
 * writing a task document into the system replicate collection. getLastReplicationSequenceId reads
 * that document back so a later run with no explicit since resumes where the last one stopped.
 */
package com.ibm.nosql.informix.replicate;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.arcs.database.universal.connection.pool.WrappedConnection;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.CommandResult;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.client.WriteConcern;
import com.ibm.nosql.client.WriteResult;
import com.ibm.nosql.informix.InformixDMLUtils;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.query.AbstractIfxCollectionQueryProcessor;
import com.ibm.nosql.informix.query.IfxCollectionQueryProcessorFactory;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.ibm.nosql.informix.util.IfxInsertProcessor;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.ibm.nosql.informix.util.SystemCollection;
import com.ibm.nosql.informix.util.TimeSeriesDocumentUtilities;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.request.DeleteRequest;
import com.ibm.nosql.request.InsertRequest;
import com.ibm.nosql.request.UpdateRequest;
import com.ibm.nosql.server.BasicExecutionResult;
import com.informix.jdbc.IfxBSONObject;
import com.informix.json.JSON;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.bson.BSONObject;
import org.bson.types.BasicBSONList;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replicator implementation from Cloudant to Informix
 */
public class CloudantToInformixReplicator implements Replicator
{
	
	private static final Logger logger = LoggerFactory.getLogger(CloudantToInformixReplicator.class);
	
	
	/**
	 * These values must equal the "type" strings of the request's source and target for is() to
	 * accept it, and they are also written into each task document so later lookups can match on
	 * them.
	 */
	static final String SOURCE_TYPE = "cloudant";
	static final String TARGET_TYPE = "informix";
	/**
	 * Only an exact "timeseries" tableType selects the time-series path; any other string,
	 * including "collection", goes to the collection path.
	 */
	static final String TARGET_TABLE_TYPE_TIMESERIES = "timeseries";
	static final String TARGET_TABLE_TYPE_COLLECTION = "collection";
	
	/**
	 * Keys read from the request's source and target subdocuments; user, password, since,
	 * virtualTable, timeseriesId and tstamp are only checked when the path that uses them runs.
	 */
	static final String FIELD_URL   = "url";
	static final String FIELD_DB    = "db";
	static final String FIELD_USER  = "user";
	static final String FIELD_PASSWORD  = "password";
	static final String FIELD_SINCE   = "since";
	static final String FIELD_TABLE_TYPE  = "tableType";
	static final String FIELD_TABLE   = "table";
	static final String FIELD_VIRTUAL_TABLE = "virtualTable";
	static final String FIELD_TS_ID   = "timeseriesId";
	static final String FIELD_TSTAMP  = "tstamp";
	
	
	/**
	 * Top-level keys that verifyRequiredDBObjectFields requires to be present and to hold DBObject
	 * values.
	 */
	static final List<String> REQUIRED_FIELDS = Arrays.asList(
			"source",
			"target"
			);
	
	/**
	 * Source keys that must be present and hold String values; a number or object here is rejected
	 * by verifyRequiredStringFields.
	 */
	static final List<String> REQUIRED_FIELDS_SOURCE = Arrays.asList(
			"type",
			FIELD_URL,
			FIELD_DB
			);
	
	static final List<String> REQUIRED_FIELDS_TARGET = Arrays.asList(
			"type",
			FIELD_TABLE_TYPE,
			FIELD_TABLE
			);
	
	/**
	 * Checked only after isTargetTimeseries returns true, so a collection target may omit these
	 * keys.
	 */
	static final List<String> REQUIRED_FIELDS_TIMESERIES_TARGET = Arrays.asList(
			FIELD_TS_ID,
			FIELD_TSTAMP
			);
	
	/**
	 * Bad documents are skipped by default, while deletes are skipped by default only for
	 * time-series targets; a collection target applies deletes unless the request sets
	 * ignoreDeletes.
	 */
	static final boolean DEFAULT_IGNORE_DATA_ERRORS = true;
	static final boolean DEFAULT_IGNORE_DELETES_TIMESERIES = true;
	static final boolean DEFAULT_IGNORE_DELETES_COLLECTION = false;
	
	/**
	 * The default table name for a time series target table
	 */
	static final String DEFAULT_TS_TABNAME = "ts_data";
	
	/**
	 * The default virtual table naming suffix
	 */
	static final String DEFAULT_VT_TABNAME_SUFFIX = "_v";
	
	
	/**
	 * Returns {@code "cloudant"}
	 *
	 * @return "cloudant"
	 */
	@Override
	public String getSourceType(){
		return SOURCE_TYPE;
	}
	
	/**
	 * Returns the target data type 
	 *
	 * @return "informix"
	 */
	@Override
	public String getTargetType(){
		return TARGET_TYPE;
	}
	
	/**
	 * Returns true if the specified document represents a replication
	 * request from Cloudant to Informix
	 * 
	 * @param replicateDocument A document representing a replication request
	 * 
	 * @return true if the replication request is for replication from cloudant
	 * to Informix
	 */
	@Override
	public boolean is(DBObject replicateDocument){
		// Both subdocuments must be DBObjects carrying a type field; equals is called on the
		// stored value, so a non-string type simply fails the comparison and yields false rather
		// than an error.
		if(
				(replicateDocument.get("source") instanceof DBObject) &&
				(replicateDocument.get("target") instanceof DBObject)
				){
			DBObject source = (DBObject)replicateDocument.get("source");
			DBObject target = (DBObject)replicateDocument.get("target");
			if(
					(source.containsField("type")) &&
					(target.containsField("type"))
					){
				return(
						(source.get("type").equals(this.getSourceType())) &&
						(target.get("type").equals(this.getTargetType()))
						);
			}
		}
		return false;
	}
	
	
	/**
	 * Returns true if the target is to a time-series table
	 * 
	 * @param replicateDocument A document representing a replication request
	 * 
	 * @return true if the target table type is a time-series table
	 */
	public boolean isTargetTimeseries(DBObject replicateDocument){
		// Returns false when target is missing, is not a DBObject, or lacks tableType, so such
		// requests fall through to the collection path or fail validation.
		if((replicateDocument.get("target") instanceof DBObject)){
			DBObject target = (DBObject)replicateDocument.get("target");
			if(
					(target.containsField(FIELD_TABLE_TYPE))
					){
				return(
						(target.get(FIELD_TABLE_TYPE).equals(TARGET_TABLE_TYPE_TIMESERIES))
						);
			}
		}
		return false;
	}
	
	
	@Override
	public ResponseWrapper process(InsertRequest request){
		Session session = request.getSession();
		try{
			// Only the first document of the insert is treated as the replication request; any
			// further documents are ignored, and an empty list throws here and ends up in the
			// catch below.
			DBObject replicateDocument = (DBObject)request.getDocuments().get(0);
			logger.debug("Processing replication from cloudant: " + replicateDocument); //$NON-NLS-1$

			// Verify the replication document
			verifyReplicationDocument(replicateDocument);

			// Get the InformixDB instance
			InformixDB db = InformixDB.ensureInformixDB(request.getDB());
			
			WriteResult result = null;
			
			// The two paths share the request document; the time-series path may add a
			// virtualTable key to its target before the task record is built.
			if(isTargetTimeseries(replicateDocument)){
				result = doCloudantToIfxTimeseriesReplicate(db, replicateDocument, session.getSessionOptions(), logger);
			}else{
				result = doCloudantToIfxCollectionReplicate(db, replicateDocument, session.getSessionOptions(), logger);
			}
			// The execution result is stored on the session before the response is built, so both
			// see the same WriteResult whose n is the replicated count.
			request.getSession().setExecutionResult(new BasicExecutionResult(result));

			return new ResponseWrapper(session.getResponseBuilder().get(), result.getN());

		}catch(Exception e){
			// Every failure, including validation errors and errors from the replicate methods,
			// becomes an error response here instead of propagating to the caller.
			logger.debug("Unable to replicate from Cloudant", e);  //$NON-NLS-1$
			session.getResponseBuilder().addError(e);

			session.setExecutionResult(new BasicExecutionResult(e));

			return new ResponseWrapper(session.getResponseBuilder().get(), e);
		}
		
	}
	
	

	/**
	 * Performs the replication of data from cloudant to a time-series table
	 * 
	 * @param db InformixDB instance
	 * @param replicateRequestDocument replication request document
	 * @param options session options
	 * @param logger logger
	 * 
	 * @return the write result
	 * @throws Exception exception if one occurs during processing
	 */
	private WriteResult doCloudantToIfxTimeseriesReplicate(
			InformixDB db,
			DBObject replicateRequestDocument,
			SessionOptions options,
			Logger logger
			) throws Exception
	{
		
		// Ensure the replicate collection exists in the database
		InformixCollectionUtils.ensureCollection(db, SystemCollection.REPLICATE.getNamespace(db.getDatabaseName()), logger);
		
		// url and db were checked as strings by verifyReplicationDocument, so the toString calls
		// cannot meet null on the normal process path.
		DBObject source = (DBObject)replicateRequestDocument.get("source");
		String sourceURL = source.get(FIELD_URL).toString();
		String sourceDB = source.get(FIELD_DB).toString();
		// A password given without a user is ignored; authentication is on only when user is
		// present.
		String user =(source.get(FIELD_USER)==null) ? (null) : (source.get(FIELD_USER).toString());
		String password =(source.get(FIELD_PASSWORD)==null) ? (null) : (source.get(FIELD_PASSWORD).toString());
		boolean doCloudantAuthentication = false;
		if(user != null){
			// If the user is specified, then do authentication to Cloudant.  A password
			// is also required
			doCloudantAuthentication = true;
			if(password == null){
				throw new NosqlException(MessageFormat.format("A {0} is required to authenticate to cloudant", FIELD_PASSWORD)); //$NON-NLS-1$
			}
		}
		// The resume point is the explicit since if given, else the last_seq of the newest
		// matching task record, else null, which makes the feed request carry no since value.
		String since = source.containsField(FIELD_SINCE) ? source.get(FIELD_SINCE).toString() : null;
		
		if(since == null){
			// Attempt to get the last sequence id from the replication task collection
			since = getLastReplicationSequenceId(db, replicateRequestDocument, options, logger);
		}
		
		
		
		DBObject target = (DBObject)replicateRequestDocument.get("target");
		String tsTabName = target.get(FIELD_TABLE).toString();
		String timseriesIdField = target.get(FIELD_TS_ID).toString();
		String tstampField = target.get(FIELD_TSTAMP).toString();
		
		// Default virtual table name is the base table plus "_v", e.g. table "sensors" gives
		// "sensors_v"; the name is written back into the request's target object so later reads
		// see it.
		if( ! target.containsField(FIELD_VIRTUAL_TABLE)) {
			target.put(FIELD_VIRTUAL_TABLE, target.get(FIELD_TABLE).toString() + DEFAULT_VT_TABNAME_SUFFIX);
		}
		
		String vtTabName = target.get(FIELD_VIRTUAL_TABLE).toString(); 
		
		
		// The batch size becomes the _changes limit; a value that does not parse as an integer,
		// such as "ten", is logged and the session's default response count is kept.
		int batchSize = options.getResponseDocumentsCountDefault();
		if(replicateRequestDocument.containsField("batchSize")){
			// attempt to parse the batchSize as an integer
			try{
				batchSize = Integer.parseInt(replicateRequestDocument.get("batchSize").toString());
			}catch(NumberFormatException e){
				logger.debug(MessageFormat.format("CloudantReplicateCommand: Exception parsing batchSize. Using default batch size of {0}", batchSize), e); //$NON-NLS-1$				
			}
		}
		
		// A present ignoreDataErrors or ignoreDeletes field overrides the defaults through
		// getFieldAsBoolean.
		boolean ignoreDataErrors = DEFAULT_IGNORE_DATA_ERRORS;
		if(replicateRequestDocument.containsField("ignoreDataErrors")){
			ignoreDataErrors = DocumentFieldHelper.getFieldAsBoolean(replicateRequestDocument, "ignoreDataErrors");
		}
		
		boolean ignoreDeletes = DEFAULT_IGNORE_DELETES_TIMESERIES;
		if(replicateRequestDocument.containsField("ignoreDeletes")){
			ignoreDeletes = DocumentFieldHelper.getFieldAsBoolean(replicateRequestDocument, "ignoreDeletes");
		}
		
		Date startTime = new Date();
		
		// The row type is built with tstampField as its timestamp and "data" as its document
		// column, matching the {id, timestamp, data} objects assembled below; then the base table
		// keyed by timseriesIdField and the virtual table that receives the inserts are ensured.
		TimeSeriesDocumentUtilities.ensureBSONTimeSeriesRowType(db, tstampField, "data");
		TimeSeriesDocumentUtilities.ensureBSONTimeSeriesBaseTable(db, tsTabName, timseriesIdField);
		TimeSeriesDocumentUtilities.ensureBSONTimeSeriesVirtualTable(db, tsTabName, vtTabName,"putelemnodups+reduced_log");
		

		// The target holds only the server base URL; /_session and /{db}/_changes are appended as
		// paths by the helper methods.
		Client cloudantClient = ClientBuilder.newClient();
		WebTarget cloudantTarget = cloudantClient.target(sourceURL);
		
		// cookies stays null when no user was given, and setCookies then adds nothing to each
		// request.
		Map<String,NewCookie> cookies = null;
		if(doCloudantAuthentication){
			// Authenticate to Cloudant
			cookies = authenticateToCloudant(cloudantTarget, user, password, logger);
		}
		
		// Failures inside the loop are caught into exception so that logout and the task record
		// still happen before the exception is rethrown.
		boolean cloudantChangesPending = true;
		Exception exception = null;
		int nreplicated = 0;
		int deletesIgnored = 0;
		int documentsIgnored = 0;

		BSONObject cloudantChangesResult = null;
		
		try{
			while(cloudantChangesPending)
			{
				// Each pass fetches at most batchSize changes after since; a non-200 status or an
				// unexpected body shape throws and ends the loop.
				cloudantChangesResult = getCloudantChanges(cloudantTarget, sourceDB, cookies, since, batchSize, logger);
				BasicBSONList cloudantChangesList = (BasicBSONList)cloudantChangesResult.get("results"); //$NON-NLS-1$
				// For example, pending 120 with batchSize 100 requests another batch, while
				// pending 0 or a missing pending field makes this batch the last.
				if(cloudantChangesResult.get("pending")!= null){
					// there may be more changes
					cloudantChangesPending = ((Integer)cloudantChangesResult.get("pending")).intValue() > 0; // get the number of pending changes //$NON-NLS-1$
				}else{
					// there are no more changes
					cloudantChangesPending = false;
				}
				
				// load the changes into the time series virtual table
				DBCollection tsdata = db.getCollection(vtTabName);
				// One InsertRequest per batch gathers all converted rows so they reach the virtual
				// table in a single process call.
				InsertRequest insertRequest = new InsertRequest(db.getSession(), tsdata, WriteConcern.ACKNOWLEDGED);

				for(Object o : cloudantChangesList){
					BSONObject revdoc = IfxBSONObject.ensureIfxBSONObject(o);
					
					// A feed entry flagged deleted either aborts the whole run or is only counted,
					// because time-series rows are never removed here.
					if(revdoc.containsField("deleted") && DocumentFieldHelper.getFieldAsBoolean(revdoc, "deleted")){ //$NON-NLS-1$
						// Received a document which is flagged as deleted
						if(ignoreDeletes==false){
							// not ignoring deletes, so throw exception
							throw new NosqlException("Cannot replicate from Cloudant to Informix. Deletes found in Cloudant _changes feed."); //$NON-NLS-1$
						}
						// otherwise, just ignore deletes and continue
						deletesIgnored++;
						continue;
					}
					
					// include_docs=true makes each feed entry carry the full document under "doc";
					// that document is reshaped in place below.
					BSONObject doc = IfxBSONObject.ensureIfxBSONObject(revdoc.get("doc"));

					// find the timeseries ID column and then the timestamp column
					String tsPrimaryKey = doc.containsField(timseriesIdField) ? (doc.get(timseriesIdField).toString()) : null;
					if(tsPrimaryKey==null){
						// time series primary key not found
						if(ignoreDataErrors==true){
							// ignoring error, so skip to the next document
							documentsIgnored++;
							continue;
						}
						// not ignoring the error, so throw an exception
						throw new IllegalArgumentException(MessageFormat.format("missing timeseries primary key ({0}) in document {1}", timseriesIdField, doc)); //$NON-NLS-1$
					}
					// remove the timeseries Id column because it will be in a different column in the time series table
					doc.removeField(timseriesIdField);
					Object timestampObj = doc.get(tstampField);
					if(timestampObj==null){
						// timestamp not found
						if(ignoreDataErrors==true){
							// ignoring error, so skip to next document
							documentsIgnored++;
							continue;
						}
						// not ignoring the error, so throw an exception
						throw new IllegalArgumentException(MessageFormat.format("missing timestamp ({0}) in document {1}", tstampField, doc)); //$NON-NLS-1$
					}
					
					// if the tstmp is a string, then attempt to convert it.
					if(timestampObj instanceof String){
						String timestampString = (String)timestampObj;
						timestampObj = TimeSeriesDocumentUtilities.convertToCalendar(timestampString);
						// convertToCalendar returning null marks an unparseable string, which is
						// skipped or raised depending on ignoreDataErrors.
						if(timestampObj==null){
							if(ignoreDataErrors==true){
								// ignoring error, so skip to next document
								documentsIgnored++;
								continue;
							}
							throw new IllegalArgumentException(MessageFormat.format("invalid timestamp format (input: {0}) in document {1}", timestampString, doc)); //$NON-NLS-1$
						}
						// Convert the calendar to a date
						timestampObj = ((GregorianCalendar)timestampObj).getTime();
					}
					
					// remove the timestamp column because it will be in a different column in the time series table
					doc.removeField(tstampField);
					// Shape sent to the virtual table, e.g.
					// {"sensor":"s1","ts":<Date>,"data":{...remaining fields...}} with sensor and
					// ts being the configured field names.
					BasicDBObject converted = new BasicDBObject(timseriesIdField, tsPrimaryKey);
					converted.put(tstampField, timestampObj);
					converted.put("data", doc);

					// now add to the tsdata collection
					insertRequest.putObject(converted);
				}
				
				// Runs when the feed returned any entries, even if every entry was skipped; an
				// error in the response is rethrown into the outer catch.
				if(cloudantChangesList.size() > 0){
					ResponseWrapper rw = insertRequest.process();
					if(rw.getException()!=null){
						throw rw.getException();
					}
					List<DBObject> ro = rw.getResponse().getObjects();
					if(ro.size()>0){
						// n from the first response object is the count of rows the insert
						// reported, which can be lower than the entries received when some were
						// skipped.
						nreplicated += ((Integer)ro.get(0).get("n")).intValue();
					}				
				}
				
				// set the since sequence ID for the next batch
				since = cloudantChangesResult.get("last_seq").toString(); //$NON-NLS-1$
			}
			
		}catch(Exception e){
			exception = e;
		}
		// Logout runs after both success and failure, since the loop's exceptions were captured
		// above.
		if(doCloudantAuthentication){
			// Logout of Cloudant
			logOutCloudant(cloudantTarget, cookies, logger);
		}

		
		// update task complete, now update replication commands collection
		Date endTime = new Date();
		// The task record reuses the request's _id when present, otherwise a fresh ObjectId, so
		// each run adds a new record unless the caller supplies an _id.
		DBObject replicateTaskDoc = new BasicDBObject("_id", replicateRequestDocument.get("_id"));
		if(replicateRequestDocument.get("_id")==null){
			// replication document does not have _id, so generate a new object id
			replicateTaskDoc.put("_id", ObjectId.get());
		}
		// Only url and db are recorded for the source; user and password are not written into the
		// task document.
		DBObject resultSource = new BasicDBObject("type", SOURCE_TYPE);
		resultSource.put(FIELD_URL, sourceURL);
		resultSource.put(FIELD_DB, sourceDB);
		
		replicateTaskDoc.put("source", resultSource);
		DBObject resultTarget = new BasicDBObject("type", TARGET_TYPE);
		resultTarget.put(FIELD_TABLE_TYPE, TARGET_TABLE_TYPE_TIMESERIES);
		resultTarget.put(FIELD_TABLE, tsTabName);
		resultTarget.put(FIELD_VIRTUAL_TABLE, vtTabName);
		resultTarget.put(FIELD_TS_ID, timseriesIdField);
		resultTarget.put(FIELD_TSTAMP, tstampField);
		replicateTaskDoc.put("target", resultTarget);
		replicateTaskDoc.put("start_time", startTime); //$NON-NLS-1$
		replicateTaskDoc.put("end_time", endTime); //$NON-NLS-1$
		replicateTaskDoc.put("docs_replicated", nreplicated); //$NON-NLS-1$
		replicateTaskDoc.put("docs_ignored", documentsIgnored); //$NON-NLS-1$
		replicateTaskDoc.put("deletes_ignored", deletesIgnored); //$NON-NLS-1$
		// This last_seq, together with source url/db and target tableType/table, is what
		// getLastReplicationSequenceId matches and returns on the next run.
		replicateTaskDoc.put("last_seq", since); //$NON-NLS-1$
		

		if(exception == null){
			replicateTaskDoc.put("ok", 1.0); //$NON-NLS-1$
		}else{
			replicateTaskDoc.put("ok", 0.0); //$NON-NLS-1$
			replicateTaskDoc.put("error", exception.getMessage()); //$NON-NLS-1$
		}
		
		// The record is written even when replication failed, so a failed run's ok 0.0, error and
		// last_seq are kept; an SQL failure here replaces any captured exception.
		Connection connection = null;
		
		try{
			connection = db.getConnection();
			InformixDMLUtils.doInsert(db.getSession(), connection, db.getCollection(SystemCollection.REPLICATE.getName()), replicateTaskDoc, 0L, options);
		}catch(SQLException e){
			throw new NosqlException(MessageFormat.format("Cannot insert into {0}: {1}", SystemCollection.REPLICATE.getName(), e.getMessage()), e); //$NON-NLS-1$
		}finally{
			db.returnConnection(connection);
		}

		
		
		// Generate the commandResult and return it...
		if(exception==null){
			CommandResult result = new CommandResult(db.getSession().getAddress());
			result.put("n", nreplicated);
			result.put("result", replicateTaskDoc); //$NON-NLS-1$
			result.put("ok", 1.0); //$NON-NLS-1$
			
			db.getSession().getResponseBuilder().addObject(result);
			
			WriteResult writeResult = new WriteResult(result, WriteConcern.ACKNOWLEDGED);
			return writeResult;
		}
		throw exception;
		
	}

	
	
	/**
	 * Performs the replication of data from cloudant to an Informix collection
	 * 
	 * @param db InformixDB instance
	 * @param replicateRequestDocument replication request document
	 * @param options session options
	 * @param logger logger
	 * 
	 * @return the write result
	 * @throws Exception exception if one occurs during processing
	 */
	private WriteResult doCloudantToIfxCollectionReplicate(
			InformixDB db,
			DBObject replicateRequestDocument,
			SessionOptions options,
			Logger logger
			) throws Exception
	{
		
		// Ensure the replicate collection exists in the database
		InformixCollectionUtils.ensureCollection(db, SystemCollection.REPLICATE.getNamespace(db.getDatabaseName()), logger);
		
		// Source and since handling below mirrors the time-series method: user triggers
		// authentication, a password is then required, and since falls back to the stored
		// last_seq.
		DBObject source = (DBObject)replicateRequestDocument.get("source");
		String sourceURL = source.get(FIELD_URL).toString();
		String sourceDB = source.get(FIELD_DB).toString();
		String user =(source.get(FIELD_USER)==null) ? (null) : (source.get(FIELD_USER).toString());
		String password =(source.get(FIELD_PASSWORD)==null) ? (null) : (source.get(FIELD_PASSWORD).toString());
		boolean doCloudantAuthentication = false;
		if(user != null){
			// If the user is specified, then do authentication to Cloudant.  A password
			// is also required
			doCloudantAuthentication = true;
			if(password == null){
				throw new NosqlException(MessageFormat.format("A {0} is required to authenticate to cloudant", FIELD_PASSWORD)); //$NON-NLS-1$
			}
		}
		String since = source.containsField(FIELD_SINCE) ? source.get(FIELD_SINCE).toString() : null;
		
		if(since == null){
			// Attempt to get the last sequence id from the replication task collection
			since = getLastReplicationSequenceId(db, replicateRequestDocument, options, logger);
		}
		
		
		DBObject target = (DBObject)replicateRequestDocument.get("target");
		String targetTabName = target.get(FIELD_TABLE).toString();
		
		
		// Unlike the time-series path, the default limit here is the session's maximum response
		// document count.
		int batchSize = options.getResponseDocumentsCountMaximum();
		if(replicateRequestDocument.containsField("batchSize")){
			// attempt to parse the batchSize as an integer
			try{
				batchSize = Integer.parseInt(replicateRequestDocument.get("batchSize").toString());
			}catch(NumberFormatException e){
				logger.debug(MessageFormat.format("CloudantReplicateCommand: Exception parsing batchSize. Using default batch size of {0}", batchSize), e); //$NON-NLS-1$				
			}
		}
		
		// Deletes are applied by default for collections; setting ignoreDeletes true only counts
		// them instead.
		boolean ignoreDeletes = DEFAULT_IGNORE_DELETES_COLLECTION;
		if(replicateRequestDocument.containsField("ignoreDeletes")){
			ignoreDeletes = DocumentFieldHelper.getFieldAsBoolean(replicateRequestDocument, "ignoreDeletes");
		}
		
		Date startTime = new Date();
		

		Client cloudantClient = ClientBuilder.newClient();
		WebTarget cloudantTarget = cloudantClient.target(sourceURL);
		
		Map<String,NewCookie> cookies = null;
		if(doCloudantAuthentication){
			// Authenticate to Cloudant
			cookies = authenticateToCloudant(cloudantTarget, user, password, logger);
		}
		
		// Same capture-then-finish pattern as the time-series loop, with separate insert, update
		// and delete counters; nReplicated counts inserts plus updates only.
		boolean cloudantChangesPending = true;
		Exception exception = null;
		int nReplicated = 0;
		int nInserted = 0;
		int nUpdated = 0;
		int nDeleted = 0;
		int deletesIgnored = 0;
		int documentsIgnored = 0;

		BSONObject cloudantChangesResult = null;
		
		try{
			while(cloudantChangesPending)
			{
				cloudantChangesResult = getCloudantChanges(cloudantTarget, sourceDB, cookies, since, batchSize, logger);
				BasicBSONList cloudantChangesList = (BasicBSONList)cloudantChangesResult.get("results"); //$NON-NLS-1$
				if(cloudantChangesResult.get("pending")!= null){
					// there may be more changes
					cloudantChangesPending = ((Integer)cloudantChangesResult.get("pending")).intValue() > 0; // get the number of pending changes //$NON-NLS-1$
				}else{
					// there are no more changes
					cloudantChangesPending = false;
				}
				
				// Within a batch, deletes are issued immediately while live documents are queued,
				// so all deletes of a batch run before its inserts.
				InformixDBCollection targetCollection = db.getCollection(targetTabName);
				List<BSONObject> insertList = new ArrayList<BSONObject>();
				for(Object o : cloudantChangesList){
					BSONObject revdoc = IfxBSONObject.ensureIfxBSONObject(o);
					if(revdoc.containsField("deleted") && DocumentFieldHelper.getFieldAsBoolean(revdoc, "deleted")){ //$NON-NLS-1$
						// deleted doc
						if(ignoreDeletes==false){
							// The delete is keyed only on the _id inside the entry's doc; deleting
							// an _id that is not in the target adds zero to nDeleted.
							DeleteRequest deleteRequest = new DeleteRequest(db.getSession(), targetCollection, new BasicDBObject("_id", ((BSONObject)revdoc.get("doc")).get("_id"))); //$NON-NLS-1$ //$NON-NLS-2$
							ResponseWrapper rw = deleteRequest.process();
							if(rw.getException()!=null){
								throw rw.getException();
							}
							nDeleted += (rw.rowsAffected());
							
						}else{
							// ignore deletes
							deletesIgnored++;
						}
					}else{
						// Add to the insert list.
						insertList.add((BSONObject)revdoc.get("doc"));
					}
				}
				if(insertList.size() > 0){
					// Returns {inserted, updated}; e.g. {7, 3} adds 7 and 3 to the counters and 10
					// to nReplicated.
					int[] upsertResults = doCollectionInsertList_withUpsert(db, targetCollection, insertList, options);
					nInserted += upsertResults[0];
					nUpdated += upsertResults[1];
					nReplicated += (upsertResults[0] + upsertResults[1]);
				}
				
				// set the since sequence ID for the next batch
				since = cloudantChangesResult.get("last_seq").toString(); //$NON-NLS-1$
			}
			
		}catch(Exception e){
			exception = e;
		}
		if(doCloudantAuthentication){
			// Logout of Cloudant
			logOutCloudant(cloudantTarget, cookies, logger);
		}

		
		// update task complete, now update replication commands collection
		Date endTime = new Date();
		// The task record mirrors the time-series one but records per-operation counts and has no
		// virtualTable or key fields.
		DBObject replicateTaskDoc = new BasicDBObject("_id", replicateRequestDocument.get("_id"));
		if(replicateRequestDocument.get("_id")==null){
			// replication document does not have _id, so generate a new object id
			replicateTaskDoc.put("_id", ObjectId.get());
		}
		DBObject resultSource = new BasicDBObject("type", SOURCE_TYPE);
		resultSource.put(FIELD_URL, sourceURL);
		resultSource.put(FIELD_DB, sourceDB);
		
		replicateTaskDoc.put("source", resultSource);
		DBObject resultTarget = new BasicDBObject("type", TARGET_TYPE);
		resultTarget.put(FIELD_TABLE_TYPE, TARGET_TABLE_TYPE_COLLECTION);
		resultTarget.put(FIELD_TABLE, targetTabName);
		replicateTaskDoc.put("target", resultTarget);
		replicateTaskDoc.put("start_time", startTime); //$NON-NLS-1$
		replicateTaskDoc.put("end_time", endTime); //$NON-NLS-1$
		replicateTaskDoc.put("docs_replicated", nReplicated); //$NON-NLS-1$
		replicateTaskDoc.put("docs_inserted", nInserted); //$NON-NLS-1$
		replicateTaskDoc.put("docs_updated", nUpdated); //$NON-NLS-1$
		replicateTaskDoc.put("docs_deleted", nDeleted); //$NON-NLS-1$
		replicateTaskDoc.put("docs_ignored", documentsIgnored); //$NON-NLS-1$
		replicateTaskDoc.put("deletes_ignored", deletesIgnored); //$NON-NLS-1$
		replicateTaskDoc.put("last_seq", since); //$NON-NLS-1$
		

		if(exception == null){
			replicateTaskDoc.put("ok", 1.0); //$NON-NLS-1$
		}else{
			replicateTaskDoc.put("ok", 0.0); //$NON-NLS-1$
			replicateTaskDoc.put("error", exception.getMessage()); //$NON-NLS-1$
		}
		
		Connection connection = null;
		
		try{
			connection = db.getConnection();
			// The record is written whether or not the loop failed; the connection is always
			// returned in finally.
			InformixDMLUtils.doInsert(db.getSession(), connection, db.getCollection(SystemCollection.REPLICATE.getName()), replicateTaskDoc, 0L, options);
		}catch(SQLException e){
			throw new NosqlException(MessageFormat.format("Cannot insert into {0}: {1}", SystemCollection.REPLICATE.getName(), e.getMessage()), e); //$NON-NLS-1$
		}finally{
			db.returnConnection(connection);
		}

		
		
		// Generate the commandResult and return it...
		if(exception==null){
			CommandResult result = new CommandResult(db.getSession().getAddress());
			result.put("n", nReplicated);
			result.put("result", replicateTaskDoc); //$NON-NLS-1$
			result.put("ok", 1.0); //$NON-NLS-1$
			
			db.getSession().getResponseBuilder().addObject(result);
			
			WriteResult writeResult = new WriteResult(result, WriteConcern.ACKNOWLEDGED);
			return writeResult;
		}
		// Rethrown only after the record is stored, so process still reports the failure while the
		// record keeps the partial counts.
		throw exception;
		
	}

	

	
	private Map<String,NewCookie> authenticateToCloudant(WebTarget cloudantTarget, String user, String password, Logger logger){
		// Posts the credentials as a form to /_session under the base URL; a successful reply sets
		// session cookies used by later requests.
		Invocation.Builder builder = cloudantTarget.path("/_session").request(); //$NON-NLS-1$
		// Form-encode the credentials
		Response response = builder.post(Entity.form(new Form().param("name", user).param("password", password))); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The body is read before the status check so that the server's own message can be put
		// into the exception text.
		String s = response.readEntity(String.class);
		logger.debug("Authenticating to cloudant: " + s); //$NON-NLS-1$
			
		// A 401 gets an extra hint about the base URL, since the path is appended to whatever URL
		// the request gave; any other non-200 status gets the plain message.
		if(Response.Status.fromStatusCode(response.getStatus()) != Response.Status.OK){
			if(Response.Status.fromStatusCode(response.getStatus()) == Response.Status.UNAUTHORIZED){
				throw new NosqlException(MessageFormat.format("Unable to authenicate to Cloudant: {0} Ensure that only the base URL to the Cloudant server is specified as the sourceUrl.", s)); //$NON-NLS-1$
			}
			throw new NosqlException(MessageFormat.format("Unable to authenicate to Cloudant: {0}", s)); //$NON-NLS-1$
		}
		
		return response.getCookies();
	}
	
	private BSONObject getCloudantChanges(WebTarget cloudantTarget, String sourceDB, Map<String,NewCookie> cookies, String since, int batchSize, Logger logger){
		// Builds GET {base}/{db}/_changes?include_docs=true&since=...&limit=...; when since is
		// null, a single null value passed to queryParam leaves the since parameter out, so the
		// feed starts from the beginning.
		Invocation.Builder builder = cloudantTarget.path("/"+sourceDB+"/_changes") //$NON-NLS-1$ //$NON-NLS-2$
		.queryParam("include_docs", "true") //$NON-NLS-1$ //$NON-NLS-2$
		.queryParam("since", since) //$NON-NLS-1$
		.queryParam("limit", batchSize).request(); //$NON-NLS-1$
		setCookies(builder, cookies);
		Response response = builder.get();

		String s = response.readEntity(String.class);
		logger.trace("Getting _changes from cloudant: " + s); //$NON-NLS-1$
			
		if(Response.Status.fromStatusCode(response.getStatus()) != Response.Status.OK){
			throw new NosqlException(MessageFormat.format("Unable to get changes from Cloudant: {0}", s)); //$NON-NLS-1$
		}
		
		// The body must parse to an object whose results is a list; both replicate loops rely on
		// this when they cast results to BasicBSONList.
		Object changesResult = JSON.parse(s);
		if(!(changesResult instanceof BSONObject)){
			throw new NosqlException(MessageFormat.format("Unexpected response from Cloudant. Expecting object.  Got {0}", changesResult.getClass().getCanonicalName())); //$NON-NLS-1$
		}
		if(!(((BSONObject)changesResult).get("results") instanceof BasicBSONList)){ //$NON-NLS-1$
			throw new NosqlException(MessageFormat.format("Unexpected results from Cloudant. Expecting list.  Got {0}", ((BSONObject)changesResult).get("results").getClass().getCanonicalName())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return (BSONObject)changesResult;
	}
	
	
	private void logOutCloudant(WebTarget cloudantTarget, Map<String,NewCookie> cookies, Logger logger){
		// Ends the session with DELETE /_session carrying the session cookies; the response status
		// is not checked, so a failed logout never affects the run result.
		Invocation.Builder builder = cloudantTarget.path("/_session").request(); //$NON-NLS-1$
		setCookies(builder, cookies);
		Response response = builder.delete();


		String s = response.readEntity(String.class);
		logger.debug("Logging out of cloudant: " + s); //$NON-NLS-1$
	}
	
	
	private void setCookies(Invocation.Builder builder, Map<String,NewCookie> cookies){
		// A null map means the run is unauthenticated; every cookie returned by the login is
		// otherwise attached.
		if(cookies==null){
			return;
		}
		
		for (Map.Entry<String,NewCookie> e : cookies.entrySet()) {
			builder.cookie(e.getValue());
		}

	}
	
	
	private String getLastReplicationSequenceId(
			InformixDB db, 
			DBObject replicateRequestDocument,
			SessionOptions options,
			Logger logger
			){
		
		DBObject source = (DBObject)replicateRequestDocument.get("source");
		DBObject target = (DBObject)replicateRequestDocument.get("target");
		
		// Matches on dotted paths, e.g.
		// {"source.type":"cloudant","source.url":u,"source.db":d,"target.type":"informix","target.tableType":t,"target.table":n},
		// so a change of URL, database or table starts a separate resume chain.
		DBObject queryDocument = new BasicDBObject("source.type", SOURCE_TYPE).append("source.url", source.get(FIELD_URL)).append("source.db", source.get(FIELD_DB)).append("target.type", TARGET_TYPE).append("target.tableType", target.get(FIELD_TABLE_TYPE)).append("target.table", target.get(FIELD_TABLE)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		System.out.println(queryDocument);
		InformixDBCollection collection = db.getCollection(SystemCollection.REPLICATE.getName());
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try{
			connection = db.getConnection();
			
			// Select the last_seq of the most recent matching replication task
			StringBuilder sb = new StringBuilder("SELECT FIRST 1 "); //$NON-NLS-1$
			sb.append("bson_value_lvarchar").append("(data,'last_seq') FROM "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append(collection.getTableName()).append(" "); //$NON-NLS-1$
			AbstractIfxCollectionQueryProcessor queryProcessor = IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(collection, true);
			sb.append(queryProcessor.convertDBObjectToWhereClause(queryDocument));
			sb.append(" ORDER BY ").append("bson_get").append("(data,'").append("end_time").append("') DESC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			String sql = sb.toString();
			
			// The parameter values come from the same processor that produced the WHERE clause, so
			// the placeholders and their values line up.
			List<Object> parameters = queryProcessor.getParameterArguments();

			SqlLogUtils.logSql(sql, logger);

			pstmt = InformixCollectionUtils.getPreparedStatementForQuery(connection, collection, sql, options, false);
			
			InformixDMLUtils.processParametersForPreparedStatement(pstmt, parameters, logger);
			
			rs = pstmt.executeQuery();
			
			// No matching record returns null, and the caller then reads the feed from its start.
			if(!rs.next()){
				return null;
			}
			
			return rs.getString(1);
			
		}catch(SQLException e){
			logger.debug(MessageFormat.format("Unable to query {0}", collection.getName()), e); //$NON-NLS-1$
			// SQL errors become a NosqlException; the finally block closes the result set and
			// statement and returns the connection whatever happens.
			throw new NosqlException(MessageFormat.format("Unable to query {0}", collection.getName()), e); //$NON-NLS-1$
		}finally{
			JdbcObjectClosers.closeWithoutException(rs);
			JdbcObjectClosers.closeWithoutException(pstmt);
			db.returnConnection(connection);
		}
		
	}
	
	

	/**
	 * Checks run in order: source and target must be objects before their fields are examined, and
	 * the time-series keys are checked last, only for time-series targets.
	 */
	private void  verifyReplicationDocument(DBObject document){

		// First verify top-level fields
		verifyRequiredDBObjectFields("", document, REQUIRED_FIELDS);
		
		// Verify source and target fields
		verifyRequiredStringFields("source", (DBObject)document.get("source"), REQUIRED_FIELDS_SOURCE); //$NON-NLS-1$
		verifyRequiredStringFields("target", (DBObject)document.get("target"), REQUIRED_FIELDS_TARGET); //$NON-NLS-1$
		
		if(isTargetTimeseries(document)){
			verifyRequiredStringFields("target", (DBObject)document.get("target"), REQUIRED_FIELDS_TIMESERIES_TARGET); //$NON-NLS-1$
		}
		
		
	}

	
	/**
	 * A missing key and a non-string value give different messages, and the first failing field in
	 * list order stops the check.
	 */
	private void verifyRequiredStringFields(String name, DBObject document, List<String> requiredFields){
		for(String field : requiredFields){
			if(!document.containsField(field)){
				throw new NosqlException(MessageFormat.format("Missing {0} required field: {1}", name, field)); //$NON-NLS-1$
			}
			if(!(document.get(field) instanceof String)){
				throw new NosqlException(MessageFormat.format("The {0} field {1} must be an string", name, field)); //$NON-NLS-1$
			}
		}
	}
	
	

	/**
	 * Same as the string check but requires DBObject values, so "source": "x" is rejected as not
	 * an object.
	 */
	private void verifyRequiredDBObjectFields(String name, DBObject document, List<String> requiredFields){
		for(String field : requiredFields){
			if(!document.containsField(field)){
				throw new NosqlException(MessageFormat.format("Missing {0} required field: {1}", name, field)); //$NON-NLS-1$
			}
			if(!(document.get(field) instanceof DBObject)){
				throw new NosqlException(MessageFormat.format("The {0} field {1} must be an object", name, field)); //$NON-NLS-1$
			}
		}
	}
	
	
	


	/**
	 * Insert a list of bson objects to a collection table. Objects which fail with a
	 * primary key constraint violation are turned into upserts. In batch mode, the insert
	 * then starts again after the object which failed in the previous batch insert.
	 * 
	 * @param db DB instance
	 * @param collection the collection to which the specified list of bson objects are to be inserted (or upserted if insert fails with PK violation)
	 * @param insertObjectList the list of bson objects
	 * @param options session options
	 * 
	 * @return an array holding the number of inserted and the number of updated documents
	 * @throws Exception exception if one occurred while attempting to do the insert
	 */
	private int[] doCollectionInsertList_withUpsert(
			InformixDB db,
			InformixDBCollection collection, 
			List<BSONObject> insertObjectList,
			SessionOptions options
			) throws Exception
	{

		// Creates the target collection if needed before any insert is prepared.
		InformixCollectionUtils.ensureCollection(db, collection.getFullName(), logger);

		Connection connection = null;
		PreparedStatement pstmt = null;
		boolean inserted = false;
		int nInserted = 0;
		int nUpdated = 0;
		int attempts = 0;
		// At most two attempts; the second runs only after a statement error with one of the two
		// codes handled below, and the statement is re-prepared for it.
		while(!inserted && attempts < 2){
			attempts++;
			try{
				try{
					connection = db.getConnection();
					// Parameters are the computed id, the document as an IfxDBObject, and a flag
					// the code sets to 0 for a plain insert.
					pstmt = InformixCollectionUtils.getPreparedStatementForInsertToCollection(connection, collection, options, false);
					
					for(int i=0; i<insertObjectList.size(); i++){
						BSONObject insertObj = insertObjectList.get(i);
						IfxInsertProcessor.validateDocumentForInsert(insertObj);
						
						// The row id comes from the session's document id algorithm, so two
						// documents with the same key collide on insert and take the upsert path.
						String id = options.getDocumentIdAlgorithm().calculateId(insertObj);
						pstmt.setString(1, id);
						pstmt.setObject(2, IfxDBObject.ensureIfxDBObject(insertObj));
						pstmt.setInt(3, 0); // Insert not upsert
						
						// With batching, rows are only queued here and all run in executeBatch;
						// without it, each row runs at once and a duplicate is upserted on the
						// spot.
						if(options.isInsertBatchEnabled()){
							pstmt.addBatch();
						}else{
							try{
								pstmt.execute();
								nInserted++;
							}catch(SQLException e){
								// These two error codes are the ones this method treats as primary
								// key violations; any other SQL error is rethrown to the retry
								// handler.
								if((e.getErrorCode() == -268) || (e.getErrorCode() == -239)){
									nUpdated += doCollectionUpsert(db, collection, insertObj);
								}else{
									throw e;
								}
							}
						}
					}
					if(options.isInsertBatchEnabled()){
						try{
							int[] result = pstmt.executeBatch();
							for(int count : result){
								nInserted += count;
							}
						}catch(BatchUpdateException e){
							// The code takes the length of the update counts as the number of rows
							// inserted before the failing one: with 10 objects failing at index 3,
							// it counts 3 inserts, upserts object 3, then recurses on objects 4 to
							// 9.
							if((e.getErrorCode() == -268) || (e.getErrorCode() == -239)){
								// A batch update exception triggered by a primary key violation.
								nInserted += (e.getUpdateCounts().length);
								int insertFailureIndex = e.getUpdateCounts().length;
								nUpdated += doCollectionUpsert(db, collection, insertObjectList.get(insertFailureIndex));
								// The recursive call opens its own connection and statement and
								// may recurse again, once per duplicate found in batch mode.
								int[] result = doCollectionInsertList_withUpsert(db, collection, insertObjectList.subList(insertFailureIndex+1, insertObjectList.size()), options);
								nInserted += result[0];
								nUpdated += result[1];
							}else{
								throw e;
							}
						}
					}
				}catch(SQLException e){
					// The database layer sees the exception first; the retry below then happens
					// only for the two codes handled here.
					db.processDatabaseException(e, connection);
					
					if(attempts >= 2){
						throw e;
					}else if(e.getErrorCode() == -267){
						// Invalid cursor name
						pstmt = InformixCollectionUtils.getPreparedStatementForInsertToCollection(connection, collection, options, true);
					}else if(e.getErrorCode() == -208){
						// clear cache and re-prepare statement
						WrappedConnection.clearPreparedStatementCache(connection);
						pstmt = InformixCollectionUtils.getPreparedStatementForInsertToCollection(connection, collection, options, true);
					}else{
						throw e;
					}
					// continue skips setting inserted, so finally releases this attempt's
					// resources and the loop tries once more.
					continue;
				}
				inserted = true;
			}finally{
				// Runs after every attempt: the cursor and the statement are closed according to
				// the session options, and the connection is returned.
				if(options.isInsertCursorCloseEnabled()){
					JdbcObjectClosers.closeCursor(pstmt);
				}
				
				if(!options.isInsertPreparedStatementCacheEnabled()){
					// statement cache not in use, so close the statement explicitly
					JdbcObjectClosers.closeWithoutException(pstmt);
				}

				// return the connection
				if(connection != null){
					db.returnConnection(connection);
				}
			}
			
		}

		// Index 0 holds the insert count and index 1 the update count, the order the collection
		// replicate method reads them in.
		int[] result = {nInserted, nUpdated};
		return result;
	}
	
	
	

	private int doCollectionUpsert(
			InformixDB db,
			InformixDBCollection collection,
			BSONObject upsertObject
			) throws Exception
	{
		// Matches the stored row by the document's _id and sends the full incoming document as the
		// update document; the rows-affected count is what the caller adds to its updated total.
		UpdateRequest updateRequest = new UpdateRequest(db.getSession(), collection, new BasicDBObject("_id", upsertObject.get("_id")), new BasicDBObject(upsertObject.toMap()), true, false);
		ResponseWrapper rw = updateRequest.process();
		if(rw.getException()!=null){
			throw rw.getException();
		}
		return rw.rowsAffected();
	}

}
