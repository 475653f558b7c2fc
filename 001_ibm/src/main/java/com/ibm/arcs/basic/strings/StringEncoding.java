package com.ibm.arcs.basic.strings;

import java.io.IOException;
import java.nio.ByteBuffer;

import sun.misc.UUDecoder;
import sun.misc.UUEncoder;

public final class StringEncoding {

  /**
   * Private default constructor
   */
  private StringEncoding() {}
  
  /**
   * Encodes a string.
   * 
   * @param input The string to encode.
   * @return The encoded string.
   */
  public static final String uuencode(final String input) {
    ByteBuffer bb = StringInputStreamUtils.encode( input );
    
    @SuppressWarnings("restriction")
    String encodedString = new UUEncoder( "encoded.string" )
    .encodeBuffer( bb );
    return encodedString;
  }

  /**
   * Decodes a string.
   * 
   * @param input The string to decode
   * @return The decoded string
   * @exception IOException An I/O error has occurred.
   */
  public static final String uudecode( final String input )
    throws IOException
  {
    @SuppressWarnings("restriction")
    final ByteBuffer bb = new UUDecoder().decodeBufferToByteBuffer( input );
    
    final String decodedString = StringInputStreamUtils.decode( bb );
    
    return decodedString;
  }
}
