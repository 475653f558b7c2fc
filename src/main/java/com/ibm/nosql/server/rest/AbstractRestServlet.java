/*
 * Base servlet for the REST endpoints. Its constructor reads the listener's CORS options, each a
 * JSON string, and turns them into sorted arrays, joined header strings, an origin matcher and a
 * document of extra response headers. The service method adds content type, CORS and extra headers
 * before Java's normal dispatch, and doOptions answers preflight requests. Static helpers write
 * JSON success and error documents, move the cursor id in headers, parse numeric query parameters,
 * close databases, and register a new database context and then redirect the client to it.
 */
package com.ibm.nosql.server.rest;

import com.ibm.arcs.basic.strings.IStringMatcher;
import com.ibm.arcs.basic.strings.StringMatcherExact;
import com.ibm.arcs.basic.strings.StringMatcherFalse;
import com.ibm.arcs.basic.strings.StringMatcherOr;
import com.ibm.arcs.basic.strings.StringMatcherRegex;
import com.ibm.arcs.basic.strings.StringMatcherTrue;
import com.ibm.arcs.basic.strings.StringUtils;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.ListenerOptions;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.TransactionalDB;
import com.ibm.nosql.security.AuthenticationInfo;
import com.ibm.nosql.server.http.ConcurrentObjectSerializer;
import com.ibm.nosql.server.http.HttpListener;
import com.informix.json.JSON;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bson.BSONObject;

public abstract class AbstractRestServlet extends HttpServlet
{
	
	private static final long serialVersionUID = 1L;
	
	
	protected static final String BATCH_SIZE = "batchSize";
	protected static final String CONTENTTYPE_APPLICATION_JSON = "application/json";
	protected static final String[] CONTENTTYPES_SUPPORTED = { CONTENTTYPE_APPLICATION_JSON };
	protected static final String CURSOR_ID = "cursorId";
	protected static final String FIELDS = "fields",
			                      INCLUDE_SYSTEM = "includeSystem",
	                              INCLUDE_RELATIONAL = "includeRelational";
	protected static final String LIMIT = "limit";
	protected static final String OPTIONS = "options";
	protected static final String QUERY = "query";
	protected static final String SKIP = "skip";
	protected static final String SORT = "sort";
	protected static final String ID_FIELD = "_id";
	
	/**
	 * The listener that owns this servlet. The constructor reads its options, and the servlet uses
	 * it to register database contexts.
	 */
	protected final AbstractRestListener listener;
	
	protected final String allowCredentialsString;
	protected final String[] allowedHeaders;
	protected final String allowedHeadersString;
	protected final String[] allowedMethods;
	protected final String allowedMethodsString;
	protected final IStringMatcher allowedOrigins;
	protected final String[] exposedHeaders;
	protected final String exposedHeadersString;
	protected final BSONObject adHocHttpHeaders;
	
	
	// construction
	
	
	protected AbstractRestServlet(AbstractRestListener listener)
	{
		this.listener = listener;
		
		ListenerOptions options = listener.getListenerOptions();
		
		// CORS authorized credentials
		allowCredentialsString = Boolean.toString(options.getListenerHttpAccessControlAllowCredentials());
		
		// CORS authorized headers
		allowedHeaders = createListOfStrings(options.getListenerHttpAccessControlAllowHeaders());
		
		// Header names are lowercased and sorted here because doOptions lowercases the requested
		// headers and looks them up with a binary search. The search only works on a sorted array.
		StringUtils.toLowerCase(allowedHeaders);
		
		Arrays.sort(allowedHeaders);
		
		allowedHeadersString = StringUtils.delimit(Arrays.asList(allowedHeaders),", ");
		
		// CORS authorized methods
		allowedMethods = createListOfStrings(options.getListenerHttpAccessControlAllowMethods());
		
		Arrays.sort(allowedMethods);//cannot be lowercase, this is an HTTP request and must be uppercase
		
		allowedMethodsString = StringUtils.delimit(Arrays.asList(allowedMethods),", ");
		
		// CORS authorized origins
		allowedOrigins = createStringMatcher(options.getListenerHttpAccessControlAllowOrigin());
		
		// CORS exposed headers
		exposedHeaders = createListOfStrings(options.getListenerHttpAccessControlExposeHeaders());
		
		StringUtils.toLowerCase(exposedHeaders);
		
		Arrays.sort(exposedHeaders);
		
		exposedHeadersString = StringUtils.delimit(Arrays.asList(exposedHeaders),", ");
				
		// ad-hoc HTTP response headers
		adHocHttpHeaders = createBsonObject(options.getListenerHttpHeaders());
	}
	
	
	protected static IStringMatcher createStringMatcher(String input)
	{
		if ( input == null || input.length() == 0 )
			return new StringMatcherTrue();
		else
		{
			Object rawObj = JSON.parse(input);
			
			return toStringMatcher(rawObj,true);
		}
	}
	
	
	protected static IStringMatcher toStringMatcher(Object input,boolean nullIsTrue)
	{
		if ( input == null )
		{
			if ( nullIsTrue )
				return new StringMatcherTrue();
			else
				return new StringMatcherFalse();
		}
		else if ( input instanceof String )
			return new StringMatcherExact((String)input);
		else if ( input instanceof Pattern )
			return new StringMatcherRegex((Pattern)input);
		else if ( input instanceof List )
		{
			@SuppressWarnings("unchecked")
			List <Object> inputAsList = (List <Object>)input;
			
			List <IStringMatcher> matchers = new LinkedList <IStringMatcher>();
			
			for ( Object listObj : inputAsList )
			{
				matchers.add(toStringMatcher(listObj,false));
			}
			
			IStringMatcher[] matchersAsArray = new IStringMatcher[matchers.size()];
			
			matchers.toArray(matchersAsArray);
			
			return new StringMatcherOr(matchersAsArray);
		}
		else
			throw new IllegalArgumentException(MessageFormat.format("cannot convert an object of type {0} to a string matcher",input.getClass().getName()));
    }
	
	
	/**
	 * A JSON string "\"GET\"" gives {"GET"} and a list gives an array in list order. Any other
	 * parsed type gives an empty array, and a list with a non-string element throws.
	 */
	protected static String[] createListOfStrings(String input)
	{
		if ( input == null || input.length() == 0 )
			return new String[0];
		else
		{
			Object rawObj = JSON.parse(input);
			
			if ( rawObj instanceof String )
				return new String[] { (String)rawObj };
			else if ( rawObj instanceof List )
			{
				@SuppressWarnings("unchecked")
				List <Object> rawList = (List <Object>)rawObj;
				
				List <String> stringList = new LinkedList <String>();
				
				for ( Object rawListObj : rawList )
				{
					if ( rawListObj instanceof String )
						stringList.add((String)rawListObj);
					else
						throw new IllegalArgumentException(MessageFormat.format("the list contained the non-string object {0}",rawObj));
				}
				
				return stringList.toArray(new String[stringList.size()]);
			}
			else
				return new String[0];
		}
    }
	
	
	protected static BSONObject createBsonObject(String input)
	{
		if ( ( input != null ) && ( input.length() > 0 ) )
		{
			Object o = JSON.parse(input);
			
			if ( o instanceof BSONObject )
			{
				BSONObject doc = (BSONObject)o;
				
				return doc;
			}
		}
		
		return null;
	}
	
	
	/**
	 * The auth info is copied only when the session has none for this database, so repeated
	 * requests on the same session do not add it twice. Principals of other types are ignored.
	 */
	public static void addAuthInfo(HttpServletRequest request,Session session,String dbName)
	{
		Principal principal = request.getUserPrincipal();
		
		if ( principal instanceof NoSqlPrincipal )
		{
			NoSqlPrincipal np = (NoSqlPrincipal)principal;
			
			AuthenticationInfo authInfo = np.getAuthenticationInfo(dbName);
			
			if ( authInfo != null && session.getAuthenticationInfo(dbName) == null )
				session.addAuthenticationInfo(authInfo);
		}
	}
	
	
	// processing
	
	
	@Override
	protected void service(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
	{
		// The headers are set before dispatch, so every doXxx method and the default error
		// responses carry the JSON content type and the CORS headers.
		setupResponse(request,response);
		
		super.service(request,response);
	}
	
	
	protected void setupResponse(HttpServletRequest request,HttpServletResponse response)
	{
		response.setContentType(CONTENTTYPE_APPLICATION_JSON);
		
		response.setCharacterEncoding("UTF-8");
		
		// setup CORS response headers (the uppercase letters in this method are intended)
		response.addHeader("Access-Control-Allow-Credentials",allowCredentialsString);
		response.addHeader("Access-Control-Expose-Headers",exposedHeadersString);
		
		String origin = request.getHeader("Origin");
		
		if ( origin != null )
		{
			// With no origin restriction, the response allows "*" and does not need Vary. A
			// specific match echoes the origin and adds Vary: Origin, because the response then
			// depends on the request's Origin header. A request with no Origin, or one that
			// matches nothing, gets no allow-origin header.
			if ( allowedOrigins instanceof StringMatcherTrue )
				response.addHeader("Access-Control-Allow-Origin","*");
			else if ( allowedOrigins.matches(origin) )
			{
				response.addHeader("Access-Control-Allow-Origin",origin);
				response.addHeader("Vary","Origin");
			}
		}
		
		// setup ad-hoc response headers, if any
		if ( adHocHttpHeaders != null )
		{
			for ( String key : adHocHttpHeaders.keySet() )
			{
				response.addHeader(key,adHocHttpHeaders.get(key).toString());
			}
		}
	}
	
	
	@Override
	protected void doOptions(HttpServletRequest request,HttpServletResponse response)
		throws ServletException,IOException
	{
		response.addHeader("Access-Control-Allow-Methods",allowedMethodsString);
		
		// The method is compared case-sensitively against the sorted allowedMethods array.
		String method = request.getHeader("Access-Control-Request-Method");
		
		if ( ( method != null ) && 
			 ( Arrays.binarySearch(allowedMethods,method) < 0 ) )
		{
			response.setStatus(HttpServletResponse.SC_OK);
		}
		
		response.addHeader("Access-Control-Allow-Headers",allowedHeadersString);
		
		String header = request.getHeader("Access-Control-Request-Headers");
		
		if ( header != null )
		{
			// For example, "Content-Type, X-Foo" splits into "content-type" and "x-foo" after
			// trimming and lowercasing, and each is then searched in allowedHeaders.
			String[] headers = header.split(",");
			
			for ( int i = 0; i < headers.length; i++ )
			{
				headers[i] = StringUtils.removeLeadingTrailingSpaces(headers[i]).toLowerCase();
				
				if ( Arrays.binarySearch(allowedHeaders,headers[i]) < 0 )
				{
					response.setStatus(HttpServletResponse.SC_OK);
				}
			}
		}
		
		// The default handler then adds the Allow header, which lists the methods this servlet
		// overrides.
		super.doOptions(request,response);
	}//doOptions
	
	
	/**
	 * Serializes the document as strict JSON and flushes, which commits the response. Headers and
	 * status must be set before this call.
	 */
	protected static void writeToResponse(HttpServletResponse response,BSONObject doc) throws IOException
	{
		PrintWriter pw = response.getWriter();
		
		pw.write(ConcurrentObjectSerializer.strict(doc));
		
		pw.flush();
	}
	
	
	/**
	 * For example, the message "done" produces {"msg":"done","ok":true}. A null message leaves out
	 * msg.
	 */
	protected static void writeSuccessToResponse(HttpServletResponse response,String message) throws IOException
	{
		BasicDBObject doc = new BasicDBObject();
		
		if ( message != null )
			doc.append("msg",message);
		
		doc.append("ok",true);
		
		writeToResponse(response,doc);
	}
	
	
	protected static void writeErrorToResponse(HttpServletResponse response,String error,String errorMessage) throws IOException
	{
		BasicDBObject doc = new BasicDBObject();
		
		if ( error != null )
			doc.append("err",error);
		
		if ( errorMessage != null )
			doc.append("errmsg",errorMessage);
		
		doc.append("ok",false);
		
		writeToResponse(response,doc);
	}
	
	
	protected static Long getCursorId(HttpServletRequest request)
	{
		String cursorIdString = request.getHeader(CURSOR_ID);
		
		if ( cursorIdString == null )
			return null;
		else
		{
			// A non-numeric header value throws NumberFormatException to the caller.
			Long cursorId = new Long(cursorIdString);
			
			return cursorId;
		}
	}
	
	
	protected static void setCursorId(HttpServletResponse response,Long cursorId)
	{
		response.setHeader(CURSOR_ID,Long.toString(cursorId));
	}
	
	
	protected static Integer getParameterAsInteger(HttpServletRequest request,String parameter) throws NumberFormatException
	{
		String valueString = request.getParameter(parameter);
		
		if ( valueString == null )
			return null;
		
		// BigDecimal accepts decimals and exponents, so "10.7" gives 10 and "1e2" gives 100.
		// intValue keeps only the low 32 bits, so values outside the int range do not throw.
		int value = new BigDecimal(valueString).intValue();
		
		return value;
	}
	
	
	protected static Integer getBatchSize(HttpServletRequest request) throws NumberFormatException
	{
		return getParameterAsInteger(request,BATCH_SIZE);
	}
	
	
	protected static Integer getLimit(HttpServletRequest request) throws NumberFormatException
	{
		return getParameterAsInteger(request,LIMIT);
	}
	
	
	protected static Integer getSkip(HttpServletRequest request) throws NumberFormatException
	{
		return getParameterAsInteger(request,SKIP);
	}
	
	
	/**
	 * Closes the collection's db, ignoring any exception.
	 */
	public static final void closeDbWithoutException(DBCollection collection)
	{
		if ( collection != null )
		{
			try
			{
				DB db = collection.getDB();
				
				closeDbWithoutException(db);
			}
			catch ( Exception ignore ) //NOPMD
			{
				//ignore
			}
		}
	}
	
	
	/**
	 * The DB is handed back to its session first and then closed. Each step has its own try, so
	 * close still runs when the hand-back fails.
	 */
	public static void closeDbWithoutException(DB db)
	{
		if ( db != null )
		{
			try
			{
				Session session = db.getSession();
				
				if ( session != null )
					session.returnDB(db);
			}
			catch ( Exception ignore ) //NOPMD
			{
				//ignore
			}
			
			try
			{
				db.close();
			}
			catch ( Exception ignore ) //NOPMD
			{
				//ignore
			}
		}
	}
	
	
	protected static void closeDbIfNotInTransaction(DB db)
	{
		if ( db instanceof TransactionalDB )
 		{
 			TransactionalDB tdb = (TransactionalDB)db;
 			
 			// A transactional DB that is still inside a transaction stays open, so later requests
 			// can continue that transaction.
 			if ( ! tdb.isInTransaction() )
 				closeDbWithoutException(tdb);
 		}
 		else
	 		closeDbWithoutException(db);
	}//closeDbIfNotInTransaction()
	
	
	protected static void registerAndRedirect(HttpServletRequest request,HttpServletResponse response,HttpListener listener,String dbName)
	    throws ServletException,IOException
	{
		// The database context is registered first, so the redirect target exists when the client
		// follows it.
		listener.configureForDb(dbName);
		
		response.setStatus(HttpServletResponse.SC_SEE_OTHER);
		
		Writer w = response.getWriter();
		
		// The target is the path info plus the query string, if there is one. For example, "/coll"
		// with "limit=5" gives "/coll?limit=5", sent with status 303.
		String location = request.getPathInfo();
		
		if ( request.getQueryString() != null )
			location = location + "?" + request.getQueryString();
		
		response.addHeader("Location",location);
		
		w.flush();
	}
	
	
}//AbstractRestServlet
