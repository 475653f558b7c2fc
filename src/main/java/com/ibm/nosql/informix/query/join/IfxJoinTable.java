package com.ibm.nosql.informix.query.join;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.client.InformixDBRelationalTable;
import com.ibm.nosql.informix.query.AbstractQueryProcessor;
import com.ibm.nosql.informix.query.IfxCollectionQueryProcessor;
import com.ibm.nosql.informix.query.IfxRelationalQueryProcessor;
import com.ibm.nosql.informix.query.MongoValueUtils;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.informix.json.JSONSerializers;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * This class represents a table/collection included in a join.  JSON is parsed and
 * logic is maintained here.
 *
 */
public class IfxJoinTable
{

    private String name;
    private String alias;
    private InformixDBCollection collection;
    private DBObject where = null;
    private DBObject projection = null;

    AbstractQueryProcessor processor;

    /**
     * constructor
     * 
     * @param db  Database connection
     * @param name The name of the collection or table to join
     * @param alias  The alias used to identify the table
     * @param info JSON $where and $project commands 
     */
    public IfxJoinTable(InformixDB db, String name, String alias, DBObject info, boolean parameterizeArguments, final Logger logger)
    {
        this.name = name;
        this.alias = alias;

        // Anything that is not a relational table is handled as a collection, and ensureCollection
        // is called on it first.
        collection = db.getCollection(name);

        if (!(collection instanceof InformixDBRelationalTable)) 
        {
            InformixCollectionUtils.ensureCollection(db, collection.getFullName(), logger);
        }

        if (collection instanceof InformixDBRelationalTable)
        {
            processor = new IfxRelationalQueryProcessor(parameterizeArguments);
        }
        else
        {
            processor = new IfxCollectionQueryProcessor(collection, parameterizeArguments);
        }
        // The alias set here prefixes every column this processor emits, matching the alias in the
        // FROM clause.
        processor.setTableAlias(alias);

        // $project is mandatory and must be an object. After this check, projection is set for
        // every table.
        if (!info.containsField(IfxJoinQueryProcessor.FIELD_PROJECT))
        {
            if (collection instanceof InformixDBRelationalTable)
            {
                throw new NosqlException(MessageFormat.format("A {0} clause is requied for table {1}",
                                                                      IfxJoinQueryProcessor.FIELD_PROJECT, name));
            } else {
                throw new NosqlException(MessageFormat.format("A {0} clause is requied for collection {1}",
                                                                  IfxJoinQueryProcessor.FIELD_PROJECT, name));
            }
        }
        else if (!(info.get(IfxJoinQueryProcessor.FIELD_PROJECT) instanceof DBObject))
        {
            throw new NosqlException(MessageFormat.format("The {0} clause for collection/table {1} must be an object",
                                                                  IfxJoinQueryProcessor.FIELD_PROJECT, name));
        }
        projection = (DBObject) info.get(IfxJoinQueryProcessor.FIELD_PROJECT);

        // process where clause if it exists
        if (info.containsField(IfxJoinQueryProcessor.FIELD_WHERE))
        {
            if (!(info.get(IfxJoinQueryProcessor.FIELD_WHERE) instanceof DBObject))
            {
                throw new NosqlException(MessageFormat.format("The {0} clause for table {1} must be an object", 
                                                                      IfxJoinQueryProcessor.FIELD_WHERE, name));
            }
            where = (DBObject) info.get(IfxJoinQueryProcessor.FIELD_WHERE);
        }
    }

    public InformixDBCollection getCollection()
    {
        return collection;
    }

    public String getName()
    {
        return name;
    }

    public String getTableName()
    {
        return collection.getTableName();
    }

    public String getAlias()
    {
        return alias;
    }

    public boolean isCollection()
    {
        return !(collection instanceof InformixDBRelationalTable);
    }

    public boolean isRelational()
    {
        return collection instanceof InformixDBRelationalTable;
    }

    /**
     * This function will return the projection for this table, i.e. the portion
     * of the select clause that produces this table's BSON document.
     * 
     * @return the projection SQL
     */
    public String getProjectionSQL()
    {
        StringBuilder sb = new StringBuilder(" ");

        // Relational tables are converted with genbson, e.g.
        //   genbson( ROW(c1.id, c1.rid), 0, 1)
        //
        // When only exclusions are given, the whole row is converted and
        // bson_new applies the projection afterwards, e.g.
        //   bson_new( genbson(c1, 0, 1), '{ "rid":0}')
        //
        if (collection instanceof InformixDBRelationalTable)
        {
            // use row subquery for relational tables
            sb.append("genbson");
            sb.append("(");
            if (projection == null)
            {
                // if no projection, return all columns in a row
                sb.append(alias);
                sb.append(", 0, 1)");
            }
            else
            {
                // add projected columns in a row
                sb.append("ROW(");

                int projectCnt = 0;
                int exclusionCnt = 0;
                for (Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>) projection.toMap().entrySet())
                {
                    // Included keys go into ROW() unquoted as alias.column. They must therefore
                    // pass isColumnIdentifier.
                    if (MongoValueUtils.isMongoTrueValue(e.getValue()))
                    {
                        if (!isColumnIdentifier(e.getKey()))
                        {
                            throw new NosqlException(MessageFormat.format("Invalid column name {0} in the {1} clause for table {2}",
                                                                          e.getKey(), IfxJoinQueryProcessor.FIELD_PROJECT, name));
                        }
                        if (projectCnt > 0)
                        {
                            sb.append(", ");
                        }
                        sb.append(alias + "." + e.getKey());
                        projectCnt++;
                    }
                    else 
                    {
                        // Excluding _id alone does not count as an exclusion. So {"_id": 0} alone
                        // yields the whole row with no bson_new wrapper.
                        if (!e.getKey().equals("_id")) {
                            exclusionCnt++;
                        }
                    }
                }

                if (projectCnt == 0)
                {
                    // exclusions only...just select the entire row and do it
                    // after the generation of the data
                   sb.replace(8, 12, "");   // remove the "(ROW" wrapper, keeping "genbson("
                   sb.append(alias);
                   sb.append(", 0, 1)");
                   
                   if (exclusionCnt > 0){
                       // The whole projection document, including any _id setting, is passed to
                       // bson_new, which applies the exclusions to the generated document.
                       sb.insert(0, "bson_new(");
                       sb.append(", '");
                       sb.append(JSONSerializers.getInformix().serialize(projection.toMap()).replace("'", "''"));
                       sb.append("') ");
                   }
                }
                else 
                {
                    // closing paren for ROW()
                    sb.append("), 0, 1)");
                }
            }
        }
        else
        {
            // otherwise, use bson_new functions to process projection

            // shortcut if $project is empty, just return all fields
            if (projection == null || projection.toMap().isEmpty())
            {
                // Without a leading space, the stored document column is returned as is.
                return alias + ".data";
            }

            sb.append("bson_new");
            sb.append("( ");
            sb.append(alias);
            sb.append(".data, '");
            sb.append(JSONSerializers.getInformix().serialize(projection).replace("'", "''"));
            sb.append("')");
        }

        return sb.toString();
    }

    /**
     * The first character must be a letter or underscore, and the rest letters, digits,
     * underscores or dollar signs. col_1 passes; 1col, a.b and an empty string fail.
     */
    private static boolean isColumnIdentifier(String key)
    {
        if (key == null || key.isEmpty())
        {
            return false;
        }
        char first = key.charAt(0);
        if (!Character.isLetter(first) && first != '_')
        {
            return false;
        }
        for (int i = 1; i < key.length(); i++)
        {
            char c = key.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$')
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Return just the filter information portion of the join
     * 
     * @return the where criteria
     */
    public String getWhereSQL()
    {
        // An empty result tells convertJoinSQLQuery to add no filter for this table.
        if (where == null)
        {
            return "";
        }

        return processor.processObject(where);
    }

}
