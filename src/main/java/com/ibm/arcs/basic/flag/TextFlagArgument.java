package com.ibm.arcs.basic.flag;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Flag argument class that represents a special case of the FlagArgument class,
 * Compare to integer flags or file flags.
 *
 */
public class TextFlagArgument extends AbstractFlagArgument {
	private final Pattern pattern;

	public TextFlagArgument(String name) {
		super(name, AbstractFlagArgument.Type.TEXT);
		// With matches(), ".*" accepts any string with no line terminators, because '.' does not
		// match them by default.
		pattern = Pattern.compile(".*");
	}

	public TextFlagArgument(String name, String regexToMatch) {
		super(name, AbstractFlagArgument.Type.TEXT); // Note: May be an enumeration, but should just behave the same as
														// a TEXT
														// flag argument.
		pattern = Pattern.compile(regexToMatch);
	}

	@Override
	public boolean isValid(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof String) {
			String value = (String) obj;
			// matches() requires the whole value to fit the pattern; a matching substring alone is
			// not enough.
			Matcher m = pattern.matcher(value);
			return m.matches();
		}
		return false;
	}
}
