/*
 * Holds shared string constants naming the keys that diagnostic replies use. As interface fields
 * they are implicitly public, static and final, so any class can refer to them directly or by
 * implementing the interface.
 */
package com.ibm.nosql.informix.command.diagnostic;

/**
 * This interface contains field names used by the diagnostic commands
 */
public interface DiagnosticFields {
    /**
     * Keys for size and count figures, such as avgObjSize, dataSize, storageSize and
     * totalIndexSize. Each constant name is an upper-cased form of its key string, while the key
     * itself keeps its camel case.
     */
    public static final String AVGOBJSIZE = "avgObjSize";
    public static final String COUNT = "count";
    public static final String DATASIZE = "dataSize";
    public static final String FILESIZE = "fileSize";
    public static final String INDEXES = "indexes";
    public static final String INDEXSIZE = "indexSize";
    public static final String NINDEXES = "nindexes";
    public static final String NUMEXTENTS = "numExtents";
    public static final String NSSIZEMB = "nsSizeMB";
    public static final String OBJECTS = "objects";
    public static final String SIZE = "size";
    public static final String STORAGESIZE = "storageSize";
    public static final String TOTALINDEXSIZE = "totalIndexSize";
    
    /**
     * Keys for host, version and build details. The BUILD_ prefix appears only on the constant
     * name: BUILD_GITVERSION stands for the key "gitVersion" and BUILD_BITS for "bits".
     */
    public static final String HOST = "host";
    public static final String VERSION = "version";
    public static final String LISTENER_VERSION = "listenerVersion";
    public static final String BUILD_TYPE = "buildType";
    public static final String BUILD_LABEL = "buildLabel";
    public static final String BUILD_ENGINE_HOST_NAME = "buildEngineHostName";
    public static final String BUILD_ENGINE_ID = "buildEngineId";
    public static final String REPOSITORY_ADDRESS = "repositoryAddress";
    public static final String BUILD_GITVERSION = "gitVersion";
    public static final String BUILD_SYSINFO = "sysInfo";
    public static final String BUILD_LOADERFLAGS = "loaderFlags";
    public static final String BUILD_COMPILERFLAGS = "compilerFlags";
    public static final String BUILD_ALLOCATOR = "allocator";
    public static final String BUILD_VERSION_ARRAY = "versionArray";
    public static final String BUILD_JAVASCRIPT_ENGINE = "javascriptEngine";
    public static final String BUILD_BITS = "bits";
    public static final String BUILD_DEBUG = "debug";
    public static final String BUILD_MAX_BSON_OBJECT_SIZE = "maxBsonObjectSize";
    public static final String BUILD_DESCRIPTION = "buildDescription";
    
}
