/*
 * Static helpers read one field from a BSON document and convert it to Boolean, String, Integer or
 * Double, returning null when the field is absent; the first-field helpers pick whatever key the
 * document's key set yields first.
 */
package com.ibm.nosql.informix.command;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Set;

import org.bson.BSONObject;

public class DocumentFieldHelper {
    
    public static final String getFirstField(BSONObject document) {
        Set<String> keySet = document.keySet();
        // An empty document yields null, which getFirstFieldValue passes on instead of looking
        // anything up.
        if (keySet.size() == 0) {
            return null;
        }
        Iterator<String> iterator = keySet.iterator();
        return iterator.next();
    }
    
    public static final Object getFirstFieldValue(BSONObject document) {
        String field = getFirstField(document);
        if (field == null) {
            return null;
        }
        return document.get(field);
    }

    public static final Boolean getFieldAsBoolean(BSONObject document, String field) {
        Object o = document.get(field);
        if (o == null) {
            return null;
        } else if (o instanceof Boolean) {
            return (Boolean) o;
        }
        // Non-Boolean values are matched on their string form ignoring case, so "TRUE" gives true
        // while "yes" or 1 gives null.
        String s = o.toString();
        if (s.equalsIgnoreCase("true")) {
            return true;
        } else if (s.equalsIgnoreCase("false")) {
            return false;
        }
        return null;
    }
    
    public static final String getFieldAsString(BSONObject document, String field) {
        Object o = document.get(field);
        if (o == null) {
            return null;
        } else if (o instanceof String) {
            return (String) o;
        }
        return o.toString();
    }
    
    public static final Integer getFieldAsInteger(BSONObject document, String field) {
        Object o = document.get(field);
        if (o == null) {
            return null;
        } 
        Integer value;
        if (o instanceof String) {
            try {
                // Strings go through BigDecimal so decimal text is accepted and truncated, e.g.
                // "3.9" gives 3; unparsable text returns null instead of throwing.
                BigDecimal bigDecimal = new BigDecimal((String) o);
                value =  bigDecimal.intValue();
            }
            catch (NumberFormatException e) {
                return null;
            }
        } else if (o instanceof Integer) {
            value = (Integer) o;
        } else if (o instanceof Number) {
            // Other numeric types are truncated toward zero, e.g. 2.7 gives 2.
            value = ((Number) o).intValue();
        } else {
            // Non-numeric objects are parsed from their string form, and here a bad value throws
            // NumberFormatException rather than returning null.
            value = Integer.parseInt(o.toString());
        }
        return value;
    }
    
    public static final Double getFieldAsDouble(BSONObject document, String field) {
        Object o = document.get(field);
        if (o == null) {
            return null;
        }
        Double value;
        if (o instanceof String) {
            // Malformed text throws NumberFormatException here, unlike the integer helper; "1e3"
            // yields 1000.0.
            BigDecimal bigDecimal = new BigDecimal((String) o);
            value = bigDecimal.doubleValue();
        } else if (o instanceof Double) {
            value = (Double) o;
        } else if (o instanceof Number) {
            value = ((Number) o).doubleValue();
        } else {
            value = Double.parseDouble(o.toString());
        }
        return value;
    }

}
