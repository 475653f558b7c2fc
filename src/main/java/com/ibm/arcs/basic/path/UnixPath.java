/*
 * Wraps a path string that must be non-empty, checked against the whole string. isAbsolutePath
 * reports whether it starts with a slash.
 */
package com.ibm.arcs.basic.path;

import com.ibm.arcs.basic.Messages;
import com.ibm.arcs.basic.strings.StringUtils;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnixPath {

	private String path = null;
	private static Pattern absolutePathPattern = Pattern.compile("/.*", Pattern.CASE_INSENSITIVE);
	/**
	 * The dot does not match line terminators, so any non-empty string without a line break
	 * passes, including "/x" and "a/b".
	 */
	private static Pattern relativePathPattern = Pattern.compile(".+", Pattern.CASE_INSENSITIVE);

	/**
	 * The check uses only the relative pattern, so absolute paths pass as well and are told apart
	 * later by isAbsolutePath. Failure throws before path is set.
	 */
	public UnixPath(String path) throws Exception {
		Matcher m = relativePathPattern.matcher(path);
		if (m.matches()) {
			this.path = path;
			String message = MessageFormat.format(Messages.UnixPath_IsValid, StringUtils.encloseInDoubleQuotes(path));
			System.out.println(message);
		} else {
			String message = MessageFormat.format(Messages.UnixPath_IsNotValid, StringUtils.encloseInDoubleQuotes(path));
			throw new Exception(message);
		}
	}

	public String getUnixPath() {
		return path;
	}

	public boolean isAbsolutePath() {
		Matcher m = absolutePathPattern.matcher(path);
		return m.matches();
	}

}
