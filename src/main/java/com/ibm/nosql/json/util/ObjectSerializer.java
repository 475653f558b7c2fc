/*
 * Turns values into JSON text, either returned or appended to a caller's buffer so nested values
 * share one builder.
 */
package com.ibm.nosql.json.util;

/**
 * Writes objects as JSON text. A non-null prettyPrefix asks for one field a line, each line
 * starting with the prefix.
 */
public interface ObjectSerializer {

    public String serialize(Object obj);

    public String serialize(Object obj, String prettyPrefix);

    public void serialize(Object obj, StringBuilder buf, String prettyPrefix);
}
