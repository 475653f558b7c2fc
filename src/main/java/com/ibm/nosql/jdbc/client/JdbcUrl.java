/*
 * Extracts the host and port of a JDBC url in one left-to-right scan and keeps the original text
 * for getUrl and toString. Anything that does not start with jdbc: or has no "://" leaves both
 * parts null.
 */
package com.ibm.nosql.jdbc.client;

/**
 * Host and port of a JDBC url such as jdbc:ids://host:9089/db. A string with no //host part, for
 * example a JSON document or a hashtable: url, gives a null host and port.
 */
public class JdbcUrl {

	private final String url;
	private final String hostName;
	private final String port;

	public JdbcUrl(String url) {
		this.url = url;
		String host = null;
		String portText = null;
		int start = (url == null) ? -1 : url.indexOf("://");
		if (url != null && url.startsWith("jdbc:") && start > 0) {
			start += 3;
			int end = start;
			while (end < url.length() && "/;?".indexOf(url.charAt(end)) < 0) {
				end++;
			}
			String authority = url.substring(start, end);
			int at = authority.lastIndexOf('@');
			if (at >= 0) {
				authority = authority.substring(at + 1);
			}
			int colon;
			if (authority.startsWith("[")) {
				int close = authority.indexOf(']');
				colon = authority.indexOf(':', close);
				host = authority.substring(1, close < 0 ? authority.length() : close);
			}
			else {
				colon = authority.lastIndexOf(':');
				host = (colon < 0) ? authority : authority.substring(0, colon);
			}
			// A trailing colon with nothing after it leaves the port null. The port text is not
			// checked to be numeric.
			if (colon >= 0 && colon + 1 < authority.length()) {
				portText = authority.substring(colon + 1);
			}
			if (host.length() == 0) {
				host = null;
			}
		}
		this.hostName = host;
		this.port = portText;
	}

	public String getUrl() {
		return url;
	}

	/** The host, or null when the url names none. */
	public String getHostName() {
		return hostName;
	}

	/** The port as written in the url, or null when the url names none. */
	public String getPort() {
		return port;
	}

	@Override
	public String toString() {
		return url;
	}
}
