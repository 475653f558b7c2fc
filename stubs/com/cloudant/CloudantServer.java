// Stand-in for a Cloudant (CouchDB) server, the source that system.replicate copies from: a small HTTP
// server over com.sun.net.httpserver that keeps databases of JSON documents in memory. It serves cookie
// sessions (POST, GET and DELETE /_session, with form name and password), databases (PUT, GET, DELETE
// /<db>), documents (POST /<db>, PUT, GET and DELETE /<db>/<id>, POST /<db>/_bulk_docs) and the changes
// feed (GET /<db>/_changes?since=&limit=&include_docs=true), with revisions "n-hash" and sequence numbers.
//
//   java -cp "$CP" com.cloudant.CloudantServer -port 28201 [-user name:password ...]
//
// Without -user no authentication is asked for.
package com.cloudant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import com.mongodb.util.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CloudantServer {

    /** A database: its documents by id, and the sequence number of each id's last change. */
    private static final class Database {
        final Map<String, BSONObject> docs = new LinkedHashMap<String, BSONObject>();
        final Map<String, Long> seqs = new LinkedHashMap<String, Long>();
        long seq;
    }

    private final Map<String, String> users = new HashMap<String, String>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, Database> databases = new HashMap<String, Database>();
    private HttpServer server;

    public CloudantServer(Map<String, String> users) {
        this.users.putAll(users);
    }

    public static void main(String[] args) throws IOException {
        int port = 5984;
        Map<String, String> users = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-user") && args[i + 1].contains(":")) {
                users.put(args[i + 1].substring(0, args[i + 1].indexOf(':')), args[i + 1].substring(args[i + 1].indexOf(':') + 1));
            }
        }
        new CloudantServer(users).start(port);
        System.out.println("Cloudant stand-in listening on port " + port);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, error("bad_request", String.valueOf(e.getMessage())));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static BSONObject error(String error, String reason) {
        return new BasicBSONObject("error", error).append("reason", reason);
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = (JSON.serialize(body) + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.flush();
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static BSONObject document(String json) {
        Object parsed = JSON.parse(json);
        if (!(parsed instanceof BSONObject) || parsed instanceof List) {
            throw new IllegalArgumentException("Document must be a JSON object");
        }
        return (BSONObject) parsed;
    }

    /** The user of the request: from its AuthSession cookie or its basic authorization. */
    private synchronized String user(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("AuthSession") && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] np = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (np.length == 2 && np[1].equals(users.get(np[0]))) {
                return np[0];
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String[] parts = path.replaceAll("^/+|/+$", "").split("/", 2);
        String first = URLDecoder.decode(parts[0], "UTF-8");
        if (first.equals("_session")) {
            session(exchange, method);
            return;
        }
        if (first.length() == 0) {
            // The answer is fixed at version 2.0.0; a real CouchDB server reports its own version
            // and also a vendor object here.
            reply(exchange, 200, new BasicBSONObject("couchdb", "Welcome").append("version", "2.0.0"));
            return;
        }
        // With no users every request passes, and with users any known user may create or delete
        // databases; CouchDB reserves database creation and deletion to server admins.
        if (!users.isEmpty() && user(exchange) == null) {
            reply(exchange, 401, error("unauthorized", "You are not authorized to access this db."));
            return;
        }
        Database db = databases.get(first);
        if (parts.length == 1) {
            if (method.equals("PUT")) {
                if (db != null) {
                    reply(exchange, 412, error("file_exists", "The database could not be created, the file already exists."));
                } else {
                    databases.put(first, new Database());
                    reply(exchange, 201, new BasicBSONObject("ok", true));
                }
                return;
            }
            if (db == null) {
                reply(exchange, 404, error("not_found", "Database does not exist."));
            } else if (method.equals("DELETE")) {
                databases.remove(first);
                reply(exchange, 200, new BasicBSONObject("ok", true));
            } else if (method.equals("POST")) {
                BSONObject doc = document(body(exchange));
                save(exchange, db, doc.containsField("_id") ? doc.get("_id").toString() : UUID.randomUUID().toString()
                        .replace("-", ""), doc);
            } else {
                int live = 0;
                for (BSONObject doc : db.docs.values()) {
                    live += doc.containsField("_deleted") ? 0 : 1;
                }
                reply(exchange, 200, new BasicBSONObject("db_name", first).append("doc_count", live).append("update_seq",
                        String.valueOf(db.seq)));
            }
            return;
        }
        if (db == null) {
            reply(exchange, 404, error("not_found", "Database does not exist."));
            return;
        }
        String id = URLDecoder.decode(parts[1], "UTF-8");
        if (id.equals("_changes") && method.equals("GET")) {
            changes(exchange, db, query);
        } else if (id.equals("_bulk_docs") && method.equals("POST")) {
            BasicBSONList results = new BasicBSONList();
            for (Object o : (List<?>) document(body(exchange)).get("docs")) {
                BSONObject doc = (BSONObject) o;
                String docId = doc.containsField("_id") ? doc.get("_id").toString() : UUID.randomUUID().toString().replace("-", "");
                BSONObject result = put(db, docId, doc);
                if (result.containsField("error")) {
                    result.put("id", docId);
                }
                results.add(result);
            }
            reply(exchange, 201, results);
        } else if (method.equals("PUT")) {
            save(exchange, db, id, document(body(exchange)));
        } else if (method.equals("GET")) {
            BSONObject doc = db.docs.get(id);
            if (doc == null || doc.containsField("_deleted")) {
                reply(exchange, 404, error("not_found", doc == null ? "missing" : "deleted"));
            } else {
                reply(exchange, 200, doc);
            }
        } else if (method.equals("DELETE") && (db.docs.get(id) == null || db.docs.get(id).containsField("_deleted"))) {
            reply(exchange, 404, error("not_found", "missing"));
        } else if (method.equals("DELETE")) {
            BSONObject tombstone = new BasicBSONObject("_id", id).append("_rev", query.get("rev")).append("_deleted", true);
            save(exchange, db, id, tombstone);
        } else {
            reply(exchange, 405, error("method_not_allowed", "Only GET, PUT, POST and DELETE are allowed."));
        }
    }

    private void session(HttpExchange exchange, String method) throws IOException {
        if (method.equals("POST")) {
            Map<String, String> credentials = form(body(exchange));
            String name = credentials.get("name");
            if (name == null || !users.containsKey(name) || !users.get(name).equals(credentials.get("password"))) {
                reply(exchange, 401, error("unauthorized", "Name or password is incorrect."));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            // Sessions in this stub never expire; CouchDB's AuthSession cookies expire after its
            // session timeout.
            sessions.put(token, name);
            exchange.getResponseHeaders().add("Set-Cookie", "AuthSession=" + token + "; Version=1; Path=/; HttpOnly");
            reply(exchange, 200, new BasicBSONObject("ok", true).append("name", name).append("roles", new BasicBSONList()));
        } else if (method.equals("DELETE")) {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            for (String part : cookie == null ? new String[0] : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv[0].equals("AuthSession") && kv.length == 2) {
                    sessions.remove(kv[1]);
                }
            }
            reply(exchange, 200, new BasicBSONObject("ok", true));
        } else {
            // userCtx holds only name here; CouchDB also returns the user's roles and an info
            // object.
            reply(exchange, 200, new BasicBSONObject("ok", true).append("userCtx", new BasicBSONObject("name", user(exchange))));
        }
    }

    private void save(HttpExchange exchange, Database db, String id, BSONObject doc) throws IOException {
        BSONObject result = put(db, id, doc);
        reply(exchange, result.containsField("error") ? 409 : 201, result);
    }

    /** Stores a new revision of the document, which must name the current revision when there is one. */
    private static BSONObject put(Database db, String id, BSONObject doc) {
        BSONObject old = db.docs.get(id);
        String oldRev = old == null ? null : old.get("_rev").toString();
        boolean live = old != null && !old.containsField("_deleted");
        if (live && !oldRev.equals(doc.get("_rev"))) {
            return error("conflict", "Document update conflict.");
        }
        int generation = oldRev == null ? 1 : Integer.parseInt(oldRev.substring(0, oldRev.indexOf('-'))) + 1;
        // The hash has 32 hex digits like CouchDB's, but it is computed from this stub's JSON
        // text, so the same content gets a different rev from the one a real server would give.
        String rev = generation + "-" + UUID.nameUUIDFromBytes(JSON.serialize(doc).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        BSONObject stored = new BasicBSONObject("_id", id).append("_rev", rev);
        for (String key : doc.keySet()) {
            if (!key.equals("_id") && !key.equals("_rev")) {
                stored.put(key, doc.get(key));
            }
        }
        db.docs.put(id, stored);
        db.seqs.remove(id);
        db.seqs.put(id, ++db.seq);
        return new BasicBSONObject("ok", true).append("id", id).append("rev", rev);
    }

    /** The changes after since, the last change of each document in sequence order. */
    private static void changes(HttpExchange exchange, Database db, Map<String, String> query) throws IOException {
        // Sequence numbers in this stub are plain decimal strings, whereas CouchDB 2.x gives
        // opaque strings that begin with a number and a hyphen. since is read only up to its first
        // hyphen, so both forms are accepted.
        long since = query.get("since") == null || query.get("since").length() == 0 ? 0
                : Long.parseLong(query.get("since").split("-")[0]);
        int limit = query.get("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(query.get("limit"));
        boolean includeDocs = "true".equals(query.get("include_docs"));
        List<BSONObject> results = new ArrayList<BSONObject>();
        int pending = 0;
        long last = since;
        for (Map.Entry<String, Long> e : db.seqs.entrySet()) {
            if (e.getValue() <= since) {
                continue;
            }
            if (results.size() >= limit) {
                pending++;
                continue;
            }
            BSONObject doc = db.docs.get(e.getKey());
            BasicBSONList changes = new BasicBSONList();
            changes.add(new BasicBSONObject("rev", doc.get("_rev")));
            BSONObject change = new BasicBSONObject("seq", String.valueOf(e.getValue())).append("id", e.getKey())
                    .append("changes", changes);
            if (doc.containsField("_deleted")) {
                change.put("deleted", true);
            }
            if (includeDocs) {
                change.put("doc", doc);
            }
            results.add(change);
            last = e.getValue();
        }
        reply(exchange, 200, new BasicBSONObject("results", results).append("last_seq", String.valueOf(last))
                .append("pending", pending));
    }
}
