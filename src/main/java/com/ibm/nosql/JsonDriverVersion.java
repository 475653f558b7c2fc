/*
 * Parses a version string of the form major.minor.service, optionally followed by an underscore
 * and a yyyyMMdd-HHmm build stamp, into three integers and a date. All parsing happens once in the
 * constructor and every field is final. compareTo orders versions by a packed long built from
 * major, minor and service, while equals and hashCode also include the raw string and the build
 * date. The no-argument constructor delegates to the fixed default string.
 */
package com.ibm.nosql;

import com.ibm.arcs.basic.number.IVersion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Defines the version of the driver package
 */
public class JsonDriverVersion implements IVersion<JsonDriverVersion> {

    /**
     * Default version to use if none is given
     */
    private static final String DEFAULT_VERSION = "0.0.0_19700101-0000";

    /**
     * Version of the driver
     */
    private final String version;

    /**
     * Major portion of the version
     */
    private final int major;

    /**
     * Minor portion of the version
     */
    private final int minor;

    /**
     * Service level for the release version
     */
    private final int service;

    /**
     * Date the driver was built
     */
    private final Date buildDate;

    /**
     * Default constructor
     */
    public JsonDriverVersion() {
        this(DEFAULT_VERSION);
    }


    /**
     * Constructor
     *
     * @param version - String version from build information
     */
    public JsonDriverVersion(String version) {

        this.version = version;

        // The dot is escaped because split takes a regular expression; a non-numeric element makes
        // parseInt throw NumberFormatException, which this constructor does not catch.
        String[] parts = version.split("\\.");

        if (parts.length >= 1) {
            major = Integer.parseInt(parts[0]);
        } else {
            this.major = 0;
        }

        if (parts.length >= 2) {
            minor = Integer.parseInt(parts[1]);
        } else {
            this.minor = 0;
        }

        if (parts.length >= 3) {
            // the service part may carry the build date after an underscore
            String servicePart = parts[2];
            // Only the third element is cut at an underscore; with the default string this element
            // carries the stamp, and cutting leaves 0.
            int dateIndex = servicePart.indexOf('_');
            if (dateIndex != -1) {
                servicePart = servicePart.substring(0, dateIndex);
            }
            service = Integer.parseInt(servicePart);
        } else {
            this.service = 0;
        }

        int index = version.indexOf('_');
        // The stamp pattern has 13 characters, so requiring index + 14 characters ensures a full
        // stamp follows the underscore; in the default string the underscore is at index 5 and the
        // length of 19 exactly meets 5 + 14.
        if (index != -1 && version.length() >= index + 14)  {
            String date = version.substring(index + 1);
            // SimpleDateFormat interprets the stamp in the JVM's default time zone, so the same
            // stamp can yield different instants on differently configured machines.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");
            try {
                buildDate = dateFormat.parse(date);
            } catch (ParseException e) {
                throw new IllegalArgumentException("unable to parse version", e);
            }
        } else {
            // Without a stamp, the build date is the construction time, so two objects made from
            // the same stamp-less string at different moments are not equal.
            buildDate = new Date();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(JsonDriverVersion other) {

        // A null argument sorts below every version. The build date and raw string take no part,
        // so compareTo can return 0 for objects that equals treats as different.
        if (other == null) {
            return 1;
        }

        if (this.toLong() > other.toLong()) {
            return 1;
        }
        if (this.toLong() == other.toLong()) {
            return 0;
        }
        return -1;
    }


    /**
     * Returns the numeric veresion as a long value
     *
     * @return numeric version as a long value
     */
    long toLong() {
        long result = 0;
        // Major occupies bits 32 and up, minor bits 16 to 31 and service the low 16 bits; for
        // 2.3.4 this gives 8589934592 + 196608 + 4 = 8590131204. The order matches component order
        // only while minor and service stay between 0 and 65535.
        result += ((long) major) << 32;
        result += ((long) minor) << 16;
        result += service;
        return result;

    }

    public String getVersion() {
        return version;
    }


    @Override
    public Integer getMajor() {
        return this.major;
    }


    @Override
    public Integer getMinor() {
        return this.minor;
    }


    @Override
    public Integer getService() {
        return this.service;
    }


    public Date getBuildDate() {
        return buildDate;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // BuildInformation uses this labelled text as its version string when its properties
        // resource is missing.
        return "Informix JSON Driver Version: " + this.version;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Covers the same five fields that equals compares, so equal objects always hash alike.
        result = prime * result + ((buildDate == null) ? 0 : buildDate.hashCode());
        result = prime * result + major;
        result = prime * result + minor;
        result = prime * result + service;
        result = prime * result + ((version == null) ? 0 : version.hashCode());

        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        JsonDriverVersion other = (JsonDriverVersion)obj;
        if (buildDate == null) {
            if (other.buildDate != null)
                return false;
        } else if (!buildDate.equals(other.buildDate))
            return false;
        if (major != other.major)
            return false;
        if (minor != other.minor)
            return false;
        if (service != other.service)
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        return true;
    }


}
