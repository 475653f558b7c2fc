package com.ibm.nosql.informix.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InformixServerInfo
{
	public static InformixServerInfo VERSION_1210xC4 = new InformixServerInfo(12,10,"X","C4");

	private final int    versionMajor;
	private final int    versionMinor;
	private final String versionOS;
	private final String versionFixpack;

	public InformixServerInfo(int versionMajor, int versionMinor, String versionOS, String versionFixpack)
	{
		this.versionMajor   = versionMajor;
		this.versionMinor   = versionMinor;
		this.versionOS      = versionOS;
		this.versionFixpack = versionFixpack;
	}

	public int getVersionMajor()
	{
		return versionMajor;
	}

	public int getVersionMinor()
	{
		return versionMinor;
	}

	public String getVersionOS()
	{
		return versionOS;
	}

	public String getVersionFixpack()
	{
		return versionFixpack;
	}

	/**
	 * Orders by major, then minor, then the fixpack, its numbers by value; the OS part is ignored. A
	 * null argument gives -1. For example, 12.10 against 11.70 gives 1.
	 */
	public int compareTo(InformixServerInfo i)
	{
		if (i == null)
		{
			return -1;
		}

		// very simple comparison algo...
		int rc = versionMajor - i.versionMajor;
		if (rc == 0)
		{
			rc = versionMinor - i.versionMinor;
			if (rc == 0)
			{
				rc = padNumbers(versionFixpack).compareTo(padNumbers(i.versionFixpack));
			}
		}

		return rc;
	}

	// pads each run of digits to the same width, so that C10 orders after C4
	private static String padNumbers(String fixpack)
	{
		Matcher m = Pattern.compile("\\d+").matcher(fixpack);
		StringBuffer padded = new StringBuffer();
		while (m.find())
		{
			m.appendReplacement(padded, String.format("%10s", m.group()).replace(' ', '0'));
		}
		m.appendTail(padded);
		return padded.toString();
	}
}
