package com.ibm.nosql.server.iot;

import com.ibm.arcs.basic.unit.ByteUnit;
import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.BasicDBList;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.CommandResult;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBCursor;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.WriteConcern;
import com.ibm.nosql.client.WriteResult;
import com.ibm.nosql.informix.util.DBObjectProjectionUtils;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.ibm.nosql.informix.util.SystemCollection;
import com.ibm.nosql.informix.util.TimeSeriesDocumentUtilities;
import com.ibm.nosql.request.InsertRequest;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.UUID;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;

/** 
 * This class represents a sensor device.
 * <p>
 * A device has an assigned {@link UUID} id, a descriptive key, an optional descriptive text,
 * and an associated arbitrary metadata document, a 
 * {@link BSONObject}, represented in a form such as JSON.
 */
public class IotDevice {

    /**
     * The field name of the device id field.
     */
    static final String FIELD_ID = "id";
    
    /**
     * The field name of the device key field.
     */
    static final String FIELD_KEY = "key";
    
    /**
     * The field name of the device description field.
     */
    static final String FIELD_DESCRIPTION = "description";
    
    /**
     * The field name of the device metadata field.
     */
    static final String FIELD_METADATA = "metadata";
    
    /**
     * The field name of the device data field in the time series container.
     */
    static final String FIELD_DATA = "data";


	/** Database handle for the device and device data.
	 */
	private final DB db;
	/** A UUID used to identify the device and used to correlate a device to its time series data.
	 */
	private final UUID id;
	/** Descriptive key.
	 */
	private final String key;
	/** Descriptive text.
	 */
	private final String description;
	/** Arbitrary metadata describing the device, represented as a BSON/JSON {@link BSONObject}.
	 */
	private final BSONObject metadata;

	/**
	 * Create a IotDevice object.
	 * <p>
	 * The {@link #get(DB, DBObject)} method and other methods use it to create instances.
	 * 
	 * @param db the database for the device
	 * @param id the device id
	 * @param key a descriptive but transient key
	 * @param description a description of the device
	 * @param metadata the device metadata
	 */
	public IotDevice(DB db, UUID id, String key, String description, BSONObject metadata) {
		// The metadata object is stored as given, not copied, so later changes made by the caller
		// show through. Equality and hashing use only db and id.
		this.db = db;
		this.id = id;
		this.key = key;
		this.description = description;
		this.metadata = metadata;
	}

	/**
	 * Returns the database handle.
	 * 
	 * @return the database handle.
	 */
	public DB getDb() {
		return db;
	}

	/**
	 * Retrieves the id assigned to this device.
	 * 
	 * @return the <code>UUID</code> for this device.
	 */
	public UUID getId() {
		return id;
	}

	/**
	 * Returns a descriptive key for this device.
	 * <p>
	 * The key is user-defined, is not guaranteed to be unique,
	 * and may be <code>null</code> or <code>""</code>.
	 * 
	 * @return key of this device, or <code>null</code> or <code>""</code> if there isn't one.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Returns the descriptive text for this device.
	 * 
	 * @return the description text for this device.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the arbitrary metadata associated with this device represented as a BSON/JSON
	 * object.
	 * 
	 * @return the metadata document for this device.
	 */
	public BSONObject getMetadata() {
		return metadata;
	}

	public List<DBObject> getData() {
	    // Only this device's documents in devicedata are returned, matched by the string form of
	    // the id, as in the range overload.
	    DBCollection tsdata = db.getCollection("devicedata");
	    DBCursor cursor = tsdata.find(new BasicDBObject("id", id.toString()));
	    List<DBObject> results = cursor.toArray();
	    return results;
	}

	public List<DBObject> getData(Calendar start, Calendar end, String dateFormat, DBObject projection) {
	    DBCollection tsdata = db.getCollection("devicedata");
	    BasicDBObject query = new BasicDBObject();
	    // Data documents carry the id in string form, matching insertData. The device collection
	    // stores the UUID object itself.
	    query.append("id",  id.toString());
	    // Both bounds are inclusive, either may be null for an open range, and with neither bound
	    // all of this device's data is returned.
	    if (start != null && end != null) {
	        query.append("$and", Arrays.asList(new BasicDBObject("t", new BasicDBObject("$gte", start.getTime())),
	                                           new BasicDBObject("t", new BasicDBObject("$lte", end.getTime()))));
	    } else if (start != null) {
	        query.append("t", new BasicDBObject("$gte", start.getTime()));
	    } else if (end != null) {
	        query.append("t", new BasicDBObject("$lte", end.getTime()));
	    }

	    DBCursor cursor = tsdata.find(query, new BasicDBObject("t", Integer.valueOf(1)).append("data", Integer.valueOf(1)));
	    List<DBObject> results = new LinkedList<DBObject>();
        while (cursor.hasNext()) {
            DBObject dbo = cursor.next();
            // Every result must hold data as a sub-document, or an IllegalArgumentException ends
            // the whole read. A "t" key inside data overwrites the timestamp when lifted, and
            // convertDate then acts on that value.
            dbo = pullUpSubDocumentFields(dbo, "data", projection);
            dbo = convertDate(dbo, "t", dateFormat);
            results.add(dbo);
        }
        return results;
	}
	
	public static String createTimeSeriesQuery(Calendar start, Calendar end) {
	    StringBuilder sql =  new StringBuilder();
	    sql.append("SELECT id,tstamp,data FROM ");
	    sql.append("devicedata");
	    // An empty clause, from two null bounds, leaves the statement without a WHERE.
	    String where = createTimestampWhereClause(start, end);
	    if (where != null && where.length() > 0) {
	        sql.append(" WHERE ");
	        sql.append(where);
	    }
	    return sql.toString();
	}
	
	public static String createTimestampWhereClause(Calendar start, Calendar end) {
	    if (start == null && end == null) {
	        return "";
	    }
	    // A new formatter is made on each call because SimpleDateFormat is not thread-safe. Its
	    // calendar is fixed at UTC, so the literal 'Z' matches the printed instant. Bounds are
	    // appended in single quotes, as "t >= '…'" and "t <= '…'".
	    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	    format.setCalendar(new GregorianCalendar(new SimpleTimeZone(0,"GMT")));
	    
	    StringBuilder where = new StringBuilder();
	    if (start != null) {
	        where.append("t");
	        where.append(" >= '");
	        where.append(format.format(start.getTime()));
	        where.append("'");
	    }
	    if (end != null) {
	        // AND is added only when a start bound was written first.
	        if (where.length() > 0) {
	            where.append(" AND ");
	        }
	        where.append("t");
	        where.append(" <= '");
	        where.append(format.format(end.getTime()));
	        where.append("'");
	    }
	    return where.toString();
	}
	
	public ResponseWrapper insertData(Object data) {
        DBCollection tsdata = db.getCollection("devicedata");
        InsertRequest insertRequest = new InsertRequest(db.getSession(), tsdata, WriteConcern.FSYNCED);
        // Each element has its timestamp turned into a Date and all other fields moved under data.
        // The id is added afterwards, so it sits at top level beside t and not inside data. Every
        // element is prepared before process() is called, so a bad timestamp throws before any
        // document is sent.
        if (data instanceof BasicDBList) {
            BasicDBList list = (BasicDBList)data;
            for (Object o : list) {
                DBObject doc = IfxDBObject.ensureIfxDBObject(o);
                doc = ensureTimestamp(doc, "t");
                DBObject converted = pushDownNonTimestampFields(doc, "t", "data");
                converted.put("id",  id.toString());
                insertRequest.putObject(converted);
            }
            return insertRequest.process();
        } else if (data instanceof BSONObject) {
            DBObject doc = ensureTimestamp(IfxDBObject.ensureIfxDBObject(data), "t");
            DBObject converted = pushDownNonTimestampFields(doc, "t", "data");
            converted.put("id",  id.toString());
            insertRequest.putObject(converted);
            return insertRequest.process();
        } else {
            throw new IllegalArgumentException("data must be a BSONObject or a List");
        }
	}

    /**
     * Ensures that the <code>timestampField</code> in the specified input document is of type
     * <code>Date</code> or <code>Calendar</code>.  If it is a <code>String</code>, tries to convert it
     * to a <code>Date</code>.
     * <p>
     * If the string is has a non-null value, e.g. "2015-07-29T12:34:56.789+0000", 
     * attempts to convert it to a {@link GregorianCalendar}, then
     * get the {@link GregorianCalendar#getTime()} representation.
     * 
     * @param input an input document
     * @param timestampField name of the field holding the timestamp value
     * @return the input document with the converted timestamp field
     * @throws IllegalArgumentException if the timestamp field can't be converted
     */
    public static DBObject ensureTimestamp(DBObject input, String timestampField) {
        // The input is changed in place and returned. A String is converted to a Date; a Date or
        // Calendar is kept as is. A missing field, a null value or any other type raises
        // IllegalArgumentException.
        Object timestampObj = input.get(timestampField);
        if (timestampObj instanceof String) {
            String timestampString = (String)timestampObj;
            timestampObj = TimeSeriesDocumentUtilities.convertToCalendar(timestampString);
            if (timestampObj == null) {
                throw new IllegalArgumentException(MessageFormat.format("invalid timestamp format (input: {0})",
                                                                        timestampString));
            }
            timestampObj = ((GregorianCalendar)timestampObj).getTime();
        } 
        if (timestampObj instanceof Date || timestampObj instanceof Calendar) {
           input.put(timestampField, timestampObj);
           return input;    
        } else {
            throw new IllegalArgumentException("the timestamp field could not be converted to a Date or Calendar");
        }
    }
    
    /**
     * Converts the <code>Date</code> object in the specified <code>dateField</code> of the specified <code>input</code> object
     * to a <code>String</code> using the specified {@link SimpleDateFormat} pattern.
     * <p>
     * If <code>dateFormat</code> equals <code>"epochMillis"</code> (ignoring case) then the value will be converted to an epoch
     * millisecond string (<code>Long.toString()</code>) followed by <code>"L"</code>. 
     * 
     * @param input the JSON input
     * @param dateField name of the field referencing the date object
     * @param dateFormat the date format suitable for {@link SimpleDateFormat#SimpleDateFormat(String)}
     * @return the input with the converted date object
     */
    public static DBObject convertDate(DBObject input, String dateField, String dateFormat) {
        // With a null format, a Date stays a Date. Only Date values are converted; Calendar or
        // string values pass through unchanged.
        if (dateFormat == null) {
            return input;
        }
        Object dateObject = input.get(dateField);
        if (dateObject instanceof Date) {
            Date date = (Date)dateObject;
            // we delete the old field value 
            input.removeField(dateField);
            String convertedDateObject;
            if (dateFormat.equalsIgnoreCase("epochMillis")) {
                // For example, a Date of 1438173296789 milliseconds becomes "1438173296789L".
                convertedDateObject = Long.toString(date.getTime()) + "L";
            } else {
                // The pattern is applied in the JVM's default time zone. An invalid pattern makes
                // the SimpleDateFormat constructor throw IllegalArgumentException.
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                convertedDateObject = sdf.format(date);
            }
            // and store it as a string
            input.put(dateField, convertedDateObject);
            return input;
        } else {
            return input;
        }
    }
    
    /**
     * Pushes down non-timestamp fields of specified <code>input</code> object into a sub-document
     * under the key of the value of the specified <code>subDocField</code>.
     * <p>
     * For example, if
     * 
     * <pre>
     * input = {
     *     t: "2015-07-09T14:38:00.123Z",
     *     a: 1,
     *     b: "foo",
     *     c: [0,1]
     * }
     * 
     * timestampField = "t"
     * 
     * subDocField = "data"
     * </pre>
     * 
     * Then the return object will look like this:
     * 
     * <pre>
     * output = {
     *     t: "2015-07-09T14:38:00.123Z",
     *     data: {
     *         a: 1,
     *         b: "foo",
     *         c: [0,1]
     *     }
     * }
     * </pre>
     * 
     * @param input the input document
     * @param timestampField the name of the timestamp field
     * @param subDocField the name of the field to group all non-timestamp fields under
     * @return the converted <code>input</code> object
     */
    public static DBObject pushDownNonTimestampFields(DBObject input, String timestampField, String subDocField) {
        // The input itself becomes the sub-document and loses its timestamp field, so the caller
        // must not keep using it as a top-level document. A missing timestamp is stored as null.
        Object timestampValue = input.removeField(timestampField);
        BasicDBObject result = new BasicDBObject();
        result.put(timestampField, timestampValue);
        result.put(subDocField, input);
        return result;
    }
    
    /**
     * Pushes down all fields of the specified <code>input</code> object into a sub-document
     * under the key of the value of the specified <code>subDocField</code>, except for the fields
     * to keep at the top level.  Fields to keep that are missing or <code>null</code> are dropped.
     * <p>
     * For example, if
     * 
     * <pre>
     * input = {
     *     t: "2015-07-09T14:38:00.123Z",
     *     a: 1,
     *     b: "foo",
     *     c: [0,1]
     * }
     * 
     * fieldsToKeepAtTopLevel = {"t","geo"};
     * 
     * subDocField = "data"
     * </pre>
     * 
     * Then the return object will look like this:
     * 
     * <pre>
     * output = {
     *     t: "2015-07-09T14:38:00.123Z",
     *     data: {
     *         a: 1,
     *         b: "foo",
     *         c: [0,1]
     *     }
     * }
     * </pre>
     * 
     * @param input the input document
     * @param fieldsToKeepAtTopLevel an array of the fields that stay at the top level
     * @param subDocField the name of the field to group all other fields under
     * @return the converted <code>input</code> object
     * 
     */
    public static DBObject pushDownNonTimestampFields(DBObject input, String[] fieldsToKeepAtTopLevel, String subDocField) {
        // Every listed field is removed from the input, even an absent one. Only non-null values
        // are put back at top level, in array order, so a field holding an explicit null
        // disappears from both levels.
        Object[] values = new Object[fieldsToKeepAtTopLevel.length];
        for (int i = 0; i < fieldsToKeepAtTopLevel.length; i++) {
            String field = fieldsToKeepAtTopLevel[i];
            values[i] = input.removeField(field);
        }
        BasicDBObject result = new BasicDBObject();
        for (int i = 0; i < fieldsToKeepAtTopLevel.length; i++) {
            if (values[i] != null) {
                String field = fieldsToKeepAtTopLevel[i];
                result.put(field, values[i]);
            }
        }
        result.put(subDocField, input);
        return result;
    }
    /**
     * Pulls up the fields of the document under the key named <code>field</code> of the specified <code>input</code> object
     * and applies the specified <code>projection</code> to it.
     * <p>
     * For example, if
     * 
     * <pre>
     * input = {
     *     t: "2015-07-09T14:38:00.123Z"
     *     data: {
     *         a: 1,
     *         b: "foo",
     *         c: [0,1]
     *     }
     * }
     * field = "data"
     * projection = null
     * </pre>
     * 
     * Then the return object will look like this:
     * 
     * <pre>
     * output = {
     *     t: "2015-07-09T14:38:00.123Z",
     *     a: 1,
     *     b: "foo",
     *     c: [0,1]
     * }
     * </pre>
     * 
     * @param input the input document
     * @param field the name of the field to pull up
     * @param projection the projection to apply, if any
     * @return the output if everything went OK
     * 
     * @throws IllegalArgumentException if the field is not a sub-document
     * 
     * @see DBObjectProjectionUtils#processProjection(DBObject, DBObject)
     */
    public static DBObject pullUpSubDocumentFields(DBObject input, String field, DBObject projection) {
        // get the sub-document
        Object o = input.get(field);
        // The projection is applied only to the sub-document, so it cannot drop top-level fields
        // such as t. Lifted keys overwrite same-named top-level keys.
        if (o instanceof DBObject) {
            DBObject subDoc = (DBObject)o;
            // apply the projection to the subdocument, if there is one
            if (projection != null) {
                subDoc = DBObjectProjectionUtils.processProjection(subDoc, projection);
            }
            // remove the sub-document field from the input..
            input.removeField(field);
            // and copy all the fields of the sub document up
            for (String key : subDoc.keySet()) {
                input.put(key, subDoc.get(key));
            }
            // and return the result
            return input;
        } else {
            // if the field is missing or is not a subdocument, then we are in trouble
            throw new IllegalArgumentException(MessageFormat.format("the type of field {0} must be {1} but was {2}",
                                                                    field, DBObject.class.getName(), o == null ? "null" : o.getClass().getName()));
        }
    }

	public DBObject toDbObject() {
	    BasicDBObject spec = new BasicDBObject();
	    // The id is stored as a UUID object. getById and delete query with that same form, while
	    // devicedata holds id.toString(). Null key and description values are stored as null.
	    spec.put(FIELD_ID, id);
	    spec.put(FIELD_KEY, key);
	    spec.put(FIELD_DESCRIPTION, description);
	    spec.put(FIELD_METADATA, IfxDBObject.ensureIfxDBObject(metadata));
	    return spec;
	}
	
	/**
	 * Create a device document holding the <code>id</code> associated with this device.
	 * <p>
	 * This method sends a request to the database to insert a document for the device.
	 * It's not an update method.
	 */
	public void create() {
        DBCollection deviceCollection = db.getCollection("device");
        DBObject deviceSpecification = toDbObject();
        // Plain insert; nothing here checks for an existing document with the same id.
        deviceCollection.insert(deviceSpecification);
	}
	
	protected String getContainerName() {
        // For example, id 123e4567-e89b-12d3-a456-426614174000 gives
        // "c_123e4567-e89b-12d3-a456-426614174000".
        return "c_" + id.toString();
	}
	
    protected void ensureContainer(BaseOptions options) {
        DBCollection containerCollection = db.getCollection(SystemCollection.TIMESERIES_CONTAINER.name());
        BasicDBObject container = new BasicDBObject();
        container.put("name", getContainerName());
        
        // The lookup matches on name only. A container is inserted only when none exists, so an
        // existing container's settings are never changed.
        DBCursor cursor = containerCollection.find(container);
        if (!cursor.hasNext()) {
            container.put("dbspaceName", options.getDatabaseDbspace());
            container.put("rowTypeName", "tsbson");
            // Extent sizes are sent in KiB, truncated to int; for example, a 1 MiB extent is sent
            // as 1024.
            container.put("firstExtent", Integer.valueOf(options.getTimeSeriesExtentFirst().getValueAs(ByteUnit.KIBIBYTE).intValue()));
            container.put("nextExtent", Integer.valueOf(options.getTimeSeriesExtentNext().getValueAs(ByteUnit.KIBIBYTE).intValue()));
            containerCollection.insert(container);
        }
    }
	
	/**
	 * Delete the device document associated with this device.
	 * Use with caution, as this method will also remove the device's time series data.
	 * 
	 * @return the write result associated with deleting the device object
	 */
	public WriteResult delete() {
        DBCollection deviceCollection = db.getCollection("device");
        BasicDBObject query = new BasicDBObject(FIELD_ID, id);
        WriteResult wr = deviceCollection.remove(query);        
        CommandResult cr = wr.getLastError();
        // Data is removed only when the device removal reported no exception. It is matched by the
        // string form of the id in devicedata_ts. Either way, the WriteResult of the device
        // removal is returned.
        if (cr.getException() == null) {
            // remove the device's time series data as well
            DBCollection baseTsCollection = db.getCollection("devicedata_ts");
            baseTsCollection.remove(new BasicDBObject("id", id.toString()));
            return wr;
        } else {
            return wr;
        }
	}
	
    /**
     * Get a list of device records, returned as a list of {@link IotDevice}s.
     * Limited metadata query should work and it returns all the devices if the query is null.
     * 
     * @param db the database handle
     * @param query dictates the properties to be matched.
     * @return the list of devices found, which may be an empty list if no device was found that matches the query.
     * 
     */
    public static List<IotDevice> get(DB db, DBObject query) {
        DBCollection deviceCollection = db.getCollection("device");
        // A null query matches all devices. Each document is read without id generation, so one
        // lacking a valid id or key throws IllegalArgumentException and no list is returned.
        if (query == null) {
            query = new BasicDBObject();
        }
        DBCursor cursor = deviceCollection.find(query);
        
        List<IotDevice> devices = new ArrayList<IotDevice>();
        while (cursor.hasNext()) {
            DBObject o = cursor.next();
            IotDevice device = fromSpecification(db, o, false);
            devices.add(device);
        }
        return devices;
    }
	
    /**
     * Get the first device record, returned as a {@link IotDevice}, that matches the
     * specified query.
     * 
     * @param db the database handle not <code>null</code>
     * @param query a non-<code>null</code> query.
     * @return the device found or <code>null</code> if there wasn't one that matched the query.
     * 
     * @throws NullPointerException if <code>query</code> is <code>null</code>.
     * @throws IllegalArgumentException if the device specification is not valid.
     */
    public static IotDevice getOne(DB db, DBObject query) {
        if (query == null) {
            throw new NullPointerException("the query must be non-null");
        }
        DBCollection deviceCollection = db.getCollection("device");
        // Only the first match is used, which matters for keys, since they are not unique.
        DBObject result = deviceCollection.findOne(query);
        if (result == null) {
            return null;
        } else {
            IotDevice device = fromSpecification(db, result, false);
            return device;
        }
    }
    
    /**
     * Get a device record, returned as a {@link IotDevice}, with the specified
     * id.
     * 
     * @param db
     *            the database handle.
     * @param id
     *            the id of the device to retrieve.
     * @return a valid device with the specified id, or <code>null</code> if one
     *         wasn't found.
     * 
     */
    public static IotDevice getById(DB db, UUID id) {
        BasicDBObject query = new BasicDBObject(FIELD_ID, id);
        return getOne(db, query);
    }

    /**
     * Get a device record, returned as a {@link IotDevice}, with the specified
     * key.
     * 
     * @param db
     *            the database handle.
     * @param key
     *            the key of the device to retrieve. The key may be <code>null</code>, but
     *            the return will have <code>key</code> equal to the first device with
     *            the matching key.  A key is user-defined and is not guaranteed to be unique.
     * 
     * @return a valid device with the specified key, or <code>null</code> if one
     *         wasn't found.
     * 
     */
    public static IotDevice getByKey(DB db, String key) {
        BasicDBObject query = new BasicDBObject(FIELD_KEY, key);
        return getOne(db, query);
    }
    
    /**
     * Get a list of device records, returned as {@link IotDevice}s, that have the
     * specified <code>meta</code> as their metadata.
     * 
     * @param db the database handle.
     * @param meta the metadata to match.
     * @return the list devices with the specified metadata, which may be empty if
     * 		no devices exist with the metadata.
     * 
     */
    public static List<IotDevice> getByMeta(DB db, DBObject meta) {
        // The whole metadata field is compared against meta as a single value.
        BasicDBObject query = new BasicDBObject(FIELD_METADATA, meta);
        return get(db, query);
    }


    /**
     * Creates and returns a {@link IotDevice} object from a
     * device specification document, which must adhere to the following rules:
     * <ol>
     * <li>The document must have a field named <code>key</code>, which must be of type {@link String} or <code>null</code>.</li>
     * <li>The document may have a field named <code>id</code>, which must be of type
     * {@link UUID} or {@link String} if it exists; it is required unless <code>generateIdIfMissing</code> is set.</li>
     * <li>The document may have a field named <code>description</code>, which must be of type
     * {@link String} or <code>null</code>.</li>
     * <li>the document may have a field named <code>metadata</code>, which must implement
     * {@link BSONObject} or be <code>null</code>.</li>
     * </ol>
     * 
     * @param db the database handle.
     * @param deviceSpecification the document adhering to the above rules.
     * @param generateIdIfMissing generate a UUID id field when one isn't in the specification document.
     * 
     * @return the new device object.
     * 
     * @throws IllegalArgumentException if the document isn't a valid device specification.
     */
    public static IotDevice fromSpecification(DB db, BSONObject deviceSpecification, boolean generateIdIfMissing) {
        UUID id;
        // A UUID is kept as is. A String is parsed by UUID.fromString, which throws
        // IllegalArgumentException on malformed text. A null or any other type is rejected, and a
        // random id is generated only when the field is absent and the flag is set.
        if (deviceSpecification.containsField(FIELD_ID)) {
            Object idObject = deviceSpecification.get(FIELD_ID);
            if (idObject instanceof UUID) {
                id = (UUID)idObject;
            } else if (idObject instanceof String) {
                String idString = (String)idObject;
                id = UUID.fromString(idString);
            } else {
                throw new IllegalArgumentException(MessageFormat.format("the ''{0}'' field must be of type String", FIELD_ID));
            }
        } else {
            if (generateIdIfMissing) {
                id = UUID.randomUUID();
            } else {
                throw new IllegalArgumentException(MessageFormat.format("the ''{0}'' field must be present in the device specification document", FIELD_ID));
            }
        }

        String key;
        // The key field must be present, although its value may be null.
        if (deviceSpecification.containsField(FIELD_KEY)) {
            Object keyObject = deviceSpecification.get(FIELD_KEY);
            if (keyObject == null || keyObject instanceof String) {
                key = (String)keyObject;
            } else {
                throw new IllegalArgumentException(MessageFormat.format("the ''{0}'' field must be of type String", FIELD_KEY));
            }
        } else {
            throw new IllegalArgumentException(MessageFormat.format("the ''{0}'' field must be present in the device specification document", FIELD_KEY));
        }
        
        String description;
        // An absent description becomes "", while an explicit null stays null.
        if (deviceSpecification.containsField(FIELD_DESCRIPTION)) {
        	Object descriptionObject = deviceSpecification.get(FIELD_DESCRIPTION);
        	if (descriptionObject == null || descriptionObject instanceof String) {
        		description = (String)descriptionObject;
        	} else {
        		throw new IllegalArgumentException("the '" + FIELD_DESCRIPTION + "' field must be of type String");
        	}
        } else {
        	description = "";
        }
                
        BSONObject metadata;
        // Absent metadata becomes an empty document, while an explicit null stays null, so
        // getMetadata can return null.
        if (deviceSpecification.containsField(FIELD_METADATA)) {
            Object metadataObject = deviceSpecification.get(FIELD_METADATA);
            if (metadataObject == null || metadataObject instanceof BSONObject) {
                metadata = (BSONObject)metadataObject;
            } else {
                throw new IllegalArgumentException("the '" + FIELD_METADATA + "' field must be of type BSONObject");
            }
        } else {
            metadata = new BasicBSONObject();
        }
        
        return new IotDevice(db, id, key, description, metadata);
    }

	@Override
	public int hashCode() {
		// The hash uses the same two fields as equals, db and id, keeping the two consistent.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((db == null) ? 0 : db.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IotDevice other = (IotDevice) obj;
		if (db == null) {
			if (other.db != null)
				return false;
		} else if (!db.equals(other.db))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
    public String toString() {
	    StringBuilder builder = new StringBuilder();
	    builder.append("IotDevice [id=");
	    builder.append(id);
	    builder.append(", key=");
	    builder.append(key);
	    builder.append(", metadata=");
	    builder.append(metadata);
	    builder.append(", description=");
	    builder.append(description);
	    builder.append(", db=");
	    builder.append(db);
	    builder.append("]");
	    return builder.toString();
    }
}
