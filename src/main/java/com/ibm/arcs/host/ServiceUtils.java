package com.ibm.arcs.host;

import com.ibm.arcs.basic.stream.StreamUtils;
import com.ibm.arcs.basic.strings.StringUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Utilities for services
 */
public class ServiceUtils
{

	/**
	 * Determine port number from the services file, unless the service name
	 * is already a port number.
	 * 
	 * @param serviceName the name or number of the service
	 * @param portType the port type, i.e. tcp or udp
	 * 
	 * @return the port number, -1 if not found or the file could not be read
	 */
	public static final int getServicePort( String serviceName, String portType )
	{
		try
		{
			// A numeric name is returned as is, without checking the port range.
			return Integer.parseInt(serviceName);
		}
		catch (NumberFormatException e)
		{
			BufferedReader reader = null;
			try
			{
				String line = null;
				reader = new BufferedReader( new FileReader( getServicesFilePath() ) );
				while ( (line=reader.readLine()) != null )
				{
					line = line.trim();
					// Skips blank lines and lines that start with a comment.
					if ( line.length() == 0 || line.indexOf("#") == 0 )
					{
						continue;
					}
					String[] split = splitServiceLine(line);
					// Only the first field is compared, so aliases never match. The first line
					// matching both name and protocol wins.
					if ( split[0] != null && split[0].equals(serviceName) )
					{
						if ( split[2] != null && split[2].equals(portType) )
						{
							if ( split[1] != null )
							{
								// A non-numeric port throws NumberFormatException, which is not
								// caught here.
								return Integer.parseInt(split[1]);
							}
							else
							{
								throw new RuntimeException("While the correct "+
									"service name and port type were found, the "+
									"port number was not valid");
							}
						}
					}
				}
			}
			catch ( IOException e1 )
			{
				// A read error is only printed, and the method then returns -1.
				e1.printStackTrace();
			}
			finally
			{
				StreamUtils.closeWithoutException(reader);
			}
		}
		return -1;
	}
	
	/**
	 * Get the path to the services file based on the local kernel type.
	 * 
	 * @return the fully qualifed path to the services file
	 */
	public static final String getServicesFilePath() 
	{
		KernelType kernelType = Kernel.getLocalHostKernelType();
		if ( kernelType.isUnix() )
		{
			return "/etc/services";
		}
		else if ( kernelType.equals(KernelType.Windows) )
		{
			// The Windows path is fixed and does not depend on where Windows is installed.
			return "c:\\winnt\\system32\\drivers\\etc\\services";
		}
		else
		{
			throw new RuntimeException("The path to the services file is unknown");
		}
	}
	
	/**
	 * Split the service line into its respective parts.
	 * 
	 * @param line the line to split
	 * @return an array of [service-name] [port number] [protocol] [comment]
	 */
	private static final String[] splitServiceLine( String line )
	{
		String[] result = new String[4];
		// Turns tabs into spaces and collapses runs of spaces, so splitting on a single space
		// separates the fields.
		line = StringUtils.removeExtraneousSpaces(StringUtils.replaceTabsWithSpaces(line));
		int index;
		if ( (index=line.indexOf('#')) != -1 )
		{
			// The trailing comment keeps its leading '#'.
			result[3] = line.substring(index);
			line = line.substring(0,index);
		}
		String[] split = line.split("\\ ");
		if ( split.length > 0 )
		{
			result[0] = split[0];
			if ( split.length > 1 )
			{
				// "telnet 23/tcp" gives ["telnet", "23", "tcp", null]. Without a '/', both port
				// and protocol stay null, and a trailing '/' leaves the protocol null.
				if ( (index=split[1].indexOf('/')) != -1 )
				{
					result[1] = split[1].substring(0,index);
					if ( split[1].length() > index+1 )
					{
						result[2] = split[1].substring(index+1);
					}
				}
			}
		}
		return result;
	}
	
	public static void main (String[] argv) {
		
		System.out.println(getServicePort("rje", "udp"));
		
	}
}
