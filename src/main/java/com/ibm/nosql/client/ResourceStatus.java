/*
 * Pairs a resource kind (instance, database or collection) with its online or offline state, both
 * fixed at construction.
 */
package com.ibm.nosql.client;

public class ResourceStatus {
	public enum Resource {
		INSTANCE, DB, COLLECTION
	}

	public enum State {
		ONLINE, OFFLINE
	}

	private final Resource resource;
	private final State currentState;

	public ResourceStatus(Resource resource, State currentState) {
		super();
		this.resource = resource;
		this.currentState = currentState;
	}

	public Resource getResource() {
		return resource;
	}

	public State getCurrentState() {
		return currentState;
	}

}
