/*
 * Runs an aggregation pipeline as a cursor over SQL. The constructor passes the stages to a query
 * builder (DBQueryBuilderZ when serverType_ is 1) and also keeps them under "$aggregate" in a
 * command object. find() takes the SQL, parameters, projection and key lists from that builder,
 * then picks and configures a row handler. It then either reads every row at once or leaves a lazy
 * iterator holding the connection. Paging and ordering calls are refused, since those belong in
 * the pipeline as stages. size() swaps in a temporary builder over a rewritten pipeline to count
 * distinct groups, then restores the cursor's state.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.json.internal.Debug;
import com.ibm.nosql.json.internal.RowHandler;
import com.ibm.nosql.json.internal.trace.NoSQLLogger;
import com.ibm.nosql.json.resources.Messages;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

public class DBCursorAggregate extends DBCursor
{
   /**
    * Builder for the whole pipeline; size() replaces it for the count query and puts it back
    * before returning.
    */
   private DBQueryBuilder dqb = null;
   /**
    * Holds the original stage list under "$aggregate"; size() reads it back and getCommand()
    * returns it.
    */
   private BasicDBObject cmds = null;
   /**
    * Set only through useAsDistinct(); size() and count() throw unless it is true.
    */
   private boolean useAsDistinct = false;
   
   DBCursorAggregate(final DBCollection dbCollection, final ArrayList<DBObject> allOps)
   {
      super(null, dbCollection);
      // serverType_ 1 selects the DBQueryBuilderZ subclass; size() and find() make the same test,
      // so every builder this cursor uses matches the server type.
      if (collection_.db_.featureSet_.productLevel_.serverType_ == 1) {
         dqb = new DBQueryBuilderZ(dbCollection, allOps);
      }
      else {
         dqb = new DBQueryBuilder(dbCollection, allOps);
      }
      cmds = new BasicDBObject("$aggregate",allOps);
   }
   
   @Override
   public void setOrderBy(DBObject orderBy)
   {
      // Ordering has to be a $sort stage in the pipeline; the message names that stage.
      throw new DBException(Messages.getText("TXT_0337","$sort"));
   }
   
   @SuppressWarnings("unchecked")
   @Override
   public long size() {
      if (useAsDistinct==false) {
         throw new DBException(Messages.getText("TXT_0337","$group"));
      }
      if (cmds==null || cmds.entrySet().isEmpty()){
         throw new DBException(Messages.getText("TXT_0338"));
      }
      //Generate a new sql to get the count.
      boolean keeplazy = lazyFetch_;
      // The lazy and executed flags are saved so the count query does not change how the cursor
      // iterates later. lazyFetch_ is forced off so that find() fills result_ eagerly and the
      // count can be read from its size.
      boolean keepExecuted = hasExecuted_;
      lazyFetch_ = false;
      ArrayList<DBObject> newOps = new ArrayList<DBObject>();
      ArrayList<DBObject> aggregate = (ArrayList<DBObject>)cmds.get("$aggregate");
      // $match, $limit, $skip and $sort stages are kept as they are, a $distinct stage becomes a
      // $group on that field with a $sum count, and every other stage is dropped. Example:
      // [{$match:{a:1}}, {$distinct:"b"}, {$project:{b:1}}] becomes [{$match:{a:1}},
      // {$group:{_id:"b", count:{$sum:1}}}], one row per distinct b.
      for(int i=0;i<aggregate.size(); i++){
         DBObject task = (DBObject)aggregate.get(i);
         if((task.get("$match")!=null) || (task.get("$limit")!=null) ||(task.get("$skip")!=null) || (task.get("$sort")!=null)) { 
            newOps.add(task);
         } else if(task.get("$distinct")!=null){
            BasicDBObject sum = new BasicDBObject("$sum", 1);
            BasicDBObject fields = new BasicDBObject();
            fields.put("_id", task.get("$distinct"));
            fields.put("count", sum);
            BasicDBObject newtask = new BasicDBObject("$group", fields);
            newOps.add(newtask);
         }
      }
      //regenerate the SQL and get the count.
      DBQueryBuilder keepdqb = dqb;
      // The temporary builder has to be in dqb before hasNext(), because find() reads dqb to build
      // its SQL.
      if (collection_.db_.featureSet_.productLevel_.serverType_ == 1) {
         dqb = new DBQueryBuilderZ(collection_, newOps);
      }
      else {
         dqb = new DBQueryBuilder(collection_, newOps);
      }
      DBObject dbo = null;
      long count = 0;
      if(hasNext()){
         // Each fetched row is one group, so the row count is the number of distinct values; an
         // empty result leaves count at 0.
         count = result_.size();
      }
      lazyFetch_ = keeplazy;
      // Restoring the saved builder lets later find() calls run the full pipeline again.
      dqb = keepdqb;
      // The count rows are dropped, so a later fetch runs the aggregate itself.
      if (!keepExecuted) {
         hasExecuted_ = false;
         result_.clear();
      }
      return count; 
   }
   
   @Override
   public long count() 
   {
      return size();
   }

   @Override
   public DBCursor batchSize(int size)
   {
      // batchSize is refused with the $limit stage name, like limit().
      throw new DBException(Messages.getText("TXT_0337","$limit"));
   }

   @Override
   public DBCursor skip(int offset)
   {
      // skip() and offset() both point to the $skip stage.
      throw new DBException(Messages.getText("TXT_0337","$skip"));
   }

   @Override
   public DBCursor offset(int offset)
   {
      throw new DBException(Messages.getText("TXT_0337","$skip"));
   }

   @Override
   public DBCursor limit(int limit)
   {
      throw new DBException(Messages.getText("TXT_0337","$limit"));
   }

   @Override
   public DBCursor sort(String fieldToSortBy, int ascending)
   {
      throw new DBException(Messages.getText("TXT_0337","$sort"));
   }

   @Override
   public DBCursor sort(String orderByJsonQuery)
   {
      throw new DBException(Messages.getText("TXT_0337","$sort"));
   }

   @Override
   public DBCursor sort(DBObject orderBy, DBObject orderByOptions)
   {
      throw new DBException(Messages.getText("TXT_0337","$sort"));
   }

   @Override
   public DBCursor sort(DBObject orderBy)
   {
      throw new DBException(Messages.getText("TXT_0337","$sort"));
   }
   
   /**
    * Package code calls this to allow the distinct count in size() and count().
    */
   void useAsDistinct()
   {
      useAsDistinct = true;
   }

   @Override
   protected void find()
   {
      Connection con = getConnection();
      try{
         ArrayList<Object> params = new ArrayList<Object>();
         String sql = null;  
         try {
            // Lazy mode builds the true form; eager mode builds the false form. The retry below
            // always uses the true form.
            if (lazyFetch_) {
               sql = dqb.buildQuery(true);
            }
            else {
               sql = dqb.buildQuery(false);
            }
            // On serverType_ 1 a $timeTravel stage is rejected. Otherwise the database's system
            // and business dates are set before the query runs and cleared in the finally block.
            if (dqb.useTimeTravel()) {
               if (collection_.getDB().featureSet_.productLevel_.serverType_ == 1) {
                  throw new DBException(Messages.getText("TXT_0103","$timeTravel"));
               }
               collection_.getDB().timeTravel(dqb.getSystemDate(), dqb.getBusinessDate());
            }
            Debug.out.println(sql);
            selectProjection_ = dqb.getCurrentSelectProjection();
            params = dqb.getParameters();
            // Unwind stages need a DBObjectRowHandler21 that knows the unwind keys; all other
            // cases go through getRowHandler().
            if (dqb.getUnwindKeys()!=null && dqb.getUnwindKeys().size()>0) {
               rowHandler_ = new DBObjectRowHandler21(collection_, this, selectProjection_);
               ((DBObjectRowHandler21)rowHandler_).setUnwindKeys(dqb.getUnwindKeys());
            }
            else {
               rowHandler_ = getRowHandler(collection_, this, selectProjection_);
            }
            // Any DBObjectRowHandler21, however it was chosen, gets the builder's group, decode,
            // data type and time field lists so it can map result columns back to document fields.
            if (rowHandler_ instanceof DBObjectRowHandler21) {
               ((DBObjectRowHandler21)rowHandler_).setGroupKeys(dqb.getGroupKeys());
               ((DBObjectRowHandler21)rowHandler_).setDecodeKeys(dqb.getDecodeKeys());
               ((DBObjectRowHandler21)rowHandler_).setDataTypes(dqb.getDataTypes());
               ((DBObjectRowHandler21)rowHandler_).setTimeFields(dqb.getTimeFields());
            }
            ResultSet rs = DBData.queryResults(collection_.db_, con, sql, params.toArray());
            if (!lazyFetch_) {
               fetchResultsEagerly(rs);
            }
            else { // lazyFetch_
               iterator_ = new BaseResultIterator<DBObject>(con, rs, rowHandler_);
            }
         }
         catch (DBException ex) {
            // SQL state 22547 triggers one retry. The parameters are cleared and the query is
            // rebuilt in its true form, reusing the row handler chosen above. Any other
            // DBException is logged and rethrown.
            if ("22547".equals(ex.getSQLState())) {
               params.clear();
               sql = dqb.buildQuery(true);
               Debug.out.println(sql);
               ResultSet rs = DBData.queryResults(collection_.db_, con, sql, params.toArray());
               if (!lazyFetch_) {
                  fetchResultsEagerly(rs);
               }
               else { // lazyFetch_
                  iterator_ = new BaseResultIterator<DBObject>(con, rs, rowHandler_);
               }  
            }
            else {
               NoSQLLogger.logThrowable(logger__, ex);
               throw ex;
            }
         }
      }
      finally {
         // Dates are reset to null here, even after an exception, so the time travel setting does
         // not carry over to later statements on the same database object.
         if (dqb.useTimeTravel()) {
            collection_.getDB().timeTravel(null, null);
         }
         // In lazy mode the iterator still reads from the connection, so it is closed here only
         // when no iterator took it over.
         if (!lazyFetch_ || iterator_ == null) {
            DBData.close(con);
         }   
      }
   }
   
   @Override
   protected RowHandler<DBObject> getRowHandler(DBCollection c, DBCursor cursor, DBObject selectProjection)
   {
      // A collection with time travel columns, or a non-empty projection, needs
      // DBObjectRowHandler21; otherwise the basic handler is used. A null collection or projection
      // skips its test.
      if (c != null) {
         if (c.getTimeTravelColumns().length()>0)
            return new DBObjectRowHandler21(c, cursor, selectProjection);
      }
      if (selectProjection != null) {
         if (!selectProjection.entrySet().isEmpty())
            return new DBObjectRowHandler21(c, cursor, selectProjection);
      }
      return getBasicRowHandler(c);
   }
   
   /**
    * Returns the command object holding the original stage list.
    */
   public DBObject getCommand () 
   {
      return cmds;
   }
}
