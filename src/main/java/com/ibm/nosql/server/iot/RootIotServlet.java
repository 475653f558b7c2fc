/*
 * Handles every request on the IoT listener. A path whose first component names a tenant is
 * forwarded to that tenant's TenantIotServlet, created on first use; requests at the root list,
 * create or drop tenant databases. Each handler borrows a session from the listener, authenticates
 * it against the admin database, and returns it in a finally block. With authentication enabled,
 * HEAD and GET are forwarded only if the session may run find on the tenant database, otherwise
 * they go through registerAndRedirect. Failures become HTTP 500 with a JSON error body.
 */
package com.ibm.nosql.server.iot;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.server.http.HttpListener;
import com.ibm.nosql.server.http.HttpUtilities;
import com.ibm.nosql.server.rest.AbstractRestServlet;
import com.informix.json.JSONSerializers;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles interaction without a specific db context but with authentication against
 * the admin database.
 */
public class RootIotServlet extends AbstractRestServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(RootIotServlet.class);

    /**
     * The database all root requests authenticate against; IotListener also secures its context
     * with it.
     */
    final static String ADMIN_DB_NAME = "admin";

    public RootIotServlet(IotListener listener) {
        super(listener);
    }

    /**
     * Hands a tenant path on to the tenant's servlet; the root removes and drops all the
     * individual tenants associated with this listener.
     */
    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo();
        // A path such as /acme/devices forwards to the servlet for tenant acme, creating it if
        // needed; this branch borrows no session of its own.
        if (HttpUtilities.hasAtLeastNComponents(path, 1)) {
            ((IotListener)listener).getTenantIotServlet(HttpUtilities.getFirstComponent(path), true).doDelete(request, response);
            // Returning here keeps the drop-all branch below from running after a forwarded
            // delete.
            return;
        }
    	Session session = null;
        try {
            session = listener.getSessionForRequest(request, response);
            addAuthInfo(request, session, ADMIN_DB_NAME);

            HttpUtilities.describeRequest(request, logger);
            // Sorting makes the ns list in the reply stable, for example ["a", "b"] whatever order
            // the names come back in.
            List<String> dbNames = session.dropDatabases();
            Collections.sort(dbNames);
            response.setStatus(HttpServletResponse.SC_OK);
            writeToResponse(response, new BasicDBObject("msg", "deleted all tenants").append("ns", dbNames).append("ok", true));
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            writeErrorToResponse(response, "unable to delete tenants", ResponseBuilder.createMessageFromException(e));
        } finally {
            // Runs on every outcome, including a failure before the session was obtained, when
            // session is still null.
            listener.returnSession(request, session);
        }
    }

    /**
     * Handles HTTP HEAD requests.
     */
    @Override
    public void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	Session session = null;
        try {
            session = listener.getSessionForRequest(request, response);
            addAuthInfo(request, session, ADMIN_DB_NAME);
            String path = request.getPathInfo();
            // A path with two or more components, such as /acme/devices, and one with a single
            // component, such as /acme, get the same privilege check and forwarding.
            if (HttpUtilities.hasAtLeastNComponents(path, 2)) {

                String tenantId = HttpUtilities.getFirstComponent(path);
                if (listener.getListenerOptions().isAuthenticationEnabled()) {
                    DB db = session.getDB(tenantId);
                    // Only a find privilege on the tenant database lets the request through; a
                    // session lacking it is sent to registerAndRedirect rather than receiving an
                    // error.
                    if (db.getDBAuthorization().can(session, PrivilegeAction.find, tenantId)) {
                        TenantIotServlet servlet = ((IotListener)listener).getTenantIotServlet(tenantId, true);
                        servlet.doHead(request, response);
                    } else {
                        registerAndRedirect(request, response, this.listener, tenantId);
                    }
                } else {
                    TenantIotServlet servlet = ((IotListener)listener).getTenantIotServlet(tenantId, true);
                    servlet.doHead(request, response);
                }
            } else if (HttpUtilities.hasAtLeastNComponents(path, 1)) {

                String tenantId = HttpUtilities.getFirstComponent(path);
                if (listener.getListenerOptions().isAuthenticationEnabled()) {
                    DB db = session.getDB(tenantId);
                    if (db.getDBAuthorization().can(session, PrivilegeAction.find, tenantId)) {
                        TenantIotServlet servlet = ((IotListener)listener).getTenantIotServlet(tenantId, true);
                        servlet.doHead(request, response);
                    } else {
                        registerAndRedirect(request, response, this.listener, tenantId);
                    }
                } else {
                    TenantIotServlet servlet = ((IotListener)listener).getTenantIotServlet(tenantId, true);
                    servlet.doHead(request, response);
                }
            } else {
                // A path with no components falls through to the root listing.
                doRootGet(request, response, this.listener);
            }
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            writeErrorToResponse(response, "unable to get device metadata", ResponseBuilder.createMessageFromException(e));
        } finally {
            listener.returnSession(request, session);
        }
    }

    /**
     * Handles HTTP GET requests.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
       	Session session = null;
    	// Declared outside the try so the finally block can close the DB opened for the privilege
    	// check; it stays null when authentication is off.
    	DB      db = null;
        try {
            session = listener.getSessionForRequest(request, response);
            addAuthInfo(request, session, ADMIN_DB_NAME);
            String path = request.getPathInfo();
            if (HttpUtilities.hasAtLeastNComponents(path, 1)) {

                String tenantId = HttpUtilities.getFirstComponent(path);
                if (listener.getListenerOptions().isAuthenticationEnabled()) {
                    db = session.getDB(tenantId);
                    if (db.getDBAuthorization().can(session, PrivilegeAction.find, tenantId)) {
                        TenantIotServlet servlet = ((IotListener)listener).getTenantIotServlet(tenantId, true);
                        servlet.doGet(request, response);
                    } else {
                        registerAndRedirect(request, response, this.listener, tenantId);
                    }
                } else {
                    TenantIotServlet servlet = ((IotListener)listener).getTenantIotServlet(tenantId, true);
                    servlet.doGet(request, response);
                }
            } else {
                doRootGet(request, response, this.listener);
            }
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            writeErrorToResponse(response, "unable to get device metadata", ResponseBuilder.createMessageFromException(e));
        } finally {
            // The DB is closed first, then the session it came from is handed back.
            closeDbWithoutException(db);
            listener.returnSession(request, session);
        }
    }

    /**
     * Static and given the listener explicitly, so it can be called without an instance; it
     * borrows its own session even when the caller already holds one.
     */
    static void doRootGet(HttpServletRequest request, HttpServletResponse response, HttpListener listener) throws ServletException, IOException {
    	Session session = null;
        try {
            session = listener.getSessionForRequest(request, response);
            addAuthInfo(request, session, ADMIN_DB_NAME);

            String tenantName = HttpUtilities.getFirstComponent(request.getPathInfo());
            // A first component longer than one character, such as "ab", is treated as a tenant
            // and redirected; null or a single character such as "a" gets the database name list.
            if (tenantName != null && tenantName.length() > 1) {
                registerAndRedirect(request, response, listener, tenantName);
            } else {
                List<String> dbNames = session.getDatabaseNames();
                Collections.sort(dbNames);
                Writer writer = response.getWriter();
                // Writes the sorted names as a strict JSON array straight to the writer without
                // setting a status, so the container's default status applies.
                writer.write(JSONSerializers.getStrict(true).serialize(dbNames));
                writer.flush();
            }
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            writeErrorToResponse(response, "unable to get device metadata", ResponseBuilder.createMessageFromException(e));
        } finally {
            listener.returnSession(request, session);
        }
    }

    /**
     * Creates a tenant from a JSON body such as {"id": "acme"}; the id value is converted with
     * toString, so {"id": 42} creates tenant "42".
     */
    static void doRootPost(HttpServletRequest request, HttpServletResponse response, HttpListener listener) throws ServletException, IOException {
    	Session session = null;
        try {
            session = listener.getSessionForRequest(request, response);
            addAuthInfo(request, session, ADMIN_DB_NAME);

            Object json = HttpUtilities.readPostDataAsJson(request);
            if (json instanceof DBObject) {
                // the new tenant to add
                DBObject specification = (DBObject)json;
                String tenantName = specification.get("id").toString();
                // IotTenant.create opens and closes the tenant database itself; only the
                // admin-authenticated session is handed over.
                IotTenant.create(session, tenantName);
                writeSuccessToResponse(response, MessageFormat.format("created tenant {0}", tenantName));
            } else {
                // A body that is not a JSON document, such as an array, is rejected here and
                // reported through the catch below as a 500.
                throw new IllegalArgumentException("the tenant specification must be a JSON document");
            }
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            writeErrorToResponse(response, "unable to process request", ResponseBuilder.createMessageFromException(e));
        } finally {
            listener.returnSession(request, session);
        }
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo();
        // Any tenant path is forwarded, creating the tenant servlet if needed; a root-level PUT
        // falls back to the inherited handler.
        if (HttpUtilities.hasAtLeastNComponents(path, 1)) {
            String tenantId = HttpUtilities.getFirstComponent(path);
            TenantIotServlet servlet = ((IotListener)listener).getTenantIotServlet(tenantId, true);
            servlet.doPut(request, response);
        } else {
            super.doPut(request, response);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String path = request.getPathInfo();
        // A path with a tenant component goes to that tenant's servlet; a bare root POST creates a
        // new tenant through doRootPost.
        if (HttpUtilities.hasAtLeastNComponents(path, 1)) {
            String tenantId = HttpUtilities.getFirstComponent(path);
            TenantIotServlet servlet = ((IotListener)listener).getTenantIotServlet(tenantId, true);
            servlet.doPost(request, response);
        } else {
            doRootPost(request, response, this.listener);
        }
    }
}
