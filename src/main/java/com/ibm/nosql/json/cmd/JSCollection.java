package com.ibm.nosql.json.cmd;

import com.ibm.nosql.json.JSONUtil;
import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DB;
import com.ibm.nosql.json.api.DBCollection;
import com.ibm.nosql.json.api.DBCursor;
import com.ibm.nosql.json.api.DBException;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.json.api.DBQueryUtils;
import com.ibm.nosql.json.api.WriteResult;
import com.ibm.nosql.json.internal.Debug;
import com.ibm.nosql.json.resources.Messages;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

/**
 * Methods and properties that allow operations on a collection in NoSQL JSON.
 */


@SuppressWarnings({ "deprecation", "rawtypes", "unchecked" })
public class JSCollection extends ScriptableObject {

  private static final long serialVersionUID = 3620493480712736530L;
  
  DBCollection collection_;
  DB db_;
  private int current_fid = 0;
  private Callable functionHandler_;

  
  
  public JSCollection( DB db, String name ) 
  {
    if ( db != null ) {
      collection_ = db.getCollection(name);
      db_ = db;
    }

    functionHandler_ = new FunctionHandler();
    CmdLineUtil.populateFunctionHandler((FunctionHandler) functionHandler_, this );
    
    defineProperty( "__noSuchMethod__", functionHandler_, ScriptableObject.DONTENUM );

  }
  
  
  public Callable getFunctionHandler() {
    return functionHandler_;
  }
  

  
  public String getClassName() {
    return "DBCollection";
  }
  
  
  protected class InsertAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "insert";     
      NativeArray arr = (NativeArray)args[1];
      
      if ( arr.getLength() == 1 ) {        
        if ( arr.get(0, null) instanceof NativeObject ) {
          NativeObject obj = (NativeObject)arr.get(0, null);
          BasicDBObject data = JSCursor.toDBObject(obj);
          String json = data.toString();
          Debug.out.println(json);
          JSONUtil.jsonToDbObject(json);
          collection_.insert(data);
        } else if (arr.get(0, null) instanceof NativeArray) {
        	NativeArray obj = (NativeArray)arr.get(0, null);
        	BasicDBList data = JSCursor.toDBList(obj);
        	String json = data.toString();
        	Debug.out.println(json);
        	JSONUtil.jsonToDbObject(json);
        	ArrayList<DBObject> batch = new ArrayList<DBObject>();
        	Iterator itr = data.iterator();
        	while (itr.hasNext()) {
        		batch.add((DBObject)itr.next());
        	}
        	collection_.insert(batch);
        } else {
          return Messages.getText( "TXT_0100", fct );
        }
      } else {
        throw new RuntimeException(Messages.getText( "TXT_0108", fct, arr.getLength()));
      }
      
      return Messages.getText( "TXT_1000");
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection insert     ---------" );
      System.out.println( " " );
      
      System.out.println( Messages.getText("USE_INSERT"));
      System.out.println( " " );
      System.out.println( " " + Messages.getText("USE_INSERT_ID_GENERATED"));
      System.out.println( " " + Messages.getText("USE_INSERT_ID_SAME_TYPE"));
      
      System.out.println( " " + Messages.getText("USE_NOSQL_JSON_DOC"));
      System.out.println( " " );
      System.out.println( " " + Messages.getText("USE_INSERT_CREATE_COLLECTION"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_USAGE2"));      
      System.out.println( " db.collection.insert(<document>)     ");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " document : " + Messages.getText("USE_INSERT_DOC_ARG1"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " db.books.insert({\"isbn\": \"123-456-789\", \"author\": \"Verne, Jules\",   \"title\": \"Journey to the Center of the Earth\" })" );
    }
  }

  
  protected class RemoveAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "remove";
      NativeArray arr = (NativeArray)args[1];

      WriteResult wr = null;
      int count = 0;
      
      if ( arr.getLength() == 1 ) {                
        
        if ( arr.get(0, null) instanceof NativeObject ) {
          NativeObject obj = (NativeObject)arr.get(0, null);
          BasicDBObject data = JSCursor.toDBObject(obj);          
          wr = collection_.remove(data);
        }
        
      } else {
        if ( arr.getLength() == 0 ) {
          wr = collection_.remove();
        } else {
          throw new RuntimeException( Messages.getText("TXT_1117", fct) );
        }        
      }
      
      if ( wr != null && wr.getLastError() != null && wr.getField("n") != null ) {
        count = wr.getN();
      }
      
      return Messages.getText("TXT_1205", count);     // returns count      
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection remove     ---------" );
      System.out.println( " " );
      System.out.println( Messages.getText("USE_REMOVE"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_USAGE2"));      
      System.out.println( " db.collection.remove([<query>])     ");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " query : " + Messages.getText("USE_REMOVE_QUERY_ARG1"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " db.comments.remove()" );
      System.out.println( " db.comments.remove({status:{$gt:5}}) " );
    }
  }

          
  protected class DropAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "drop";
      WriteResult wr = null; 
      NativeArray arr = (NativeArray)args[1];
      
      if ( arr.getLength() == 0 ) {
        wr = collection_.drop();
        if (wr != null && wr.getLastError() != null && !wr.getLastError().ok() )
          return wr.getLastError().getErrorMessage();
      } else {
        throw new RuntimeException(Messages.getText( "TXT_0109", fct, arr.getLength()));
      }
      
      return Messages.getText( "TXT_1000");
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection drop     ---------" );
      System.out.println( " " );
      System.out.println( Messages.getText("USE_DROP_COLLECTION"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_USAGE2"));      
      System.out.println( " db.collection.drop()     ");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " db.comments.drop()" );
    }
  }
  
  
  protected class FindAction implements FunctionAction
  {
    @SuppressWarnings("cast")
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "find";
      NativeArray arr = (NativeArray)args[1];      
      BasicDBObject query = null;
      BasicDBObject selectProjection = null;     
      Object id = null;
      int limit = 0;
      int offset = 0;
      
      if ( arr.getLength() > 0 ) { 
        if ( arr.get(0, null) instanceof NativeObject ) {
          NativeObject obj = (NativeObject)arr.get(0, null);
          query = JSCursor.toDBObject(obj);
        } else {
          if ( arr.get(0, null) instanceof JSObjectId ) {
            JSObjectId obj = (JSObjectId)arr.get(0, null);
            id = obj.getId();
          } else {
            throw new RuntimeException(Messages.getText( "TXT_1115", Messages.getText("MRI_FIRST"), fct, arr.get(0, null)));
          }
        }
      }
      
      if ( arr.getLength() > 1 ) { 
        if ( ! (arr.get(1, null) instanceof NativeObject ) ) {           
          throw new RuntimeException(Messages.getText( "TXT_1125", Messages.getText("MRI_SECOND"), fct, arr.get(1, null)));
        } else {        
          NativeObject obj = (NativeObject)arr.get(1, null);
          selectProjection = JSCursor.toDBObject(obj);
        }
      }
      
      if ( arr.getLength() > 2 ) { 
        limit = DBQueryUtils.checkLimit(arr.get(2, null), fct, 3);
      } 
      
      if ( arr.getLength() > 3 ) { 
        offset = DBQueryUtils.checkOffset(arr.get(3, null), fct, 4);
      } 
      
      if ( arr.get(0, null) instanceof JSObjectId ) {
        return collection_.findOne( id );  
      } else {        
        DBCursor cursor = collection_.find(query, selectProjection);
      
        cursor.limit(limit);
        cursor.offset(offset);
      
        return new JSCursor(cursor);
      }
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection find     ---------" );
      System.out.println( " " );
      System.out.println( Messages.getText("USE_FIND_DOC"));
      System.out.println( Messages.getText("USE_NOSQL_JSON_DOC"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_USAGE2"));      
      System.out.println( " db.collection.find([<query>, <select>)[.sort(<sort>)][.limit(<limit>)][.skip(<skip>)] ");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " query    - " + Messages.getText("USE_FIND_QUERY_ARG1"));
      System.out.println( " select   - " + Messages.getText("USE_FIND_SELECT_ARG1"));
      System.out.println( "            " + Messages.getText("USE_FIND_SELECT_ARG2",0,1));      
      System.out.println( Messages.getText("USE_FIND_CURSOR_DIRECTIVES"));
      System.out.println( " sort     - " + Messages.getText("USE_FIND_SORT_ARG1"));
      System.out.println( "            " + Messages.getText("USE_FIND_SORT_ARG2",1,-1));
      System.out.println( " limit    - " + Messages.getText("USE_FIND_LIMIT_ARG1"));
      System.out.println( " skip     - " + Messages.getText("USE_FIND_SKIP_ARG1"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_OUTPUT"));
      System.out.println( " document : " + Messages.getText("USE_FIND_OUTPUT_DOC"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " " + Messages.getText("USE_FIND_EX1"));
      System.out.println( " db.collection.find({name:\"Joe\",\"address.zipcode\":95141}).sort({\"address.street\":1}).limit(10).skip(20)" );
    }
  }  

  
  protected class FindOneAction implements FunctionAction
  {
    @SuppressWarnings("cast")
    @Override
    public Object doAction(Object[] args) 
    {      
      String fct = "findOne";
      NativeArray arr = (NativeArray)args[1];      
      BasicDBObject query = null;
      BasicDBObject selectProjection = null;
      BasicDBObject orderBy = null;
      Object id = null;
      int offset = 0;
      
      if ( arr.getLength() > 0 ) {
        if ( arr.get(0, null) instanceof NativeObject ) {
          NativeObject obj = (NativeObject)arr.get(0, null);
          query = JSCursor.toDBObject(obj);
        } else {
          if ( arr.get(0, null) instanceof JSObjectId ) {
            JSObjectId obj = (JSObjectId)arr.get(0, null);
            id = obj.getId();
          } else {
            throw new RuntimeException(Messages.getText( "TXT_1127", Messages.getText("MRI_FIRST"), fct, arr.get(0, null)));
          }
        }              
      }
        
      if ( arr.getLength() > 1 ) {
        if ( arr.get(1, null) instanceof NativeObject ) {
          NativeObject obj = (NativeObject)arr.get(1, null);
          selectProjection = JSCursor.toDBObject(obj);
        } else {
          if ( arr.get(1, null) instanceof Integer ) {
            offset = ((Integer) arr.get(1, null)).intValue();
          } else {
            if ( arr.get(1, null) instanceof Double ) {
              double d = ((Double) arr.get(1, null)).doubleValue();
              double floor = Math.floor(d);
              
              if ( d != floor ) {
                throw new RuntimeException(Messages.getText( "TXT_1162", d ));
              }
              
              offset = (int) floor;
              
            } else {
              throw new RuntimeException(Messages.getText( "TXT_1125", Messages.getText("MRI_SECOND"), fct, arr.get(1, null)));
            }
          }
        }              
      } 
      
      if ( arr.getLength() > 2 ) { 
        if ( arr.get(2, null) instanceof Integer ) {
          offset = ((Integer) arr.get(2, null)).intValue();
        } else {
          if ( arr.get(2, null) instanceof Double ) {
            double d = ((Double) arr.get(2, null)).doubleValue();
            double floor = Math.floor(d);
            
            if ( d != floor ) {
              throw new RuntimeException(Messages.getText( "TXT_1127", Messages.getText("MRI_THIRD"), fct, arr.get(2, null)));
            }
            
            offset = (int) floor;
          } else {
            if ( arr.get(2, null) instanceof NativeObject ) {
              NativeObject orderObj = (NativeObject)arr.get(2, null);
              orderBy = JSCursor.toDBObject(orderObj);
            } else {
              throw new RuntimeException(Messages.getText( "TXT_1127", Messages.getText("MRI_THIRD"), fct, arr.get(2, null)));
            }
          }
        }
      }
      
      DBObject obj = null;
      
      if ( arr.getLength() == 0 ) {
        obj = collection_.findOne();  
      } else {        
        if ( arr.getLength() == 1 ) {
          if ( arr.get(0, null) instanceof JSObjectId ) {
            obj = collection_.findOne( id );  
          } else {
            obj = collection_.findOne(query);
          }
          
        } else {
          if ( arr.getLength() == 2 ) {
            if ( offset != 0 ) {
              obj = collection_.findOne(query,offset);
            } else {              
              obj = collection_.findOne(query,selectProjection);                            
            }            
          } else {
            if ( arr.getLength() > 2 ) {
              if ( offset != 0 ) {
                obj = collection_.findOne(query,selectProjection,offset);
              } else {              
                obj = collection_.findOne(query,selectProjection,orderBy);
              }              
            }
          }
        }
      }
      
      return (obj == null ? "No result was found." : (Object)obj);
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection findOne     ---------" );
      System.out.println( " " );
      System.out.println( Messages.getText("USE_FINDONE"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_USAGE2"));      
      System.out.println( " db.collection.findOne([<query>, <select>, <skip>])");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " query    - " + Messages.getText("USE_FIND_QUERY_ARG1"));
      System.out.println( "            " + Messages.getText("USE_FINDONE_QUERY_ARG2"));
      System.out.println( " select   - " + Messages.getText("USE_FIND_SELECT_ARG1"));
      System.out.println(Messages.getText("USE_FIND_CURSOR_DIRECTIVES"));
      System.out.println( " skip     - " + Messages.getText("USE_FIND_SKIP_ARG1"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_OUTPUT"));
      System.out.println( " document : " + Messages.getText("USE_FINDONE_OUTPUT_DOC"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " " + Messages.getText("USE_FINDONE_EX1"));
      System.out.println( " db.collection.findOne({name:\"Joe\",\"address.zipcode\":95141}, 20)" );
      System.out.println( " " + Messages.getText("USE_FINDONE_EX2")); 
      System.out.println( " db.books.findOne({\"author\":\"Tolkien, J.R\"},{\"price\":0},1)" );
    }
  }
  
 
  protected class FindAndModifyAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args) 
    {   
      String fct = "findAndModify";

      NativeArray arr = (NativeArray)args[1];
      
      DBObject commandObj = null;
      
      DBObject queryObj = null;
      DBObject fieldsObj = null;
      DBObject sortObj = null;
      boolean bRemove = false;
      DBObject updateObj = null;
      boolean bReturnNew = false;
      boolean bUpsert = false;
      boolean bFullResponse = true; 
        
      if ( arr.getLength() > 0 ) { 
        if ( arr.get(0, null) instanceof NativeObject ) {
          NativeObject obj = (NativeObject)arr.get(0, null);
          commandObj = JSCursor.toDBObject(obj);
          
          queryObj = (DBObject) commandObj.get("query");
          fieldsObj = (DBObject) commandObj.get("fields");
          sortObj = (DBObject) commandObj.get("sort");
          bRemove = (boolean) (commandObj.get("remove") != null ? commandObj.get("remove") : false);
          updateObj = (DBObject) commandObj.get("update");
          bReturnNew = (boolean) (commandObj.get("new") != null ? commandObj.get("new") : false);
          bUpsert = (boolean) (commandObj.get("upsert") != null ? commandObj.get("upsert") : false);
          bFullResponse = (boolean) (commandObj.get("fullresponse") != null ? commandObj.get("fullresponse") : true);
          
        } else {
          throw new RuntimeException(Messages.getText( "TXT_1116", Messages.getText("MRI_FIRST"), fct, arr.get(0, null)));
        }
      }
      
      return collection_.findAndModify(queryObj, fieldsObj, sortObj, bRemove, updateObj, 
                                       bReturnNew, bUpsert, bFullResponse);
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection findAndModify     ---------" );
      System.out.println( " " );
      System.out.println( Messages.getText("USE_FINDMODIFY"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_USAGE2"));      
      System.out.println( " db.collection.findAndModify(<spec>) ");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " spec  - " + Messages.getText("USE_FINDMODIFY_SPEC"));
      System.out.println( "   query        - " + Messages.getText("USE_FIND_QUERY_ARG1"));
      System.out.println( "   fields       - " + Messages.getText("USE_FIND_SELECT_ARG1"));
      System.out.println( "                  " + Messages.getText("USE_FIND_SELECT_ARG2",0,1));      
      System.out.println( "   sort         - " + Messages.getText("USE_FIND_SORT_ARG1"));
      System.out.println( "   remove       - " + Messages.getText("USE_FINDMODIFY_REMOVE_ARG1"));
      System.out.println( "                            " + Messages.getText("USE_FINDMODIFY_REMOVE_ARG2"));
      System.out.println( "   update       - " + Messages.getText("USE_FINDMODIFY_UPDATE_ARG1"));
      System.out.println( "   new          - " + Messages.getText("USE_FINDMODIFY_NEW_ARG1"));
      System.out.println( "                            " + Messages.getText("USE_FINDMODIFY_NEW_ARG2"));
      System.out.println( "   upsert       - " + Messages.getText("USE_FINDMODIFY_UPSERT_ARG1"));
      System.out.println( "                            " + Messages.getText("USE_FINDMODIFY_UPSERT_ARG2"));
      System.out.println( "   fullresponse - " + Messages.getText("USE_FINDMODIFY_FULLRESP_ARG1"));
      System.out.println( "                            " + Messages.getText("USE_FINDMODIFY_FULLRESP_ARG2"));      
      System.out.println( " " );
      System.out.println( Messages.getText("USE_OUTPUT"));
      System.out.println( " document : " + Messages.getText("USE_FINDONE_OUTPUT_DOC"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " " + Messages.getText("USE_FINDMODIFY_EX1"));
      System.out.println( " db.mycollection.findAndModify({update : {$set : {author : \"Mark Twain\"}}, fields : { abstract : 0}})" );
      System.out.println( " ");
      System.out.println( " " + Messages.getText("USE_FINDMODIFY_EX2"));
      System.out.println( " db.mycollection.findAndModify({query : {name : \"Joe\"}, update : {$set : {age : 6}}})" );
      System.out.println( " ");
      System.out.println( Messages.getText("USE_OUTPUT"));
      System.out.println( " {");      
      System.out.println( " \"lastErrorObject\":");
      System.out.println( "  {");
      System.out.println( "  \"updatedExisting\":true,");
      System.out.println( "  \"n\":1,");
      System.out.println( "  \"err\": null ,");
      System.out.println( "  \"ok\":1");
      System.out.println( "  },");
      System.out.println( " \"value\":");
      System.out.println( "  {");
      System.out.println( "  \"_id\":{\"$oid\":\"51cdc007927a75e5a8c327e3\"},");
      System.out.println( "  \"name\":\"Joe\",");
      System.out.println( "  \"age\":5");
      System.out.println( "  }");
      System.out.println( " }");
      
    }
  }
 

  protected class SaveAction implements FunctionAction
  {
    @SuppressWarnings("cast")
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "save";
      NativeArray arr = (NativeArray)args[1];
      BasicDBObject saveObj = null;
      
      if ( arr.getLength() <= 0 ) {
        throw new RuntimeException(Messages.getText( "TXT_0108", fct, arr.getLength()));
      }
      
      // Check the argument is a document.
      
      if ( arr.get(0, null) instanceof NativeObject ) {
        NativeObject obj = (NativeObject)arr.get(0, null);
        saveObj = JSCursor.toDBObject(obj);
      } else {
        if ( arr.get(0, null) instanceof BasicDBObject ) {
          saveObj = (BasicDBObject)arr.get(0, null);
        } else {
          throw new RuntimeException(Messages.getText("TXT_1116", Messages.getText("MRI_FIRST"), fct, arr.get(0, null)));
        }
      }
            
      collection_.save(saveObj);
      
      return Messages.getText( "TXT_1000");
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection save     ---------" );
      System.out.println( " " );
      System.out.println( Messages.getText("USE_SAVE_DOC"));
      System.out.println( " " );
      System.out.println( " " + Messages.getText("USE_SAVE_REPLACE"));
      System.out.println( " " + Messages.getText("USE_SAVE_INSERT"));
      System.out.println( " " + Messages.getText("USE_NOSQL_JSON_DOC"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_USAGE2"));      
      System.out.println( " db.collection.save(<document>)     ");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " document : " + Messages.getText("USE_SAVE_DOC_ARG1"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " db.books.save({\"isbn\": \"123-456-234\", \"author\": \"Verne, Jules\",   \"title\": \"Mysterious Island\" })" );
    }
  }
  
 

  protected class UpdateAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "update";
      NativeArray arr = (NativeArray)args[1];
      
      BasicDBObject query = null;
      BasicDBObject updateSpec = null;
      boolean upsert = false;
      boolean multi = false;

      
      if ( arr.getLength() > 0 ) {
        if ( ! (arr.get(0, null) instanceof NativeObject ) ) {           
          throw new RuntimeException(Messages.getText( "TXT_1115", Messages.getText("MRI_FIRST"), fct, arr.get(0, null)));
        } 
        NativeObject obj = (NativeObject)arr.get(0, null);
        query = JSCursor.toDBObject(obj);        
      }
      
      
      if ( arr.getLength() > 1 ) {
        if ( ! (arr.get(1, null) instanceof NativeObject ) ) {           
          throw new RuntimeException(Messages.getText( "TXT_1141", Messages.getText("MRI_SECOND"), fct, arr.get(1, null)));
        } 
        NativeObject obj = (NativeObject)arr.get(1, null);
        updateSpec = JSCursor.toDBObject(obj);
      }
      
      if ( arr.getLength() > 2 ) {
        if ( arr.get(2, null) instanceof Boolean ) {
          upsert = (Boolean)arr.get(2, null);
        } else {
          if ( arr.get(2, null) instanceof Number ) {
            if ( ((Number)arr.get(2, null)).intValue() == 1 ) {
              upsert = true;
            }
          } else {        
            if ( arr.get(2, null) instanceof String ) {
              upsert = Boolean.valueOf((String)arr.get(2, null));
            } else {
              throw new RuntimeException(Messages.getText( "TXT_1142", Messages.getText("MRI_THIRD"), fct, arr.get(2, null)));
            }
          }
        }
      }
      
      if ( arr.getLength() > 3 ) {
        if ( arr.get(3, null) instanceof Boolean ) {
          multi = (Boolean)arr.get(3, null);
        } else {
          if ( arr.get(3, null) instanceof Number ) {
            if ( ((Number)arr.get(3, null)).intValue() == 1 ) {
              multi = true;
            }
          } else {        
            if ( arr.get(3, null) instanceof String ) {
              multi = Boolean.valueOf((String)arr.get(3, null));
            } else {
              throw new RuntimeException(Messages.getText( "TXT_1143", Messages.getText("MRI_FOURTH"), fct, arr.get(3, null)));
            }
          }
        }
      }
      
      int count = 0;
      boolean bUpdatedExisting = false;
      
      WriteResult wr = collection_.update(query,updateSpec,upsert,multi,collection_.getWriteConcern());
      
      if ( wr != null && wr.getLastError() != null ) {
        
        if ( wr.getField("n") != null ) {
          count = wr.getN();
        }
        
        if ( wr.getField("updatedExisting") != null ) {
          bUpdatedExisting = (boolean)wr.getField("updatedExisting");
        }        
      }
      
      if ( ! bUpdatedExisting && count > 0 ) {        
        return Messages.getText("TXT_1203", count);     // returns count of upserted      
      } 
      
      return Messages.getText("TXT_1204", count);     // returns count of records updated
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection update     ---------" );
      System.out.println( " " );
      System.out.println( Messages.getText("USE_UPDATE_DOC"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_USAGE2"));      
      System.out.println( " db.collection.update(<query>, <updFields> [, <upsert>, <multi>])   ");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " query     - " + Messages.getText("USE_FIND_QUERY_ARG1"));
      System.out.println( " updFields - " + Messages.getText("USE_UPDATE_FIELDS_ARG1"));
      System.out.println( "             " + Messages.getText("USE_UPDATE_FIELDS_ARG2"));
      System.out.println( " upsert    - " + Messages.getText("USE_UPDATE_UPSERT_ARG1"));
      System.out.println( "                       " + Messages.getText("USE_UPDATE_UPSERT_ARG2"));    
      System.out.println( " multi     - " + Messages.getText("USE_UPDATE_MULTI_ARG1"));
      System.out.println( "                       " + Messages.getText("USE_UPDATE_MULTI_ARG2"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " db.books.update({\"isbn\": \"123-456-234\"}, { $set :{\"price\": 9.80 }})" );    
      System.out.println( " db.books.update({\"isbn\": \"123-456-234\"}, { $set :{\"price\": 9.80 }},true,true)" );
    }
  }
  
  
  private static String getCreateIndexResult( String prefix, WriteResult wr)
  {
    String indexName = null;
        
    if ( wr != null && wr.getLastError() != null ) {
      indexName = (String)wr.getField("indexName");

      if ( ! wr.getLastError().ok() ) {
        return Messages.getText("TXT_1148", prefix + " <" + indexName + ">", wr.getLastError().getErrorMessage());
      }
    }
    
    return Messages.getText("TXT_1207", prefix + " <" + indexName + ">");
  }

  private static String getRemoveIndexResult(WriteResult wr) 
  {
    String indexName = null;
  
    if ( wr != null && wr.getLastError() != null ) {
      
      indexName = (String)wr.getField("indexName");
      
      if ( ! wr.getLastError().ok() ) {
        return Messages.getText("TXT_1130", indexName, wr.getLastError().getErrorMessage());
      }
    }
  
    return Messages.getText("TXT_1208", indexName);
  }
  
  

  protected class EnsureIndexAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "ensureIndex";       
      NativeArray arr = (NativeArray)args[1];
      
      String indexName = null;
      WriteResult wr = null;
      BasicDBObject indexSpec = null;
      BasicDBObject indexOptions = null;
      boolean unique = false;     
           
      
      if ( arr.getLength() == 0 ) {
        throw new RuntimeException(Messages.getText( "TXT_1137", fct, "" ));
      }
      
      // ensureIndex() behavior:
      //    ensureIndex( {key: order} )           -- creates an index
      //    ensureIndex( {key: order}, options )  -- indexOptions is a BasicDBObject with an index name and/or unique flag
      //    ensureIndex( {key: order}, name )     -- indexName with no unique flag is assumed.
      //    ensureIndex( {key: order}, name_string, unique )    -- indexName with an optional unique flag
      
      if ( arr.getLength() > 0 ) {
        if ( ! (arr.get(0, null) instanceof NativeObject ) ) {           
          throw new RuntimeException(Messages.getText( "TXT_1137", fct, arr.get(0, null)));
        } else {
          NativeObject obj = (NativeObject)arr.get(0, null);
          indexSpec = JSCursor.toDBObject(obj);
          
          Set<String> keySet = indexSpec.keySet();
          
          if ( keySet.size() == 0 ) {
            throw new RuntimeException(Messages.getText( "TXT_1137", fct, arr.get(0, null)));
          }          
        }
      } 
      
      
      if ( arr.getLength() > 1 ) {
        
        if ( arr.get(1, null) instanceof NativeObject ) {
            NativeObject options = (NativeObject)arr.get(1, null);
            indexOptions = JSCursor.toDBObject(options);
        } else {
          if ( arr.get(1, null) instanceof String ) {
            indexName = (String)arr.get(1, null);
          } else {
            if ( arr.get(1, null) != null ) {
              throw new RuntimeException(Messages.getText( "TXT_1139", "ensureIndex()", arr.get(1, null)));
            }
          }            
        }
      }
      
      if ( arr.getLength() > 2 ) {        
        if ( ! (arr.get(2, null) instanceof Boolean ) ) {
          throw new RuntimeException(Messages.getText( "TXT_1140", "ensureIndex()", arr.get(2, null)));
        } else {
          unique = (Boolean)arr.get(2, null);
        }
      }
      
      if ( indexOptions != null ) {
        wr = collection_.ensureIndex( indexSpec, indexOptions );
      } else {      
        wr = collection_.ensureIndex( indexSpec, indexName, unique, false, false );
      }      
      
      return JSCollection.getCreateIndexResult( "Index", wr );
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection ensureIndex     ---------" );
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ENSUREIDX"));
      System.out.println( " " ); 
      System.out.println( Messages.getText("USE_USAGE2"));
      System.out.println( " db.collection.ensureIndex(<indexSpec> [, <indexName>, <unique>])     ");
      System.out.println( " db.collection.ensureIndex(<indexSpec> [, <indexOptions>])     ");
      System.out.println( " " ); 
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " indexSpec:  ");
      System.out.println( "    field     - " + Messages.getText("USE_ENSUREIDX_FIELD_ARG1"));
      System.out.println( "                " + Messages.getText("USE_ENSUREIDX_FIELD_ARG2"));
      System.out.println( "    sortorder - " + Messages.getText("USE_ENSUREIDX_SORTORDER_ARG1",1,-1));
      System.out.println( " indexName:  " + Messages.getText("USE_ENSUREIDX_IDXNAME_ARG1"));
      System.out.println( " unique   :  " + Messages.getText("USE_ENSUREIDX_UNIQUE_ARG1"));
      System.out.println( " indexOptions:  " + Messages.getText("USE_OPTIONAL"));
      System.out.println( "    name   - " + Messages.getText("USE_ENSUREIDX_NAME_ARG1"));
      System.out.println( "    array  - " + Messages.getText("USE_ENSUREIDX_ARR_ARG1"));
      System.out.println( "    unique - " + Messages.getText("USE_ENSUREIDX_UNIQUE_ARG1_2"));
      System.out.println( " " ); 
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " db.comments.ensureIndex({author: 1}) ");
      System.out.println( " db.comments.ensureIndex({author:[1, \"$string\", 50]}) ");
      System.out.println( " db.comments.ensureIndex({author: 1}, \"authoridx\", false) ");
    }
  }

  
  protected class CreateIndexAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "createIndex";       
      NativeArray arr = (NativeArray)args[1];
      
      String indexName = null;
      WriteResult wr = null;
      BasicDBObject indexSpec = null;
      BasicDBObject indexOptions = null;
      boolean unique = false;     
           
      if ( arr.getLength() == 0 ) {
        throw new RuntimeException(Messages.getText( "TXT_1137", fct, "" ));
      }
      
      if ( arr.getLength() > 0 ) {
        if ( ! (arr.get(0, null) instanceof NativeObject ) ) {           
          throw new RuntimeException(Messages.getText( "TXT_1137", fct, arr.get(0, null)));
        } else {
          NativeObject obj = (NativeObject)arr.get(0, null);
          indexSpec = JSCursor.toDBObject(obj);
          
          Set<String> keySet = indexSpec.keySet();
          
          if ( keySet.size() == 0 ) {
            throw new RuntimeException(Messages.getText( "TXT_1137", fct, arr.get(0, null)));
          }          
        }
      } 
      
      
      if ( arr.getLength() > 1 ) {
        
        if ( arr.get(1, null) instanceof NativeObject ) {
            NativeObject options = (NativeObject)arr.get(1, null);
            indexOptions = JSCursor.toDBObject(options);
        } else {
          if ( arr.get(1, null) instanceof String ) {
            indexName = (String)arr.get(1, null);
          } else {
            if ( arr.get(1, null) != null ) {
              throw new RuntimeException(Messages.getText( "TXT_1139", "createIndex()", arr.get(1, null)));
            }
          }            
        }
      }
           
      wr = collection_.createIndex( indexSpec, indexOptions);
      
      return JSCollection.getCreateIndexResult( "Index", wr );
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection createIndex     ---------" );
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ENSUREIDX"));
      System.out.println( " " ); 
      System.out.println( Messages.getText("USE_USAGE2"));
      System.out.println( " db.collection.createIndex(<indexSpec> [, <indexOptions>])");
      System.out.println( " " ); 
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " indexSpec:  ");
      System.out.println( "    field     - " + Messages.getText("USE_ENSUREIDX_FIELD_ARG1"));
      System.out.println( "                " + Messages.getText("USE_ENSUREIDX_FIELD_ARG2"));
      System.out.println( "    sortorder - " + Messages.getText("USE_ENSUREIDX_SORTORDER_ARG1",1,-1));
      System.out.println( " indexOptions:  " + Messages.getText("USE_OPTIONAL"));
      System.out.println( "    name   - " + Messages.getText("USE_ENSUREIDX_NAME_ARG1"));
      System.out.println( "    array  - " + Messages.getText("USE_ENSUREIDX_ARR_ARG1"));
      System.out.println( "    unique - " + Messages.getText("USE_ENSUREIDX_UNIQUE_ARG1_2"));
      System.out.println( " " ); 
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " db.comments.createIndex({author: 1}, {}) ");
    }
  }
  
  
  protected class CreateIndexForTextAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "createIndexForText";       
      NativeArray arr = (NativeArray)args[1];
      
      String indexName = null;
      WriteResult wr = null;
      BasicDBObject indexSpec = null;
      BasicDBObject indexOptions = null;
      boolean unique = false;     
           
      if ( arr.getLength() > 0 ) {
        if ( ! (arr.get(0, null) instanceof NativeObject ) ) {           
          throw new RuntimeException(Messages.getText( "TXT_1171", fct, arr.get(0, null)));
        } else {
          NativeObject obj = (NativeObject)arr.get(0, null);
          indexSpec = JSCursor.toDBObject(obj);
          
          Set<String> keySet = indexSpec.keySet();
          
          if ( keySet.size() == 0 ) {
            throw new RuntimeException(Messages.getText( "TXT_1171", fct, "" ));
          }          
        }
      } 
      
      
      if ( arr.getLength() > 1 ) {
        
        if ( arr.get(1, null) instanceof String ) {
          indexName = (String)arr.get(1, null);
        } else {
          if ( arr.get(1, null) != null ) {
            throw new RuntimeException(Messages.getText( "TXT_1173", Messages.getText("MRI_SECOND"), fct, arr.get(1, null)));
          }
        }            
      }
      
      if ( arr.getLength() > 2 ) {
        throw new RuntimeException(Messages.getText( "TXT_0108", fct, arr.getLength()));    
      }
      

      wr = collection_.createFullTextIndex( indexSpec, indexName);
      
      return JSCollection.getCreateIndexResult( "Text Index", wr );
    }
    
    @Override
    public void help() {
      System.out.println( Messages.getText("USE_CREATE_TEXT_IDX_HELP"));
    }
  }
    
  
  protected class DistinctAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "distinct";
             
      NativeArray arr = (NativeArray)args[1];
      BasicDBObject query = null;    
      BasicDBObject keyObject = null;
      int limit = 0;
      int offset = 0;      
      String listkey = "";
      boolean useList = false;
      
      if ( arr.getLength() > 0 ) { 
        if ( arr.get(0, null) instanceof String ) {
          useList = true;
          listkey = (String)arr.get(0, null);
          keyObject = new BasicDBObject(listkey, 1);
        } else {
          if ( ! (arr.get(0, null) instanceof NativeObject ) ) {           
            throw new RuntimeException(Messages.getText( "TXT_1121", Messages.getText("MRI_FIRST"), fct, arr.get(0, null)));
          } else {        
            NativeObject obj = (NativeObject)arr.get(0, null);
            keyObject = JSCursor.toDBObject(obj);
          } 
        }
      }   
      
      if ( arr.getLength() > 1 ) { 
        if ( ! (arr.get(1, null) instanceof NativeObject ) ) {           
          throw new RuntimeException(Messages.getText( "TXT_1115", Messages.getText("MRI_SECOND"), fct, arr.get(1, null)));
        } else {        
          NativeObject obj = (NativeObject)arr.get(1, null);
          query = JSCursor.toDBObject(obj);
        }
      }
      
      if ( arr.getLength() > 2 ) { 
        limit = DBQueryUtils.checkLimit(arr.get(2, null), fct, 3);
      } 
      
      if ( arr.getLength() > 3 ) { 
        offset = DBQueryUtils.checkOffset(arr.get(3, null),"distinct", 4);
      }      
      
      if ( useList ) {
        List elements = collection_.distinct(listkey, query, null, limit, offset);
        return String.valueOf(elements);
      } else {
        DBCursor cursor = collection_.distinctAsCursor(keyObject, query, null, limit, offset);
        return new JSCursor(cursor);    
      }      
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection distinct     ---------" );
      System.out.println( " " );
      System.out.println( Messages.getText("USE_DISTINCT"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_USAGE2"));
      System.out.println( " db.collection.distinct(<attribute> [, <query>, limit, offset]) ");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " attribute  - " + Messages.getText("USE_DISTINCT_ATTR_ARG1"));
      System.out.println( "              " + Messages.getText("USE_DISTINCT_ATTR_ARG2"));
      System.out.println( "              " + Messages.getText("USE_DISTINCT_ATTR_ARG3"));
      System.out.println( " query      - " + Messages.getText("USE_FIND_QUERY_ARG1"));
      System.out.println( " limit      - " + Messages.getText("USE_FIND_LIMIT_ARG1"));
      System.out.println( " offset     - " + Messages.getText("USE_FIND_SKIP_ARG1"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_OUTPUT"));
      System.out.println( " " + Messages.getText("USE_DISTINCT_OUTPUT"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " (1) db.mycoll.distinct(\"type\") ");
      System.out.println( " (2) db.mycoll.distinct({\"type\":1, \"category\":1}, {\"rating\": 5}, 1)");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_SAMPLE_OUTPUT", 1));
      System.out.println( "[Fantasy, Mystery]");      
      System.out.println( Messages.getText("USE_SAMPLE_OUTPUT", 2));
      System.out.println( " Row 1:                              ");
      System.out.println( " {" );
      System.out.println( " \"type\": \"DVD\"," );
      System.out.println( " \"category\": \"Fantasy\" " );
      System.out.println( " }");  
      System.out.println( Messages.getText("USE_AGG_ARR_NOT_SUPPORTED"));
    }
  }
  
  
  protected class GroupAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "group";          
      NativeArray arr = (NativeArray)args[1];
      BasicDBObject query = null;    
      BasicDBObject keyObject = null;
      int limit = 0;
      int offset = 0;      
      
      if ( arr.getLength() > 0 ) { 
        if ( arr.get(0, null) instanceof String ) {
          String key = (String)arr.get(0, null);
          keyObject = new BasicDBObject(key, 1);
        } else {
          if ( ! (arr.get(0, null) instanceof NativeObject ) ) {           
            throw new RuntimeException(Messages.getText( "TXT_1122", Messages.getText("MRI_FIRST"), fct, arr.get(0, null)));
          } else {        
            NativeObject obj = (NativeObject)arr.get(0, null);
            keyObject = JSCursor.toDBObject(obj);
          } 
        }
      }   
      
      if ( arr.getLength() > 1 ) { 
        if ( ! (arr.get(1, null) instanceof NativeObject ) ) {           
          throw new RuntimeException(Messages.getText( "TXT_1115", Messages.getText("MRI_SECOND"), fct, arr.get(1, null)));
        } else {        
          NativeObject obj = (NativeObject)arr.get(1, null);
          query = JSCursor.toDBObject(obj);
        }
      }
      
      if ( arr.getLength() > 2 ) { 
        limit = DBQueryUtils.checkLimit(arr.get(2, null), fct, 3);
      } 
      
      if ( arr.getLength() > 3 ) { 
        offset = DBQueryUtils.checkOffset(arr.get(3, null), fct, 4);
      }
      
      DBCursor cursor = collection_.groupAsCursor(keyObject, query, null, limit, offset);
      return new JSCursor(cursor);    
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection group     ---------" );
      System.out.println( " " );
      System.out.println( Messages.getText("USE_AGG_GROUP"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_USAGE2"));
      System.out.println( " db.collection.group(<definition> [, <query>, limit, offset]) ");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " definition - " + Messages.getText("USE_AGG_GROUP_DEF_ARG1"));
      System.out.println( " query      - " + Messages.getText("USE_FIND_QUERY_ARG1"));
      System.out.println( " limit      - " + Messages.getText("USE_FIND_LIMIT_ARG1"));
      System.out.println( " offset     - " + Messages.getText("USE_FIND_SKIP_ARG1"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_OUTPUT"));
      System.out.println(Messages.getText("USE_AGG_GROUP_OUTPUT"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " (1) db.groupCollection.group({\"_id\": \"$author\",  \"avgpages\": {\"$avg\": \"$pages\"}} ) ");
      System.out.println( Messages.getText("USE_AGG_GROUP_EX2"));
      System.out.println( " (2) db.groupCollection.group(");
      System.out.println( "      {\"_id\":{\"author\": 1, \"rating\": 1}, ");
      System.out.println( "            \"avgpages\": {\"$avg\": \"$pages\"}} ,");
      System.out.println( "      {\"topic\": \"Mystery\"}, 2, 3)");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_SAMPLE_OUTPUT", 2));
      System.out.println( " Row 1:                              ");
      System.out.println( " {" );
      System.out.println( " \"_id\":{\"author\":\"Christie\",\"rating\":\"4\"}, " );
      System.out.println( " \"avgpages\": 230.0 " );
      System.out.println( " }");
      System.out.println( Messages.getText("USE_AGG_ARR_NOT_SUPPORTED"));
    }
  }
  
  
  protected class AggregateAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "aggregate";
      NativeArray arr = (NativeArray)args[1];
      DBObject pipeobj = null;
      DBCursor cursor = null;
      boolean badObject = false;
        
      if ( arr.getLength() == 0 ) {
        throw new RuntimeException(Messages.getText( "TXT_1118", fct, null ));
      }
      
      if ( arr.get(0, null) instanceof NativeObject ) {
        NativeObject obj = (NativeObject)arr.get(0, null);
        pipeobj = JSCursor.toDBObject(obj);

        if ( arr.getLength() != 1 ) {
          
          DBObject [] al = new DBObject [(int) arr.getLength() - 1];
                  
          for (int i = 1; i < arr.getLength(); i++) {
           
            if ( ! (arr.get(i, null) instanceof NativeObject ) ) {
              badObject = true;
              break;
            }                          
                        
            NativeObject pobj = (NativeObject)arr.get(i, null);
            BasicDBObject bobj = JSCursor.toDBObject(pobj);
            al[i-1] = (DBObject) bobj;                        
          }
          
          if ( ! badObject ) {
            cursor = collection_.aggregateAsCursor(pipeobj, al);
          }          
          
        } else {
          cursor = collection_.aggregateAsCursor(pipeobj);
        }
        
      } else {
        badObject = true;
      }
      
      if ( badObject ) {
        throw new RuntimeException(Messages.getText( "TXT_1118", fct, arr.get(0, null) ));  
      }
      
      return new JSCursor(cursor);    
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection aggregate     ---------" );
      System.out.println( " " );
      System.out.println( Messages.getText("USE_AGG"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_USAGE2"));
      System.out.println( " db.collection.aggregate(<tasks>) - " + Messages.getText("USE_AGG_RETRIEVE_ATTR"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " definition - " + Messages.getText("USE_AGG_GROUP_DEF_ARG1"));
      System.out.println( " query      - " + Messages.getText("USE_FIND_QUERY_ARG1"));
      System.out.println( " tasks:  ");
      System.out.println( "   $group   - " + Messages.getText("USE_AGG_TASK_GROUP"));
      System.out.println( "   $limit   - " + Messages.getText("USE_AGG_TASK_LIMIT"));
      System.out.println( "   $match   - " + Messages.getText("USE_AGG_TASK_MATCH"));
      System.out.println( "   $project - " + Messages.getText("USE_AGG_TASK_PROJ"));
      System.out.println( "   $skip    - " + Messages.getText("USE_AGG_TASK_SKIP"));
      System.out.println( "   $sort    - " + Messages.getText("USE_AGG_TASK_SORT"));      
      
      System.out.println( " " );
      System.out.println( Messages.getText("USE_OUTPUT"));
      System.out.println(Messages.getText("USE_AGG_GROUP_OUTPUT"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " db.furniture.aggregate(");
      System.out.println( "   {\"$group\":{\"_id\":{\"type\":\"$type\",\"color\":\"$color\"},");
      System.out.println( "                \"countavg\":{\"$avg\":\"$count\"}}}, ");
      System.out.println( "   {\"$sort\":{\"_id.color\":-1}}, ");
      System.out.println( "   {\"$limit\":3},");
      System.out.println( "   {\"$project\":{\"type\":\"_id.type\",");
      System.out.println( "               \"color\":\"_id.color\",");
      System.out.println( "               \"proavg\":\"countavg\"}}) ");      
      
      System.out.println( Messages.getText("USE_AGG_ARR_NOT_SUPPORTED"));
    }
  }  

  protected class CountAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args)
    {
      NativeArray arr = (NativeArray)args[1];
      String fct = "count";
      
      if ( arr.getLength() == 1 ) {                
        NativeObject obj = (NativeObject)arr.get(0, null);
        if ( obj == null ) {
          throw new RuntimeException( Messages.getText("TXT_1117", fct) );
        }
        BasicDBObject query = JSCursor.toDBObject( obj );        
        Long count = collection_.count( query );
        
        return count;
        
      } 
      
      if ( arr.getLength() == 0 ) {
          Long count = collection_.count();
          return count;
      }
        
      throw new RuntimeException( Messages.getText("TXT_1117", fct) );      
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection count     ---------" );
      System.out.println( " " );

      System.out.println(Messages.getText("USE_AGG_COUNT"));      
      System.out.println( " " );      
      System.out.println( Messages.getText("USE_USAGE2"));
      System.out.println( " db.collection.count([<query>])    ");
      System.out.println( " " );      
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " query     - " + Messages.getText("USE_FIND_QUERY_ARG1"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_OUTPUT"));
      System.out.println( " " + Messages.getText("USE_NUM_DOCS"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " db.comments.count()");
      System.out.println( " db.comments.count({author: \"Smith, John\"})");
      System.out.println( " ");
    }
  }
  

  protected class RemoveIndexAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "removeIndex";       
      NativeArray arr = (NativeArray)args[1];
      
      String indexName = null;
      WriteResult wr = null;
           
      if ( arr.getLength() == 1 ) {
        
        if ( arr.get(0, null) instanceof NativeObject ) {
          
          NativeObject obj = (NativeObject)arr.get(0, null);
          
          BasicDBObject indexSpec = JSCursor.toDBObject(obj);          
          Set<String> keySet = indexSpec.keySet();
          
          if ( keySet.size() == 0 ) {
            throw new RuntimeException(Messages.getText( "TXT_1136", fct, "" ));
          }        
               
          wr = collection_.removeIndex(indexSpec);          
          
        } else {
          
          if ( arr.get(0, null) instanceof String ) {
            indexName = (String)arr.get(0, null);
            
            if ( indexName.length() == 0 ) {
              throw new RuntimeException(Messages.getText( "TXT_1136", fct, arr.get(0, null)));    
            }         
            
            wr = collection_.removeIndex(indexName);         
            
          } else {
            throw new RuntimeException(Messages.getText( "TXT_1136", fct, arr.get(0, null)));
          }                     
        }
      } else {
        throw new RuntimeException(Messages.getText( "TXT_1136", fct, arr));       
      }
                 
      return JSCollection.getRemoveIndexResult(wr);
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection removeIndex     ---------" );
      System.out.println( " ");
      System.out.println( Messages.getText("USE_REMOVE_IDX"));
      System.out.println( " ");
      System.out.println( Messages.getText("USE_USAGE2"));
      System.out.println( " db.collection.removeIndex(<indexSpec>)     ");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " indexSpec : " + Messages.getText("USE_REMOVE_IDX_SPEC"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " db.comments.removeIndex(\"authorix\")" );
      System.out.println( " db.comments.removeIndex({author:[1, \"$string\", 50]}) " );
    }
  }
  
  
  protected class DropIndexAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "dropIndex";       
      NativeArray arr = (NativeArray)args[1];
      
      String indexName = null;
      WriteResult wr = null;
           
      if ( arr.getLength() == 1 ) {
        
        if ( arr.get(0, null) instanceof NativeObject ) {
          
          NativeObject obj = (NativeObject)arr.get(0, null);
          
          BasicDBObject indexSpec = JSCursor.toDBObject(obj);          
          Set<String> keySet = indexSpec.keySet();
          
          if ( keySet.size() == 0 ) {
            throw new RuntimeException(Messages.getText( "TXT_1136", fct, "" ));
          }        
               
          wr = collection_.dropIndex(indexSpec);          
          
        } else {
          
          if ( arr.get(0, null) instanceof String ) {
            indexName = (String)arr.get(0, null);
            
            if ( indexName.length() == 0 ) {
              throw new RuntimeException(Messages.getText( "TXT_1136", fct, arr.get(0, null)));    
            }         
            
            wr = collection_.dropIndex(indexName);         
            
          } else {
            throw new RuntimeException(Messages.getText( "TXT_1136", fct, arr.get(0, null)));
          }                     
        }
      } else {
        throw new RuntimeException(Messages.getText( "TXT_1136", fct, arr));       
      }
                 
      return JSCollection.getRemoveIndexResult(wr);
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection dropIndex     ---------" );
      System.out.println( " ");
      System.out.println( Messages.getText("USE_DROP_IDX"));
      System.out.println( " ");
      System.out.println( Messages.getText("USE_USAGE2"));
      System.out.println( " db.collection.dropIndex(<indexSpec>)     ");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " indexSpec : " + Messages.getText("USE_DROP_IDX_SPEC"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " db.comments.dropIndex(\"authorix\")" );
      System.out.println( " db.comments.dropIndex({author:[1, \"$string\", 50]}) " );
    }
  }

  
  protected class DropIndexForTextAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "dropIndexForText";
      NativeArray arr = (NativeArray)args[1];
      
      String indexName = null;
      WriteResult wr = null;
      boolean noname = true;
           
      if ( arr.getLength() == 1 ) {        
        if ( arr.get(0, null) instanceof String ) {
          indexName = (String)arr.get(0, null);
          if ( indexName.length() > 0 ) {
            noname = false;
            wr = collection_.removeIndexForText(indexName);    
          }
        }
      } 
      
      if ( noname ) {
        throw new RuntimeException(Messages.getText( "TXT_1172", fct, ""));
      }
            
      return JSCollection.getRemoveIndexResult(wr);
    }
    
    @Override
    public void help() {
      System.out.println( "Drop Index for Text Function");
    }
  }


  protected class UpdateIndexForTextAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args) 
    {
      String fct = "updateIndexForText";
      NativeArray arr = (NativeArray)args[1];      
      String indexName = null;
      boolean noname = true;
           
      if ( arr.getLength() == 1 ) {        
        if ( arr.get(0, null) instanceof String ) {
          indexName = (String)arr.get(0, null);
          if ( indexName.length() > 0 ) {
            noname = false;
            indexName = collection_.updateIndexForText(indexName);    
          }
        }
      } 
      
      if ( noname ) {
        throw new RuntimeException(Messages.getText( "TXT_1172", fct, ""));
      }
                  
      return Messages.getText("TXT_1215", indexName);
    }
    
    @Override
    public void help() {
      System.out.println( "Update Index for Text Function");
    }
  }

  
  protected class MarkTypeAction implements FunctionAction
  {
	    @Override
	    public Object doAction(Object[] args) 
	    {
	      String fct = "markType";
	      NativeArray arr = (NativeArray)args[1];
	      
	      if ( arr.getLength() == 1 ) {
	        
	        if ( arr.get(0, null) instanceof NativeObject ) {
	          NativeObject obj = (NativeObject)arr.get(0, null);
	          BasicDBObject data = JSCursor.toDBObject(obj);	          
            collection_.markType(data);	          
	        } else {
            return Messages.getText( "TXT_0100", fct );	          
	        }
	      } else {
	        throw new RuntimeException(Messages.getText( "TXT_1131", fct, arr.getLength()));
	      }
	      
	      return Messages.getText( "TXT_1000");
	    }
	    
	    @Override
	    public void help() {
  	    System.out.println( "---------     help collection markType     ---------" );
  	    System.out.println( " " );
  	    
  	    System.out.println(Messages.getText("USE_MARK_TYPE"));  	    
  	    System.out.println(Messages.getText("USE_MARK_TYPE2"));
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_USAGE2"));      
  	    System.out.println( " db.collection.markType({field:type}) ");
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_ARGS"));
  	    System.out.println( " field    - " + Messages.getText("USE_MARK_TYPE_FIELD_ARG1"));
  	    System.out.println( " type     - " + Messages.getText("USE_MARK_TYPE_ARG1"));
  	    System.out.println( "            " + Messages.getText("USE_MARK_TYPE_ARG2"));
  	    
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_EXAMPLES"));
  	    System.out.println( " db.coll.markType({age:\"$int\"})" );
  	    System.out.println( " db.coll.markType({age:null})" ); 
	    }
  }
	   
  protected class SampleSchemaAction implements FunctionAction
  {
	    @Override
	    public Object doAction(Object[] args) 
	    {
	      String fct = "sampleSchema";
	      NativeArray arr = (NativeArray)args[1];
	      int count = 0;
	      
	      if ( arr.getLength() == 0 ) {
	        count = 0;
	      } else {
  	      if ( arr.getLength() != 1 ) {
  	        throw new RuntimeException(Messages.getText( "TXT_1132", fct, arr.get(1, null)));
  	      }
      	      
  	      if ( arr.get(0, null) instanceof Integer ) {
  	        count = ((Integer)arr.get(0, null)).intValue();
  	      } else {
  	        if ( arr.get(0, null) instanceof Double ) {
  	          double d = ((Double)arr.get(0, null)).doubleValue();
  	          double floor = Math.floor(d);
  	          
  	          if ( d != floor ) {
  	            throw new RuntimeException(Messages.getText( "TXT_1132", fct, arr.get(0, null)));
  	          }
  	          
  	          count = (int) floor;
  	        } else {
  	          throw new RuntimeException(Messages.getText( "TXT_1132", fct, arr.get(0, null)));
  	        }
	      
  	      }
	      }	      
	      
	      BasicDBObject dbObj = collection_.sampleSchema(count);
	      
	      return dbObj;
	    }
	    
	    @Override
	    public void help() {
  	    System.out.println( "---------     help collection sampleSchema     ---------" );
  	    System.out.println( " " );
  	    
  	    System.out.println(Messages.getText("USE_SAMPLE_SCHEMA"));  	    
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_USAGE2"));      
  	    System.out.println( " db.collection.sampleSchema([<rows>]) ");
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_ARGS"));
  	    System.out.println( " rows     - " + Messages.getText("USE_SAMPLE_SCHEMA_ROWS_ARG1"));
  	    System.out.println( "            " + Messages.getText("USE_SAMPLE_SCHEMA_ROWS_ARG2"));  	    
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_EXAMPLES"));
  	    System.out.println( " db.coll.sampleSchema(50)" );
	    }
  }
   

  protected class ImportFileAction implements FunctionAction
  {
	    @Override
	    public Object doAction(Object[] args) 
	    {
	      String fct = "importFile";
	      NativeArray arr = (NativeArray)args[1];
	      int commitCount = 0;
	      
	      if ( arr.getLength() > 0 ) { 
  	      if ( arr.get(0, null) instanceof String ) {
  
  	        String fileName = (String) arr.get(0, null);
  	        
  	        if ( arr.getLength() > 1 && arr.get(1, null) instanceof Integer ) {
  	          commitCount = ((Integer) arr.get(1, null)).intValue();
  	        } else {
  	          if ( arr.getLength() > 1 && arr.get(1, null) instanceof Double ) {
  	            double d = ((Double)arr.get(1, null)).doubleValue();
  	            double floor = Math.floor(d);
  	            
  	            if ( d != floor ) {
  	              throw new RuntimeException(Messages.getText( "TXT_1120", Messages.getText("MRI_SECOND"), 
  	                                                           fct, arr.get(1, null)));
  	            }
  	            
  	            commitCount = (int) floor;
  	          } else {
    	          if ( arr.getLength() > 1 )
    	            throw new RuntimeException(Messages.getText( "TXT_1120", Messages.getText("MRI_SECOND"), 
    	                                                        fct, arr.get(1, null)));
  	          }
  	        }
  	        
	        try {
            boolean autoCommit = db_.getAutoCommit();
            
            if (autoCommit)
              db_.setAutoCommit(false);
            
            try {
              long start = System.currentTimeMillis();
              long count = collection_.importFile(fileName, commitCount);          
              long end = System.currentTimeMillis();
              
              return Messages.getText("TXT_1201", count, (end - start));
              
            } finally {
              if (autoCommit)
                db_.setAutoCommit(autoCommit);
            }
            
	        } catch (Exception ex) {
	          throw new RuntimeException(ex.getMessage(), ex);
	        }
        } else {
	          throw new RuntimeException(Messages.getText( "TXT_1119", Messages.getText("MRI_FIRST"), fct, arr.get(0, null)));
  	      }
	      } else {
	        throw new RuntimeException(Messages.getText( "TXT_1119", Messages.getText("MRI_FIRST"), fct, ""));				
	      }
	    }
	    
	    @Override
	    public void help() {
  	    System.out.println( "---------     help collection importFile     ---------" );
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_IMPORT_FILE"));
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_IMPORT_EXPORT_HELP1"));
  	    System.out.println( Messages.getText("USE_IMPORT_EXPORT_HELP2"));
  	    System.out.println( Messages.getText("USE_IMPORT_EXPORT_HELP3"));
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_USAGE2"));      
  	    System.out.println( " db.collection.importFile(<fileName> [,<commitFrequency>] ) ");
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_ARGS"));
  	    System.out.println( " fileName        - " + Messages.getText("USE_IMPORT_FILE_NAME_ARG1"));
  	    System.out.println( " commitFrequency - " + Messages.getText("USE_IMPORT_FILE_COMMIT_FREQ"));
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_EXAMPLES"));
  	    System.out.println( " db.coll.importFile(\"c:/data/json/books_in.js\")");
  	    System.out.println( Messages.getText("USE_PATH_SEPARATOR"));
	    }
  }
	   

  protected class ImportMongoAction implements FunctionAction
  {
	    @Override
	    public Object doAction(Object[] args) 
	    {
	      String fct = "importMongo";
	      NativeArray arr = (NativeArray)args[1];
	      String hostName = null;
	      int port = 0;
	      String fromDatabase = null;
	      String fromCollection	= null;
	      int commitCount = 0;

        String userName = null;
        String password = null;
        
        long length = arr.getLength();
        
	      if ( length == 4 || length == 6 ) {
  	      if ( arr.get(0, null) instanceof String ) {
  
  	        hostName = (String) arr.get(0, null);
  	        
  	        if ( arr.get(1, null) instanceof Number ) {
              try {
                port = DBCursor.getIntVal(arr.get(1, null)); 
              } catch (Exception e) {
                throw new RuntimeException( Messages.getText("TXT_1102", Messages.getText("MRI_SECOND"), fct) );              
              }
            }    
  	        
            if ( arr.get(2, null) instanceof String ) {
             
              fromDatabase = (String)arr.get(2, null);
              
              if ( length == 4 ) {
                if ( ! (arr.get(3, null) instanceof String ) ) {              
                  throw new RuntimeException( Messages.getText("TXT_1104", Messages.getText("MRI_FOURTH"), fct) );
                } else {
                  fromCollection = (String)arr.get(3, null);
                }
              } else {
              
                if ( ! (arr.get(3, null) instanceof String ) ) {              
                  throw new RuntimeException( Messages.getText("TXT_1104", Messages.getText("MRI_FOURTH"), fct) );
                } else {
                  fromCollection = (String)arr.get(3, null);
                  
                  if ( ! (arr.get(4, null) instanceof String ) ) {  
                    throw new RuntimeException( Messages.getText("TXT_1105", Messages.getText("MRI_FIFTH"), fct) );                  
                  }
                  
                  userName = (String)arr.get(4, null);
                    
                  if ( ! (arr.get(5, null) instanceof String ) ) {  
                    throw new RuntimeException( Messages.getText("TXT_1106", Messages.getText("MRI_SIXTH"), fct) );                  
                  }
                  
                  password = (String)arr.get(5, null);                   
                }
              }
                
              try {
                boolean autoCommit = db_.getAutoCommit();
                
                if (autoCommit)
                  db_.setAutoCommit(false);
                
                try {
                  long start = System.currentTimeMillis();
                  
                  long count = 0L;
                  
                  if ( length == 4 )               
                    count = collection_.importMongo(hostName, port, fromDatabase, fromCollection);
                  else
                    count = collection_.importMongo(hostName, port, fromDatabase, fromCollection, userName, password);
                  
                  long end = System.currentTimeMillis();
                  
                  return Messages.getText("TXT_1201", count, (end - start));
                  
                } finally {
                  if (autoCommit)
                    db_.setAutoCommit(autoCommit);
                }
                
              } catch (Exception ex) {
                throw new RuntimeException(ex.getMessage(), ex);
              }
              
            } else {
              throw new RuntimeException( Messages.getText("TXT_1103", Messages.getText("MRI_THIRD"), fct) );                
            }
  	      } else {
  	        throw new RuntimeException( Messages.getText("TXT_1101", Messages.getText("MRI_FIRST"), fct) );          
  	      }
	     } else {
	       throw new RuntimeException(Messages.getText("TXT_0108", fct, length));				
	     }
        
	    }
	    
	    @Override
	    public void help() {
  	    System.out.println( "---------     help collection importMongo     ---------" );
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_IMPORT_MONGODB"));
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_USAGE2"));      
  	    System.out.println( " db.collection.importMongo(<hostname>, <portnr>, <dbname>, <collection> [,<userid>, <pwd>] ) ");
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_ARGS"));
  	    System.out.println( " hostname     - " + Messages.getText("USE_MONGODB_HOST"));
  	    System.out.println( " portnr       - " + Messages.getText("USE_MONGODB_PORT"));
  	    System.out.println( " dbname       - " + Messages.getText("USE_MONGODB_DB_NAME"));
  	    System.out.println( " collection   - " + Messages.getText("USE_MONGODB_COLLECTION_NAME"));
  	    System.out.println( " userid       - " + Messages.getText("USE_MONGODB_USER"));
  	    System.out.println( " pwd          - " + Messages.getText("USE_MONGODB_PASS"));
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_EXAMPLES"));
  	    System.out.println( " db.test.importMongo(\"remoteServer\", 27017, \"medialib\", \"DVD\")");  	    
	    }
	}
	   
	   
  protected class ImportMongoSampleAction implements FunctionAction
  {
	    @Override
	    public Object doAction(Object[] args) 
	    {
	      NativeArray arr = (NativeArray)args[1];
	      String hostName = null;
	      int port = 0;
	      String fromDatabase = null;
	      String fromCollection	= null;
	      int commitCount = 0;
	      String userName = null;
        String password = null;
        String fct = "importMongoSample";
        
        long length = arr.getLength();
        
        // hostname, port, dbname, collection name, number of documents [, userid, pwd]
	      if ( length == 5 || length == 7 ) {
  	      if ( arr.get(0, null) instanceof String ) {
  
  	        hostName = (String) arr.get(0, null);
  	        
  	        if ( arr.get(1, null) instanceof Number ) {
              try {
                port = DBCursor.getIntVal(arr.get(1, null)); 
              } catch (Exception e) {
                throw new RuntimeException( Messages.getText("TXT_1102", Messages.getText("MRI_SECOND"), fct) );              
              }
              
              if ( arr.get(2, null) instanceof String ) {
               
                fromDatabase = (String)arr.get(2, null);
                
                int numDocuments;
                
                if ( length == 5 ) {
                  if ( ! (arr.get(3, null) instanceof String ) ) {             
                    throw new RuntimeException( Messages.getText("TXT_1104", Messages.getText("MRI_FOURTH"), fct) );
                  } else {
                    fromCollection = (String)arr.get(3, null);

                    if ( ! (arr.get(4, null) instanceof Number ) ) {              
                      throw new RuntimeException( Messages.getText("TXT_1107", Messages.getText("MRI_FIFTH"), fct, arr.get(4, null)) );                    
                    } else {
                      try {
                        numDocuments = DBCursor.getIntVal(arr.get(4, null));
                      } catch (Exception e) {
                        throw new RuntimeException( Messages.getText("TXT_1107", Messages.getText("MRI_FIFTH"), fct, arr.get(4, null)) );                    
                      }
                    }
                    
                  }
                } else {
                  
                  if ( ! (arr.get(3, null) instanceof String ) ) {             
                    throw new RuntimeException( Messages.getText("TXT_1104", Messages.getText("MRI_FOURTH"), fct) );
                  } else {
                    fromCollection = (String)arr.get(3, null);

                    if ( ! (arr.get(4, null) instanceof Integer ) ) {             
                      throw new RuntimeException( Messages.getText("TXT_1107", Messages.getText("MRI_FIFTH"), fct) );                    
                    } else {
                      numDocuments = ((Integer)arr.get(4, null)).intValue();
                    }
                    
                    if ( ! (arr.get(5, null) instanceof String ) ) {  
                      throw new RuntimeException( Messages.getText("TXT_1105", Messages.getText("MRI_SIXTH"), fct) );                  
                    }
                    
                    userName = (String)arr.get(5, null);
                      
                    if ( ! (arr.get(6, null) instanceof String ) ) {  
                      throw new RuntimeException( Messages.getText("TXT_1106", Messages.getText("MRI_SEVENTH"), fct) );                  
                    }
                    
                    password = (String)arr.get(6, null);
                  }
                  
                }
                  
                try {
                  boolean autoCommit = db_.getAutoCommit();
                  
                  if (autoCommit)
                    db_.setAutoCommit(false);
                  
                  try {
                    long start = System.currentTimeMillis();
                    
                    long count = 0L; 
                    
                    if ( length == 4 ) {
                      count = collection_.importMongoSample(hostName, port, fromDatabase, fromCollection, numDocuments);
                    } else {
                      count = collection_.importMongoSample(hostName, port, fromDatabase, fromCollection, 
                                                            numDocuments, userName, password);
                    }
                    
                    long end = System.currentTimeMillis();
                    
                    return Messages.getText("TXT_1201", count, (end - start));
                    
                  } finally {
                    if (autoCommit)
                      db_.setAutoCommit(autoCommit);
                  }
                  
                } catch (Exception ex) {
                  throw new RuntimeException(ex.getMessage(), ex);
                }
                
              } else {
                throw new RuntimeException( Messages.getText("TXT_1103", Messages.getText("MRI_THIRD"), fct) );                
              }
            } else {
              throw new RuntimeException( Messages.getText("TXT_1102", Messages.getText("MRI_SECOND"), fct) );
            }
  	      } else {
  	        throw new RuntimeException( Messages.getText("TXT_1101", Messages.getText("MRI_FIRST"), fct) );          
  	      }
	     } else {
	       throw new RuntimeException(Messages.getText("TXT_0108", fct, length));				
	     }	      
	      
	    }
	    
	    @Override
	    public void help() {
  	    System.out.println( "---------     help collection importMongoSample     ---------" );
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_IMPORT_MONGODB_SAMPLE"));
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_USAGE2"));      
  	    System.out.println( " db.collection.importMongoSample(<hostname>, <portnr>, <dbname>, <collection>, <rows> [, <userid>, <pwd>] ) ");
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_ARGS"));
  	    System.out.println( " hostname     - " + Messages.getText("USE_MONGODB_HOST"));
  	    System.out.println( " portnr       - " + Messages.getText("USE_MONGODB_PORT"));
  	    System.out.println( " dbname       - " + Messages.getText("USE_MONGODB_DB_NAME"));
  	    System.out.println( " collection   - " + Messages.getText("USE_MONGODB_COLLECTION_NAME"));
  	    System.out.println( " rows         - " + Messages.getText("USE_IMPORT_MONGODB_SAMPLE_ROWS_ARG1"));
  	    System.out.println( " userid       - " + Messages.getText("USE_MONGODB_USER"));
  	    System.out.println( " pwd          - " + Messages.getText("USE_MONGODB_PASS"));
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_EXAMPLES"));
  	    System.out.println( " db.test.importMongoSample(\"remoteServer\", 27017, \"medialib\", \"DVD\", 100)");  	    
	    }
  }
	   

  protected class ExportFileAction implements FunctionAction
  {
	    @Override
	    public Object doAction(Object[] args) 
	    {
	      String fct = "exportFile";
	      NativeArray arr = (NativeArray)args[1];
	      
	      if ( arr.getLength() > 0 ) { 
  	      if ( arr.get(0, null) instanceof String ) {
  
  	        String fileName = (String) arr.get(0, null);
  
	        try {
            long start = System.currentTimeMillis();
            long count = collection_.exportFile(fileName);          
            long end = System.currentTimeMillis();
            
            return Messages.getText("TXT_1202", count, (end - start));
            
	        } catch (Exception ex) {
	          throw new RuntimeException(ex.getMessage(), ex);
	        }
        } else {
	          throw new RuntimeException(Messages.getText( "TXT_1119", Messages.getText("MRI_FIRST"), fct, arr.get(0, null)));
  	      }
	      } else {
	        throw new RuntimeException(Messages.getText( "TXT_1119", Messages.getText("MRI_FIRST"), fct, ""));				
	      }
	    }
    
	    @Override
	    public void help() {
  	    System.out.println( "---------     help collection exportFile     ---------" );
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_EXPORT_FILE"));  
  	    System.out.println( " " );
        System.out.println( Messages.getText("USE_IMPORT_EXPORT_HELP1"));
        System.out.println( Messages.getText("USE_IMPORT_EXPORT_HELP2"));
        System.out.println( Messages.getText("USE_IMPORT_EXPORT_HELP3"));
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_USAGE2"));      
  	    System.out.println( " db.collection.exportFile(<fileName> ) ");
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_ARGS"));
  	    System.out.println( " fileName        - " + Messages.getText("USE_EXPORT_FILE_NAME_ARG1"));
  	    System.out.println( " " );
  	    System.out.println( Messages.getText("USE_EXAMPLES"));
  	    System.out.println( " db.coll.exportFile(\"c:/data/json/books_out.js\")");
        System.out.println( Messages.getText("USE_PATH_SEPARATOR"));
	    }
  }

  
  protected class RenameAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args)
    {
      String fct = "rename";
      NativeArray arr = (NativeArray)args[1];
      
      // Get the existing list of collection names
      
      Set<String> names = db_.getCollectionNames();
 
      if ( arr.getLength() == 1 ) {
        
        if ( arr.get(0, null) instanceof String ) {
          String name = (String)arr.get(0, null);
          
          if ( names.contains(name) ) {                    
            throw new DBException(Messages.getText( "TXT_1134", fct, name ));
          }
               
          if ( name.matches("^[A-Za-z0-9\\$]+$")) {
            collection_.rename(name);    
            return Messages.getText("TXT_1213");
          } else {
            throw new DBException(Messages.getText( "TXT_1135" ));
          }
            
        } 
      } else {
        if ( arr.getLength() == 2 ) {
          if ( ! (arr.get(0, null) instanceof String) || ! (arr.get(1, null) instanceof Boolean) ) {
            throw new DBException(Messages.getText( "TXT_1135" ));
          }
          
          String name = (String) arr.get(0, null);
          boolean dropTarget = (Boolean)arr.get(1, null);
          
          if ( name.matches("^[A-Za-z0-9\\$]+$")) {
            
            if ( names.contains(name) && !dropTarget ) {                    
              throw new DBException(Messages.getText( "TXT_1134", fct, name ));
            }
            
            collection_.rename(name, dropTarget);
            return Messages.getText("TXT_1213");
          }
        }
      }
      
      return Messages.getText( "TXT_1135" );
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection rename     ---------" );
      System.out.println( " " );
      System.out.println( Messages.getText("USE_COLLECTION_RENAME"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_USAGE2"));
      System.out.println( " db.collection.rename(\"<newName>\" [,<forceDrop>])    ");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " newName     - " + Messages.getText("USE_COLLECTION_RENAME_NEW_NAME_ARG1"));
      System.out.println( "               " + Messages.getText("USE_COLLECTION_RENAME_NEW_NAME_ARG2"));
      System.out.println( " forceDrop   - " + Messages.getText("USE_COLLECTION_RENAME_FORCE_DROP_ARG1"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " db.comments.rename(\"comments2013\")" );
      System.out.println( " db.things.rename(\"comments2013\",true)" );
    }
  }
  

  protected class HelpAction implements FunctionAction
  {
    @Override
    public Object doAction(Object[] args)
    {
      NoSqlCmdLine.printCollectionHelp( new PrintWriter( new OutputStreamWriter( System.out ), true), 
                                        collection_.getCollectionName() );
      
      return "";
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection help     ---------" );
      System.out.println( " " );
      System.out.println( Messages.getText("USE_COLLECTION_HELP"));
      System.out.println( Messages.getText("USE_COLLECTION_HELP_DETAILS"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_USAGE2"));
      System.out.println( " db.collection.help()" );
      System.out.println( " " );
    }
  }
  

  protected class PrintDDLAction implements FunctionAction
  {    
    
    @Override
    public Object doAction(Object[] args)
    {
      String fct = "printDDL";         
      NativeArray arr = (NativeArray)args[1];
      
      String collectionName = collection_.getFullName();
      
      if ( arr.getLength() < 1 ) {
        return CmdLineUtil.generateDefaultDDL(collectionName, "BLOB(16M)", 25000, true, null, null, null, null, null, "");
      } else {
        if ( arr.getLength() == 1 ) {
          String ddlDtype = "";
          
          if ( arr.get(0, null) instanceof String )
            ddlDtype = (String)arr.get(0, null);
          
          if ( ddlDtype.equalsIgnoreCase("default") ) 
            return CmdLineUtil.generateDefaultDDL( collectionName, "BLOB(16M)", 25000, true, null, null, null, null, null, "" );
          
          if ( ddlDtype.equalsIgnoreCase("current") ) 
            return Messages.getText("TXT_1124");
        }
      }
      
      return Messages.getText("TXT_0117", fct);
    }
    
    @Override
    public void help() {      
      System.out.println( "---------     help collection printDDL     ---------" );
      System.out.println( " " ); 
            
      System.out.println(Messages.getText("USE_PRINT_DDL"));
      System.out.println( " ");
      System.out.println( Messages.getText("USE_USAGE2"));
      System.out.println( " db.collection.printDDL()       ");
      System.out.println( " " );
    }
  }
  
   
  
  protected class StatsAction implements FunctionAction 
  {    
    @Override
    public Object doAction(Object[] args)
    {
      String fct = "stats";         
      NativeArray arr = (NativeArray)args[1];

      collection_.getCollectionName();
      DBObject stats = null;
      
      if ( arr.getLength() < 1 ) {
        stats = collection_.stats();
      } else {
        if ( arr.getLength() == 1 ) {
          
          if ( arr.get(0, null) instanceof Integer ) {
            
            stats = collection_.stats(((Integer) arr.get(0,null)).intValue());
          } else {
            if ( arr.get(0, null) instanceof Double ) {
              try {                    
                stats = collection_.stats(((Double) arr.get(0,null)).intValue()); 
              } catch (Exception ex) {
                return Messages.getText("TXT_1129", arr.get(0,null));
              }
            } else {
              if ( arr.get(0, null) instanceof String ) {
                try {
                  stats = collection_.stats(Integer.parseInt((String)arr.get(0, null)));
                } catch (Exception ex) {
                  return Messages.getText("TXT_1129", arr.get(0,null));
                }
              } else {
                return Messages.getText("TXT_1129", arr.get(0,null));
              }
            }
          }
        } else {
          return Messages.getText("TXT_1100", fct, arr.get(1, null));
        }
      }
            
      if ( stats != null && stats.size() > 0 ) {
        return stats;
      }
      
      return new BasicDBObject("ok", 1);
    }
    
    @Override
    public void help() {      
      System.out.println( "---------     help collection stats     ---------" );
      System.out.println( " " );      
      System.out.println(Messages.getText("USE_COLLECTION_STATS"));
      System.out.println( " ");
      System.out.println( Messages.getText("USE_USAGE2"));
      System.out.println( " db.collection.stats([<scale>])      ");
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " scale   - " + Messages.getText("USE_COLLECTION_STATS_SCALE_ARG1"));
      System.out.println( "           " + Messages.getText("USE_COLLECTION_STATS_SCALE_ARG2"));
      System.out.println( "           " + Messages.getText("USE_COLLECTION_STATS_SCALE_ARG3"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " db.mycoll.stats() ");
      System.out.println( " db.mycoll.stats(2) ");
      System.out.println( " ");
      System.out.println( Messages.getText("USE_OUTPUT"));
      System.out.println( "  ns              " + Messages.getText("USE_OUTPUT_NS2"));
      System.out.println( "  count           " + Messages.getText("USE_OUTPUT_NUM_ROWS"));      
      System.out.println( "  size            " + Messages.getText("USE_OUTPUT_SIZE"));
      System.out.println( "  avgObjSize      " + Messages.getText("USE_OUTPUT_AVG_SIZE"));
      System.out.println( "  nindexes        " + Messages.getText("USE_OUTPUT_NUM_IDX"));
      System.out.println( "  totalIndexSizes " + Messages.getText("USE_OUTPUT_TOT_SIZE_IDX"));
      System.out.println( "  indexSizes      " + Messages.getText("USE_OUTPUT_IDX_SIZE"));
      System.out.println( "  ");
      System.out.println( "  " + Messages.getText("USE_FUTURE_USE"));
      System.out.println( "  numExtents, lastExtentSize, paddingFactor, systemFlags, userFlags ");
      System.out.println( "  ");
    }
  }
  

  protected class GetIndexesAction implements FunctionAction
  {    
    @Override
    public Object doAction(Object[] args)
    {
      String fct = "getIndexes";         
      NativeArray arr = (NativeArray)args[1];

      collection_.getCollectionName();
      
      if ( arr.getLength() < 1 ) {
        return String.valueOf(collection_.getIndexInfo());
      } else if (arr.getLength() == 1 && arr.get(0, null) instanceof NativeObject) {
          NativeObject obj = (NativeObject)arr.get(0, null);
          BasicDBObject query = JSCursor.toDBObject(obj);
          return String.valueOf(collection_.getIndexInfo(query));
      } else {
        return Messages.getText("TXT_1100", fct, arr.get(1, null));
      }
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection getIndexes     ---------" );
      System.out.println( " " );      
      System.out.println(Messages.getText("USE_COLLECTION_GETIDX"));
      System.out.println( " ");
      System.out.println( Messages.getText("USE_USAGE2"));
      System.out.println( " db.collection.getIndexes( { [<filter>] } ) - " + Messages.getText("USE_NOTE_BRACKETS_FILTER_OPT"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_ARGS"));
      System.out.println( " filter  - " + Messages.getText("USE_SELECT_CRITERIA"));
      System.out.println( " " );
      System.out.println( Messages.getText("USE_EXAMPLES"));
      System.out.println( " db.mycoll.getIndexes()");
      System.out.println( " db.mycoll.getIndexes({\"name\": \"_id_\"}) - " + Messages.getText("USE_FILTER_BY_NAME")
        + " " + Messages.getText("USE_NOTE_BRACKETS_FILTER_OPT"));
      
      System.out.println( " db.mycoll.getIndexes({\"key\":\"age\",\"name\":\"c_xage\"}) - " + Messages.getText("USE_FILTER_KEY_NAME"));
      System.out.println( " ");
      System.out.println( Messages.getText("USE_QUERY_CRITERIA_INCLUDE"));
      System.out.println( "  id   - " + Messages.getText("USE_QUERY_CRITERIA_ID"));
      System.out.println( "  key  - " + Messages.getText("USE_QUERY_CRITERIA_KEY"));
      System.out.println( "  name - " + Messages.getText("USE_QUERY_CRITERIA_NAME"));
      
      System.out.println( " ");
      System.out.println( Messages.getText("USE_OUTPUT"));
      System.out.println( "  _id             " + Messages.getText("USE_OUTPUT_ID"));
      System.out.println( "  ns              " + Messages.getText("USE_OUTPUT_NS2"));
      System.out.println( "  name            " + Messages.getText("USE_OUTPUT_NAME"));
      System.out.println( "  key             " + Messages.getText("USE_OUTPUT_KEY"));
      System.out.println( "  unique          " + Messages.getText("USE_OUTPUT_UNIQUE"));
      System.out.println( "  ");
    }
  }
  

  protected class IsCappedAction implements FunctionAction
  {    
    @Override
    public Object doAction(Object[] args)
    {
      String fct = "isCapped";         
      NativeArray arr = (NativeArray)args[1];
      
      if ( arr.getLength() < 1 ) {
        return collection_.isCapped();
      } else {
        return Messages.getText("TXT_0117", fct);
      }      
    }
    
    @Override
    public void help() {
      System.out.println( "---------     help collection isCapped     ---------" );
      System.out.println( " " );     
      System.out.println(Messages.getText("USE_COLLECTION_IS_CAPPED"));
      System.out.println( " ");
      System.out.println( Messages.getText("USE_USAGE2"));
      System.out.println( " db.collection.isCapped()       ");
      System.out.println( " " ); 
    }
  }
}
