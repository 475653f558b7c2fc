/*
 * Tracks paging through one query's results over successive requests. The cursor holds the
 * original query, an optional limit, a cap on documents per response and a running count of
 * documents already returned. Callers report each batch size to advance so that nextQueryRequest
 * can derive the next skip and count from the original query. Each nextQueryRequest call, like
 * construction, refreshes lastUse, which isExpired and compareLastUseTimeTo measure against a
 * caller-supplied current second.
 */
package com.ibm.nosql.client;

import com.ibm.arcs.basic.time.HighFrequencySecond;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.util.InternalClock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class QueryResultCursor {
	/**
	 * 10 minutes converted to seconds, i.e. 600.
	 */
	static final int TIMEOUT_SECONDS = (int)TimeUnit.SECONDS.convert(10, TimeUnit.MINUTES);
	final long cursorId;
	/**
	 * Zero means no limit, because nextQueryRequest applies the limit only when it is greater than
	 * zero.
	 */
	final AtomicInteger limit = new AtomicInteger(0);
	final QueryRequest originalQuery;
	final int maximumDocumentsPerResponse;
	final AtomicInteger totalDocumentsReturned = new AtomicInteger(0);
	/**
	 * An atomic reference so that refreshes and expiry checks from different threads see the
	 * latest timestamp.
	 */
	final AtomicReference<HighFrequencySecond> lastUse = new AtomicReference<HighFrequencySecond>();

	public QueryResultCursor(long cursorId, QueryRequest originalQuery, int maximumDocuments) {
		this.cursorId = cursorId;
		this.originalQuery = originalQuery;
		this.maximumDocumentsPerResponse = maximumDocuments;
		this.lastUse.set(InternalClock.current());
	}

	public long getCursorId() {
		return cursorId;
	}

	public int getLimit() {
		return limit.get();
	}

	public void setLimit(int newLimit) {
		limit.set(newLimit);
	}

	public QueryRequest getOriginalQuery() {
		return originalQuery;
	}

	/**
	 * Must be called with each returned batch size; the running total feeds both the skip offset
	 * and the remaining-limit calculation in nextQueryRequest.
	 */
	public int advance(int documentsInLastBatch) {
		return totalDocumentsReturned.addAndGet(documentsInLastBatch);
	}

	public QueryRequest nextQueryRequest(int newNumberToReturn) {
		lastUse.set(InternalClock.current());
		int numberToReturn;
		if (newNumberToReturn == 0) {
			// if no new value to return is specified, let's pick a reasonable
			// default
			if (originalQuery.getNumberToReturn() == 0) {
				numberToReturn = this.maximumDocumentsPerResponse;
			} else {
				numberToReturn = originalQuery.getNumberToReturn();
			}
		} else {
			numberToReturn = newNumberToReturn;
		}

		// Example: limit 100, 95 already returned, 20 requested gives maximumReturnable 5; 20 >=
		// 5, so the count becomes -5 and the skip is the original skip plus 95.
		if (this.getLimit() > 0) {
			// there is a limit: are we close to it? If so that affects the
			// number to return
			int maximumReturnable = this.getLimit() - this.totalDocumentsReturned.get();
			if (Math.abs(numberToReturn) >= maximumReturnable) {
				// send back precisely the remaining number of documents under
				// the limit, as a hard limit
				numberToReturn = -maximumReturnable;
			}
		}

		// Caps the requested size at the per-response maximum when its magnitude is larger.
		if (Math.abs(numberToReturn) > this.maximumDocumentsPerResponse) {
			numberToReturn = this.maximumDocumentsPerResponse;
		}

		// Offsetting by the running total resumes after the documents already delivered rather
		// than repeating them.
		int skip = originalQuery.getNumberToSkip() + totalDocumentsReturned.get();
		return originalQuery.modifyAndReturnNew(skip, numberToReturn);
	}

	public boolean isExpired(HighFrequencySecond current) {
		// Expired only when strictly more than 600 seconds have passed since the last use.
		return (current.getSeconds() - this.lastUse.get().getSeconds() > TIMEOUT_SECONDS);
	}

	/**
	 * @return current minus lastUse, a non-negative whole number if current is indeed more recent
	 */
	public int compareLastUseTimeTo(HighFrequencySecond current) {
		return current.getSeconds() - this.lastUse.get().getSeconds();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into 32 bits by XOR-ing its high and low halves.
		result = prime * result + (int) (cursorId ^ (cursorId >>> 32));
		// Only cursorId and originalQuery take part in equality and hashing, so changing the limit
		// or the counters does not change a cursor's hash.
		result = prime * result + ((originalQuery == null) ? 0 : originalQuery.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QueryResultCursor other = (QueryResultCursor) obj;
		if (cursorId != other.cursorId)
			return false;
		if (originalQuery == null) {
			if (other.originalQuery != null)
				return false;
		} else if (!originalQuery.equals(other.originalQuery))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("QueryResultCursor [cursorId=");
		builder.append(cursorId);
		builder.append(", totalDocumentsReturned=");
		builder.append(totalDocumentsReturned);
		builder.append(", originalQuery=");
		builder.append(originalQuery);
		builder.append(", limit=");
		builder.append(this.limit.get());
		builder.append("]");
		return builder.toString();
	}

}
