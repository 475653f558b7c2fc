/*
 * Exposes listener and session management over JMX by calling the static ListenerManager and
 * SessionManager; it keeps no state of its own, so every call reads or changes the shared
 * registries directly.
 */
package com.ibm.nosql.management;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.SessionManager;
import com.ibm.nosql.server.Listener;
import com.ibm.nosql.server.ListenerManager;
import com.ibm.nosql.server.mongo.MongoListenerFactory;

import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * Implementation of IListenerMBean. Shouldn't be referenced directly, but instead through
 * 
 * IListenerMBean proxy = (IListenerMBean) MBeanServerInvocationHandler.newProxyInstance(mbeanServer, mbean, IListenerMBean.class, true);
 * 
 */
public class ListenerMBean extends StandardMBean implements IListenerMBean {

	public ListenerMBean() throws NotCompliantMBeanException {
		// The false flag registers this as a plain standard MBean, not an MXBean, whose management
		// interface is IListenerMBean.
		super(IListenerMBean.class, false);
	}

	@Override
	public int[] listenerIds() {
		// Copying into a local list gives one snapshot, so the array size and every index read
		// below agree.
		List<Listener> listeners = new ArrayList<Listener>(ListenerManager.getListeners());
		int[] ids = new int[listeners.size()];
		for (int i = 0; i < listeners.size(); i ++)
			ids[i] = listeners.get(i).getListenerId();
		
		return ids;

	}

	@Override
	public int startListener(int port) throws UnknownHostException {
		// Only the port is set in the options; every other listener setting comes from the
		// builder's defaults.
		Listener listener = ListenerManager.newListener(new MongoListenerFactory(), 
				new BaseOptions.Builder().listenerPort(port).build());
		listener.startListener();
		return listener.getListenerId();
	}

	@Override
	public void stopListener(int id) {
		Listener listener = ListenerManager.getListener(id);
		// An unknown id is reported to the JMX caller as an IllegalArgumentException, and nothing
		// is stopped.
		if (listener == null)
			throw new IllegalArgumentException(MessageFormat.format("Could not locate a listener with id {0}", id));
		listener.stopListener();
	}
	
	@Override
	public int getSessionCount() {
	    return SessionManager.getInstance().getAllSessions().size();
	}

    @Override
    public int add(int x, int y) {
        // Plain int addition wraps on overflow, e.g. 2147483647 + 1 returns -2147483648.
        return x + y;
    }

    @Override
    public void sayHello() {
        System.out.println("hello, world");
        
    }

}
