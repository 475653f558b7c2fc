package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSONDecoder;
import com.ibm.nosql.bson.BSONObject;

import java.util.logging.Logger;

/*
 * Decodes the binary representation of JSON into its in-memory BSON representation.
 */
public class Decoder {
 
	/**
	 * Logger is kept although nothing in this class logs through it.
	 */
	@SuppressWarnings("unused")
	static final Logger LOGGER = Logger.getLogger(Decoder.class.getName());
	
	/*
	 * @param b Input byte array containing binary representation of JSON
	 * @return BSONObject representing JSON
	 */
	public static BSONObject decode(byte[] b) {
		// Each thread gets its own decoder from the ThreadLocal, so one instance is never used by
		// two threads at once. Because of this, decoders need no locking but must not be passed
		// between threads.
		BSONDecoder d = _staticDecoder.get();
	    return d.readObject(b);
	}
	
	/*
	 * @param b Input byte array containing binary representation of JSON
	 * @return DBObject representing JSON
	 */
	public static DBObject decode(byte[] b, DBCollection collection, Object id) {
		// When id is non-null it replaces an _id field the decoded document already has; a
		// document without _id is returned without one.
		DBDecoder d = _staticDecoder.get();
	    return d.decode(b, collection, id);
	}

	/*
	 * This decode method is to be used when we are sure that the byte[] 
	 * contains only properties of the BSONObject.
	 * @param b
	 * @param id
	 */
	public static BSONObject decode(byte[] b, Object id) {
		BSONDecoder d = _staticDecoder.get();
	    return d.readObject(b, id);
	}

	/**
	 * Uses the separate Mongo decoder, whose per-thread instance is distinct from the default one.
	 */
	public static BSONObject decodeMongo(byte[] b) {
		BSONDecoder d = _staticMongoDecoder.get();
	    return d.readObject(b);
	}

	/*
	 * @param b
	 * @param bReadCString 
	 */
	public static Object decodeObjectField(byte[] b, boolean bReadCString) {
		BSONDecoder d = _staticDecoder.get();
	    return d.readObjectField(b, bReadCString);
	}
	
	static public Object decodeObjectId(byte[] b) {
		BSONDecoder d = _staticDecoder.get();
		return d.decodeObjectId(b);
	}
	
	/**
	 * Created lazily, one per thread, and held until the thread ends.
	 */
	static ThreadLocal<DBDecoder> _staticDecoder = new ThreadLocal<DBDecoder>(){
        protected DBDecoder initialValue(){
            return new DefaultDBDecoder();
        }
    };
	
	static ThreadLocal<BSONDecoder> _staticMongoDecoder = new ThreadLocal<BSONDecoder>(){
        protected BSONDecoder initialValue(){
            return new MongoDBDecoder();
        }
    };
}
