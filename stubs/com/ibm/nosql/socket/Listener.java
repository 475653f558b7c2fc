// Stand-in for the wire listener (com.ibm.nosql.socket.Listener) that loads the plug-in: it holds
// the listener's settings and stops on the shutdown command. It opens no socket.
package com.ibm.nosql.socket;

import com.ibm.nosql.utils.RequestContext;
import com.ibm.nosql.wireListener.bson.BasicBSONObject;

import java.util.Properties;

public class Listener {

    private final Properties config;
    private volatile boolean shutdown = false;

    /**
     * @param config the listener's settings: url, user and password of the database, and
     *               registrationFile, the credential store kept by ConfigTool
     */
    public Listener(Properties config) {
        this.config = config;
    }

    public String getProperty(String key) {
        return config.getProperty(key);
    }

    /**
     * Stops the listener. As on a MongoDB server, the command is taken only on the admin
     * database; the client's connection is then closed without a reply.
     */
    public void shutdown(RequestContext context, BasicBSONObject command) {
        if (!"admin".equals(context.getDBName())) {
            BasicBSONObject out = new BasicBSONObject();
            out.put("errmsg", "access denied; use admin db");
            out.put("ok", 0.0);
            context.addToResponse(out);
            return;
        }
        shutdown = true;
    }

    public boolean isShutdown() {
        return shutdown;
    }
}
