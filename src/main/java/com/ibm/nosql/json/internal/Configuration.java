package com.ibm.nosql.json.internal;

import com.ibm.db2.jcc.DB2Connection;
import com.ibm.nosql.json.BuildVersion;
import com.ibm.nosql.json.exception.ExceptionFactory;
import com.ibm.nosql.json.internal.trace.Log;
import com.ibm.nosql.json.internal.trace.NoSQLLogger;
import com.ibm.nosql.json.resources.Messages;
import com.ibm.nosql.json.tools.NoSQLVersion;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * To manage the configuration of the NoSQL Driver.
 */
public class Configuration
{
	// ---------------------------------------------------------------------------

	// Name constants
	public static final String nosqlProductNameFull__ = "IBM DB2 NoSQL API";
	public static final String nosqlProductNamePartial__ = "NoSQL API";
	public static final String jccProductName__ = "IBM Data Server Driver for JDBC and SQLJ";
	public static final String dsProductName__ = "IBM Data Studio";
	public static final String db2ForZOSProductName__ = "IBM DB2 for z/OS";
	public static final String db2ForLUWProductName__ = "IBM DB2 Database for Linux, UNIX, and Windows";
	public static final String db2ForIBMiProductName__ = "IBM DB2 for IBM i";
	public static final String oqwtProductName__ = "IBM InfoSphere Optim Query Workload Tuner";
	public final static String oqwtXMLSchema__ = "InfoSphere Optim Query Workload Tuner";
	
	private final static String copyrightNotice__ = "Licensed Materials - Property of IBM\n" + 
		"(c) Copyright IBM Corp. 2013 All Rights Reserved.\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with\n" +
		"IBM Corp.";
	
	private final static String copyrightNoticeForCommandLineOutput__ = "Licensed Materials - Property of IBM\n" + 
		"(c) Copyright IBM Corp. 2013 All Rights Reserved.";

	public final static String nosqlVersion__ = "1.1.0.0";
	
	// If true then the NoSQL driver obtained the correct license to provide client
	// side extended insight services. 
	// If false then the NoSQL driver did not obtain the correct license to provide 
	// client side extended insight services.
	public static boolean isLicensed__ = false; 

	// Whether an extended insight license was obtained.
	public static boolean isExtendedInsightLicensed__ = false;
	
	public static boolean isExtendedInsightLUWLicensed__ = false;
	public static boolean isExtendedInsightZosLicensed__ = false;
	
	
	// Whether the jcc driver is on the user's class path.
	public static boolean isJCCPresent__;		
	
	// Whether the version of the jcc driver installed can support the version of the driver.
	public static boolean isJCCAtPrerequisiteLevel__;
	
	// Whether the version of the jcc driver installed supports Client/Server protocol 4 (EI_3)
	public static boolean isJCCAtEI3ProtocolLevel__;
	
	// Whether the version of the jcc driver installed supports Client/Server protocol 5 (CMX5)
	public static boolean isJCCAtCMX5ProtocolLevel__;
	
	// Whether any version greater than or equal to int monitoring protocol greater than CMX3 is supported in monitor
	public static boolean isMonitorSPSupported__ = false;
	
	// jcc driver version per DB2Version.getVersion()
	public static String JCCVersionAsString__;
	
	// JCC driver major version
	public static int JCCMajorVersion__;
	
	// JCC driver minor version
	public static int JCCMinorVersion__;
	
	// JCC driver build number
	public static int JCCBuildNumber__;
	
	// JCC driver name
	public static String JCCDriverName__;
	
	// JCC driver release certification
	public static int JCCReleaseCertification__;

	// The minimum major version of the jcc driver for the installed version of the nosql driver.
	public static final int JCC3PrereqMajorVersion__ = 3;
	
	// The minimum minor version of the jcc driver for the installed version of the nosql driver.
	public static final int JCC3PrereqMinorVersion__ = 57;
	
	// The minimum major version of the jcc driver for the installed version of the nosql driver.
	public static final int JCC4PrereqMajorVersion__ = 4;
	
	// The minimum minor version of the jcc driver for the installed version of the nosql driver.
	public static final int JCC4PrereqMinorVersion__ = 7;
	
	// The minimum version as a string of JCC 3
	public static final String JCC3PrereqAsString__ = "" + JCC3PrereqMajorVersion__ + "." + JCC3PrereqMinorVersion__;
	
	// The minimum version as a string of JCC 4
	public static final String JCC4PrereqAsString__ = "" + JCC4PrereqMajorVersion__ + "." + JCC4PrereqMinorVersion__;

	// -----------------------------------------------------------------------

	public static String jccDriverPath__;
	public static String nosqlDriverPath__;
	
	/**
	 * Static initializers run in textual order, so this path is set before the initializer below
	 * runs and before NoSQLVersion.getConfiguration() can read it.
	 */
	static
	{
	  nosqlDriverPath__ = getPath( BuildVersion.class ) ;
	}

	// -----------------------------------------------------------------------

	// Version of the xml schema understood by this nosql version.
	// An xml document of an older version can be readable, if the transformation has been defined in the xsl.
	// An xml document of an newer version than the one understood by this nosql version.
	// will be imported, but might miss some features introduced into the later schema version.
	public static final String xmlSchemaVersion__ = "4";	
	
		// -----------------------------------------------------------------------

	// The IP address for the host where the client is running.
	public static String localHostAddress__ = "localhost";
	
	// Array of myHostAddresses 
	public static String[] myHostAddresses__ = null;
	
	// -----------------------------------------------------------------------
	
	public static int extendedInsightMonitorProtocolClientMaxLevel__ = 3; // Default to protocol level 3
	public static int extendedInsightControllerProtocolClientMaxLevel__ = 3; // Default to protocol level 3

	// -----------------------------------------------------------------------

	// These constants are used as an index into the array jccFeatures__. 
	// Changes to the constants should be reflected in the jccFeatures__ array as well.
	
	public static final int JCC_FEATURE_STATIC_CO_AGK_FOR_UDM_USING_COLUMN_NAMES__ = 0;
	public static final int JCC_FEATURE_DBTimestamp_CLASS__ = 1;
	
	/**
	 * The feature array below is empty, so doesJccVersionSupportFeature() returns false for every
	 * index and getJccVersionWhereFeatureIntroduced() returns null.
	 */
	public static final int JCC_FEATURE_COUNT__ = 0;
	
	// Array of jcc features, indexed by the JCC_FEATURE constants above.
	// Lookups outside the array report the feature as not supported.
	private static final JccFeature[] jccFeatures__ =
	{
	};
	
	// -----------------------------------------------------------------------
	
	/**
	 * Initialize the configuration.
	 */
	static
	{
		// This must run before setExtendedInsightMaxClientProtocolLevels(), because that step
		// reads the JCC major and minor versions this call fills in.
		Configuration.loadJCCAndCheckPrerequisite(); // checks for minimum jcc driver level - this can affect how we handle some situations.
		// Only the monitor level is changed here.
		// extendedInsightControllerProtocolClientMaxLevel__ keeps its default of 3.
		Configuration.setExtendedInsightMaxClientProtocolLevels();
		if ( Log.getGlobalLogger().isLoggable( Level.CONFIG ) )
		{
			Log.getGlobalLogger().log( Level.CONFIG, NoSQLVersion.getConfiguration() );
		}
	}// Static initializer
	
	public static void traceMonitorIPs(Logger logger,
    		                    	   String callerFuncName,
                                       String[] monitorIPs)
	{
		// The check comes first so the array is only formatted into a string when FINEST is
		// enabled.
		if (logger.isLoggable(Level.FINEST))
		{
	      StringBuilder sb = new StringBuilder();
		  sb.append(":Monitor host array :");
		  sb.append(Arrays.toString(monitorIPs));
		  sb.append(" Local host address :").append(Configuration.localHostAddress__);
		  logger.log(Level.FINEST, callerFuncName + sb.toString());
		}
	}
	
    /**
     * Helper function to return IP Address for a host transaction server 
     * @param serverName
     *            Server name.
     * @return Server IP 
     */
    public static String resolveToIPAddress( final String serverName )
    {
    	// The lookup runs inside doPrivileged so that name resolution works under a security
    	// manager. getByName may block on DNS. On any failure, serverName is returned unchanged
    	// and only a log entry is written.
    	String	ipAddress = (String)AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {  

				String  retVal = serverName ;
				
				try
				{
					InetAddress address = InetAddress.getByName(serverName);
					// Loopback names such as "localhost" map to localHostAddress__ and not to the
					// raw loopback IP.
					if (address.isLoopbackAddress())
					{
						// The host name addresses to 127... so use localHostAddress__
						retVal = localHostAddress__;
					}
					else
					{
						// A numeric input string is returned in normalized textual form.
						retVal = address.getHostAddress();
					}
	            } 
				catch(Exception ex)
				{
					final Logger	logger = Log.getGlobalLogger() ;
					NoSQLLogger.lowImpactLogger
					(
						logger, 
						Configuration.class,
						"resolveToIPAddress",
						"Unable to obtain ipaddress for host string " + serverName,
						ex
					) ;
					ExceptionFactory.logException( logger, ex ) ;
				}
				return retVal;
            }

      });
      return ipAddress;
    }

    /**
     * Helper function to resolve a host transaction server to its host name.
     * @param serverName
     *            Server name.
     * @return Host name of the server.
     */
    public static String resolveHostname( final String serverName )
    {
    	// This mirrors resolveToIPAddress(). On a lookup failure the input is returned unchanged.
    	String	hostname = (String)AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {    
            	String retVal = serverName;

				try
				{
					InetAddress address = InetAddress.getByName(serverName);
					if (address.isLoopbackAddress())
					{
						// A loopback name is replaced by the canonical name of the local machine,
						// so callers get a real host name and not "localhost".
						retVal = InetAddress.getLocalHost().getCanonicalHostName();
					}
					else
					{
						retVal = address.getCanonicalHostName();
					}
	            } 
				catch(Exception ex)
				{
					final Logger	logger = Log.getGlobalLogger() ;
					NoSQLLogger.lowImpactLogger
					(
						logger, 
						Configuration.class,
						"resolveHostName",
						"Unable to obtain hostname for host string " + serverName,
						ex
					) ;
					ExceptionFactory.logException( logger, ex ) ;
				}
				return retVal ;
            }

      });
    	return( hostname ) ;
    }
	
    /**
     * Return true if the address is not a loopback address.
     * @param hostAddress
     *            IP address
     * @return true if the address is not a loopback address
     */
	private static boolean meetsLocalAddressRequirements( InetAddress hostAddress)
	{
		if( ! hostAddress.isLoopbackAddress())
		{
			return true;
		}
		return false;
	}
    /**
     * Check whether the given address is not a loopback, link-local, site-local,
     * wildcard or multicast address.
     * @param hostAddress
     *            IP address
     * @return true or false representation of the IP address
     */
	private static boolean meetsGlobalAddressRequirements( InetAddress hostAddress)
	{
		// Only a publicly routable unicast address passes.
		if (!hostAddress.isLoopbackAddress() && !hostAddress.isLinkLocalAddress() && 
			!hostAddress.isSiteLocalAddress() && !hostAddress.isAnyLocalAddress() &&
			!hostAddress.isMulticastAddress())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Loads the jcc and determines if the jcc driver is on the classpath and at least a certain minimum prerequisite level.
	 */
	private static void loadJCCAndCheckPrerequisite()
	{
		try
		{
			// Throwable is caught so that a missing class (ClassNotFoundException) or a broken jar
			// (NoClassDefFoundError) only clears isJCCPresent__ and does not fail class
			// initialization.
			Class.forName("com.ibm.db2.jcc.DB2Driver");
			// The driver class was loaded.
			isJCCPresent__ = true;
		}
		catch (Throwable throwable) 
		{
			isJCCPresent__ = false;
		}
		
		Class<?> IBMDataServerDriverVersionClass__;
		/*
		 * 	
		 *	public String getVersion();
		 *	public int getMajorVersion();
		 *	public int getMinorVersion();
		 *	public int getBuildNumber();
		 *	public String getDriverName();
		 *	public int getReleaseCertification(); 
		 */
		try
		{
			// Every JCC version field below is read by reflection. Any failure in this block
			// leaves the fields already read in place, leaves the rest at their defaults (0 or
			// null), and sets isJCCAtPrerequisiteLevel__ to false.
			IBMDataServerDriverVersionClass__ = Class.forName("com.ibm.db2.jcc.DB2Version");

			jccDriverPath__ = Configuration.getPath( IBMDataServerDriverVersionClass__ ) ;
			
			//Call getVersion() method
			Method m = getMethodForClass(IBMDataServerDriverVersionClass__,
										 "getVersion"  // The name of the method
										 );
			// The receiver is null because DB2Version's methods are static. The (Object[]) cast
			// passes "no arguments" instead of one null argument.
			JCCVersionAsString__ = (String)m.invoke(null, (Object[])null); // null -- no parameters
												   // to pass to this method
			
			//Call getMajorVersion() method
			m = getMethodForClass(IBMDataServerDriverVersionClass__,
								  "getMajorVersion" // The method name
								  );
			// Unboxing a null result throws NullPointerException, which is caught by the Throwable
			// handler below.
			JCCMajorVersion__ =(Integer) ( ( Integer)m.invoke( null, ( Object[] ) null ) ) ; // null -- no
																// parameters to pass to this method
			
			
			//Call getMinorVersion() method
			m = getMethodForClass(IBMDataServerDriverVersionClass__,
								  "getMinorVersion" // The method name
								  );
			JCCMinorVersion__ =(Integer) ( ( Integer)m.invoke( null, ( Object[] ) null ) ) ; // null -- no
																// parameters to pass to this method
			

			//Call getBuildNumber() method
			m = getMethodForClass(IBMDataServerDriverVersionClass__,
								  "getBuildNumber" // The method name
								  );
			JCCBuildNumber__ =(Integer) ( ( Integer)m.invoke( null, ( Object[] ) null ) ) ; // null -- no
																// parameters to pass to this method
			
			//Call getDriverName() method
			m = getMethodForClass(IBMDataServerDriverVersionClass__,
								  "getDriverName" // The method name
								  );
			JCCDriverName__ =(String) ( ( String)m.invoke( null, ( Object[] ) null ) ) ; // null -- no
																// parameters to pass to this method
			
			//Call getReleaseCertification() method
			m = getMethodForClass(IBMDataServerDriverVersionClass__,
								  "getReleaseCertification" // The method name
								  );
			JCCReleaseCertification__ =(Integer) ( ( Integer)m.invoke( null, ( Object[] ) null ) ) ; // null -- no
																// parameters to pass to this method
			
			
			// Determine if the JCC driver supports the requirements for the NoSQL driver.
			isJCCAtPrerequisiteLevel__ = checkIfFunctionalityIsAvailableInJCCVersion( JCC3PrereqMinorVersion__, JCC4PrereqMinorVersion__ );
			determineWhatTheJccVersionSupports();
		}
		catch (Throwable throwable) 
		{
			isJCCAtPrerequisiteLevel__ = false;
		}

	}// end loadJCCAndCheckPrerequisite();
	
	/**
	 * Determines the jar file that contains the specified class.
	 * @param cls the class.
	 * @return the file that contains the specified class, or null on error.
	 */
	private static String getPath( Class<?> cls ) 
	{
		try
		{
	    // Build the name of the .class file for the class.
	    String cn = cls.getName(); // The fully qualified name of the class.
	    
	    // For example, com.ibm.nosql.json.BuildVersion becomes
	    // "com/ibm/nosql/json/BuildVersion.class".
	    String rn = cn.replace('.', '/') + ".class" ; // Change the class name delimiter to '/' since this is a resource name.
	    
	    // Now find the .class file and return the path to the file.
	    String path = cls.getClassLoader().getResource(rn).getPath();
		    
	    // The actual file is in jar file; trim off everything after the name
	    // of the jar file.
	    int ix = path.indexOf( "!" ) ;
	    if( ix < 0 )
	    {
	    	// defensive - jar file not found, just return the path to the class file
	    	return( path ) ;
	    }
	    
	    return path.substring(0, ix); // return the path up to and including the jar file name
	    
		} 
		catch (Throwable exception) 
		{
            return null;
		}
		
	}// end getPath()
	
	/**
	 * Check to see if jcc version in use supports a particular functionality needed
	 * by NoSQL. The method will check the minor versions provided against the
	 * jcc current minor version. If the minor version of jcc in use is greater
	 * or equal to the functionality the method will return true, otherwise false
	 * is returned.
	 * @param functionalityJCC3MinorVersion
	 *            the minor version of jcc 3 that supports the desired functionality
	 * @param functionalityJCC4MinorVersion
	 *            the minor version of jcc 4 that supports the desired functionality
	 * @return true if JCC supports minorVersion else false
	 */
	public static boolean checkIfFunctionalityIsAvailableInJCCVersion( int functionalityJCC3MinorVersion, int functionalityJCC4MinorVersion )
	{
		// Assume jcc is not at the minor level until determined otherwise.
		boolean result = false;
		
		// If DB2Version could not be loaded, JCCMajorVersion__ stays 0 and neither branch matches.
		// For example, JCC 4.9 passes the call (59, 9) and fails the call (59, 10).
		if( (isJCCPresent__) && 
				(Configuration.JCC3PrereqMajorVersion__ == JCCMajorVersion__) &&
				(JCCMinorVersion__ >= functionalityJCC3MinorVersion )
		  )
		{
			result = true;
		}
		else
			if( 	( Configuration.JCC4PrereqMajorVersion__ == JCCMajorVersion__) &&
					( JCCMinorVersion__ >= functionalityJCC4MinorVersion )
				)
			{
							result = true;
			}

		return( result ); // return whether the version in use supports the functionality or not
    }
	
	/**
	 * Print product name, version and copyright information
	 * (to the specified PrintWriter or to System.out).
	 * 
	 * PrintWriter must be flushed by the caller.
	 * 
	 * @param printWriter The Print Writer to use or if null to use System.out
	 */
	public static void printProductNameAndCopyrightInformation( PrintWriter printWriter ) 
	{
		// The System.out wrapper auto-flushes and is not closed, so System.out stays open.
		if( null == printWriter ) 
		{
			printWriter = new PrintWriter( System.out, true ) ;
		}
		printWriter.println();
		printWriter.println();
		printWriter.println( NoSQLVersion.getProductNameAndVersion() ) ;
		printWriter.println( copyrightNoticeForCommandLineOutput__ ) ;
		printWriter.println() ;
	}
	
	/**
	 * Build the JCC version not supported text message.
	 */
	public static String getJCCVersionNotSupportedMessage()
	{
		// The message arguments are in this order: the JCC version in use, the NoSQL version, then
		// the JCC 3 and JCC 4 minimums, for example "3.57" and "4.7".
		return( 
				Messages.getText
				( 
						"ERR_JCC_PREREQUISITE_NOT_MET_NEW"
						,Configuration.JCCVersionAsString__
						,Configuration.nosqlVersion__
						,Configuration.JCC3PrereqAsString__
						,Configuration.JCC4PrereqAsString__
				)
		);
		
	}// getJCCVersionNotSupportedMessage
	
	/**
	 * Parse a numeric version
	 * @param str
	 *  version string to parse
	 * @return parsed value
	 */
	@SuppressWarnings("unused")
	private static int parseVersion( String str )
	{
		// Non-numeric input throws NumberFormatException to the caller.
		return Integer.parseInt( str );
	}
	
	/**
	 * Return true if actual group level is equal or after the given one
	 * @param gatewayProductID
	 *            the ProductID
	 * @param versionLevel
	 *            version
	 * @param releaseLevel
	 *            release
	 * @param modificationLevel
	 *            modification level
	 * @return true if actual group level is equal or after the given one
	 */
	public static boolean isGatewayGreaterThanOrEqualTo( final String gatewayProductID, final int versionLevel,
			final int releaseLevel, final char modificationLevel )
	{
		if( gatewayProductID == null )
		{
			return ( false );
		}

		// gatewayProductID is read as fixed positions: chars 3-4 are the version, chars 5-6 the
		// release, and char 7 the modification. For example, "DSN12015" gives version 12, release
		// 1 and modification '5'. A string shorter than 8 characters throws
		// StringIndexOutOfBoundsException, and non-digits in the numeric fields throw
		// NumberFormatException. Neither is caught here.
		final int gwVersion = Integer.parseInt( gatewayProductID.substring( 3, 5 ) );
		final int gwRelease = Integer.parseInt( gatewayProductID.substring( 5, 7 ) );
		final char gwModification = gatewayProductID.substring( 7, 8 ).charAt( 0 );

		// The comparison is lexicographic: version first, then release, then modification.
		if( gwVersion > versionLevel )
		{
			return true;
		}
		else
		{
			if( gwVersion == versionLevel )
			{
				if( gwRelease > releaseLevel )
				{
					return true;
				}
				else
				{
					if( gwRelease == releaseLevel )
					{
						// The modification is compared by char code, so '5' >= '3' is true and 'A'
						// > '9' is true.
						if( gwModification >= modificationLevel )
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Method to check whether the product is 'DB2 for Z' or not.
	 * 
	 */
	public static boolean isProductDB2Z( final String productId )
	{
		// Only the first three characters are checked, ignoring case. Null or shorter ids return
		// false.
		if( productId != null && productId.length() >= 3 )
		{
			String serverType = productId.substring( 0, 3 );
			if( serverType.equalsIgnoreCase( "DSN" ) )
			{
				return( true );
			}
			return( false );
		}
		return( false );
	}
    
	private static void setExtendedInsightMaxClientProtocolLevels()
	{		
		// jcc 3.59 / 4.9 or later: level 3; jcc 3.58 / 4.8: level 2; otherwise level 1.
		if (! checkIfFunctionalityIsAvailableInJCCVersion(59, 9))
		{
			if( !checkIfFunctionalityIsAvailableInJCCVersion(58, 8))
			{
				extendedInsightMonitorProtocolClientMaxLevel__ = 1;
			}
			else
			{
				extendedInsightMonitorProtocolClientMaxLevel__ = 2;
			}

		}
		else
		{
			extendedInsightMonitorProtocolClientMaxLevel__ = 3;

		}	
									
	}

	
	/**
	 * Check whether NewJCC supports several features that are required by NoSQL to operate.
	 * 
	 * 
	 */
	private static void determineWhatTheJccVersionSupports()
	{
		for( int ii = 0; ii < jccFeatures__.length; ++ii )
		{
			try
			{
				// Each feature is checked in its own try block, so one failing entry does not stop
				// the others from being evaluated.
				jccFeatures__[ ii ].isSupportedByJCCVersionInUse_ =
						checkIfFunctionalityIsAvailableInJCCVersion
						( 
								jccFeatures__[ ii ].jcc3MinorVersionWhereAdded_,
								jccFeatures__[ ii ].jcc4MinorVersionWhereAdded_
						);
			} 
			catch (Throwable t)
			{
			}
		}
	}
	
	/**
	 * Check whether NewJCC supports a feature required by NoSQL to operate.
	 * @param feature -- which feature to check
	 * @return true if supported, false if not
	 */
	public static boolean doesJccVersionSupportFeature( int feature )
	{
		boolean supports = false;
		// Indexes out of range and null slots both report the feature as unsupported.
		if( 0 <= feature && jccFeatures__.length > feature )
		{
			final JccFeature jccFeature = jccFeatures__[ feature ];
			if( null != jccFeature )
			{
				supports = jccFeature.isSupportedByJCCVersionInUse_;
			}
		}
		return supports;
	}
	
	/**
	 * When newJCC is required for certain features, while OldJCC is being used,
	 * then this method is used to obtain the version of OldJCC that is known to
	 * the NoSQL driver where the necessary feature support was provided.
	 * 
	 * 
	 * @param feature -- which feature to check
	 * @param jccMajorVersion -- OldJCC version
	 * @return -- OldJCC minor version id as a string
	 */
	public static String getJccVersionWhereFeatureIntroduced( int feature, int jccMajorVersion )
	{
		String version = null;
		if( 0 <= feature && jccFeatures__.length > feature )
		{
			final JccFeature jccFeature = jccFeatures__[ feature ];
			if( null != jccFeature )
			{
				// Any major version other than 3 or 4 returns null.
				switch( jccMajorVersion )
				{
					case JCC3PrereqMajorVersion__:
					{
						version = JCC3PrereqMajorVersion__ + "." + jccFeature.jcc3MinorVersionWhereAdded_;
						break;
					}
					case JCC4PrereqMajorVersion__:
					{
						version = JCC4PrereqMajorVersion__ + "." + jccFeature.jcc4MinorVersionWhereAdded_;
						break;
					}
				}
			}
		}
		return version;
	}

	/**
	 * Get the JCC int value or static constant by name.
	 * @param theClass
	 *            Class to look in for field
	 * @param fieldName
	 *            the field name to find
	 * @return field value, or null if not found or not accessible.
	 */
	private static Object getValueOfStaticField(final Class<?> theClass, final String fieldName)
	{
	  try
	  {
		  // The privileged path is taken only under a security manager. Any failure, including a
		  // missing or non-public field, returns null.
		  if ( NoSQLProperties.runningUnderSecurityManager_ )
		  {
			  return (AccessController.doPrivileged(getValueOfStaticFieldPrivilegedExceptionAction(theClass, fieldName)));
		  }
		  else
		  {
			  return (getValueOfStaticFieldNoSM(theClass, fieldName));
		  }
	  }
	  catch (final Throwable t)
	  {
	    return( null ) ;
	  }
	}

	private static Object getValueOfStaticFieldNoSM(final Class<?> theClass, final String fieldName)
			throws SecurityException, NoSuchFieldException,
			IllegalAccessException
	{
		// getField finds only public fields, including inherited ones. The null receiver works
		// only for static fields.
		return( theClass.getField(fieldName).get(null) ); // the null arg value
														  // implicitly says that
														  // the field is a static
														  // field
													
	}

	private static final PrivilegedExceptionAction<Object> getValueOfStaticFieldPrivilegedExceptionAction( 
						final Class<?> theClass, final String fieldName
					)
	{
		try
		{
			return
				( new PrivilegedExceptionAction<Object>() 
				{
					public Object run() throws IllegalAccessException, NoSuchFieldException
					{
						return (Configuration.getValueOfStaticFieldNoSM(theClass, fieldName));
					}
		        } );
		}
		catch( final Throwable e )
		{
			// rethrow throws e itself, so a checked exception passes unwrapped.
			throw rethrow(e) ;
		}
	}// end getValueOfStaticFieldPrivilegedExceptionAction()

	/**
	 * Determine if the connection is a jcc java.sql.Connection.
	 * @param unwrappedConnection  the connection
	 * @return true if the unwrappedConnection a java.sql.connection and is a com.ibm.db2.jcc.DB2Connection too,
	 *         otherwise false.
	 */
	public static boolean isUnwrappedConnectionAJccDB2Connection( final Connection unwrappedConnection)
	{
		// The instanceof test is kept in a separate method, so DB2Connection is touched only after
		// JCC was found on the class path.
		return ((isJCCPresent__) && isUnwrappedConnectionAJccDB2Connection_jccIsPresent( unwrappedConnection ));
	}

	private static boolean isUnwrappedConnectionAJccDB2Connection_jccIsPresent(final Connection unwrappedConnection) 
	{
		return( ( null != unwrappedConnection ) && unwrappedConnection instanceof DB2Connection);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Method getMethodForClass(final Class theClass, final String name, final Class... parameterTypes)
			throws PrivilegedActionException, SecurityException,
			NoSuchMethodException
	{
	  // Under a security manager the lookup runs inside doPrivileged, and its checked exceptions
	  // arrive wrapped in PrivilegedActionException.
	  if ( NoSQLProperties.runningUnderSecurityManager_ )
	  {
	  	return( AccessController.doPrivileged(getMethodForClassPrivilegedAction(theClass, name, parameterTypes)) );
	  }
	  else
	  {
		  return( getMethodForClassNoSM(theClass, name, parameterTypes) );
	  }
	}

	@SuppressWarnings({ "rawtypes" })
	private static final PrivilegedExceptionAction<Method> getMethodForClassPrivilegedAction(
					final Class theClass, final String name, final Class... parameterTypes)
	{
		try
		{
			return
				( new PrivilegedExceptionAction<Method>()
				{
					public Method run() throws NoSuchMethodException
					{
						return ( Configuration.getMethodForClassNoSM(theClass, name, parameterTypes) );
					}
				} ) ;
		}
		catch( final Throwable e )
		{
			throw rethrow(e) ;
		}
	}// end getMethodForClassPrivilegedAction()

	@SuppressWarnings({ "rawtypes" })
	private static Method getMethodForClassNoSM(final Class theClass,
			final String name, final Class... parameterTypes)
			throws SecurityException, NoSuchMethodException
	{
		// getMethod finds only public methods, including inherited ones. With no parameter types
		// given, it matches the no-argument overload.
		return( theClass.getMethod(name, parameterTypes) );
	}

	/**
	 * The unchecked cast is erased, so the original Throwable, even a checked one, is thrown
	 * without wrapping. The declared RuntimeException return type exists only so callers can write
	 * "throw rethrow(e)" and satisfy the compiler. The method never returns normally.
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown )  throws T
	{
		throw ( T ) thrown; 
	}
	

} // Configuration
