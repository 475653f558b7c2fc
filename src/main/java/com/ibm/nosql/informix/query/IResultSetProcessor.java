package com.ibm.nosql.informix.query;

import com.ibm.nosql.informix.util.IfxDBObject;

/**
 * A simple interface for result set processor.
 * 
 */
public interface IResultSetProcessor {

	/**
	 * Processing to be done before current object traversal.
	 */
	void beforeProcessing();

	/**
	 * This method determines if we need process currentObject.
	 * 
	 * @param currentObject
	 *            the current object.
	 * @return true/false as we need/do not need to process the object.
	 */
	boolean shouldProcess(IfxDBObject currentObject);

	/**
	 * Does actual processing of the provided object.
	 * 
	 * @param currentObject
	 *            the current object.
	 */
	void process(IfxDBObject currentObject);

	/**
	 * Check if further processing is needed for currentObject
	 * 
	 * @param currentObject
	 * @return true if more object processing needed.
	 */
	boolean continueProcessing(IfxDBObject currentObject);

	/**
	 * Does post-processing.
	 */
	void afterProcessing();

}
