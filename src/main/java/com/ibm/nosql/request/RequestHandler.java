package com.ibm.nosql.request;

import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.util.CollectionDescriptor;

/**
 * Handles the MongoDB requests.
 */
public interface RequestHandler {

    /**
     * @param collectionName Collection name.
     * @return The collection descriptor for the given collection
     */
    CollectionDescriptor getCollectionDescriptor(String collectionName);

    /**
     * Processes a MongoDB query request.
     * 
     * @param request Contains the collection name to be used and query specifics.
     * @return Contains the result set and the results iterator.
     */
    ResponseWrapper processQuery(QueryRequest request);

    /**
     * Processes a MongoDB insert request.
     * 
     * @param insert Contains the collection name and object to be used and insert specifics.
     * @return A {@link ResponseWrapper} containing result set.
     */
    ResponseWrapper processInsert(InsertRequest insert);

    /**
     * Processes a MongoDB delete request.
     * 
     * @param request Contains the namespace to be used and delete specifics.
     * @return A {@link ResponseWrapper} containing result set and the results iterator.
     */
    ResponseWrapper processDelete(DeleteRequest request);

    /**
     * Processes a MongoDB update request.
     * 
     * @param request Contains the namespace to be used and update specifics.
     * @return A {@link ResponseWrapper} containing result set and the results iterator.
     */
    ResponseWrapper processUpdate(UpdateRequest request);

    /**
     * Processes a MongoDB killcursors request.
     * 
     * @param request Contains the namespace to be used and killcursors specifics.
     * @return A {@link ResponseWrapper} containing result set and the results iterator.
     */
    ResponseWrapper processKillCursorsRequest(KillCursorsRequest request);

    /**
     * Processes a MongoDB getmore request.
     * 
     * @param request Contains the collection name to be used and getmore specifics.
     * @return Contains the result set and the results iterator.
     */
    ResponseWrapper processGetMore(GetMoreRequest request);

}
