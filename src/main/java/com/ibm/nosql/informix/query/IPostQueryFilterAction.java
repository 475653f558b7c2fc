package com.ibm.nosql.informix.query;

import com.ibm.nosql.client.DBObject;

import java.util.List;

/**
 * An interface defining operations that must be implemented to support providing filter support for
 * queries that required filtering of results to remove false positive.
 * 
 * This is required as the server does not support all operators and therefore does not always want
 * to push the query to the server but instead further parse the results to extracts the data the
 * client wants.
 * 
 */
public interface IPostQueryFilterAction {

	/**
	 * Applied to the result set with conditions that were removed from the query sent to the
	 * server.
	 */
	public List<DBObject> filterObjects(List<DBObject> originalDocuments);

	/**
	 * Tests a single document against this filter's condition.
	 */
	public boolean isMatchingDocument(DBObject objectToEvaluate);

}
