/*
 * Holds two global boolean flags, both false; DEBUG__ is final.
 */
package com.ibm.nosql.json;

public class Constants {
    public static boolean ALLOW_SPARSE_INDEX__ = false;
    public final static boolean DEBUG__ = false;
}
