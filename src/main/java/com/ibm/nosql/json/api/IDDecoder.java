/*
 * Turns an encoded id back into a Java value: the first byte is a type tag and the rest is the
 * payload. Tag 0x01 gives a Double and 0x09 a Date, both stored as an order-preserving 8-byte
 * double. Tag 0x02 gives a string, 0x05 raw bytes, and 0x07 an ObjectId read from three big-endian
 * ints. Any other tag throws DBException.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSONException;
import com.ibm.nosql.bson.io.Bits;
import com.ibm.nosql.bson.types.ObjectId;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;

public class IDDecoder 
{
    /**
     * Upper bound on the string payload length in bytes, terminator included.
     */
    private static final int MAX_STRING = 33554432;

    private static final String DEFAULT_ENCODING = "UTF-8";
     
    public static Object decode(byte []b) 
    {
        Object retObj = null;
        // Payloads start after the one-byte type tag.
        int offset = 1;
        if (b[0] == 0x01)
        {    
            retObj = readBinaryOrderedDouble(b, offset);
        }
        else if (b[0] == 0x02)
        	retObj = readString(b, offset);          	
        else if (b[0] == 0x05)
        {           
            retObj = new byte[b.length - offset];
            // Every byte after the tag is copied, so an array holding only the tag decodes to an
            // empty byte array.
            System.arraycopy(b, offset, retObj, 0, ((byte[])retObj).length );            
        }
        else if (b[0] == 0x07)
            retObj =  new ObjectId(Bits.readIntBE(b, offset), Bits.readIntBE(b, offset + 4), Bits.readIntBE(b, offset + 8 ));
        else if (b[0] == 0x09)
        {
            Double d = readBinaryOrderedDouble(b, offset);
            // The stored value is epoch milliseconds; any fraction is dropped by longValue.
            retObj = new Date(d.longValue());
        }
        else 
        	throw new DBException("Unrecognized object id type: " + b[0]);
      
        return retObj;
    }
  
 
    private static final long convertFromByteToLong(byte []buffer, int offset)
    {
        // Assembles the eight bytes big-endian; masking with 0xff stops a negative byte from
        // sign-extending over the higher bits.
        return (((long)buffer[offset] & 0xff) << 56) | 
               (((long)buffer[offset + 1] & 0xff) << 48) |
               (((long)buffer[offset + 2] & 0xff) << 40) | 
               (((long)buffer[offset + 3] & 0xff) << 32) |
               (((long)buffer[offset + 4] & 0xff) << 24) | 
               (((long)buffer[offset + 5] & 0xff) << 16) |
               (((long)buffer[offset + 6] & 0xff) << 8) | 
               (((long)buffer[offset + 7] & 0xff));   
    }
    
    /**
     * Reverses the encoder's order-preserving transform on a copy of the eight bytes, so the
     * caller's array stays as it was.
     */
    private static Double readBinaryOrderedDouble(byte []b, int offset)
    {
        b = Arrays.copyOfRange(b, offset, offset + 8);
        offset = 0;
        // An oddity about binary ordered doubles. 
        // if MSb = 1, it indicates a positive number, in that case, we unset the sign bit
        // if MSb = 0, it indicates a negative number so we flip all the bits.
        int mostSigBit = (b[offset] & 0x80) >>> 7;
        
        // For example, 1.0 has bits 0x3FF0… and is stored as 0xBFF0…, so clearing the top bit
        // restores it. -1.0 has bits 0xBFF0… and is stored fully inverted as 0x400F…, so inverting
        // every byte restores it.
        if (mostSigBit == 1)
        {
            b[offset] ^= 0x80; 
        }
        else
        {
            b[offset] ^= 0xffffffff;
            b[offset + 1] = (byte)~b[offset + 1];
            b[offset + 2] = (byte)~b[offset + 2];
            b[offset + 3] = (byte)~b[offset + 3];
            b[offset + 4] = (byte)~b[offset + 4];
            b[offset + 5] = (byte)~b[offset + 5];
            b[offset + 6] = (byte)~b[offset + 6];
            b[offset + 7] = (byte)~b[offset + 7];
        }
     
        long l = convertFromByteToLong(b, offset);
        return Double.longBitsToDouble(l);
    }

    
    private static String readString(byte []b, int offset)
    {
        int size = b.length - offset; 
   
        // The size counts the trailing terminator, so a one-byte payload yields an empty string.
        if (size <= 0 || size > MAX_STRING)
           throw new BSONException( "bad string size: " + size );
       
        try
        {
            // Leaves out the final byte, the zero terminator.
            return new String( b, offset, size - 1 , DEFAULT_ENCODING );            
        }
        catch ( UnsupportedEncodingException uee )
        {
            throw new BSONException( "impossible", uee );
        }
  
    }
}
