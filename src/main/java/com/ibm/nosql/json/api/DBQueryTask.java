/*
 * Holds the translation state of one query stage: projection, sort, match, limit, offset,
 * distinct, group and unwind keys, plus boolean flags that later code reads through
 * package-private getters. Setters record each piece. Repeated calls combine rather than simply
 * replace: setLimit keeps the tighter limit, setOffset accumulates and putMatch merges filters.
 * The getPrevious/setPrevious pairs keep a second projection, sort and group list next to the
 * current ones. copyTask pulls most of another task's state into this one, sharing its lists and
 * objects by reference.
 */
package com.ibm.nosql.json.api;

import java.util.ArrayList;

public class DBQueryTask {
	// projection object contains format for selected fields and 1:1 result with column in select portion 
	private DBObject projectObj_=null;
	private DBObject sortObj_=null;
	private DBObject matchObj_=null;
	private DBObject projectObj_save_=null;
	private DBObject sortObj_save_=null;
	private ArrayList<DBFieldInfo> groupKeys_save_=new ArrayList<DBFieldInfo>();
	/**
	 * Zero means no limit is set; see setLimit and isNoOp.
	 */
	private int limit_=0;
	private int offset_=0;
	/**
	 * Both key lists start empty rather than null, yet the setters and copyTask accept null, so
	 * the has* checks test for null before size.
	 */
	private ArrayList<String[]> distinctKeys_=new ArrayList<String[]>();
	private ArrayList<DBFieldInfo> groupKeys_=new ArrayList<DBFieldInfo>();
	// 1st is for From clause, 2nd for Select clause
	private ArrayList<DBFieldInfo> unwindKeysForFrom_=null;
	private ArrayList<DBFieldInfo> unwindKeysForSelect_=null;
	/**
	 * Set by setUnwindKey when the first unwind key arrives after a limit or offset has been
	 * recorded.
	 */
	private boolean needInClause_=false;
	private boolean hasFirstOp_=false;
	private boolean hasLastOp_=false;
	private String firstOpField_=null;
	private String lastOpField_=null;
	private boolean prepareOffset_=false;
	private boolean needRank_=false;
	// unwindProjection_ is only applicable for Unwind operation without sibling
	private DBObject unwindProjection_=null;
	// the changeStage esle also means generate a select clause with I.*
	private boolean useArrayElement_=false;
	private boolean isSortAfter_=false;
	private boolean needSortAdapt_=false;
	private boolean isLimitAfter_=false;
	private boolean isUnwindBefore_=false;
	// true, if sort op is on the element mapped to _id
	private boolean isCustomID_=false;
	// true, if sort op is on the element in unwind array (not root obj)
	private boolean hasSortOnElement_=false;
	// true, if sort op is on context field (not custom _id, not element)
	private boolean isStandardSort_=false;
	private boolean needRowInSelect_=false;
	private boolean putSkipInClause_=false;
	private boolean ignoreTask_=false;

	DBQueryTask() {}
	
	DBObject getProjection() {
		return projectObj_;
	}

	DBObject getSort() {
		return sortObj_;
	}

	DBObject getMatch() {
		return matchObj_;
	}
	
	ArrayList<DBFieldInfo> getGroupKeys() {
		return groupKeys_;
	}
	
	ArrayList<DBFieldInfo> getPreviousGroupKeys() {
		return groupKeys_save_;
	}
	
	DBObject getPreviousSort() {
		return sortObj_save_;
	}
	
	DBObject getPreviousProjection() {
		return projectObj_save_;
	}
	
	ArrayList<DBFieldInfo> getUnwindKeysForFrom() {
		return unwindKeysForFrom_;
	}

	ArrayList<DBFieldInfo> getUnwindKeysForSelect() {
		return unwindKeysForSelect_;
	}

	ArrayList<String[]> getDistinctKeys() {
		return distinctKeys_;
	}

	int getLimit() { return limit_; }

	int getOffset() { return offset_; }

	/**
	 * Only projection, sort, match, limit and offset count here; a task holding only group,
	 * distinct or unwind keys still reports true.
	 */
	boolean isNoOp() {
		if(projectObj_==null && sortObj_==null && matchObj_==null &&
			limit_==0 && offset_==0) {
			return true;
		} else {
			return false;
		}
	}
			
	/**
	 * True when any of projection, group keys or distinct keys is non-empty; getUnwindProjection
	 * uses this to drop the unwind projection.
	 */
	boolean hasSelectProducer() {
		if(projectObj_!=null && projectObj_.size()>0) {
			return true;
		}
		if(groupKeys_!=null && groupKeys_.size()>0) {
			return true;
		}
		if(distinctKeys_!=null && distinctKeys_.size()>0) {
			return true;
		}
		return false;
	}

	boolean hasDistinctKeys() {
		if(distinctKeys_!=null && distinctKeys_.size()>0) {
			return true;
		}
		return false;
	}

	boolean hasGroupKeys() {
		if(groupKeys_!=null && groupKeys_.size()>0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks only the select-side list, which setUnwindKey fills in step with the from-side list.
	 */
	boolean hasUnwindKeys() {
		if(unwindKeysForSelect_!=null && unwindKeysForSelect_.size()>0) {
			return true;
		}
		return false;
	}
	
	String getFirstOpField() {
		return firstOpField_;
	}

	String getLastOpField() {
		return lastOpField_;
	}

	boolean needRank() { return needRank_; }

	boolean needRowInSelect() { return needRowInSelect_; }

	boolean needPrepareOffset() { return prepareOffset_; }

	boolean needInClause() { return needInClause_; }

	boolean useArrayElement() {
		return useArrayElement_;
	}

	boolean isSortAfter() {
		return isSortAfter_;
	}

	boolean isLimitAfter() {
		return isLimitAfter_;
	}

	boolean isCustomID() {
		return isCustomID_;
	}

	boolean hasFirstOp() { return hasFirstOp_; }

	boolean hasLastOp() { return hasLastOp_; }

	boolean hasSortOnElement() { return hasSortOnElement_; }

	boolean needSortAdapt() { return needSortAdapt_; }

	boolean isStandardSort() { return isStandardSort_; }

	boolean isUnwindBeforeProject() { return isUnwindBefore_; }

	boolean isPutSkipInClause() { return putSkipInClause_; }

	boolean ignoreTask() { return ignoreTask_; }

	private DBObject getUnwindProjection() {
		// if the select clause contains elements of arrays, then the projection
		// 		for unwind is not applicable
		if(hasSelectProducer()) return null;
		return unwindProjection_;
	}

	private void setUnwindProjection(DBObject dbo) {
		unwindProjection_=dbo;
	}

	void setFirstOpField(String field) {
		firstOpField_=field;
	}

	void setLastOpField(String field) {
		lastOpField_=field;
	}

	void setNeedRowInSelect(boolean row) {
		needRowInSelect_=row;
	}

	void setNeedRank(boolean rank) {
		needRank_=rank;
	}

	void setPrepareOffset(boolean offset) {
		prepareOffset_=offset;
	}

	void setUseArrayElement(boolean use) {
		useArrayElement_=use;
	}

	void setIsSortAfter(boolean sort) {
		isSortAfter_=sort;
	}

	void setIsLimitAfter(boolean sort) {
		isLimitAfter_=sort;
	}

	void setIsUnwindBeforeProject(boolean uw) {
		isUnwindBefore_=uw;
	}

	void setCustomID(boolean iscustom) {
		isCustomID_=iscustom;
	}
	
	void setSortOnElement(boolean sort) {
		hasSortOnElement_=sort;
	}

	void setNeedSortAdapt(boolean adapt) {
		needSortAdapt_=adapt;
	}

	void setIsStandardSort(boolean sort) {
		isStandardSort_=sort;
	}

	void setHasFirstOp(boolean op) {
		hasFirstOp_=op;
	}

	void setHasLastOp(boolean op) {
		hasLastOp_=op;
	}

	void setSkipInClause(boolean op) {
		putSkipInClause_=op;
	}

	void setIgnoreTask(boolean ignore) {
		ignoreTask_=ignore;
	}

	void setProjection(DBObject dbo) {
		projectObj_=dbo;
	}

	void setSort(DBObject dbo) {
		sortObj_=dbo;
	}
	
	void setPreviousProjection(DBObject dbo) {
		projectObj_save_=dbo;
	}

	void setPreviousSort(DBObject dbo) {
		sortObj_save_=dbo;
	}

	void setPreviousGroupKeys(ArrayList<DBFieldInfo> gkeys) {
		groupKeys_save_=gkeys;
	}

	/**
	 * Merges dbo's fields into the current filter, creating the filter first if it is absent. A
	 * null dbo instead replaces the filter with a new empty object, so isNoOp turns false
	 * afterwards.
	 */
	void putMatch(DBObject dbo) {
		if(dbo==null || matchObj_==null) {
			matchObj_=new BasicDBObject();
		}
		if(dbo!=null) matchObj_.putAll(dbo);
		return;
	}
	
	/**
	 * Keeps the smallest positive limit: with limit_ at 10, setLimit(5) gives 5 and setLimit(20)
	 * leaves 10, while from 0 any value is taken. Passing 0 over a positive limit makes the test
	 * 10>0 true and clears it to 0.
	 */
	void setLimit(int limit) { 
		if(limit_==0 || limit_>limit) {
			limit_ = limit; 
		}
	}

	/**
	 * Offsets add up: from 5, setOffset(3) gives 8. Passing 0 resets the total to 0 instead, since
	 * the add that follows contributes nothing.
	 */
	void setOffset(int offset) { 
		if(offset==0) {
			offset_=0;
		}
		offset_ += offset; 
	}
	
	/**
	 * Creates both unwind lists on first use and appends the same DBFieldInfo to each, so they
	 * grow in step.
	 */
	void setUnwindKey(DBFieldInfo finfo) {
		if(unwindKeysForFrom_==null) {
			unwindKeysForFrom_=new ArrayList<DBFieldInfo>();
		}
		if(unwindKeysForSelect_==null) {
			unwindKeysForSelect_=new ArrayList<DBFieldInfo>();
		}
		// Only the first unwind key can trigger this, and only if a limit or offset was set before
		// it; a later setLimit or setOffset does not raise the flag.
		if(unwindKeysForFrom_.isEmpty() && (limit_>0 ||offset_>0)) {
			needInClause_=true;
		}
		unwindKeysForFrom_.add(finfo);
		unwindKeysForSelect_.add(finfo);
	}
	
	void setDistinctKeys(ArrayList<String[]> dkeys) {
		distinctKeys_=dkeys;
	}

	void setGroupKeys(ArrayList<DBFieldInfo> gkeys) {
		groupKeys_=gkeys;
	}
	
	/**
	 * Overwrites this task with the input's keys, projection, limit, offset, sort, saved state and
	 * selected flags. Lists and objects are assigned by reference, so later changes through either
	 * task show in both; only the match is merged via putMatch into this task's own filter.
	 * hasFirstOp, hasLastOp, the op fields, prepareOffset, isLimitAfter, isStandardSort,
	 * putSkipInClause, ignoreTask and the unwind projection are not taken from the input.
	 */
	void copyTask(DBQueryTask input) {
		distinctKeys_=input.getDistinctKeys();
		groupKeys_=input.getGroupKeys();
		unwindKeysForFrom_=input.getUnwindKeysForFrom();
		unwindKeysForSelect_=input.getUnwindKeysForSelect();
		this.setProjection(input.getProjection());
		// If this task already has a filter it is kept and the input's is merged into it; a null
		// input match leaves an empty filter.
		this.putMatch(input.getMatch());
		limit_=input.getLimit();
		offset_=input.getOffset();
		sortObj_=input.getSort();
		sortObj_save_=input.getPreviousSort();
		projectObj_save_=input.getPreviousProjection();
		groupKeys_save_=input.getPreviousGroupKeys();
		this.needSortAdapt_=input.needSortAdapt();
		this.needInClause_=input.needInClause();
		this.needRank_=input.needRank();
		this.isCustomID_=input.isCustomID();
		this.isSortAfter_=input.isSortAfter();
		this.useArrayElement_=input.useArrayElement();
		this.hasSortOnElement_=input.hasSortOnElement();
		this.isUnwindBefore_=input.isUnwindBeforeProject();
		this.needRowInSelect_=input.needRowInSelect();
	}
}
