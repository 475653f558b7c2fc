/*
 * Sets up the embedded Tomcat contexts for a REST listener. A database context gets a servlet from
 * the subclass and, when authentication is on, BASIC login backed by NoSqlRealm and an
 * authenticator valve. A directory context serves files through WebdavServlet with listings
 * enabled. A lazily created administrative session is shared by all callers.
 */
package com.ibm.nosql.server.rest;

import com.ibm.arcs.host.HostCatalog;
import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionManager;
import com.ibm.nosql.server.http.AbstractHttpListener;
import com.ibm.nosql.server.http.HttpListener;

import java.net.InetAddress;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

public abstract class AbstractRestListener extends AbstractHttpListener implements HttpListener
{		
	protected static final String COOKIE_PROPERTY_KEY = "RestListenerSessionCookie";
	
	protected Session administrativeSession = null;
	
	
	// construction
	
	
	public AbstractRestListener(int listenerId,BaseOptions options)
	{
		super(listenerId,options);
	}
	
	
	// configuration
	
	
	@Override
	public synchronized void configureForDb(String dbName)
	{
		if ( dbName == null || dbName.length() == 0 )
			throw new IllegalArgumentException("the db name must not be null or zero-length");
		
		// the authenticator of the root context may have created it already
		if ( tomcat.getHost().findChild(dbName) != null )
			return;
		
		String contextPath = "/" + dbName;
		String contextName = dbName;
		
		Context context = tomcat.addContext(tomcat.getHost(),contextPath,contextName,baseDir);
		
		// The context stays unconfigured while its servlet and security are attached, which keeps
		// Tomcat from treating it as ready to serve.
		context.setConfigured(false);
		
		attachServletForDb(context,dbName);
		
		// Security is attached only after the servlet, so the constraint and valve go onto a
		// context that already has its mapping.
		if ( options.isAuthenticationEnabled() )
			configureSecurity(context,contextPath,dbName);
		
		if ( context instanceof StandardContext )
		{
			StandardContext sc = (StandardContext)context;
			
			sc.dynamicServletAdded(context.createWrapper());
		}
	}//configureForDb()
	
	
	public void configureForDirectory(String url,String path)
	{
		String name = url.substring(1);
		
		Context context = tomcat.addContext(tomcat.getHost(),url,name,path);
		
		context.setConfigured(false);
		
		WebdavServlet servlet = new WebdavServlet();
		
		Wrapper wrapper = Tomcat.addServlet(context,name,servlet);
		
		// Turns on directory listings in WebdavServlet, so a request for a folder returns its
		// contents.
		wrapper.addInitParameter("listings",Boolean.toString(true));
		
		context.addServletMapping("/*",name);
		
		context.setConfigured(true);
	}
	
	
	@Override
	protected void configureSecurity(Context context,String contextPath,String dbName)
	{
		// Guards the root pattern of the database context. Only users in the "nosql" role pass, as
		// decided by the realm for this database.
		SecurityCollection securityCollection = new SecurityCollection("SC_" + dbName,"used for access requiring authentication");
		
		securityCollection.addPattern("/");
		
		SecurityConstraint securityConstraint = new SecurityConstraint();
		
		securityConstraint.addAuthRole("nosql");
		securityConstraint.addCollection(securityCollection);
		
		context.addConstraint(securityConstraint);
		
		context.addSecurityRole("nosql");
		
		context.setRealm(new NoSqlRealm(this,dbName));
 
		LoginConfig lc = new LoginConfig();
		
		lc.setAuthMethod("BASIC");
		// The realm name is the database name, so a browser shows which database it is asking
		// credentials for.
		lc.setRealmName(dbName);
		
		context.setLoginConfig(lc);
		
		context.getPipeline().addValve(new HttpListenerAuthenticator(this,contextPath));
	}
	
	
	protected abstract void attachServletForDb(Context context,String dbName);
	
	
	/**
	 * Created once under the lock and then reused. The remote address is the first local address,
	 * if there is any, and the port is set to 0.
	 */
	public synchronized Session getAdministrativeSession()
	{
		if ( administrativeSession == null )
		{
			administrativeSession = SessionManager.getInstance().newSession(options);
	
			List <InetAddress> inetAddresses = HostCatalog.getLocalInetAddresses();
	
			if ( inetAddresses.size() > 0 )
				administrativeSession.setRemoteAddress(inetAddresses.get(0));
	
			administrativeSession.setRemotePort(0);
		}
	
		return administrativeSession;
	}//getAdministrativeSession()
	
	
	@Override
	protected String getCookiePropertyKey()
	{
		return COOKIE_PROPERTY_KEY;
	}
	
	
}//AbstractRestListener
