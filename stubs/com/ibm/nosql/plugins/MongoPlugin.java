// Stand-in for the wire listener's plug-in base (com.ibm.nosql.plugins.MongoPlugin): the host
// decodes each document of a request with decode, calls init, then the method for the operation;
// what the plug-in answers is collected on the RequestContext.
package com.ibm.nosql.plugins;

import com.ibm.nosql.utils.RequestContext;

public abstract class MongoPlugin {

    public abstract Object decode(byte[] inputBSONBytes);

    public abstract void init(RequestContext reqCtx);

    /** Returns false when the rest of a multi-document insert is to be dropped. */
    public abstract boolean insert(RequestContext context, Object obj, int flags);

    public abstract void user(RequestContext context, Object obj);

    public abstract void index(RequestContext context, Object obj);

    public abstract void insertIndexes(RequestContext context, Object obj);

    public abstract void update(RequestContext context, Object query, Object ref);

    public abstract void delete(RequestContext context, Object obj);

    public abstract void query(RequestContext context, Object query, Object fields);

    public abstract void queryIndex(RequestContext context, Object obj);

    public abstract void queryNameSpace(RequestContext context, Object obj);

    public abstract void dropCollection(RequestContext context);

    public abstract void getMoreCursorResults(RequestContext context, long cursorID);

    public abstract void killCursors(long cursorID);
}
