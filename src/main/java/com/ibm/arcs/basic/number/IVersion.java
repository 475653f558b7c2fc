package com.ibm.arcs.basic.number;

/**
 * A comparable version made of major, minor and service numbers.
 * 
 * @param <T>
 */
public interface IVersion<T> extends Comparable<T> {

	/**
	 * The major number
	 * 
	 * @return the major number
	 */
	public Integer getMajor();

	/**
	 * The minor number
	 * 
	 * @return the minor number
	 */
	public Integer getMinor();

	/**
	 * The service number
	 * 
	 * @return the service number
	 */
	public Integer getService();

}
