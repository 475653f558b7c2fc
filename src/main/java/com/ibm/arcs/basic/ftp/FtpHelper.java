/*
 * Declares an empty helper class with no fields or methods.
 */
package com.ibm.arcs.basic.ftp;

public class FtpHelper {
}
