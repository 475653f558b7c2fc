/*
 * Gives each thread its own lazily created DB and BSON encoders and decoders through ThreadLocal,
 * so one instance is reused per thread and none is shared across threads. encode runs the thread's
 * DBEncoder as a BSONEncoder and calls done in a finally block, even when encoding throws. decode
 * hands the bytes to the thread's DBDecoder with no collection.
 */
package com.ibm.nosql.client;

import org.bson.BSONDecoder;
import org.bson.BSONEncoder;
import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.bson.BasicBSONEncoder;

public final class Encoder
{
    static ThreadLocal<DBEncoder> _dbEncoder = new ThreadLocal<DBEncoder>()
    {
        @Override
        protected DBEncoder initialValue()
        {
            return new DefaultDBEncoder();
        }
    };

    static ThreadLocal<DBDecoder> _dbDecoder = new ThreadLocal<DBDecoder>()
    {
        @Override
        protected DBDecoder initialValue()
        {
            return new DefaultDBDecoder();
        }
    };

    static ThreadLocal<BSONEncoder> _bsonEncoder = new ThreadLocal<BSONEncoder>()
    {
        @Override
        protected BSONEncoder initialValue()
        {
            return new BasicBSONEncoder();
        }
    };

    static ThreadLocal<BSONDecoder> _bsonDecoder = new ThreadLocal<BSONDecoder>()
    {
        @Override
        protected BSONDecoder initialValue()
        {
            return new BasicBSONDecoder();
        }
    };

    public static final DBEncoder getDBEncoder()
    {
        return _dbEncoder.get();
    }

    public static final DBDecoder getDBDecoder()
    {
        return _dbDecoder.get();
    }

    public static final BSONEncoder getBSONEncoder()
    {
        return _bsonEncoder.get();
    }

    public static final BSONDecoder getBSONDecoder()
    {
        return _bsonDecoder.get();
    }

    public static byte[] encode(BSONObject obj)
    {
        // Throws ClassCastException unless the thread's DBEncoder also implements BSONEncoder.
        BSONEncoder enc = (BSONEncoder) _dbEncoder.get();
        try
        {
            byte[] out = enc.encode(obj);
            return out;
        }
        finally
        {
            enc.done();
        }
    }

    public static DBObject decode(byte[] bytes)
    {
        DBDecoder decode = _dbDecoder.get();
        // The cast on null selects the DBDecoder overload that takes a collection, not
        // BSONDecoder's callback overload.
        return decode.decode(bytes, (DBCollection) null);
    }
}
