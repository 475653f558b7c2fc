package com.ibm.nosql.json.api;

import com.ibm.nosql.json.resources.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DBQueryAnalyzer {

	private HashMap <String, DBFieldInfo> dataTypes_ 
	     = new HashMap <String, DBFieldInfo>();
	private ArrayList <DBQueryTask> sqlTasks_ = new ArrayList <DBQueryTask>();
	private boolean hasData_ = false;
	private boolean isFirst_ = true;
	private boolean useTimeTravel_ = false;
	private String systemTime_ = null;
	private String businessTime_ = null;
	
	DBQueryAnalyzer() {}
	
	HashMap <String, DBFieldInfo> getDataTypes() {
		return dataTypes_;
	}
	
	ArrayList <DBQueryTask> getSQLTasks() {
		return sqlTasks_;
	}
	
	boolean hasData() {
		return hasData_;
	}
	
	boolean useTimeTravel() {
		return useTimeTravel_;
	}
	
	String getSystemTime() {
		return systemTime_;
	}
	
	String getBusinessTime() {
		return businessTime_;
	}
	
	void makeSQLQueryTasks(DBCollection collection, 
			               ArrayList<DBObject> tasks) {
		
		// All state is reset first because one analyzer may serve several pipelines and the
		// getters expose the last run.
		dataTypes_.clear();
		sqlTasks_.clear();
		isFirst_ = true;
		useTimeTravel_ = false;
		systemTime_ = null;
		businessTime_ = null;

		if (tasks == null || tasks.size() == 0) {
			throw new RuntimeException ( 
					Messages.getText("TXT_0335"));
		}

		DBQueryTask oneSQLTask = new DBQueryTask();
		BasicDBObject jsontask = null;
		for (int i=0; i<tasks.size(); i++) {
			jsontask = (BasicDBObject) tasks.get(i);
			if ( jsontask == null 
					|| jsontask.entrySet() == null 
					|| jsontask.entrySet().size() == 0) {
				continue;
			}
			Iterator<Map.Entry<String, Object>> iter = jsontask.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String,Object> entry = iter.next();
				// Each stage may close the current task and hand back a new one, so the returned
				// task must replace the old one before the next stage is read.
				oneSQLTask = handleJSONTask(oneSQLTask, entry.getKey(), entry.getValue());
				// Cleared after the first stage of any kind, which is how $timeTravel is held to
				// being the first stage.
				isFirst_ = false;
			}
		} //for tasks

		// The last open task is always added here, even when every stage was empty or skipped, so
		// the list is never empty.
		sqlTasks_.add(oneSQLTask);
		
		// Data types come from the finished task list, and the optimizer is built on them, so both
		// must run after all tasks exist.
		dataTypes_ =
			DBQueryDataTypes.populateDataTypes (collection, sqlTasks_);

		DBQueryOptimizer qopt = new DBQueryOptimizer (dataTypes_);
		sqlTasks_ = qopt.optimizeTasks (sqlTasks_);
		return;
	} //makeSQLQueryTasks
	
	private DBQueryTask handleJSONTask (DBQueryTask task,
			                            String key, Object value) throws RuntimeException {

		if (key == null || value == null) {
			throw new DBException( 
					Messages.getText("TXT_0102", "aggregate", "null", 0));
		}
		
		if (key.equalsIgnoreCase ("$project")) {
			return handleProjectTask (task, value);
		}
		if (key.equalsIgnoreCase ("$match")) {
			return handleMatchTask (task, value);
		}
		if (key.equalsIgnoreCase ("$sort")) {
			return handleSortTask (task, value);
		}
		if (key.equalsIgnoreCase ("$group")) {
			return handleGroupTask (task, value);
		}
		if (key.equalsIgnoreCase ("$limit")) {
			return handleLimitTask (task, value);
		}
		if (key.equalsIgnoreCase ("$skip")) {
			return handleSkipTask (task, value);
		}
		if (key.equalsIgnoreCase ("$distinct")) {
			return handleDistinctTask (task, value);
		}
		if (key.equalsIgnoreCase ("$unwind")) {
			return handleUnwindTask (task, value);
		}
		if (key.equalsIgnoreCase ("$timeTravel")) {
			return handleTimeTravelTask (task, value);
		}
		
		throw new RuntimeException ( 
				Messages.getText ("TXT_0101", key));
	} //handleJSONTask
	
	private DBQueryTask makeNewSQLTask (DBQueryTask sqltask, 
			                            int level) {
		
		// The finished task goes into the list before the new one is built, so tasks stay in
		// pipeline order.
		sqlTasks_.add(sqltask);
		
		boolean printit = false;
		if (printit) {
			DBQueryUtils.printTaskDetails("current", sqltask);
		}
		DBQueryTask newtask = new DBQueryTask();
		//the next task projects the target names of the finished task
		if (level == DBQueryUtils.PROJECT_USE_TARGET) {
		  newtask.setProjection(DBQueryUtils.makeProjection 
				  (sqltask.getProjection(), DBQueryUtils.PROJECT_USE_TARGET));
		}
		// Group keys and the custom ID flag carry forward so later stages can still map _id onto
		// the group key target names.
		newtask.setPreviousGroupKeys(sqltask.getPreviousGroupKeys());
		newtask.setCustomID(sqltask.isCustomID());
		if (printit) {
			DBQueryUtils.printTaskDetails("new", sqltask);
		}

		return newtask;
	} //makeNewSQLTask
	
	private DBQueryTask handleTimeTravelTask (DBQueryTask task, Object input) {
		BasicDBObject dbo = null;
		if (input != null && input instanceof BasicDBObject) {
			dbo = (BasicDBObject) input;
		} else {
			throw new DBException ( 
					Messages.getText("TXT_0102", "$timeTravel", input, 0));
		}
		// Only accepted before any other stage, since the time settings apply to the whole query
		// rather than to one task.
		if (!isFirst_) {
			throw new DBException ( 
					Messages.getText("TXT_0102", "$timeTravel", input, 10));
		}
		if (dbo.containsField("businessTime")) {
			businessTime_ = dbo.getString("businessTime");
			useTimeTravel_ = true;
		}
		if (dbo.containsField("systemTime")) {
			systemTime_ = dbo.getString("systemTime");
			useTimeTravel_ = true;
		}
		// An object with neither businessTime nor systemTime is rejected; other keys in it are
		// ignored.
		if (!useTimeTravel_) {//nothing asked for
			throw new DBException ( 
					Messages.getText("TXT_0102", "$timeTravel", input, 0));
		}

		return task; //just return the existing task, there is nothing more to do
	
	}
	
	private DBQueryTask handleProjectTask (DBQueryTask task, Object input) {
		BasicDBObject dbo = null;
		if (input != null && input instanceof BasicDBObject) {
			dbo = (BasicDBObject) input;
		} else {
			throw new DBException ( 
					Messages.getText("TXT_0102", "$project", input, 0));
		}
		hasData_ = true;

		//need a new task if there is already a projection or an unwind
		if (task.hasSelectProducer() || task.hasUnwindKeys()) {
			task = makeNewSQLTask(task, DBQueryUtils.PROJECT_USE_TARGET);
		}

		// When the ID is not yet custom and the projection lacks both ID and _id, _id is put first
		// in a copy, e.g. {a:1} becomes {_id:1, a:1}.
		if (DBQueryControl.includeID && !task.isCustomID()) {//if we don't specify ID
			if ( !dbo.containsKey("ID") && !dbo.containsKey("_id") )	{//if the projection doesn't include ID
				
				DBObject newpro = new BasicDBObject();
				newpro.put("_id", 1);
				
				Iterator<Map.Entry<String, Object>> iter = dbo.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String,Object> entry = iter.next();			
					newpro.put(entry.getKey(), entry.getValue());
				} //while loop
				task.setProjection(newpro);
				
			} else {
			   // A projection holding only the ID is dropped when getAllFieldsWithIDProjection is
			   // set, leaving the task to return all fields.
			   if (dbo.size() > 1 || !DBQueryControl.getAllFieldsWithIDProjection) {
				   task.setProjection(dbo); //set the projection from the json task
			   }
			} //has ID field
		} else {
			task.setProjection(dbo); //set the projection from the json task
		} //include ID

		// A projection redefines the visible fields, so earlier group keys and projections no
		// longer apply to later stages.
		task.setPreviousGroupKeys (null);
		task.setPreviousProjection (null);
		return task;
	} //handleProjectTask

	private DBQueryTask handleSortTask (DBQueryTask task, Object input) {

		BasicDBObject dbo = null;
		if (input != null && input instanceof BasicDBObject) {
			dbo = (BasicDBObject) input;
		} else {
			throw new DBException ( 
					Messages.getText("TXT_0102", "$sort", input, 0));
		}
		// A sort after a limit or skip must run on the limited rows, so it moves to a new task.
		if (task.getLimit() > 0 || task.getOffset() > 0) {
			task = makeNewSQLTask(task, DBQueryUtils.PROJECT_USE_TARGET); //get a new task if you need to do a sort after a limit/offset
		} 
		if (usesUnwindField (dbo, task.getUnwindKeysForSelect())) {
			task = makeNewSQLTask(task, DBQueryUtils.PROJECT_USE_TARGET); //get a new task if the sort uses an unwind field
		}
		
		/*
		 * If the task has a projection, the sort is done after it
		 */
		
		if (task.getProjection() != null && task.getProjection().size() > 0) {
			task.setIsSortAfter(true);
		}
		
		// After a group, _id names the group keys, so a sort on _id is rewritten to their target
		// names.
		if (task.hasGroupKeys() && (dbo.containsKey("_id") || dbo.containsKey("$_id"))) {
			resolveIDinSort (task, dbo);
		} else {		
		  task.setSort (dbo);
		}
		return task;
	} //handleSortTask
	
	private void resolveIDinSort (DBQueryTask task, BasicDBObject sortobj) {
		String sortkey = null;
		String groupkey = null;
		BasicDBObject newSort = new BasicDBObject();
		
		Iterator<Map.Entry<String, Object>> iter = sortobj.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String,Object> entry = iter.next();			
			sortkey = entry.getKey();
			if (!sortkey.equals("_id") && !sortkey.equals("$_id")) {
				newSort.put(sortkey, entry.getValue());
			} else {
				// One sort key on _id expands to one entry per group key, all with the same
				// direction, e.g. two keys give two entries.
				for (int i=0; i<task.getGroupKeys().size(); i++) {
					groupkey = task.getGroupKeys().get(i).getTargetName(); 
					newSort.put(groupkey, entry.getValue());
				}
			}
		} //while loop
		task.setSort(newSort);
		// The rewritten sort is marked as not the default group key sort, even when it holds only
		// the _id keys.
		task.setIsStandardSort(false); //in case sort is just on _id
		return;
	}

	private DBQueryTask handleLimitTask (DBQueryTask task, Object input) {
		
		int limit = DBQueryUtils.checkLimit (input, "$limit", 1);
		// A limit of 0 is either ignored or rejected, depending on accept_limit_0.
		if (limit == 0) {
			if (DBQueryControl.accept_limit_0) {
				return task; //just return the existing task, there is nothing more to do
			} else {
				throw new DBException ( 
						Messages.getText("TXT_0102", "$limit", input, 0));
			}
		}
		
		// A second limit after an unwind cannot share the task with the first, so the task is
		// closed.
		if (task.hasUnwindKeys() && task.getLimit() > 0) {
			task = makeNewSQLTask(task, DBQueryUtils.PROJECT_USE_TARGET); //get a new task if you need to do several limits after an unwind
		}
		
		//with an unwind, distinct or group, the limit is done afterwards
		if (task.hasUnwindKeys() || task.hasDistinctKeys() || task.hasGroupKeys()) {
		  task.setIsLimitAfter(true);
		}

		task.setLimit (limit);
		return task;
	} //handleLimitTask
	
	private DBQueryTask handleSkipTask (DBQueryTask task, Object input) {

		int toff = DBQueryUtils.checkOffset (input, "$skip", 1);
		// A skip of 0 changes nothing and creates no task.
		if (toff == 0) {
			return task; //just return the existing task, there is nothing more to do
		}

		// A skip must count rows produced by a distinct or group, so those stay in the earlier
		// task.
		if (task.hasDistinctKeys() || task.hasGroupKeys()) {
			task = makeNewSQLTask(task, DBQueryUtils.PROJECT_USE_TARGET); //get a new task if you need to do a skip after a distinct/group
		}
		
		//an unwind without a projection needs a row number in the select to do the skip
		boolean needRN = false;
		if (task.hasUnwindKeys() && !task.hasSelectProducer()) {
			needRN = true;
		}
		
		// The first skip in a task closes it with the offset prepared, so the offset lands on the
		// next task; a later skip on that same next task only adds to its offset, e.g. $skip 5
		// then $skip 3 gives offset 8.
		if (task.getOffset() == 0) {
			task.setPrepareOffset(true);
		    task = makeNewSQLTask(task, DBQueryUtils.PROJECT_USE_TARGET); //prepare the skip in the previous step
		    // The row number must be selected in this task so the skip has something to count on.
		    task.setNeedRowInSelect(needRN);
		    task.setOffset (toff);
		} else {
			task.setOffset (task.getOffset() + toff);
		}

		return task;
	} //handleSkipTask
	
	private DBQueryTask handleMatchTask (DBQueryTask task, Object input) {

		BasicDBObject dbo = null;
		if (input != null && input instanceof BasicDBObject) {
			dbo = (BasicDBObject) input;
		} else {
			throw new DBException ( 
					Messages.getText("TXT_0102", "$match", input, 0));
		}
		
		//a match after a projection must use a field defined by that projection
		if (task.getProjection() != null && !isDefined (dbo, task.getProjection())) {
			throw new DBException ( 
					Messages.getText("TXT_0102", "$match", input, 1));
		}
		// A match after a group, distinct or limit filters their results, so it goes into a new
		// task.
		if (task.hasGroupKeys() || task.hasDistinctKeys() || task.getLimit() > 0) {
			task = makeNewSQLTask(task, DBQueryUtils.PROJECT_USE_TARGET); //get a new task if you need to do a match after one of these operations
		}
		// Filtering on an unwound field needs the unwound rows, so the match moves to a task after
		// the unwind.
		if (usesUnwindField (dbo, task.getUnwindKeysForSelect())) {
			task = makeNewSQLTask(task, DBQueryUtils.PROJECT_USE_TARGET); //get a new task if the match uses an unwind field
		}
		
		// Matches are added with putMatch, so several $match stages on one task are combined.
		task.putMatch(dbo);
		return task;
	} //handleMatchTask
	
	/*
	 *  If mandatory prefix then a key without $ prefix, or a key found as is in the projection => true
	 *  Otherwise the key is looked up in the projection as is, with the $ prefix added or removed,
	 *  and for dotted keys also by the part before the first dot
	 */
	
	private boolean	isDefined (BasicDBObject user, DBObject producer) {
		
		boolean isDefined = false;
		boolean checkMore = false;
		String key = null;
		
		Iterator<Map.Entry<String, Object>> iter = user.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String,Object> entry = iter.next();			
			key = entry.getKey();
			checkMore = false;
			
			// With the mandatory prefix, one key without $ or found as is ends the check as
			// defined.
			if (DBQueryControl.allFieldsWithPrefix) {
				if (!key.startsWith("$") || producer.containsField(key)) {
					isDefined = true;
					break;
				}
			} else if (key.startsWith("$")) { //if no mandatory prefix and key starts with $, you need to check more
				checkMore = true;
			}
			
			if (producer.containsField(key)
					|| (!checkMore && producer.containsField("$"+key)) //no prefix and added $
					|| (checkMore && producer.containsField(key.substring(1)))) { //prefix and removed $
				isDefined = true;
				continue;
			}
			
			//go for dynamic subfields of existing objects
			if (!key.contains(".")) {
				continue;
			}
			// Only the part before the first dot is checked, e.g. a.b.c is looked up as a; a key
			// starting with a dot is skipped.
			int pos = key.indexOf(".");
			if (pos > 0) {
				key = key.substring(0, pos);
			} else { //handle case when field name starts with a dot
				continue;
			}
			if (   producer.containsField(key)
					|| (!checkMore && producer.containsField("$"+key)) //no prefix and added $
					|| (checkMore && producer.containsField(key.substring(1)))) { //prefix and removed $
				isDefined = true; //does not check for type changes from parent to child
				continue;
			}		
		} //while loop

		return isDefined;
	}
	
	//unwind fields are compared with and without their first character
	
	private boolean usesUnwindField (BasicDBObject dbo, ArrayList <DBFieldInfo> ukeys) {

		boolean isUsed = false;
		if (ukeys == null || ukeys.size() == 0) {
			return false;
		}
		
		String key = null;
		String uname = null;
		Iterator<Map.Entry<String, Object>> iter = dbo.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String,Object> entry = iter.next();			
			key = entry.getKey();

			for (int i=0; i<ukeys.size(); i++) {
				uname = ukeys.get(i).getTargetName(); 
				// The target name is compared with and without its first character, e.g. $tags
				// matches tags; an empty target name would fail on substring.
				if (key.equals(uname) || key.equals(uname.substring(1))) {
					isUsed = true;
					break;
				}
				if (key.contains(".")) {
					int pos = key.indexOf(".");
					if (key.substring(0, pos).equals (uname) || key.substring(0, pos).equals(uname.substring(1))) {
						isUsed = true; //subfield of an unwind field
					}
				}
			}
		} //while loop

		return isUsed;
	} //usesUnwindField
	
	@SuppressWarnings("boxing")
	private DBQueryTask handleDistinctTask (DBQueryTask task, Object input) {

		if (input == null) { 
			throw new DBException ( 
					Messages.getText("TXT_0102", "$distinct", input, 0));
		}

		// Each entry holds the field name and an optional alias; the alias stays null for an
		// Integer value.
		ArrayList <String[]> distinctKeys = new ArrayList <String[]>();
		BasicDBObject project = new BasicDBObject();

		//if there is only one field to distinct, you can pass distinct: "field" as a String
		if (input instanceof String) {
			String[] distinct = new String[2];
			distinct[0] = (String) input;
			distinctKeys.add(distinct);
			project.put(distinct[0], 1);
		} else if (input instanceof BasicDBObject) {
			String[] distinct = null;
			Iterator<Map.Entry<String, Object>> iter = ((BasicDBObject)input).entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String,Object> entry = iter.next();			
				distinct = new String[2];
				distinct[0] = entry.getKey();
				if (! (entry.getValue() instanceof Integer)) {
					if (! (entry.getValue() instanceof String)) { 
						throw new DBException ( 
								Messages.getText("TXT_0102", "$distinct", entry.getValue(), 2));
					}
					distinct[1] = (String) entry.getValue();
				}
				distinctKeys.add(distinct);
				// Without an alias the field is projected as 1, otherwise it is projected under
				// the alias string.
				if (distinct[1] == null || distinct[1].length() == 0) {
					project.put(distinct[0], 1);
				} else {
					project.put(distinct[0], distinct[1]);
				}
			} //while loop
		} else { 
			throw new DBException ( 
					Messages.getText("TXT_0102", "$distinct", input.getClass(), 0));
		}
		
		hasData_ = true;
		// A distinct works on the rows of earlier projections, unwinds or limits, so these close
		// the current task.
		if (task.hasSelectProducer() || task.hasUnwindKeys() || task.getLimit() > 0) {
			task = makeNewSQLTask(task, DBQueryUtils.PROJECT_USE_TARGET); //get a new task if you need to do a distinct after one of these operations
		}

		task.setDistinctKeys (distinctKeys);
		task.setProjection (project);

		//previous definitions no longer needed
		task.setPreviousGroupKeys (null);
		task.setPreviousProjection (null);

		return task;
	} //handleDistinctTask
	
	private DBQueryTask handleGroupTask (DBQueryTask task, Object input) {

		ArrayList <DBFieldInfo> groupKeys = null; 
		BasicDBObject dbo = null;
		if (input != null && input instanceof BasicDBObject) {
			groupKeys = new ArrayList <DBFieldInfo>(); 
			dbo = (BasicDBObject) input;
		} else {
			throw new DBException ( 
					Messages.getText("TXT_0102", "$group", input, 0));
		}
		
		hasData_ = true;
		if (task.hasSelectProducer() || task.hasUnwindKeys() || task.getLimit() > 0) {
			task = makeNewSQLTask(task, DBQueryUtils.PROJECT_USE_TARGET); //get a new task if you need to do a group after one of these operations
		}

		Object value = null;
		String key = null;
		BasicDBObject projectObj = new BasicDBObject();

		//handle the _id, create the projection, and set the sort on group key
		Iterator<Map.Entry<String, Object>> iter = dbo.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String,Object> entry = iter.next();
			key = entry.getKey();
			value = entry.getValue();
			// Only _id defines group keys; every other key is copied into the projection as an
			// accumulator.
			if (key.equals("_id")) {
				getGroupKey (projectObj, groupKeys, value);
			} else { 			
				projectObj.put(key, value);
			}
		} //while loop

		task.setProjection(projectObj);
		task.setGroupKeys(groupKeys);
		task.setPreviousGroupKeys(groupKeys);
		// After a group the _id is defined by the group, so no _id is added to later projections.
		task.setCustomID(true);
		// A sort set before the group is remapped to group key names; without one, the group keys
		// become the sort.
		if (task.getSort() != null && task.getSort().size() > 0) {
			checkSort (task, false);	
		} else {
		  setSort (task, groupKeys); //set a sort on group keys by default
		}

		return task;
	} //handleGroupTask
	
	private void handleConstants (BasicDBObject projectObj, 
			                      String key, Object value) {
		
		if (value instanceof Integer || value instanceof String) {
			projectObj.put(key, value);
		} else if (value instanceof BasicDBObject) {
			Object field = DBQueryUtils.getFieldSourceAsObject (key, value);
			if (field == null) {
				projectObj.put(key, value);
			} else if (field instanceof Number) {
				projectObj.put(key, field);
			} else if (field instanceof String) {
				if (((String) field).startsWith("$")) {
					projectObj.put(key, value);
				} else {
					projectObj.put(key, field);
				}
			} else {
				projectObj.put(key, value);
			}
		} else {
			projectObj.put(key, value);
		}
	} //handleConstants
	
	private void checkSort (DBQueryTask task,
			                boolean isSortAfter) {

		// Without group keys there is nothing to remap, and the sort stays as it is.
		if (task.getGroupKeys() == null || task.getGroupKeys().size() <= 0) {
			return; //not a sort on a group key
		}
		if (task.getSort() == null || task.getSort().size() == 0) {
			setSort (task, task.getGroupKeys());
			return;		
		}

		/*
		 * map the sort keys on _id and on group fields to the group key target names
		 */
		String sortkey = null;
		String groupkey = null;
		String targetName = null;
		boolean addSortkey = true;
		BasicDBObject newSort = new BasicDBObject();
		
		Iterator<Map.Entry<String, Object>> iter = task.getSort().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String,Object> entry = iter.next();			
			sortkey = entry.getKey();
			// A leading $ is dropped so $_id and _id are treated alike.
			if (sortkey.startsWith("$")) {
				sortkey = sortkey.substring(1);
			}
			addSortkey = true;
			if (sortkey.equals("_id")) {
				for (int i=0; i<task.getGroupKeys().size(); i++) {
					groupkey = task.getGroupKeys().get(i).getTargetName(); 
					newSort.put(groupkey, entry.getValue());					
				}
				addSortkey = false;	
			} else {
				for (int i=0; i<task.getGroupKeys().size(); i++) {
					groupkey = task.getGroupKeys().get(i).getFieldName();					
					if (sortkey.equals(groupkey)) {
						newSort.put(task.getGroupKeys().get(i).getTargetName(), entry.getValue());
						addSortkey = false;
					} else {
						// Sort keys that are not group fields are looked up in the projection;
						// keys not found there are dropped.
						targetName = DBQueryUtils.getTargetName(sortkey, task.getProjection(), true);
						if (targetName != null) {
							newSort.put(targetName, entry.getValue());
						}
					}
				}
			}
		} //while loop

		// When no sort key could be mapped, the default sort on all group keys is used.
		if (newSort.size() == 0) {
		  setSort (task, task.getGroupKeys()); //set a sort on group keys by default
		} else {
		  task.setSort(newSort); //use the new sort
		}		
		return;
	} //checkSort
	
	private void setSort (DBQueryTask task, 
			              ArrayList <DBFieldInfo> gkeys) { 
		BasicDBObject sortObj = new BasicDBObject();
		// With no group keys the task sort is left untouched.
		if (gkeys == null || gkeys.size() <= 0) {
			return; //not a sort on a group key
		}
		for (int i=0; i<gkeys.size(); i++) {
			sortObj.put(gkeys.get(i).getTargetName(), 1);
		}
		task.setSort(sortObj);
		task.setIsStandardSort(true); //sort on group keys by default
		return;
	} //setSort
	
	/*
	 *  case 1: _id: "$something"
	 *  case 2: _id: 1 (Integer or Double)
	 *  case 2b: _id: null (no group key)
	 *  case 3: _id: { something:1, something:1 } - same name
	 *  case 4: _id: { something:"$something", something:"$something" }
	 *  case 5: _id: { something:{$year:"$something"} } - required for function
	 *  cases 3-5 can be mixed in the group by
	 *  _id cannot be used as a group source field
	 */
	 
	@SuppressWarnings("boxing")
	private void getGroupKey (BasicDBObject pobj, 
			                  ArrayList <DBFieldInfo> gk, 
			                  Object obj) {

		boolean hasFunction = false;
		// A null _id means no group key, so the whole input forms one group.
		if (obj == null) {
			return;
		}

		if (obj instanceof String) { // expecting _id:"$field name"
			makeGroupKey (pobj, gk, (String) obj, "_id", false); //_id:"$something"
		} else if (obj instanceof Double && ((Double) obj).intValue() == 1) {
			makeGroupKey (pobj, gk, "1", "_id", false); //_id:1
		} else if (obj instanceof Integer && ((Integer) obj).intValue() == 1) { 
			makeGroupKey (pobj, gk, "1", "_id", false); //_id:1
		} else if (obj instanceof BasicDBObject) {
			BasicDBObject dbo = (BasicDBObject) obj;

			Iterator<Map.Entry<String, Object>> i = dbo.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String,Object> entry = i.next(); 
				hasFunction = false;
				obj = entry.getValue();

				if (obj == null) { //wrong type
					throw new DBException ( 
							Messages.getText("TXT_0102", "$group", obj, 0));
				}
				
				if (obj instanceof Integer) { // expecting _id:{ something:1, something:1 }
					if (((Integer) obj).intValue() == 1) {
						makeGroupKey (pobj, gk, entry.getKey(), entry.getKey(), true);  //_id:{ something:1}
					} else {
						throw new DBException ( 
								Messages.getText("TXT_0102", "$group", dbo, 3));
					}	
				} else if (obj instanceof String) {
					makeGroupKey (pobj, gk, (String) obj, entry.getKey(), false);  //_id:{ something:"$something" }
				} else if (obj instanceof BasicDBObject) {//expecting _id:{ something:{$year:"$something"} }
					BasicDBObject iob = (BasicDBObject) obj;

					Iterator<Map.Entry<String, Object>> io = iob.entrySet().iterator();
					while (io.hasNext()) {
						Map.Entry<String,Object> ientry = io.next();
						String ikey = ientry.getKey();
						// A $ key is either a function name or a field name with a prefix; only
						// field names lose the $.
						if (ikey.startsWith("$")) {
							if (DBQueryBuilder.isDateFunction(ikey) || DBQueryBuilder.isOtherFunction(ikey)) {
								hasFunction = true;
							} else {
								ikey = ikey.substring(1); //strip $ on field names (example: $_id)
							}
						}
						if (ientry.getValue() == null) { //wrong type
							throw new DBException ( 
									Messages.getText("TXT_0102", "$group", ikey+": null", 0));
						} else if (ientry.getValue() instanceof Integer) {//expecting _id:{something2:1}
							// A function needs a field source, so a number under a function is
							// rejected.
							if (hasFunction) {
								throw new DBException ( 
										Messages.getText("TXT_0102", "$group", ikey+": "+ientry.getValue(), 4));
							}
							makeGroupKey (pobj, gk, ientry.getKey(), entry.getKey(), true); //_id:{ something:1, something2:1 }
						} else if (ientry.getValue() instanceof String) {//expecting _id:{something:{something2:"$something"}}
							if (hasFunction) {
								makeGroupKey (pobj, gk, (String) ientry.getValue(), entry.getKey(), ientry.getKey(), entry.getValue(), false);  //_id:{ something:{$year:$something2"} }
							} else {
								makeGroupKey (pobj, gk, (String) ientry.getValue(), entry.getKey(), false);  //_id:{ something:"$something2" }
							}
						} else if (ientry.getValue() instanceof BasicDBObject) {//expecting _id:{something:{something second:{whatever}}}
							// A nested object is allowed only as the argument of a function.
							if (!hasFunction) {
								throw new DBException ( 
										Messages.getText("TXT_0102", "$group", ikey+": "+ientry.getValue(), 5));
							}
							BasicDBObject fob = (BasicDBObject) ientry.getValue();

							Iterator<Map.Entry<String, Object>> ifo = fob.entrySet().iterator();
							while (ifo.hasNext()) {
								Map.Entry<String,Object> fentry = ifo.next();
								if (fentry.getValue() instanceof Integer) {//expecting _id:{ something:{something second:1}}
									makeGroupKey (pobj, gk, fentry.getKey(), entry.getKey(), ientry.getKey(), entry.getValue(), true); 
								} else if (fentry.getValue() instanceof String) {//expecting _id:{ something:{something second:"$something2"}}
									makeGroupKey (pobj, gk, (String) fentry.getValue(), entry.getKey(), ientry.getKey(), entry.getValue(), false);
								} else {
									throw new DBException ( 
											Messages.getText("TXT_0102", "$group", entry.getKey()	+": "+entry.getValue(), 0));//not accepted
								}							
							}
						} else { //not accepted
							throw new DBException ( 
									Messages.getText("TXT_0102", "$group", entry.getKey()	+": "+entry.getValue(), 0));
						}							
					} //while options
				} else {
					throw new RuntimeException ( 
							Messages.getText("TXT_0102", "$group", obj, 0));
				}
			} //while group by
		} else {
			throw new RuntimeException ( 
					Messages.getText("TXT_0102", "$group", obj, 0));
		}
		
		return;
	} //getGroupKey
	
	private void makeGroupKey (BasicDBObject pobj, 
			                   ArrayList <DBFieldInfo> gk, 
			                   String sourceName, String targetName,
			                   boolean isOverride) {
		makeGroupKey (pobj, gk, sourceName, targetName, null, null, isOverride);
	} //makeGroupKey
	
	private void makeGroupKey (BasicDBObject pobj, 
                               ArrayList <DBFieldInfo> gk, 
                               String sourceName, String targetName,
                               String funcName, Object pfield,
                               boolean isOverride) {

		// _id cannot be a group source, since _id is the group result itself.
		if (sourceName.equals("$_id") || (DBQueryControl.allFieldsWithPrefix && sourceName.equals("_id"))) {
			throw new RuntimeException ( 
					Messages.getText("TXT_0102", "$group", sourceName, 0));
		}
		
		//strip the $ prefix from the source and target names
		String field = null;
		String target = null;
		if (sourceName.startsWith("$")) { //handle source name +/- $
			field = sourceName.substring(1);
		} else {
			field = sourceName;
		}
		target = targetName;
		if (targetName.startsWith("$")) { //handle target name +/- $
			target = targetName.substring(1);
		}
		
		// Group targets live under _id, e.g. year becomes _id.year, while _id stays _id.
		if (!target.startsWith("_id")) { //group over a sub field of _id
			target = "_id." + target;
		}
		
		DBFieldInfo groupid = new DBFieldInfo (field, target, funcName);
		// With the mandatory prefix, a source without $ is a constant unless it came from the
		// something:1 form.
		if (!isOverride && DBQueryControl.allFieldsWithPrefix && !sourceName.startsWith("$")) {
			groupid.setIsConstant(true); //without the mandatory prefix the source is a constant
		}
		gk.add(groupid);
		
		// Plain keys project the source field; function keys project the whole function object.
		if (funcName == null) {
			if (DBQueryControl.allFieldsWithPrefix) {
				if (sourceName.startsWith("$") || groupid.isConstant()) {
					pobj.put(target, sourceName);
				} else {
					// The projection then always names a field with the $ prefix, e.g. price
					// becomes $price.
					pobj.put(target, "$"+sourceName);
				}
			} else {
				pobj.put(target, field);
			}
		} else {
			pobj.put(target, pfield);
		}
		
		return;
	} //makeGroupKey
	
	private DBQueryTask handleUnwindTask (DBQueryTask task, Object input) {

		if (input == null) {
			throw new DBException ( 
					Messages.getText("TXT_0102", "$unwind", input, 0));
		}

		// Without a projection in the task, the unwind runs before any later projection.
		if (!task.hasSelectProducer()) {
			task.setIsUnwindBeforeProject(true); //handle unwind before project
		}
		
		//unwind source is the field to unwind, unwind target is the name of the result
		String uwsource = null;
		String uwtarget = null;

		if (input instanceof String) { // expecting unwind: field name
			uwsource = (String) input;
			if (uwsource.startsWith("$")) {
				uwsource = uwsource.substring(1); //strip $ on field names 
			} else { //no prefix, rejected depending on the unwind prefix option
				if (DBQueryControl.require_unwind_prefix) {	
				   throw new DBException ( 
						Messages.getText("TXT_0102", "$unwind", input, 6));
				}
			}
			uwtarget = uwsource; //no change to source name and target name
		} else if (input instanceof BasicDBObject) {
			Iterator<Map.Entry<String, Object>> iter = ((BasicDBObject)input).entrySet().iterator();
			boolean isFirst = true;
			while (iter.hasNext()) {
				// Only one key is allowed in the unwind object; a second key is rejected.
				if (!isFirst) {
					throw new DBException ( 
							Messages.getText("TXT_0102", "$unwind", iter.next(), 7));
				}
				Map.Entry<String,Object> entry = iter.next();			
				if (entry.getKey().length() == 0) { //wrong type
					throw new DBException ( 
							Messages.getText("TXT_0102", "$unwind", input, 0));
				}
				uwtarget = entry.getKey(); //uwtarget is the target name for the unwind
				if (entry.getValue() instanceof Integer) { //expecting unwind: { source:1 }
					// With {name:1} the field is unwound under its own name.
					uwsource = uwtarget; //uwsource is the source field that needs to be unwound
				} else if (entry.getValue() instanceof String) { //expecting unwind: {target: "$source"}
					uwsource = (String) entry.getValue();
				} else { //wrong type
					throw new DBException ( 
							Messages.getText("TXT_0102", "$unwind", entry.getValue(), 0));
				}
			} //while loop
		} else { //wrong type
			throw new DBException ( 
					Messages.getText("TXT_0102", "$unwind", input, 0));
		} //fi

		if (uwsource == null || uwsource.length() == 0) { //wrong type
			throw new DBException ( 
					Messages.getText("TXT_0102", "$unwind", input, 0));
		}

		// After a projection, the unwind source must be one of the projected fields, with or
		// without $.
		if (task.hasSelectProducer() && !task.getProjection().containsField(uwsource)		
			&& !task.getProjection().containsField("$"+uwsource)) {
			throw new DBException ( 
					Messages.getText("TXT_0102", "$unwind", input, 1));
		}

		DBFieldInfo finfo = new DBFieldInfo (uwsource, uwtarget, null); //no function
		if (task.getLimit() > 0) {
		}
		// When a skip is pending in this task, the unwind must carry the skip in its clause.
		if (task.needPrepareOffset() || task.getOffset() > 0) {
			task.setSkipInClause(true);
		}
		task.setUnwindKey(finfo);

		return task;
	} //handleUnwindTask

}
