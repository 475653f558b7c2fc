/*
 * Lists the supported MongoDB API levels, each with a display string and four numeric parts.
 * parseVersion maps a configured version string to one of them, and toString returns the display
 * string, so a constant prints as "2.4".
 */
package com.ibm.nosql.client;

import java.text.MessageFormat;

public enum MongoAPIVersion {

	MONGODB_2_4("2.4", 2, 4, 0, 0),
	MONGODB_2_6("2.6", 2, 6, 0, 0);

	private final String stringRepresentation;
	private final int major;
	private final int minor;
	private final int service;
	private final int buildNum;

	MongoAPIVersion(String stringRepresentation, int major, int minor, int service,
			int buildNum) {
		this.stringRepresentation = stringRepresentation;
		this.major = major;
		this.minor = minor;
		this.service = service;
		this.buildNum = buildNum;
	}

	/**
	 * Trims any string with more than two dot-separated parts to its first two, so "2.6.3" becomes
	 * "2.6" and matches MONGODB_2_6. Inputs such as "2" or "3.0" match nothing and throw
	 * IllegalArgumentException naming the input, and a null input throws NullPointerException at
	 * split.
	 */
	public static MongoAPIVersion parseVersion(String versionString) {
		String shortVersion = versionString;
		String[] versionArray = versionString.split("\\.");
		if (versionArray.length > 2)
			shortVersion = versionArray[0] + "." + versionArray[1];
		for (MongoAPIVersion strategy : MongoAPIVersion.values()) {
			if (strategy.stringRepresentation.equals(shortVersion))
				return strategy;
		}
		throw new IllegalArgumentException(
				MessageFormat
						.format("Unable to find a compatible Mongo version with the string representation {0}",
								versionString));
	}

	public int getMajor() {
		return this.major;
	}

	public int getMinor() {
		return this.minor;
	}

	public int getService() {
		return this.service;
	}

	public int getBuildNum() {
		return this.buildNum;
	}

	@Override
	public String toString() {
		return this.stringRepresentation;
	}
}
