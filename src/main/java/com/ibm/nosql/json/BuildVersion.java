/*
 * Reads the library's version lazily from a version.properties resource beside this class and
 * caches it in static fields. Every getter checks version_ and, while it is still null, calls
 * loadVersion. loadVersion fills major, minor and revision from the keys major, minor and
 * build.number, then builds the dotted string.
 */
package com.ibm.nosql.json;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildVersion {
    private static int major_;
    private static int minor_;
    private static int revision_;

    public static String getVersion() {
        if (version_ == null) {
            loadVersion();

        }
        return version_;
    }

    private static String version_ = null;

    public static int getMajor() {
        if (version_ == null) {
            loadVersion();
        }
        return major_;
    }

    public static int getMinor() {
        if (version_ == null) {
            loadVersion();
        }
        return minor_;
    }

    public static int getRevision() {
        if (version_ == null) {
            loadVersion();
        }
        return revision_;
    }

    private static void loadVersion() {

        try {
            Properties p = new Properties();
            InputStream ins = BuildVersion.class.getResourceAsStream("version.properties");

            p.load(ins);
            ins.close();

            major_ = Integer.parseInt(p.getProperty("major").trim());
            minor_ = Integer.parseInt(p.getProperty("minor").trim());
            revision_ = Integer.parseInt(p.getProperty("build.number").trim());
            // version_ is assigned last, so a parse failure leaves it null and the next getter
            // call retries. The leading "" makes each + a string concatenation, so '.' is appended
            // as a character rather than added to the int; for example 2, 1 and 30 give "2.1.30".
            version_ = "" + major_ + '.' + minor_ + '.' + revision_;
        }
        catch (IOException ex) {
            // An IOException while reading the resource surfaces as an unchecked RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    public static String compatibleJREVersions[] = { "1.5", "1.6", "1.7" };
}
