package com.ibm.nosql.server.http;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.JSONDBCallback;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.informix.json.JSON;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bson.BSONObject;
import org.slf4j.Logger;

/**
 * This class holds static utility methods of general use for managing the HTTP
 * server that supports the JSON Document API.
 */
public class HttpUtilities {

    /**
     * Charset name used to decode post data when the Content-Type header names no charset, or
     * names one the JVM cannot load. DEFAULT_CHARSET is built from it.
     */
    public static final String DEFAULT_CHARSET_NAME = "UTF-8";

    /**
     * Determines whether the specified path is null or length 0, or is just a
     * "/". This can be used to identify a "top-level" style request, one for
     * which a path does not specify a DB or collection name.
     * 
     * This is meant to be used to process URL paths.
     * 
     * @param path
     *            The path to test.
     * 
     * @return true if the path is null, the empty string, or is exactly "/".
     */
    public static final boolean hasExactlyZeroComponents(String path) {
        // A null or empty path counts as top level, the same as "/".
        if (path == null || path.length() == 0) {
            return true;
        }

        // Only a bare "/" qualifies. "/db" has a component, and "db" is rejected here.
        if (path.charAt(0) == '/') {
            if (path.length() == 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Determines whether the specified path has exactly one non-zero length
     * component (system terminology) (after the "/"), or equivalently, exactly
     * one "/" (ignoring a possible query string, i.e. everything after and
     * including a question mark). This can be used to identify a database path.
     * 
     * This is meant to be used to process URL paths.
     * 
     * @param path
     *            the path to test.
     * @return true if the path has exactly one component.
     */
    public static final boolean hasExactlyOneComponent(String path) {
        // "" and "/" are too short to hold a component.
        if (path == null || path.length() <= 1) {
            return false;
        }

        // For example, "/db" and "/db/" give true, "/db/coll" gives false, and "db" gives false
        // because it has no slash.
        int numSlashes = 0;
        for (int i = 0; i < path.length(); ++i) {
            char c = path.charAt(i);

            // we are beyond path, into query string, so stop
            if (c == '?') {
                break;
            } else if (c == '/') {
                numSlashes++;
                // a second slash is only acceptable as the last character
                if (numSlashes == 2) {
                    return i + 1 == path.length();
                }
            }
        }

        // if the final number of slashes is one, we found a first component, so
        // great
        return numSlashes == 1;
    }

    /**
     * Determines whether the specified path has exactly two non-zero length
     * components (system terminology) (after the "/"), or equivalently, exactly
     * two "/" (ignoring a possible query string, i.e. everything after and
     * including a question mark). This can be used to identify a collection
     * path.
     * 
     * This is meant to be used to process URL paths.
     * 
     * @param path
     *            the path to test.
     * @return true if the path has exactly two components.
     */
    public static final boolean hasExactlyTwoComponents(String path) {
        if (path == null || path.length() <= 2) {
            return false;
        }

        // For example, "/db/coll" and "/db/coll/" give true, while "/db/coll/x" and "/db/coll?q=1"
        // give false.
        int numSlashes = 0;
        int i = 0;
        for (i = 0; i < path.length(); ++i) {
            char c = path.charAt(i);

            // we are beyond path, into query string, so stop
            if (c == '?') {
                break;
            } else if (c == '/') {
                numSlashes++;
                // a third slash is only acceptable as the last character
                if (numSlashes == 3) {
                    return i + 1 == path.length();
                }
            }
        }

        // if the final number of slashes is two, we found the 2 components, so
        // the loop must have run to the end of the string (no query string)
        if (numSlashes == 2) {
            return i == path.length();
        } else {
            return false;
        }
    }

    /**
     * Determines whether the specified path has at least n non-zero length components
     * (system terminology) (after the "/"), or equivalently, at least n <code>'/'</code>
     * (ignoring a possible query string, i.e. everything after and including a question mark).
     * <p>
     * This is meant to be used to process URL paths.
     * 
     * @param path the path to test.
     * @param n the threshold.
     * @return true if the path has at least n components.
     */
    public static final boolean hasAtLeastNComponents(String path, int n) {
    	if (path == null || path.length() <= n) {
    		return false;
    	}
    	
    	// Paths of n characters or fewer were rejected above without scanning.
    	int numSlashes = 0;
    	int i;
    	for (i = 0; i < path.length(); ++i) {
    		char c = path.charAt(i);
    		
    		if (c == '?') {
    			break;
    		} else if (c == '/') {
    			numSlashes++;
    			// Reaching slash n+1 before any '?' always returns true, whatever follows it. For
    			// n = 1, both "/db/" and "/db/coll" count.
    			if (numSlashes == n + 1) {
    				return (i+1)  <= path.length();
    			}
    		}
    	}
    	
    	// With exactly n slashes, n = 2 gives true for "/db/coll" (it ends in 'l') and false for
    	// "/db/". When the scan stopped at '?', the character checked is the one just before the
    	// '?'.
    	if (numSlashes == n) {
    		// a trailing '/' does not start another component
    		return path.charAt(i-1) != '/';
    	} else {
    		return numSlashes > n;
    	}
    }
    /**
     * Returns the first component of the specified path, excluding any query string.
     * For example, if the path is <code>"/foo/bar/zoo/"</code> or <code>"foo/bar/zoo/"</code>,
     * then <code>"foo"</code> is returned.
     * <p>
     * If there isn't such a component, such as a root path test <code>"/"</code>, then <code>null</code>
     * is returned.
     * 
     * @param path the path to test, may be <code>null</code>.
     * @return the first component of the specified path, excluding any query string, or
     * 			<code>null</code> if there isn't such a component or the path is <code>null</code>.
     * 
     */
    public static final String getFirstComponent(String path) {
    	if (path == null) {
    		return null;
    	}
    	
    	// String.split drops trailing empty strings, so "/" yields an empty array, and a leading
    	// "/" yields an empty first element that is skipped below. For example, "/foo?x=1" splits
    	// into "" and "foo?x=1", giving "foo".
    	String[] decomposition = path.split("/");
    	if (decomposition.length == 0) {
    		// this happens for the root path "/"
    		return null;
    	} else {
    		int index = 0;
    		if (decomposition[index].length() == 0) {
    			index++;
    		}
    		if (decomposition.length <= index) {
    			return null;
    		} else {
    			int question = decomposition[index].indexOf('?');
    			if (question >= 0) {
    				// first component has a query parameter, ignore it
    				return decomposition[index].substring(0, question);
    			} else {
    				return decomposition[index];
    			}
    		}
    	}
    }
    
    /**
     * Returns the second component of the specified path, excluding any query string.
     * For example, if the path is <code>"/foo/bar/zoo/"</code>,
     * then <code>"bar"</code> is returned.
     * <p>
     * If there isn't such a component, such as a path with only one component,
     * then <code>null</code> is returned.  In particular, a
     * <code>"/foo?p1=v1&amp;p2=v2"</code> path also returns <code>null</code>
     * because there isn't a second component ignoring the query string.
     * 
     * @param path the path to test, may be <code>null</code>.
     * @return the second component of the specified path, excluding any query string, or
     * 			<code>null</code> if there isn't such a component or the path is <code>null</code>.
     * 
     */
    public static final String getSecondComponent(String path) {
    	if (path == null) {
    		return null;
    	}
    	
    	// For example, "/foo/bar?x=1" splits into "", "foo" and "bar?x=1", giving "bar". "/foo"
    	// yields only two elements and fails the length test. A '/' inside a query, as in
    	// "/foo?p=a/b", still produces a second element; the '?' check on the first component
    	// discards it.
    	String[] decomposition = path.split("/");
    	if (decomposition.length <= 1) {
    		// this happens for path with only one component, e.g. "foo" or root path
    		return null;
    	} else {
    		int index = 0;
    		if (decomposition[index].length() == 0) {
    			index++;
    		}
    		if (decomposition.length < index + 2) {
    			// this happens for path with only one component, ignoring possible root path,
    			// e.g. "/foo"
    			return null;
    		} else {
    			// there's a second path component separated by a '/', however the first
    			// component, ignoring a possible leading root path '/', may be followed
    			// by a query string, e.g. "/foo?p1=v1&p2=v2", and this should be considered
    			// the first component and also be ignored here
    			if (decomposition[index].contains("?")) {
    				return null;
    			}
    			int question = decomposition[index + 1].indexOf('?');
    			if (question >= 0) {
    				// second component has a query parameter, ignore it
    				return decomposition[index + 1].substring(0, question);
    			} else {
    				return decomposition[index + 1];
    			}
    		}
    	}
    }
    
    /**
     * Returns the post data found in an HTTP request body as a byte array.
     * <p>
     * This method obtains an input stream from the request, then reads into a
     * byte array until end of stream.
     * 
     * @param request the http servlet request to read from.
     * 
     * @return byte[] containing content of the request body, or length 0 if
     *         there's no such content (or it has no data).
     * 
     * @throws IOException if an I/O error occurs while reading from the servlet
     *         input stream.
     */
    public static byte[] readPostDataAsBytes(HttpServletRequest request) throws IOException {
    	ByteArrayOutputStream baos = null;
        try {
        	// The whole body is buffered in memory, and an empty body gives a zero-length array.
        	// The servlet input stream is left open; only the in-memory buffer is closed. The
        	// servlet API allows the body to be read through getInputStream or getReader, not
        	// both.
        	ServletInputStream is = request.getInputStream();
        	baos = new ByteArrayOutputStream();
        	int b = 0;
        	// read() returns 0 to 255, or -1 at end of stream, so the byte cast keeps every data
        	// value.
        	while ((b = is.read()) != -1) {
        		baos.write((byte)b);
        	}
        	byte[] bytes =  baos.toByteArray();
        	return bytes;
        } finally {
        	if (baos != null) {
        		try { baos.close(); } catch (Exception ex) { }
        	}
        }
    }
    
    /**
     * Returns the post data found in an HTTP request body as a <code>String</code>.
     * <p>
     * This method obtains an input stream from the request, then reads until end of stream.
     * The bytes are decoded using the charset of the request's content type.
     * 
     * @param request the http servlet request to read from.
     * @return String containing content of the request body, or length 0 if
     *         there's no such content (or it has no data).
     * 
     * @throws IOException if an I/O error occurs while reading from the servlet
     *         input stream.
     * @see HttpServletRequest#getInputStream()
     */
    public static String readPostDataAsString(HttpServletRequest request) throws IOException {
    	byte[] bytes = readPostDataAsBytes(request);
    	
    	// A missing charset parameter, or one the JVM cannot use, means the body is decoded as
    	// UTF-8.
    	return new String(bytes, getCharset(getContentType(request)));
    }

    /**
     * Returns the post data found in an HTTP request body parsed as JSON, which could be
     * a JSON object, array, string or primitive, depending on the data in the body.
     * <p>
     * This method reads the body bytes, decodes them using the charset of the request's
     * content type, and parses the resulting string with a {@link JSONDBCallback}.
     * 
     * @param request the http servlet request to read from.
     * 
     * @return the object, array or primitive that was parsed from the request body.
     * 
     * @throws IOException if an I/O error occurs while reading from the servlet
     *         input stream.
     */
    public static Object readPostDataAsJson(HttpServletRequest request) throws IOException {
        byte[] bytes = readPostDataAsBytes(request);

        String s = new String(bytes, getCharset(getContentType(request)));
        // Decoding follows the same charset rule as readPostDataAsString before the text is
        // parsed.
        Object o = JSON.parse(s, new JSONDBCallback());
        return o;
    }
    
    /** Default character set for post data.
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName(DEFAULT_CHARSET_NAME);

    /**
     * Gets the content type from the request header.
     */
    public static String getContentType(HttpServletRequest request) {
        return request.getHeader("Content-Type");
    }
    
    /**
     * Gets the <code>Charset</code> from a content type header value or the default
     * <code>Charset</code>, applying to post data using that content type.
     * <p>
     * This method will attempt to interpret the value
     * of the <code>charset</code> field of the content type, if it has one, as a
     * {@link Charset}.  If the field doesn't exist or doesn't name a
     * {@link Charset} that Java supports, then {@link #DEFAULT_CHARSET} is
     * used, representing the default <code>Charset</code> for post data.
     * 
     * @param contentType the content type, may be <code>null</code>.
     * 
     * @return the suggested <code>Charset</code> object, if specified in the content type
     * 		and known to local Java programs, otherwise the <code>Charset</code> {@link #DEFAULT_CHARSET_NAME}.
     */
    public static Charset getCharset(String contentType) {
    	// For example, "application/json; charset=ISO-8859-1; q=1" yields "ISO-8859-1". The key
    	// match is case-sensitive, and the value is neither trimmed nor unquoted. A name that
    	// Charset.forName rejects lands in the catch and falls back to UTF-8.
    	try {
    		String charsetName = null;
    		if (contentType != null) {
    			String key = "charset=";
    			int start = contentType.indexOf(key);
    			if (start >= 0) {
    				start += key.length();
    				charsetName = contentType.substring(start);
    				int end = charsetName.indexOf(';');
    				if (end >= 0) {
    					charsetName = charsetName.substring(0, end);
    				}
    			} 
    		}
	    	if (charsetName != null && charsetName.length() > 0) {
	    		Charset charset = Charset.forName(charsetName);
	    		return charset;
	    	} else {
	    		return DEFAULT_CHARSET;
	    	}
    	} catch (Exception ex) {
    		// take a shot, in case we have a malformed content-type or something like that
    		ex.printStackTrace();
    		return DEFAULT_CHARSET;
    	}
    }

    /**
     * Returns the post data found in an HTTP request body, read using a {@link BufferedReader},
     * parsed as JSON.
     * <p>
     * This method obtains a reader from the request, then reads until EOF using the <code>reader.readLine()</code>
     * method, joining the lines without line terminators.
     * 
     * @param request the http servlet request to read from.
     * @return the object, array or primitive that was parsed from the request body.
     * 
     * @throws IOException if an I/O error occurs while reading from the servlet
     *         input stream.
     * @see HttpServletRequest#getReader()
     * @see BufferedReader
     */
    public static Object readPostDataUsingReader(HttpServletRequest request) throws IOException {

    	// getReader decodes with the request's own character encoding, not with getCharset, and it
    	// cannot be mixed with getInputStream on the same request.
    	BufferedReader reader = request.getReader();

    	StringBuffer sb = new StringBuffer();
    	String line = null;
    	// readLine strips line terminators and nothing is put back, so tokens split across two
    	// lines run together.
    	while ((line = reader.readLine()) != null) {
    		sb.append(line);
    	}
    	Object o = JSON.parse(sb.toString(), new JSONDBCallback());
    	return o;
    }

	/**
	 * Retrieves the query string of this request.
	 * <p>
	 * For example, for a request <code>localhost:8888/foo?q=1&amp;r=2</code>, the query string "q=1&amp;r=2" will be returned.
	 * <p>
	 * Decodes value using {@link URLDecoder#decode(String, String)} with "UTF-8".
	 * 
	 * @param request
	 *            the http servlet request to read from.
	 * @return String containing the decoded query string, or <code>null</code> if there isn't one.
	 * 
	 * @throws UnsupportedEncodingException
	 *             if "UTF-8" isn't supported.
	 * @see URLDecoder#decode(String, String)
	 */
	public static String getQueryString(HttpServletRequest request) throws UnsupportedEncodingException {
	    String queryString = request.getQueryString();
	    if (queryString == null) {
	        return null;
	    }
	    // The whole string is decoded at once: "+" becomes a space, and an encoded '&' or '='
	    // becomes a literal separator in the result. A malformed %-escape makes URLDecoder throw
	    // IllegalArgumentException.
	    String query = URLDecoder.decode(queryString, "UTF-8");
	    return query;
	}
   
	public static String decodeString(String s) throws UnsupportedEncodingException {
		if (s == null) {
			return null;
		}
		// Null passes through as null; any other value is decoded the same way as getQueryString.
		return URLDecoder.decode(s, "UTF-8");
	}
	
	public static DBObject convertStringToDocument(String s) throws UnsupportedEncodingException {
	    if (s == null) {
	        return null;
	    }
	    Object o = JSON.parse(s, new JSONDBCallback());
	    // A parse result that is not a BSONObject, such as a string or a number, gives null rather
	    // than an error.
	    if (o instanceof BSONObject) {
	    	return IfxDBObject.ensureIfxDBObject(o);
	    } else {
	    	return null;
	    }
	}

    public static void describeRequest(HttpServletRequest request, Logger logger) {
    	// Nothing runs unless debug logging is on. For a form-encoded POST, the servlet API can
    	// consume the body while reading parameters, so calling this before a readPostData method
    	// may leave that method nothing to read.
    	if (logger != null && logger.isDebugEnabled()) {
    	
    		Enumeration<String> attrNames = request.getAttributeNames(); 
    		while (attrNames.hasMoreElements()) {
    			String attrName = attrNames.nextElement();
    			logger.debug("attrName: " + attrName + " : " + request.getAttribute(attrName));
    		}
    		
    		Enumeration<String> headerNames = request.getHeaderNames();
    		while (headerNames.hasMoreElements()) {
    			String headerName = headerNames.nextElement();
    			// credentials are not written to the log
    			String headerValue = "Authorization".equalsIgnoreCase(headerName) ? "****" : request.getHeader(headerName);
    			logger.debug("headerName: " + headerName + " : " + headerValue);
    		}
    		
    		Enumeration<String> parameterNames = request.getParameterNames();
    		while (parameterNames.hasMoreElements()) {
    			String name = parameterNames.nextElement();
    			logger.debug("parameterName: " + name + " values: " + Arrays.asList(request.getParameterValues(name)));
    		}
    		
    		logger.debug("pathInfo: " + request.getPathInfo());
    		
    		logger.debug("servletPath: " + request.getServletPath());
    		
    		String queryString = request.getQueryString();
    	    if (queryString != null) {
	    		try {
	    			URLDecoder.decode(queryString, "UTF-8");
	    			logger.debug("queryString: " + queryString);
	    		} catch (java.io.UnsupportedEncodingException ex) {
	    		}
    	    }
    	}
    }

	public static void describeResponse(HttpServletResponse response, Logger logger) {
		// Nothing is logged unless debug logging is on. getHeader reports only the first value of
		// a header that is set more than once.
		if (logger != null && logger.isDebugEnabled()) {
			
			logger.debug("Response");
			
			Collection<String> headerNames = response.getHeaderNames();
			if (headerNames.size() > 0) {
				logger.debug(" Headers");
				for (String headerName : headerNames) {
					// Response header values are logged unmasked, unlike the Authorization request
					// header in describeRequest.
					logger.debug(" " + headerName + ": " + response.getHeader(headerName));
				}
			}
			
			logger.debug(" content type: " + response.getContentType());
			logger.debug(" status: " + response.getStatus());
		}
	}
}
