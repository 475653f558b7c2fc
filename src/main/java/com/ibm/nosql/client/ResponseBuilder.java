/*
 * Accumulates reply documents and header fields for one reply. It then either serializes them into
 * a little-endian reply message with a 36-byte header, or snapshots them into a cached Response.
 * The error helpers append an error document and set the flags to 2, and recurseException flattens
 * an exception chain into a single message. Every public instance method synchronizes on the
 * builder. A static counter shared by all builders supplies the message id, so each toBytes call,
 * each toBytesUsingEncoder call and the first get call consume a new id. Call reset to reuse a
 * builder for another reply.
 */
package com.ibm.nosql.client;

import org.apache.catalina.util.ConcurrentDateFormat;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.BSONObject;
import org.bson.BasicBSONEncoder;
import org.bson.io.BasicOutputBuffer;

public class ResponseBuilder {

	public static final String KEY_OK = "ok";
	public static final String KEY_MESSAGE = "msg";
	public static final String KEY_ERROR_MESSAGE = "errmsg";
	public static final String KEY_ERROR = "err";
	public static final String KEY_DOLLAR_ERROR = "$err";
	public static final String KEY_CODE = "code";

	/**
	 * Shared by all builders; formats instants in GMT with millisecond precision and a literal
	 * trailing Z.
	 */
	private static final ConcurrentDateFormat dateTimeFormat = new ConcurrentDateFormat(
	        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault(), new SimpleTimeZone(0, "GMT"));

	/**
	 * Message ids start at 1 and are taken with getAndIncrement, so concurrent builders get
	 * distinct ids.
	 */
	private static final AtomicInteger id = new AtomicInteger(1);
	private final ServerAddress serverAddress;
	private final DBDecoder decoder;

	private int responseTo;
	private int operation = 1;
	private int flags = 0;
	private long cursor = 0L;
	private int startingFrom = 0;
	private final List<DBObject> objects = new ArrayList<DBObject>();

	/**
	 * Cached result of get. It stays non-null until reset, so documents or header fields changed
	 * later are not reflected in it.
	 */
	private Response response;

	/**
	 * Uses a null decoder and a responseTo of 0; set the request id later with setResponseTo.
	 */
	public ResponseBuilder(ServerAddress serverAddress) {
		this(serverAddress, null, 0);
		this.operation = OpCode.OP_REPLY.getValue();
	}

	/**
	 * Replies to the given outgoing message by copying its id into responseTo.
	 */
	public ResponseBuilder(ServerAddress serverAddress, DBDecoder decoder, OutMessage message) {
		this(serverAddress, decoder, message.getId());
	}

	public ResponseBuilder(ServerAddress serverAddress, DBDecoder decoder, int responseTo) {
		this.serverAddress = serverAddress;
		this.decoder = decoder;
		this.responseTo = responseTo;
		this.operation = OpCode.OP_REPLY.getValue();
	}

	/**
	 * Clears the cached response, flags, cursor and documents, but keeps responseTo, operation and
	 * startingFrom.
	 */
	public synchronized void reset() {
		response = null;
		flags = 0;
		cursor = 0L;
		objects.clear();
	}

	public synchronized ServerAddress getServerAddress() {
		return serverAddress;
	}

	public synchronized DBDecoder getDecoder() {
		return decoder;
	}

	public synchronized int getResponseTo() {
		return responseTo;
	}

	public synchronized ResponseBuilder setResponseTo(int responseTo) {
		this.responseTo = responseTo;
		return this;
	}

	public synchronized int getOperation() {
		return operation;
	}

	public synchronized ResponseBuilder setOperation(int operation) {
		this.operation = operation;
		return this;
	}

	public synchronized int getFlags() {
		return flags;
	}

	public synchronized ResponseBuilder setFlags(int flags) {
		this.flags = flags;
		return this;
	}

	public synchronized long getCursor() {
		return cursor;
	}

	public synchronized ResponseBuilder setCursor(long cursor) {
		this.cursor = cursor;
		return this;
	}

	public synchronized int getStartingFrom() {
		return startingFrom;
	}

	public synchronized ResponseBuilder setStartingFrom(int startingFrom) {
		this.startingFrom = startingFrom;
		return this;
	}

	public synchronized void addObject(DBObject dbObject) {
		objects.add(dbObject);
	}

	public synchronized void addObjects(Collection<DBObject> dbObjects) {
		objects.addAll(dbObjects);
	}

	/**
	 * An SQLException passes its vendor error code as the code field; any other exception produces
	 * a document whose code is null.
	 */
	public synchronized void addError(Exception e) {
		if (e instanceof SQLException) {
			addErrorMessage(createMessageFromException(e), null,
			                ((SQLException) SQLException.class.cast(e)).getErrorCode());
		} else {
			addErrorMessage(createMessageFromException(e), null, null);
		}
	}

	public synchronized void addErrorMessage(String message, String error, Integer code)
	        {
		// Overwrites any earlier flags with 2 instead of combining bits.
		setFlags(2);
		addObject(buildErrorObject(message, error, null, code));
	}

	public synchronized void addErrorMessage(String message, String error, String dollarError,
	        Integer code) {
		setFlags(2);
		addObject(buildErrorObject(message, error, dollarError, code));
	}

	/**
	 * Key order is code, ok, then the optional fields. For example ("x", null, null, 5) yields
	 * {code: 5, ok: 0.0, errmsg: "x"}, and a null code is still stored under the code key.
	 */
	public static DBObject buildErrorObject(String message, String error, String dollarError,
	        Integer code) {
		BasicDBObject object = new BasicDBObject(KEY_CODE, code);
		object.append(KEY_OK, 0.0);
		if (message != null) {
			object.append(KEY_ERROR_MESSAGE, message);
		}
		if (error != null) {
			object.append(KEY_ERROR, error);
		}
		if (dollarError != null) {
			object.append(KEY_DOLLAR_ERROR, dollarError);
		}
		return object;
	}

	public synchronized void clearObjects() {
		if (objects != null) {
			objects.clear();
		}
	}

	public synchronized DBObject getDBObject(int index) {
		return objects.get(index);
	}

	/**
	 * Returns the live internal list, so changes made through it alter what toBytes encodes.
	 */
	public synchronized List<DBObject> getDBObjects() {
		return objects;
	}

	public synchronized int write(PrintStream stream) {
		byte[] bytes = toBytes();
		stream.write(bytes, 0, bytes.length);
		return bytes.length;
	}

	/**
	 * Encodes every document first so the total length is known before the header is written, and
	 * the buffer is sized exactly. For example, documents of 20 and 30 bytes give a written length
	 * of 86.
	 */
	public synchronized byte[] toBytes() {
		int length = 0;
		int totalObjects = objects.size();
		byte[][] binaryObjects = new byte[totalObjects][];
		BasicBSONEncoder encoder = new BasicBSONEncoder();
		int i = 0;
		try {
			for (i = 0; i < totalObjects; i++) {
				BSONObject object = objects.get(i);
				byte[] binaryObject = encoder.encode(object);
				binaryObjects[i] = binaryObject;
				length += binaryObject.length;
			}
		} catch (Exception e) {
			// If any object fails to encode, reply with a single error object instead
			encoder.done();
			// The failing index i is reported, for example "Unable to encode object 3". The header
			// flags are left as they were, and the reply carries one document with code 0.
			length = 0;
			totalObjects = 1;
			binaryObjects = new byte[totalObjects][];
			String message = MessageFormat.format("Unable to encode object {0}", i);
			NosqlException me = new NosqlException(message, e);
			byte[] errorObject = encoder.encode(buildErrorObject(createMessageFromException(me),
			                                                     null, null, 0));
			binaryObjects[0] = errorObject;
			length += errorObject.length;
		}
		encoder.done();

		// The 36 header bytes are five ints (length, id, responseTo, operation, flags), an
		// eight-byte cursor, then ints for startingFrom and the document count. The length written
		// first counts the header too.
		length += 36;
		ByteBuffer buffer = ByteBuffer.allocate(length);
		// ByteBuffer defaults to big-endian, so the order must be switched before any putInt.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(length);
		buffer.putInt(id.getAndIncrement());
		buffer.putInt(responseTo);
		buffer.putInt(operation);
		buffer.putInt(flags);
		buffer.putLong(cursor);
		buffer.putInt(startingFrom);
		buffer.putInt(totalObjects);

		for (i = 0; i < totalObjects; i++) {
			buffer.put(binaryObjects[i]);
		}
		return buffer.array();
	}

	/** Builds the reply bytes by writing the header and objects through a BSON encoder. */
	public synchronized byte[] toBytesUsingEncoder() {
		BasicBSONEncoder encoder = new BasicBSONEncoder();
		BasicOutputBuffer buffer = new BasicOutputBuffer();
		encoder.set(buffer);
		encoder.writeInt(0); // Length, will be filled in at the end
		encoder.writeInt(id.getAndIncrement());
		encoder.writeInt(responseTo);
		encoder.writeInt(operation);
		encoder.writeInt(flags);
		encoder.writeLong(cursor);
		encoder.writeInt(startingFrom);
		encoder.writeInt(objects.size());

		for (DBObject object : objects) {
			encoder.putObject(object);
		}
		// At this point buffer.size() includes the header. After rewinding to position 0, the zero
		// placeholder written first is overwritten with the full length.
		int length = buffer.size();
		buffer.setPosition(0);
		encoder.writeInt(length);

		encoder.done();
		return buffer.toByteArray();
	}

	/**
	 * Copies the documents so the Response is not affected by later addObject calls; header values
	 * are those current at the first call.
	 */
	public synchronized Response get() {
		if (response == null) {
			List<DBObject> objectsCopy = new ArrayList<DBObject>(objects);
			response = new Response(serverAddress, objectsCopy, id.getAndIncrement(),
			                        getResponseTo(), getOperation(), getStartingFrom(), flags,
			                        cursor);
		}
		return response;
	}

	/**
	 * Example: an SQLException "bad" with code -204, SQL state 42704 and a cause IOException "io"
	 * gives "bad (SQL Code: -204, SQL State: 42704) | io".
	 */
	public static String createMessageFromException(Exception e) {
		StringBuilder message = new StringBuilder();
		List<Throwable> visited = new ArrayList<Throwable>();
		recurseException(message, e, visited);
		return message.toString();
	}

	/**
	 * Appends the message, or the simple class name when the message is null. It then follows the
	 * next SQL exception in preference to the cause, separated by " | ". The walk stops at a link
	 * whose message is null or that was already visited, which also ends cycles.
	 */
	public static void recurseException(StringBuilder message, Throwable currentThrowable,
	        List<Throwable> visited) {
		visited.add(currentThrowable);
		Throwable nextThrowable = null;
		if (currentThrowable.getMessage() != null) {
			message.append(currentThrowable.getMessage());

			// Report SQL codes to the client
			if (currentThrowable instanceof SQLException) {
				SQLException sqlException = (SQLException) currentThrowable;
				message.append(" (SQL Code: ");
				message.append(sqlException.getErrorCode());
				message.append(", SQL State: ");
				message.append(sqlException.getSQLState());
				message.append(")");
			}
		} else {
			message.append(currentThrowable.getClass().getSimpleName());
		}

		// Get the next exception for SQLExceptions
		if (currentThrowable instanceof SQLException) {
			SQLException sqlException = (SQLException) currentThrowable;
			nextThrowable = sqlException.getNextException();
		}

		// Fall back to the cause if there is no next exception
		if (nextThrowable == null) {
			nextThrowable = currentThrowable.getCause();
		}

		// Recurse if we moved to a new cause
		if ((nextThrowable != null) && (nextThrowable.getMessage() != null) &&
		        (!visited.contains(nextThrowable))) {
			message.append(" | ");
			recurseException(message, nextThrowable, visited);
		}
	}

	/**
	 * Formats the current instant in GMT, not the local zone, using the shared formatter.
	 */
	static final String getLocalTime() {
		Calendar cal = Calendar.getInstance();
		Date now = cal.getTime();
		return dateTimeFormat.format(now);
	}
}
