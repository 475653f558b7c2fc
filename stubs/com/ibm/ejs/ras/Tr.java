// Stand-in for WebSphere's trace facade (com.ibm.ejs.ras.Tr), over java.util.logging. The group
// and message bundle given to register are not used: messages are logged as given.
package com.ibm.ejs.ras;

import java.util.logging.Level;

public class Tr {

    private Tr() {
    }

    public static TraceComponent register(String name, String group, String bundle) {
        return new TraceComponent(name);
    }

    public static void debug(TraceComponent tc, String msg) {
        tc.logger.log(Level.FINE, msg);
    }
}
