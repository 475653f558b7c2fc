/*
 * Holds a shared empty string constant and an accessor that returns it.
 */
package com.ibm.arcs.basic.strings;

/** Static string constants.
 *
 */
public class Strings
{
    public static final String EMPTY_STRING = "";

    public static final String emptyString() {
        return EMPTY_STRING;
    }
}
