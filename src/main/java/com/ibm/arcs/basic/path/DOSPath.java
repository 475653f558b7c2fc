/*
 * Accepts only a drive letter, colon and backslash followed by spaces, word characters or
 * backslashes, matched case-insensitively against the whole string. On a match it stores the path
 * and prints a confirmation, otherwise it throws a formatted Exception.
 */
package com.ibm.arcs.basic.path;

import com.ibm.arcs.basic.Messages;
import com.ibm.arcs.basic.strings.StringUtils;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DOSPath {

	private String path = null;
	private static Pattern pattern = Pattern.compile("[A-Z]:\\\\[ \\w\\\\]*", Pattern.CASE_INSENSITIVE);

	public DOSPath(String path) throws Exception {
		Matcher m = pattern.matcher(path);
		if (m.matches()) {
			this.path = path;
			String message = MessageFormat.format(Messages.DOSPath_IsValid, StringUtils.encloseInDoubleQuotes(path));
			System.out.println(message);
		} else {
			String message = MessageFormat.format(Messages.DOSPath_IsNotValid, StringUtils.encloseInDoubleQuotes(path));
			throw new Exception(message);
		}
	}

	public String getDOSPath() {
		return path;
	}

}
