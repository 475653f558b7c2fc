/*
 * Converts objects to and from Java serialization bytes held in memory. The writing methods share
 * convertObjectToByteArray and the reading methods share convertInputStreamToObject, so the output
 * of either writer can be fed to either reader.
 */
package com.ibm.arcs.basic.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class ObjectSerialization
{
  public static final InputStream convertObjectToInputStream(Object obj) throws IOException
  {
    return new ByteArrayInputStream( convertObjectToByteArray(obj) );
  }
  
  public static final byte[] convertObjectToByteArray(Object obj) throws IOException
  {
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(outStream);
    oos.writeObject(obj);
    // Closing flushes the object stream's buffered data into outStream; reading the array before
    // this could return incomplete bytes.
    oos.close();
    return outStream.toByteArray();
  }
  
  public static final Object convertByteArrayToObject(byte[] byteArray) throws ClassNotFoundException, IOException
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
    return convertInputStreamToObject(bais);
  }
  
  public static final Object convertInputStreamToObject(InputStream inStream) throws ClassNotFoundException, IOException
  {
    // The caller's stream is not closed here and stays open after the object is read.
    ObjectInputStream ois = new ObjectInputStream(inStream);
    Object obj = ois.readObject();
    return obj;
  }

}
