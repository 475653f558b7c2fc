package com.ibm.nosql.json.util;

import com.ibm.nosql.bson.types.ObjectId;
import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.DBException;
import com.ibm.nosql.json.internal.trace.Log;
import com.ibm.nosql.json.internal.trace.NoSQLLogger;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Collect the annotations for a DataTypeMarker and the field location, length and
 * database data type, together with the source of the hint they came from.
 */
public class AttributeAnnotations {
  
  /**
   * Logger for this class.
   */
  protected static Logger logger__ = Log.getLogger(); 

  public final static String TM_BINARY = "$binary";
  public final static String TM_DATE = "$date";
  public final static String TM_INTEGER = "$integer";
  /**
   * $long has its own marker, but determineDataTypeMarker maps Long values to $number.
   */
  public final static String TM_LONG = "$long";
  public final static String TM_NUMBER = "$number";
  public final static String TM_STRING = "$string";
  public final static String TM_TIMESTAMP = "$timestamp";
  public final static String TM_OID = "$oid";

  /**
   * These values specify the source of hints for the AttributeAnnotations.
   * Their ranking is given by trust().
   */
  public final static int TSO_UNDEFINED = -1;
  /**
   * A source's rank is not its number; trust() gives the real order.
   */
  public final static int TSO_FROM_PREDICATE = 0;
  public final static int TSO_FROM_AGGREGATE = 1;
  public final static int TSO_EXPLICIT_MARK = 2;
  public final static int TSO_INDEX_MARK = 3;
  public final static int TSO_FROM_SAMPLE = 4;
  /**
   * Upper bound, exclusive, for valid sources in getDataTypeMarkerSource.
   */
  private final static int TSO_NEXT = 5;

  // native, call-visible data types from DB2
  public enum DB2DataType {
    DT_VARCHAR,
    DT_INTEGER,
    DT_BIGINT,
    DT_DOUBLE,
    DT_DATE,
    DT_TIMESTAMP,
    DT_VARCHAR_FOR_BIT, // varchar HEX encoded
    DT_CHAR_13_FOR_BIT  // char(13) HEX encoded
    ;    
  };
  
  private String schema = null; // identifies the table owner
  private String collection = null; // identifies the table name
  private String field = null; // identifies the column
  
  // tentative data type and length (if applicable)
  private DB2DataType datatype = DB2DataType.DT_VARCHAR;
  private int length = 0;
  private String marker = TM_STRING;
  private int dtmsource = TSO_UNDEFINED; 
  private int samplecount = 0;

  public AttributeAnnotations(String schema, String collection, String field) {
    this.schema = schema;
    this.collection = collection;
    this.field = field;
  }

  /**
   * Expects the form built by makeLocator, schema.collection#.field; a locator without "." or "#"
   * throws StringIndexOutOfBoundsException.
   */
  public AttributeAnnotations(String locator) {
    if (locator != null && locator.length() > 0) {
      int pos = locator.indexOf(".");
      this.schema = locator.substring(0, pos);
      locator = locator.substring(pos + 1);
      
      pos = locator.indexOf("#");
      this.collection = locator.substring(0, pos);
      // Skips both "#" and the following ".".
      this.field = locator.substring(pos + 2); // skip the period
    } else {
      // missing locator 
      throw new DBException("internal error: missing locator");
    }
  }

  public int getDataTypeMarkerSource() {
    if (dtmsource > TSO_UNDEFINED && dtmsource < TSO_NEXT) {
      return dtmsource;
    }
    return -1;
  }

  /**
   *  trust levels: 1 -> lowest; 4 -> highest
   */ 
  private final static int TRUST_LOW = 1;
  private final static int TRUST_MEDIUM = 2;
  private final static int TRUST_HIGH = 3;
  private final static int TRUST_HIGHEST = 4;
  
  /**
   * Example: an index mark (4) beats a sample (3); predicate and aggregate tie at 1; unknown
   * sources give 0.
   */
  private int trust(int dtmsource) {
    if (dtmsource == TSO_INDEX_MARK) {
      return TRUST_HIGHEST;
    }
    if (dtmsource == TSO_FROM_SAMPLE) {
      return TRUST_HIGH;
    }
    if (dtmsource == TSO_EXPLICIT_MARK) {
      return TRUST_MEDIUM;
    }
    if (dtmsource == TSO_FROM_AGGREGATE) {
      return TRUST_LOW;
    }
    if (dtmsource == TSO_FROM_PREDICATE) {
      return TRUST_LOW;
    }
    return 0;
  }

  /**
   * Convert the passed marker to a DB2 data type and maintain the length of the physical
   * data that was the source of the data type and length. Multiple visits with the same
   * type are allowed, but an exception is thrown on seeing any anomalies.
   */
  public void setDB2DataTypeFromTypeMarker(String marker, int length, int dtmSource) {
    // Equal trust is accepted, so a later hint of the same rank replaces an earlier one.
    if (trust(dtmSource) < trust(dtmsource)) {
      // never down-grade the data type marker with the lower quality hint.
      return;
    } else {
        if (dtmSource == TSO_FROM_SAMPLE) {
          samplecount++;
          // The first sample sets the marker; later samples only check the marker name, and the
          // stored marker stays the first one.
          if (samplecount < 2) {
          this.marker = marker;
        } else if (!this.marker.equals(marker) 
            && !marker.equals(TM_INTEGER)
            && !marker.equals(TM_NUMBER)
            && !marker.equals(TM_LONG)
            && !marker.equals(TM_TIMESTAMP)
            && !marker.equals(TM_DATE)
            && !marker.equals(TM_STRING)
            && !marker.equals(TM_BINARY)
            && !marker.equals(TM_OID)
            ) {
          RuntimeException re = new RuntimeException("Data type must be one of $string, $number, $integer, $long, $binary, $oid, $date or $timestamp.");
          NoSQLLogger.logThrowable(logger__, re);
          throw re;
        }
      } else {
        // do this for all user supplied markers
        this.marker = marker;
      }
    }
    // The type below is taken from the stored marker, so it always matches this.marker.
    marker = this.marker;
    this.dtmsource = dtmSource;
    if (marker.equals(TM_NUMBER)) { // handle the generic number marker
      datatype = DB2DataType.DT_DOUBLE;
    } else if (marker.equals(TM_STRING)) {
      if (length > 0) {
        this.length = length;
      } else {
        // Zero or negative length falls back to 2048 for $string and $binary.
        this.length = 2048;
      }
      datatype = DB2DataType.DT_VARCHAR;
    } else if (marker.equals(TM_BINARY)) {
      if (length > 0) {
        this.length = length;
      } else {
        this.length = 2048;
      }
      datatype = DB2DataType.DT_VARCHAR_FOR_BIT;
    } else if (marker.equals(TM_OID)) {
      this.length = 13;
      datatype = DB2DataType.DT_CHAR_13_FOR_BIT;
    } else if (marker.equals(TM_INTEGER) || marker.equals("$int")) {
      datatype = DB2DataType.DT_INTEGER;
    } else if (marker.equals(TM_LONG)) {
      datatype = DB2DataType.DT_BIGINT;
    } else if (marker.equals(TM_DATE)) {
      datatype = DB2DataType.DT_DATE;
    } else if (marker.equals(TM_TIMESTAMP)) {
      datatype = DB2DataType.DT_TIMESTAMP;
    } else {
      RuntimeException re = new RuntimeException("Data type must be one of $string, $number, $integer, $long, $binary, $oid, $date or $timestamp.");
      NoSQLLogger.logThrowable(logger__, re);
      throw re;
    }
  }

  /**
   * Sets the data type and the matching data type marker.
   */
  private void setDB2DataType(DB2DataType dataType) {
    datatype = dataType;
    if (datatype == DB2DataType.DT_VARCHAR) {
      marker = TM_STRING;
    } else if (datatype == DB2DataType.DT_INTEGER) {
      marker = TM_INTEGER;
    } else if (datatype == DB2DataType.DT_DOUBLE) {
      marker = TM_NUMBER;
    } else if (datatype == DB2DataType.DT_DATE) {
      marker = TM_DATE;
    } else if (datatype == DB2DataType.DT_TIMESTAMP) {
      marker = TM_TIMESTAMP;
    } else if (datatype == DB2DataType.DT_BIGINT) {
      marker = TM_LONG;
    } else if (datatype == DB2DataType.DT_VARCHAR_FOR_BIT) {
      marker = TM_BINARY;
    } else if (datatype == DB2DataType.DT_CHAR_13_FOR_BIT) {
      marker = TM_OID;
    } else {
      // catchall
      marker = TM_STRING;
    }
  }

  public DB2DataType getDB2DataType() {
    return datatype;
  }

  public int getLength() {
    return length;
  }

  public String getDataTypeMarker() {
    return marker;
  }

  public String getSchema() {
    return schema;
  }

  public String getCollection() {
    return collection;
  }

  public String getField() {
    return field;
  }

  /**
   * Builds a locator of the form schema.collection#.field with a lower-cased schema.
   */
  public static String makeLocator(String schema, String tabname, String field) {
    // Only the schema is lower-cased; collection and field keep their case.
    return schema.toLowerCase() + "." + tabname + "#." + field;
  }

  /**
   * With a null obj, returns a sample value of the current type; $oid yields null unless forceType
   * is set.
   */
  public Object getDefaultTypeValue(boolean forceType, Object obj) {
    if (obj == null) {
      if (datatype == DB2DataType.DT_VARCHAR) {
        return "string";
      } else if (datatype == DB2DataType.DT_INTEGER) {
        // With a non-null obj, the value is always returned unchanged.
        return new Integer(1);
      } else if (datatype == DB2DataType.DT_DOUBLE) {
        return new Double(1.2);
      } else if (datatype == DB2DataType.DT_DATE) {
        return Calendar.getInstance().getTime();
      } else if (datatype == DB2DataType.DT_TIMESTAMP) {
        return new Timestamp(Calendar.getInstance().getTimeInMillis());
      } else if (datatype == DB2DataType.DT_BIGINT) {
        return new Long(1);
      } else if (datatype == DB2DataType.DT_VARCHAR_FOR_BIT) {
        return new byte[3];
      } else if (forceType) {
        // Force the data type to a string regardless of the user wishes
        return new String("abc");
      } // else no change to the value of the object
    } else {
      if (datatype == DB2DataType.DT_VARCHAR) {
        return obj;
      } else if (datatype == DB2DataType.DT_VARCHAR_FOR_BIT) {
        return obj;
      }
    }
    // return the original value
    return obj;
  }
  
  /*
   * Construct a locator prefix based on the user-schema and collection name
   * */
  public static String getLocatorPrefix(String schema, String tabname) {
    return schema.toLowerCase() + "." + tabname + "#";
  }
  
  public static String determineDataTypeMarker(Object obj) {
    if (obj instanceof Integer || obj instanceof AtomicInteger || obj instanceof Short) {
      return TM_INTEGER;
    }
    if (obj instanceof Double) {
      return TM_NUMBER;
    }
    // Float and Byte map to $number while Short maps to $integer.
    if (obj instanceof Long || obj instanceof Byte || obj instanceof AtomicLong || obj instanceof Float) {
      return TM_NUMBER;
    }
    if (obj instanceof Number) {
      return TM_NUMBER;
    }
    // Must come before the java.util.Date check, since java.sql.Date and Timestamp are subclasses
    // of it.
    if (obj instanceof Date) {
      return TM_DATE;
    }
    if (obj instanceof Timestamp) {
      return TM_TIMESTAMP;
    }
    if (obj instanceof java.util.Date) {
      return TM_TIMESTAMP;
    }
    if (obj instanceof byte[]) {
      return TM_BINARY;
    }
    if (obj instanceof BasicDBList) {
      return TM_BINARY;
    }
    if (obj instanceof ObjectId) {
      return TM_OID;
    }
    // Anything not matched above, null included, is treated as a string.
    return TM_STRING;
  }
  
  
}
