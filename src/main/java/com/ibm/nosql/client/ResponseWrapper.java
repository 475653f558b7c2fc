/*
 * Holds a Response together with an optional exception and an affected-row count, so one operation
 * can return all three. Every field is final, and every constructor rejects a null Response with a
 * NullPointerException. The row count defaults to 0 and the exception to null when they are not
 * given.
 */
package com.ibm.nosql.client;

public class ResponseWrapper {
	
	private final int rowsAffected;
	private final Response r;
	private final Exception e;

	public ResponseWrapper(Response r){
		if(r == null){
			throw new NullPointerException("Response must not be null when creating a new ResponseWrapper");
		}
		rowsAffected = 0;
		this.r = r;
		this.e = null;
	}

	public ResponseWrapper(Response r, Exception e){
		if(r == null){
			throw new NullPointerException("Response must not be null when creating a new ResponseWrapper");
		}
		rowsAffected = 0;
		this.r = r;
		this.e = e;
	}

	public ResponseWrapper(Response r, Exception e, int rows){
		if(r == null){
			throw new NullPointerException("Response must not be null when creating a new ResponseWrapper");
		}
		rowsAffected = rows;
		this.r = r;
		this.e = e;
	}

	public ResponseWrapper(Response r, int rows){
		if(r == null){
			throw new NullPointerException();
		}
		rowsAffected = rows;
		this.r = r;
		this.e = null;
	}

	public Response getResponse() {
		return r;
	}

	public int rowsAffected() {
		return rowsAffected;
	}

	public Exception getException(){
		return e;
	}
}
