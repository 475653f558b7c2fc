package com.ibm.nosql.informix.query;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.informix.util.IfxDBObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.BSONObject;

/**
 * Generic Query processor that will be extended by document equivalent and
 * relational query processors. Common helper methods for both query processors
 * will be included in this abstract class.
 */
abstract public class AbstractQueryProcessor {

  // Top-level fields that mark the object as a query command whose
  // criteria are held in a "query" field
  public static final List<String> QUERY_COMMAND_FIELDS = new ArrayList<String>(
      Arrays.asList("orderby", "fields", "hint"));

  // Query Operator lists
  public static final List<String> GEOSPATIAL_OPERATORS = new ArrayList<String>(
      Arrays
          .asList("$geoWithin", "$geoIntersects", "$near", "$nearSphere"));
  public static final List<String> LOGICAL_OPERATORS = new ArrayList<String>(
      Arrays.asList("$or", "$and", "$nor", "$not", "$all", "$query"));
  public static final List<String> SIMPLE_BINARY_OPERATORS = new ArrayList<String>(
      Arrays.asList("$gt", "$gte", "$lt", "$lte", "$in", "$nin", "$exists",
          "$ne", "$mod", "$type"));
  public static final List<String> EVALUATION_OPERATORS = new ArrayList<String>(
      Arrays.asList("$regex", "$text", "$ifxtext", "$options"));
  public static final List<String> ARRAY_OPERATORS = new ArrayList<String>(
      Arrays.asList("$elemMatch", "$size"));
  public static final List<String> INFORMIX_OPERATORS = new ArrayList<String>(
      Arrays.asList("$like"));

  // This is the collection associated with this query-processor.
  // It is needed by the some subclasses
  protected final DBCollection collection;

  // This array is populated with the values of various
  // query arguments when we are creating a parameterized
  // query
  protected final List<Object> parameterArguments = new ArrayList<Object>();

  // This field specifies whether or not we are building a parameterized
  // SQL string. A parameterized SQL string has the extra field
  // parameterArguments that holds the values that are used in the SQL arguments
  // which take the place of the ? in the string.
  //
  // When the field is false, information about arguments is directly embedded
  // in the SQL string. When the field is true, the arguments are NOT embedded
  // in the SQL string and the values are instead inserted into an extra field
  // called parameterArguments.
  protected final boolean parameterizeArguments;

  // The table alias is a string that will be prepended to every field that is
  // processed in the queries from the DBObject
  // For instance, ln would become id.ln and fn would become id.fn.
  protected String tableAlias = null;

  // The set of variables below specify parameters about the database that
  // the query will be sent to. These fields are set to Informix values
  // and can be changed by sub-classes

  // Specifies whether Limit is supported at all by
  // the database we're connected to.
  protected boolean limitSupported = true;

  // Specifies whether we have to send the limit as
  // a prepared statement parameter instead of as an undecorated integer.
  protected boolean limitSupportsParameter = false;

  // Specifies the keyword used for the limit keyword.
  protected String limitKeyword = "LIMIT";

  // Specifies whether or not we should always have the limit at the beginning
  // of the list of projections, just after SELECT. Setting it false puts the
  // limit at the end of the statement.
  protected boolean limitInProjection = true;

  // Specifies whether or not the database has as skip keyword to indicate
  // that the first several records queried should be ignored.
  protected boolean offsetSupported = true;

  // Specifies whether we have to send the offset as
  // a prepared statement parameter instead of as an undecorated integer.
  protected boolean offsetSupportsParameter = true;

  // Specifies the keyword used for the offset keyword.
  protected String offsetKeyword = "SKIP";

  // Specifies whether or not we should always have the offset at the beginning
  // of the list of projections, just after SELECT. Setting it false puts the
  // offset at the end of the statement.
  protected boolean offsetInProjection = true;

  /**
   * Creates an AbstractQueryProcessor. This is called by subclasses.
   * By default, these subclasses will parameterize their arguments
   * 
   * @param collection
   */
  public AbstractQueryProcessor(DBCollection collection) {
    this.collection = collection;
    // Parameterized by default: values go to parameterArguments as '?' placeholders instead of
    // being written into the SQL.
    this.parameterizeArguments = true;
  }

  /**
   * Creates an AbstractQueryProcessor. This is called by subclasses.
   * 
   * @param collection
   * @param parameterizeArguments
   */
  public AbstractQueryProcessor(DBCollection collection,
      boolean parameterizeArguments) {
    this.collection = collection;
    this.parameterizeArguments = parameterizeArguments;
  }

  public abstract List<Object> getDistinctList(List<DBObject> lDBO,
      String distinctKey);

  public abstract String processField(String key, Object value);

  public abstract String processProjection(DBObject projection);

  protected abstract String processShardedGeoNearProjection(DBObject o);

  public abstract String serializeData(String key, Object value);

  protected abstract String processElemMatch(String key, DBObject value,
      StringBuilder sql);

  protected abstract String processExists(String key, StringBuilder sql);

  protected abstract String processGeospatial(String key, StringBuilder sql,
      String operator, Object value);

  protected abstract String processHint(Object hintObject, String tableName);

  protected abstract String processIfxText(String key, StringBuilder sql,
      Object value);

  protected abstract String processLike(String key, StringBuilder sql,
      Object value, boolean caseInsensitive);

  protected abstract String processMod(String key, StringBuilder sql,
      List<Object> theList);

  protected abstract String processNotEqual(String key, StringBuilder sql,
      Object value);

  protected abstract String processSize(String key, StringBuilder sql,
      Object value);

  protected abstract String processText(String key, StringBuilder sql,
      Object value);

  protected abstract String processType(String key, StringBuilder sql,
      Object value);

  protected abstract String processMetaTextScoreOrderBy(String key);

  public String getTableAlias() {
    return tableAlias;
  }

  public void setTableAlias(String alias) {
    this.tableAlias = alias;
  }

  /**
   * Converts a DBObject into a SQL query for Informix that returns the full
   * documents, without projection, limit or skip.
   * 
   * @param tableName
   *          name of the Informix table to select from.
   * @param o
   *          query to convert into SQL
   * @param options
   *          session options of the query
   * @return a SQL statement to pass into Informix.
   */
  public String convertDBObjectToSQLQuery(String tableName, DBObject o,
      BaseOptions options) {
    return convertDBObjectToSQLQuery(tableName, o, null, 0, 0, options);
  }

  /**
   * Converts a DBObject into a SQL query for Informix. The SQL returned shall
   * return the full document for a given document, unless the projection
   * <code>DBObject</code> is non-<code>null</code>. When it is non-
   * <code>null</code> a partial document is returned.
   * 
   * @param tableName
   *          name of the Informix table to select from.
   * @param o
   *          query to convert into SQL
   * @param projection
   *        the <code>DBObject</code> that indicates the set of projections to return
   * @param limit
   *        Specifies the max number of documents that should be returned by a query.
   *        if limit is zero, then there is no max.
   * @param skipCount
   *        Specifies the number of documents to skip from the beginning of the list
   *        of documents to return.
   * @param options
   *        session options of the query
   * @return a SQL statement to pass into Informix.
   */
  public String convertDBObjectToSQLQuery(String tableName, DBObject o,
      DBObject projection, int limit, int skipCount, SessionOptions options) {
    StringBuilder sql = new StringBuilder();
    // Works on a copy rebuilt from the serialized bytes, so that processOrderBy can remove the
    // order-by field below without changing the caller's object. The hint is still read from the
    // original o.
    DBObject queryCopy = new IfxDBObject(IfxDBObject.ensureIfxDBObject(o)
        .getBytes(), null, true);
    // The order matters. When the object has no $query or query wrapper, query is queryCopy
    // itself. processOrderBy then removes the order-by field from that same object before the
    // WHERE clause is built, so the sort spec never reaches processObject.
    DBObject query = getQuery(queryCopy);
    String orderBy = processOrderBy(queryCopy);

    // A sharded query is built differently when it sorts or uses $near.
    boolean isShardedQuery = options != null && options.isShardingEnabled();
    // The $near check looks only one level into the query, so the geo-near form is chosen only for
    // a top-level field holding $near or $nearSphere.
    boolean isShardedGeoNearQuery = (isShardedQuery)
        && (containsGeoNearOperator(query));
    boolean isShardedOrderByQuery = (isShardedQuery) && (orderBy.length() > 0);

    // We use the derived table query whenever
    // sharding is enabled and the query either has an ORDER BY
    // or uses $near (which is a sorting operator).
    boolean useDerivedTableQuery = isShardedGeoNearQuery
        || isShardedOrderByQuery;

    sql.append("SELECT");

    // Describe hint for projections.
    if (!useDerivedTableQuery) {
      // Without a derived table the hint sits in the outer SELECT. With one, the hint moves to the
      // inner SELECT, which is the one that reads tableName.
      if (o.containsField("$hint")) {
        sql.append(this.processHint(o.get("$hint"), tableName));
      }
    }

    // Get limit and skip for the query
    if (skipCount < 0) {
      skipCount = 0;
    }
    // Put the OFFSET keyword in the projection if necessary. Usually
    // depends on the database that we're using.
    if (offsetInProjection) {
      this.appendOffset(skipCount, sql);
    }
    // Put the LIMIT keyword in the projection if necessary. Usually
    // depends on the database that we're using.
    if (limitInProjection) {
      this.appendLimit(limit, sql);
    }

    // Start query for derived tables.
    if (useDerivedTableQuery) {
      // Derived-table form: "SELECT [skip] [limit] * FROM ( SELECT [hint] projection FROM t WHERE
      // ... ) ORDER BY ...". Skip and limit therefore apply to the outer, sorted result.
      sql.append(" * FROM (  SELECT ");
      if (o.containsField("$hint")) {
        sql.append(this.processHint(o.get("$hint"), tableName));
      }
    }

    // Process the projection part of the statement.
    sql.append(this.processProjection(projection));

    // Add geo near calculation to projection.
    if (isShardedGeoNearQuery) {
      sql.append(this.processShardedGeoNearProjection(query));
    }

    // Add FROM tableName.
    sql.append(" FROM " + tableName);

    // Add WHERE clause in query
    sql.append(this.convertDBObjectToWhereClause(query));

    // Add derived table query end
    if (useDerivedTableQuery) {
      // Close derived table query.
      sql.append(") ");
      // Add GeoNear sort.
      if (isShardedGeoNearQuery) {
        // $near results are ordered by distance as the last sort key, after any user ORDER BY. For
        // example, " ORDER BY a ASC" becomes " ORDER BY a ASC, st_distance asc". The outer query
        // can only see st_distance if the inner projection produces that column.
        if (orderBy.length() > 0) {
          orderBy += ", ";
        } else {
          orderBy = " ORDER BY ";
        }
        orderBy += "st_distance asc";
      }
    }

    // Add order by
    sql.append(orderBy);

    // Put OFFSET at the end if it is not in the projection. This happens
    // depending on the database we're using.
    if (!offsetInProjection) {
      this.appendOffset(skipCount, sql);
    }

    // Put LIMIT at the end if it is not in the projection. This happens
    // depending on the database we're using.
    if (!limitInProjection) {
      this.appendLimit(limit, sql);
    }

    // Return the SQL statement to the caller
    return sql.toString();
  }

  /**
   * Appends to the argument StringBuilder an offset SQL expression, if one
   * is needed. If we don't use an Offset, then the StringBuilder is
   * not modified.
   *
   * @param skipCount
   *        how many records to skip from the list of returned records
   * @param sql
   *        the StringBuilder to append the offset expression to, if the
   *        offset expression is necessary
   */
  private void appendOffset(int skipCount, StringBuilder sql) {

    // Only use the OFFSET keyword if
    // the database supports offset.
    if (offsetSupported) {

      // When parameterizing, the offset value becomes a '?' placeholder and
      // its value is added to the parameter arguments; otherwise it is
      // embedded directly, and only when there is something to skip.
      if (parameterizeArguments && offsetSupportsParameter) {
        // Placeholders and parameterArguments must stay in step: each '?' written to the SQL is
        // matched by one value added here, in the same order. With parameters on, "SKIP ?" is
        // written even when skipCount is 0.
        sql.append(" " + this.offsetKeyword + " ?");
        parameterArguments.add(skipCount);
      } else {
        if (skipCount > 0) {
          sql.append(" " + this.offsetKeyword + " " + skipCount);
        }
      }

    }

  }

  /**
   * Appends to the argument StringBuilder a limit SQL expression, if one
   * is needed. If we don't use an Limit, then the StringBuilder is
   * not modified.
   *
   * @param limit
   *        how many records to return from the query
   * @param sql
   *        the StringBuilder to append the limit expression to, if the
   *        limit expression is necessary
   */
  private void appendLimit(int limit, StringBuilder sql) {
    // Only use the LIMIT keyword if
    // the database supports limit.
    if (limitSupported) {

      // When parameterizing, the limit value becomes a '?' placeholder and
      // its value is added to the parameter arguments; otherwise it is
      // embedded directly.
      if (parameterizeArguments && limitSupportsParameter && limit != 0) {
        // Only a nonzero limit is sent as a parameter, because limit 0 means "no maximum".
        sql.append(" " + this.limitKeyword + " ?");
        parameterArguments.add(limit);
      } else {
        if (limit != 0) {
          // A negative limit is written as its absolute value; for example, -5 gives "LIMIT 5".
          sql.append(" " + this.limitKeyword + " " + Math.abs(limit));
        }
      }

    }

  }

  /**
   * Examine object to determine what it is querying, whether a field is
   * returned, hint, or orderby and abstracts the query portion to send to the
   * process query method.
   * 
   * @param object
   *          DBObject to be broken into a query
   * @return DBObject that represents the query portions of the object
   */
  public static DBObject getQuery(DBObject object) {
    // $query takes precedence. Otherwise a plain "query" field is unwrapped only when the object
    // also has a $-key or orderby/fields/hint. For example, {query:{a:1}, orderby:{a:1}} gives
    // {a:1}, while {query:{a:1}} alone is treated as criteria on a field named "query".
    if (object.containsField("$query")) {
      return (DBObject) DBObject.class.cast(object.get("$query"));
    } else {
      boolean hasCommand = false;
      boolean hasQueryField = false;
      Map<String, Object> map = object.toMap();
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        if (entry.getKey().startsWith("$")) {
          hasCommand = true;
        } else {
          if (QUERY_COMMAND_FIELDS.contains(entry.getKey())) {
            // If this is a query command, then we are going to look for the
            // query field underneath.
            hasCommand = true;
          } else {
            if (entry.getKey().equals("query")) {
              // A field in this document is "query". That is a field to be
              // processed likely in the where clause. This will possibly be a
              // query field.
              hasQueryField = true;
            }
          }
        }
      }
      if (hasQueryField && hasCommand) {
        return (DBObject) DBObject.class.cast(object.get("query"));
      } else {
        return object;
      }
    }
  }

  /**
   * @return List of Parameter Arguments for SQL PreparedStatement.
   * 
   */
  public List<Object> getParameterArguments() {
    return this.parameterArguments;
  }

  /**
   * Processes an object that either represents the where clause or join clause
   * of a query.
   * 
   * @param object
   *          object to be processed.
   * @return string of SQL
   */
  public String processObject(BSONObject object) {
    return this.processObject(object, null);
  }

  /**
   * Processes an object that either represents the where clause or join clause
   * of a query.
   * 
   * @param object
   *          object to be processed.
   * @return string of SQL
   */
  protected String processObject(BSONObject object, String parentKey) {
    StringBuilder sql = new StringBuilder();
    // Only the top-level object is split into a pipeline, so that each $elemMatch is processed
    // separately from the remaining conditions.
    if ((parentKey == null) && containsOperator(object, "$elemMatch")) {
      this.processObjectAsPipeline(object, parentKey, sql);
    } else {
      this.processObject(object, parentKey, sql);
    }
    return sql.toString();
  }

  private void processObjectAsPipeline(BSONObject object, String parentKey,
      StringBuilder sql) {
    List<BSONObject> queryPipeline = convertToQueryPipeline(object);
    for (BSONObject queryObject : queryPipeline) {
      this.processObject(queryObject, parentKey, sql);
    }
  }

  private void processObject(BSONObject object, String parentKey,
      StringBuilder sql) {
    Map<String, Object> m = object.toMap();

    // Are we processing an empty object?
    //
    // In the strange case of processing an empty object, return the where
    // clause "1 = 1", that is, true.
    if (m.size() == 0) {
      // An empty object yields an always-true condition, so callers can still AND it or wrap it in
      // parentheses.
      sql.append("1 = 1");
      return;
    }

    Iterator<Map.Entry<String, Object>> i = m.entrySet().iterator();

    // Add open parenthesis
    if (m.size() > 1) {
      sql.append("( ");
    }

    // Process the attributes inside of the Object.
    // For this where clause or join clause that we're generating,
    // all of the key-value pairs in the JSON object will be processed
    // and ANDed together.
    while (i.hasNext()) {
      Map.Entry<String, Object> e = i.next();
      String key = e.getKey();
      Object value = e.getValue();

      // A Pattern value on a field is processed as a regex match.
      if (value instanceof Pattern && !key.equals("$regex")) {
        this.processRegex(key, sql, value, false);
      } else if (LOGICAL_OPERATORS.contains(key)) {
        sql.append(this.processLogicalOperator(key, e.getValue(), parentKey));

        // All other inner operators
      } else if (key.startsWith("$")) {
        if (ARRAY_OPERATORS.contains(key)) {

          if (key.equals("$elemMatch")) {
            if (value instanceof DBObject) {
              this.processElemMatch(parentKey, (DBObject) value, sql);
            } else {
              // $elemMatch and $size apply to the enclosing field, so parentKey is the column and
              // the key is the operator.
              throw new NosqlException("$elemMatch needs an object");
            }
          } else if (key.equals("$size")) {
            this.processSize(parentKey, sql, value);
          } else {
            throw new NosqlException(MessageFormat.format(
                "invalid operator: {0}", key));
          }

          // Geospatial Operators
        } else if (GEOSPATIAL_OPERATORS.contains(key)) {
          this.processGeospatial(parentKey, sql, key, value);

          // Evaluation Operators
        } else if (EVALUATION_OPERATORS.contains(key)) {

          if (key.equals("$regex")) {
            boolean caseInsenstive = false;
            // $options is read from the same object as $regex, so both must be siblings. Any "i"
            // in it means case-insensitive.
            if (object.containsField("$options")) {
              caseInsenstive = object.get("$options").toString().contains("i");
            }
            this.processRegex(parentKey, sql, value, caseInsenstive);

          } else if (key.equals("$options")) {
            // This will have been accounted for in the the $regex key.
            // Just keep the where clause valid.
            sql.append("1 = 1");
          } else if (key.equals("$text")) {
            this.processText(parentKey, sql, value);

          } else if (key.equals("$ifxtext")) {
            this.processIfxText(parentKey, sql, value);
            
          } else {
            throw new NosqlException(MessageFormat.format(
                "invalid operator: {0}", key));
          }

          // Informix Operators
        } else if (INFORMIX_OPERATORS.contains(key)) {

          if (key.equals("$like")) {
            this.processLike(parentKey, sql, value, false);
          } else {
            throw new NosqlException(MessageFormat.format(
                "invalid operator: {0}", key));
          }

          // Simple Operators
        } else if (SIMPLE_BINARY_OPERATORS.contains(key)) {

          if (key.equals("$mod")) {
            // $mod expects a list, for example [divisor, remainder]; any other type is rejected
            // with its class name.
            if (value instanceof List<?>) {
              @SuppressWarnings("unchecked")
              List<Object> theList = (List<Object>) List.class.cast(value);
              this.processMod(parentKey, sql, theList);
            } else {
              String classname;
              if (value == null) {
                classname = null;
              } else {
                classname = value.getClass().getCanonicalName();
              }
              throw new NosqlException(MessageFormat.format(
                  "Invalid object in $mod command: {0}", classname));
            }
          } else if (key.equals("$type")) {
            this.processType(parentKey, sql, value);
          } else if (key.equals("$exists")) {
            // Any $exists value that is not a true value turns into NOT exists.
            if (!MongoValueUtils.isMongoTrueValue(value)) {
              sql.append("NOT ");
            }
            this.processExists(parentKey, sql);
          }

          // This is a separate chain from the one above. For $mod, $type and $exists none of these
          // keys match, so nothing more is appended.
          if (key.equals("$ne")) {
            this.processNotEqual(parentKey, sql, value);
          } else if (key.equals("$lt")) {
            sql.append(this.processField(parentKey, value));
            sql.append(" < ");
            sql.append(this.serializeData(parentKey, value));
          } else if (key.equals("$lte")) {
            sql.append(this.processField(parentKey, value));
            sql.append(" <= ");
            sql.append(this.serializeData(parentKey, value));
          } else if (key.equals("$gt")) {
            sql.append(this.processField(parentKey, value));
            sql.append(" > ");
            sql.append(this.serializeData(parentKey, value));
          } else if (key.equals("$gte")) {
            sql.append(this.processField(parentKey, value));
            sql.append(" >= ");
            sql.append(this.serializeData(parentKey, value));
          } else if (key.equals("$in") || key.equals("$nin")) {
            if (value instanceof List<?>) {
              @SuppressWarnings("unchecked")
              List<Object> theList = (List<Object>) List.class.cast(value);

              // Since we can only process specific lists, see if all of the
              // objects
              // in the list are the same type.
              if (theList.size() > 0) {
                String listType = theList.get(0).getClass().getCanonicalName();
                for (int idx = 1; idx < theList.size(); ++idx) {
                  if (!listType.equals(theList.get(idx).getClass()
                      .getCanonicalName())) {
                    listType = null;
                    break;
                  }
                }

                if (listType == null) {
                  sql.append(this.processField(parentKey, value));
                } else {
                  sql.append(this.processField(parentKey, theList.get(0)));
                }
              } else {
                sql.append(this.processField(parentKey, value));
              }

              if (key.equals("$nin")) {
                sql.append(" NOT");
              }
              sql.append(" IN ( ");

              // An empty list still needs a value inside the IN ( ... )
              if (theList.size() == 0) {
                if (this instanceof IfxRelationalQueryProcessor) {
                  sql.append(this.serializeData(null, null));
                } else {
                  sql.append(this.serializeData(null, new BasicDBObject()));
                }
              }

              // Add all of the arguments
              else {
                for (Iterator<Object> isIterator = theList.iterator(); isIterator
                    .hasNext();) {
                  Object o = isIterator.next();
                  // Nested documents cannot be serialized as IN members and are rejected.
                  if (o instanceof DBObject) {
                    throw new NosqlException(
                        "Cannot process DB objects inside of an Array for $in command");
                  }
                  sql.append(this.serializeData(parentKey, o));
                  if (isIterator.hasNext()) {
                    sql.append(", ");
                  }
                }
              }
              sql.append(" )");
            } else {
              String classname;
              if (value == null) {
                classname = null;
              } else {
                classname = value.getClass().getCanonicalName();
              }
              throw new NosqlException(MessageFormat.format(
                  "Invalid object in $in command: {0}", classname));
            }

          }

        } else {
          throw new NosqlException(MessageFormat.format(
              "invalid operator: {0}", key));
        }
      }
      // Subobjects that are not operators
      else if (e.getValue() instanceof BSONObject
          && containsOperators((BSONObject) e.getValue())) {
        // Only process the subObject and not the array
        this.processObject((BSONObject) BSONObject.class.cast(e.getValue()),
            parentKey == null ? key : parentKey + '.' + key, sql);
      } else {
        // Ordinary objects that are not operated on.
        sql.append(this.processField(parentKey == null ? key : parentKey + '.'
            + key, e.getValue()));
        // A null value in the relational processor becomes "IS NULL". Otherwise it matches either
        // an equality with null or a missing field.
        if (e.getValue() == null) {
          // Add NULL if we have a relational database.
          if (this instanceof IfxRelationalQueryProcessor) {
            sql.append(" IS NULL ");
          } else {
            sql.append(" = " + this.serializeData(key, e.getValue()));
            sql.append(" OR NOT ");
            this.processExists(key, sql);
          }
        } else {
          sql.append(" = " + this.serializeData(key, e.getValue()));
        }
      }

      // Add AND between elements
      if (i.hasNext()) {
        // Closes the current term and opens the next; together with the outer parentheses this
        // gives "( A ) AND ( B )".
        sql.append(" ) AND ( ");
      }
    }

    // Add close parenthesis
    if (m.size() > 1) {
      sql.append(" )");
    }
  }

  @SuppressWarnings("unchecked")
  private List<BSONObject> convertToQueryPipeline(BSONObject obj) {
    if (obj == null) {
      return null;
    }
    List<BSONObject> queryPipeline = new ArrayList<BSONObject>();
    // Store base object.
    DBObject baseQuery = new BasicDBObject();
    for (Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>) obj.toMap().entrySet()) {
      if (e.getValue() instanceof BasicDBObject) {
        // The base query cannot contain $elemMatch inner
        // objects, so check for $elemMatch inner objects to
        // split query into pipeline
        DBObject queryObject = new BasicDBObject();

        for (Map.Entry<String, Object> e2 : (Set<Map.Entry<String, Object>>) ((BasicDBObject) e.getValue())
            .toMap().entrySet()) {
          if (e2.getKey().equals("$elemMatch")) {
            // Have $elemMatch so add new DBObject to pipeline.
            DBObject elemMatchObject = new BasicDBObject(e.getKey(),
                new BasicDBObject(e2.getKey(), e2.getValue()));
            queryPipeline.add(elemMatchObject);
          } else {
            queryObject.put(e2.getKey(), e2.getValue());
          }
        }

        // If queryObject holds any other condition, add it
        // to base query.
        if (queryObject.toMap().size() > 0) {
          baseQuery.put(e.getKey(), queryObject);
        }

      } else {
        baseQuery.put(e.getKey(), e.getValue());
      }
    }

    // The base query always goes first. It is left out only when it is empty and at least one
    // $elemMatch was split off.
    if ((queryPipeline.size() == 0) || (baseQuery.toMap().size() > 0)) {
      // The base query has some items in it that are not elemMatches
      // so put the base query in the pipeline.
      queryPipeline.add(0, baseQuery);
    }

    return queryPipeline;
  }

  @SuppressWarnings("unchecked")
  private boolean containsOperator(BSONObject object, String operator) {
    // Inspects only values that are BasicDBObject, one level down; deeper nesting is not searched.
    if (object == null) {
      return false;
    }
    for (Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>) object.toMap().entrySet()) {
      if (e.getValue() instanceof BasicDBObject) {
        BasicDBObject subObject = (BasicDBObject) e.getValue();
        for (Map.Entry<String, Object> e2 : (Set<Map.Entry<String, Object>>) subObject.toMap().entrySet()) {
          if (e2.getKey().equals(operator)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Creates a where clause based on a DBObject representing the selection
   * criteria of the query.
   * 
   * @param dbo
   *          - bson object representing criteria
   * @return generated string
   */
  public String convertDBObjectToWhereClause(DBObject dbo) {
    if (dbo == null) {
      // A null criteria object gives no WHERE clause; an empty one also gives none.
      return "";
    }
    StringBuilder sql = new StringBuilder();
    if (!dbo.toMap().isEmpty()) {
      sql.append(" WHERE ");
      sql.append(this.processObject(dbo));
    }
    return sql.toString();
  }

  public String convertDBObjectToOnClause(DBObject dbo) {
    if (dbo == null) {
      return "";
    }
    StringBuilder sql = new StringBuilder();

    // An ON clause accepts the same wrapped forms as a query; $query or query is unwrapped first.
    dbo = getQuery(dbo);
    if (!dbo.toMap().isEmpty()) {
      sql.append(" ON ");
      sql.append(this.processObject(dbo));
    }
    return sql.toString();
  }

  /**
   * Process a logical operator.
   * 
   * @param key
   *          operator key
   * @param object
   *          value of parameter
   * @param parentKey
   *          base key of these expressions
   * @return string of SQL
   */
  protected String processLogicalOperator(String key, Object object,
      String parentKey) {
    StringBuilder sql = new StringBuilder();
    if (key.equals("$or") || key.equals("$and")) {
      // "$or" becomes "OR" and "$and" becomes "AND". For example, [{a:1},{b:2}] gives "( A ) OR (
      // B )". An empty list or a non-list is rejected.
      String operand = key.substring(1);
      if ((object instanceof List<?>) && ((List<?>) object).size() > 0) {
        // List of all arguments to 'OR' or 'AND'
        sql.append("( ");
        @SuppressWarnings("unchecked")
        List<Object> theList = (List<Object>) List.class.cast(object);
        for (Iterator<Object> orIterator = theList.iterator(); orIterator
            .hasNext();) {
          Object o = orIterator.next();
          if (o instanceof DBObject) {
            sql.append(this.processObject((BSONObject) DBObject.class.cast(o),
                parentKey));
            if (orIterator.hasNext()) {
              sql.append(" ) " + operand.toUpperCase() + " ( ");
            } else {
              sql.append(" )");
            }
          } else {
            throw new NosqlException(MessageFormat.format(
                "Invalid type in $or/$and Array: {0}",
                o.getClass().getCanonicalName()));
          }
        }
      } else {
        throw new NosqlException("$and/$or/$nor must be a nonempty array");
      }
    } else if (key.equals("$not")) {
      // $not needs a document, which is negated as a whole: "NOT ( ... )".
      if (object instanceof DBObject) {
        sql.append("NOT ( ");
        sql.append(this.processObject((BSONObject) DBObject.class.cast(object),
            parentKey));
        sql.append(" ) ");
      } else {
        throw new NosqlException(MessageFormat.format(
            "Invalid object in $not command: {0}", object.getClass()
                .getCanonicalName()));
      }
    } else if (key.equals("$nor")) {
      if ((object instanceof List<?>) && ((List<?>) object).size() > 0) {
        // This is an $or whose result is negated.
        sql.append("NOT (( ");
        @SuppressWarnings("unchecked")
        List<Object> theList = (List<Object>) List.class.cast(object);
        for (Iterator<Object> orIterator = theList.iterator(); orIterator
            .hasNext();) {
          Object o = orIterator.next();
          if (o instanceof DBObject) {
            sql.append(this.processObject((BSONObject) DBObject.class.cast(o),
                parentKey));
            if (orIterator.hasNext()) {
              sql.append(" ) OR ( ");
            } else {
              sql.append(" )");
            }
          } else {
            throw new NosqlException(MessageFormat.format(
                "Invalid type in $or/$and Array: {0}",
                o.getClass().getCanonicalName()));
          }
        }
        sql.append(')');
      } else {
        throw new NosqlException("$and/$or/$nor must be a nonempty array");
      }
    } else if (key.equals("$query")) {
      // getQuery normally extracts this field before we get here; if a
      // nested $query still shows up, process the internal document.
      sql.append(this.processObject((BSONObject) DBObject.class.cast(object),
          parentKey));
    }
    return sql.toString();
  }

  protected String processRegex(String parentKey, StringBuilder sql,
      Object value, boolean caseInsensitive) {
    if (value instanceof Pattern) {
      Pattern pattern = (Pattern) Pattern.class.cast(value);
      // Any flag set on the Pattern overrides the caseInsensitive argument, including $options.
      // The value 2 is Pattern.CASE_INSENSITIVE. A pattern with only other flags becomes
      // case-sensitive.
      if (pattern.flags() > 0) {
        caseInsensitive = (pattern.flags() & 2) > 0;
      }
      this.processLike(parentKey, sql,
          this.convertRegexPatternToLike(pattern.toString()), caseInsensitive);
    } else if (value instanceof String) {
      this.processLike(parentKey, sql,
          this.convertRegexPatternToLike(value.toString()), caseInsensitive);
    } else {
      String classname;
      if (value == null) {
        classname = null;
      } else {
        classname = value.getClass().getCanonicalName();
      }
      throw new NosqlException(MessageFormat.format(
          "Invalid object in $regex command: {0}", classname));
    }

    return sql.toString();
  }

  protected static List<Character> REGEX_SPECIAL_CHARACTERS = new ArrayList<Character>(
      Arrays.asList('.', '+', '*', '?', '[', ']', '^', '$', '(', ')', '{', '}',
          '<', '>', '|'));

  /**
   * Converts a regex string into a SQL LIKE pattern. Regular expressions
   * that cannot be expressed as a LIKE pattern are rejected.
   * 
   * @param pattern
   * @return the LIKE pattern
   */
  protected String convertRegexPatternToLike(String pattern) {

    // This is the pattern that we will
    // return to do the query.
    StringBuilder patternSB = new StringBuilder(pattern);

    // Scan through every character of the
    // regular expression that the user specified.
    for (int i = 0; i < patternSB.length(); ++i) {

      char c = patternSB.charAt(i);

      // '.*', #<this is length 2> becomes '%'
      if (c == '.' && (i + 1 < patternSB.length())
          && (patternSB.charAt(i + 1) == '*')) {
        // ".*" shrinks to "%", which moves the rest of the pattern left by one. The next pass
        // resumes at the character right after the "%".
        patternSB.replace(i, i + 2, "%");

        // Any other unescaped special character cannot be converted.
      } else if (REGEX_SPECIAL_CHARACTERS.contains(c)) {
        // Unconverted special characters include anchors, so "^a" is rejected, not anchored.
        throw new NosqlException(MessageFormat.format(
            "The regular expression /{0}/ is not supported.",
            pattern.toString()));

        // LIKE wildcards in the regex are literal characters, so they are escaped.
      } else if (c == '_' || c == '%') {
        patternSB.insert(i++, '\\');

        // An escaped special character is kept as the literal character.
      } else if (c == '\\') { // \*
        // '\*' ignore '\'
        if ((i + 1 < patternSB.length())
            && REGEX_SPECIAL_CHARACTERS.contains(patternSB.charAt(i + 1))) {
          // Dropping the backslash leaves the escaped character at index i. The loop increment
          // then steps over it, so it is kept as a literal and not rejected. For example, "ab\.c"
          // gives "%ab.c%".
          patternSB.deleteCharAt(i);
        } else {
          // A backslash before an ordinary character (such as \d), or at the end of the pattern,
          // has no LIKE equivalent.
          throw new NosqlException(MessageFormat.format(
              "The regular expression /{0}/ is not supported.",
              pattern.toString()));
        }
      }

    }

    // Wrap the pattern in '%' so that it matches substrings.
    patternSB.insert(0, "%");
    patternSB.append("%");
    return patternSB.toString();

  }

  /**
   * Examine the object to process the order by section.
   * 
   * @param dbo
   *          object to search through.
   * @return string representation
   */
  protected String processOrderBy(DBObject dbo) {
    Map<String, Object> m = dbo.toMap();
    Iterator<Map.Entry<String, Object>> i = m.entrySet().iterator();
    DBObject orderBy = null;
    // Stops at the first "$orderby" or "orderby" key in map order and removes that field from dbo.
    // A later order-by key of the other spelling is left in place.
    while (i.hasNext()) {
      Map.Entry<String, Object> entry = i.next();
      if (entry.getKey().equals("$orderby")) {
        orderBy = (DBObject) DBObject.class.cast(entry.getValue());
        dbo.removeField("$orderby");
        break;
      } else {
        if (entry.getKey().equals("orderby")) {
          orderBy = (DBObject) DBObject.class.cast(entry.getValue());
          dbo.removeField("orderby");
          break;
        }
      }
    }
    return this.convertDBObjectToOrderByClause(orderBy);
  }

  /**
   * Convert the DBObject to string order clause.
   * 
   * @param orderBy
   *          object to be translated.
   * @return the ORDER BY clause, or an empty string if there is none
   */
  public String convertDBObjectToOrderByClause(DBObject orderBy) {
    // A null order-by gives an empty string, so callers can append the result unconditionally.
    if (orderBy == null) {
      return "";
    }
    StringBuilder sql = new StringBuilder(" ORDER BY ");
    Map<String, Object> m = orderBy.toMap();
    Iterator<Map.Entry<String, Object>> i = m.entrySet().iterator();
    boolean hasOrderBy = false;
    while (i.hasNext()) {
      hasOrderBy = true;
      Map.Entry<String, Object> entry = i.next();
      // A {$meta:"textScore"} entry is delegated to the subclass. Any other $meta value is
      // rejected.
      if (entry.getValue() instanceof DBObject
          && ((DBObject) entry.getValue()).get("$meta") != null) {
        Object meta = ((DBObject) entry.getValue()).get("$meta");
        if (meta.toString().equals("textScore")) {
          sql.append(processMetaTextScoreOrderBy(entry.getKey()));
        } else {
          throw new NosqlException(MessageFormat.format(
              "Unsupported projection $meta expression: {0}", meta));
        }
      } else {
        sql.append(this.processField(entry.getKey(), entry.getValue()));
        sql.append(' ');
        // Values that MongoValueUtils.isMongoTrueValue accepts (such as 1) sort ascending; all
        // others (such as -1) sort descending.
        if (MongoValueUtils.isMongoTrueValue(entry.getValue())) {
          sql.append("ASC");
        } else {
          sql.append("DESC");
        }
      }
      if (i.hasNext()) {
        sql.append(" , ");
      }
    }
    // An empty order-by object yields no clause rather than a bare " ORDER BY ".
    if (!hasOrderBy) {
      return "";
    }
    return sql.toString();
  }

  @SuppressWarnings("unchecked")
  private boolean containsOperators(BSONObject object) {
    if (object == null) {
      return false;
    }
    for (String key : (Set<String>) object.toMap().keySet()) {
      // Looks only at top-level keys; an empty key is skipped.
      if ((key.length() > 0) && (key.charAt(0) == '$')) {
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  private boolean containsGeoNearOperator(BSONObject object) {
    if (object == null) {
      return false;
    }
    if (object.toMap() == null) {
      return false;
    }
    // Checks one level down only, for example {loc:{$near:...}}. A $near nested deeper, or inside
    // $and/$or, is not detected.
    for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) object.toMap().entrySet()) {
      if (entry.getValue() instanceof BSONObject) {
        for (Map.Entry<String, Object> entry2 : (Set<Map.Entry<String, Object>>) ((BSONObject) entry.getValue())
            .toMap().entrySet()) {
          if ((entry2.getKey().equals("$near"))
              || (entry2.getKey().equals("$nearSphere"))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  protected DBObject getProjectionMeta(DBObject projection) {
    if (projection == null) {
      return null;
    }
    Map<String, Object> map = projection.toMap();
    if (map == null) {
      return null;
    }
    DBObject meta = new BasicDBObject();
    boolean includesMeta = false;
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      // Every document-valued projection entry must be {$meta:"textScore"}. Any other
      // sub-document, including one with no $meta, is rejected. Returns null when there is no such
      // entry.
      if (entry.getValue() instanceof DBObject) {
        Object metaObject = ((DBObject) entry.getValue()).get("$meta");
        if (metaObject != null && metaObject.toString().equals("textScore")) {
          meta.put(entry.getKey(), entry.getValue());
          includesMeta = true;
        } else {
          throw new NosqlException(MessageFormat.format(
              "Unsupported $meta expression in projection: {0}", metaObject));
        }
      }
    }
    if (includesMeta) {
      return meta;
    }
    return null;
  }

  protected Map.Entry<String, Object> getProjectionMetaTextScore(
      DBObject projection) {
    if (projection == null) {
      return null;
    }
    Map<String, Object> map = projection.toMap();
    if (map == null) {
      return null;
    }
    // Returns the first textScore entry in map order. Unlike getProjectionMeta, other
    // sub-documents are ignored here rather than rejected.
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      if (entry.getValue() instanceof DBObject
          && ((DBObject) entry.getValue()).get("$meta") != null
          && ((DBObject) entry.getValue()).get("$meta").toString().equals(
              "textScore")) {
        return entry;
      }
    }
    return null;
  }

  protected DBObject getInclusionExclusionProjection(DBObject projection) {
    if (projection == null) {
      return null;
    }
    // Copied from the serialized bytes so that removing the $meta entries leaves the caller's
    // projection unchanged.
    DBObject newProjection = new IfxDBObject(IfxDBObject.ensureIfxDBObject(
        projection).getBytes(), null, true);
    Map<String, Object> map = newProjection.toMap();
    if (map == null) {
      return null;
    }
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      if (entry.getValue() instanceof DBObject
          && ((DBObject) entry.getValue()).get("$meta") != null) {
        newProjection.removeField(entry.getKey());
      }
    }
    return newProjection;
  }

  public boolean isLimitSupported() {
    return limitSupported;
  }

  public boolean isLimitSupportsParameter() {
    return limitSupportsParameter;
  }

  public String getLimitKeyword() {
    return limitKeyword;
  }

  public boolean isLimitInProjection() {
    return limitInProjection;
  }

  public boolean isOffsetSupported() {
    return offsetSupported;
  }

  public boolean isOffsetSupportsParameter() {
    return offsetSupportsParameter;
  }

  public String getOffsetKeyword() {
    return offsetKeyword;
  }

  public boolean isOffsetInProjection() {
    return offsetInProjection;
  }

  public void setLimitSupported(boolean limitSupported) {
    this.limitSupported = limitSupported;
  }

  public void setLimitSupportsParameter(boolean limitSupportsParameter) {
    this.limitSupportsParameter = limitSupportsParameter;
  }

  public void setLimitKeyword(String limitKeyword) {
    this.limitKeyword = limitKeyword;
  }

  public void setLimitInProjection(boolean limitInProjection) {
    this.limitInProjection = limitInProjection;
  }

  public void setOffsetSupported(boolean offsetSupported) {
    this.offsetSupported = offsetSupported;
  }

  public void setOffsetSupportsParameter(boolean offsetSupportsParameter) {
    this.offsetSupportsParameter = offsetSupportsParameter;
  }

  public void setOffsetKeyword(String offsetKeyword) {
    this.offsetKeyword = offsetKeyword;
  }

  public void setOffsetInProjection(boolean offsetInProjection) {
    this.offsetInProjection = offsetInProjection;
  }
}
