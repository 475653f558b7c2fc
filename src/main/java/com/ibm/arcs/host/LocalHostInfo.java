/*
 * Collects facts about the local operating system into a Properties object. It first takes the
 * os.name, os.arch and os.version system properties, then every readable attribute of the platform
 * operating system management bean. Failures are logged at debug level and never thrown, so a
 * caller always gets at least the three system property entries.
 */
package com.ibm.arcs.host;

import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facts about the operating system of the local host.
 */
public final class LocalHostInfo {

	private static final Logger logger = LoggerFactory.getLogger(LocalHostInfo.class);

	private LocalHostInfo() {
	}

	/**
	 * The attributes of the operating system management bean, each as a
	 * String under its name with a lower case first letter, e.g. "name",
	 * "arch", "version" and "availableProcessors".
	 */
	public static Properties getOperatingSystemInfo() {
		Properties info = new Properties();
		// String.valueOf turns an unset property into the text "null", since Properties accepts no
		// null value.
		info.setProperty("name", String.valueOf(System.getProperty("os.name")));
		info.setProperty("arch", String.valueOf(System.getProperty("os.arch")));
		info.setProperty("version", String.valueOf(System.getProperty("os.version")));
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName osName = new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME);
			// The bean's Name, Arch and Version attributes become "name", "arch" and "version" and
			// replace the values set above. For example, AvailableProcessors with value 8 is
			// stored as "availableProcessors" = "8".
			for (MBeanAttributeInfo attribute : server.getMBeanInfo(osName).getAttributes()) {
				String name = attribute.getName();
				// ObjectName is skipped because it names the bean itself rather than a fact about
				// the system.
				if (!attribute.isReadable() || name.equals("ObjectName")) {
					continue;
				}
				try {
					Object value = server.getAttribute(osName, name);
					// Null values are skipped because Properties rejects them; a failing attribute
					// is logged, and the loop goes on with the next one.
					if (value != null) {
						info.setProperty(Character.toLowerCase(name.charAt(0)) + name.substring(1), String.valueOf(value));
					}
				} catch (Exception e) {
					logger.debug("unable to read operating system attribute {}", name, e);
				}
			}
		} catch (Exception e) {
			logger.debug("unable to read the operating system bean", e);
		}
		return info;
	}
}
