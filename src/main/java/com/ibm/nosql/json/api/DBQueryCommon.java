/*
 * Translates JSON query, sort and paging requests into SQL over a table that holds each document
 * in DATA and its key in ID. whereClauseBuildQuery walks a query key by key through
 * whereClauseAddTo2. That method sends logical operators back into the builder and field
 * conditions to helpers that write '?' markers while adding the values to the shared params list
 * in the same order. getColumnName uses index metadata and the value's Java type to pick an index
 * column, an EXISTS subquery or a typed JSON extraction call. buildOrderBy and concatSQL add
 * ordering and row-number paging. Instance state holds the collection, projection flags,
 * system-time column names and an elemMatch alias counter.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSON;
import com.ibm.nosql.bson.BSONObject;
import com.ibm.nosql.bson.types.Binary;
import com.ibm.nosql.bson.types.Code;
import com.ibm.nosql.bson.types.CodeWScope;
import com.ibm.nosql.bson.types.ObjectId;
import com.ibm.nosql.json.api.DB.IndexInfo;
import com.ibm.nosql.json.internal.NoSQLProperties;
import com.ibm.nosql.json.internal.trace.Log;
import com.ibm.nosql.json.internal.trace.NoSQLLogger;
import com.ibm.nosql.json.resources.Messages;
import com.ibm.nosql.json.util.AttributeAnnotations;
import com.ibm.nosql.json.util.JSONCallback;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.regex.Pattern;

// Common functions and definitions for building queries
class DBQueryCommon {
  /**
   * Names of the value-extraction function: buildJsonValString uses the SYSTOOLS-qualified
   * JSON_VAL2 inside a CAST wrapper, or the bare JSON_VAL with no cast once bUseBuiltInJsonVal__
   * is true.
   */
  private static final String JSON_VAL2 = "SYSTOOLS.JSON_VAL2";
  private static final String JSON_VAL = "JSON_VAL";
  /**
   * When a $contains condition names this field (compared ignoring case), the contains() search
   * string carries no "field: " prefix, so the term is matched against the whole DATA document.
   */
  public static final String TEXTSEARCH_ALLFIELDS = "@";

  /**
   * Tells the expression builders which clause an expression is for. ELEM_MATCH reads from a
   * table-function alias's VALUE column and drops the leading path segment. SELECT_PROJECTION and
   * GROUP_BY read binary values through JSON_BINARY2, while ORDER_BY and ELEM_MATCH read them
   * through JSON_BINARY.
   */
  protected enum FieldSource {
    WHERE_CLAUSE, ORDER_BY, GROUP_BY, SELECT_PROJECTION, ELEM_MATCH
  }

  protected static Logger logger__ = Log.getLogger();

  /**
   * Supplies the table name, index metadata, annotations, the multi-typed id flag and the server
   * type that the builders consult on nearly every call.
   */
  protected DBCollection collection_;

  /**
   * Read by selectStringContainsDataCol: with no projection, or with an exclusion projection, the
   * select list is taken to include DATA already.
   */
  protected DBObject selectProjection_ = null;
  protected boolean isSelectProjectionExclusion_ = false;
  protected boolean isElemMatchProjection_ = false;
  protected int _options = 0;

  /**
   * Suffix for elemMatch subquery aliases. Each opened subquery takes the current value for both
   * its P and its F alias and then increments it, so two elemMatch clauses in one statement get
   * P0/F0 and P1/F1.
   */
  protected int tableAliasIndex_ = 0;

  private static byte[] dummyByteArray__ = new byte[0];

  /**
   * Read once when the class loads; Boolean.parseBoolean gives false for a missing property and
   * for anything other than "true" in any letter case.
   */
  static boolean bUseBuiltInJsonVal__ = Boolean.parseBoolean(NoSQLProperties.getProperty("nosql.useBuiltInJsonVal"));

  /**
   * Per-field type information keyed by dotted path. isArrayElement lets extraction expressions
   * keep array matches, and isArray on a path's first segment routes non-JSON access through
   * makeJson2BsonElement.
   */
  protected HashMap<String, DBFieldInfo> dataTypes_ = new HashMap<String, DBFieldInfo>();
  /**
   * Consulted only when getColumnName runs with useJSON false, and only for dotted field names.
   */
  protected boolean useJson2Bson_ = false;

  /**
   * Set by timeFields. getColumnName maps a field to a system-time column name when the field
   * equals the stored name with its first three characters and its last character removed.
   */
  protected String businessStartName_ = null;
  protected String businessEndName_ = null;
  protected String systemStartName_ = null;
  protected String systemEndName_ = null;

  DBQueryCommon(DBCollection collection) {
    collection_ = collection;
    _options = 0;
  }

  /**
   * Records the column name for each temporal index type found in collection_.timeTravelIdx_. When
   * the list holds two entries of one type, the later one is kept, and entries of any other type
   * are ignored. It must run before getColumnName is asked to map system-time fields.
   */
  protected void timeFields() {
    ArrayList<IndexInfo> list = collection_.timeTravelIdx_;
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).idxtype.equals(IndexInfo.INDEX_COL_TYPE_BUSINESS_TEMPORAL_END))
        businessEndName_ = list.get(i).colName;
      else if (list.get(i).idxtype.equals(IndexInfo.INDEX_COL_TYPE_BUSINESS_TEMPORAL_START))
        businessStartName_ = list.get(i).colName;
      else if (list.get(i).idxtype.equals(IndexInfo.INDEX_COL_TYPE_SYSTEM_TEMPORAL_END))
        systemEndName_ = list.get(i).colName;
      else if (list.get(i).idxtype.equals(IndexInfo.INDEX_COL_TYPE_SYSTEM_TEMPORAL_START))
        systemStartName_ = list.get(i).colName;
    }
  }

  /**
   * Entry point for a whole query document; passing no alias means any $elemMatch opens its own
   * subquery.
   */
  protected void whereClauseBuildQuery(StringBuilder sb, DBObject obj, ArrayList<Object> params, boolean useJSON,
      boolean useTableFunctions) {
    whereClauseBuildQuery2(sb, obj, params, useJSON, useTableFunctions, null);
  }

  /**
   * Emits one parenthesized condition per key, joined by " and ", so {a:1, b:"x"} becomes "(cond
   * on a) and (cond on b)". Keys starting with $orderby get neither joiner nor parentheses,
   * because whereClauseAddTo2 only records the sort on the cursor and writes no SQL for them. The
   * alias is passed on so that nested elemMatch conditions read from the enclosing subquery's
   * table function.
   */
  protected void whereClauseBuildQuery2(StringBuilder sb, DBObject obj, ArrayList<Object> params, boolean useJSON,
      boolean useTableFunctions, String nestedFieldAlias) {

    Set<Entry<String, Object>> entries = obj.entrySet();
    Iterator<Entry<String, Object>> iter = entries.iterator();
    boolean isFirst = true;
    while (iter.hasNext()) {
      Entry<String, Object> entry = iter.next();
      String field = entry.getKey();
      if (!isFirst) {
        if (!field.startsWith("$orderby"))
          sb.append(" and ");
      }
      boolean done = false;
      // Only a plain field name can carry $in, $nin or $elemMatch; operator keys go straight to
      // whereClauseAddTo.
      if (!field.startsWith("$")) {
        Object val = entry.getValue();
        if (val instanceof BasicDBObject) {
          BasicDBObject child = (BasicDBObject) val;
          Iterator<Entry<String, Object>> chilIter = child.entrySet().iterator();
          // Only the first key of the field's condition object decides the rewrite; an empty
          // condition object makes next() throw NoSuchElementException.
          Entry<String, Object> childEntry = chilIter.next();
          String childField = childEntry.getKey();
          boolean isNin = childField.equals("$nin");
          // $in and $nin become an $or of equalities, so {a:{$in:[1,2]}} turns into
          // {a:{$or:[{a:1},{a:2}]}}. The $or key has no SQL operator, so whereClauseAddOperator
          // sends it back through the builder, and it comes out as alternatives joined by " or ".
          // Sub-document elements are rejected with TXT_0341 and an empty list with TXT_0365.
          if (childField.equals("$in") || isNin) {
            BasicDBList orList = new BasicDBList();
            List list = getDbList(childEntry);
            for (Object o : list) {
              if (o instanceof DBObject) {
                RuntimeException re = new RuntimeException(Messages.getText("TXT_0341", childField, obj.toString()));
                NoSQLLogger.logThrowable(logger__, re);
                throw re;
              }
              o = new BasicDBObject(field, o);
              orList.add(o);
            }
            if (orList.size() == 0) {
              RuntimeException re = new RuntimeException(Messages.getText("TXT_0365", childField, list));
              NoSQLLogger.logThrowable(logger__, re);
              throw re;
            }
            BasicDBObject orObj = new BasicDBObject(field, new BasicDBObject("$or", orList));
            // $nin reuses the same $or text and negates it, giving " (NOT ... ) ".
            if (isNin)
              sb.append(" (NOT ");
            whereClauseBuildQuery(sb, orObj, params, useJSON, useTableFunctions);
            if (isNin)
              sb.append(" ) ");
            done = true;
          }
          // addElemMatchWhereClause always reports the condition as handled, so no generic
          // condition is added for this field.
          if (childField.equals("$elemMatch")) {
            done = addElemMatchWhereClause(sb, params, useJSON, useTableFunctions, nestedFieldAlias, field, childEntry);
          }
        }
      }
      // Every condition not rewritten above goes through whereClauseAddTo inside its own
      // parentheses.
      if (!done) {
        if (!field.startsWith("$orderby"))
          sb.append('(');
        whereClauseAddTo(entry, sb, params, useJSON, useTableFunctions);
        if (!field.startsWith("$orderby"))
          sb.append(')');
      }
      isFirst = false;
    }
  }

  /**
   * At top level, {arr:{$elemMatch:{x:5, y:{$gt:1}}}} becomes "ID IN (SELECT P0.ID FROM <table> P0
   * , TABLE( SYSTOOLS.JSON_TABLE_BINARY(P0.DATA, 'arr','b:2048')) as F0 WHERE ". This is followed
   * by conditions on the paths "arr.x" and "arr.y" read from F0.VALUE, joined by " and ", and then
   * " )". When an enclosing alias is given, no subquery is opened and the conditions read from
   * that alias instead.
   */
  private boolean addElemMatchWhereClause(StringBuilder sb, ArrayList<Object> params, boolean useJSON,
      boolean useTableFunctions, String nestedFieldAlias, String field, Entry<String, Object> childEntry) {
    String tableAlias = null;
    String fieldAlias = nestedFieldAlias;
    Object o = childEntry.getValue();
    if (o instanceof BasicDBObject) {
      Iterator<Entry<String, Object>> elemIter = ((BasicDBObject) o).entrySet().iterator();
      boolean begin = true;
      while (elemIter.hasNext()) {
        BasicDBObject newObj = new BasicDBObject();
        Entry<String, Object> elemEntry = elemIter.next();
        String newKey = elemEntry.getKey();
        // The inner key is prefixed with the array field; for ELEM_MATCH the downstream builders
        // strip everything up to the first dot and are left with the element-relative name.
        newObj.append(field + '.' + newKey, elemEntry.getValue());
        if (nestedFieldAlias == null) {
          if (begin) {
            // Both aliases take the counter's value before it is incremented, so the P and F
            // aliases of one subquery share the same number.
            tableAlias = "P" + tableAliasIndex_;
            fieldAlias = "F" + tableAliasIndex_++;
            Object value = elemEntry.getValue();
            //if key is $eq and value is string use JSON_TABLE instead of JSON_TABLE_BINARY
            if ("$eq".equals(newKey)
                && value != null 
                && value instanceof String) {
              // A string $eq as the first inner key uses the character table function with
              // 's:2048' and compares F.VALUE directly with a bound parameter, skipping the
              // generic condition builders for that key. Later keys still join with " and ".
              sb.append("ID IN (SELECT " + tableAlias + ".ID FROM " + collection_.fullname_ + " " + tableAlias
                  + " , TABLE( SYSTOOLS.JSON_TABLE(" + tableAlias + ".DATA, '" + escapeSingleQuote(field) + "','s:2048')) as " + fieldAlias
                  + " WHERE " + fieldAlias + ".VALUE=");
              appendValue(sb, field, value, params);
              begin = false;
              continue;
            }
            else {
              sb.append("ID IN (SELECT " + tableAlias + ".ID FROM " + collection_.fullname_ + " " + tableAlias
                  + " , TABLE( SYSTOOLS.JSON_TABLE_BINARY(" + tableAlias + ".DATA, '" + escapeSingleQuote(field) + "','b:2048')) as " + fieldAlias
                  + " WHERE ");
            }
          } else {
            sb.append(" and ");
          }
        }
        Iterator<Entry<String, Object>> newIter = newObj.entrySet().iterator();
        Entry<String, Object> newEntry = newIter.next();
        int n = newKey.lastIndexOf('.');
        boolean isArrayType = false;
        // isArrayType is set when collection_.getJsonType, called with 4, reports either the
        // parent path of the inner key or the full path. When the caller asked for plain
        // extraction, this switches the condition to table functions.
        if ((n != -1 && collection_.getJsonType(field + '.' + newKey.substring(0, n), 4))
            || collection_.getJsonType(field + '.' + newKey, 4)) {
          isArrayType = true;
        }
        if (useTableFunctions) {
          if (fieldAlias == null)
            whereClauseAddTo(newEntry, sb, params, useJSON, useTableFunctions);
          else
            whereClauseAddTo2(newEntry, sb, params, useJSON, useTableFunctions, FieldSource.ELEM_MATCH, fieldAlias);
        } else {
          if (isArrayType)
            whereClauseAddTo2(newEntry, sb, params, useJSON, true, FieldSource.ELEM_MATCH, fieldAlias);
          else
            whereClauseAddTo2(newEntry, sb, params, useJSON, false, FieldSource.ELEM_MATCH, fieldAlias);
        }
        begin = false;
      }
      // Closes the subquery only when this call opened it.
      if (nestedFieldAlias == null)
        sb.append(" )");
    }
    // Reports the field as handled even when the $elemMatch value is not an object, in which case
    // nothing is emitted for it.
    boolean done = true;
    return done;
  }

  static String getDB2DataType(String dataType, int dataLength) {
    // Maps a type marker to an SQL type name. A positive length sizes the VARCHAR types:
    // ("$string", 100) gives "VARCHAR(100)" and ("$string", 0) gives "VARCHAR(2048)", while the
    // other markers ignore the length. An unknown marker raises TXT_0322. buildOrderBy feeds the
    // result to getObjectForDataType.
    if (dataType.equals("$number"))
      dataType = "DOUBLE";
    else if (dataType.equals("$string")) {
      if (dataLength > 0)
        dataType = "VARCHAR(" + dataLength + ")";
      else
        dataType = "VARCHAR(2048)";
    } else if (dataType.equals("$binary")) {
      if (dataLength > 0)
        dataType = "VARCHAR(" + dataLength + ") FOR BIT DATA";
      else
        dataType = "VARCHAR(2048) FOR BIT DATA";
    } else if (dataType.equals("$integer") || dataType.equals("$int")) {
      dataType = "INTEGER";
    } else if (dataType.equals("$long")) {
      dataType = "BIGINT";
    } else if (dataType.equals("$date")) {
      dataType = "DATE";
    } else if (dataType.equals("$timestamp"))
      dataType = "TIMESTAMP";
    else {
      RuntimeException re = new RuntimeException(Messages.getText("TXT_0322"));
      NoSQLLogger.logThrowable(logger__, re);
      throw re;
    }
    return dataType;
  }

  // get the value to order and return it without decimal point
  static String getAscending(Object value) {
    // Decimal text is truncated toward zero through BigDecimal, so "2.7" gives "2" and "-1.0"
    // gives "-1"; a null value throws NullPointerException at toString().
    String ascending = value.toString().trim();
    if (ascending.indexOf('.') > -1) {
      ascending = new BigDecimal(ascending).toBigInteger().toString();
    }

    return ascending;
  }

  static boolean getBoolVal(Object value) {
    // Null is false, and an Integer or Double is true when it is not zero. "yes" and "no" map
    // directly, and any other String is true only when it is exactly "true" in lower case. Every
    // other type, a Long included, is true only when it equals Boolean.TRUE.
    if (value == null)
      return false;

    if (value instanceof Boolean) { return ((Boolean) value).booleanValue(); }

    if (value instanceof Integer) {
      if (((Integer) value).intValue() == 0)
        return false;
      else
        return true;
    }

    if (value instanceof String) {
      if ("yes".equals(value))
        return true;
      if ("no".equals(value))
        return false;
      return Boolean.TRUE.toString().equals((String) value);
    }

    if (value instanceof Double) {
      double d = ((Double) value).doubleValue();
      return (d != 0);
    }

    return Boolean.TRUE.equals(value);
  }

  private void whereClauseAddConditionForExists(StringBuilder sb, String field, String value,
      ArrayList<Object> params, boolean useJSON, boolean useTableFunctions) {
    whereClauseAddConditionForExists2(sb, field, value, params, useJSON, useTableFunctions, FieldSource.WHERE_CLAUSE,
        null);
  }

  /**
   * Used for String values and for Boolean values already turned into "true" or "false"; the text
   * is bound as a parameter. An expression starting with " EXISTS " is an open subquery, so the
   * ')' after the value closes it.
   */
  private void whereClauseAddConditionForExists2(StringBuilder sb, String field, String value,
      ArrayList<Object> params, boolean useJSON, boolean useTableFunctions, FieldSource source, String fieldAlias) {

    String expr = getColumnName(field, value, 0, null, useJSON, true, useTableFunctions, false, source, fieldAlias);
    if (expr.startsWith(" EXISTS ")) {
      sb.append(expr).append('=');
      appendValue(sb, field, value, params);
      sb.append(')');
    } else {
      sb.append(expr).append('=');
      appendValue(sb, field, value, params);
    }
  }

  private void whereClauseXmlExistsNonString(StringBuilder sb, String field, Object value, ArrayList<Object> params,
      boolean useJSON, boolean useTableFunctions) {
    whereClauseXmlExistsNonString2(sb, field, value, params, useJSON, useTableFunctions, FieldSource.WHERE_CLAUSE,
        null);
  }

  /**
   * $contains, $size and $type are written as inline literals rather than parameters, are checked
   * in that order, and end the method. For example, {tags:{$size:3}} gives
   * "SYSTOOLS.JSON_LEN(DATA, 'tags') = 3". Their values are cast to String or Integer, so other
   * types raise ClassCastException.
   */
  private void whereClauseXmlExistsNonString2(StringBuilder sb, String field, Object value, ArrayList<Object> params,
      boolean useJSON, boolean useTableFunctions, FieldSource source, String fieldAlias) {
    if (value instanceof BasicDBObject) {
      BasicDBObject bdo = (BasicDBObject) value;
      if (bdo.containsKey("$contains")) {
        // Field "title" with term "big" gives "contains(DATA, 'title: big')=1", the all-fields
        // marker gives "contains(DATA, 'big')=1", and single quotes in either part are doubled.
        String term = (String) bdo.get("$contains");
        String expr = "contains(DATA, '";
        if (!field.equalsIgnoreCase(TEXTSEARCH_ALLFIELDS))
          expr += escapeSingleQuote(field) + ": ";
        expr += escapeSingleQuote(String.valueOf(term)) + "')=1";
        sb.append(expr);
        return;
      } else if (bdo.containsKey("$size")) {
        Integer arraySize = (Integer) bdo.get("$size");
        sb.append("SYSTOOLS.JSON_LEN(DATA, '");
        sb.append(escapeSingleQuote(field));
        sb.append("') = ");
        sb.append(arraySize);
        return;
      } else if (bdo.containsKey("$type")) {
        Integer type = (Integer) bdo.get("$type");
        sb.append("SYSTOOLS.JSON_TYPE(DATA, '");
        sb.append(escapeSingleQuote(field));
        sb.append("', 2048) = ");
        sb.append(type);
        return;
      }
    }
    // Array matches are kept in the extraction expression only when JSON functions are in use and
    // dataTypes_ marks the field as an array element.
    boolean arrayAllowed = false;
    if (useJSON && dataTypes_ != null && dataTypes_.containsKey(field)
        && dataTypes_.get(field).isArrayElement()) {
      arrayAllowed = true;
      if (dataTypes_.get(field).getDataType() != null) {
        dataTypes_.get(field).getDataType();
      }
    }
    // useIndex is true here, so an index on the field may replace the extraction with a column, a
    // JSON_VAL call on the indexed path or a side-table EXISTS.
    String expr = getColumnName(field, value, 0, null, useJSON, true, useTableFunctions, arrayAllowed, source, fieldAlias);

    if (value instanceof Pattern) {
      Pattern p = (Pattern) value;
      String pStr = null;

      if (pStr != null) {
        if (expr.startsWith(" EXISTS ")) {
          sb.append(expr);
          sb.append(" LIKE ");
          sb.append("'").append(pStr.replaceAll("'", "''")).append('\'');
          sb.append(')');
        } else {
          sb.append(expr);
          sb.append(" LIKE ");
          sb.append("'").append(pStr.replaceAll("'", "''")).append("' ");
        }
      } else {
        // Pattern flags become option letters in a fixed order: CASE_INSENSITIVE with MULTILINE
        // gives 'im', and a pattern with none of the four flags gets no third argument. The
        // pattern text is inlined as a quoted literal with its single quotes doubled.
        int flag = p.flags();
        sb.append("SYSTOOLS.REG_MATCHES(");
        sb.append(expr);
        sb.append(",");
        sb.append("'" + escapeSingleQuote(p.toString()) + "'");
        String flagVal = "";
        if ((flag & Pattern.CASE_INSENSITIVE) != 0)
          flagVal += 'i';
        if ((flag & Pattern.MULTILINE) != 0)
          flagVal += 'm';
        if ((flag & Pattern.DOTALL) != 0)
          flagVal += 's';
        if ((flag & Pattern.COMMENTS) != 0)
          flagVal += 'x';
        if (flagVal != "") {
          sb.append(",");
          sb.append("'" + flagVal + "'");
        }
        sb.append(")");
        sb.append(" = 1");
        // With table functions, expr is an open EXISTS subquery. The 21-character
        // "SYSTOOLS.REG_MATCHES(" prefix is cut from the front and reinserted before the
        // 12-character "CAST(T.VALUE" inside the subquery, and a final ')' closes it. So
        // "SYSTOOLS.REG_MATCHES( EXISTS (... WHERE CAST(T.VALUE AS VARCHAR(2048)),'a.*') = 1"
        // becomes " EXISTS (... WHERE SYSTOOLS.REG_MATCHES(CAST(T.VALUE AS VARCHAR(2048)),'a.*') =
        // 1)".
        if (useTableFunctions) {
          int start = sb.indexOf("SYSTOOLS.REG_MATCHES(");
          sb.replace(start, start + 21, "");
          start = sb.indexOf("CAST(T.VALUE");
          sb.replace(start, start + 12, "SYSTOOLS.REG_MATCHES(CAST(T.VALUE");
          sb.append(")");
        }
      }
    } else if (!(value instanceof BasicDBObject)) {//value != basicDBObject
      // Plain equality. When the field's first index entry is sparse, the value is bound with
      // sideTableUsed, which turns a java.util.Date into a java.sql.Date rather than a Timestamp.
      IndexInfo idx = null;
      boolean sideTableUsed = false;
      idx = getIndexedColForField(field);
      if (idx != null) {
        if (IndexInfo.INDEX_COL_TYPE_SPARSE.equals(idx.idxtype)) {
          sideTableUsed = true;
        }
      }
      if (expr.startsWith(" EXISTS ")) {
        sb.append(expr);
        sb.append('=');
        appendValue(sb, field, value, params, sideTableUsed);
        sb.append(')');
      } else {
        sb.append(expr).append("=");
        appendValue(sb, field, value, params, sideTableUsed);
      }
    } else {
      // Any other object is a set of comparison operators applied to the same expression.
      whereClauseAddOperator(sb, field, expr, (BasicDBObject) value, params, useJSON, useTableFunctions);
    }
  }

  private static boolean isCaseInsensitive(Pattern p) {
    return (Pattern.CASE_INSENSITIVE & p.flags()) != 0;
  }

  private static Pattern getRegexPattern(BasicDBObject bdo) {
    // Requires a compiled Pattern under $regex; any other value, null included, is logged and
    // raised as an IllegalStateException naming its class or null.
    Object o = bdo.get("$regex");
    Pattern p = null;
    if (!(o instanceof Pattern)) {
      IllegalStateException ise = new IllegalStateException(Messages.getText("TXT_0359",
          o == null ? null : o.getClass().getCanonicalName()));
      NoSQLLogger.logThrowable(logger__, ise);
      throw ise;
    }
    return p;
  }

  private static String getLikePattern(Pattern regex) {
    // Only a case-sensitive, ^-anchored regex whose remainder is literal becomes a LIKE prefix.
    // "^abc" and "^abc.*" give "abc%". "^abc.*$" does not end in ".*", so the ".*$" branch strips
    // it and also gives "abc%". "abc", "^a.b" and any case-insensitive pattern give null.
    if (isCaseInsensitive(regex))
      return null;
    String pattern = regex.pattern();
    if (!pattern.startsWith("^"))
      return null;
    pattern = pattern.substring(1); // remove ^
    if (pattern.endsWith(".*")) {
      pattern = pattern.substring(0, pattern.length() - 2);
    } else if (pattern.endsWith(".*$")) {
      pattern = pattern.substring(0, pattern.length() - 3);
    }
    if (!hasSpecialRegexChars(pattern))
      return pattern + "%";
    return null;
  }

  /**
   * Characters whose presence means a regex prefix cannot be written as literal LIKE text.
   */
  final static char[] special = "{}.*+[]\\?^$|".toCharArray();

  private static boolean hasSpecialRegexChars(String s) {
    // Checks every character against every entry of special and stops at the first hit; an empty
    // string gives false.
    int len = special.length;
    int n = s.length();
    for (int i = 0; i < n; i++) {
      char c = s.charAt(i);
      for (int j = 0; j < len; j++)
        if (c == special[j])
          return true;
    }
    return false;
  }

  // build json table function based on which function is to be used
  static String buildJsonTableString(String returnType) {
    // A return type starting with "b" (such as "b:2048") selects the binary table function;
    // anything else, null included, selects the character one.
    String jsonval = "SYSTOOLS.JSON_TABLE";
    if (returnType != null && returnType.startsWith("b"))
      jsonval = "SYSTOOLS.JSON_TABLE_BINARY";

    return jsonval;
  }

  static String buildJsonValString(String castString, String dataParam, String fieldName, String returnType,
      String dataType, boolean bIsArrayAllowed, boolean bRequireNotNull) {
    // Every result starts with a space, which callers rely on when testing for prefixes such as "
    // EXISTS ". ("CAST(", "DATA", "price", "f", "DOUBLE", true, false) gives "
    // CAST(SYSTOOLS.JSON_VAL2(DATA, 'price', 'f') AS DOUBLE)". With arrays disallowed the type
    // reads 'f:na', and with the built-in function the result is " JSON_VAL(DATA, 'price', 'f')"
    // with no cast. A null field gives " " and "_id" gives " ID".
    StringBuilder sb = new StringBuilder();
    sb.append(" ");
    if (fieldName == null)
      return sb.toString();

    if (fieldName.equals("_id")) {
      sb.append("ID");
      return sb.toString();
    }
    String fctval = JSON_VAL2;
    if (bUseBuiltInJsonVal__)
      fctval = JSON_VAL;

    if (!bUseBuiltInJsonVal__ && castString != null)
      sb.append(castString);
    sb.append(fctval).append("(");
    sb.append(dataParam);
    sb.append(", '");
    sb.append(DBCursor.escapeSingleQuote(fieldName));
    sb.append("', '");
    sb.append(returnType);
    sb.append((bIsArrayAllowed ? "" : ":na") + "')");
    if (!bUseBuiltInJsonVal__ && castString != null) {
      // Each parenthesis the cast prefix opens beyond CAST's own is closed before " AS ", so
      // "CAST(VARCHAR_BIT_FORMAT(" gets one extra ')' to close VARCHAR_BIT_FORMAT.
      int numLeftParen = castString.length() - castString.replace("(", "").length();
      while (numLeftParen-- > 1) {
        sb.append(")");
      }
      sb.append(" AS ");
      sb.append(dataType + ")");
    }
    if (bRequireNotNull)
      sb.append(" IS NOT NULL");
    return sb.toString();
  }

  protected String colIsNull(String field, boolean useTableFunctions) {
    // Builds the test for {field:null}. With no value the extraction uses the 'u' return type, and
    // such expressions are compared with "<> 1". An open EXISTS expression is completed with " = 1
    // ) " and negated, and an indexed column gets "IS NULL".
    String col = getExprForFieldAccess(field, null, useTableFunctions);
    String sql;
    if (col.endsWith("'u')") || col.endsWith("'u') AS INTEGER)")) {
      sql = col + " <> 1 ";
    } else {
      if (col.startsWith(" EXISTS ")) {
        sql = col + " = 1 ";
        sql += ") ";
        sql = " NOT " + sql;
      } else {
        sql = col + " IS NULL ";
      }
    }
    return sql;
  }

  // escape singlequote in field name for JSON UDFs
  static String escapeSingleQuote(String value) {
    // "O'Neil" becomes "O''Neil", so the name can sit inside a quoted SQL literal; a null value
    // throws NullPointerException.
    return value.replace("'", "''");
  }

  // escape doublequote in delimited identifiers
  private static String escapeDoubleQuote(String value) {
    // a"b becomes a""b, the form a double quote must take inside a delimited identifier.
    return value.replace("\"", "\"\"");
  }

  // return udf expression string with data type specified
  static String getUDFExprForType(String dataType, String fieldName, int length, int skipInvalid, boolean isArrayAllowed, String dataParam) {
    // Builds the extraction for an index definition. With skipInvalid 0 the type is ignored, and
    // the value is read as 's:2048' text with arrays allowed and no cast. Otherwise the SQL type
    // prefix picks the return code and the cast: ("VARCHAR(50)", "name", 50, 1, false, "DATA")
    // gives " CAST(SYSTOOLS.JSON_VAL2(DATA, 'name', 's:50:na') AS VARCHAR(50))". When arrays are
    // allowed and the built-in function is off, binary types read through SYSTOOLS.JSON_BINARY
    // without a cast. An unmatched type raises TXT_0105.
    if (fieldName != null && fieldName.equals("_id"))// special _id key in row
      return "ID";// get ID column
    String valfct = JSON_VAL2;

    if (bUseBuiltInJsonVal__)
      valfct = JSON_VAL;

    if (skipInvalid == 0) {
      return buildJsonValString(null, dataParam, fieldName, "s:2048", null, true, false);
    }

    if (dataType.startsWith("INT")) {
      return buildJsonValString("CAST(", dataParam, fieldName, "i", "INTEGER", isArrayAllowed, false);
    }
    if (dataType.startsWith("BIGINT")) {
      return buildJsonValString("CAST(", dataParam, fieldName, "l", "BIGINT", isArrayAllowed, false);
    }
    if (dataType.startsWith("VARCHAR")) {
      if (!dataType.endsWith("BIT DATA")) {
        if (length > 0) {
          return buildJsonValString("CAST(", dataParam, fieldName, "s:" + length, "VARCHAR(" + length + ")", isArrayAllowed, false);
        } else {
          return buildJsonValString("CAST(", dataParam, fieldName, "s:2048", "VARCHAR(2048)", isArrayAllowed, false);
        }
      } else {
        // Bit-data lengths that are zero or negative fall back to 2048.
        if (length <= 0)
          length = 2048;

        if (!bUseBuiltInJsonVal__ && isArrayAllowed)
          return "SYSTOOLS.JSON_BINARY(" +  dataParam + ", '" + escapeSingleQuote(fieldName) + "', " + length + ")";

        return buildJsonValString("CAST(VARCHAR_BIT_FORMAT(", dataParam, fieldName, "b:" + length, "VARCHAR(" + length
            + ") FOR BIT DATA", isArrayAllowed, false);
      }
    } else if (dataType.startsWith("CHAR")) {
      if (length <= 0)
        length = 2048;

      if (dataType.contains("BIT")) {
        if (!bUseBuiltInJsonVal__ && isArrayAllowed)
          return "SYSTOOLS.JSON_BINARY(" + dataParam + ", '" + escapeSingleQuote(fieldName)+ "', " + length + ")";
        return buildJsonValString("CAST(VARCHAR_BIT_FORMAT(", dataParam, fieldName, "b:" + length, "VARCHAR(" + length + ") FOR BIT DATA", isArrayAllowed, false);
      } else
        return buildJsonValString("CAST(", dataParam, fieldName, "s:" + length, "VARCHAR(" + length + ")", isArrayAllowed, false);
    }
    else if (dataType.startsWith("DOUBLE")) {
      return buildJsonValString("CAST(", dataParam, fieldName, "f", "DOUBLE", isArrayAllowed, false);
    }
    else if (dataType.startsWith("DECFLOAT")) {
      return buildJsonValString("CAST(", dataParam, fieldName, "n", "DECFLOAT(34)", isArrayAllowed, false);
    }
    else if (dataType.startsWith("TIMESTAMP")) {
      return buildJsonValString("CAST(", dataParam, fieldName, "ts", "TIMESTAMP", isArrayAllowed, false);
    }
    else if (dataType.startsWith("DATE")) {
      return buildJsonValString("CAST(", dataParam, fieldName, "d", "DATE", isArrayAllowed, false);
    } else {
      RuntimeException re = new RuntimeException(Messages.getText("TXT_0105", dataType));
      NoSQLLogger.logThrowable(logger__, re);
      throw re;
    }
  }

  // get default value for datatype passed
  static Object getObjectForDataType(String dataType, int length) {
    // Returns a sample object whose Java class encodes the SQL type, for getUDFReturnTypeForValue,
    // getUDFCastTypeForValue and isDataCompatibleWithIndex. For example, "INTEGER" gives an
    // Integer and "CHAR(10) FOR BIT DATA" an empty byte array. The prefix tests run in order, the
    // length parameter is not consulted, and an unmatched type raises TXT_0105.
    if (dataType.startsWith("INT")) {
      return new Integer(1);
    } else if (dataType.startsWith("BIGINT")) {
      return new Long(1);
    } else if (dataType.startsWith("DOUBLE")) {
      return new Double(0.12);
    } else if (dataType.startsWith("DECFLOAT")) {
      return new BigDecimal(0.12);
    } else if (dataType.startsWith("TIMESTAMP")) {
      return new Timestamp(1);
    } else if (dataType.startsWith("DATE")) {
      return new Date(1);
    } else if (dataType.startsWith("VARCHAR") || dataType.startsWith("CHAR")) {
      if (dataType.contains("BIT")) {
        return new byte[0];
      } else {
        return new String("");
      }
    } else {
      RuntimeException re = new RuntimeException(Messages.getText("TXT_0105", dataType));
      NoSQLLogger.logThrowable(logger__, re);
      throw re;
    }
  }

  /**
   * Used when documents are addressed as columns rather than through JSON functions. When
   * dataTypes_ marks the first segment as an array, "a.b" becomes "
   * json_val(systools.json2bson(\"a\"), 'b', 'f')". The 'f' applies when DBQueryUtils.getDataType
   * yields a Number; a String gives 's:2048', and any other or missing type gives 'b:2048'. Other
   * names become quoted identifiers, and a null or empty name is returned unchanged.
   */
  String makeJson2BsonElement(String field, Object dataType) {
    if (field == null || field.length() == 0) {
      return field;
    }
    if (dataTypes_ == null || dataTypes_.size() == 0) {
      return "\"" + escapeDoubleQuote(field) + "\"";
    }

    int pos = field.indexOf(".");
    if (pos < 0) {
      return "\"" + escapeDoubleQuote(field) + "\"";
    }
    StringBuilder sql = new StringBuilder();
    if (dataTypes_.containsKey(field.substring(0, pos)) && dataTypes_.get(field.substring(0, pos)).isArray()) {
      sql.append(" json_val(systools.json2bson(\"");
      sql.append(escapeDoubleQuote(field.substring(0, pos)));
      sql.append("\"), '");
      sql.append(escapeSingleQuote(field.substring(pos + 1)));
      sql.append("', '");
      if (dataType == null) {
        sql.append("b:2048");
      } else {
        Object dtype = DBQueryUtils.getDataType(dataType);
        if (dtype instanceof Number) {
          sql.append("f");
        } else if (dtype instanceof String) {
          sql.append("s:2048");
        } else {
          sql.append("b:2048");
        }
      }
      sql.append("')");
    } else
      return "\"" + escapeDoubleQuote(field) + "\"";

    return sql.toString();

  }

  // return udf expression string with index specified
  static String getUDFCall(IndexInfo idx) {
    // Derives the call from the index type through a sample value: an "INTEGER" index yields an
    // Integer, then cast type "DOUBLE", and so a DOUBLE extraction with return code 'f'. The
    // expression is built against N.DATA and then rewritten to read the bare DATA column. The
    // JSON_BINARY form also contains "(N.DATA," and is rewritten as well.
    Object objDataType = getObjectForDataType(idx.dataType, idx.length);
    String udfCastType = getUDFCastTypeForValue(objDataType);
    String udf = getUDFExprForType(udfCastType, idx.field, idx.length, idx.skipInvalid, idx.isArrayAllowed(), "N.DATA");
    udf = udf.replace("(N.DATA,", "(DATA,");
    return udf;
  }

  private void whereClauseAddTo(Entry<String, Object> entry, StringBuilder sb, ArrayList<Object> params,
      boolean useJSON, boolean useTableFunctions) {
    whereClauseAddTo2(entry, sb, params, useJSON, useTableFunctions, FieldSource.WHERE_CLAUSE, null);
  }

  /**
   * $and and $or join their list elements with the matching word. $nor writes " NOT " and builds
   * {$or: list}, so [{a:1},{b:2}] gives " NOT ((a cond) or (b cond))". $not negates a sub-document
   * and $query builds one unnegated. $orderby writes nothing and hands the sort to the cursor,
   * which requires this object to be a DBCursor. Any other operator raises TXT_0101. For a field,
   * null goes to colIsNull, a sub-document starting with $elemMatch re-enters the builder with the
   * alias, and other values are routed by type.
   */
  private void whereClauseAddTo2(Entry<String, Object> entry, StringBuilder sb, ArrayList<Object> params,
      boolean useJSON, boolean useTableFunctions, FieldSource source, String fieldAlias) {
    String field = entry.getKey();
    if (field.startsWith("$")) {
      if (field.equals("$and")) {
        String xPathOp = " and ";
        whereClauseAddConditions(sb, xPathOp, entry, params, useJSON, useTableFunctions);
        return;
      } else if (field.equals("$or")) {
        String xPathOp = " or ";
        whereClauseAddConditions(sb, xPathOp, entry, params, useJSON, useTableFunctions);
        return;
      } else if (field.equals("$nor")) {
        Object condition = entry.getValue();
        if (condition instanceof List) {
          List dbObj = (List) condition;
          sb.append(" NOT ");
          whereClauseBuildQuery(sb, new BasicDBObject("$or", dbObj), params, useJSON, useTableFunctions);
        } else {
          RuntimeException re = new RuntimeException(Messages.getText("TXT_0319"));
          NoSQLLogger.logThrowable(logger__, re);
          throw re;
        }
        return;
      } else if (field.equals("$not")) {
        Object condition = entry.getValue();
        if (condition instanceof BasicDBObject) {
          BasicDBObject dbObj = (BasicDBObject) condition;
          sb.append(" NOT ");
          whereClauseBuildQuery(sb, dbObj, params, useJSON, useTableFunctions);
        } else {
          RuntimeException re = new RuntimeException(Messages.getText("TXT_0320", field, "{$not:{a:5}}"));
          NoSQLLogger.logThrowable(logger__, re);
          throw re;
        }
        return;
      } else if (field.equals("$query")) {
        Object condition = entry.getValue();
        if (condition instanceof BasicDBObject) {
          BasicDBObject dbObj = (BasicDBObject) condition;
          whereClauseBuildQuery(sb, dbObj, params, useJSON, useTableFunctions);
        } else {
          RuntimeException re = new RuntimeException(Messages.getText("TXT_0320", field, "{$query:{a:5}}"));
          NoSQLLogger.logThrowable(logger__, re);
          throw re;
        }
        return;
      } else if (field.equals("$orderby")) {
        Object condition = entry.getValue();
        if (condition instanceof BasicDBObject) {
          BasicDBObject dbObj = (BasicDBObject) condition;
          ((DBCursor) this).setOrderBy(dbObj);
        } else {
          RuntimeException re = new RuntimeException(Messages.getText("TXT_0320", field, "{$order:{a:1}}"));
          NoSQLLogger.logThrowable(logger__, re);
          throw re;
        }
        return;
      } else {
        RuntimeException re = new RuntimeException(Messages.getText("TXT_0101", field));
        NoSQLLogger.logThrowable(logger__, re);
        throw re;
      }
    } else {
      Object value = entry.getValue();
      if (value == null) {
        sb.append(colIsNull(field, useTableFunctions));
      } else if (value instanceof BasicDBObject) {
        BasicDBObject child = (BasicDBObject) value;
        Iterator<Entry<String, Object>> chilIter = child.entrySet().iterator();
        Entry<String, Object> childEntry = chilIter.next();
        String childField = childEntry.getKey();
        if (childField.equals("$elemMatch")) {
          // Re-wrapping the entry lets whereClauseBuildQuery2 see the field with its $elemMatch
          // and reach addElemMatchWhereClause with the current alias.
          BasicDBObject dbObj = new BasicDBObject(entry.getKey(), value);
          whereClauseBuildQuery2(sb, dbObj, params, useJSON, useTableFunctions, fieldAlias);
        } else {
          whereClauseXmlExistsNonString2(sb, field, value, params, useJSON, useTableFunctions, source, fieldAlias);
        }
      } else if (value instanceof String) {
        whereClauseAddConditionForExists2(sb, field, (String) value, params, useJSON, useTableFunctions, source,
    		  fieldAlias);
      } else if (value instanceof Boolean) {
        whereClauseAddConditionForExists2(sb, field, String.valueOf((Boolean) value), params, useJSON,
        	  useTableFunctions, source, fieldAlias);
      } else {
        whereClauseXmlExistsNonString2(sb, field, value, params, useJSON, useTableFunctions, source, fieldAlias);
      }
    }
  }

  private void whereClauseAddConditions(StringBuilder sb, String xPathOp, Entry<String, Object> entry,
      ArrayList<Object> params, boolean useJSON, boolean useTableFunctions) {
    // Each list element must be a sub-document (TXT_0340 otherwise) and is built as its own query,
    // with its keys joined by " and ". The elements are joined by xPathOp. An empty list writes
    // nothing, so the caller's parentheses stay empty.
    List val = getDbList(entry);
    int n = val.size();
    for (int i = 0; i < n; i++) {
      Object obj = val.get(i);
      if (i > 0)
        sb.append(xPathOp);
      if (!(obj instanceof BasicDBObject)) {
        RuntimeException re = new RuntimeException(Messages.getText("TXT_0340", obj, val));
        NoSQLLogger.logThrowable(logger__, re);
        throw re;
      }
      whereClauseBuildQuery(sb, (BasicDBObject) obj, params, useJSON, useTableFunctions);
    }
  }

  static List getDbList(Entry<String, Object> entry) {
    // Accepts an Object[] (viewed as a list through Arrays.asList) or a List. Anything else raises
    // TXT_0371 naming the key, and a null value throws NullPointerException at getClass().
    Object o = entry.getValue();
    if (o.getClass().isArray()) {
      return Arrays.asList((Object[])o);
    }
    if (!(o instanceof List)) {
      String key = entry.getKey();
      RuntimeException re = new RuntimeException(Messages.getText("TXT_0371", key));
      NoSQLLogger.logThrowable(logger__, re);
      throw re;
    }
    return ((List) o);
  }

  // BSON type code of the id value
  private byte getIDBSONType(Object objId) {

    // The Number test comes first, so every numeric id maps to 1 whatever its class; ids of types
    // not listed raise DBException TXT_0343.
    if (objId instanceof Number)
      return 1;
    if (objId instanceof String)
      return 2;
    if (objId instanceof byte[] || objId instanceof Binary)
      return 5;
    if (objId instanceof ObjectId)
      return 7;
    if (objId instanceof Date)
      return 9;
    throw new DBException(Messages.getText("TXT_0343", objId));

  }

  /**
   * Writes one comparison on expr for each operator key, so {age:{$gt:30, $lt:60}} gives two
   * comparisons joined by " and ". expr arrives with generic text markers ('s:2048:na', or
   * 's:2048' in an EXISTS form, plus AS VARCHAR(2048)), which are replaced from the comparison
   * value. For $gt 30 without arrays, "...'age', 's:2048:na') AS VARCHAR(2048))" becomes
   * "...'age', 'f:na') AS DOUBLE)" followed by " > ?" with 30 bound. Keys must start with '$'
   * (TXT_0331), and a key without an SQL operator rebuilds the whole object as a query.
   */
  private void whereClauseAddOperator(StringBuilder sb, String field, String expr, BasicDBObject operator,
      ArrayList<Object> params, boolean useJSON, boolean useTableFunctions) {
    String udfReturnTypeForValue = null;
    Set<String> keys = operator.keySet();
    Iterator<String> iter = keys.iterator();
    int i = 0;
    while (iter.hasNext()) {
      String key = iter.next();
      boolean arrayAllowed = false;
      if (useJSON && dataTypes_ != null && dataTypes_.containsKey(field)
          && dataTypes_.get(field).isArrayElement()) {
        arrayAllowed = true;
      }
      if (!key.startsWith("$")) {
        RuntimeException re = new RuntimeException(Messages.getText("TXT_0331", key));
        NoSQLLogger.logThrowable(logger__, re);
        throw re;
      }
      String op = getSQLOperator(key);
      if (i > 0)
        sb.append(" and ");
      if (op != null) {
        boolean isModOperator = false;
        Object modulo = null;
        Object remainder = null;
        Object value = operator.get(key);
        // $mod takes a list of at most two numbers: {n:{$mod:[4,1]}} gives " MOD (" + expr + " , ?
        // ) =  ? " with 4 and 1 bound, and [4] compares with a literal 0. The divisor also decides
        // the expression's type. Under table functions, the opening MOD( comes from the EXISTS
        // prefix built by getExistsExprForFieldWithSideTable2.
        if (op.trim().matches("mod")) {
          int size = 0;
          isModOperator = true;
          if (!(value instanceof BasicDBList)
              || ((size = ((BasicDBList) value).size()) > 2)) {
            RuntimeException re = new RuntimeException(Messages.getText("TXT_0331", key));
            NoSQLLogger.logThrowable(logger__, re);
            throw re;
          } else {
            modulo = (Object) ((BasicDBList) value).get(0);
            if (size == 2)
              remainder = (Object) ((BasicDBList) value).get(1);
            value = modulo;

            if (!useTableFunctions)
              sb.append(" MOD (");
          }

        }
        if (expr.startsWith(" EXISTS")) {
          expr = expr.replace(
              "'s:2048'",
              "'"
                  + getUDFReturnTypeForValue(value, 0, true,
                      (collection_.db_.featureSet_.productLevel_.serverType_ == 1)) + "'");
          expr = expr.replace("AS VARCHAR(2048)", "AS " + getUDFCastTypeForValue(value));
        } else {
          udfReturnTypeForValue = getUDFReturnTypeForValue(value, 0, arrayAllowed,
                  (collection_.db_.featureSet_.productLevel_.serverType_ == 1));
          expr = expr
              .replace(
                  "'s:2048:na'",
                  "'"
                      + getUDFReturnTypeForValue(value, 0, arrayAllowed,
                          (collection_.db_.featureSet_.productLevel_.serverType_ == 1)) + "'");
          expr = expr.replace("AS VARCHAR(2048)", "AS " + getUDFCastTypeForValue(value));
        }
        sb.append(expr);
        if (isModOperator) {
          // When serverType_ is 1, the divisor marker is cast: to float when the extraction
          // returns 'f:na', and to DOUBLE otherwise.
          if (collection_.db_.featureSet_.productLevel_.serverType_ == 1) {
            if (udfReturnTypeForValue != null && udfReturnTypeForValue.equalsIgnoreCase("f:na"))
              sb.append(" , cast(? as float)) = ");
            else {
              sb.append(" , cast(? as DOUBLE)) = ");
            }
          } else
            sb.append(" , ? ) = ");
          params.add(modulo);
          if (remainder != null) {
            sb.append(" ? ");
            params.add(remainder);
          } else
            sb.append(" 0 ");
        } else
          addCondition(sb, field, key, op, value, params);
        if (expr.startsWith(" EXISTS ")) {
          sb.append(") ");
        }
        // When ids of several types share the ID column, the first octet of ID must also equal the
        // value's type code; a string id, for example, adds " and SUBSTRING(ID,1,1,OCTETS) =
        // x'02'".
        if (collection_.idIsMultiTyped_ && field.equals("_id")) {
          sb.append(" and SUBSTRING(ID,1,1,OCTETS) = ");
          sb.append(String.format("x'%02x'", 0xff & getIDBSONType(value)));
        }
      } else {
        whereClauseBuildQuery(sb, operator, params, useJSON, useTableFunctions);
      }
      i++;
    }
  }

  void addCondition(StringBuilder sb, String field, String jsonop, String op, Object value, ArrayList<Object> params) {
    // For a null value only $ne and $eq are allowed; they become IS NOT NULL and IS NULL without
    // the operator, and any other operator raises TXT_0369. A sub-document is converted when it
    // holds $date or $timestamp, with the timestamp winning when both are present. Any other
    // sub-document becomes null before binding.
    if (value == null) {
      if ("$ne".equals(jsonop)) {
        sb.append(" IS NOT NULL ");
      } else if ("$eq".equals(jsonop)) {
        sb.append(" IS NULL ");
      } else {
        RuntimeException re = new RuntimeException(Messages.getText("TXT_0369", jsonop));
        NoSQLLogger.logThrowable(logger__, re);
        throw re;
      }
    } else {
      sb.append(op);
      Object obj = null;
      if (value instanceof BasicDBObject) {
        if (((BasicDBObject) value).containsField("$date")) {
          obj = JSONCallback.convertToDate((BSONObject) value);
        }
        if (((BasicDBObject) value).containsField("$timestamp")) {
          obj = JSONCallback.convertToTimestamp((BSONObject) value);
        }
        value = obj;
      }
      appendValue(sb, field, value, params);
    }
  }

  static String getSQLOperator(String jsonOperator) {
    // Returns the SQL operator padded with spaces. null tells whereClauseAddOperator to treat the
    // key as a nested query, and " mod " is recognized there after trimming and handled
    // separately.
    if (jsonOperator.equals("$gt")) {
      return " > ";
    } else if (jsonOperator.equals("$lt")) {
      return " < ";
    } else if (jsonOperator.equals("$gte")) {
      return " >= ";
    } else if (jsonOperator.equals("$lte")) {
      return " <= ";
    } else if (jsonOperator.equals("$eq")) {
      return " = ";
    } else if (jsonOperator.equals("$ne")) {
      return " <> ";
    }
    else if (jsonOperator.equals("$mod")) {
      return " mod ";
    }
    return null;
  }

  void appendValue(StringBuilder sb, String field, Object value, ArrayList<Object> params) {
    // Binds without side-table handling, so a java.util.Date outside _id becomes a Timestamp.
    appendValue(sb, field, value, params, false);
  }

  void appendValue(StringBuilder sb, String field, Object value, ArrayList<Object> params, boolean sideTableUsed) {
    // With multi-typed ids, an _id value is bound as encoded by IDEncoder. Outside _id, byte[],
    // Binary, UUID, CodeWScope, DBRef and ObjectId are BSON-encoded, with a DBRef first becoming
    // {$ref, $id}. An _id ObjectId is bound as its raw bytes. A java.util.Date is rebuilt from
    // getTime() as a java.sql.Date for _id or a side table, and as a Timestamp otherwise. A
    // Boolean binds 1 or 0, and a Code binds its code text.
    if (collection_.idIsMultiTyped_ && field.equals("_id")) {
      sb.append('?');
      params.add(IDEncoder.encode(value));
      return;
    }
    if (!field.equals("_id")
        && (value instanceof byte[] || value instanceof Binary || value instanceof UUID || value instanceof CodeWScope || value instanceof DBRef || value instanceof ObjectId)) {
      if (value instanceof DBRef) {
        DBRef ref = (DBRef) value;
        value = new BasicDBObject().append("$ref", ref.getRef()).append("$id", ref.getId());
      }
      appendBinaryValue(sb, value, params);
    } else {
      sb.append('?');
      if (value instanceof ObjectId) {
        byte[] bytes = ((ObjectId) value).toByteArray();
        params.add(bytes);
      } else if (value instanceof java.sql.Timestamp || value instanceof java.sql.Date) {
        params.add(value);
      } else if (value instanceof Date) {
        if (field.equals("_id") || sideTableUsed == true) {
          java.sql.Date d = new java.sql.Date(((Date) value).getTime());
          params.add(d);
        } else {
          Timestamp ts = new Timestamp(((Date) value).getTime());
          params.add(ts);
        }
      } else if (value instanceof Boolean) {
        if (((Boolean) value).booleanValue())
          params.add(Integer.valueOf(1));
        else
          params.add(Integer.valueOf(0));
      } else if (value instanceof Code) {
        params.add(((Code) value).getCode());
      } else {
        params.add(value);
      }
    }
  }

  static void appendBinaryValue(StringBuilder sb, Object value, ArrayList<Object> params) {
    // Binds the bytes produced by BSON.encodeObjectField for the value.
    sb.append('?');
    params.add(BSON.encodeObjectField(value));
  }

  protected IndexInfo getIndexedColForField(String field) {

    // The metadata maps a field path to a list of IndexInfo entries. A missing map, a missing
    // field or an empty list gives null; otherwise later entries for the field are not examined.
    HashMap<String, Object> map = collection_.getMetaData();

    if (map == null)
      return null;
    BasicDBList colList = (BasicDBList) map.get(field);
    if (colList == null || colList.size() == 0)
      return null;

    // get first index found
    IndexInfo idx = (IndexInfo) colList.get(0);
    return idx;
  }

  static String makeColNameFromField(String prefix, String field) {
    // ("X_", "a.b") gives "\"X_a_b\""; dots become underscores, and the prefix and field are
    // inserted without escaping.
    field = field.replace('.', '_');
    return "\"" + prefix + field + "\"";
  }

  String getExprForFieldAccess(String field, Object value, boolean useTableFunctions) {
    // Used by colIsNull. _id maps to the ID column, and a sparse index gives an open side-table
    // EXISTS. The two function index types give JSON_VAL on the indexed path, with arrays allowed
    // and the index type's return code. Another index with a column name gives that column. With
    // no index and table functions, the EXISTS form over JSON_TABLE is used; otherwise the result
    // is a WHERE_CLAUSE extraction, wrapped in SUBSTR(..., 7) for byte[] or Binary values.
    if ("_id".equals(field))
      return "ID";
    IndexInfo idx = getIndexedColForField(field);
    if (idx != null) {
      if (IndexInfo.INDEX_COL_TYPE_SPARSE.equals(idx.idxtype))
        return getExistsExprForFieldWithSideTable(field, value, idx);
      else if ((idx.idxtype == IndexInfo.INDEX_COL_TYPE_FUNCTION ||
                idx.idxtype == IndexInfo.INDEX_COL_TYPE_FUNCTION_NOARRAY)) {
        Object objDataType = getObjectForDataType(idx.dataType, idx.length);
        String udfReturnType = getUDFReturnTypeForValue(objDataType, idx.length, true,
                (collection_.db_.featureSet_.productLevel_.serverType_ == 1));
        return "JSON_VAL(DATA, '" + idx.field + "', '" + udfReturnType + "')";
      } else {
        String colName = idx.colName;
        if (colName != null)
          return colName;
      }
    } else if (useTableFunctions)
      return getExistsExprForFieldWithSideTable(field, value, idx);
    String expr = getUDFExprForField(field, value, 0, false, FieldSource.WHERE_CLAUSE,
            (collection_.db_.featureSet_.productLevel_.serverType_ == 1));
    if (value != null && (value instanceof byte[] || value instanceof Binary))
      expr = "SUBSTR(" + expr + ", 7)"; // trim out marker
    return expr;
  }

  String getExistsExprForFieldWithSideTable(String field, Object value, IndexInfo idx) {
    return getExistsExprForFieldWithSideTable2(field, value, idx, FieldSource.WHERE_CLAUSE, null);
  }

  String getExistsExprForFieldWithSideTable2(String field, Object value, IndexInfo idx, FieldSource source,
      String fieldAlias) {
    // Returns an unclosed EXISTS subquery for the caller to complete with a comparison and ')'.
    // Without an index, a String value on "a" gives " EXISTS (SELECT 1 FROM
    // TABLE(SYSTOOLS.JSON_TABLE(DATA,'a','s:2048')) AS T WHERE CAST(T.VALUE AS VARCHAR(2048))". An
    // Integer gives return code 'f' with a DOUBLE cast. For ELEM_MATCH, data comes from the
    // alias's VALUE column and "arr.x" is narrowed to "x".
    String data = "DATA";
    String fieldName = field;
    if (source == FieldSource.ELEM_MATCH) {
      data = fieldAlias + ".VALUE";
      fieldName = field.substring(field.indexOf('.') + 1);
    }
    String udfCastType = getUDFCastTypeForValue(value);
    String udfReturnType = getUDFReturnTypeForValue(value, 0, true,
            (collection_.db_.featureSet_.productLevel_.serverType_ == 1));
    String op = "";
    if (value instanceof BasicDBObject) {
      Set<String> keys = ((BasicDBObject) value).keySet();
      Iterator<String> iter = keys.iterator();
      String key = iter.next();
      // A value object whose first key starts with $mod makes the subquery open MOD(CAST(T.VALUE
      // AS DOUBLE). The divisor and the closing parentheses are left to whereClauseAddOperator.
      if (key.startsWith("$mod"))
        op = "MOD";
    }

    if (idx == null) {
      String s = " EXISTS (SELECT 1 FROM TABLE(" + buildJsonTableString(udfReturnType) + "(" + data + ",'" + escapeSingleQuote(fieldName) + "','" + udfReturnType + "')) AS T WHERE ";
      if (op.equals("MOD"))
        s += "MOD(CAST(T.VALUE AS DOUBLE)";
      else
        s += "CAST(T.VALUE AS " + udfCastType + ")";
      return s;
    }
    // A sparse index is held in the side table named in its colName; T.DOCID links it to
    // the outer row's ID, and the caller appends the comparison and the closing ')'.
    String sideTable = idx.colName;
    String s = " EXISTS (SELECT 1 FROM " + sideTable + " AS T WHERE T.DOCID=ID AND T.VALUE";
    return s;
  }

  static String getUDFCastTypeForValue(Object value) {
    // Chooses the SQL type an extracted value is cast to before it is compared with this Java
    // value. Boxed integral and floating types and the atomic counters give DOUBLE, other Numbers
    // such as BigDecimal give DECFLOAT(34), and binary-like types give bit data. Null gives
    // INTEGER to match the 'u' read, and anything else, String and ObjectId included, gives
    // VARCHAR(2048). java.sql.Timestamp and java.sql.Date are tested before java.util.Date because
    // both extend it.
    if (value != null) {
      if (value instanceof Integer)
        return "DOUBLE";
      else if (value instanceof Short)
        return "DOUBLE";
      else if (value instanceof Byte)
        return "DOUBLE";
      else if (value instanceof Long || value instanceof AtomicInteger 
          ||(value instanceof AtomicLong))
          return "DOUBLE";
      else if (value instanceof Double)
        return "DOUBLE";
      else if (value instanceof Float)
        return "DOUBLE";
      else if (value instanceof Number)
        return "DECFLOAT(34)";
      else if (value instanceof java.sql.Timestamp)
        return "TIMESTAMP";
      else if (value instanceof java.sql.Date)
        return "DATE";
      else if (value instanceof Date)
        return "TIMESTAMP";
      else if (value instanceof byte[] || value instanceof Byte[] || value instanceof Binary || value instanceof UUID
          || value instanceof CodeWScope || value instanceof DBRef) {
        return "VARCHAR(2048) FOR BIT DATA";
      } else
        return "VARCHAR(2048)";
    } else
      return "INTEGER";
  }

  static String getUDFReturnTypeForValue(Object value, int dataLength, boolean isArrayAllowed, boolean zOS) {
    // Return codes: 'f' for boxed integral, floating and atomic types, 'n' for other Numbers, 'ts'
    // for timestamps and java.util.Date, and 'd' for java.sql.Date. Binary-like types give
    // 'b:len', strings and anything unmatched give 's:len', and null gives 'u'. Without arrays
    // each code gains ":na", except 'd'. len is 2048 unless dataLength lies in 1..2048, so a
    // String with dataLength 100 and no arrays gives "s:100:na", and with 5000 it gives
    // "s:2048:na". A sub-document with $date or $timestamp counts as a timestamp.
    int len = 2048;
    if (zOS && value instanceof byte[]) {
    }
    if (dataLength > 0 && dataLength <= len)
      len = dataLength;
    if (value != null) {
      if (isArrayAllowed) {
        if (value instanceof Integer)
          return "f";
        else if (value instanceof Short)
          return "f";
        else if (value instanceof Long)
          return "f";
        else if (value instanceof Byte)
          return "f";
        else if (value instanceof AtomicInteger)
          return "f";
        else if (value instanceof AtomicLong)
          return "f";
        else if ((value instanceof Float) || (value instanceof Double))
          return "f";
        else if (value instanceof Number)
          return "n";
        else if (value instanceof java.sql.Date)
          return "d";
        else if (value instanceof java.sql.Timestamp)
          return "ts";
        else if (value instanceof Date)
          return "ts";
        else if (value instanceof byte[])
          return "b:" + len;
        else if (value instanceof Binary || value instanceof UUID
            || value instanceof CodeWScope || value instanceof DBRef) {
          return "b:" + len;
        } else if (value instanceof BasicDBObject) {
          if (((BasicDBObject) value).containsField("$date")
              || ((BasicDBObject) value).containsField("$timestamp"))
            return "ts";
        } else if (value instanceof String) {
          return "s:" + len;
        }
        return "s:" + len;
      } else {
        if (value instanceof Integer)
          return "f:na";
        else if (value instanceof Short)
          return "f:na";
        else if (value instanceof Long)
          return "f:na";
        else if (value instanceof Byte)
          return "f:na";
        else if (value instanceof AtomicInteger)
          return "f:na";
        else if (value instanceof AtomicLong)
          return "f:na";
        else if ((value instanceof Float) || (value instanceof Double))
          return "f:na";
        else if (value instanceof Number)
          return "n:na";
        else if (value instanceof java.sql.Date)
          return "d";
        else if (value instanceof java.sql.Timestamp)
          return "ts:na";
        else if (value instanceof Date)
          return "ts:na";
        else if (value instanceof byte[])
          return "b:" + len + ":na";
        else if (value instanceof Byte[]) {
          return "b:" + len + ":na";
        } else if (value instanceof Binary || value instanceof UUID
            || value instanceof CodeWScope || value instanceof DBRef) {
          return "b:" + len + ":na";
        } else if (value instanceof BasicDBObject) {
          if (((BasicDBObject) value).containsField("$date")
              || ((BasicDBObject) value).containsField("$timestamp"))
            return "ts:na";
        } else if (value instanceof String) {
          return "s:" + len + ":na";
        }
        return "s:" + len + ":na";
      }
    } else {
      if (isArrayAllowed) {
        return "u";
      } else {
        return "u:na";
      }
    }
  }

  // assume DATA column already defined in query
  String getUDFExprForField(String field, Object value, int dataLength, boolean allowArray, FieldSource source,
      boolean zOS) {
    // Passes no alias, so this form suits callers that read straight from DATA.
    return getUDFExprForField(field, value, dataLength, allowArray, source, zOS, null);
  }

  String getUDFExprForField(String field, Object value, int dataLength, boolean allowArray, FieldSource source,
      boolean zOS, String fieldAlias) {
    // len starts at 32670 and takes dataLength when that lies in 1..32670. The binary
    // table-function reads below use this len directly, while getUDFReturnTypeForValue caps the
    // return code at 2048.
    int len = 32670;
    if (dataLength > 0 && dataLength <= len)
      len = dataLength;
    // Binary-like values outside the WHERE clause are read as bit data: projections and group-by
    // go through JSON_BINARY2, ORDER_BY and ELEM_MATCH through JSON_BINARY. WHERE_CLAUSE reads
    // fall through to the generic path.
    if (value instanceof byte[] || value instanceof Binary || value instanceof ObjectId) {
      if (source == FieldSource.SELECT_PROJECTION || source == FieldSource.GROUP_BY)
        return ("CAST(SYSTOOLS.JSON_BINARY2(DATA, '" + escapeSingleQuote(field) + "', " + len + ")" + " AS VARCHAR("
            + len + ") FOR BIT DATA)");
      else if (source != FieldSource.WHERE_CLAUSE) {
        return ("CAST(SYSTOOLS.JSON_BINARY(DATA, '" + escapeSingleQuote(field) + "', " + len + ")" + " AS VARCHAR("
            + len + ") FOR BIT DATA)");
      }
    }

    if (value != null) {
      String data = "DATA";
      String fieldName = field;
      if (source == FieldSource.ELEM_MATCH) {
        data = fieldAlias + ".VALUE";
        fieldName = field.substring(field.indexOf('.') + 1);
        // An inner operator key leaves "arr.$gt" as "$gt" after the dot, so the path before the
        // dot is used instead.
        if (fieldName.startsWith("$") && !field.startsWith("$"))
          fieldName = field.substring(0, field.indexOf('.'));
      }
      String udfCastType = getUDFCastTypeForValue(value);
      String udfReturnType = getUDFReturnTypeForValue(value, len, allowArray, zOS);
      // A WHERE_CLAUSE bit-data read adds VARCHAR_BIT_FORMAT inside the cast. A byte[] on "f" with
      // no length and no arrays gives " CAST(VARCHAR_BIT_FORMAT(SYSTOOLS.JSON_VAL2(DATA, 'f',
      // 'b:2048:na')) AS VARCHAR(2048) FOR BIT DATA)". The array flag is passed as true because
      // the return code already carries any ":na".
      return (buildJsonValString("CAST(" + (udfReturnType.startsWith("b:") && source == FieldSource.WHERE_CLAUSE ? "VARCHAR_BIT_FORMAT(" : ""), data,
          fieldName, udfReturnType, udfCastType, true, false));
    } else {
      // A null value reads the 'u' code from DATA cast to INTEGER, whose ending colIsNull
      // recognizes; no alias is used here.
      return (buildJsonValString("CAST(", "DATA", field, "u", "INTEGER", true, false));
    }
  }

  // see if data is compatible with the index
  private boolean isDataCompatibleWithIndex(Object data, IndexInfo idx, int dataLength) {
    // Byte, Short and Integer fit any numeric index; Long needs BIGINT, Float and Double need
    // DOUBLE, and other Numbers need DECFLOAT. A String fails only against numeric indexes, and
    // other types are not checked. Strings and byte arrays must also fit the index length, so 25
    // characters against a length of 20 gives false, and the caller falls back to extraction.
    boolean result = true;
    Object idxType = null;
    // null is accepted but without side table.
    if (data == null)
      return true;
    idxType = getObjectForDataType(idx.dataType, dataLength); // e.g. int

    // if data is number and index col is number then ok
    if (data instanceof Number) {
      if (data instanceof Byte
          || (data instanceof Short)
          || (data instanceof Integer)) {
        if (!(idxType instanceof Number))
          result = false;
      } else if (data instanceof Long) {
        if (!(idxType instanceof Long))
          result = false;
      } else if (data instanceof Float || data instanceof Double) {
        if (!(idxType instanceof Double))
          result = false;
      } else if (!(idxType instanceof BigDecimal)) { // all other numbers
        result = false;
      }
    } else if (data instanceof String) {
      if (idxType instanceof Number)
        result = false;
    } else if (data instanceof byte[]) {
      if (!(idxType instanceof byte[]))
        result = false;
    }
    if (result) {
      // check length
      if (data instanceof String)
        result &= ((String) data).length() <= idx.length;
      else if (data instanceof byte[])
        result &= ((byte[]) data).length <= idx.length;
    }
    return result;
  }

  protected String getColumnName(String fieldName, Object dataType, int dataLength, boolean useJSON,
      boolean useTableFunctions, FieldSource source, boolean allowArray) {
    // System-time fields map straight to their stored column names, checked before any JSON or
    // index handling.
    if (systemStartName_ != null && systemStartName_.length() > 2
      && fieldName.equals(systemStartName_.substring(3, systemStartName_.length() - 1)))
      return systemStartName_;
    if (systemEndName_ != null && systemEndName_.length() > 2
        && fieldName.equals(systemEndName_.substring(3, systemEndName_.length() - 1)))
      return systemEndName_;

    // Delegates with useIndex false, so indexes and side tables are not consulted for these
    // callers.
    return getColumnName(fieldName, dataType, dataLength, null, useJSON, false, useTableFunctions, allowArray, source,
        null);
  }

  /**
   * A leading '$' is dropped first, so "$a" names field a. Without JSON functions the result is a
   * quoted identifier or a json2bson form; with them, "_id" gives ID. When useIndex is set, the
   * field's first index entry may supply a column, a JSON_VAL on the indexed path or a side-table
   * EXISTS. Otherwise, or when the value does not fit the index, the result is an extraction from
   * getUDFExprForField.
   */
  protected String getColumnName(String fieldName, Object dataType, int dataLength, ArrayList<String> colNames,
      boolean useJSON, boolean useIndex, boolean useTableFunctions, boolean allowArray, FieldSource source,
      String fieldAlias) {

    // dataType can be null
    Object dataTypeDefault = dataType;
    String colName = null;

    if (fieldName == null || fieldName.length() == 0) {
      DBException dbe = new DBException("missing fieldname for getColumnName");
      NoSQLLogger.logThrowable(logger__, dbe);
      throw dbe;
    }
    if (fieldName.startsWith("$"))
      fieldName = fieldName.substring(1);
    if (!useJSON) {
      if (useJson2Bson_ && fieldName.contains("."))
        return makeJson2BsonElement(fieldName, dataType);

      return "\"" + escapeDoubleQuote(fieldName) + "\"";
    }

    if (fieldName != null && fieldName.equals("_id"))// special _id key in row
      return "ID";// get ID column

    // A null type becomes the String "VARCHAR(2048)", which the value-based helpers treat as a
    // string value and read as 's:2048' text.
    if (dataType == null)
      dataTypeDefault = "VARCHAR(2048)";

    IndexInfo idx = null;

    if (useIndex) {
      idx = getIndexedColForField(fieldName);
      if (idx != null) {
        // A marker index fixes the length and the sample type used for extraction, a function
        // index fixes the length and allows arrays, and a no-array function index fixes only the
        // length. A sparse index answers at once with the side-table EXISTS.
        if (IndexInfo.INDEX_COL_TYPE_MARKER.equals(idx.idxtype)) {
          dataLength = idx.length;
          dataTypeDefault = getObjectForDataType(idx.dataType, dataLength);
        } else if (IndexInfo.INDEX_COL_TYPE_FUNCTION.equals(idx.idxtype)) {
          dataLength = idx.length;
          allowArray = true;
        } else if (IndexInfo.INDEX_COL_TYPE_FUNCTION_NOARRAY.equals(idx.idxtype)) {
          dataLength = idx.length;
        } else if (IndexInfo.INDEX_COL_TYPE_SPARSE.equals(idx.idxtype)) {
          return getExistsExprForFieldWithSideTable(fieldName, dataTypeDefault, idx);
        }
      }

      if (idx != null && idx.colName != null) {
        // check if data is compatible with index column's type
        if (!isDataCompatibleWithIndex(dataType, idx, dataLength))
          idx = null;// use JSON call where not suitable
        else {
          // construct expression
          if ((idx.idxtype == IndexInfo.INDEX_COL_TYPE_FUNCTION)
              || (idx.idxtype == IndexInfo.INDEX_COL_TYPE_FUNCTION_NOARRAY)) {
            Object objDataType = getObjectForDataType(idx.dataType, idx.length);
            String udfReturnType = getUDFReturnTypeForValue(objDataType, dataLength, allowArray, (collection_.db_.featureSet_.productLevel_.serverType_ == 1));
            colName = "JSON_VAL(DATA, '" + idx.field + "', '" + udfReturnType + "')";
          } else {
            colName = idx.colName;
          }

          if (colNames != null)
            colNames.add(colName);
          return colName;
        }
      } else if (useTableFunctions) {
        // With no usable index column, table functions give an open EXISTS over JSON_TABLE instead
        // of an extraction.
        return getExistsExprForFieldWithSideTable2(fieldName, dataTypeDefault, idx, source, fieldAlias);
      }
    }
    if (idx == null || colName == null) {
      colName = getUDFExprForField(fieldName, dataTypeDefault, dataLength, allowArray, source,
              (collection_.db_.featureSet_.productLevel_.serverType_ == 1), fieldAlias);
    }
    return colName;
  }

  protected String concatSQL(String select, String fromClause, String whereClause, String orderByClause, int limit, int offset) {
    // Same as the full form with an empty group-by clause.
    return concatSQL(select, fromClause, whereClause, "", orderByClause, limit, offset);
  }

  protected boolean selectStringContainsDataCol() {
    // True when there is no projection or the projection excludes fields; the select list is then
    // taken to include DATA already.
    if (selectProjection_ == null || isSelectProjectionExclusion_)
      return true;
    else
      return false;
  }

  /**
   * select must end with a space, and groupByClause and orderByClause are pasted in as given, so
   * they carry their own keywords. With an offset, rows are numbered by ROW_NUMBER() over the
   * ordering inside a derived table, and the outer query keeps RN > offset. ROW_NUMBER starts at
   * 1, so an offset of 20 skips exactly 20 rows. A positive limit adds FETCH FIRST n ROWS ONLY.
   * whereClause must not be null, and an empty one writes no WHERE.
   */
  protected String concatSQL(String select, String fromClause, String whereClause, String groupByClause, String orderByClause,
      int limit, int offset) {
    String sql;
    if (groupByClause == null)
      groupByClause = "";
    if (limit > 0) {
      if (offset > 0) {
        // With select "SELECT ID, DATA ", limit 10, offset 20, where "a>1" and order " ORDER BY X
        // ASC", the result is "SELECT ID, DATA FROM (SELECT ID, DATA , ROW_NUMBER() OVER ( ORDER
        // BY X ASC) AS RN FROM <from> WHERE (a>1)) AS TEMP WHERE TEMP.RN > 20 ORDER BY X ASC FETCH
        // FIRST 10 ROWS ONLY".
        sql = select + "FROM (" + select + ", ROW_NUMBER() OVER (" + orderByClause + ") AS RN";
        // When the projection leaves DATA out, the inner query adds it, so the outer copy of
        // select, which reads from TEMP, can still refer to DATA.
        if (!selectStringContainsDataCol())
          sql += ", DATA";
        sql += " FROM " + fromClause + (whereClause.length() > 0 ? " WHERE (" + whereClause + ")" : "")
            + ") AS TEMP" + " WHERE TEMP.RN > " + offset + groupByClause + orderByClause + " FETCH FIRST " + limit + " ROWS ONLY";
      } else {
        sql = select + " FROM " + fromClause
            + (whereClause.length() > 0 ? " WHERE " + whereClause : "") + groupByClause + orderByClause + " FETCH FIRST " + limit + " ROWS ONLY";
      }
    } else {
      if (offset > 0) {
        sql = select + "FROM (" + select + ", ROW_NUMBER() OVER (" + orderByClause + ") AS RN";
        if (!selectStringContainsDataCol())
          sql += ", DATA";
        sql +=
            " FROM " + fromClause + (whereClause.length() > 0 ? " WHERE (" + whereClause + ")" : "")
                + ") AS TEMP" + " WHERE TEMP.RN > " + offset + groupByClause + orderByClause;
      } else {
        sql = select + " FROM " + fromClause + (whereClause.length() > 0 ? " WHERE " + whereClause : "")
            + groupByClause + orderByClause;
      }
    }
    return sql;
  }

  protected String buildOrderBy(DBObject sortObj, ArrayList<String> colNames, boolean isArrayAllowed) {

    // Always uses JSON functions and collects each resolved column expression into colNames.
    return buildOrderBy(sortObj, true, colNames, isArrayAllowed);
  }

  protected String buildOrderBy(DBObject sortObj, boolean useJSON, boolean isArrayAllowed) {
    return buildOrderBy(sortObj, useJSON, null, isArrayAllowed);
  }

  private String buildOrderBy(DBObject sortObj, boolean useJSON, ArrayList<String> moreColNames, boolean isArrayAllowed) {
    // Builds comma-separated "expression direction" items with no ORDER BY keyword. A list that
    // names a type also updates the collection's annotation; otherwise the type comes from an
    // existing annotation or from setAnnotationFromSample. The type marker becomes an SQL type and
    // a sample value that guides findColumnName. For example, {name:[1,"$string",50]} with no
    // index or arrays gives " CAST(SYSTOOLS.JSON_VAL2(DATA, 'name', 's:50:na') AS VARCHAR(2048))
    // ASC ".
    String direction = "";
    String columnName = "";
    int dataLength = 0;
    String dataTypeName = null;

    StringBuilder sql = new StringBuilder();
    BasicDBObject obj = (BasicDBObject) sortObj;
    Set<Entry<String, Object>> entries = obj.entrySet();
    Iterator<Entry<String, Object>> iter = entries.iterator();
    while (iter.hasNext()) {
      Entry<String, Object> entry = iter.next();
      String field = entry.getKey();
      Object sorttype = entry.getValue();
      // Direction, type and length are reset for each key, so nothing carries over from the
      // previous sort field.
      direction = "";
      dataTypeName = null;
      dataLength = 0;
      if (sorttype instanceof BasicDBList) {
        // expected as [direction, type] or [direction, type, length]
        BasicDBList indexDetails = (BasicDBList) entry.getValue();
        int size = indexDetails.size();
        // An empty list raises TXT_0372 and a one-element list raises TXT_0321.
        if (size < 1) {
          RuntimeException re = new RuntimeException(Messages.getText("TXT_0372", field));
          NoSQLLogger.logThrowable(logger__, re);
          throw re;
        } else if (size < 2) {
          RuntimeException re = new RuntimeException(Messages.getText("TXT_0321"));
          NoSQLLogger.logThrowable(logger__, re);
          throw re;
        } else {
          direction = getAscending(field, indexDetails.get(0));
          dataTypeName = (String) indexDetails.get(1);
        }

        // The length is taken only when a third element is present; otherwise dataLength stays 0.
        if (size >= 3)
          dataLength = DBCursor.getIntVal(indexDetails.get(2));

        if (dataTypeName != null) {
          collection_.updateAnnotation(field, dataTypeName, dataLength, 2);
        }
      } else {
        direction = getAscending(field, sorttype);
      }
      if (dataTypeName == null) {
        // An annotation's type marker must be one that getDB2DataType knows, and its positive
        // length replaces dataLength.
        AttributeAnnotations aa = collection_.getAnnotation(field);
        if (aa == null) {
          aa = collection_.setAnnotationFromSample(field);
        }
        if (aa != null) {
          dataTypeName = aa.getDataTypeMarker();
          if (aa.getLength() > 0)
            dataLength = aa.getLength();
        }
      }
      Object dataType = null;
      if (dataTypeName != null)
        dataType = getObjectForDataType(getDB2DataType(dataTypeName, dataLength), dataLength);
      columnName = findColumnName(field, dataType, dataLength, useJSON, moreColNames, isArrayAllowed);

      if (sql.length() > 0)
        sql.append(',');
      sql.append(columnName + direction);
    }

    return sql.toString();
  }

  protected String findColumnName(String field, Object dataType, int dataLength, boolean useJSON, ArrayList<String> moreColNames, boolean isArrayAllowed) {
    // Resolves with index use on, table functions off and the ORDER_BY source, so binary sample
    // types are read through JSON_BINARY.
    String columnName = getColumnName(field, dataType, dataLength, moreColNames, useJSON, true, false, isArrayAllowed, FieldSource.ORDER_BY, null);

    return columnName;
  }

  private static String getAscending(String field, Object value) {
    // Null or blank gives "" and writes no direction keyword. "1" gives " ASC " and "-1" gives "
    // DESC ", with decimals truncated first, so "1.9" sorts ascending and "-1.5" descending. Any
    // other value, such as "2", raises TXT_0372, and non-numeric text containing a dot makes
    // BigDecimal throw NumberFormatException.
    if (value == null)
      return "";
    String direction = value.toString().trim();
    if (direction.length() == 0)
      return "";
    if (direction.indexOf('.') > -1) // detect if it is decimal
      direction = new BigDecimal(direction).toBigInteger().toString();
    if (!direction.equals("1") && !direction.equals("-1")) {
      RuntimeException re = new RuntimeException(Messages.getText("TXT_0372", field));
      NoSQLLogger.logThrowable(logger__, re);
      throw re;
    } else {
      if (direction.equals("1"))
        direction = " ASC ";
      else
        direction = " DESC ";
    }

    return direction;
  }
}
