/*
 * Handles the exportCollection command. It writes the documents of one collection that match an
 * optional query and projection to a file on the server, as newline-separated JSON, a single JSON
 * array, or CSV. process validates the request, picks one of the nested export processors and
 * hands it to InformixDMLUtils.processCollectionQuery, which drives its before, per-document and
 * after callbacks. The processors keep a writer, a document count, a stopwatch and a pending
 * exception in their base class, and they record failures there instead of throwing them. process
 * rethrows that failure afterwards so it becomes an error reply. On success the reply carries the
 * count, the elapsed milliseconds and a documents-per-second rate.
 */
package com.ibm.nosql.informix.command.administration;

import com.ibm.arcs.basic.time.StopWatch;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.InformixDMLUtils;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.query.IResultSetProcessor;
import com.ibm.nosql.informix.query.MongoValueUtils;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.util.DBObjectUtils;
import com.informix.json.JSON;
import com.informix.json.JSONSerializers;
import com.informix.json.ObjectSerializer;

import java.io.File;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExportCollectionCommand implements Command {
	
	private static final String name = "exportCollection";
	
	/**
	 * Accepted values of the format field. json is used when the field is absent, and this list is
	 * echoed back in the error message for any other value.
	 */
	private static final List<String> validFormats = Arrays.asList( "json" , "jsonArray" , "csv" ); 

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean is(QueryRequest request) {
		// The command is recognised by its name being the first field of the command document, and
		// that field's value is the collection name.
		String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
		return name.equals(firstField);
	}
	
	@Override
	public boolean can(QueryRequest request) {
		return request.getDB().getDBAuthorization().can( request.getSession() , PrivilegeAction.exportCollection , request.getNamespace() );
	}
	
	@Override
	public ResponseWrapper process(QueryRequest request) {
		
		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		DBObject query = request.getQuery();
		
		String collectionName = DocumentFieldHelper.getFieldAsString( query , name );

		// Every validation failure returns early with an error message and code 1000, before any
		// file is opened.
		if ( !request.getDB().doesCollectionExist( collectionName ) ) {
			responseBuilder.addErrorMessage(MessageFormat.format("No collection named {0} could be found", collectionName), null, 1000);
			return new ResponseWrapper(responseBuilder.get());
		}
		
		String filePath = DocumentFieldHelper.getFieldAsString( query , "file" );
		if ( filePath == null ) {
			responseBuilder.addErrorMessage("A fully-qualified path to a file must be specified", null, 1000);
			return new ResponseWrapper(responseBuilder.get());
		}
		
		DBObject exportQuery;
		// query and fields are optional, and an empty document stands in for each when it is
		// absent.
		if ( query.containsField( "query" ) ) exportQuery = (DBObject) query.get( "query" );
		else exportQuery = new BasicDBObject();
		
		DBObject exportFields;
		if ( query.containsField( "fields" ) ) exportFields = (DBObject) query.get( "fields" );
		else exportFields = new BasicDBObject();

		String format = DocumentFieldHelper.getFieldAsString( query , "format" );
		if ( format == null ) format = "json";
		if ( !validFormats.contains( format ) ) {
			responseBuilder.addErrorMessage(MessageFormat.format("Invalid format {0} specified. Format must be one of {1}" , format , validFormats ), null, 1000);
			return new ResponseWrapper(responseBuilder.get());
		}
		
		
		AbstractExportProcessor exportProcessor; 
		if ( format.equals( "json" ) ) {
			exportProcessor = new JsonFormatExportProcessor( new File( filePath ) );
		} else if ( format.equals( "jsonArray" ) ) {
			exportProcessor = new JsonArrayFormatExportProcessor( new File( filePath ) );
		} else if ( format.equals( "csv" ) ) {
			
			// CSV needs an explicit inclusion projection because its columns are the projection's
			// keys.
			if ( exportFields.keySet().size() == 0 ) {
				responseBuilder.addErrorMessage( MessageFormat.format( "At least one field must be specified when exporting using the {0} format" , format ), null, 1000);
				return new ResponseWrapper(responseBuilder.get());
			}
			
			// _id becomes a column unless it is excluded. For example, fields {name:1} becomes
			// {name:1,_id:1}, and {name:1,_id:0} ends up as just {name:1} after the loop below.
			if ( exportFields.get("_id") == null ) {
				exportFields.put( "_id" , 1 );
			}
			
			for ( Map.Entry<String , Object> entry : (Set<Map.Entry<String,Object>>) exportFields.toMap().entrySet() ) {
				// Any false-like value on a field other than _id, such as {age:0}, is rejected,
				// since an exclusion cannot name the columns to write.
				if ( !MongoValueUtils.isMongoTrueValue( entry.getValue() ) ) {
					if ( entry.getKey().equals( "_id" ) ) {
						exportFields.removeField( "_id");
					} else {
						responseBuilder.addErrorMessage( MessageFormat.format( "You must specify the fields to include, not exclude, in the projection when using the {0} format" , format ), null, 1000);
						return new ResponseWrapper(responseBuilder.get());
					}
				}
			}			
			
			exportProcessor = new CsvFormatExportProcessor( new File( filePath ) , exportFields );
		
		} else {
			responseBuilder.addErrorMessage( MessageFormat.format( "Invalid format {0} specified. Format must be one of {1}" , format , validFormats ), null, 1000);
			return new ResponseWrapper(responseBuilder.get());
		}
		
		try {
			// Runs the filtered, projected query over the collection and streams each result row
			// through the chosen processor.
			QueryRequest collectionQuery = new QueryRequest( request.getSession() , request.getDB().getCollection( collectionName ) , exportQuery , exportFields , 0 , 0 , Integer.MIN_VALUE);
			InformixDMLUtils.processCollectionQuery( collectionQuery , exportProcessor );
			
			// Clears whatever the builder already holds, so the reply contains only the outcome
			// added below.
			responseBuilder.reset();
			
			// Errors from opening, writing or closing the file are recorded by the processor
			// rather than thrown, so they are raised here and handled by the catch block.
			if ( exportProcessor.getPendingException() != null ) throw exportProcessor.getPendingException();

			BasicDBObject response = new BasicDBObject( "ok" , 1.0f );
			response.put( "n" , exportProcessor.getExportedDocumentCount() );
			response.put( "millis" , exportProcessor.getElapsedTimeInMillis() );

			// Documents per second. For example, 500 documents in 250 ms gives 500 / 0.25 = 2000.
			// With 0 elapsed ms the double division gives Infinity, or NaN when nothing was
			// exported.
			double rate = ( (double) exportProcessor.getExportedDocumentCount() / (double) ( (double) exportProcessor.getElapsedTimeInMillis() / (double) 1000 ) );
			
			response.put( "rate" , rate );
			
			responseBuilder.addObject(response);
			return new ResponseWrapper(responseBuilder.get());

		} catch ( Exception e ) {
			responseBuilder.reset();
			responseBuilder.addError(e);
			// The reply carries both the exception and a message naming the collection and target
			// file, with the exception text as detail.
			responseBuilder.addErrorMessage(MessageFormat.format("Unable to export collection {0} to file {1}", collectionName, filePath), e.getMessage(), 1000);
			return new ResponseWrapper(responseBuilder.get());
		}
		
	}

	@Override
	public String getHelp() {
		return "export a collection to a file";
	}
	
	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put( "help" , getHelp() );
		info.put( "adminOnly" , false );
		return new BasicDBObject( name , info );
	}


	/**
	 * Shared lifecycle for the export formats. beforeProcessing starts timing and opens the file,
	 * the subclass process writes each document, and afterProcessing flushes, closes and stops
	 * timing. pendingException holds the first failure, and once it is set shouldProcess and
	 * continueProcessing return false so the remaining rows are skipped.
	 */
	private static abstract class AbstractExportProcessor implements IResultSetProcessor {
		protected final File file;
		protected PrintWriter pw;
		protected Exception pendingException = null;
		protected int exportedDocumentCount = 0;
		protected final StopWatch watch = new StopWatch();

		protected AbstractExportProcessor( File file ) {
			this.file = file;
		}

		public Exception getPendingException() {
			return pendingException;
		}

		public int getExportedDocumentCount() {
			return exportedDocumentCount;
		}

		public long getElapsedTimeInMillis() {
			return watch.getElapsed();
		}

		@Override
		public void beforeProcessing() {
			watch.start();
			try {
				pw = new PrintWriter( file );
			} catch ( Exception e ) {
				pendingException = e;
			}
		}

		@Override
		public boolean shouldProcess(IfxDBObject dbObject) {
			return pendingException == null;
		}

		@Override
		public boolean continueProcessing( IfxDBObject dbObject ) {
			return pendingException == null;
		}

		@Override
		public void afterProcessing() {
			try {
				pw.flush();
				pw.close();
			} catch ( Exception e ) {
				// Only the first failure is kept, so a write error is not masked by a later close
				// error.
				if ( pendingException == null ) pendingException = e;
			}
			// The stopwatch stops even when closing fails, so an elapsed time is always available
			// for the reply.
			watch.stop();
		}
	}
	
	/**
	 * Writes one strictly serialized JSON document per line.
	 */
	private static class JsonFormatExportProcessor extends AbstractExportProcessor implements IResultSetProcessor {

		private ObjectSerializer serializer;

		private JsonFormatExportProcessor( File file ) {
			super( file );
		}
		
		@Override
		public void beforeProcessing() {
			// The serializer is set before the file is opened, so it is ready when rows arrive.
			this.serializer = JSONSerializers.getStrict();
			super.beforeProcessing();
		}

		@Override
		public void process( IfxDBObject dbObject ) {
			exportedDocumentCount++;
			pw.write( serializer.serialize( dbObject ) );
			pw.println();
		}

	}
	
	/**
	 * Writes all documents as one JSON array on a single line, for example [{...},{...}]. An empty
	 * result still produces [].
	 */
	private static class JsonArrayFormatExportProcessor extends AbstractExportProcessor implements IResultSetProcessor {

		private ObjectSerializer serializer;

		private boolean afterFirst = false;

		private JsonArrayFormatExportProcessor( File file ) {
			super( file );
		}
		
		@Override
		public void beforeProcessing() {
			this.serializer = JSONSerializers.getStrict();
			super.beforeProcessing();
			pw.write( "[" );
		}

		@Override
		public void process( IfxDBObject dbObject ) {
			exportedDocumentCount++;
			// afterFirst puts a comma before every element except the first, so no trailing comma
			// is written.
			if ( afterFirst ) pw.write( "," );
			pw.write( serializer.serialize( dbObject ) );
			afterFirst = true;
		}

		@Override
		public void afterProcessing() {
			// The closing bracket must be written before the base class closes the writer.
			pw.write( "]" );
			super.afterProcessing();
		}

	}
	
	/**
	 * Writes a header row of the projection's keys, then one row per document, iterating the same
	 * fields object so the cells line up with the header.
	 */
	private static class CsvFormatExportProcessor extends AbstractExportProcessor implements IResultSetProcessor {

		private final DBObject fields;

		private CsvFormatExportProcessor( File file , DBObject fields ) {
			super( file );
			this.fields = fields;
		}
		
		@Override
		public void beforeProcessing() {
			super.beforeProcessing();
			boolean afterFirst = false;
			for ( String key : fields.keySet() ) {
				if ( afterFirst ) pw.write( "," );
				pw.write( key.toString() );
				afterFirst = true;
			}
			pw.println();
		}

		@Override
		public void process( IfxDBObject dbObject ) {
			exportedDocumentCount++;
			boolean afterFirst = false;
			for ( String key : fields.keySet() ) {
				if ( afterFirst ) pw.write( "," );
				// Each cell is the value DBObjectUtils.recursiveGet finds for the column key,
				// written as JSON text.
				pw.write( JSON.serialize( DBObjectUtils.recursiveGet( dbObject , key ) ) );
				afterFirst = true;
			}
			pw.println();
		}

	}
}
