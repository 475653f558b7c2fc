package com.ibm.nosql.util;

/**
 * Hex and MD5 helpers of the authentication code: toHex(byte[]) and hexMD5(byte[]), both giving
 * lower-case hex digits.
 */
public class Util extends com.mongodb.util.Util {
}
