/*
 * Converts text to and from uuencoded form. uuencode turns the string into bytes with the default
 * file encoding from StringInputStreamUtils and writes them as lines of up to 45 bytes. uudecode
 * reverses this, so a round trip restores the text only when both sides use the same default
 * encoding. uuchar and uuvalue map 6-bit values to printable characters and back.
 */
package com.ibm.arcs.basic.strings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;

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
    
    String encodedString = uuencode( "encoded.string", bb );
    return encodedString;
  }

  /**
   * uuencodes a buffer: a "begin 644 name" line, lines of up to 45 bytes each led by their
   * length, and a " " line and an "end" line.
   */
  private static String uuencode( final String name, final ByteBuffer bb ) {
    final String eol = System.lineSeparator();
    final StringBuilder sb = new StringBuilder( "begin 644 " ).append( name ).append( eol );
    final byte[] line = new byte[45];
    while ( bb.remaining() > 0 ) {
      // A 100-byte input gives lines of 45, 45 and 10 bytes, each led by its length character.
      final int length = Math.min( line.length, bb.remaining() );
      bb.get( line, 0, length );
      sb.append( uuchar( length ) );
      // Every 3 bytes become 4 characters, so a 45-byte line carries 60 characters after its
      // length character.
      for ( int i = 0; i < length; i += 3 ) {
        // a short last atom is padded with the value 1
        final int a = line[i] & 0xff;
        final int b = ( i + 1 < length ) ? ( line[i + 1] & 0xff ) : 1;
        final int c = ( i + 2 < length ) ? ( line[i + 2] & 0xff ) : 1;
        sb.append( uuchar( a >>> 2 ) ).append( uuchar( ( a << 4 ) | ( b >>> 4 ) ) )
          .append( uuchar( ( b << 2 ) | ( c >>> 6 ) ) ).append( uuchar( c ) );
      }
      sb.append( eol );
      // A short line is always the last; an input of exactly 90 bytes instead ends after two full
      // lines, when remaining reaches zero.
      if ( length < line.length ) {
        break;
      }
    }
    return sb.append( " \nend" ).append( eol ).toString();
  }

  private static char uuchar( final int sixBits ) {
    // Adds the space character to the low 6 bits, so the values 0 to 63 become ' ' through '_'.
    return (char) ( ( sixBits & 0x3f ) + ' ' );
  }

  private static int uuvalue( final char c ) {
    // Masking to 6 bits makes '`' (0x60) decode to 0, the same as ' '.
    return ( c - ' ' ) & 0x3f;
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
    final ByteBuffer bb = uudecodeToByteBuffer( input );
    
    final String decodedString = StringInputStreamUtils.decode( bb );
    
    return decodedString;
  }

  private static ByteBuffer uudecodeToByteBuffer( final String input ) throws IOException {
    final BufferedReader reader = new BufferedReader( new StringReader( input ) );
    String line;
    // Text before the first line starting with "begin " is skipped, and the mode and name on that
    // line are ignored.
    do {
      line = reader.readLine();
      if ( line == null ) {
        throw new IOException( "uudecode: no begin line" );
      }
    } while ( !line.startsWith( "begin " ) );
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    while ( ( line = reader.readLine() ) != null && !line.equals( "end" ) ) {
      if ( line.length() == 0 ) {
        continue;
      }
      final int length = uuvalue( line.charAt( 0 ) );
      // A line needs one length character plus 4 characters for each started group of 3 bytes, so
      // a length of 45 needs 61 characters.
      if ( line.length() < 1 + ( ( length + 2 ) / 3 ) * 4 ) {
        throw new IOException( "uudecode: short line" );
      }
      for ( int i = 0, p = 1; i < length; i += 3, p += 4 ) {
        final int c1 = uuvalue( line.charAt( p ) );
        final int c2 = uuvalue( line.charAt( p + 1 ) );
        final int c3 = uuvalue( line.charAt( p + 2 ) );
        final int c4 = uuvalue( line.charAt( p + 3 ) );
        // ByteArrayOutputStream.write keeps only the low 8 bits, so this first byte needs no mask.
        out.write( ( c1 << 2 ) | ( c2 >>> 4 ) );
        if ( i + 1 < length ) {
          out.write( ( ( c2 << 4 ) | ( c3 >>> 2 ) ) & 0xff );
        }
        if ( i + 2 < length ) {
          out.write( ( ( c3 << 6 ) | c4 ) & 0xff );
        }
      }
    }
    return ByteBuffer.wrap( out.toByteArray() );
  }
}
