package com.ibm.arcs.basic.uniqueid;

/**
 * basic interface for an ID generator
 * 
 * note that we're intentionally not using any type of
 * IDMarker object here as we do not want to communicate to the outside world
 * that we can or cannot do any sort of comparison, etc.
 */
public interface IUniqueIdGenerator {
	/**
	 * basic interface for an ID generator
	 * 
	 * note that we're intentionally not using any type of
	 * IDMarker object here as we do not want to communicate to the outside world
	 * that we can or cannot do any sort of comparison, etc.
	 * 
	 * @return the next unique ID
	 */
	int next();
}
