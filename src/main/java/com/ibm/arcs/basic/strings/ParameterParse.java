/*
 * Splits a parameter string into an array. The separator is chosen by a fixed priority: comma
 * first, then colon, then space. A string with none of these becomes a one-element array, and the
 * empty string becomes an empty array. The enum constants only label these cases.
 */
package com.ibm.arcs.basic.strings;

public enum ParameterParse {CommaDelimitedList,ColonDelimitedList,SpaceDelimitedList,String,None; // type of input

	public static String[] parseParameters(String paramValue) {

		ParameterParse paramValueType = null;
		//determine which type of string was passed in
		if(paramValue.contains(",")) {
			// Because of this priority, "a:b,c" splits on the comma into "a:b" and "c", and a null
			// paramValue throws NullPointerException.
			paramValueType = CommaDelimitedList;
		} else if (paramValue.contains(":")) {
			paramValueType = ColonDelimitedList;
		} else if (paramValue.contains(" ")) {
			paramValueType = SpaceDelimitedList;
		} else if (paramValue.equals("")) {
			paramValueType = None;
		} else {
			//if it isn't one of the above, assume its just a string
			paramValueType = String;
		}

		switch (paramValueType) {
			//split the string, storing the values in an array
			case CommaDelimitedList: {
				// String.split drops trailing empty strings, so "a,b," gives two elements.
				String[] parameters = paramValue.split(",");
				return parameters;
			}
			case ColonDelimitedList: {
				String[] parameters = paramValue.split(":");
				return parameters;
			}
			case SpaceDelimitedList: {
				String[] parameters = paramValue.split(" ");
				return parameters;
			}
			//if it is only one parameter, the array will contain the string
			case String: {
				String[] parameters = {paramValue};
				return parameters;
			}
			//if none was passed in, an empty array is returned
			case None: {
				return new String[0];
			}
			default: return null;
		} //switch
	} //parseParameters

} //ParameterParse
