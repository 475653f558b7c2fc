/*
 * Adds update counts to ResponseWrapper, keeping nModified separately. The row count passed up is
 * nModified plus one when an upserted document is present, so nModified 0 with an upsert reports 1
 * row. getUpdateExisting is true only when nModified is above zero.
 */
package com.ibm.nosql.client;

public class UpdateResponseWrapper extends ResponseWrapper {

	private int nModified = 0;
	private DBObject upsertObject = null;

	public UpdateResponseWrapper(Response r) {
		super(r);
	}

	public UpdateResponseWrapper(Response r, Exception e) {
		super(r, e);
	}

	public UpdateResponseWrapper(Response r, Exception e, int nModified, DBObject upsertObject) {
		super(r, e, (upsertObject == null) ? nModified : nModified + 1);
		this.nModified = nModified;
		this.upsertObject = upsertObject;
	}

	public UpdateResponseWrapper(Response r, int nModified, DBObject upsertObject) {
		super(r, (upsertObject == null) ? nModified : nModified + 1);
		this.nModified = nModified;
		this.upsertObject = upsertObject;
	}

	public synchronized int getNModified() {
		return nModified;
	}

	public synchronized DBObject getUpsertObject() {
		return upsertObject;
	}

	public synchronized Boolean getUpdateExisting() {
		return (nModified > 0);
	}

}
