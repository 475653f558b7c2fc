/*
 * Turns query pieces (projections, not-equal, mod, like, exists, text search, field references)
 * into SQL fragments over plain relational columns. Each column name passes through
 * checkColumnName and gets the inherited tableAlias prefix when that alias is non-empty. Values
 * are either written inline as quoted literals or replaced by "?" with the value appended to the
 * inherited parameterArguments list, depending on parameterizeArguments. Because of this, the
 * order of "?" marks in the built SQL matches the order of the list only if fragments are appended
 * in the same order as the calls that add to the list. $type, $elemMatch, $size, hints and
 * geospatial operators throw NosqlException.
 */
package com.ibm.nosql.informix.query;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class IfxRelationalQueryProcessor extends AbstractQueryProcessor {

  public IfxRelationalQueryProcessor() {
    super(null, true); // always use parameterized query
  }

  public IfxRelationalQueryProcessor(boolean useParmaters) {
    super(null, useParmaters);
  }

  @Override
  public String processProjection(DBObject projection) {
    // A null or empty projection selects every column.
    if (projection == null || projection.toMap().isEmpty()) {
      return " *";
    }
    DBObject projectionBase = getInclusionExclusionProjection(projection);
    DBObject projectionMeta = getProjectionMeta(projection);

    // check to see if the meta should be included in the projection
    Map.Entry<String, Object> projectionMetaTextScore = getProjectionMetaTextScore(projectionMeta);

    StringBuilder sb = new StringBuilder(" ");
    Map<String, Object> projectionBaseMap = projectionBase.toMap();
    if (projectionBaseMap.isEmpty()) {
      sb.append(" *");
    } else {
      int projectCnt = 0;
      for (Map.Entry<String, Object> entry : projectionBaseMap.entrySet()) {
        // Only fields with a Mongo-true value are listed and excluded fields are dropped, so {a:1,
        // b:0} with alias t yields " t.a".
        if (MongoValueUtils.isMongoTrueValue(entry.getValue())) {
          if (projectCnt > 0) {
            sb.append(", ");
          }
          if (tableAlias != null && tableAlias.length() > 0) {
            sb.append(tableAlias);
            sb.append(".");
          }
          sb.append(checkColumnName(entry.getKey()));
          projectCnt++;
        }
      }
      // If no entry was true, for example {b:0}, the result falls back to selecting every column.
      if (projectCnt == 0) {
        sb.append(" *");
      }
    }
    // process the projection meta
    if (projectionMetaTextScore != null) {
      // The score column from bts_contains(..., score # real) is renamed to the meta key, for
      // example ", score as rank".
      sb.append(", score as ");
      sb.append(checkColumnName(projectionMetaTextScore.getKey()));
    }
    return sb.toString();
  }

  /**
   * Accepts only non-empty names made of letters, digits, '_' or '$', so "a.b", "a b" or quoted
   * names throw. It returns the name unchanged so it can be appended straight into SQL.
   */
  private static String checkColumnName(String name) {
    if (name == null || name.isEmpty()) {
      throw new NosqlException("Bad value: invalid column name: " + name);
    }
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$')) {
        throw new NosqlException("Bad value: invalid column name: " + name);
      }
    }
    return name;
  }

  // ============================================================================================
  // Provide SQL processing of specific operations
  // ------------------------------------------------------------------
  // Converts the value to an SQL value, or to a "?" placeholder when arguments are parameterized.

  @Override
  public String serializeData(String key, Object o) {

    // In parameterized mode each call appends exactly one argument and returns one "?", keeping
    // the two in step.
    if (parameterizeArguments) {
      if (o instanceof java.util.Date) {
        // The java.sql date types are passed through unchanged.
        if ((o instanceof java.sql.Date) || (o instanceof Time) || (o instanceof Timestamp)) {
          Date date = (Date) o;
          parameterArguments.add(date);
        } else {
          // A plain Date becomes a Timestamp holding the same millisecond value.
          java.util.Date date = (java.util.Date) o;
          Timestamp sqlDate = new Timestamp(date.getTime());
          parameterArguments.add(sqlDate);
        }
      } else {
        parameterArguments.add(o);
      }
      return "?";
    }

    // A null value returns a Java null rather than an SQL literal, so callers must handle it.
    if (o == null) {
      return null;
    } else if (o instanceof Number) {
      return o.toString();
    } else if (o instanceof Boolean) {
      // A Boolean becomes its quoted first character: true gives 't' and false gives 'f'.
      return "'" + o.toString().charAt(0) + "'";
    } else if (o instanceof java.util.Date) {
      java.util.Date d = (java.util.Date) o;
      // The time is formatted to whole seconds in the default time zone, so milliseconds are lost
      // in the literal.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      return '\'' + format.format(d) + '\'';
    } else {
      // Single quotes are doubled, so O'Brien becomes 'O''Brien'.
      return '\'' + o.toString().replace("'", "''") + '\'';
    }

  }

  @Override
  protected String processMod(String parentKey, StringBuilder sql, List<Object> theList) {
    // if 1 value - use default of 0
    if (theList.size() == 1) {
      // The list is changed in place: [4] becomes [4, 0], so the test is MOD(x, 4) = 0.
      theList.add(0);
    }
    // The first element is the divisor and the second the remainder. Both must be numbers, and
    // they are written inline even when parameterizing, so [4, 1] gives "MOD ( x, 4 ) = 1".
    if (theList.size() == 0 || !(theList.get(0) instanceof Number) || !(theList.get(1) instanceof Number) || theList.get(0).equals(0)) {
      throw new NosqlException("mod can't be 0");
    }

    // MOD ( <field>, <divisor> ) = <remainder>
    sql.append("MOD ( ");
    if (tableAlias != null && tableAlias.length() > 0) {
      sql.append(tableAlias);
      sql.append(".");
    }
    sql.append(checkColumnName(parentKey));
    sql.append(", ");
    sql.append(theList.get(0));
    sql.append(" ) = ");
    sql.append(theList.get(1));
    return sql.toString();
  }

  @Override
  protected String processNotEqual(String parentKey, StringBuilder sql, Object value) {
    // The column comes from processField, which adds the alias prefix and validates the name.
    sql.append(processField(parentKey, value));
    // A null comparison needs IS NOT; this renders "x IS NOT NULL".
    if (value == null) {
      sql.append(" IS NOT NULL");
      return sql.toString();
    } else {
      sql.append(" <> ");
    }
    // serializeData may add one parameter here, which pairs with the single "?" it returns.
    sql.append(serializeData(parentKey, value));
    return sql.toString();
  }

  @Override
  protected String processType(String parentKey, StringBuilder sql, Object value) {
    throw new NosqlException("$type is not supported in relational queries");
  }

  @Override
  protected String processLike(String parentKey, StringBuilder sql, Object value, boolean caseInsensitive) {

    // value must not be null. Its text is used as the LIKE pattern as is, with no wildcard
    // translation.
    String likePattern = value.toString();

    // Both sides are lowercased (the pattern with the default locale), giving for example
    // LOWER(t.name) LIKE 'abc%'.
    if (caseInsensitive) {
      likePattern = likePattern.toLowerCase();
      sql.append("LOWER(");
    }

    if (tableAlias != null && tableAlias.length() > 0) {
      sql.append(tableAlias);
      sql.append(".");
    }
    sql.append(checkColumnName(parentKey));
    if (caseInsensitive) {
      sql.append(")");
    }
    sql.append(" LIKE");
    if (parameterizeArguments) {
      sql.append(" ? ");
      parameterArguments.add(likePattern);
    } else {
      sql.append(" ");
      sql.append('\'');
      sql.append(likePattern.replace("'", "''"));
      sql.append('\'');
    }
    return sql.toString();
  }

  @Override
  protected String processElemMatch(String parentKey, DBObject value, StringBuilder sql) {
    throw new NosqlException("$elemMatch is not supported for relational queries");
  }

  @Override
  protected String processSize(String parentKey, StringBuilder sql, Object value) {
    throw new NosqlException("$size is not supported for relational queries");
  }

  /**
   * A present column holding NULL counts the same as a missing field.
   */
  @Override
  protected String processExists(String parentKey, StringBuilder sql) {
    if (tableAlias != null && tableAlias.length() > 0) {
      sql.append(tableAlias);
      sql.append(".");
    }
    sql.append(checkColumnName(parentKey));
    sql.append(" IS NOT NULL");
    return sql.toString();
  }

  @Override
  public String processField(String key, Object value) {

    StringBuilder sql = new StringBuilder();

    if (tableAlias != null && tableAlias.length() > 0) {
      sql.append(tableAlias);
      sql.append(".");
    }
    sql.append(checkColumnName(key));

    return sql.toString();
  }

  @Override
  protected String processHint(Object hintQuery, String tableName) {
    throw new NosqlException("hints are not supported for relational queries");
  }

  @Override
  protected String processText(String parentKey, StringBuilder sql, Object value) {
    return processIfxText(parentKey, sql, value);
  }

  @Override
  protected String processIfxText(String parentKey, StringBuilder sql, Object value) {

    // $search must be non-null and $key must be a string naming the searched column.
    if (!(value instanceof DBObject)) {
      throw new NosqlException("Bad value: $ifxtext expects an object.");
    }
    DBObject textDoc = (DBObject) value;

    if (textDoc.get("$search") == null)
      throw new NosqlException("Bad value: $search needs a string.");
    if (textDoc.get("$key") == null)
      throw new NosqlException("$key is required when using the $text/$ifxtext operator on relational tables.");
    if (!(textDoc.get("$key") instanceof String))
      throw new NosqlException("Bad value: $key must be a string");

    String search = textDoc.get("$search").toString();
    // Unlike the other column references, this name gets no tableAlias prefix.
    String colName = checkColumnName(textDoc.get("$key").toString());

    // This builds, for example, bts_contains(body, 'cat', score # real), where the third argument
    // names the score that the projection and order-by refer to.
    sql.append("bts_contains(");
    sql.append(colName);
    sql.append(", ");
    if (parameterizeArguments) {
      sql.append(" ? ");
      parameterArguments.add(search);
    } else {
      sql.append("'");
      sql.append(search.replace("'", "''"));
      sql.append("'");
    }
    sql.append(", score # real)");
    return sql.toString();
  }

  @Override
  // $text
  public String processMetaTextScoreOrderBy(String key) {
    // The key is the score alias chosen in processProjection, so "rank" gives "rank DESC", with
    // the highest score first.
    return checkColumnName(key) + " DESC";
  }

  @Override
  protected String processShardedGeoNearProjection(DBObject query) {
    throw new NosqlException("geospatial operators are not supported on relational queries");
  }

  @Override
  protected String processGeospatial(String parentKey, StringBuilder sql, String key, Object value) {
    throw new NosqlException("geospatial operators are not supported on relational queries");
  }

  @Override
  public List<Object> getDistinctList(List<DBObject> documents, String key) {
    // Every non-null value is kept in document order, including duplicates, and documents missing
    // the key are skipped.
    List<Object> distinctList = new ArrayList<>();
    for (DBObject o : documents) {
      Object value = o.get(key);
      if (value != null) {
        distinctList.add(value);
      }
    }

    return distinctList;
  }
}
