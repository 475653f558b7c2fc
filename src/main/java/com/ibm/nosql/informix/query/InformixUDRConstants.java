/*
 * Names the database routines used to read typed values out of BSON, build or change BSON
 * documents, and build or compare geometries. Two public lookup maps, filled once in the static
 * block, translate query tags into these names. INFORMIX_BSON_UDR_TYPE_MAP takes a $-prefixed type
 * tag and returns the routine that extracts that type, and several alias tags share one routine.
 * INFORMIX_BSON_GEOS_UDR_TYPE_MAP takes a GeoJSON type name and returns the routine that builds
 * that geometry. Both maps are non-final HashMaps, and a missing key returns null.
 */
package com.ibm.nosql.informix.query;

import java.util.HashMap;
import java.util.Map;

public class InformixUDRConstants {

  // UDR Function Names for JSON values

  public static final String INFORMIX_BSON_UDR_BINARY         = "bson_value_binary";
  public static final String INFORMIX_BSON_UDR_BOOLEAN        = "bson_value_boolean";
  public static final String INFORMIX_BSON_UDR_DATE           = "bson_value_date";
  public static final String INFORMIX_BSON_UDR_DOCUMENT       = "bson_value_document";
  public static final String INFORMIX_BSON_UDR_INT            = "bson_value_int";
  public static final String INFORMIX_BSON_UDR_LVARCHAR       = "bson_value_lvarchar";
  /**
   * Both the $double and $number tags map to this double routine.
   */
  public static final String INFORMIX_BSON_UDR_NUMBER         = "bson_value_double";
  public static final String INFORMIX_BSON_UDR_TIMESTAMP      = "bson_value_timestamp";
  public static final String INFORMIX_BSON_UDR_VARCHAR        = "bson_value_varchar";
  /**
   * The routines from here on, except bson_extract and bson_get, have no tag in either map and are
   * referenced directly by name.
   */
  public static final String INFORMIX_BSON_UDR_CREATE         = "bson_create";
  public static final String INFORMIX_BSON_UDR_CONCAT         = "bson_concat";
  public static final String INFORMIX_BSON_UDR_EXTRACT        = "bson_extract";
  public static final String INFORMIX_BSON_UDR_GET            = "bson_get";
  public static final String INFORMIX_BSON_UDR_GENERATE       = "genbson";
  public static final String INFORMIX_BSON_UDR_KEY            = "bson_keys_exist";
  public static final String INFORMIX_BSON_UDR_PROJECTION     = "bson_new";
  public static final String INFORMIX_BSON_UDR_RENAME         = "bson_rename";
  public static final String INFORMIX_BSON_UDR_TYPE           = "bson_type";
  public static final String INFORMIX_BSON_UDR_ARRAY_SIZE         = "bson_array_size";
  public static final String INFORMIX_BSON_UDR_UNWIND         = "bson_unwind";

  // UDR Function Names for GEOS values

  public static final String INFORMIX_BSON_GEOSP_UDR_GEOMETRY     = "SE_GeomFromBSON";
  public static final String INFORMIX_BSON_GEOSP_UDR_POINT        = "SE_PointFromBSON";;
  public static final String INFORMIX_BSON_GEOSP_UDR_LINE         = "SE_LineFromBSON";
  public static final String INFORMIX_BSON_GEOSP_UDR_POLYGON      = "SE_PolyFromBSON";
  public static final String INFORMIX_BSON_GEOSP_UDR_MULTIPOINT   = "SE_MPointFromBSON";;
  public static final String INFORMIX_BSON_GEOSP_UDR_MULTILINE    = "SE_MLineFromBSON";
  public static final String INFORMIX_BSON_GEOSP_UDR_MULTIPOLYGON = "SE_MPolyFromBSON";
  /**
   * The bounding-box builder is not reachable through either map.
   */
  public static final String INFORMIX_BSON_GEOSP_UDR_BOUNDINGBOX  = "SE_BBoxFromBSON";
  /**
   * These four are spatial predicates or measures rather than builders, and they are not in either
   * map.
   */
  public static final String INFORMIX_GEOSP_UDR_DISTANCE          = "ST_Distance";
  public static final String INFORMIX_GEOSP_UDR_INTERSECTS        = "ST_Intersects";
  public static final String INFORMIX_GEOSP_UDR_NEAR              = "SE_Nearest";
  public static final String INFORMIX_GEOSP_UDR_WITHIN            = "ST_Within";


  // Map to lookup JSON/BSON value.
  public static Map<String,String> INFORMIX_BSON_UDR_TYPE_MAP     = new HashMap<String,String>();
  /**
   * This map is assigned in the static block below, not at its declaration, and holds its entries
   * once class initialization finishes.
   */
  public static Map<String,String> INFORMIX_BSON_GEOS_UDR_TYPE_MAP;

  static {
    // $string and $lvarchar share the lvarchar routine, so both tags extract the same type.
    INFORMIX_BSON_UDR_TYPE_MAP.put("$string",INFORMIX_BSON_UDR_LVARCHAR);
    INFORMIX_BSON_UDR_TYPE_MAP.put("$lvarchar",INFORMIX_BSON_UDR_LVARCHAR);
    INFORMIX_BSON_UDR_TYPE_MAP.put("$varchar",INFORMIX_BSON_UDR_VARCHAR);
    // $int and $integer are aliases for the same int routine.
    INFORMIX_BSON_UDR_TYPE_MAP.put("$int",INFORMIX_BSON_UDR_INT);
    INFORMIX_BSON_UDR_TYPE_MAP.put("$integer",INFORMIX_BSON_UDR_INT);
    INFORMIX_BSON_UDR_TYPE_MAP.put("$double",INFORMIX_BSON_UDR_NUMBER);
    INFORMIX_BSON_UDR_TYPE_MAP.put("$number",INFORMIX_BSON_UDR_NUMBER);
    INFORMIX_BSON_UDR_TYPE_MAP.put("$date",INFORMIX_BSON_UDR_DATE);
    INFORMIX_BSON_UDR_TYPE_MAP.put("$timestamp",INFORMIX_BSON_UDR_TIMESTAMP);
    INFORMIX_BSON_UDR_TYPE_MAP.put("$binary",INFORMIX_BSON_UDR_BINARY);
    INFORMIX_BSON_UDR_TYPE_MAP.put("$boolean",INFORMIX_BSON_UDR_BOOLEAN);
    // $extract maps to bson_extract and $bson to bson_get, so these tags return BSON rather than a
    // scalar.
    INFORMIX_BSON_UDR_TYPE_MAP.put("$extract",INFORMIX_BSON_UDR_EXTRACT);
    INFORMIX_BSON_UDR_TYPE_MAP.put("$bson",INFORMIX_BSON_UDR_GET);
    // $2dsphere sits in the value map and resolves to the generic geometry builder instead of a
    // per-type one.
    INFORMIX_BSON_UDR_TYPE_MAP.put("$2dsphere",INFORMIX_BSON_GEOSP_UDR_GEOMETRY);

    INFORMIX_BSON_GEOS_UDR_TYPE_MAP = new HashMap<String,String>();
    // Keys are case-sensitive GeoJSON type names, and any other name, such as
    // "GeometryCollection", returns null.
    INFORMIX_BSON_GEOS_UDR_TYPE_MAP.put("Point", INFORMIX_BSON_GEOSP_UDR_POINT);
    INFORMIX_BSON_GEOS_UDR_TYPE_MAP.put("MultiPoint", INFORMIX_BSON_GEOSP_UDR_MULTIPOINT);
    INFORMIX_BSON_GEOS_UDR_TYPE_MAP.put("LineString", INFORMIX_BSON_GEOSP_UDR_LINE);
    INFORMIX_BSON_GEOS_UDR_TYPE_MAP.put("MultiLineString", INFORMIX_BSON_GEOSP_UDR_MULTILINE);
    INFORMIX_BSON_GEOS_UDR_TYPE_MAP.put("Polygon", INFORMIX_BSON_GEOSP_UDR_POLYGON);
    INFORMIX_BSON_GEOS_UDR_TYPE_MAP.put("MultiPolygon", INFORMIX_BSON_GEOSP_UDR_MULTIPOLYGON);

  }

}
