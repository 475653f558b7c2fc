/*
 * Supplies listeners of type "mongo", each a new MongoListener built from the given id and
 * options.
 */
package com.ibm.nosql.server.mongo;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.server.Listener;
import com.ibm.nosql.server.ListenerFactory;

public class MongoListenerFactory implements ListenerFactory {

	private static final String type = "mongo";

	@Override
	public String getType() {
		return type;
	}

	@Override
	public Listener newListener(int listenerId, BaseOptions options) {
		return new MongoListener(listenerId, options);
	}
}
