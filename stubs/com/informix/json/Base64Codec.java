// Stand-in for the Informix JDBC driver's com.informix.json.Base64Codec: base64 encoding and decoding,
// handed on to com.mongodb.util.Base64Codec (mongo-java-driver 2.14.3).
package com.informix.json;

public class Base64Codec extends com.mongodb.util.Base64Codec {
}
