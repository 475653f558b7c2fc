/*
 * Translates one stage of a document-style aggregation pipeline into a single Informix SELECT over
 * a relational table: $group keys and accumulators, $project operators, and the inherited match,
 * sort, skip and limit settings. The process* callbacks append SQL expressions and their aliases
 * to parallel level-1 and level-2 projection lists, and record group keys as projection ordinals.
 * generateSQL then calls processAggregationInput and reads those lists to assemble the statement.
 * Level 1 is the inner query over the table. Level 2 is an outer query that recombines partial
 * results, used when sharding is on for the first stage or when OLAP window functions are in use.
 */
package com.ibm.nosql.informix.query.aggregation;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.query.IfxRelationalQueryProcessor;
import com.ibm.nosql.informix.query.MongoValueUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Relational form of AbstractAggregationPipelineStage. The inherited flags shardingEnabled,
 * isFirstStage and useOlap choose between a flat SELECT and a nested two-level SELECT. Every
 * process* method adds to a names list and its values list in pairs, so getProjectionClause can
 * pair them by index.
 */
public class IfxRelationalAggregationPipelineStage extends AbstractAggregationPipelineStage
{
    /*
     * The projections for aggregations on sharded relational tables or use of OLAP need to be generated in two levels.
     */
    List<String> aggregationLevel1ProjectionValuesList = new ArrayList<String>();
    /**
     * Aliases for the level-1 values, matched by index. Each add to one level-1 list is paired
     * with an add to the other.
     */
    List<String> aggregationLevel1ProjectionNamesList = new ArrayList<String>();
    /**
     * Outer-query expressions; they name level-1 aliases rather than table columns, for example
     * SUM(total) over an inner column aliased total.
     */
    List<String> aggregationLevel2ProjectionValuesList = new ArrayList<String>();
    /**
     * Aliases of the outer query, matched by index with the level-2 values.
     */
    List<String> aggregationLevel2ProjectionNamesList = new ArrayList<String>();
    /**
     * One-based ordinal positions, as strings, of group keys in the level-1 projection; GROUP BY
     * is written with these numbers instead of repeating the expressions.
     */
    List<String> groupByList = new ArrayList<String>();
    /**
     * Holds the group-key expressions themselves, which become the PARTITION BY list of the
     * first_value windows built for $first and $last.
     */
    List<String> olapGroupByList = new ArrayList<String>(); //only used when using OLAP functions

    public IfxRelationalAggregationPipelineStage(Session sess, boolean parameterizeArguments)
    {
        super(sess);
        // The query processor gets the same flag as this stage, keeping the stage's own copy and
        // the processor's in step.
        processor = new IfxRelationalQueryProcessor(parameterizeArguments);
        this.parameterizeArguments = parameterizeArguments;
    }

    /**
     * Maps a field reference through the inherited getRelationalFieldName. The boolean,
     * comparison, date and string operators resolve their operands this way, while group keys,
     * accumulators and arithmetic operands go through processField.
     */
    protected String getFieldName(String key)
    {
        return getRelationalFieldName(key);
    }

    /**
     * Accepts an identifier whose first character is a letter or underscore and whose remaining
     * characters are letters, digits, underscores or dollar signs; null and empty names fail. For
     * example "_id_city" and "total$2" pass, while "2total" and "a-b" throw. The name is returned
     * unchanged so a caller can check and use it in one expression.
     */
    private static String checkAliasName(String name)
    {
        boolean valid = name != null && name.length() > 0
                && (Character.isLetter(name.charAt(0)) || name.charAt(0) == '_');
        // The loop stops at the first bad character because valid turns false and ends the loop
        // condition.
        for(int j = 1; valid && j < name.length(); j++)
        {
            char c = name.charAt(j);
            valid = Character.isLetterOrDigit(c) || c == '_' || c == '$';
        }
        if(!valid)
        {
            throw new NosqlException(MessageFormat.format("Invalid field name {0}", name));
        }
        return name;
    }

    /**
     * Adds one group key: its converted expression enters the inner projection under the key as
     * alias, and its position enters groupByList. A null value adds nothing and skips the alias
     * check. If two keys are the first level-1 entries, groupByList becomes ["1", "2"].
     */
    protected void processGroupByField(String key, String value)
    {
        if(value == null)
        {
            return;
        }
        checkAliasName(key);
        String groupByField  = processField(value.toString());
        aggregationLevel1ProjectionValuesList.add(groupByField);
        aggregationLevel1ProjectionNamesList.add(key);
        // In a two-level query the outer SELECT has to carry the group key forward, so it selects
        // the inner alias by name.
        if((shardingEnabled && isFirstStage) || useOlap)
        {
            aggregationLevel2ProjectionValuesList.add(key);
            aggregationLevel2ProjectionNamesList.add(key);
        }
        // The size is read after the add, so it is the one-based ordinal of the entry just
        // appended.
        groupByList.add(Integer.toString(aggregationLevel1ProjectionValuesList.size()));
        if(useOlap)
        {
            // The expression is stored here rather than the ordinal, because a window PARTITION BY
            // clause needs the real column expression.
            olapGroupByList.add(groupByField);
        }
    }

    /**
     * Expands a compound group id: each sub-key k becomes its own group key with alias _id_k, so
     * {city: "$city"} adds alias _id_city. Each value is cast to String, so a non-string sub-value
     * throws ClassCastException; a null one is skipped by processGroupByField.
     */
    protected void processGroupByObject(String key, DBObject value)
    {
        Map<String, Object> groupIdMap = value.toMap();
        for(Map.Entry<String, Object> e : groupIdMap.entrySet())
        {
            processGroupByField("_id_" + e.getKey(), (String)e.getValue());
        }
    }
    
    /**
     * Translates one accumulator object, such as {$sum: "$qty"}, under alias key. Keys that are
     * not group operators throw, and $addToSet and $push throw as unsupported. With OLAP on, every
     * handled operator puts the raw value in level 1 under key_value and aggregates it in level 2.
     * This is because generateOlapSQL groups only the outer query, so the inner query must return
     * plain row values.
     */
    protected void processAggregationField(String key, Object aggregate)
    {
        checkAliasName(key);
        // The alias is checked before the superclass sees the accumulator, so a bad key fails
        // first.
        super.processAggregationField(key, aggregate);
        Map<String, Object> map = ((DBObject)aggregate).toMap();
        for(Map.Entry<String, Object> e : map.entrySet())
        {
            if(AggregationQueryProcessor.AGGREGATION_GROUP_OPERATORS.contains(e.getKey()))
            {
                if(e.getKey().equals("$sum"))
                {
                    if(useOlap)
                    {
                        // OLAP sum: the inner query passes each row's value through as key_value,
                        // and the outer SUM adds them per group.
                        aggregationLevel1ProjectionValuesList.add(processField(e.getValue()));
                        aggregationLevel1ProjectionNamesList.add(key + "_value");                        
                        
                        aggregationLevel2ProjectionValuesList.add("SUM(" + key + "_value)");
                        aggregationLevel2ProjectionNamesList.add(key);
                    }
                    else
                    {
                        // Without OLAP the sum is computed in one query, or per shard when
                        // sharding is on for the first stage. In that case the outer SUM adds the
                        // per-shard sums, for example inner SUM(<qty>) AS total and outer
                        // SUM(total) AS total.
                        aggregationLevel1ProjectionValuesList.add("SUM(" + processField(e.getValue()) + ")");
                        aggregationLevel1ProjectionNamesList.add(key);
                        if(shardingEnabled && isFirstStage)
                        {
                            aggregationLevel2ProjectionValuesList.add("SUM(" + key + ")");
                            aggregationLevel2ProjectionNamesList.add(key);
                        }
                    }
                }
                else if(e.getKey().equals("$avg"))
                {
                    if(useOlap)
                    {
                        // As with $sum, OLAP leaves the row value for the outer AVG to average per
                        // group.
                        aggregationLevel1ProjectionValuesList.add(processField(e.getValue()));
                        aggregationLevel1ProjectionNamesList.add(key + "_value");                        
                        
                        aggregationLevel2ProjectionValuesList.add("AVG(" + key + "_value)");
                        aggregationLevel2ProjectionNamesList.add(key);
                    }
                    else if(shardingEnabled && isFirstStage)
                    {
                        // if collection is sharded we need to obtain both the sum and the count per shard
                        aggregationLevel1ProjectionValuesList.add("SUM(" + processField(e.getValue()) + ")");
                        aggregationLevel1ProjectionNamesList.add(key + "_sum");
                        aggregationLevel1ProjectionValuesList.add("COUNT(" + processField(e.getValue()) + ")");
                        aggregationLevel1ProjectionNamesList.add(key + "_cnt");

                        // the sums and count of the shards are summed together and then the average is obtained by
                        // dividing the sum and the count
                        aggregationLevel2ProjectionValuesList.add("SUM(" + key + "_sum)  / SUM(" + key + "_cnt" + ")");
                        // For shard A with sum 10 over 2 rows and shard B with sum 20 over 3 rows,
                        // the outer value is 30 / 5 = 6, the true average; averaging the shard
                        // averages 5 and 6.67 would give 5.83.
                        aggregationLevel2ProjectionNamesList.add(key);
                    }
                    else
                    {
                        // An unsharded source, or a later stage, gets the average directly from
                        // one AVG.
                        aggregationLevel1ProjectionValuesList.add("AVG(" + processField(e.getValue()) + ")");
                        aggregationLevel1ProjectionNamesList.add(key);
                    }
                }
                else if(e.getKey().equals("$max") || e.getKey().equals("$min"))
                {
                    // One branch serves both operators; func holds the SQL function name, MAX or
                    // MIN.
                    String func = e.getKey().equals("$max") ? "MAX" : "MIN";
                    if(useOlap)
                    {
                        // Under OLAP the outer MAX or MIN picks the extreme of the raw per-row
                        // values in each group.
                        aggregationLevel1ProjectionValuesList.add(processField(e.getValue()));
                        aggregationLevel1ProjectionNamesList.add(key + "_value");                        
                        
                        aggregationLevel2ProjectionValuesList.add(func + "(" + key + "_value)");
                        aggregationLevel2ProjectionNamesList.add(key);
                    }
                    else
                    {
                        aggregationLevel1ProjectionValuesList.add(func + "(" + processField(e.getValue()) + ")");
                        // use alias for sharded collections to avoid name mismatch with aggregationLevel2ProjectionXXX list below
                        if(shardingEnabled && isFirstStage)
                        {
                            // For key hi with $max, the inner alias is ifx_MAX_hi and the outer
                            // expression is MAX(ifx_MAX_hi) AS hi.
                            aggregationLevel1ProjectionNamesList.add("ifx_" + func + "_" + key);
                            aggregationLevel2ProjectionValuesList.add(func + "(ifx_" + func + "_" + key + ")");
                            aggregationLevel2ProjectionNamesList.add(key);
                        }
                        else
                        {
                            aggregationLevel1ProjectionNamesList.add(key);
                        }
                    }
                }
                else if(e.getKey().equals("$first") || e.getKey().equals("$last"))
                {
                    // Both operators map to first_value over a window partitioned by the group
                    // expressions and ordered by the previous sort. $last reverses each sort
                    // direction, so the first row of the reversed order is the last row of the
                    // original. Only entries in olapGroupByList before this call join the
                    // PARTITION BY list, so group keys have to be processed first.
                    StringBuilder olapExpression = new StringBuilder("first_value(");
                    olapExpression.append(processField(e.getValue()));  
                    olapExpression.append(") over (partition by "); 
                    int i = 0;

                    for(i = 0; i < olapGroupByList.size(); i++)
                    {
                        if(i > 0)
                        {
                            olapExpression.append(", ");
                        }
                        olapExpression.append(olapGroupByList.get(i));
                    }
                    
                    olapExpression.append(" order by ");
                    i = 0;
                    // The entries of the previous stage's sort object, in the order toMap returns
                    // them, become the window's ORDER BY columns.
                    for(Map.Entry<String, Object> sortEntry : (Set<Map.Entry<String, Object>>) prevSort.toMap().entrySet())
                    {
                       if(i > 0)
                       {
                           olapExpression.append(", ");
                       }
                       olapExpression.append(processField(sortEntry.getKey().toString()));
                       // For $first, a sort value that MongoValueUtils.isMongoTrueValue accepts
                       // gives ASC and any other gives DESC; $last flips this. A column sorted ASC
                       // under $first is therefore sorted DESC under $last.
                       if(e.getKey().equals("$first") && MongoValueUtils.isMongoTrueValue(sortEntry.getValue()) ||
                          e.getKey().equals("$last") && !MongoValueUtils.isMongoTrueValue(sortEntry.getValue()))
                       {
                           olapExpression.append(" ASC");
                       }
                       else
                       {
                           olapExpression.append(" DESC");
                       }
                       i++;
                    }
                    olapExpression.append(")");

                    aggregationLevel1ProjectionValuesList.add(olapExpression.toString());
                    aggregationLevel1ProjectionNamesList.add(key);
                    
                    // Every row in a partition carries the same first_value, so MAX in the outer
                    // grouped query just returns that single value for each group.
                    aggregationLevel2ProjectionValuesList.add("MAX(" + key +")");
                    aggregationLevel2ProjectionNamesList.add(key);
                    
                }
                else if(e.getKey().equals("$addToSet") || e.getKey().equals("$push"))
                {
                    throw new NosqlException(MessageFormat.format("group aggregate operator {0} is not supported on relational tables", e.getKey()));
                }
            }
            else
            {
                throw new NosqlException(MessageFormat.format("Unsupported group aggregate operator {0}", e.getKey()));
            }
        }
    }

    /**
     * An included field is selected under its own relational name, so name and value are the same
     * string; this alias does not go through checkAliasName.
     */
    protected void processProjectInclusion(String key)
    {
        String fieldName = getFieldName(key);
        aggregationLevel1ProjectionValuesList.add(fieldName);
        aggregationLevel1ProjectionNamesList.add(fieldName);
    }

    protected void processProjectRename(String oldName, String newName)
    {
        // The source field goes through getFieldName; only the new alias is checked.
        aggregationLevel1ProjectionValuesList.add(getFieldName(oldName));
        aggregationLevel1ProjectionNamesList.add(checkAliasName(newName));
    }

    /**
     * Routes by operator family after checking the alias. Each helper appends exactly one value
     * and name pair or throws, which keeps the level-1 lists aligned.
     */
    protected void processProjectOperator(String key, String operator, Object value)
    {    
        checkAliasName(key);
        if(isProjectArtihmeticOperator(operator))
        {
            proccessArithmeticProjectOperator(key, operator, value);
        }
        else if(isProjectBooleanOperator(operator))
        {
            proccessBooleanProjectOperator(key, operator, value);
        }
        else if(isProjectComparisonOperator(operator))
        {
            proccessComparisonProjectOperator(key, operator, value);
        }
        else if(isProjectDateOperator(operator))
        {
            proccessDateProjectOperator(key, operator, value);
        }
        else if(isProjectStringOperator(operator))
        {
            proccessStringProjectOperator(key, operator, value);
        }
        else
        {
            throw new NosqlException(MessageFormat.format("Invalid/unsupported $project operator {0}", operator));
        }    

    }

    /**
     * Builds an infix expression from a list of numbers and $-prefixed field references; a single
     * number or field reference is taken as it is. Operands that are neither throw. For $add over
     * ["$a", 2, "$b"] the result is <a> + 2 + <b>, where <a> and <b> are the processField results.
     */
    private void proccessArithmeticProjectOperator(String key, String operator, Object value)
    {
        if(value instanceof List)
        {
            StringBuilder expression = new StringBuilder();
            int i = 0;
            for(Object o : (List)value)
            {
                if(i > 0)
                {
                    if(operator.equals("$add"))
                    {
                        expression.append(" + ");
                    }
                    else if(operator.equals("$divide"))
                    {
                        expression.append(" / ");
                    }
                    else if(operator.equals("$mod"))
                    {
                        // $mod nests from the left. The text so far is wrapped in MOD( and a
                        // comma, and the closing parenthesis is added after the next operand, so
                        // [a, b, c] becomes MOD(MOD(a,b),c).
                        expression.insert(0, "MOD(");
                        expression.append(",");
                    }            
                    else if(operator.equals("$multiply"))
                    {
                        expression.append(" * ");
                    }
                    else if(operator.equals("$subtract"))
                    {
                        expression.append(" - ");
                    }
                    else
                    {
                        throw new NosqlException(MessageFormat.format("Invalid/unsupported $project operator {0}", operator));
                    }
                }

                // Numbers are written in their toString form; a string starting with $ is treated
                // as a field reference.
                if(o instanceof Number)
                {
                    expression.append(o);
                }
                else if(o.toString().length() > 0 && o.toString().charAt(0) == '$')
                {
                    expression.append(processField(o));    
                }
                else
                {
                    throw new NosqlException(MessageFormat.format("{0} only supports numeric data types", operator));
                }

                if(i > 0 && operator.equals("$mod"))
                {
                    expression.append(")");
                }
                i++;
            }

            aggregationLevel1ProjectionValuesList.add(expression.toString());
            aggregationLevel1ProjectionNamesList.add(key);
        }
        else if(value instanceof Number)
        {
            // A scalar number is projected as a constant under the alias.
            aggregationLevel1ProjectionValuesList.add(value.toString());
            aggregationLevel1ProjectionNamesList.add(key);
        }
        else
        {
            // A scalar string counts only if it starts with $, in which case it is projected as
            // that field.
            String valueStr = value.toString();
            if(valueStr.length() > 0 && valueStr.charAt(0) == '$')
            {
                aggregationLevel1ProjectionValuesList.add(processField(value));
                aggregationLevel1ProjectionNamesList.add(key);
            }
            else
            {
                throw new NosqlException("$add only supports numeric data types");
            }
        }
    }

    /**
     * $and and $or join every list operand with the keyword, so $and over ["$x", "$y"] gives <x>
     * and <y>. $not takes one operand that is neither a list nor an object and prefixes it with
     * not. Each operand's string form is passed to getFieldName.
     */
    private void proccessBooleanProjectOperator(String key, String operator, Object value)
    {
        StringBuilder expression = new StringBuilder();
        if(operator.equals("$and") || operator.equals("$or"))
        {
          if(value instanceof List)
          {
              int i = 0;
              for(Object o : (List)value)
              {
                  if(i > 0)
                  {
                      if(operator.equals("$and"))
                      {
                          expression.append(" and ");
                      }
                      else if(operator.equals("$or"))
                      {
                          expression.append(" or ");
                      }
                  }

                  expression.append(getFieldName(o.toString()));
                  i++;
              }
          }
          else
          {
              throw new NosqlException(MessageFormat.format("The {0} operator requires an array of operands", operator));
          }
        }
        else if(operator.equals("$not"))
        {
            if(value instanceof List)
            {
                throw new NosqlException(MessageFormat.format("The {0} operator requires one operand", operator));
            }          
            else if(value instanceof DBObject)
            {
                throw new NosqlException(MessageFormat.format("The {0} operator  does not accept an object as an operand", operator));
            }
            else
            {
              expression.append("not ");
              expression.append(getFieldName(value.toString()));           
            }         
        }
        else
        {
          throw new NosqlException(MessageFormat.format("Invalid/unsupported $project operator {0}", operator));
        }

        // The expression is added only after the operator and operand checks pass, so a thrown
        // error leaves the lists unchanged.
        aggregationLevel1ProjectionValuesList.add(expression.toString());
        aggregationLevel1ProjectionNamesList.add(key);
    }

    /**
     * Requires a list of exactly two operands; each one is a number literal or the string form
     * mapped by getFieldName. For $gte over ["$qty", 250] the value is <qty> >= 250. Operator
     * names outside the six listed throw before the operands are looked at.
     */
    private void proccessComparisonProjectOperator(String key, String operator, Object value)
    {
        if(operator.equals("$eq") ||
            operator.equals("$gt") || 
            operator.equals("$gte") || 
            operator.equals("$lt")|| 
            operator.equals("$lte") ||
            operator.equals("$ne"))
        {
            if(value instanceof List && ((List)value).size() == 2)
            {
                StringBuilder expression = new StringBuilder();
                Object val1 = ((List)value).get(0);
                Object val2 = ((List)value).get(1);

                if(val1 instanceof Number)
                {
                    expression.append(val1);
                }
                else
                {
                    expression.append(getFieldName(val1.toString()));
                }
                expression.append(" ");
                // The Mongo operators map one to one onto SQL comparison symbols, with $ne written
                // as <>.
                if(operator.equals("$eq")) 
                    expression.append("=");
                else if(operator.equals("$gt")) 
                    expression.append(">");
                else if(operator.equals("$gte")) 
                    expression.append(">=");
                else if(operator.equals("$lt")) 
                    expression.append("<");
                else if(operator.equals("$lte")) 
                    expression.append("<=");
                else if(operator.equals("$ne")) 
                    expression.append("<>");
                expression.append(" ");

                if(val2 instanceof Number)
                {
                    expression.append(val2);
                }
                else
                {
                    expression.append(getFieldName(val2.toString()));
                }             
                aggregationLevel1ProjectionValuesList.add(expression.toString());
                aggregationLevel1ProjectionNamesList.add(key);
            }
            else
            {
                throw new NosqlException(MessageFormat.format("The {0} operator requres an array of 2 operands", operator));
            }
        }
        else
        {
            throw new NosqlException(MessageFormat.format("Invalid/unsupported $project operator {0}", operator));
        }
    }

    /**
     * Accepts a string field reference or a Date and wraps it in the matching SQL function: $year
     * YEAR, $month MONTH, $dayOfMonth DAY, $dayOfWeek WEEKDAY. Lists, objects and other types
     * throw, with the message chosen by type.
     */
    private void proccessDateProjectOperator(String key, String operator, Object value)
    {
        if((value instanceof String) || (value instanceof Date))
        {
            StringBuilder expression = new StringBuilder();
            if(operator.equals("$year"))
            {
                expression.append("YEAR(");
            }
            else if(operator.equals("$month"))
            {
                expression.append("MONTH(");
            }
            else if(operator.equals("$dayOfMonth"))
            {
                expression.append("DAY(");
            }
            else if(operator.equals("$dayOfWeek"))
            {
                expression.append("WEEKDAY(");
            }
            else
            {
                throw new NosqlException(MessageFormat.format("Invalid/unsupported $project operator {0}", operator));
            }
            // A Date is written as its Date.toString() text inside double quotes; a string is
            // resolved by getFieldName.
            if(value instanceof Date)
            {
                expression.append("\"");
                expression.append(value.toString());
                expression.append("\"");
            }
            else
            {
                expression.append(getFieldName(value.toString()));
            }
            expression.append(")");
            aggregationLevel1ProjectionValuesList.add(expression.toString());
            aggregationLevel1ProjectionNamesList.add(key);
        }
        else
        {
            if(value instanceof List)
            {
                throw new NosqlException(MessageFormat.format("The {0} operator requires 1 operand", operator));
            }                    
            else if(value instanceof DBObject)
            {
                throw new NosqlException(MessageFormat.format("The {0} operator does not accept an object as an operand", operator));
            }
            else
            {
                throw new NosqlException(MessageFormat.format("The {0} operator requires a date operand", operator));
            }
        }
    }

    /**
     * Builds one string expression. A string starting with $ is a field reference, and any other
     * string becomes a double-quoted literal.
     */
    private void proccessStringProjectOperator(String key, String operator, Object value)
    {
        StringBuilder expression = new StringBuilder();
        if(operator.equals("$toLower") || operator.equals("$toUpper"))
        {
            if(value instanceof List)
            {
              throw new NosqlException(MessageFormat.format("The {0} operator requires 1 operand", operator));
            }                    
            else if(value instanceof DBObject)
            {
              throw new NosqlException(MessageFormat.format("The {0} operator does not accept an object as an operand", operator));
            }
            else
            {
                if(operator.equals("$toLower"))
                {
                    expression.append("LOWER");
                }
                else
                {
                    expression.append("UPPER");
                }

                expression.append("(");
                // $toLower and $toUpper accept any value that is neither a list nor an object,
                // using its string form. A number 5 therefore becomes the literal "5".
                if(value.toString().length() > 0 && value.toString().charAt(0) == '$')
                {
                    expression.append(getFieldName(value.toString()));
                }
                else
                {
                    expression.append("\"");
                    // double embedded quotes so the literal cannot be terminated early
                    expression.append(value.toString().replace("\"", "\"\""));
                    expression.append("\"");
                }
                expression.append(")");
            }
        }
        else if(operator.equals("$concat"))
        {
            if(value instanceof List)
            {
                int i = 0;
                // Operands are joined with the SQL || operator, so ["$first", " ", "$last"] gives
                // <first>||" "||<last>. Any operand that is not a string throws.
                for(Object o : (List)value)
                {
                    if(o instanceof String)
                    {
                        if(i > 0)
                        {
                            expression.append("||");
                        }

                        if(o.toString().length() > 0 && o.toString().charAt(0) == '$')
                        {
                            expression.append(getFieldName(o.toString()));
                        }
                        else
                        {
                            expression.append("\"");
                            expression.append(o.toString().replace("\"", "\"\""));
                            expression.append("\"");
                        }
                        i++;
                    }
                    else
                    {
                        throw new NosqlException("$concat only supports strings");
                    }
                }

                // An empty list yields an empty string literal, so the projection still has a
                // value.
                if(i == 0)
                {
                    expression.append("\"\"");
                }
            }
            else if(value instanceof String)
            {
                // A single string operand is projected alone, as a field or a quoted literal.
                if(value.toString().length() > 0 && value.toString().charAt(0) == '$')
                {
                    expression.append(getFieldName(value.toString()));
                }
                else
                {
                    expression.append("\"");
                    expression.append(value.toString().replace("\"", "\"\""));
                    expression.append("\"");
                }
            }
            else
            {
              throw new NosqlException("$concat only supports strings");
            }
        }
        else if(operator.equals("$substr"))
        {
            // Requires exactly [string, start, length]. The string may be a field or a literal,
            // and the two numbers are written as given, so ["$code", 1, 3] gives
            // SUBSTR(<code>,1,3).
            if(value instanceof List)
            {
                List<Object> list = (List)value;
                if(list.size() != 3)
                {
                    throw new NosqlException("The $substr operator requires 3 operand(s)");
                }

                expression.append("SUBSTR(");

                if(list.get(0) instanceof String)
                {
                    if(list.get(0).toString().length() > 0 && list.get(0).toString().charAt(0) == '$')
                    {
                        expression.append(getFieldName(list.get(0).toString()));
                    }
                    else
                    {
                        expression.append("\"");
                        expression.append(list.get(0).toString().replace("\"", "\"\""));
                        expression.append("\"");
                    }
                }
                else
                {
                    throw new NosqlException("The $substr operator requires that the first operand is a string.");
                }
                expression.append(",");

                if(list.get(1) instanceof Number)
                {
                    expression.append(list.get(1));
                }
                else
                {
                    throw new NosqlException("The $substr operator requires that the starting index must be a numeric type.");
                }
                expression.append(",");

                if(list.get(2) instanceof Number)
                {
                    expression.append(list.get(2));
                }
                else
                {
                    throw new NosqlException("The $substr operator requires that the length index must be a numeric type.");
                }
                expression.append(")");

            }
            else
            {
                throw new NosqlException("The $substr operator requires an array of 3 operands");
            }

        }
        else
        {
            throw new NosqlException(MessageFormat.format("Invalid/unsupported $project operator {0}", operator));
        }
        
        aggregationLevel1ProjectionValuesList.add(expression.toString());
        aggregationLevel1ProjectionNamesList.add(key);     
    }

    /**
     * Calls processAggregationInput before anything reads the lists, then hands off to
     * generateOlapSQL when useOlap is set. Otherwise it writes SKIP and FIRST, then either one
     * SELECT or, for the first stage of a sharded source, an outer level-2 SELECT around the
     * level-1 SELECT, followed by GROUP BY ordinals and ORDER BY.
     */
    protected String generateSQL(String table, int i)
    {
        processAggregationInput();

        if(useOlap)
        {
            return generateOlapSQL(table, i);
        }
        
        StringBuilder sb = new StringBuilder("SELECT ");

        if(skip != -1)
        {
            // With parameterizeArguments the skip count becomes a ? placeholder and its value is
            // added to parameterArguments; limit is always written inline.
            if(parameterizeArguments)
            {
                sb.append("SKIP ? ");
                parameterArguments.add(Integer.valueOf(skip)); 
            }
            else
            {
                sb.append("SKIP ");
                sb.append(skip);
                sb.append(" ");
            }
        }

        // SKIP is written before FIRST, the order Informix uses in a SELECT head.
        if(limit != -1)
        {
            sb.append("FIRST ");
            sb.append(limit);
            sb.append(" ");
        }

        if(shardingEnabled && isFirstStage)
        {
            // The outer projection names level-2 aliases, which the inner subquery supplies as its
            // column names.
            sb.append(getProjectionClause(2));
            sb.append(" FROM ( SELECT ");
        }

        sb.append(getProjectionClause(1));
        sb.append(" FROM ");
        sb.append(table);
        if(match != null)
        {
            sb.append(processor.convertDBObjectToWhereClause(match));
        }

        if(group != null && groupByList.size() > 0)
        {
            // GROUP BY lists ordinals such as 1, 2, which refer to positions in the projection
            // rather than to column names.
            sb.append(" GROUP BY ");
            for(int j = 0; j < groupByList.size(); j++)
            {
                if(j > 0)
                {
                    sb.append(", ");
                }
                sb.append(groupByList.get(j));
            }
        }

        if(shardingEnabled && isFirstStage)
        {
            sb.append(")");
            // The same ordinal list groups the outer query, so the outer grouping is added only
            // when there are level-2 projections and the stage has group keys.
            if(aggregationLevel2ProjectionValuesList.size() > 0 && group != null && groupByList.size() > 0)
            {
                sb.append(" GROUP BY ");
                for(int j = 0; j < groupByList.size(); j++)
                {
                    if(j > 0)
                    {
                        sb.append(", ");
                    }
                    sb.append(groupByList.get(j));
                }
            }
        }

        if(sort != null)
        {
            // ORDER BY is appended last, so it applies to the outermost SELECT.
            sb.append(getOrderByClause());
        }
         
        return sb.toString();
    }

    /**
     * Always builds two levels. The inner SELECT returns row values and first_value windows
     * without grouping, and the outer SELECT aggregates them, grouped by the groupByList ordinals.
     * Here the skip count is written inline, whatever parameterizeArguments says.
     */
    protected String generateOlapSQL(String table, int i)
    {
        StringBuilder sb = new StringBuilder("SELECT ");

        if(skip != -1)
        {
            sb.append("SKIP ");
            sb.append(skip);
            sb.append(" ");

        }

        if(limit != -1)
        {
            sb.append("FIRST ");
            sb.append(limit);
            sb.append(" ");
        }

        sb.append(getProjectionClause(2));
        sb.append(" FROM ( SELECT ");
        sb.append(getProjectionClause(1));
        sb.append(" FROM ");
        sb.append(table);
        if(match != null)
        {
            sb.append(processor.convertDBObjectToWhereClause(match));
        }
        sb.append(")");


        if(group != null && groupByList.size() > 0)
        {
            sb.append(" GROUP BY ");
            for(int j = 0; j < groupByList.size(); j++)
            {
                if(j > 0)
                {
                    sb.append(", ");
                }
                sb.append(groupByList.get(j));
            }
        }

        if(sort != null)
        {
            sb.append(getOrderByClause());
        }

        return sb.toString();
    }

    /**
     * Joins the chosen level's values and names as value AS name pairs separated by commas. Level
     * 1 selects the inner lists and any other number selects the outer ones. With no values it
     * returns *, so a stage without projections selects every column. Names are read by the same
     * index as values, so both lists must have equal length.
     */
    protected String getProjectionClause(int level)
    {
        List<String> projectionNames = null;
        List<String> projectionValues = null;

        if(level == 1)
        {
            projectionNames = aggregationLevel1ProjectionNamesList;
            projectionValues = aggregationLevel1ProjectionValuesList;
        }
        else
        {
            projectionNames = aggregationLevel2ProjectionNamesList;
            projectionValues = aggregationLevel2ProjectionValuesList;
        }

        if(projectionValues.size() == 0)
        {
            return "*";
        }

        StringBuilder sb = new StringBuilder();
        for(int j = 0; j < projectionValues.size(); j++)
        {
            if(j > 0)
            {
                sb.append(", ");
            }
            sb.append(projectionValues.get(j));
            sb.append(" AS ");
            sb.append(projectionNames.get(j));
        }

        return sb.toString();
    }
}
