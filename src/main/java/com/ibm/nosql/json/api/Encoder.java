package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSONEncoder;
import com.ibm.nosql.bson.BSONObject;

/*
 * Encodes the in-memory BSON representation of JSON into its binary representation.
 */
public class Encoder {
	/**
	 * One encoder per thread, since encoders hold state between encode and done.
	 */
	static ThreadLocal<BSONEncoder> _staticEncoder = new ThreadLocal<BSONEncoder>(){
        protected BSONEncoder initialValue(){
            return new DefaultDBEncoder();
        }
    };
    
    static ThreadLocal<BSONEncoder> _staticMongoEncoder = new ThreadLocal<BSONEncoder>(){
        protected BSONEncoder initialValue(){
            return new MongoDBEncoder();
        }
    };

	/*
	 * @param o Object containing fields to be stored
	 * @return byte[] This returns byte array representation of the JSON stored in the object
	 */
	public static byte[] encode(BSONObject o){
	    // Includes _id by default.
	    return encode(o, true);
	}
	
	/*
	 * @param o BSONObject containing fields to be stored
	 * @param bIncludeObjectId boolean value to include/exclude _id or not
	 * @return byte[] This returns byte array representation of the JSON stored in the object
	 */
	 public static byte[] encode(BSONObject o, boolean bIncludeObjectId){
		// done() in finally resets the shared per-thread encoder even when encoding throws.
		// Without it, a failed call would leave stale state for the next encode on the same
		// thread.
		BSONEncoder e = _staticEncoder.get();
		try {
			return e.encode(o, bIncludeObjectId);
		} finally {
			e.done();
		}
	}

	 /*
	  * Encodes with the Mongo encoder, including _id.
	  * @param o
	  */
    public static byte[] encodeMongo(BSONObject o){
        return encodeMongo(o, true);
    }
    
	/**
	 * Same reset rule as encode, using the separate per-thread Mongo encoder.
	 */
	public static byte[] encodeMongo(BSONObject o, boolean bIncludeObjectId){
        BSONEncoder e = _staticMongoEncoder.get();
        try {
            return e.encode(o, bIncludeObjectId);
        } finally {
            e.done();
        }
    }
   
	 /*
	  * Encodes object field
	  * @param obj 
	  */
	public static byte[] encodeObjectField(Object obj) {
		// Shares the per-thread default encoder with encode, so it must also call done before
		// returning.
		BSONEncoder e = _staticEncoder.get();
		try {
			return e.encodeObjectField(obj);
		} finally {
			e.done();
		}
	 }
}
