package com.ibm.arcs.basic.flag;

/**
 * Flag argument class that represents a list of predefined options that
 * arguments may be matched against.
 *
 */
public class PredefinedFlagArgument extends AbstractFlagArgument {
	private final String[] options;

	public PredefinedFlagArgument(String name, String[] options) {
		super(name, AbstractFlagArgument.Type.ENUMERATION);
		// The array is stored as given, so changes made through getOptions alter what validates.
		this.options = options;
	}

	public String[] getOptions() {
		return options;
	}

	@Override
	public boolean isValid(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof String) {
			String value = (String) obj;
			// Matching is exact and case-sensitive; a non-String input never matches.
			for (String option : this.options) {
				if (option.equals(value)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
}
