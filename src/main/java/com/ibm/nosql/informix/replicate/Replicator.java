/*
 * Defines the contract for a component that copies documents from a source to a target. It also
 * holds the field-name constants for source, target, type, batch size, the ignore flags, start and
 * end times, per-kind document counters and the last sequence, so the component and its callers
 * agree on the keys.
 */
package com.ibm.nosql.informix.replicate;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.request.InsertRequest;

public interface Replicator {
    public static final String FIELD_SOURCE = "source";
    public static final String FIELD_TARGET = "target";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_BATCH_SIZE = "batchSize";
    public static final String FIELD_IGNORE_DELETES = "ignoreDeletes";
    public static final String FIELD_IGNORE_DATA_ERRORS = "ignoreDataErrors";
    public static final String FIELD_START_TIME = "start_time";
    public static final String FIELD_END_TIME = "end_time";
    public static final String FIELD_DOCS_REPLICATED = "docs_replicated";
    public static final String FIELD_DOCS_INSERTED = "docs_inserted";
    public static final String FIELD_DOCS_UPDATED = "docs_updated";
    public static final String FIELD_DOCS_DELETED = "docs_deleted";
    public static final String FIELD_DOCS_IGNORED = "docs_ignored";
    public static final String FIELD_DELETES_IGNORED = "deletes_ignored";
    public static final String FIELD_LAST_SEQ = "last_seq";
    String getSourceType();
    String getTargetType();
    /**
     * Lets a caller ask whether the given document belongs to this replicator; the matching rule
     * is left to each implementation.
     */
    boolean is(DBObject t);

    /**
     * Handles an insert request and reports the outcome as a response wrapper.
     */
    ResponseWrapper process(InsertRequest request);
}
