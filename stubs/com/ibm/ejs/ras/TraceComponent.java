// Stand-in for WebSphere's trace component (com.ibm.ejs.ras.TraceComponent): a registered trace
// name, here a java.util.logging logger.
package com.ibm.ejs.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceComponent {

    final Logger logger;

    TraceComponent(String name) {
        logger = Logger.getLogger(name);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }
}
