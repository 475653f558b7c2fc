/*
 * Translates Informix numeric column type codes into type names and related choices, using two
 * lookup tables filled once in the static block. Every method first reduces the column type modulo
 * 256, and codes 40 and 41 are resolved through the extended id rather than the column type.
 */
package com.ibm.nosql.informix.util;

import java.util.HashMap;
import java.util.Map;

public final class InformixDataTypeUtils
{
  /**
   * Base column type code to name; codes absent from the table, such as 25 to 39, yield null.
   */
  private static Map<Integer, String> INFORMIX_DATA_TYPE_MAP =
      new HashMap<Integer, String>();

  /**
   * Consulted only for column types 40 and 41, keyed by extended id.
   */
  private static Map<Integer, String> INFORMIX_EXT_TYPE_MAP;

  static
  {
    INFORMIX_DATA_TYPE_MAP.put(0, "char");

    INFORMIX_DATA_TYPE_MAP.put(1, "smallint");

    INFORMIX_DATA_TYPE_MAP.put(2, "integer");

    INFORMIX_DATA_TYPE_MAP.put(3, "float");

    INFORMIX_DATA_TYPE_MAP.put(4, "smallfloat");

    INFORMIX_DATA_TYPE_MAP.put(5, "decimal");

    INFORMIX_DATA_TYPE_MAP.put(6, "serial");

    INFORMIX_DATA_TYPE_MAP.put(7, "date");

    INFORMIX_DATA_TYPE_MAP.put(8, "money");

    INFORMIX_DATA_TYPE_MAP.put(9, "null");

    INFORMIX_DATA_TYPE_MAP.put(10, "datetime");

    INFORMIX_DATA_TYPE_MAP.put(11, "byte");

    INFORMIX_DATA_TYPE_MAP.put(12, "text");

    INFORMIX_DATA_TYPE_MAP.put(13, "varchar");

    INFORMIX_DATA_TYPE_MAP.put(14, "interval");

    INFORMIX_DATA_TYPE_MAP.put(15, "nchar");

    INFORMIX_DATA_TYPE_MAP.put(16, "nvarchar");

    INFORMIX_DATA_TYPE_MAP.put(17, "int8");

    INFORMIX_DATA_TYPE_MAP.put(18, "serial8");

    INFORMIX_DATA_TYPE_MAP.put(19, "set");

    INFORMIX_DATA_TYPE_MAP.put(20, "multiset");

    INFORMIX_DATA_TYPE_MAP.put(21, "list");

    INFORMIX_DATA_TYPE_MAP.put(22, "row");

    INFORMIX_DATA_TYPE_MAP.put(23, "collection");

    INFORMIX_DATA_TYPE_MAP.put(24, "rowref");

    INFORMIX_DATA_TYPE_MAP.put(40, "udtvar");

    INFORMIX_DATA_TYPE_MAP.put(41, "udtfixed");

    INFORMIX_DATA_TYPE_MAP.put(42, "refser8");

    INFORMIX_DATA_TYPE_MAP.put(52, "bigint");

    INFORMIX_DATA_TYPE_MAP.put(53, "bigserial");

    INFORMIX_EXT_TYPE_MAP = new HashMap<Integer, String>();

    INFORMIX_EXT_TYPE_MAP.put(1, "lvarchar");

    INFORMIX_EXT_TYPE_MAP.put(5, "boolean");

    INFORMIX_EXT_TYPE_MAP.put(10, "blob");

    INFORMIX_EXT_TYPE_MAP.put(11, "clob");

    INFORMIX_EXT_TYPE_MAP.put(25, "json");

    INFORMIX_EXT_TYPE_MAP.put(26, "bson");
  }

  /**
   * For example colType 269 reduces to 13 and gives "varchar", and colType 40 with extended id 25
   * gives "json". Unknown codes return null rather than throwing.
   */
  public static String getDataTypeById(int colType, int extendedId)
  {
    colType %= 256;
    if ((colType == 40) || (colType == 41)) {
      return INFORMIX_EXT_TYPE_MAP.get(extendedId);
    }
    return INFORMIX_DATA_TYPE_MAP.get(colType);
  }

  /**
   * True for codes 0, 13, 15 and 16, for 40 only with extended id 1, and for 41 only with extended
   * id 10 or 11; so 40 with id 10 returns false.
   */
  public static boolean isTextDataType(int colType, int extendedId)
  {
    colType %= 256;
	boolean isText = false;
    switch (colType) {
    case 40:
      if (extendedId == 1) {
        isText = true;
      }
      break;
    case 41:
      if ((extendedId == 10) || (extendedId == 11)) {
        isText = true;
      }
      break;
    case 0:
    case 13:
    case 15:
    case 16:
      isText = true;
      break;
    }

    return isText;
  }

  /**
   * Date and datetime map to the date function, the numeric and serial codes to double, and for 40
   * or 41 extended ids 5 and 26 map to boolean and document. Everything else, such as char,
   * varchar or an unlisted extended id, falls back to lvarchar.
   */
  public static String getBSONFunctionForRelationalDataType(int relationalColType, int relationalExtendedId)
  {
    relationalColType %= 256;
    switch (relationalColType)
    {
    case 7:
    case 10:
      return "bson_value_date";
    case 40:
    case 41:
      if (relationalExtendedId == 5) {
        return "bson_value_boolean";
      }
      if (relationalExtendedId == 26) {
        return "bson_value_document";
      }

      return "bson_value_lvarchar";

    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 8:
    case 17:
    case 18:
    case 52:
    case 53:
      return "bson_value_double";
    }
    return "bson_value_lvarchar";
  }
}
