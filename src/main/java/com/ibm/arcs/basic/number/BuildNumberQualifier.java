/*
 * Declares a public class with no fields or methods of its own.
 */
package com.ibm.arcs.basic.number;

public class BuildNumberQualifier {
}
