/*
 * Decodes BSON bytes or a stream into a DBObject by feeding them to a DefaultDBCallback, which
 * builds the object as the inherited decode(..., callback) walks the data. Each decode makes a new
 * callback bound to the given collection and an optional id, and FACTORY hands out fresh decoders.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSONCallback;
import com.ibm.nosql.bson.BasicBSONDecoder;

import java.io.IOException;
import java.io.InputStream;

/*
 * An implementation of DBDecoder that decodes byte[] into DBObject. 
 * The Decoder class keeps one instance per thread.
 */
public class DefaultDBDecoder extends BasicBSONDecoder 
	implements DBDecoder {

    static class DefaultFactory implements DBDecoderFactory {

        public DBDecoder create() {
            return new DefaultDBDecoder();
        }
    }

    public static DBDecoderFactory FACTORY = new DefaultFactory();
    
    public DBCallback getDBCallback(DBCollection collection) {
        return new DefaultDBCallback(collection, null);
    }
    
    public DBCallback getDBCallback(DBCollection collection, Object id) {
        return new DefaultDBCallback(collection, id);
    }

    public DBObject decode(byte[] b, DBCollection collection) {
    	return decode(b, collection, null);
    }

    /**
     * When an id is given and the decoded object already has an _id field, that field is
     * overwritten with id; an object without _id is returned unchanged.
     */
    public DBObject decode(byte[] b, DBCollection collection, Object id) {
        DBCallback cbk = getDBCallback(collection, id);
        decode(b, cbk);
        if (id != null && cbk.get() != null && 
        		((DBObject) cbk.get()).containsField("_id"))
        	((DBObject) cbk.get()).put("_id", id);
        return (DBObject) cbk.get();
    }
    
    public DBObject decode(InputStream in, DBCollection collection) throws IOException {
        DBCallback cbk = getDBCallback(collection);
        cbk.reset();
        decode(in, cbk);
        return (DBObject) cbk.get();
    }    
    
    /**
     * Callbacks made for the inherited decode paths are bound to no collection.
     */
    protected BSONCallback createCallback(){
        return getDBCallback(null);
    }
    
    protected BSONCallback createCallback(Object id){
        return getDBCallback(null, id);
    }
}
