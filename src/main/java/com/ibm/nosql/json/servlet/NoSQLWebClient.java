/*
 * Runs NoSQL command-line commands against a DB2 database for an HTTP client and returns their
 * output as plain text. doGet takes its connection settings either from built-in defaults or from
 * the JSON credentials in the VCAP_SERVICES environment variable. On the first request it opens
 * one static JDBC connection and prints version information. It then passes the text of the
 * "command" parameter, with the same URL and credentials, to NoSqlCmdLine. doPost delegates to
 * doGet, and destroy closes the shared connection.
 */
package com.ibm.nosql.json.servlet;

import com.ibm.nosql.json.BuildVersion;
import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.cmd.NoSqlCmdLine;
import com.ibm.nosql.json.internal.MultiPrintWriter;
import com.ibm.nosql.json.util.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet implementation class NoSQLWebClient
 *
 * This program illustrates how to access DB2 with NoSQL API using Servlet.
 *
 */
public class NoSQLWebClient extends HttpServlet {
	private static final long serialVersionUID = -4840373641861937838L;

/** Connection to DB2. */
private static Connection con_ = null;

/**
 * This routine handles the HTTP GET request.
 * @param request the HTTP request
 * @param response the HTTP response
 */
@SuppressWarnings({ "rawtypes", "deprecation" })
protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	// The writer is taken before the try so that the catch block can still report failures in the
	// response body.
	PrintWriter pw = response.getWriter();
	
	try{
		Map parameterMap = null;
		
	    response.setContentType("text/plain");  // Response mime type
	    response.setCharacterEncoding("UTF-8");
	    
	    // These defaults are used unless VCAP_SERVICES is set.
	    String VCAP_SERVICES = System.getenv("VCAP_SERVICES");
	    String hostname = "localhost";
	    String dbname = "testdb";
	    String port = "50000";
	    String user = "myuser";
	    String pass = "mypass";
	    if (VCAP_SERVICES != null)
	    {
	        // The JSON must map "DB2noSQL-0.1" to a list whose element "0" holds a "credentials"
	        // object; a missing key gives null and a failed cast or NullPointerException, which
	        // the catch block writes to the response.
	        BasicDBObject obj = (BasicDBObject)JSON.parse(VCAP_SERVICES);

	        BasicDBList list = (BasicDBList)obj.get("DB2noSQL-0.1");
	        obj = (BasicDBObject)list.get("0");
	        obj = (BasicDBObject)obj.get("credentials");
	        hostname = (String)obj.get("host");
	        dbname = (String)obj.get("db");
	        // The port, user and password come from the ibm_json_* fields, not from generic port
	        // or user fields.
	        port = (String)obj.get("ibm_json_port");
	        user = (String)obj.get("ibm_json_username");
	        pass = (String)obj.get("ibm_json_password");
	    }
	    String jdbcurl = "jdbc:db2://"+hostname+":"+port+"/"+dbname;
	    System.out.println("jdbcurl: " + jdbcurl);
	    System.out.println("user: " + user);
	    System.out.println("pass: ********");

	    // con_ is static, so it is shared by every request and instance; only the first response
	    // carries the banner and database version. con_ itself is not handed to NoSqlCmdLine,
	    // which gets the URL and credentials instead.
	    if (con_==null) {
		    pw.write("NoSQLWebClient ");
		    pw.write(BuildVersion.getVersion() + "\n\n");
	    	
	        // Loading the driver class registers it with DriverManager before getConnection looks
	        // it up.
	        Class.forName("com.ibm.db2.jcc.DB2Driver"); //  Load the DB2 Universal Driver      
	        con_ = DriverManager.getConnection(jdbcurl,user,pass);
	        DatabaseMetaData md = con_.getMetaData();
	        pw.println("Database version: "+md.getDatabaseMajorVersion() + "." + md.getDatabaseMinorVersion());
	    }
	    
    	// If "command" is absent, getParameter returns null, so "null" is echoed here and the next
    	// line throws a NullPointerException that the catch block reports.
    	pw.write(request.getParameter("command")+"\n");
  	    // The command text is encoded as UTF-8 and given to the command line as its input stream,
  	    // as if it were typed at a prompt.
  	    ByteArrayInputStream commands = new ByteArrayInputStream(request.getParameter("command").getBytes("UTF-8"));
	    int executionCode = 0;
	    // processCmdLineArgs runs on the same arguments before executeCmdLine.
	    String cmdlineArgs[] = new String[]{"--url",jdbcurl,"--user",user,"--password",pass};
	    NoSqlCmdLine.processCmdLineArgs( cmdlineArgs );
	    // The output writer wraps both the response writer and an auto-flushing UTF-8 writer over
	    // System.out.
	    executionCode = NoSqlCmdLine.executeCmdLine( cmdlineArgs, commands, new MultiPrintWriter( pw,
		              new PrintWriter(new OutputStreamWriter(System.out, "UTF-8"), true) ));
	    pw.write("\n");

		parameterMap = request.getParameterMap(); 
		if (parameterMap != null && parameterMap.size() != 0) {
			if (parameterMap != null) { 
			}
		}

	}catch (Exception e)
	{
    	// Any exception is written to the body as its toString; the response status is not changed
    	// here.
    	pw.write(e+"\n");
	}finally {
		// getSession(false) never creates a session; an existing one is invalidated after every
		// request, so only con_ carries state between requests.
		HttpSession httpSession = request.getSession(false);
		if (httpSession != null)
			httpSession.invalidate();
	}
}

protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	// POST requests are handled exactly like GET.
	doGet(request,response);
}

/**
 * Initialize servlet.
 */
public void init() throws ServletException {
	super.init();
}

/**
 * Destroy servlet.
 */
public void destroy() {
	super.destroy();
	// If close throws, the exception is ignored and con_ keeps its old reference.
	if (con_ != null)
	{
		try 
		{
			con_.close();
			con_ = null;
		} catch (SQLException e)
		{
		}
	}
}

  /**
   * This routine is used for debugging (printf). 
   * @param request the HTTP request to be printed.
   */
  private void displayHttpRequestProperties(HttpServletRequest request) 
  { 
    // Dumps every request property, header, attribute and parameter to System.out, not to the
    // response.
    System.out.println("========================================"); 
    System.out.println("Request AuthType: " + request.getAuthType()); 
    System.out.println("Request CharacterEncoding: " + request.getCharacterEncoding()); 
    System.out.println("Request ContentLength: " + request.getContentLength()); 
    System.out.println("Request ContentType: " + request.getContentType()); 
    System.out.println("Request ContextPath: " + request.getContextPath()); 
    // The raw Enumeration items are cast to String for each header name.
    System.out.println("Request Header Names: "); Enumeration enumeration = request.getHeaderNames(); 
    while(enumeration.hasMoreElements()) 
    { 
      String s = (String) enumeration.nextElement(); 
      System.out.println(s + ": " + request.getHeader(s)); 
    } 
    System.out.println("Request LocalAddr: " + request.getLocalAddr()); 
    System.out.println("Request LocalName: " + request.getLocalName()); 
    System.out.println("Request LocalPort: " + request.getLocalPort()); 
    System.out.println("Request Method: " + request.getMethod()); 
    System.out.println("Request PathInfo: " + request.getPathInfo()); 
    System.out.println("Request Protocol: " + request.getProtocol()); 
    System.out.println("Request QueryString: " + request.getQueryString()); 
    System.out.println("Request RemoteAddr: " + request.getRemoteAddr()); 
    System.out.println("Request RemoteHost: " + request.getRemoteHost()); 
    System.out.println("Request RemotePort: " + request.getRemotePort()); 
    System.out.println("Request RemoteUser: " + request.getRemoteUser()); 
    System.out.println("Request RequestedSessionId: " + request.getRequestedSessionId()); 
    System.out.println("Request RequestURI: " + request.getRequestURI()); 
    System.out.println("Request Scheme: " + request.getScheme()); 
    System.out.println("Request ServerName: " + request.getServerName()); 
    System.out.println("Request ServerPort: " + request.getServerPort()); 
    System.out.println("Request ServletPath: " + request.getServletPath()); 
    // getSession(false) is used so that printing the session does not create one.
    System.out.println("Request Session: " + request.getSession(false)); 
    System.out.println("Request Attribute Names: "); 
    enumeration = request.getAttributeNames(); 
    while(enumeration.hasMoreElements()) 
    { 
      String s = (String) enumeration.nextElement(); 
      System.out.println(s + ": " + request.getAttribute(s)); 
    } 
    System.out.println("Request Parameter Names: "); 
    enumeration = request.getParameterNames(); 
    while(enumeration.hasMoreElements()) 
    { 
      String s = (String) enumeration.nextElement(); 
      System.out.println(s + ": " + request.getParameter(s)); 
    } 
    System.out.println("========================================"); 
  }	
}
