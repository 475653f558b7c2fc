/*
 * Declares no fields or methods, so instances carry no state.
 */
package com.ibm.nosql.json.util;

public class ReadPreference {
}
