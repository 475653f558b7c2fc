package com.ibm.nosql.server.iot;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.CommandResult;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBCursor;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.WriteResult;
import com.ibm.nosql.informix.util.TimeSeriesDocumentUtilities;
import com.ibm.nosql.server.http.HttpUtilities;
import com.ibm.nosql.server.rest.AbstractRestListener;
import com.ibm.nosql.server.rest.AbstractRestServlet;
import com.informix.json.JSONParseException;
import com.informix.json.JSONSerializers;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bson.BSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One servlet instance serves one tenant, and every request works in the database named after that
 * tenant. The tenant is created lazily, on the first request that reaches check.
 */
public class TenantIotServlet extends AbstractRestServlet
{
    private static final Logger logger = LoggerFactory.getLogger(TenantIotServlet.class);

    /**
     * the version of this servlet
     */
    private static final long serialVersionUID = 1L;

    /**
     * the name of the tenant for which this servlet serves as a REST end-point
     */
    private final String tenantName;

    /**
     * flag indicating if this servlet has been initialized
     */
    private boolean initialized = false;

    /**
     * constructor
     * 
     * @param listener
     *        the listener to which this servlet is associated
     * @param tenantName
     *        the name of the tenant
     */
    public TenantIotServlet(AbstractRestListener listener, String tenantName) {
        super(listener);
        this.tenantName = tenantName;
    }

    /**
     * Synchronized so that concurrent first requests create the tenant only once. The flag is set
     * only after IotTenant.create returns, so a failed create is retried by the next request.
     * doDelete resets the flag under the same monitor after dropping the database, so the next
     * request creates the tenant again.
     */
    synchronized void check(Session s) {
        if (!this.initialized) {
            IotTenant.create(s, this.tenantName);
            this.initialized = true;
        }
    }

    @Override
    @SuppressWarnings("boxing")
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // determine if this request is for the global device collection or an individual device
        // based on the request URI, which starts with the tenant whichever servlet hands the
        // request on, e.g.
        // - if this request is for device collection, the URI is the tenant alone (e.g., /acme)
        // - if this request is for an individual device, the URI contains the device
        // identifier as the second component

        final String path = req.getRequestURI();
        if (HttpUtilities.hasAtLeastNComponents(path, 2)) {
            final String deviceId = HttpUtilities.getSecondComponent(path);

            // HEAD /{tenant}/{id}
            doTenantDeviceHead(req, resp, (IotListener) this.listener, this.tenantName, deviceId);
        }
        else {
            // HEAD /{tenant}
            doTenantHead(req, resp, (IotListener) this.listener, this.tenantName);
        }
    }

    /**
     * Writes the tenant's whole device collection as a strict JSON array.
     */
    private void doTenantHead(HttpServletRequest req, HttpServletResponse resp, IotListener listener, String tenantName) throws ServletException, IOException {
        Session s = null;
        DB db = null;
        try {
            s = listener.getSessionForRequest(req, resp);
            addAuthInfo(req, s, tenantName);
            HttpUtilities.describeRequest(req, TenantIotServlet.logger);

            // create the tenant if it hasn't been already
            check(s);

            // get the db to which the query is associated
            db = s.getDB(tenantName);

            Object result;
            DBCollection deviceCollection = IotTenant.ensureDeviceCollection(db);
            // An empty device collection is sent as an empty list, so the body is "[]".
            final DBCursor cursor = deviceCollection.find();
            if (cursor.hasNext()) {
                result = cursor.toArray();
            }
            else {
                result = Collections.<DBObject> emptyList();
            }

            // serialize the device collection data into a string
            final Writer w = resp.getWriter();
            w.write(JSONSerializers.getStrict(true).serialize(result));
            w.flush();
        }
        catch (final Exception e) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            AbstractRestServlet.writeErrorToResponse(resp, "unable to retrieve device meta-data", ResponseBuilder.createMessageFromException(e));
            return;
        }
        finally {
            // cleanup by closing the database and returning the session to the pool
            AbstractRestServlet.closeDbWithoutException(db);
            // s and db are still null when the failure happens before they are assigned. This
            // block also runs after the return in the catch.
            listener.returnSession(req, s);
        }

    }

    /**
     * Reports one device through the response headers id, key and description.
     */
    private void doTenantDeviceHead(HttpServletRequest req, HttpServletResponse resp, IotListener listener, String tenantName, String deviceId) throws ServletException, IOException {
        Session s = null;
        DB db = null;
        try {
            s = listener.getSessionForRequest(req, resp);
            addAuthInfo(req, s, tenantName);
            HttpUtilities.describeRequest(req, TenantIotServlet.logger);

            // create the tenant if it hasn't been already
            check(s);

            // get the db to which the query is associated
            db = s.getDB(tenantName);

            DBCollection deviceCollection = IotTenant.ensureDeviceCollection(db);
            DBCursor cursor = deviceCollection.find(new BasicDBObject("id", UUID.fromString(deviceId)));
            if (cursor.hasNext()) {
                final DBObject device = cursor.next();

                // the description is optional
                resp.addHeader("id", device.get("id").toString());
                resp.addHeader("key", device.get("key").toString());
                if (device.get("description") != null)
                    resp.addHeader("description", device.get("description").toString());

            }
            else {
                // An unknown id leaves the status unchanged and reports the miss only in the "err"
                // header.
                resp.addHeader("err", MessageFormat.format("unable to find device id {0}", deviceId));
            }

        }
        catch (final Exception e) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            final String message = MessageFormat.format("unable to retrieve device meta-data for device id {0}", deviceId);
            AbstractRestServlet.writeErrorToResponse(resp, message, ResponseBuilder.createMessageFromException(e));
            return;
        }
        finally {
            // cleanup by closing the database and returning the session to the pool
            AbstractRestServlet.closeDbWithoutException(db);
            listener.returnSession(req, s);
        }
    }

    /**
     * register a device with the IoT cloud.
     * 
     * <pre>
     * Example request:
     * Sent: POST /{tenant}/ -
     *              {"id":"123412341234", "key":"abc", "metadata":{"location":"X15-Y4",
     *                          "battery":"high", "type":"sensor"}}
     * 
     * Response: {"id":"...", "ok":true}
     * </pre>
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Session s = null;
        DB db = null;
        try {
            // get a session for the request
            s = listener.getSessionForRequest(req, resp);
            addAuthInfo(req, s, tenantName);
            HttpUtilities.describeRequest(req, TenantIotServlet.logger);

            // create the tenant if it hasn't been already
            check(s);

            // get the post data from the request
            try {
                // A body that is not valid JSON raises JSONParseException and gets 400. Any other
                // failure reaches the outer handler and gets 500.
                final Object postedObject = HttpUtilities.readPostDataAsJson(req);

                // check that the POST data is a BSON object
                if (postedObject instanceof BSONObject) {
                    final BSONObject deviceSpecification = (BSONObject) postedObject;

                    // get the db to which the device is associated
                    db = s.getDB(tenantName);

                    try {
                        // create and add device specified in the POST data to the device collection
                        final IotDevice device = IotDevice.fromSpecification(db, deviceSpecification, true);
                        device.create();

                        // success
                        resp.setStatus(HttpServletResponse.SC_CREATED);
                        // 201 Created, returning the generated device id as a string.
                        writeToResponse(resp, (new BasicDBObject("id", device.getId().toString())).append("ok", true));
                    }
                    catch (final IllegalArgumentException e) {
                        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        AbstractRestServlet.writeErrorToResponse(resp, "unable to process device creation request", e.getMessage());
                    }
                }
                else {
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    AbstractRestServlet.writeErrorToResponse(resp, "unable to process device creation request", "a valid device specification document must be sent in the POST data");
                    return;
                }
            }
            catch (final JSONParseException e) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                AbstractRestServlet.writeErrorToResponse(resp, "unable to process device creation request (JSON parse error)", ResponseBuilder.createMessageFromException(e));
                return;
            }
        }
        catch (final Exception e) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            AbstractRestServlet.writeErrorToResponse(resp, "unable to process device creation request", ResponseBuilder.createMessageFromException(e));
            return;
        }
        finally {
            // cleanup by closing the database and returning the session to the pool
            AbstractRestServlet.closeDbWithoutException(db);
            listener.returnSession(req, s);
        }
    }

    /**
     * get device metadata and time-series data values from devices. Devices may be selected by the id or key query
     * parameter (not both) and by a metadata document. Optional query parameters are start/end to refine the
     * time-series data range, dateFormat, and fields to select the returned data fields.
     * 
     * <pre>
     * Example request with a subset of fields:
     * Sent: GET /{tenant}/?fields={"temperature":1}
     * 
     * Response: [{"id":"...", ..., data:[{"temperature":26.00, "...":"..."}, ...]}, {"...":"..."}]
     * 
     * Example request with a subset of device type specific meta-data:
     * Sent: GET /{tenant}/?metadata={"battery":"high"}
     * 
     * If multiple parameters are passed in, the result set is the intersection between the superset that matches each.
     * </pre>
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Session s = null;
        DB db = null;
        try {
            // get a session for the request
            s = listener.getSessionForRequest(req, resp);
            addAuthInfo(req, s, tenantName);
            HttpUtilities.describeRequest(req, TenantIotServlet.logger);

            // create the tenant if it hasn't been already
            check(s);

            HttpUtilities.getFirstComponent(req.getPathInfo());

            // get the db to which the device is associated
            db = s.getDB(tenantName);

            // create the query to get the desired device(s)
            BasicDBObject deviceQuery = new BasicDBObject();
            final String idParameter = req.getParameter("id");
            final String keyParameter = req.getParameter("key");
            // id and key each name a single device, so they are mutually exclusive. This check
            // runs before any lookup.
            if ((idParameter != null) && (keyParameter != null)) {
                // the id and key cannot both be specified since they must match a single device
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                AbstractRestServlet.writeErrorToResponse(resp, "unable to query device(s)", "the device id and key cannot both be specified");
                return;
            }
            else if (idParameter != null) {
                // UUID.fromString throws IllegalArgumentException on a malformed id, and the outer
                // catch turns that into 500.
                deviceQuery.append("id", UUID.fromString(idParameter));
            }
            else if (keyParameter != null) {
                deviceQuery.append("key", keyParameter);
            }

            final String metadataParameter = req.getParameter("metadata");
            // An absent or empty metadata parameter adds no condition.
            if ((metadataParameter != null) && (metadataParameter.length() > 0)) {
                final DBObject metadataQuery = HttpUtilities.convertStringToDocument(metadataParameter);
                if (metadataQuery != null) {
                    // Each metadata key is nested under "metadata." and ANDed with the id or key
                    // condition. For example, ?metadata={"battery":"high"} adds
                    // {"metadata.battery":"high"} to the query.
                    for (final Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>) metadataQuery.toMap().entrySet()) {
                        deviceQuery.append("metadata." + e.getKey(), e.getValue());
                    }
                }
            }

            final String dateFormat = req.getParameter("dateFormat");
            final Calendar start = TimeSeriesDocumentUtilities.convertToCalendar(req.getParameter("start"));
            final Calendar end = TimeSeriesDocumentUtilities.convertToCalendar(req.getParameter("end"));
            final DBObject projection = HttpUtilities.convertStringToDocument(req.getParameter(TenantIotServlet.FIELDS_PARAMTERS));
            // exclude the _id field from the returned data unless the projection mentions it
            if ((projection != null) && !projection.containsField("_id")) {
                projection.put("_id", 0);
            }

            // With no id, key or metadata, the query is empty and every device of the tenant is
            // returned.
            final List<IotDevice> devices = IotDevice.get(db, deviceQuery);

            // serialize the devices and their queried data into a JSON array
            final Writer w = resp.getWriter();
            // The array is streamed by hand, one device at a time. i counts the devices already
            // written, so a comma goes before every device but the first, and no devices gives
            // "[]".
            w.write((int) '[');
            int i = 0;
            for (final IotDevice device : devices) {
                if (i > 0) {
                    w.write((int) ',');
                }

                // id is written as a string and key is always present. metadata and description
                // are added only when non-empty, while data is always added.
                BasicDBObject deviceWithData = new BasicDBObject();
                deviceWithData.put("id", device.getId().toString());
                deviceWithData.put("key", device.getKey());

                BSONObject metadata = device.getMetadata();
                if (metadata != null && metadata.keySet().size() > 0)
                    deviceWithData.put("metadata", metadata);

                String description = device.getDescription();
                if (description != null && description.length() > 0)
                    deviceWithData.put("description", description);

                // The same start, end, dateFormat and projection apply to every selected device.
                final List<DBObject> data = device.getData(start, end, dateFormat, projection);
                deviceWithData.put("data", data);

                w.write(JSONSerializers.getStrict(true).serialize(deviceWithData));
                ++i;
            }
            w.write((int) ']');
            w.flush();
        }
        catch (final Exception e) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            AbstractRestServlet.writeErrorToResponse(resp, "unable to process tenant query request", ResponseBuilder.createMessageFromException(e));
            return;
        }
        finally {
            // cleanup by closing the database and returning the session to the pool
            AbstractRestServlet.closeDbWithoutException(db);
            listener.returnSession(req, s);
        }
    }

    /**
     * private static field that specifies the parameter key used to filter returned fields (e.g.,
     * 'fields={"temperature": 1}')
     */
    private static final String FIELDS_PARAMTERS = "fields";

    /**
     * private static field that specifies the parameter key for setting the start time for searches that return device data
     */
    private static final String START_PARAMETER = "start";

    /**
     * private static field that specifies the parameter key for setting the end time for searches that return device data
     */
    private static final String END_PARAMETER = "end";

    @SuppressWarnings("unused")
    public static void main(String[] args) {
        final Calendar c1 = TimeSeriesDocumentUtilities.convertToCalendar("2014");
        System.out.println(c1);
        final Calendar c2 = TimeSeriesDocumentUtilities.convertToCalendar("2014-06");
        System.out.println(c2);
        final Calendar c3 = TimeSeriesDocumentUtilities.convertToCalendar("2014-06-07");
        System.out.println(c3);
        final Calendar c4 = TimeSeriesDocumentUtilities.convertToCalendar("2014-06-07 1:23");
        System.out.println(c4);
        final Calendar c5 = TimeSeriesDocumentUtilities.convertToCalendar("2014-06-07 11:23");
        System.out.println(c5);
        final Calendar c6 = TimeSeriesDocumentUtilities.convertToCalendar("2014-06-07 1:23:45");
        System.out.println(c6);
    }

    /**
     * add data to a specific device. Use the query parameter id or key (not both) to specify the specific device
     * ("id"="1234").
     * 
     * <pre>
     * Example request:
     * Sent: PUT /{tenant}/?id=... - {"ts":"2013-05-17 15:53:00.00000", temperature":28.71, "pressure":1023}
     * 
     * Response:
     * {"n":1, "ok":true}
     * </pre>
     */
    @Override
    @SuppressWarnings("null")
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Session s = null;
        DB db = null;
        try {
            // get a session for the request
            s = listener.getSessionForRequest(req, resp);
            addAuthInfo(req, s, tenantName);
            HttpUtilities.describeRequest(req, TenantIotServlet.logger);

            // create the tenant if it hasn't been already
            check(s);

            // get the db to which the device is associated
            db = s.getDB(tenantName);

            // The body is parsed before id and key are checked. Malformed JSON therefore reaches
            // the outer handler and answers 500 even if the parameters are also wrong.
            final Object data = HttpUtilities.readPostDataAsJson(req);

            final String id = req.getParameter("id");
            final String key = req.getParameter("key");
            IotDevice device;
            if ((id != null) && (key != null)) {
                // the id and key cannot both be specified since they must match a single device
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                AbstractRestServlet.writeErrorToResponse(resp, "unable to insert device data", "the device id and key cannot both be specified");
                return;
            }
            else if (id != null) {
                // A malformed id throws here and answers 500. A well-formed but unknown id answers
                // 400.
                device = IotDevice.getById(db, UUID.fromString(id));
                if (device == null) {
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    AbstractRestServlet.writeErrorToResponse(resp, "unable to insert device data", MessageFormat.format("unable to find device with id {0}", id));
                    return;
                }
            }
            else if (key != null) {
                device = IotDevice.getByKey(db, key);
                if (device == null) {
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    AbstractRestServlet.writeErrorToResponse(resp, "unable to insert device data", MessageFormat.format("unable to find device with key {0}", key));
                    return;
                }
            }
            else {
                throw new IllegalArgumentException("the device id or key must be specified as a query parameter");
            }

            final ResponseWrapper rw = device.insertData(data);
            // An insert failure comes back inside the ResponseWrapper, not as a thrown exception,
            // and is answered with 400. On success n is the number of rows affected.
            if (rw.getException() == null) {
                // success
                final BasicDBObject responseDoc = new BasicDBObject("n", rw.rowsAffected());
                responseDoc.put("ok", true);
                writeToResponse(resp, responseDoc);
            }
            else {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                AbstractRestServlet.writeErrorToResponse(resp, "unable to insert device data", ResponseBuilder.createMessageFromException(rw.getException()));
            }
        }
        catch (final Exception e) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            AbstractRestServlet.writeErrorToResponse(resp, "unable to insert device data", ResponseBuilder.createMessageFromException(e));
            return;
        }
        finally {
            // cleanup by closing the database and returning the session to the pool
            AbstractRestServlet.closeDbWithoutException(db);
            listener.returnSession(req, s);
        }
    }

    /**
     * delete an individual device selected by the id or key query parameter, or the whole tenant database when no
     * query parameters are given.
     * <p>
     * Note: start/end are not supported yet.
     * 
     * <pre>
     * Example request (single device by id):
     * Sent: DELETE /{tenant}/?id=1234
     * 
     * Response:
     * {"n":1240, "ok":true}
     * 
     * Example request (single device by key):
     * Sent: DELETE /{tenant}/?key=bcab4abca453
     * 
     * Response:
     * {"n":1240, "ok":true}
     * </pre>
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Session s = null;
        DB db = null;
        try {
            // get a session for the request
            s = listener.getSessionForRequest(req, resp);
            addAuthInfo(req, s, tenantName);
            HttpUtilities.describeRequest(req, TenantIotServlet.logger);

            // create the tenant if it hasn't been already
            check(s);

            // get the db to which the device is associated
            db = s.getDB(tenantName);

            // deleting the tenant database if there are no parameters passed into the request servlet
            Enumeration<String> parameterNames = req.getParameterNames();
            // Any query parameter at all, even one other than id, key, start or end, selects the
            // single-device branch. With neither id nor key that branch throws and the client gets
            // 500. Only a request with no parameters drops the whole tenant database.
            if (parameterNames.hasMoreElements()) {
                final String id = req.getParameter("id");
                final String key = req.getParameter("key");
                IotDevice device;
                if ((id != null) && (key != null)) {
                    // the id and key cannot both be specified since they must match a single device
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    AbstractRestServlet.writeErrorToResponse(resp, "unable to delete device", "the device id and key cannot both be specified");
                    return;
                }
                else if (id != null) {
                    device = IotDevice.getById(db, UUID.fromString(id));
                    if (device == null) {
                        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        AbstractRestServlet.writeErrorToResponse(resp, "unable to delete device", MessageFormat.format("unable to find device with id {0}", id));
                        return;
                    }
                }
                else if (key != null) {
                    device = IotDevice.getByKey(db, key);
                    if (device == null) {
                        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        AbstractRestServlet.writeErrorToResponse(resp, "unable to delete device", MessageFormat.format("unable to find device with key {0}", key));
                        return;
                    }
                }
                else {
                    // Caught by the outer handler, so a missing id and key answers 500, not 400.
                    throw new IllegalArgumentException("the device id or key must be specified as a query parameter");
                }

                final Calendar start = TimeSeriesDocumentUtilities.convertToCalendar(req.getParameter(START_PARAMETER));
                final Calendar end = TimeSeriesDocumentUtilities.convertToCalendar(req.getParameter(END_PARAMETER));
                // start and end are parsed only so that range deletes can be refused with 400. A
                // device is deleted only when neither is given.
                if ((start == null) && (end == null)) {
                    final WriteResult wr = device.delete();
                    final CommandResult cr = wr.getLastError();
                    // The delete outcome is read from the last-error result. n is the number of
                    // documents the write affected.
                    if (cr.getException() == null) {
                        // success
                        final BasicDBObject responseDoc = new BasicDBObject("n", wr.getN());
                        responseDoc.put("ok", true);
                        writeToResponse(resp, responseDoc);
                    }
                    else {
                        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        AbstractRestServlet.writeErrorToResponse(resp, "unable to delete device", ResponseBuilder.createMessageFromException(cr.getException()));
                    }
                }
                else {
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    AbstractRestServlet.writeErrorToResponse(resp, "unable to delete device data", "unsupported");
                }
            }
            else {
                try {
                    // Dropping the database and clearing the flag share check's monitor. No
                    // request can run check between the two steps, so the tenant is recreated on
                    // the next request rather than treated as still present.
                    synchronized (this) {
                        db.dropDatabase();
                        initialized = false;
                    }
                    resp.setStatus(HttpServletResponse.SC_OK);
                    writeSuccessToResponse(resp, MessageFormat.format("deleted tenant {0}", tenantName));
                }
                catch (final Exception e) {
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    AbstractRestServlet.writeErrorToResponse(resp, MessageFormat.format("unable to delete tenant {0}", tenantName), ResponseBuilder.createMessageFromException(e));
                }
            }
        }
        catch (final Exception e) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            AbstractRestServlet.writeErrorToResponse(resp, "unable to delete device data", ResponseBuilder.createMessageFromException(e));
            return;
        }
        finally {
            // cleanup by closing the database and returning the session to the pool
            AbstractRestServlet.closeDbWithoutException(db);
            listener.returnSession(req, s);
        }
    }
}
