/*
 * Contract shared by wire requests: header identity, owning session, encoder and decoder,
 * conversion to an outgoing message, and process(), which executes the request and yields its
 * response.
 */
package com.ibm.nosql.request;

import com.ibm.nosql.client.DBDecoder;
import com.ibm.nosql.client.DBEncoder;
import com.ibm.nosql.client.OpCode;
import com.ibm.nosql.client.OutMessage;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;

public interface Request {

    OpCode getOpCode();

    int getId();

    int getResponseTo();

    Session getSession();

    ResponseWrapper process();

    boolean isReplyNeeded();

    DBEncoder getDBEncoder();

    DBDecoder getDBDecoder();

    OutMessage toOutMessage();

}
