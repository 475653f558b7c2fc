package com.ibm.nosql;

import com.ibm.arcs.host.Host;
import com.ibm.arcs.host.HostCatalog;
import com.ibm.arcs.host.HostName;
import com.ibm.arcs.host.ISA;
import com.ibm.arcs.host.KernelType;
import com.ibm.arcs.host.KernelVersion;
import com.ibm.arcs.host.LocalHostInfo;
import com.ibm.arcs.host.PlatformBits;
import com.ibm.arcs.host.Processor;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.util.PropertiesUtils;
import com.informix.json.JSONSerializers;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Properties;

/**
 * A <code>SystemInformation</code> object contains information about the memory and
 * CPU utilization.
 * 
 */
public class SystemInformation {

    /**
     * Current time field name
     */
    public static final String FIELD_CURRENT_TIME       = "currentTime";

    /**
     * Host name field name
     */
    public static final String FIELD_HOSTNAME           = "hostname";

    /**
     * CPU Addressing Size
     */
    public static final String FIELD_CPU_ADDR_SIZE      = "cpuAddrSize";

    /**
     * CPU Processor Architecture
     */
    public static final String FIELD_CPU_ARCH           = "cpuArch";

    /**
     * Number of CPU cores
     */
    public static final String FIELD_NUM_CORES          = "numCores";

    /**
     * Memory Size
     */
    public static final String FIELD_MEM_SIZE_MB        = "memSizeMB";

    /**
     * Total Memory
     */
    public static final String FIELD_TOTAL_MEMORY       = "totalMemory";

    /**
     * Free Memory for the JVM
     */
    public static final String FIELD_FREE_MEMORY        = "freeMemory";

    /**
     * IfxDriver Version
     */
    public static final String FIELD_JDBC_DRIVER_VERSION = "jdbcDriverVersion";

    /**
     * Default Version of the driver if a version cannot be determined
     */
    private static final String DEFAULT_JDBC_VERSION     = "";

    /**
     * Local Host object
     */
    private final Host          localHost                = HostCatalog.getLocalHost();

    /**
     * Runtime object for the current JVM
     */
    private final Runtime       runtime;

    /**
     * JDBC Driver version
     */
    private final String        jdbcDriverVersion        = getIfxDriverVersion();

    /**
     * Properties containing information about the local machine
     */
    private final Properties    localHostInfo;


    /**
     * Default constructor
     */
    public SystemInformation() {
        // The localHost and jdbcDriverVersion field initializers run before this body, so the JDBC
        // lookup happens once for each instance, at construction.
        this.runtime = Runtime.getRuntime();
        this.localHostInfo = LocalHostInfo.getOperatingSystemInfo();
    }

    /**
     * Returns the current time
     * 
     * @return current time as a string
     */
    public String getCurrentTime() {
        // Returns the current time as a string from the strict JSON serializer.
        // createHostInfoDocument stores a Date object instead.
        StringBuilder sb = new StringBuilder();
        JSONSerializers.getStrict().serialize(new Date(), sb);
        return sb.toString();
    }

    /**
     * Returns the host name of the computer hosting the JVM.
     * 
     * @return - host name of the computer hosting the JVM
     */
    public String getHostName() {
        // Uses only the first host name the host reports.
        return ((HostName) this.localHost.getHostNames().get(0)).getName();
    }

    /**
     * Returns the CPU Addressing size in bits.  (This is not the same as the chipset
     * architecture).
     * 
     * @return CPU Addressing size in bits.
     */
    public PlatformBits getCpuAddrSize() {
        return this.localHost.getOperatingEnvironment().getKernel().getKernelBits();
    }

    /**
     * Returns the CPU architecture
     * 
     * @return CPU architecture
     */
    public ISA getCpuArch() {
        // Read from the first processor's ISA. createHostInfoDocument reads the "arch" property
        // instead, so the two can report different text.
        return ((Processor) this.localHost.getOperatingEnvironment().getProcessors().get(0)).getISA();
    }

    /**
     * Returns the number of cores on the CPU
     * 
     * @return Number of cores on the CPU
     */
    public int getNumCores() {
        return this.runtime.availableProcessors();
    }

    /**
     * Returns the maximum amount of memory that the JVM will attempt to use.
     * 
     * @return Maximum amount of memory that the JVM will attempt to use.
     */
    public int getMemSizeMb() {
        // Shifting by 20 divides by 1048576, giving whole MiB rounded down; for example,
        // 3221225472 bytes give 3072.
        return (int)(this.runtime.maxMemory() >> 20);
    }

    /**
     * Returns the total amount of memory currently available for current and future objects.
     * 
     * @return Total amount of memory currently available for current and future objects.
     */
    public int getTotalMemory() {
        return (int)(this.runtime.totalMemory() >> 20);
    }

    /**
     * Returns the amount of free memory for the JVM
     * 
     * @return Amount of free memory for the JVM.
     */
    public int getFreeMemory() {
        // Same MiB units as above. The value is a snapshot at call time and changes between calls
        // as the heap grows and is collected.
        return (int)(this.runtime.freeMemory() >> 20);
    }

    /**
     * Returns the OS type of the JVM
     * 
     * @return OS type of the JVM
     */
    public KernelType getOsType() {
        return this.localHost.getOperatingEnvironment().getKernel().getKernelType();
    }

    /**
     * Returns the OS name of the JVM
     * 
     * @return OS name of the JVM
     */
    public String getOsName() {
        // Reads the "name" entry of the operating system properties gathered once at construction.
        return localHostInfo.get("name").toString();
    }

    /**
     * Returns the OS version of the JVM
     * 
     * @return OS version of the JVM
     */
    public KernelVersion getOsVersion() {
        return this.localHost.getOperatingEnvironment().getKernel().getKernelVersion();
    }

    public String getJdbcDriverVersion() {
        return this.jdbcDriverVersion;
    }

    /**
     * Returns a DBObject containing host information
     * 
     * @return DBObject containing system information
     */
    public static DBObject createHostInfoDocument() {
        // This method is static and independent of any instance. It gathers host, OS and memory
        // data afresh on every call.
        DBObject doc = new BasicDBObject();

        // Get the host
        Host localHost = HostCatalog.getLocalHost();
        Properties localHostInfo = LocalHostInfo.getOperatingSystemInfo();


        // system values
        DBObject system = new BasicDBObject();
        system.put(FIELD_CURRENT_TIME, new Date());
        system.put(FIELD_HOSTNAME, ((HostName) localHost.getHostNames().get(0)).getName());
        system.put(FIELD_CPU_ADDR_SIZE, localHost.getOperatingEnvironment().getKernel().getKernelBits().toString());
        // When no OS properties are available, falls back to the JVM's os.arch system property.
        if (localHostInfo != null) {
            system.put(FIELD_CPU_ARCH, localHostInfo.get("arch"));
        } else {
            system.put(FIELD_CPU_ARCH, System.getProperty("os.arch"));
        }

        Runtime runtime = Runtime.getRuntime();
        system.put(FIELD_NUM_CORES, runtime.availableProcessors());
        system.put(FIELD_MEM_SIZE_MB, (int)(runtime.maxMemory() >> 20));
        system.put(FIELD_TOTAL_MEMORY, (int)(runtime.totalMemory() >> 20));
        system.put(FIELD_FREE_MEMORY, (int)(runtime.freeMemory() >> 20));
        doc.put("system", system);

        // os values
        DBObject os = new BasicDBObject();
        // "type" holds the enum's toString, while "name" holds its display name.
        os.put("type", localHost.getOperatingEnvironment().getKernel().getKernelType().toString());
        os.put("name", localHost.getOperatingEnvironment().getKernel().getKernelType().getDisplayName());
        os.put("version", localHost.getOperatingEnvironment().getKernel().getKernelVersion().toString());
        doc.put("os", os);

        // The full OS properties set is copied under "extra", next to the selected values above.
        DBObject extra = PropertiesUtils.convertToDBObject(localHostInfo, true);
        doc.put("extra", extra);

        return doc;
    }

    /**
     * get the IfxDriver version.
     * using reflec, because driver might not be included in the classpath
     *
     * @return IfxDriver version or "" if the driver not found in the classpath
     */
    public static final String getIfxDriverVersion() {
        String result = DEFAULT_JDBC_VERSION;
        try {
            // The class is loaded by name through reflection, so this class has no compile-time
            // dependency on the driver.
            Class clazz = Class.forName("com.informix.jdbc.IfxDriver");
            // getDeclaredMethod finds only methods declared on that class itself, not inherited
            // ones.
            Method method = clazz.getDeclaredMethod("getJDBCVersion");
            // Invoking with a null target works only for a static method.
            Object resultObject = method.invoke(null);
            // A null or non-String result keeps the empty default.
            if (null != resultObject) {
                if (resultObject instanceof String) {
                    result = (String)resultObject;
                }
            }
        } catch (Exception e) {
            // couldn't find the JDBC IfxDriver
            // probably the driver not in the class path. Nothing to do.
        }
        // Any failure, such as a missing class or method, an access error or an exception thrown
        // by the call, leaves the empty default.
        return result;
    }

    /**
     * Main method
     * @param args - unused
     */
    public static void main(String[] args) {
        SystemInformation systemInfo = new SystemInformation();
        System.out.println("JDBC Driver Version = " + systemInfo.getJdbcDriverVersion());
    }

}
