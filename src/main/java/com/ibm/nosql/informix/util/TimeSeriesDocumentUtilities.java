package com.ibm.nosql.informix.util;

import com.ibm.arcs.database.universal.connection.pool.WrappedConnection;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBCursor;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.jdbc.client.JdbcDB;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.util.NamespaceUtils;
import com.informix.timeseries.IfmxCalendar;
import com.informix.timeseries.IfmxCalendarPattern;
import com.informix.timeseries.TimeSeriesContainer;
import com.informix.timeseries.TimeSeriesRowType;
import com.informix.timeseries.field.TimeSeriesField;
import com.informix.timeseries.field.TimeSeriesFieldRegistry;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

/**
 * A class that converts the time series objects to MongoDB documents
 * and vise-versa.
 */
public class TimeSeriesDocumentUtilities {
    /** This is the document field name for the ID of an object */
    private static final String FIELD_ID = "id";

    /** This is the document field name for the calendar start */
    private static final String CALENDAR_START = "calendarStart";

    /** This is the document field name for the pattern start */
    private static final String PATTERN_START = "patternStart";

    /** This  is the documet field name for the pattern */
    private static final String PATTERN = "pattern";

    /** This  is the documet field name for the name */
    private static final String FIELD_NAME = "name";

    /** This is the document field name for the type */
    private static final String FIELD_TYPE = "type";

    /** This is the document field name for the duration */
    private static final String FIELD_DURATION = "duration";

    /** This is the document field name for the on/off property */
    private static final String FIELD_ON = "on";

    /** This is the document field name for the intervals */
    private static final String INTERVALS = "intervals";

    /** This  is the documet field name for the dbspace name */
    private static final String DBSPACE_NAME = "dbspaceName";

    /** This  is the documet field name for the row type name */
    private static final String ROWTYPE_NAME = "rowTypeName";

    /** This  is the documet field name for the first extent */
    private static final String FIRST_EXTENT = "firstExtent";

    /** This  is the documet field name for the next extent */
    private static final String NEXT_EXTENT = "nextExtent";

    /** This is the document field name for the fields */
    private static final String FIELD_FIELDS = "fields";

    /** This is the default name of the BSON TimeSeries row type. */
    public static final String ROWTYPE = "tsbson";

    /** This is default name of the ID column of the base table */
    public static final String TIMESERIES_TABLE_ID_COLUMN = "id";

    /** This is default column of the time series table */
    public static final String TIMESERIES_TABLE_TIMESERIES_COLUMN = "ts";

    /** This is default name of the timestamp field */
    public static final String ROWTYPE_TIMESTAMP_FIELD = "t";

    /** This is default name of the BSON field */
    public static final String ROWTYPE_BSON_FIELD = "data";

    /**
     * Converts the given calendar object to a document
     * 
     * @param calendar
     *            the calendar object
     * @return the converted document
     * @throws IllegalArgumentException
     *             if there was a problem converting the object to a document
     */
    public static DBObject convertToDocument(IfmxCalendar calendar) {
        // The calendar getters can throw SQLException, which callers receive as an
        // IllegalArgumentException.
        DBObject doc;

        try {
            doc = new BasicDBObject();

            if (calendar.getName() != null) {
                doc.put(FIELD_NAME, calendar.getName());
            }

            // Integer.MIN_VALUE marks a calendar without an id, so the id field is left out of the
            // document rather than written with that value.
            if (calendar.getId() != Integer.MIN_VALUE) {
                doc.put(FIELD_ID, calendar.getId());
            }

            doc.put(CALENDAR_START, calendar.getStartDate());
            doc.put(PATTERN_START, calendar.getPatStartDate());
            // The pattern is nested as a document in the same shape that
            // convertDBObjectToIfmxCalendarPattern reads back.
            doc.put(PATTERN, convertToDocument(calendar.getPattern()));
        }
        catch (SQLException e) {
            throw new IllegalArgumentException(e);
        }

        return doc;
    }

    /**
     * Converts the given document to a calendar object
     * 
     * @param doc
     *            the document
     * @return the converted calendar object
     * @throws NosqlException
     *             if a field of the document is missing or invalid
     * @throws IllegalArgumentException
     *             if there was a problem building the calendar object
     */
    public static IfmxCalendar convertToIfmxCalendar(DBObject doc) {
        String calendarName = DocumentFieldHelper.getFieldAsString(doc, FIELD_NAME);
        String calendarStartString = DocumentFieldHelper.getFieldAsString(doc, CALENDAR_START);
        String patternStartString = DocumentFieldHelper.getFieldAsString(doc, PATTERN_START);
        Object patternObject = doc.get(PATTERN);
        // Checks run in order and each is skipped once an earlier one has failed, so only the
        // first problem is reported, wrapped in one NosqlException.
        Exception pendingException = null;

        if (calendarName == null) {
            pendingException = new IllegalArgumentException("the field ''" + FIELD_NAME + "'' must not be null");
        }
        else {
            // A returned exception means the name is not a valid identifier; null means it passed.
            pendingException = NamespaceUtils.validateInformixIdentifier(calendarName);
        }

        Timestamp calendarStart = null;
        if (pendingException == null) {
            if (calendarStartString == null) {
                pendingException = new IllegalArgumentException("the field ''" + CALENDAR_START
                        + "'' must not be null");
            }
            else {
                try {
                    // Timestamp.valueOf accepts only the form yyyy-[m]m-[d]d hh:mm:ss[.f...], for
                    // example "2014-01-01 00:00:00"; any other form throws and is kept as the
                    // pending exception.
                    calendarStart = Timestamp.valueOf(calendarStartString);
                }
                catch (Exception e) {
                    pendingException = e;
                }
            }
        }

        Timestamp patternStart = null;
        // The pattern start is optional; when absent, the builder is never given one.
        if ((pendingException == null) && (patternStartString != null)) {
            try {
                patternStart = Timestamp.valueOf(patternStartString);
            }
            catch (Exception e) {
                pendingException = e;
            }
        }

        IfmxCalendarPattern pattern = null;
        if (pendingException == null) {
            if (patternObject == null) {
                pendingException = new IllegalArgumentException("the field ''" + PATTERN + "'' must not be null");
            }
            else if (patternObject instanceof String) {
                try {
                    pattern = new IfmxCalendarPattern((String) patternObject);
                }
                catch (Exception e) {
                    pendingException = e;
                }
            }
            else if (patternObject instanceof DBObject) {
                // Unlike the string branch, exceptions from this conversion are not kept as
                // pending and reach the caller unwrapped.
                pattern = convertDBObjectToIfmxCalendarPattern((DBObject) patternObject);
            }
            else {
                pendingException = new IllegalArgumentException("the pattern must be of type String or DBObject");
            }
        }

        if (pendingException != null) {
            throw new NosqlException("Unable to create TimeSeries calendar", pendingException);
        }

        IfmxCalendar.Builder builder = IfmxCalendar.builder();
        builder.name(calendarName);
        builder.calendarStart(calendarStart);

        if (patternStart != null) {
            builder.patternStart(patternStart);
        }

        builder.pattern(pattern);

        IfmxCalendar calendar;

        try {
            // Failures from the builder come out as IllegalArgumentException, while failures in
            // the fields above come out as NosqlException.
            calendar = builder.build();
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Unable to convert the document to a TimeSeries calendar", e);
        }

        return calendar;
    }

    /**
     * Gets the calendar documents from the given database connection
     * 
     * @param request
     *            the query request which contains the database connection
     * @return the list of calendar documents
     * @throws NosqlException
     *             if there was a problem obtaining the calendar objects
     */
    public static List<DBObject> getCalendars(QueryRequest request) {
        Connection connection = null;

        try {
            // If getConnection throws, connection is still null when it is passed to
            // processDatabaseException and returnConnection.
            connection = ((JdbcDB) request.getDB()).getConnection();
            return getCalendars(connection);
        }
        catch (Exception e) {
            ((JdbcDB) request.getDB()).processDatabaseException(e, connection);

            String dbName = NamespaceUtils.uncheckedExtractDBName(request.getNamespace());
            throw new NosqlException(MessageFormat.format("unable to get the calendars from database {0}",
                    new Object[] { dbName }), e);
        }
        finally {
            ((JdbcDB) request.getDB()).returnConnection(connection);
        }
    }

    /**
     * Gets the calendars from the given database connection
     * 
     * @param connection
     *            the database connection
     * @return the set of calendars
     * @throws SQLException
     *             if there was a database problem getting the calendars
     */
    public static Set<IfmxCalendar> getIfmxCalendars(Connection connection) throws SQLException {
        // Pool wrappers are unwrapped so the Informix library receives the driver connection; any
        // other connection is passed through unchanged.
        if (connection instanceof WrappedConnection) {
            connection = ((WrappedConnection) connection).getWrappedConnection();
        }

        return IfmxCalendar.getCalendars(connection);
    }

    /**
     * Gets the calendar documents from the given database connection
     * 
     * @param connection
     *            the database connection
     * @return the list of calendar documents
     * @throws SQLException
     *             if there was a database problem getting the calendars
     */
    public static List<DBObject> getCalendars(Connection connection) throws SQLException {
        List<DBObject> calendarDocs = new ArrayList<DBObject>();
        // This overload casts without checking, so the connection must be a WrappedConnection or a
        // ClassCastException is thrown.
        Connection ifxConnection = ((WrappedConnection) connection).getWrappedConnection();
        Set<IfmxCalendar> calendars = IfmxCalendar.getCalendars(ifxConnection);

        for (IfmxCalendar calendar : calendars) {
            DBObject calendarDoc = convertToDocument(calendar);
            calendarDocs.add(calendarDoc);
        }

        return calendarDocs;
    }

    /**
     * Converts the given pattern to a document
     * 
     * @param pattern
     *            the pattern object
     * @return the converted document
     */
    public static DBObject convertToDocument(IfmxCalendarPattern pattern) {
        DBObject doc = new BasicDBObject();

        if (pattern.getName() != null) {
            doc.put(FIELD_NAME, pattern.getName());
        }

        // The interval type is stored by its string id, which findByStringId turns back into the
        // enum on reading.
        doc.put(FIELD_TYPE, pattern.getIntervalType().getStringId());

        List<DBObject> intervalDocs = new ArrayList<DBObject>();
        List<IfmxCalendarPattern.Interval> intervals = pattern.getIntervals();

        // Intervals keep their order, each written as a duration and an on flag.
        for (IfmxCalendarPattern.Interval interval : intervals) {
            DBObject intervalDoc = new BasicDBObject();
            intervalDoc.put(FIELD_DURATION, interval.getDuration());
            intervalDoc.put(FIELD_ON, interval.isOn());
            intervalDocs.add(intervalDoc);
        }

        doc.put(INTERVALS, intervalDocs);

        return doc;
    }

    /**
     * Converts either a JSON object or a JSON string to a calendar pattern.
     * 
     * @param object
     *            the JSON object or string
     * @return the pattern
     * @throws NosqlException
     *             if there was a problem converting the object to a pattern object
     */
    public static IfmxCalendarPattern convertToIfmxCalendarPattern(Object object) {
        Exception pendingException = null;
        IfmxCalendarPattern pattern = null;

        if (pendingException == null) {
            if (object == null) {
                // A null input is reported as a NullPointerException inside the NosqlException,
                // like the other bad inputs.
                pendingException = new NullPointerException("the pattern object must not be null");
            }
            else if (object instanceof String) {
                try {
                    pattern = new IfmxCalendarPattern((String) object);
                }
                catch (Exception e) {
                    pendingException = e;
                }
            }
            else if (object instanceof DBObject) {
                try {
                    pattern = convertDBObjectToIfmxCalendarPattern((DBObject) object);
                }
                catch (Exception e) {
                    pendingException = e;
                }
            }
            else {
                pendingException = new IllegalArgumentException("the input must be a string or a document");
            }
        }

        if (pendingException != null) {
            throw new NosqlException("Unable to convert the object to a TimeSeries calendar pattern", pendingException);
        }

        return pattern;
    }

    /**
     * Converts the given document to an instance of an {@link IfmxCalendarPattern}
     * 
     * @param doc
     *            the document
     * @return the converted {@link IfmxCalendarPattern}
     */
    public static IfmxCalendarPattern convertDBObjectToIfmxCalendarPattern(DBObject doc) {
        String name = DocumentFieldHelper.getFieldAsString(doc, FIELD_NAME);
        String intervalTypeString = DocumentFieldHelper.getFieldAsString(doc, FIELD_TYPE);
        // The type string must be one findByStringId recognizes.
        IfmxCalendarPattern.IntervalType intervalType = IfmxCalendarPattern.IntervalType
                .findByStringId(intervalTypeString);
        IfmxCalendarPattern.Builder builder = IfmxCalendarPattern.builder();
        builder.name(name);
        builder.intervalType(intervalType);

        @SuppressWarnings("unchecked")
        List<DBObject> intervalDocs = (List<DBObject>) doc.get(INTERVALS);

        // Each element of the intervals list must be a document holding a duration and an on flag;
        // they are added to the builder in list order.
        for (DBObject intervalDoc : intervalDocs) {
            int duration = DocumentFieldHelper.getFieldAsInteger(intervalDoc, FIELD_DURATION);
            boolean on = DocumentFieldHelper.getFieldAsBoolean(intervalDoc, FIELD_ON);
            IfmxCalendarPattern.Interval interval = new IfmxCalendarPattern.Interval(duration, on);
            builder.addInterval(interval);
        }

        return builder.build();
    }

    /**
     * Converts the TimeSeries container object to a document
     * 
     * @param tsContainer
     *            the TimeSeries container
     * @return the converted document
     */
    public static DBObject convertToDocument(TimeSeriesContainer tsContainer) {
        DBObject doc = new BasicDBObject();
        doc.put(FIELD_NAME, tsContainer.getName());
        doc.put(DBSPACE_NAME, tsContainer.getDbspaceName());
        doc.put(ROWTYPE_NAME, tsContainer.getRowTypeName());
        // Extent sizes are copied as returned by the container; convertToTimeSeriesContainer
        // treats missing extents as unset.
        doc.put(FIRST_EXTENT, tsContainer.getFirstExtent());
        doc.put(NEXT_EXTENT, tsContainer.getNextExtent());

        return doc;
    }

    /**
     * Converts the given document to a container object
     * 
     * @param doc
     *            the document
     * @return the converted container object
     * @throws IllegalArgumentException
     *             if there was a problem converting the document to a container object
     */
    public static TimeSeriesContainer convertToTimeSeriesContainer(DBObject doc) {
        String containerName = DocumentFieldHelper.getFieldAsString(doc, FIELD_NAME);
        String rowtypeName = DocumentFieldHelper.getFieldAsString(doc, ROWTYPE_NAME);
        String dbspaceName = DocumentFieldHelper.getFieldAsString(doc, DBSPACE_NAME);
        Integer firstExtent = DocumentFieldHelper.getFieldAsInteger(doc, FIRST_EXTENT);
        Integer nextExtent = DocumentFieldHelper.getFieldAsInteger(doc, NEXT_EXTENT);
        Exception pendingException = null;

        if (containerName == null) {
            pendingException = new IllegalArgumentException("the field ''" + FIELD_NAME + "'' must not be null");
        }
        else {
            // Container, row type and dbspace names are each checked as identifiers before
            // anything is built.
            pendingException = NamespaceUtils.validateInformixIdentifier(containerName);
        }

        if (pendingException == null) {
            if (rowtypeName == null) {
                pendingException = new IllegalArgumentException("the field ''rowtypeName'' must not be null");
            }
            else {
                pendingException = NamespaceUtils.validateInformixIdentifier(rowtypeName);
            }
        }

        if (pendingException == null) {
            if (rowtypeName == null) {
                pendingException = new IllegalArgumentException("the field ''" + DBSPACE_NAME
                        + "'' must not be null");
            }
            else {
                pendingException = NamespaceUtils.validateInformixIdentifier(dbspaceName);
            }
        }

        // Only negative extents are rejected, so zero passes; a missing extent is left for the
        // builder to default.
        if ((pendingException == null) && (firstExtent != null) && (firstExtent.intValue() < 0)) {
            pendingException = new IllegalArgumentException(MessageFormat.format(
                    "the first extent size must be greater than zero (was {0})", new Object[] { firstExtent }));
        }

        if ((pendingException == null) && (nextExtent != null) && (nextExtent.intValue() < 0)) {
            pendingException = new IllegalArgumentException(MessageFormat.format(
                    "the next extent size must be greater than zero (was {0})", new Object[] { nextExtent }));
        }

        if (pendingException != null) {
            // All field problems found above are reported as one IllegalArgumentException carrying
            // the first failure.
            throw new IllegalArgumentException("Unable to convert the document to a TimeSeries container",
                    pendingException);
        }

        TimeSeriesContainer tsContainer;

        try {
            TimeSeriesContainer.Builder builder = TimeSeriesContainer.builder();
            builder.containerName(containerName);
            builder.rowTypeName(rowtypeName);
            builder.dbspaceName(dbspaceName);

            // The extents are set only when present, so the builder's own values apply otherwise.
            if (firstExtent != null) {
                builder.firstExtent(firstExtent);
            }

            if (nextExtent != null) {
                builder.nextExtent(nextExtent);
            }

            tsContainer = builder.build();
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Unable to convert the document to a TimeSeries container", e);
        }

        return tsContainer;
    }

    /**
     * Gets the calendar pattern documents from the given database connection
     * 
     * @param request
     *            the query request which contains the database connection
     * @return the list of calendar pattern documents
     * @throws NosqlException
     *             if there was a problem obtaining the calendar pattern objects
     */
    public static List<DBObject> getCalendarPatterns(QueryRequest request) {
        Connection connection = null;

        try {
            connection = ((JdbcDB) request.getDB()).getConnection();
            return getCalendarPatterns(connection);
        }
        catch (Exception e) {
            ((JdbcDB) request.getDB()).processDatabaseException(e, connection);

            String dbName = NamespaceUtils.uncheckedExtractDBName(request.getNamespace());
            throw new NosqlException(MessageFormat.format("unable to get the calendar patterns from database {0}",
                    new Object[] { dbName }), e);
        }
        finally {
            ((JdbcDB) request.getDB()).returnConnection(connection);
        }
    }

    /**
     * Gets the calendar patterns from the given database connection
     * 
     * @param connection
     *            the database connection
     * @return the set of calendar patterns
     * @throws SQLException
     *             if there was a database problem getting the calendar patterns
     */
    public static Set<IfmxCalendarPattern> getIfmxCalendarPatterns(Connection connection) throws SQLException {
        if (connection instanceof WrappedConnection) {
            connection = ((WrappedConnection) connection).getWrappedConnection();
        }

        return IfmxCalendarPattern.getCalendarPatterns(connection);
    }

    /**
     * Gets the calendar pattern documents from the given database connection
     * 
     * @param connection
     *            the database connection
     * @return the list of calendar pattern documents
     * @throws SQLException
     *             if there was a database problem getting the calendar patterns
     */
    public static List<DBObject> getCalendarPatterns(Connection connection) throws SQLException {
        List<DBObject> calPatDocs = new ArrayList<DBObject>();
        // Like getCalendars(Connection), this requires a WrappedConnection.
        Connection ifxConnection = ((WrappedConnection) connection).getWrappedConnection();
        Set<IfmxCalendarPattern> calPats = IfmxCalendarPattern.getCalendarPatterns(ifxConnection);

        for (IfmxCalendarPattern calPat : calPats) {
            DBObject calPatDoc = convertToDocument(calPat);
            calPatDocs.add(calPatDoc);
        }

        return calPatDocs;
    }

    /**
     * Gets the container documents from the given database connection
     * 
     * @param request
     *            the query request which contains the database connection
     * @return the list of container documents
     * @throws NosqlException
     *             if there was a problem obtaining the container objects
     */
    public static List<DBObject> getContainers(QueryRequest request) {
        Connection connection = null;

        try {
            connection = ((JdbcDB) request.getDB()).getConnection();
            return getContainers(connection);
        }
        catch (Exception e) {
            ((JdbcDB) request.getDB()).processDatabaseException(e, connection);

            String dbName = NamespaceUtils.uncheckedExtractDBName(request.getNamespace());
            throw new NosqlException(MessageFormat.format("unable to get the containers from database {0}",
                    new Object[] { dbName }), e);
        }
        finally {
            ((JdbcDB) request.getDB()).returnConnection(connection);
        }
    }

    /**
     * Gets the TimeSeries containers from the given database connection
     * 
     * @param connection
     *            the database connection
     * @return the set of containers
     * @throws SQLException
     *             if there was a database problem getting the containers
     */
    public static Set<TimeSeriesContainer> getTimeSeriesContainers(Connection connection) throws SQLException {
        if (connection instanceof WrappedConnection) {
            connection = ((WrappedConnection) connection).getWrappedConnection();
        }

        return TimeSeriesContainer.getContainers(connection);
    }

    /**
     * Gets the container documents from the given database connection
     * 
     * @param connection
     *            the database connection
     * @return the list of container documents
     * @throws SQLException
     *             if there was a database problem getting the containers
     */
    public static List<DBObject> getContainers(Connection connection) throws SQLException {
        List<DBObject> tsContainerDocs = new ArrayList<DBObject>();
        // Requires a WrappedConnection; other connection types fail the cast.
        Connection ifxConnection = ((WrappedConnection) connection).getWrappedConnection();
        Set<TimeSeriesContainer> tsContainers = TimeSeriesContainer.getContainers(ifxConnection);

        for (TimeSeriesContainer tsContainer : tsContainers) {
            DBObject containerDoc = convertToDocument(tsContainer);
            tsContainerDocs.add(containerDoc);
        }

        return tsContainerDocs;
    }

    /**
     * Converts the given row type to a document
     * 
     * @param tsRowType
     *            the TimeSeries row type object
     * @return the converted document
     */
    @SuppressWarnings("rawtypes")
    public static DBObject convertToDocument(TimeSeriesRowType tsRowType) {
        List<DBObject> fieldDocs = new ArrayList<DBObject>();

        // Row type field indexes here run from 1 to getFieldCount() inclusive, so the first field,
        // the timestamp, is written first in the list.
        for (int i = 1; i <= tsRowType.getFieldCount(); i++) {
            TimeSeriesField field = tsRowType.getField(i);
            DBObject fieldDoc = new BasicDBObject();
            fieldDoc.put(FIELD_NAME, field.getFieldName());
            fieldDoc.put(FIELD_TYPE, field.getFieldDefinition().toSqlString());
            fieldDocs.add(fieldDoc);
        }

        // The row type name is put first and the field list second.
        DBObject tsRowTypeDoc = new BasicDBObject(FIELD_NAME, tsRowType.getName());
        tsRowTypeDoc.put(FIELD_FIELDS, fieldDocs);

        return tsRowTypeDoc;
    }

    /**
     * Converts the given document to a TimeSeries row type object
     * 
     * @param doc
     *            the document
     * @return the converted TimeSeries row type object
     * @throws IllegalArgumentException
     *             if there was a problem converting the document to a row type object
     */
    @SuppressWarnings("unchecked")
    public static TimeSeriesRowType convertToTimeSeriesRowType(DBObject doc) {
        String name = DocumentFieldHelper.getFieldAsString(doc, FIELD_NAME);

        // A missing field list and a field list of the wrong type produce different messages.
        if (!doc.containsField(FIELD_FIELDS)) {
            throw new IllegalArgumentException(MessageFormat.format("the document must contain the field {0}",
                    new Object[] { FIELD_FIELDS }));
        }

        Object docObject = doc.get(FIELD_FIELDS);

        if (!(docObject instanceof List)) {
            throw new IllegalArgumentException(MessageFormat.format(
                    "the document field {0} must be of type {1} but was of type {2}",
                    new Object[] { FIELD_FIELDS, List.class.getName(), docObject.getClass().getName() }));
        }

        // Each element is cast to DBObject, and its name and type must both be present, since
        // toString is called on them.
        List<Object> fields = (List<Object>) doc.get(FIELD_FIELDS);
        TimeSeriesRowType tsRowType;

        try {
            TimeSeriesRowType.Builder builder = TimeSeriesRowType.builder();
            builder.name(name);

            for (int i = 0; i < fields.size(); i++) {
                DBObject fieldDoc = (DBObject) fields.get(i);
                String fieldName = fieldDoc.get(FIELD_NAME).toString();
                String fieldType = fieldDoc.get(FIELD_TYPE).toString();

                // The first entry of the fields list only names the timestamp field and its type
                // is ignored; every later entry is parsed by the registry as "name type". This
                // matches the order written by convertToDocument and the timestamp-first list
                // built in ensureBSONTimeSeriesRowType, so reordering the list changes which field
                // becomes the timestamp.
                if (i == 0) {
                    builder.timestampFieldName(fieldName);
                }
                else {
                    // Name and type are joined with one space, for example "value float", before
                    // parsing.
                    TimeSeriesField<?> field = TimeSeriesFieldRegistry.parseField(fieldName + " " + fieldType);
                    builder.add(field);
                }
            }

            tsRowType = builder.build();
        }
        catch (Exception e) {
            // Any failure while reading the list or building the row type is wrapped with the
            // original cause.
            throw new IllegalArgumentException("Unable to convert the document to a TimeSeries row type", e);
        }

        return tsRowType;
    }

    /**
     * Gets the TimeSeries row type documents from the given database connection
     * 
     * @param request
     *            the query request which contains the database connection
     * @return the list of row type documents
     * @throws NosqlException
     *             if there was a problem obtaining the row type objects
     */
    public static List<DBObject> getRowTypes(QueryRequest request) {
        InformixDB db = null;
        Connection connection = null;

        try {
            // db stays null if ensureInformixDB throws, which is why the handlers below check it
            // before use.
            db = InformixDB.ensureInformixDB(request.getDB());
            connection = db.getConnection();
            return getRowTypes(connection);
        }
        catch (Exception e) {
            if (db != null) {
                db.processDatabaseException(e, connection);
            }

            String dbName = NamespaceUtils.uncheckedExtractDBName(request.getNamespace());
            throw new NosqlException(MessageFormat.format("unable to get the TimeSeries row types from database {0}",
                    new Object[] { dbName }), e);
        }
        finally {
            if (db != null) {
                db.returnConnection(connection);
            }
        }
    }

    /**
     * Gets the TimeSeries row types from the given database connection
     * 
     * @param connection
     *            the database connection
     * @return the set of row types
     * @throws SQLException
     *             if there was a database problem getting the rowtypes
     */
    public static Set<TimeSeriesRowType> getTimeSeriesRowTypes(Connection connection) throws SQLException {
        if (connection instanceof WrappedConnection) {
            connection = ((WrappedConnection) connection).getWrappedConnection();
        }

        return TimeSeriesRowType.getAll(connection);
    }

    /**
     * Gets the TimeSeries row type documents from the given database connection
     * 
     * @param connection
     *            the database connection
     * @return the list of row type documents
     * @throws SQLException
     *             if there was a database problem getting the rowtypes
     */
    public static List<DBObject> getRowTypes(Connection connection) throws SQLException {
        List<DBObject> rowTypeDocs = new ArrayList<DBObject>();
        // Requires a WrappedConnection; other connection types fail the cast.
        Connection ifxConnection = ((WrappedConnection) connection).getWrappedConnection();
        Set<TimeSeriesRowType> tsRowTypes = TimeSeriesRowType.getAll(ifxConnection);

        for (TimeSeriesRowType tsRowType : tsRowTypes) {
            rowTypeDocs.add(convertToDocument(tsRowType));
        }

        return rowTypeDocs;
    }

    /**
     * Ensures that the BSON TimeSeries rowtype exists with the default field names.
     * The rowtype is maintained through the TIMESERIES_ROWTYPE system collection.
     * 
     * @param db
     *            the database
     */
    public static void ensureBSONTimeSeriesRowType(InformixDB db) {
        ensureBSONTimeSeriesRowType(db, ROWTYPE_TIMESTAMP_FIELD, ROWTYPE_BSON_FIELD);
    }

    /**
     * Ensures that the BSON TimeSeries rowtype exists with the given field names.
     * The rowtype is maintained through the TIMESERIES_ROWTYPE system collection.
     * 
     * @param db
     *            the database
     * @param tstampFieldName
     *            the TimeSeries timestamp field name
     * @param bsonFieldName
     *            the BSON field name
     */
    public static void ensureBSONTimeSeriesRowType(InformixDB db, String tstampFieldName, String bsonFieldName) {
        // Read the existing rowtype document to see if it is the correct definition
        DBCollection rowTypeCollection = db.getCollection(SystemCollection.TIMESERIES_ROWTYPE.getName());
        // Matching is by row type name only, so both the lookup and the remove act on every
        // document with that name.
        BasicDBObject rowTypeQuery = new BasicDBObject(FIELD_NAME, ROWTYPE);
        BasicDBObject rowType = new BasicDBObject(FIELD_NAME, ROWTYPE)
                .append(
                        FIELD_FIELDS,
                        Arrays.asList(new BasicDBObject[] {
                                new BasicDBObject(FIELD_NAME, tstampFieldName).append(FIELD_TYPE,
                                        "datetime year to fraction(5)"),
                                new BasicDBObject(FIELD_NAME, bsonFieldName).append(FIELD_TYPE, "bson") }));
        DBCursor cursor = rowTypeCollection.find(rowTypeQuery);
        boolean createRowType;
        boolean deleteRowType;

        // Only the first document matching the name is compared; any further matches are never
        // read.
        if (!cursor.hasNext()) {
            // If the rowtype is not there, create it and mark that nothing needs to be deleted
            createRowType = true;
            deleteRowType = false;
        }
        else {
            // If an exists, check if it is correct
            DBObject result = cursor.next();

            // The stored document must equal the expected one exactly, including the order of the
            // field list and the type strings, or it is dropped and inserted again. Calling this
            // with other field names therefore replaces a row type that was stored under the
            // default names.
            if (!result.equals(rowType)) {
                // If it exists, but it is incorrect, mark it to created again and mark it to be dropped
                createRowType = true;
                deleteRowType = true;
            }
            else {
                // If it is correct, then it doesn't need to be dropped or created
                createRowType = false;
                deleteRowType = false;
            }
        }

        // The remove must run before the insert so that only one document named by ROWTYPE is left
        // in the collection.
        if (deleteRowType) {
            rowTypeCollection.remove(rowTypeQuery);
        }

        if (createRowType) {
            rowTypeCollection.insert(rowType);
        }
    }

    /**
     * Ensures that a TimeSeries base table with the BSON row type exists
     * 
     * @param db
     *            the database
     * @param tsTabName
     *            the table name
     */
    public static void ensureBSONTimeSeriesBaseTable(InformixDB db, String tsTabName) {
        ensureBSONTimeSeriesBaseTable(db, tsTabName, TIMESERIES_TABLE_ID_COLUMN);
    }

    /**
     * Ensures that a TimeSeries base table with the BSON row type exists
     * 
     * @param db
     *            the database
     * @param tsTabName
     *            the table name
     * @param tsIdColumnName
     *            the name of the ID column
     */
    public static void ensureBSONTimeSeriesBaseTable(InformixDB db, String tsTabName, String tsIdColumnName) {
        // The table is created only when no relational table of that name exists; an existing
        // table is left as it is, whatever its columns.
        if (!db.doesRelationalTableExist(tsTabName)) {
            BasicDBObject baseTableOptions = new BasicDBObject();

            List<DBObject> baseTableColumns = new ArrayList<DBObject>();
            // The id column is char(128), a primary key and not null; the series column's type is
            // built from ROWTYPE, so it depends on the row type ensured above.
            baseTableColumns.add(new BasicDBObject("name", tsIdColumnName).append("type", "char(128)")
                    .append("primaryKey", true).append("notNull", true));
            baseTableColumns.add(new BasicDBObject("name", TIMESERIES_TABLE_TIMESERIES_COLUMN).append("type",
                    "timeseries(" + ROWTYPE + ")"));
            baseTableOptions.put("columns", baseTableColumns);

            db.createCollection(tsTabName, baseTableOptions);
        }
    }

    /**
     * Ensures that a TimeSeries virtual table over the BSON base table exists.
     * This uses the default virtual table mode of <code>scan_discreet</code>.
     * 
     * @param db
     *            the database
     * @param tsTabName
     *            the base table name
     * @param vtTabName
     *            the virtual table name
     */
    public static void ensureBSONTimeSeriesVirtualTable(InformixDB db, String tsTabName, String vtTabName) {
        ensureBSONTimeSeriesVirtualTable(db, tsTabName, vtTabName, "scan_discreet");
    }

    /**
     * Ensures that a TimeSeries virtual table over the BSON base table exists
     * 
     * @param db
     *            the database
     * @param tsTabName
     *            the base table name
     * @param vtTabName
     *            the virtual table name
     * @param vtMode
     *            the virtual table mode
     */
    public static void ensureBSONTimeSeriesVirtualTable(InformixDB db, String tsTabName, String vtTabName, String vtMode) {
        // The virtual table is created only when absent; an existing one keeps its original mode
        // and options.
        if (!db.doesRelationalTableExist(vtTabName)) {
            BasicDBObject virtualTableOptions = new BasicDBObject();
            BasicDBObject tsVtSpec = new BasicDBObject();
            tsVtSpec.append("baseTableName", tsTabName);
            // This series specification is passed unchanged to createCollection for every virtual
            // table made here.
            tsVtSpec.append("newTimeseries", "calendar(ts_1min), origin(2014-01-01 00:00:00.00000), irregular");
            tsVtSpec.append("virtualTableMode", vtMode);
            tsVtSpec.append("timeseriesColumnName", TIMESERIES_TABLE_TIMESERIES_COLUMN);
            virtualTableOptions.put("timeseriesVirtualTable", tsVtSpec);

            db.createCollection(vtTabName, virtualTableOptions);
        }
    }

    /**
     * Parses a date/time string (or a millisecond value ending in 'L') into a calendar.
     * Returns null if the input is empty or its format is not recognized.
     */
    public static Calendar convertToCalendar(String input) {
        // Empty or null input gives null rather than an exception.
        if ((input == null) || (input.length() == 0)) {
            return null;
        }
        else if (input.matches("^(\\+|-)?\\d+L$")) {
            int end = input.length();
            long millis = Long.parseLong(input.substring(0, end - 1));
            GregorianCalendar gc = new GregorianCalendar(1979, 0, 1);
            gc.setTimeInMillis(millis);
            return gc;
        }
        else if (input.matches("^\\d{4}$")) {
            int year = Integer.parseInt(input);
            return new GregorianCalendar(year, 0, 1);
        }
        else if (input.matches("^\\d{4}-\\d{1,2}$")) {
            String[] ym = input.split("-");
            int year = Integer.parseInt(ym[0]);
            int month = Integer.parseInt(ym[1]);
            // Input months count from 1 and GregorianCalendar months from 0, so "2014-3" gives
            // March 1. The calendar is lenient, so month 13 rolls into January of the next year.
            return new GregorianCalendar(year, month - 1, 1);
        }
        else if (input.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) { // 2014-1-1
            String[] ymd = input.split("-");
            int year = Integer.parseInt(ymd[0]);
            int month = Integer.parseInt(ymd[1]);
            int day = Integer.parseInt(ymd[2]);
            // For example, "2014-1-1" gives midnight on January 1, 2014, in the default time zone.
            return new GregorianCalendar(year, month - 1, day);
        }
        else if (input.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}")) {
            String[] ymd = input.split(" ")[0].split("-");
            int year = Integer.parseInt(ymd[0]);
            int month = Integer.parseInt(ymd[1]);
            int day = Integer.parseInt(ymd[2]);
            String[] hm = input.split(" ")[1].split(":");
            int hour = Integer.parseInt(hm[0]);
            int minute = Integer.parseInt(hm[1]);
            // Seconds and milliseconds stay zero when only hours and minutes are given.
            return new GregorianCalendar(year, month - 1, day, hour, minute);
        }
        else if (input.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}")) {
            String[] ymd = input.split(" ")[0].split("-");
            int year = Integer.parseInt(ymd[0]);
            int month = Integer.parseInt(ymd[1]);
            int day = Integer.parseInt(ymd[2]);
            String[] hms = input.split(" ")[1].split(":");
            int hour = Integer.parseInt(hms[0]);
            int minute = Integer.parseInt(hms[1]);
            int second = Integer.parseInt(hms[2]);
            return new GregorianCalendar(year, month - 1, day, hour, minute, second);
        }
        else if (input.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}.\\d{1,3}")) { // yyyy-MM-dd
                                                                                                    // HH:mm:SS.s[s[s]]
            String[] ymd = input.split(" ")[0].split("-");
            int year = Integer.parseInt(ymd[0]);
            int month = Integer.parseInt(ymd[1]);
            int day = Integer.parseInt(ymd[2]);
            String[] hms = input.split(" ")[1].split(":");
            int hour = Integer.parseInt(hms[0]);
            int minute = Integer.parseInt(hms[1]);
            String[] SSsss = hms[2].split("\\.");
            int second = Integer.parseInt(SSsss[0]);
            int milliseconds = Integer.parseInt(SSsss[1]);
            // The fraction is scaled to milliseconds by its digit count: "5" gives 500, "25" gives
            // 250 and "125" stays 125.
            if (SSsss[1].length() == 1) {
                milliseconds *= 100;
            }
            else if (SSsss[1].length() == 2) {
                milliseconds *= 10;
            }

            // The constructor clears the milliseconds, so they are set afterwards.
            GregorianCalendar gc = new GregorianCalendar(year, month - 1, day, hour, minute, second);
            gc.set(GregorianCalendar.MILLISECOND, milliseconds);
            return gc;
        }
        else if (input.matches("\\d{4}-\\d{1,2}-\\d{1,2}T\\d{1,2}:\\d{1,2}:\\d{1,2}.\\d{1,3}")) { // yyyy-MM-dd
                                                                                                   // 'T'HH:mm:SS.s[s[s]]
            String[] ymd = input.split("T")[0].split("-");
            int year = Integer.parseInt(ymd[0]);
            int month = Integer.parseInt(ymd[1]);
            int day = Integer.parseInt(ymd[2]);
            String[] hms = input.split("T")[1].split(":");
            int hour = Integer.parseInt(hms[0]);
            int minute = Integer.parseInt(hms[1]);
            String[] SSsss = hms[2].split("\\.");
            int second = Integer.parseInt(SSsss[0]);
            if (SSsss[1].indexOf('+') != -1) {
                SSsss[1] = SSsss[1].substring(0, SSsss[1].indexOf('+'));
            }
            int milliseconds = Integer.parseInt(SSsss[1]);
            // Same scaling as above: one digit is tenths, two are hundredths.
            if (SSsss[1].length() == 1) {
                milliseconds *= 100;
            }
            else if (SSsss[1].length() == 2) {
                milliseconds *= 10;
            }

            GregorianCalendar gc = new GregorianCalendar(year, month - 1, day, hour, minute, second);
            gc.set(GregorianCalendar.MILLISECOND, milliseconds);
            return gc;
        }
        // Input in any other format gives null instead of an exception, so callers must check the
        // result.
        return null;
    }
}
