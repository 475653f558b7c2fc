// Stand-in for the DB2 JDBC driver's version information (read by name through reflection).
package com.ibm.db2.jcc;

public final class DB2Version {

    private static final int MAJOR = 4;
    private static final int MINOR = 19;
    private static final int BUILD = 26;

    private DB2Version() {
    }

    public static String getVersion() {
        return MAJOR + "." + MINOR + "." + BUILD;
    }

    public static int getMajorVersion() {
        return MAJOR;
    }

    public static int getMinorVersion() {
        return MINOR;
    }

    public static int getBuildNumber() {
        return BUILD;
    }

    public static String getDriverName() {
        return "DB2 JDBC driver stand-in over H2";
    }

    /** 0: not a certified release. */
    public static int getReleaseCertification() {
        return 0;
    }
}
