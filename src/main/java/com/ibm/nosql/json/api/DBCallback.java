package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSONCallback;

/**
 * An abstract interface class for callbacks during DBObject creation.
 */
public interface DBCallback extends BSONCallback {
}
