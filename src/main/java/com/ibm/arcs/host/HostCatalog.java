/*
 * Detects the local host once and caches it: getLocalHost turns the address list from
 * getLocalInetAddresses into HostAddress values under a single HostName and marks the Host as
 * local. Each source of addresses is tried in its own block, so a failed name lookup or interface
 * listing is logged at debug level while the other sources still contribute.
 */
package com.ibm.arcs.host;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the local host: its name and every address it answers to, the
 * loopback addresses included.
 */
public final class HostCatalog {

	private static final Logger logger = LoggerFactory.getLogger(HostCatalog.class);

	/**
	 * The cached result, written and read only inside the synchronized getLocalHost.
	 */
	private static Host localHost;

	private HostCatalog() {
	}

	/**
	 * The local host, detected once.
	 */
	public static synchronized Host getLocalHost() {
		if (localHost == null) {
			List<HostAddress> hostAddresses = new ArrayList<HostAddress>();
			for (InetAddress inetAddress : getLocalInetAddresses()) {
				hostAddresses.add(new HostAddress(inetAddress));
			}
			// One HostName carries every address; getLocalHostName resolves the name separately
			// from the address list.
			localHost = new Host(Collections.singletonList(new HostName(getLocalHostName(), hostAddresses)), true);
		}
		return localHost;
	}

	/**
	 * The addresses of the local host: the address of its name first, then
	 * those of its network interfaces and the loopback addresses.
	 */
	public static List<InetAddress> getLocalInetAddresses() {
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		try {
			addresses.add(InetAddress.getLocalHost());
		} catch (Exception e) {
			logger.debug("unable to resolve the local host name", e);
		}
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				// No interface is filtered out; addIfAbsent keeps only the first occurrence of
				// each address, so the address of the host's name stays in front.
				for (InetAddress inetAddress : Collections.list(interfaces.nextElement().getInetAddresses())) {
					addIfAbsent(addresses, inetAddress);
				}
			}
		} catch (Exception e) {
			logger.debug("unable to list the network interfaces", e);
		}
		// The loopback addresses come last, and each is added only if no earlier source already
		// gave it.
		addIfAbsent(addresses, InetAddress.getLoopbackAddress());
		try {
			// Parsing an address literal does no lookup; both literals share one try block.
			addIfAbsent(addresses, InetAddress.getByName("127.0.0.1"));
			addIfAbsent(addresses, InetAddress.getByName("::1"));
		} catch (Exception e) {
			logger.debug("unable to build a loopback address", e);
		}
		return addresses;
	}

	/**
	 * InetAddress.equals compares the address bytes, so an address reported by two sources is kept
	 * only once.
	 */
	private static void addIfAbsent(List<InetAddress> addresses, InetAddress inetAddress) {
		if (!addresses.contains(inetAddress)) {
			addresses.add(inetAddress);
		}
	}

	private static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}
}
