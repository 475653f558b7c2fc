package com.ibm.nosql.management;

import java.net.UnknownHostException;

/**
 * MBean for interacting with the listeners (start/stop listener)
 */
public interface IListenerMBean {

	/**
	 * Returns the id of the newly started listener; stopListener takes this id.
	 */
	public int startListener(int port) throws UnknownHostException;

	public void stopListener(int listenerId);
	
	public int[] listenerIds();
	
	public int getSessionCount();

	public void sayHello();
	
	public int add(int x, int y);
}
