package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.io.BasicOutputBuffer;
import com.ibm.nosql.bson.io.OutputBuffer;
import com.ibm.nosql.bson.types.Binary;
import com.ibm.nosql.bson.types.ObjectId;
import com.ibm.nosql.json.resources.Messages;

import java.util.Date;

/**
 * Encodes an _id as a type tag followed by bytes that compare in value order, so byte comparison
 * of keys matches value ordering within a type.
 */
public class IDEncoder 
{
    public static byte[] encode(Object objId) 
    {
        // OBJECTID ( '_id' ) can be of the following types:
        // A numeric value (Int16, Int32, Int64, Double, Decimal)
        // A string
        // An array of bytes (could be a byte[] or Binary)
        // An ObjectID
        // A date
        // Almost all of the above correspond to a simple BSON object (string, binary, double, dateocid) or we need to create a simple BSON object (for numerics)
        // Since ordering of the values matters (the values should be byte comparable) we do some basic encoding.
        
        BasicOutputBuffer buf = new BasicOutputBuffer();
        
        if (objId instanceof Number)
        {
            buf.write((byte) 0x01);
            // Every Number is widened to double, so Long values above 2^53 can lose precision and
            // collide.
            writeBinaryOrderedDouble(buf, ((Number)objId).doubleValue());
        }
        else if (objId instanceof String)
        {
            buf.write((byte) 0x02);
            writeString(buf, (String)objId);
        }
       
        else if (objId instanceof byte[] || objId instanceof Binary)
        {
            buf.write((byte) 0x05);
            if (objId instanceof Binary)
            {
                buf.write(((Binary)objId).getData());            
            }
            else 
            {
                buf.write((byte[]) objId);
            }
        }
        else if (objId instanceof ObjectId)
        {
            buf.write((byte) 0x07);
            writeObjectId(buf, (ObjectId) objId);
        }
        else if (objId instanceof Date)
        {
            buf.write((byte) 0x09);
            // Dates are stored as their millisecond time as a double, using the same ordering
            // transform as numbers.
            writeBinaryOrderedDouble(buf, (double)((Date)objId).getTime());
        }
        else
            throw new DBException(Messages.getText("TXT_0343", objId));
        
        return buf.toByteArray();
    }
    

    /**
     * Makes doubles byte-comparable: positives get the sign bit set so they sort above negatives;
     * negatives are fully inverted so larger magnitudes sort lower. For example, 1.0 (0x3FF0...)
     * becomes 0xBFF0..., and -1.0 (0xBFF0...) becomes 0x400F....
     */
    private static void writeBinaryOrderedDouble(OutputBuffer buf, Double d)
    {
        byte []buffer = new byte[8];    
        int offset = 0;
        
        long longBits = Double.doubleToLongBits(d);
      
        // if d > 0 (includes +ve zero), we set the sign bit
        // otherwise we flip the bits
        if (d > 0.0 || d.equals(0.0))
        {
            buffer[offset]     = (byte) ((longBits>>>56) & 0xff);
            buffer[offset + 1] = (byte) ((longBits>>>48) & 0xff);
            buffer[offset + 2] = (byte) ((longBits>>>40) & 0xff);
            buffer[offset + 3] = (byte) ((longBits>>>32) & 0xff);
            buffer[offset + 4] = (byte) ((longBits>>>24) & 0xff);
            buffer[offset + 5] = (byte) ((longBits>>>16) & 0xff);
            buffer[offset + 6] = (byte) ((longBits>>>8)  & 0xff);
            buffer[offset + 7] = (byte) ((longBits)      & 0xff);
         
            // Now we set the MSb
            buffer[offset] = (byte) (buffer[offset] ^ 0x80);
        }
        else
        {
            buffer[offset]     = (byte) ~((longBits>>>56) & 0xff);
            buffer[offset + 1] = (byte) ~((longBits>>>48) & 0xff);
            buffer[offset + 2] = (byte) ~((longBits>>>40) & 0xff);
            buffer[offset + 3] = (byte) ~((longBits>>>32) & 0xff);
            buffer[offset + 4] = (byte) ~((longBits>>>24) & 0xff);
            buffer[offset + 5] = (byte) ~((longBits>>>16) & 0xff);
            buffer[offset + 6] = (byte) ~((longBits>>>8)  & 0xff);
            buffer[offset + 7] = (byte) ~((longBits)      & 0xff);
        }
      
        buf.write(buffer);
    }
    
    private static void writeObjectId(OutputBuffer buf, ObjectId oid)
    {
        // Three big-endian ints, matching the three readIntBE calls in IDDecoder.
        buf.writeIntBE(oid._time());
        buf.writeIntBE(oid._machine());
        buf.writeIntBE(oid._inc());        
    }
    
    
    /**
     * Hand-rolled UTF-8 that walks by code point, so a surrogate pair becomes one 4-byte sequence.
     * It returns the byte count including the terminator, and returns 0 for null without writing
     * anything.
     */
    private static int writeString(OutputBuffer buf, String str)
    {
        if (str == null)
            return 0;    
        
        int len = str.length();
        int total = 0;
        
        int c;
        for (int i = 0; i < len; i+= Character.charCount(c))
        {            
            c = Character.codePointAt(str, i);
           
            if (c < 0x80)
            {
                buf.write( (byte) c);
                total ++;
            }
            else if (c < 0x800) 
            {
                buf.write( (byte) (0xc0 + (c >> 6)) );
                buf.write( (byte) (0x80 + (c & 0x3f)) );
                total += 2;
            }
            else if (c < 0x10000) 
            { 
                buf.write( (byte) (0xe0 + (c >> 12)) );
                buf.write( (byte) (0x80 + ((c >> 6) & 0x3f)) );
                buf.write( (byte) (0x80 + (c & 0x3f)) );
                total += 3;
            } 
            else 
            {
                buf.write( (byte) (0xf0 + (c >> 18)) );
                buf.write( (byte) (0x80 + ((c >> 12) & 0x3f)) );
                buf.write( (byte) (0x80 + ((c >> 6) & 0x3f)) );
                buf.write( (byte) (0x80 + (c & 0x3f)) );
                total += 4;
            }
        }
        
        // The terminator is always written; IDDecoder.readString strips exactly one trailing byte.
        buf.write( (byte) 0 ); total++; // null
        
        return total;
    }
}
