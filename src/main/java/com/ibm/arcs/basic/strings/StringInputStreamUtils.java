/*
 * Converts between strings and bytes, either as streams or as ByteBuffers, using a named charset
 * or the file.encoding system property read once when the class loads. Each default-encoding
 * method delegates to its overload that takes an encoding name.
 */
package com.ibm.arcs.basic.strings;

import com.ibm.arcs.basic.Messages;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class StringInputStreamUtils {

	/**
	 * Null if the property is unset; only toInputStream(String) checks for this before using it.
	 */
	private static final String defaultFileEncoding = System.getProperty( "file.encoding" );
	
	/**
	 * Gets the contents of the entire stream as a String using the default file encoding (system property)
	 */
	public static final String toString(final InputStream is) throws IOException {
		return toString(is, defaultFileEncoding);
	}
	
	/**
	 * Gets the contents of the entire stream as a String using the specified encoding
	 */
	public static final String toString(final InputStream is, final String encoding)
			throws IOException {
		
		final StringWriter sw = new StringWriter();
		
		// The finally block closes the caller's stream whether reading succeeds or fails, so the
		// stream cannot be read again afterwards.
		try {
		
			final char[] buffer = new char[1024];
			final InputStreamReader isr = new InputStreamReader(is, encoding );
			final BufferedReader br = new BufferedReader(isr);
			int bytesRead;
	
			// Each read returns a count of decoded characters, at most 1024, or -1 at the end of
			// the stream.
			while ((bytesRead = br.read(buffer)) != -1) {
				sw.write(buffer, 0, bytesRead);
			}
			
			return sw.toString();
			
		} finally {
			is.close();
		}		
	}
	
	/**
	 * Converts the String to an inputstream using the default file encoding
	 */
	public static final InputStream toInputStream(final String text) {
		
		if ( defaultFileEncoding != null ) {
			return toInputStream(text, defaultFileEncoding );			
		} else {
			throw new RuntimeException( Messages.StringInputStreamUtils_NoDefaultFileEncoding );
		}

	}
	
	/**
	 * Converts the String to an inputstream using the specified encoding 
	 */
	public static final InputStream toInputStream(final String text, final String encoding) {
		
		final ByteBuffer buffer = Charset.forName(encoding).encode(text);
		// The array behind the encoded buffer can be longer than the encoded bytes, so only the
		// first limit bytes are exposed.
		final InputStream is = new ByteArrayInputStream(buffer.array(), 0, buffer.limit() );

		return is;
	}
	
	/**
	 * Encodes the String using the default file encoding (system property)
	 */
	public static final ByteBuffer encode( final String string ) {
		return encode(string, defaultFileEncoding);
	}
	
	/**
	 * Encodes the String using the specified encoding
	 */
	public static final ByteBuffer encode( final String string, final String encoding) {
		final ByteBuffer buffer = Charset.forName(encoding).encode(string);
		return buffer;
	}
	
	/**
	 * Decodes the ByteBuffer using the default file encoding (system property)
	 */
	public static final String decode( final ByteBuffer buffer ) {
		return decode( buffer, defaultFileEncoding);
	}
	
	/**
	 * Decodes the ByteBuffer using the specified encoding
	 */
	public static final String decode( final ByteBuffer buffer, final String encoding ) {
		// Decoding consumes the buffer, leaving its position at its limit.
		final CharBuffer decoded = Charset.forName(encoding).decode(buffer);
		return decoded.toString();
	}
}
