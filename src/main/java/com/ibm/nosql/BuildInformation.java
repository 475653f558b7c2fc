/*
 * Reads build metadata from a properties resource found next to this class and exposes it through
 * read-only getters with value-based equality. The constructor does all the work. When the
 * resource is found, it loads the properties, fills each field and parses the version string into
 * a JsonDriverVersion. When the resource is absent, it builds the default JsonDriverVersion, uses
 * that object's labelled toString text as the version string and sets every other text field to
 * empty. Fields are final, so equals and hashCode can rely on the seven string fields never
 * changing after construction.
 */
package com.ibm.nosql;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Defines informatioin about the build<br/>
 * 
 */
public class BuildInformation {

    /**
     * Resource file (java resource) containing the build information.
     * If not present, the constructor populates a default BuildInformation object
     */
    private static final String BUILD_INFORMATION_FILE                 = "buildInformation.properties";

    /**
     * version of the driver
     */
    private final String        version;

    /**
     * Standard represenation
     */
    private final JsonDriverVersion jsonDriverVersion;

    /**
     * Build engine host name
     */
    private final String        buildEngineHostName;

    /**
     * Build engine ID
     */
    private final String        buildEngineId;

    /**
     * Build label
     */
    private final String        buildLabel;

    /**
     * Build type. Ex: release, test, etc
     */
    private final String        buildType;

    /**
     * Address of the repository that contains the source code
     */
    private final String        repositoryAddress;

    /**
     * Description of the build
     */
    private final String        buildDescription;

    /**
     * Default constructor
     */
    public BuildInformation() {

        // Read in the build properties
        InputStream is = BuildInformation.class.getResourceAsStream(BUILD_INFORMATION_FILE);
        // A resource name without a leading slash resolves against this class's package, so the
        // file is looked up beside this class on the classpath; a null stream means no such
        // resource exists.
        if (is != null) {

            Properties buildProperties = new Properties();
            try {
                // A read failure is swallowed, so the fields below are filled from whatever the
                // properties object holds after the failure, and missing keys take their defaults.
                buildProperties.load(is);
            } catch (IOException e) {
                // Ignore

            }

            // Load up the fields
            version                     = buildProperties.getProperty("version");
            // Parsed from the same string as the version field, so the two stay consistent; for
            // example "1.2.3" gives major 1, minor 2, service 3 and a build date of the current
            // time because no stamp follows an underscore.
            jsonDriverVersion           = new JsonDriverVersion(version);
            // Every key except version falls back to an empty string when missing.
            buildEngineHostName         = buildProperties.getProperty("buildEngineHostName", "");
            buildEngineId               = buildProperties.getProperty("buildEngineId", "");
            buildLabel                  = buildProperties.getProperty("buildLabel", "");
            buildType                   = buildProperties.getProperty("buildType", "");
            repositoryAddress           = buildProperties.getProperty("repositoryAddress", "");
            buildDescription            = buildProperties.getProperty("buildDescription", "");
        }
        else {

            // Just populate a default object
            
            // Create a JSON Driver version object
            jsonDriverVersion = new JsonDriverVersion();
            
            // Grab the actual JsonDriver version from the JsonDriverVerions Object
            version                     = jsonDriverVersion.toString();
            // Empty strings match the getProperty defaults used when the resource exists, so
            // callers see the same value for unknown metadata in both branches.
            buildEngineHostName         = "";
            buildEngineId               = "";
            buildLabel                  = "";
            buildType                   = "";
            repositoryAddress           = "";
            buildDescription            = "";
        }
    }

    /**
     * Main method
     * @param args - unused
     */
    public static void main(String[] args) {
        // Each new instance repeats the resource lookup and parsing; nothing is cached between
        // instances.
        BuildInformation buildInfo = new BuildInformation();
        System.out.println("JSON Driver Version = " + buildInfo.getVersion());
    }

    public String getVersion() {
        return version;
    }

    public JsonDriverVersion getJsonDriverVersion() { return jsonDriverVersion; }

    public String getBuildEngineHostName() {
        return buildEngineHostName;
    }

    public String getBuildEngineId() {
        return buildEngineId;
    }

    public String getBuildLabel() {
        return buildLabel;
    }

    public String getBuildType() {
        return buildType;
    }

    public String getRepositoryAddress() {
        return repositoryAddress;
    }

    public String getDescription() {
        return buildDescription;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Both version and jsonDriverVersion are printed, and the latter's toString embeds the
        // version again behind a label, so the version text appears twice.
        StringBuilder builder = new StringBuilder();
        builder.append("BuildInformation [version=");
        builder.append(version);
        builder.append(", jsonDriverVersion=");
        builder.append(jsonDriverVersion);
        builder.append(", buildEngineHostName=");
        builder.append(buildEngineHostName);
        builder.append(", buildEngineId=");
        builder.append(buildEngineId);
        builder.append(", buildLabel=");
        builder.append(buildLabel);
        builder.append(", buildType=");
        builder.append(buildType);
        builder.append(", repositoryAddress=");
        builder.append(repositoryAddress);
        builder.append(", buildDescription=");
        builder.append(buildDescription);
        builder.append("]");
        return builder.toString();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the 31-multiplier scheme over exactly the seven string fields that equals compares,
        // so equal objects always produce equal hashes; jsonDriverVersion is left out of both.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buildEngineHostName == null) ? 0 : buildEngineHostName.hashCode());
        result = prime * result + ((buildEngineId == null) ? 0 : buildEngineId.hashCode());
        result = prime * result + ((buildLabel == null) ? 0 : buildLabel.hashCode());
        result = prime * result + ((buildType == null) ? 0 : buildType.hashCode());
        result = prime * result + ((repositoryAddress == null) ? 0 : repositoryAddress.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        result = prime * result + ((buildDescription == null) ? 0 : buildDescription.hashCode());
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
        // Exact class comparison means a subclass instance is never equal to a plain
        // BuildInformation, which keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        BuildInformation other = (BuildInformation)obj;
        // Each field is compared null-safely: two nulls match, and null against non-null fails.
        if (buildEngineHostName == null) {
            if (other.buildEngineHostName != null)
                return false;
        } else if (!buildEngineHostName.equals(other.buildEngineHostName))
            return false;
        if (buildEngineId == null) {
            if (other.buildEngineId != null)
                return false;
        } else if (!buildEngineId.equals(other.buildEngineId))
            return false;
        if (buildLabel == null) {
            if (other.buildLabel != null)
                return false;
        } else if (!buildLabel.equals(other.buildLabel))
            return false;
        if (buildType == null) {
            if (other.buildType != null)
                return false;
        } else if (!buildType.equals(other.buildType))
            return false;
        if (repositoryAddress == null) {
            if (other.repositoryAddress != null)
                return false;
        } else if (!repositoryAddress.equals(other.repositoryAddress))
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        if (buildDescription == null) {
            if (other.buildDescription != null)
                return false;
        } else if (!buildDescription.equals(other.buildDescription))
            return false;
        return true;
    }

}
