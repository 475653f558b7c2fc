package com.ibm.nosql.json.api;

import com.ibm.nosql.json.resources.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class optimizes sqlTask objects into a list of tasks to execute.
 * Some task may not contain a query at all, as extra step to further optimize.
 * Some task may have its execution skipped at run time because in hindsight, 
 * something else is able to take care of its role. 
 */
public class DBQueryOptimizer 
{
	private HashMap<String, DBFieldInfo> dataTypes_ = new HashMap<String, DBFieldInfo>();

	DBQueryOptimizer(HashMap<String, DBFieldInfo> finfo) 
	{
		dataTypes_ = finfo;
	}

	ArrayList<DBQueryTask> optimizeTasks(ArrayList<DBQueryTask> sqlTasks) 
	{
		ArrayList<DBQueryTask> finalTasks = new ArrayList<DBQueryTask>();
		boolean printit = false;
		int i;
		
		if (printit)
		{
			for (i=0; i < sqlTasks.size(); i++)
			{
				DBQueryUtils.printTaskDetails("beforeOptimize " + i, sqlTasks.get(i));
			}
		}
		
		DBQueryTask latestTask = null;
		
		for (i = 0; i < sqlTasks.size(); i++) 
		{
			// The first task is reviewed with a null predecessor; reviewTask treats that as the
			// first pipeline stage when adjusting $match.
			reviewTask(sqlTasks.get(i), latestTask);
			latestTask = sqlTasks.get(i);
		}
		
		for (i = 0; i < sqlTasks.size(); i++) 
		{
			optimizeQueryTask(finalTasks, sqlTasks.get(i));
		}
		
		if (printit)
		{
			for (i = 0; i < finalTasks.size(); i++)		
			{
				DBQueryUtils.printTaskDetails("afterOptimize" + i, finalTasks.get(i));
			}
		}
		
		return finalTasks;
	}
	
	/**
	 * Reviews one task against the task before it. It may change both: a predecessor can be marked
	 * ignored or given a projection built from the current one. A null current task is skipped,
	 * and the predecessor passed for the next call is still that null task.
	 */
	private void reviewTask(DBQueryTask current, DBQueryTask latest)
	{
		if (current == null)
		{
			return;
		}

		//1. examine projection
		if (current.hasSelectProducer())
		{
			//parseProject the $replaceRoot or $project stage and its subordinates for special cases
			parseProject(current);
		}
		
		//2. examine $unwind and set up for $sort
		if (current.hasUnwindKeys())
		{
			checkUnwindKeys(current);	
			
			// When the skip count moves into the $unwind clause, the previous task's work is
			// absorbed by this one. The previous task is therefore ignored at run time and its
			// projection and $first/$last flags are carried forward.
			if (current.isPutSkipInClause() && latest != null)
			{
				//clean up $unwind to $unwind task
				latest.setPrepareOffset(false);
				latest.setIgnoreTask(true);
				
				//get the projection of previous task
				if (latest.getProjection() != null && current.getProjection() == null)
				{
					current.setProjection(latest.getProjection());
					current.setHasFirstOp(latest.hasFirstOp());
					current.setHasLastOp(latest.hasLastOp());
				}
			}
		}
		
		//3. check sort for field existence and related issues
		if (current.getSort() != null)
		{
			checkSort(current);		
		}
			
		//examine $match and make adjustments
		if (current.getMatch() != null)
		{
			// Renaming the $match keys only applies to the first stage (no predecessor). Later
			// stages receive documents whose names already match the output of the previous stage.
			if (current.getProjection() != null && latest == null)
			{
				//if the first stage is a projection with name changes we need adjust $match
				//also give preference to projection when a name is present in both projection and source
				DBObject match = adjustMatch(current.getProjection(), current.getMatch());
				// The match is cleared before the adjusted one is stored. adjustMatch may return
				// the very same object when nothing changed.
				current.putMatch(null);
				current.putMatch(match);
			}

			//a projection for the collection may not exist.  
			//Default to physical row or User defined data types in the variable
			applyDataTypeMatch(current.getProjection(), current.getMatch(), latest == null);
		}
		
		// keep latest projection's sort definition
		if (latest != null)
		{
			if (latest.getSort() != null)
			{
				current.setPreviousSort(latest.getSort());
			}
			
			if (latest.getProjection() != null)
			{
				current.setPreviousProjection(latest.getProjection());
			}

			// A predecessor with no projection, or an empty one, is given a source-side copy of
			// this task's projection. This way the earlier task still produces the fields this one
			// needs, under their source names.
			if (current.getProjection() != null && 
			    (latest.getProjection() == null || latest.getProjection().size() == 0))
			{
				//make default task's projection to the source so projection may be set
				//combine the two projections into the last projection to get the latest order and destination field name
				//updatetask controls where projections are done on run time
				latest.setProjection(DBQueryUtils.makeProjection(current.getProjection(), DBQueryUtils.PROJECT_USE_SOURCE));
			}
		}		
		// This assignment only changes the local parameter. The caller advances its own reference
		// to the predecessor separately.
		latest = current;
	}

	/**
	 * Convert the comparison operands to the same data type based on metadata.  
	 * Assume the match comes first in aggregation pipeline.  Apply to direct and external sources.
	 * @param projection - projection of last task
	 * @param DBObject match
	 * @param boolean useJSON
	 * @throws - DBException
	 */
	private void applyDataTypeMatch(DBObject projection, DBObject match, boolean useJSON) 
	{
		DBFieldInfo finfo = null;
		Iterator<Map.Entry<String, Object>> iter = match.entrySet().iterator();
		String key = "";
		Object value = null;
		int pos;
		String skey = "";
		
		while (iter.hasNext()) 
		{
			Map.Entry<String, Object> entry = iter.next();

			if (entry.getKey() == null || entry.getKey().length() == 0) 
			{
				throw new DBException(Messages.getText("TXT_0102", "$match", entry, 0));						
			}
			
			key = entry.getKey();
			value = entry.getValue();
			
			if (dataTypes_.containsKey(key))
			{
				if (dataTypes_.get(key).getDataType() == null)
				{
					dataTypes_.get(key).setDataType(DBQueryUtils.getDataType(value));
				}
				continue;
			}
			
			if (key.contains("."))
			{
				pos = key.indexOf(".");
				skey = key.substring(0, pos);
				
				finfo = new DBFieldInfo(key, key, null);

				if (dataTypes_.containsKey(skey) && dataTypes_.get(skey).isArray())
				{
					finfo.setIsArrayElement(true);
				}
				
				Object dtype = DBQueryUtils.getDataType(value);
				
				// An array element whose value gives no type is decoded per row, because elements
				// of the same array may differ in type between documents.
				if (dtype == null && finfo.isArrayElement())
				{
					//to be determined in run time of processRow - json doc array may have different data types for same element
					finfo.setMustDecode(true);
				}
				
				else
				{
					finfo.setDataType(dtype);
				}
				
				dataTypes_.put(key, finfo);
			}
		}
	}

	/**
	 * Produce a second list of sqlTask at the end of the first sqlTask.
	 * This is needed when first/last aggregation commands need to follow sort command immediately
	 */
	private void optimizeQueryTask(ArrayList<DBQueryTask> finalTasks, DBQueryTask current) 
	{	
		DBQueryTask first = current;
		DBQueryTask second = null;

		//in some cases, adjust first/last aggregation order to meet SQL truth.
		second = makeMoreTasks(first);

		//set up to project all fields on the first task for sort operations.  Remove projection on second task.
		adjustProjection(first, second);
		
		//adjust sorting to target names
		adjustSort(first, second);
		
		//do the group by
		adjustGroup(first, second);
		
		//if sort created an element key in projection
		finalTasks.add(first);
		
		if (second != null)
		{
			finalTasks.add(second);
		}
	}

	/**
	 * Produce a second list of tasks.  This is needed when first/last aggregation commands need to follow sort task immediately
	 * @param SQLTask
	 * @return SQLTask
	 */
	private DBQueryTask makeMoreTasks(DBQueryTask first) 
	{
		DBQueryTask second = null;
		boolean makeTask = false;
		
		if (first.hasFirstOp() || first.hasLastOp())
		{
			//need to put rank and partition on first task run
			first.setNeedRank(true);
			makeTask = true;
		}

		if (first.getSort() != null && first.getSort().size() > 0)
		{
			//this has to be here because the projection changes depending on it
			checkSort(first);
			
			if (first.hasSortOnElement())
			{
				makeTask = true;
			}
		}
		
		if (!first.hasSelectProducer() && first.needRowInSelect() && first.getOffset() > 0)
		{
			//need an unwind filter task in between to set up skip count filter
			second = makeUnwindProjectionTask(first);
			return second;
		}

		if (makeTask == false)
		{
			//the second list will have zero tasks
			return second;
		}
		
		// The second task starts as a copy of the first and only the first task ranks rows. The
		// previous group keys are copied explicitly.
		second = new DBQueryTask();
		second.copyTask(first);
		second.setNeedRank(false);
		second.setPreviousGroupKeys(first.getPreviousGroupKeys());
			
		//get the second list ready for $first or $last or $group
		//project task - sort is always static and belongs to the collector
		if (!first.hasFirstOp() && !first.hasLastOp())
		{
			//just a sort task chores
			
			//use target field names on second task
			second.setProjection(DBQueryUtils.makeProjection(second.getProjection(), DBQueryUtils.PROJECT_USE_TARGET));

			// With an element sort, the first task's sort is handed to the second as its previous
			// sort, and the second task's own sort is dropped.
			if (first.hasSortOnElement())
			{
				//only need one sort.  The one on second
				second.setPreviousSort(first.getSort());
				second.setSort(null);
			}
		}
		
		else
		{			
			//put a sort by key set only to get things going - the fields for "run" is already determined in first.
			//the run is more interested in where the selection takes place on its sql task than the follower.
			if (first.getPreviousProjection() != null)
			{
				//the opposite of source is target for a combined process target
				first.setProjection(DBQueryUtils.makeProjection(first.getPreviousProjection(), DBQueryUtils.PROJECT_USE_TARGET));
			}
			
			else
			{
				first.setProjection(DBQueryUtils.makeProjection(first.getProjection(), DBQueryUtils.PROJECT_USE_SOURCE));
			}

			// For $first/$last, the first task keeps only the ranking. Its sort and group keys are
			// cleared so that the second task performs them.
			first.setSort(null);			
			first.setGroupKeys(null);
		}
		
		return second;
	}

	private DBQueryTask makeUnwindProjectionTask(DBQueryTask first) 
	{
		DBQueryTask second = new DBQueryTask();
		second.copyTask(first);
		second.setNeedRank(false);
		second.setNeedRowInSelect(false);
		//offset will be included in the $unwind stage
		second.setOffset(0);
		
		return second;
	}

	private void adjustProjection(DBQueryTask first, DBQueryTask second)
	{
	}
	
	/**
	 * Adapt sorting key to target field name
	 */
	private void adjustSort(DBQueryTask first, DBQueryTask second) 
	{	
		// This must run before the sort keys below are renamed. Element keys are added to the
		// projection under their full dotted source names.
		if (first.hasSortOnElement())
		{
			//first task when external and only-$unwind and first/last is true
			//In projection, use full dot name source, not target since second task is used to deliver to GUI
			addElementToProjection(first, true);
		}
		
		// Sort keys are renamed to projection target names only when the sort runs before the
		// projection and checkSort found a source-name match.
		if (!first.isSortAfter() && first.needSortAdapt() && first.getSort() != null)
		{
			BasicDBObject sort = new BasicDBObject();
			Iterator<Map.Entry<String,Object>> iter = first.getSort().entrySet().iterator();
			
			while(iter.hasNext())
			{
				Map.Entry<String,Object> entry = iter.next();
				String target = DBQueryUtils.getTargetName(entry.getKey(), first.getProjection());
				
				sort.put(target, entry.getValue());
			}
		
			first.setSort(sort);
		}
	}
	
	
	/**
	 * Make a sort on the group keys when no sort is present
	 */
	private void adjustGroup(DBQueryTask first, DBQueryTask second) 
	{
		if (!first.hasGroupKeys())
		{
			return;
		}
		
		if (first.getSort() != null && first.getSort().size() > 0)
		{
			//handled by checkSort()
			return;
		}
		
		if ( (first.getPreviousSort() != null && first.getPreviousSort().size() > 0))
		{
			//sort already exists.  use it.  adjusted by checkSort()
			first.setSort(first.getPreviousSort());
		}
		
		else
		{
			//make a sort for group by
			BasicDBObject sortit = new BasicDBObject();
			
			for (int i=0; i <  first.getGroupKeys().size(); i++)
			{
				sortit.put(((DBFieldInfo)first.getGroupKeys().get(i)).getTargetName(), 1);
			}
			
			first.setSort(sortit);
		}
	}

	/**
	 * Adds each sort key that the projection does not yet cover. With useSource the source name is
	 * added with the sort value as the projection value; otherwise the key is added with 1. A key
	 * written with a leading "$" counts as covered when the name without the "$" is present. An
	 * empty key throws.
	 */
	private void addElementToProjection(DBQueryTask task, boolean useSource)
	{
		Iterator<Map.Entry<String,Object>> iter = task.getSort().entrySet().iterator();
		
		while(iter.hasNext())
		{
			Map.Entry<String,Object> entry = iter.next();

			if (entry.getKey() == null || entry.getKey().length() == 0)
			{
				throw new DBException(Messages.getText("TXT_0102", "$sort", task.getSort(), 0));						
			}
			
			//a sort key may be in the target not source or the projection may have used all the target fields in a collection with pre-existing target names,
			//or the entry.key may have been given startsWith(\\$)
			if (useSource)
			{
				if (!DBQueryUtils.hasSourceMatch(entry.getKey(), task.getProjection()))
				{
					if (!entry.getKey().startsWith("$") || !DBQueryUtils.hasSourceMatch(entry.getKey().substring(1), task.getProjection()))
					{
						task.getProjection().put(DBQueryUtils.getFieldSource(entry.getKey(), task.getProjection()), entry.getValue());
					}
				}
								
				continue;
			}
			
			if (!task.getProjection().containsField(entry.getKey()))
			{
				if (!entry.getKey().startsWith("$") || !task.getProjection().containsField( entry.getKey().substring(1)))
				{
					task.getProjection().put(entry.getKey(), 1);
				}
			}
		}
	}

	/**
	 * adapt sort to the projection names and possible use of $unwind.
	 * use the projection as the source of truth as to what fields may be available in a sort.
	 * @param task - task holding the sort list and projection
	 */
	private void checkSort(DBQueryTask task) 
	{	
		if (task.getProjection() == null || task.getProjection().size() == 0 || task.getSort() == null)
		{
			return;
		}

		String sortfield = null;
		Iterator<Map.Entry<String,Object>> iter = task.getSort().entrySet().iterator();
		
		while(iter.hasNext())
		{
			Map.Entry<String,Object> entry = iter.next();

			sortfield = entry.getKey();
			
			if (entry.getKey().startsWith("$"))
			{
				sortfield = entry.getKey().substring(1);
			}
			
			//a sort entry may be in the projection's target name already or the projection may have used all the target fields in a collection with pre-existing target names.
			if (task.getProjection().containsField(sortfield))
			{
				continue;
			}
			
			//don't use source for sort after projection 
			if (!task.isSortAfter() && DBQueryUtils.hasSourceMatch(sortfield, task.getProjection()))
			{
				task.setNeedSortAdapt(true);
				continue;
			}
			
			//may be an element of an array sub-document
			if (entry.getKey().contains("."))
			{
				// pos is taken from sortfield, the key without any leading "$".
				int pos = sortfield.indexOf(".");
				if (task.getProjection().containsField(sortfield.substring(0, pos)))
				{
					task.setSortOnElement(true);
					continue;
				}
				
				if (!task.isSortAfter() && DBQueryUtils.hasSourceMatch(sortfield.substring(0, pos), task.getProjection()))
				{
					task.setSortOnElement(true);
					continue;
				}
			}
			
			throw new DBException(Messages.getText("TXT_0102", "$sort", task.getSort(), 0));
		}
	}

	/**
	 * make a projection for sort.  If not sortAfter, user input is the source field names.  
	 * If sortAfter, existing mongdDB projection is used as source.
	 * @param project - user input for field names and ids 
	 * @param sort - sort list, rewritten in place unless sortAfter
	 * @param sortAfter - system will adjust sort if before
	 */
	private static boolean makeSort(DBObject project, BasicDBObject sort, boolean sortAfter) 
	{
		if (project == null || project.size() == 0 || sort == null)
		{
			return false;
		}
		
		boolean isSortOnElement = false;
		BasicDBObject oldsort = (BasicDBObject)sort.copy();
		
		if (!sortAfter)
		{
			sort.clear();
		}
		
		Iterator<Map.Entry<String,Object>> iter = oldsort.entrySet().iterator();
		
		while(iter.hasNext())
		{
			Map.Entry<String,Object> entry = iter.next();

			if (sortAfter)
			{
				if (project.containsField(entry.getKey()))
				{
					continue;
				}
				
				if (entry.getKey().contains("."))
				{
					int pos = entry.getKey().indexOf(".");
					if (project.containsField(entry.getKey().substring(0, pos)))
					{
						isSortOnElement = true;
						continue;
					}
				}
				
				
				throw new DBException(Messages.getText("TXT_0102", "$sort", oldsort, 0));
			}
			
			
			//sort prior to projection - MUST be the source names unless there is an extension
			else if (project.containsField(entry.getKey()))
			{	
				sort.append(entry.getKey(), entry.getValue());
			}
			
			//could be field element
			else 
			{	
				if (entry.getKey().contains("."))
				{
					int pos = entry.getKey().indexOf(".");
					if (project.containsField(entry.getKey().substring(0, pos)))
					{
						isSortOnElement = true;
						//we know which field is using it
						sort.append(entry.getKey(), entry.getValue());
						continue;
					}
										
					else if (DBQueryUtils.hasSourceMatch(entry.getKey().substring(0, pos), project)) 
					{
						//mapping from source to target
						//the projection is the source of postion in the documents, not the output
						isSortOnElement = true;
						//we know which field is using it
						sort.append(DBQueryUtils.getFieldSource(entry.getKey(), project), entry.getValue());
						continue;
					}
					
					throw new DBException(Messages.getText("TXT_0102", "$sort", oldsort, 0));
				}
				
				//plain field - map to its target name
				sort.append(DBQueryUtils.getTargetName(entry.getKey(), project), entry.getValue());
			}
		}
		
		return isSortOnElement;
	}

	/**
	 * check the project for special cases
	 * @param current - task holding the projection
	 */	
	private void parseProject(DBQueryTask current) 
	{
		Iterator<Map.Entry<String,Object>> iter = current.getProjection().entrySet().iterator();
		String flatValue = null;
		
		while(iter.hasNext()) 
		{	
			Map.Entry<String,Object> entry = iter.next();
			
			if (entry.getKey().equals("_id") && !(entry.getValue() instanceof Integer))
			{
				if (entry.getValue() instanceof String)
				{
					if (!entry.getKey().equals((String)entry.getValue()))
					{
						//multiple ID column name when "id" not previously rename on source
						current.setCustomID(true);
					}
				}
				else
				{
					//in case they get cute (JSONExtract may allow it as an example)
					current.setCustomID(true);
				}
			}
			
			if (entry.getValue() instanceof BasicDBObject) 
			{
				flatValue = ((BasicDBObject)entry.getValue()).toString();
				
				// Matching the string form also catches operators nested at any depth.
				Pattern p = Pattern.compile("\\$first(?![\\w.])");
				Matcher m = p.matcher(flatValue); 
				if (m.find())
				{
					current.setHasFirstOp(true);
				}
				
				p = Pattern.compile("\\$last(?![\\w.])");
				m = p.matcher(flatValue); 
				if (m.find())
				{
					current.setHasLastOp(true);
				}

				recurseProject(current, entry.getKey(), (BasicDBObject)entry.getValue());
			}
		}
	}
	
	
	/**
	 * Walk a projection expression, recording $first/$last reference fields and constant fields
	 * @param current
	 * @param parent
	 * @param probj
	 */
	private void recurseProject(DBQueryTask current, String parent, DBObject probj) 
	{
		if (parent == null || parent.length() == 0)
		{
			return;
		}
		
		if (probj == null)
		{
			return;
		}
		
		String field = null;
		Object fieldo = null;
		boolean isConstant = false;
		Iterator<Map.Entry<String,Object>> iter = probj.entrySet().iterator();
		
		while(iter.hasNext()) 
		{	
			Map.Entry<String,Object> entry = iter.next();
			isConstant = false;
			
			if (DBQueryBuilder.isDateFunction(entry.getKey()) || DBQueryBuilder.isOtherFunction(entry.getKey()))
			{
				field = DBQueryUtils.getFieldSource(parent, entry.getValue());
				if (field != null)
				{
					if (field.startsWith("$"))
					{
						field = field.substring(1);
					}
					
					//generated if flattened project
					else if (DBQueryControl.allFieldsWithPrefix)
					{
						isConstant = true;
					}
				}
				
				//see if it has a reference field for first/last
				if (field != null)
				{
					if (entry.getKey().equals("$first"))
					{
						current.setHasFirstOp(true);
					    current.setFirstOpField(field);
					}
					
					if (entry.getKey().equals("$last"))
					{
						current.setHasLastOp(true);
					    current.setLastOpField(field);
					}
					
					
					if (field.equals("_id"))
					{
						if (dataTypes_.containsKey("id"))
						{
							dataTypes_.get("id").setUseIDasField(true);
							if (isConstant)
							{
								dataTypes_.get("id").setIsConstant(true);
							}
						}
					}
					
					else
					{
						if (isConstant && dataTypes_.containsKey(field))
						{
							dataTypes_.get(field).setIsConstant(true);
						}
					}

					continue;
				}
			}
			
			if (entry.getValue() instanceof BasicDBObject) 
			{
				recurseProject(current, parent, (BasicDBObject)entry.getValue() );
			}
		}
	}
	
	/**
	 * if the first stage is a projection , and we have some tricky renaming in lookup, group and project, then we need adjust the match to the projection.
	 * @param DBObject projection
	 * @param DBObject match
	 */
	private DBObject adjustMatch(DBObject projection, DBObject match) 
	{
		if (match == null || match.size() == 0 ||
		    projection == null || projection.size() == 0)
		{
			return match;
		}
		
		int pos;
		boolean gotchange = false;
		BasicDBObject newmatch = new BasicDBObject();
		Iterator<Map.Entry<String, Object>> iter = match.entrySet().iterator();
		
		while (iter.hasNext()) 
		{
			Map.Entry<String, Object> entry = iter.next();

			if (entry.getKey() == null || entry.getKey().length() == 0) 
			{
				throw new DBException(Messages.getText("TXT_0102", "$match", entry, 0));						
			}

			//see if underlying dataTypes have the match key
			//and prefer source over JSON target or physical row
			//also see if the key contains parent akin to "cars.a" - we're not supporting LET operator yet, but this could cause old name and new name 

			//a using existing parent field in match that was not subsequently renamed to null with same name   
			if (dataTypes_.containsKey(entry.getKey()))
			{
				//use entry to check input instead of getMatch().get(key) to force $options on regex to be input as a lone component value
				if (dataTypes_.get(entry.getKey()).isArray() && entry.getValue() instanceof DBObject)
				{
					//work around
					//Array field 'vendor' was used with both an $elemMatch operation, as well as in its dot-notation form. This filter has been rewritten without the $elemMatch operation.
					DBObject val = (DBObject)entry.getValue();
					// A range or equality operator on a whole array field in the first-stage match
					// is rejected.
					if (val.containsField("$eq") ||
							val.containsField("$lt") ||
							val.containsField("$gt") ||
							val.containsField("$lte") ||
							val.containsField("$gte"))
					{
						throw new DBException(Messages.getText("TXT_0102", "$match", entry, 0));
					}	
				}
				
				newmatch.put(entry.getKey(), entry.getValue());
				continue;
			}
			
			else
			{
				//check if parent field in match was shuffled with the dot name
				String skey = entry.getKey();
				pos = skey.indexOf(".");
				
				if (skey.contains("."))
				{
					skey = skey.substring(0, pos);
					
					if (dataTypes_.containsKey(skey))
					{
						//simple - no need to remap match since it is for the array parent array data - sadly DB2 will complain on using target...
						newmatch.put(entry.getKey(), entry.getValue());
						continue;
					}
				}
			
				String source = DBQueryUtils.getFieldSource(skey, projection);
				if (source == null || source.length() == 0)
				{
					newmatch.put(entry.getKey(), entry.getValue());
					continue;
				}
				
				if (source.equals(skey))
				{
					newmatch.put(entry.getKey(), entry.getValue());
					continue;
				}
				
				//needs to change, adjust the list. This is critical for a ZIP to add COLUMN$ to Zip field that is later changed to id.
				//and subsequent input references to the old field will break
				gotchange = true;
				
				//dot? or just single field?
				if (pos > 0)
				{
					newmatch.put(source + entry.getKey().substring(pos), entry.getValue());
					continue;
				}
				
				newmatch.put(source, entry.getValue());
			}
		}
		
		if (gotchange)
		{
			return newmatch;
		}
		
		else
		{
			return match;
		}
	}	

	/**
	 * a sqlTask has keys for unwinding data, determine which source field to use based on projection.
	 * @param current
	 */
	private void checkUnwindKeys(DBQueryTask current) 
	{
		if (current.getUnwindKeysForFrom() == null)
		{
			return;
		}
		
		DBFieldInfo finfo;
		String usource = null;
		String utarget = null;
		
		//use source for unwind test
		for (int i = 0; i < current.getUnwindKeysForFrom().size(); i++)
		{
			usource = ((DBFieldInfo)current.getUnwindKeysForFrom().get(i)).getFieldName();
			utarget = ((DBFieldInfo)current.getUnwindKeysForFrom().get(i)).getTargetName();

			if (current.getProjection() != null)
			{
				if (current.isUnwindBeforeProject())
				{
					String ptarget = DBQueryUtils.getTargetName(utarget, current.getProjection());
					if (ptarget != null)
					{	
						((DBFieldInfo)current.getUnwindKeysForFrom().get(i)).setTargetName(ptarget);
					}
				}
				
				else
				{
					usource = DBQueryUtils.getFieldSource("$unwind", usource, current.getProjection());
					
					//if user didn't include it in the output, it may have a duplicate name with a sibling
					if (usource == null)
					{
						// usource is always null here, so the message carries no field name.
						throw new DBException(Messages.getText("TXT_0102", "$unwind", usource, 0));						
					}
					
					((DBFieldInfo)current.getUnwindKeysForFrom().get(i)).setFieldName(usource);
				}
			}
			
			finfo = null;
			
			
			DBFieldInfo finfos = dataTypes_.get(usource);
			if (finfos != null)
			{
				//exists already - must be an array to unwind
				if (!finfos.isArray())
				{
					throw new DBException(Messages.getText("TXT_0102", "$unwind", usource, 0));						
				}
				
				// A copy is made so that changing the target name does not alter the existing
				// source entry in the shared map.
				finfo = new DBFieldInfo(finfos.getFieldName(), finfos.getTargetName(), finfos.getDataType());
				finfo.setMustDecode(finfos.isMustDecode());
				finfo.setIsArray(finfos.isArray());
				finfo.setTargetName(utarget);
			}
			
			else
			{
				finfo = new DBFieldInfo(usource, utarget, null);
				finfo.setIsArray(true);
				finfo.setMustDecode(true);
				
				dataTypes_.put(usource, finfo);
			}
			
			//place the unwind candidate in hash map since the target may be used anywhere later
			if (dataTypes_.get(utarget) == null)
			{
				dataTypes_.put(utarget, finfo);
			}
		}
	}
	
}
