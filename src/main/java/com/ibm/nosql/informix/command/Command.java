/*
 * Declares a command: a name, two boolean tests on a query request, processing that request into a
 * response wrapper, plus an info document and help text.
 */
package com.ibm.nosql.informix.command;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.request.QueryRequest;

public interface Command {
    
    String getName();
    
    boolean is(QueryRequest queryRequest);
    
    boolean can(QueryRequest queryRequest);
    
    ResponseWrapper process(QueryRequest queryRequest);
    
    DBObject getInfo();
    
    String getHelp();
    
}
