/*
 * Keeps a static registry of listener factories keyed by getType and a static set of the listeners
 * created through it. register rejects a second factory whose type is already present. Either
 * newListener method gets a factory, from the options' listener type or passed directly, and
 * assigns the next id from a shared counter, then records the listener. Listeners are then found
 * and removed by id. Both sets are copy-on-write, so iteration works on a snapshot while other
 * threads modify them.
 */
package com.ibm.nosql.server;

import com.ibm.nosql.client.BaseOptions;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class ListenerManager {

	protected static final Set<ListenerFactory> listenerFactories = new CopyOnWriteArraySet<ListenerFactory>();
	
	/**
	 * Ids come from incrementAndGet, so the first listener gets 1 and each later one the next
	 * number, shared across both newListener methods.
	 */
	protected static final AtomicInteger LISTENER_ID = new AtomicInteger();

	protected static final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();

	public static final void register(ListenerFactory listenerFactory) {
		String type = listenerFactory.getType();
		if (isListenerFactoryTypeRegistered(type)) {
			String message = MessageFormat.format("A listener factory with the type ''{0}'' is already registered", type);
			throw new IllegalArgumentException(message);
		} else {
			listenerFactories.add(listenerFactory);
		}
	}

	/**
	 * Removes the first factory whose type equals the argument and returns it, or returns null
	 * when none matches.
	 */
	public static ListenerFactory unregister(String type) {
		for (Iterator<ListenerFactory> iterator=listenerFactories.iterator(); iterator.hasNext();) {
			ListenerFactory lf = iterator.next();
			if (lf.getType().equals(type)) {
				listenerFactories.remove(lf);
				return lf;
			}
		}
		return null;
	}

	/**
	 * Throws IllegalArgumentException when no registered factory has the options' listener type.
	 */
	public static final Listener newListener(BaseOptions options) {
		String type = options.getListenerType();
		if (!isListenerFactoryTypeRegistered(type)) {
			String message = MessageFormat.format("A listener factory with the type ''{0}'' could not be found", type);
			throw new IllegalArgumentException(message);
		} else {
			ListenerFactory listenerFactory = getListenerFactory(type);
			Listener listener = listenerFactory.newListener(LISTENER_ID.incrementAndGet(), options);
			listeners.add(listener);
			return listener;
		}
	}

	public static final ListenerFactory getListenerFactory(String type) {
		for (ListenerFactory lf : listenerFactories) {
			if (lf.getType().equals(type)) {
				return lf;
			}
		}
		return null;
	}

	public static final boolean isListenerFactoryTypeRegistered(String type) {
		for (ListenerFactory lf : listenerFactories) {
			if (lf.getType().equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bypasses the registry, so the factory need not be registered.
	 */
	public static final Listener newListener(ListenerFactory listenerFactory, BaseOptions options) {
		Listener listener = listenerFactory.newListener(LISTENER_ID.incrementAndGet(), options);
		listeners.add(listener);
		return listener;
	}

	/**
	 * Returns the shared set itself, so changes made through it alter the registry.
	 */
	public static final Set<Listener> getListeners() {
		return listeners;
	}

	public static final Listener getListener(Integer listenerId) {
		for (Listener listener : listeners) {
			if (listener.getListenerId().equals(listenerId)) {
				return listener;
			}
		}
		return null;
	}

	/**
	 * False when no listener has the id; otherwise the result of removing that listener from the
	 * set.
	 */
	public static final boolean removeListener(Integer listenerId) {
		Listener listener = getListener(listenerId);
		if (listener == null) {
			return false;
		} else {
			return listeners.remove(listener);
		}
	}
}
