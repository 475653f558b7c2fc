/*
 * Runs the importCollection command. It checks the collection name, the file path, the file's
 * existence and readability, and the format, all taken from the command document. It then gives
 * the file to one of three processors, which read documents and insert them into the named
 * collection. Every processor follows the same steps from the abstract base: start a stopwatch and
 * open a reader, insert each object that shouldImport allows, stop when continueProcessing fails,
 * then close the reader and stop the watch. Import errors are stored rather than thrown, and
 * process rethrows them after importDocuments returns. On success the reply carries the count,
 * elapsed milliseconds and a documents-per-second rate.
 */
package com.ibm.nosql.informix.command.administration;

import com.ibm.arcs.basic.time.StopWatch;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.JSONDBCallback;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.informix.json.JSON;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.BSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportCollectionCommand implements Command {
    private static final Logger logger = LoggerFactory.getLogger(ImportCollectionCommand.class);
    private static final String name = "importCollection";
    /**
     * These are the accepted values of the optional format field. process checks against this list
     * before choosing a processor, so a new format must be added both here and to the branch that
     * builds processors.
     */
    private static final List<String> validFormats = Arrays.asList("json", "jsonArray", "csv");

    public ImportCollectionCommand() {
        // empty
    }

    /**
     * Return the command name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Is the document for this command. importCollection command looks like:
     * Shell is: db.runCommand({ "importCollection" : "mycol", "file" : "/path/to/myfile/mycol.dat" })
     * The first field of the query must be 'importCollection'.
     */
    @Override
    public boolean is( QueryRequest request ) {
        // find the query field
        DBObject object = request.getQuery();
        // The command is recognized only when its name is the first field of the query, as in
        // {importCollection: "mycol", file: ...}; the same name in a later field does not match.
        String firstFieldName = DocumentFieldHelper.getFirstField( object );
        // is it a command
        return name.equals( firstFieldName );
    }

    /**
     * Do we have the privilege to importCollection?
     */
    @Override
    public boolean can( QueryRequest request ) {
        // Authorization uses the importCollection privilege for the request namespace; process
        // does not repeat this check.
        return request.getDB().getDBAuthorization()
                .can( request.getSession(), PrivilegeAction.importCollection, request.getNamespace() );
    }

    @Override
    public ResponseWrapper process( QueryRequest request ) {
        // Each validation failure adds one error with code 1000 and returns at once. The checks
        // therefore run in a fixed order (name, file, existence, readability, format), and only
        // the first failure is reported.
        ResponseBuilder rb = request.getSession().getResponseBuilder();

        // get the query object
        DBObject query = request.getQuery();

        // get the collection name
        String collectionName = DocumentFieldHelper.getFieldAsString( query, "importCollection" );
        if( collectionName == null ) {
            rb.addErrorMessage("A collection name must be specified", null, 1000 );
            return new ResponseWrapper( rb.get() );
        }

        // get the file name
        String filePath = DocumentFieldHelper.getFieldAsString( query, "file" );
        if( filePath == null ) {
            rb.addErrorMessage("A fully-qualified path to a file must be specified", null, 1000 );
            return new ResponseWrapper( rb.get() );
        }

        // check that the file exists and we have permission to read it
        File file = new File( filePath );
        // Existence and readability are checked before any processor opens the file, so these
        // common cases get a specific message instead of the generic import failure.
        if( ! file.exists() ) {
            rb.addErrorMessage( MessageFormat.format("The file ''{0}'' does not exist.",filePath), null, 1000 );
            return new ResponseWrapper( rb.get() );
        }

        if( ! file.canRead() ) {
            rb.addErrorMessage( MessageFormat.format("The file ''{0}'' can not be read from (no permission).",filePath), null, 1000 );
            return new ResponseWrapper( rb.get() );
        }

        // get the format of the input file - default to json
        String format = DocumentFieldHelper.getFieldAsString( query, "format" );
        // When format is missing, the file is read as json, one document per line.
        if( format == null ) {
            format = "json";
        }

        if( ! validFormats.contains( format ) ) {
            rb.addErrorMessage( MessageFormat.format("Invalid format {0} specified. Format must be one of {1}", format, validFormats), null, 1000);
            return new ResponseWrapper( rb.get() );
        }

        DBCollection col = request.getDB().getCollection( collectionName );

        AbstractImportProcessor importer;
        if( format.equals("json") ) {
            importer = new JsonFormatImportProcessor( file, col );
        } else if( format.equals("jsonArray") ) {
            importer = new JsonArrayFormatImportProcessor( file, col );
        }  else if( format.equals("csv") ) {
            importer = new CsvFormatImportProcessor( file, col );
        } else {
            // This branch runs only if validFormats gains a value that has no processor above. It
            // also leaves importer assigned on every path.
            rb.addErrorMessage( MessageFormat.format("Invalid format {0} specified. Format must be one of {1}", format, validFormats), null, 1000);
            return new ResponseWrapper( rb.get() );
        }

        try {
            importer.importDocuments();
            // The builder is reset before either the success or the failure reply is built, so the
            // reply holds only this command's result.
            rb.reset();

            // Read, parse and insert errors are stored by the processor instead of thrown, so
            // rethrowing here sends them to the catch below. The failure reply carries no count of
            // documents inserted before the error.
            if( importer.getPendingException() != null ) {
                throw importer.getPendingException();
            }

            BasicDBObject ok = new BasicDBObject( "ok", 1.0f );

            ok.put( "n", importer.getImportedDocumentCount() );
            ok.put("millis", importer.getElapsedTimeInMillis() );

            // put the "rate" in n/sec
            double rate = importer.getImportedDocumentCount() / (importer.getElapsedTimeInMillis() / 1000.0 );
            ok.put("rate", rate );

            rb.addObject( ok );

            return new ResponseWrapper( rb.get() );
        } catch( Exception e ) {
            // Any exception, whether a stored import error or one raised while building the reply,
            // is logged with its stack trace. It becomes a single error with code 1000 that
            // includes a message built from the exception.
            String msg = MessageFormat.format( "Unable to import to collection {0} from file {1}", collectionName, filePath );
            logger.error( msg, e );
            rb.reset();
            rb.addErrorMessage( msg, ResponseBuilder.createMessageFromException( e ), 1000 );
            return new ResponseWrapper( rb.get() );
        }
    }

    /**
     * Each processor is used once: the counter and stopwatch are never reset. Subclasses must call
     * beforeProcessing first and afterProcessing last in importDocuments, because the reader
     * opened by the first is closed only by the second.
     */
    private abstract static class AbstractImportProcessor {
        protected final File file;
        protected final DBCollection collection;
        protected BufferedReader reader;
        /**
         * This holds the first recorded error. Once it is set, shouldImport and continueProcessing
         * both return false, so no further document is inserted and the read loops stop.
         */
        protected Exception pendingException   = null;
        protected int importedDocumentCount    = 0;
        protected final StopWatch watch        = new StopWatch();

        protected AbstractImportProcessor( File file, DBCollection collection ) {
            this.file       = file;
            this.collection = collection;
        }

        public Exception getPendingException() {
            return pendingException;
        }

        public int getImportedDocumentCount() {
            return importedDocumentCount;
        }

        public long getElapsedTimeInMillis() {
            return watch.getElapsed();
        }

        public abstract void importDocuments();

        /**
         * A failure to open the file is recorded rather than thrown, and reader stays null. The
         * close in afterProcessing then fails on null, and that failure is dropped because an
         * error is already recorded.
         */
        protected void beforeProcessing() {
            watch.start();
            try {
                this.reader = new BufferedReader(new FileReader( file ));
            } catch( Exception e ) {
                pendingException = e;
            }
        }

        /**
         * Only values that parse to a DBObject are inserted. Anything else, such as a bare number,
         * is skipped without error, and the loop continues as long as the value is not null.
         */
        protected  boolean shouldImport( Object o ) {
            return ( pendingException == null && o instanceof DBObject );
        }

        protected void importObject( Object o ) {
            collection.insert( (DBObject) o );
            importedDocumentCount++;
        }

        /**
         * A null object ends the loop. readOneJson returns null at end of file, and a line that
         * parses to null also stops the json import.
         */
        protected  boolean continueProcessing( Object o ) {
            return ( pendingException == null && o != null );
        }

        /**
         * The first error wins: a close failure is recorded only if nothing failed before it. The
         * stopwatch stops after the close, so the elapsed time includes it.
         */
        protected void afterProcessing() {
            try {
                reader.close();
            } catch( Exception e ) {
                if( pendingException == null ) {
                    pendingException = e;
                }
            }
            watch.stop();
        }
    }

    /**
     * Reads one JSON document per line of the file through the buffered reader.
     */
    private static class JsonFormatImportProcessor extends AbstractImportProcessor {
        private JsonFormatImportProcessor( File file, DBCollection collection ) {
            super( file, collection );
        }

        @Override
        public final void importDocuments() {
            this.beforeProcessing();

            String line = null;
            Object o    = null;
            try {
                while( ( line = reader.readLine() ) != null ) {
                    // Each line is parsed on its own with JSONDBCallback. BSONObject results are
                    // converted with ensureIfxDBObject before the DBObject check in shouldImport.
                    o = JSON.parse(line, new JSONDBCallback());
                    if( o instanceof BSONObject ) {
                        o = IfxDBObject.ensureIfxDBObject(o);
                    }
                    if( shouldImport( o ) ) {
                        importObject( o );
                    }

                    if( ! continueProcessing( o ) ) {
                        break;
                    }
                }
            } catch( Exception e ) {
                // A parse or insert failure is stored and ends the loop; afterProcessing still
                // closes the reader and stops the watch.
                pendingException = e;
            }

            afterProcessing();
        }
    }

    /**
     * Reads a file holding one JSON array of documents, using a RandomAccessFile and its channel.
     * The BufferedReader opened by beforeProcessing is not read here and is only closed in
     * afterProcessing.
     */
    private static class JsonArrayFormatImportProcessor extends AbstractImportProcessor {
        private JsonArrayFormatImportProcessor( File file, DBCollection collection ) {
            super( file, collection );
        }

        @Override
        public void importDocuments() {
            beforeProcessing();

            RandomAccessFile rf = null;
            try {
                rf = new RandomAccessFile( file, "r" );
            } catch( FileNotFoundException e ) {
                pendingException = e;
                afterProcessing();
                return;
            }

            FileChannel ch = rf.getChannel();
            char ch1;

            // skip up to the first [ of the array
            try {
                // Bytes before the first '[' are discarded. If the file has no '[', readByte
                // reaches end of file and the IOException is recorded.
                do {
                    ch1 = (char) rf.readByte();
                } while( ch1 != '[' );
            } catch( IOException e ) {
                pendingException = e;
                closeWithoutException( rf );
                afterProcessing();
                return;
            }

            // import each document
            while( true ) {
                Object obj = null;
                try {
                    obj = readOneJson(rf, ch);
                    if( obj instanceof BSONObject ) {
                        obj = IfxDBObject.ensureIfxDBObject(obj);
                    }

                    if( shouldImport( obj )) {
                        this.importObject( obj );
                    }

                } catch( IOException e ) {
                    // The file is closed here, and the check below ends the loop because obj is
                    // null. The close after the loop is then a second close whose outcome is
                    // ignored.
                    pendingException = e;
                    closeWithoutException( rf );
                }

                if( ! continueProcessing( obj ) ) {
                    break;
                }
            }

            closeWithoutException( rf );

            this.afterProcessing();
        }
    }

    /**
     * Finds one top-level {...} object by scanning bytes from the current file position and
     * counting braces, then rereads that byte range through the channel and parses it. Braces
     * inside double-quoted strings are ignored and backslash escapes are honoured, so {"a":"}"} is
     * one object. Commas and the closing ']' between objects are consumed by the first loop. Each
     * byte is cast to a char, so the scan relies on the structural characters being single bytes.
     */
    private static Object readOneJson( RandomAccessFile rf, FileChannel ch ) throws IOException {
        char ch1 = '\0';
        int curl = 0;
        long startoff = 0;
        long endoff = 0;

        final long len = rf.length();

        // skip the first bracket
        do {
            // The channel from getChannel shares the file pointer with rf, so this compares the
            // read position with the file length. Reaching the end before another '{' returns
            // null, which is how the array's closing ']' ends the import.
            if( ch.position() == len ) {
                // came to the end of file
                return null;
            }

            ch1 = (char) rf.readByte();
        } while( ch1 != '{' );

        curl++;
        // The opening brace has just been read, so its offset is one less than the current
        // position.
        startoff = ch.position() - 1;

        boolean instr = false;
        boolean esc = false;
        do {
            ch1 = (char) rf.readByte();
            if( instr ) {
                if( esc ) {
                    esc = false;
                } else if( ch1 == '\\' ) {
                    esc = true;
                } else if( ch1 == '"' ) {
                    instr = false;
                }
            } else if( ch1 == '"' ) {
                instr = true;
            } else if( ch1 == '{' ) {
                curl++;
            }
        } while( instr || ( ch1 != '}' ) || ( --curl != 0 ) );

        endoff = ch.position() - 1;

        // generate a java string from this document and pass it to JSON parser to
        // generate the document
        ByteBuffer byteBuf = ByteBuffer.allocate( (int)( endoff - startoff + 1 ) );
        // A positional read does not move the channel position, so the next call resumes just
        // after the closing brace. The loop repeats because one read may fill only part of the
        // buffer.
        while( byteBuf.hasRemaining() && ( ch.read(byteBuf, startoff + byteBuf.position()) > 0 ) ) {
        }
        // The bytes are decoded with the platform default charset.
        String jsondoc = new String(byteBuf.array());

        Object obj = JSON.parse(jsondoc, new JSONDBCallback());
        return obj;
    }

    /**
     * Close errors are discarded here. It is used where an error is already recorded or where the
     * file may already be closed.
     */
    private static void closeWithoutException( Closeable closeable ) {
        try {
            closeable.close();
        } catch( Exception e ) {
            // empty handler
        }
    }

    /**
     * The first line holds field names, and each later line becomes one document with values
     * matched to those names by position. Values are parsed as JSON, so strings must be quoted:
     * the header a,b with the line "x",1 gives {a: "x", b: 1}.
     */
    private static class CsvFormatImportProcessor extends AbstractImportProcessor {
        private String[] fields = null;

        private CsvFormatImportProcessor( File file, DBCollection collection ) {
            super( file, collection );
        }

        @Override
        public void beforeProcessing() {
            super.beforeProcessing();
            try {
                // read the 1st line and get the list of fields that will
                // be imported
                String str = reader.readLine();
                // A header of name,age gives fields [name, age]. Names are not trimmed, and
                // String.split drops trailing empty names.
                fields = str.split( "," );
            } catch( IOException e ) {
                pendingException = e;
            }
        }

        @Override
        public void importDocuments() {
            beforeProcessing();

            String line = null;
            DBObject o  = null;
            try {
                while( ( line = reader.readLine() ) != null ) {
                    o          = new BasicDBObject();
                    List<String> slist = splitLine( line );

                    String value;
                    // Values past the number of header fields are dropped, and a line with fewer
                    // values leaves the missing fields absent.
                    for( int i = 0; i < fields.length && i < slist.size(); i++ ) {
                        value = slist.get( i );
                        o.put( fields[ i ], JSON.parse(value, new JSONDBCallback()) );
                    }

                    if( shouldImport( o ) ) {
                        importObject( o );
                    }

                    // o is never null here, so the loop stops early only when an error has been
                    // recorded.
                    if( ! continueProcessing( o ) ) {
                        break;
                    }
                }
            } catch( Exception e ) {
                pendingException = e;
            }

            afterProcessing();
        }

        /**
         * Splits on commas outside double quotes and keeps the quotes for the JSON parse. For
         * example, "a,b",1 gives ["\"a,b\"", "1"]. A quote preceded by a backslash does not toggle
         * the quoted state. An empty line gives an empty list, so a document with no fields is
         * inserted.
         */
        private List<String> splitLine( String line ) {
            ArrayList<String>   sList    = new ArrayList<String>();
            if( line != null && line.length() > 0 ) {
                char ch1        = ' ';
                char ch2        = ' ';
                boolean instr   = false;
                int startoff    = 0;
                int endoff      = 0;

                for( endoff = 0; endoff < line.length(); endoff++ ) {
                    ch2  = line.charAt( endoff );
                    if( ch2 == '"' ) {
                        if( ( endoff == 0 ) || ( ch1 != '\\' ) ) {
                            instr = !instr;
                        }
                    } else if ( ch2 == ',' ) {
                        if( !instr ) {
                            // found end of the object
                            // break the sub string to a new list object
                            String str = line.substring( startoff, endoff );
                            sList.add( str );
                            startoff = endoff + 1;
                        }
                    }

                    ch1 = ch2;
                }

                // The text after the last comma is added only when it is not empty, so a line such
                // as 1, yields just ["1"].
                if( startoff < line.length() ) {
                    String r = line.substring( startoff );
                    sList.add( r );
                }
            }

            return sList;
        }
    }

    @Override
    public String getHelp() {
        return "import a collection from a file";
    }

    @Override
    public DBObject getInfo() {
        BasicDBObject self = new BasicDBObject();
        self.put("help", this.getHelp());
        // Marks the command as not admin-only.
        self.put("adminOnly", false);
        return( new BasicDBObject( name, self ) );
    }
}
