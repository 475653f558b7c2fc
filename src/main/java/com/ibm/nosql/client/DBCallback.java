/*
 * Marks the BSON callbacks used by this client, adding nothing to BSONCallback.
 */
package com.ibm.nosql.client;

import org.bson.BSONCallback;

public interface DBCallback extends BSONCallback {
}
