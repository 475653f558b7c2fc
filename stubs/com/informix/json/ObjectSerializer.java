// Stand-in for the Informix JDBC driver's com.informix.json.ObjectSerializer: turns an object into JSON
// text. Implemented by JSONSerializer, which hands on to com.mongodb.util.
package com.informix.json;

public interface ObjectSerializer {

    String serialize(Object obj);

    void serialize(Object obj, StringBuilder buf);
}
