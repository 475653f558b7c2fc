/*
 * Keeps server status counters as groups of atomic longs and turns them into status documents. A
 * stopwatch started in the constructor supplies uptime. Five nested counter groups (assertions,
 * connections, cursors, network, operations) each offer add, subtract, copy and reset over all of
 * their fields. The outer add, subtract, copy and reset pass the call to all five groups in turn,
 * so two status objects can be summed, differenced or copied field by field. buildStatusDocument
 * combines host, build and uptime data with one sub-document per group getter plus a constant
 * flushing block, and each getter reads the counters at the moment it is called.
 */
package com.ibm.nosql.server;

import com.ibm.arcs.basic.time.StopWatch;
import com.ibm.arcs.host.Host;
import com.ibm.arcs.host.HostName;
import com.ibm.nosql.BuildInformation;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The only constructor is protected, so instances come from subclasses or this package. Every
 * counter holder is public and final, so callers change the AtomicLong values directly and never
 * replace the holders themselves.
 */
public class AbstractStatus {
	
	/**
	 * None of add, subtract, copy or reset touches this stopwatch, so it keeps measuring time
	 * since construction even after the counters are cleared or overwritten.
	 */
	public final StopWatch uptime = new StopWatch();
    
    public final Asserts asserts = new Asserts();
    
    public final Connections connections = new Connections();
    
    public final Cursors cursors = new Cursors();
    
    public final Network network = new Network();
    
    public final Operations operations = new Operations();
    
    /**
     * Each field is atomic on its own, but the multi-field methods read and write the fields one
     * at a time. A concurrent update can therefore land between two fields, and the group as a
     * whole is never one consistent snapshot.
     */
    public static final class Asserts {
        public final AtomicLong msg = new AtomicLong();
        
        public final AtomicLong regular = new AtomicLong();
        
        public final AtomicLong rollovers = new AtomicLong();
        
        public final AtomicLong user = new AtomicLong();

        public final AtomicLong warning = new AtomicLong();
        
        /**
         * Adds each addend counter into the matching counter here. Each field is read before it is
         * added, so passing this object as its own addend doubles every value; for example, msg 3
         * becomes 6.
         */
        public void add(Asserts addend) {
            this.msg.addAndGet(addend.msg.get());
            this.regular.addAndGet(addend.regular.get());
            this.rollovers.addAndGet(addend.rollovers.get());
            this.user.addAndGet(addend.user.get());
            this.warning.addAndGet(addend.warning.get());
        }
        
        /**
         * Works by adding the negated value; for example, regular 10 minus 4 gives 6. Nothing
         * clamps the result, so a counter goes negative when the subtrahend holds more than this
         * object.
         */
        public void subtract(Asserts subtrahend) {
            this.msg.addAndGet(-subtrahend.msg.get());
            this.regular.addAndGet(-subtrahend.regular.get());
            this.rollovers.addAndGet(-subtrahend.rollovers.get());
            this.user.addAndGet(-subtrahend.user.get());
            this.warning.addAndGet(-subtrahend.warning.get());
        }
        
        /**
         * Overwrites the target's values in place and keeps the target's own AtomicLong instances.
         * Any reference already held to a target field stays valid and now shows the source value.
         */
        public static void copy(Asserts source, Asserts target) {
            target.msg.set(source.msg.get());
            target.regular.set(source.regular.get());
            target.rollovers.set(source.rollovers.get());
            target.user.set(source.user.get());
            target.warning.set(source.warning.get());
        }
        
        public void reset() {
            this.msg.set(0);
            this.regular.set(0);
            this.rollovers.set(0);
            this.user.set(0);
            this.warning.set(0);
        }
    }
    
    /**
     * Follows the same add, subtract, reset and copy pattern as Asserts, applied to its three
     * counters.
     */
    public static final class Connections {
        public final AtomicLong available = new AtomicLong();
        
        public final AtomicLong current = new AtomicLong();
        
        public final AtomicLong totalCreated = new AtomicLong();
        
        public void add(Connections addend) {
            this.available.addAndGet(addend.available.get());
            this.current.addAndGet(addend.current.get());
            this.totalCreated.addAndGet(addend.totalCreated.get());
        }
        
        public void subtract(Connections subtrahend) {
            this.available.addAndGet(-subtrahend.available.get());
            this.current.addAndGet(-subtrahend.current.get());
            this.totalCreated.addAndGet(-subtrahend.totalCreated.get());
        }
        
        public void reset() {
            this.available.set(0);
            this.current.set(0);
            this.totalCreated.set(0);
        }
        
        public static void copy(Connections source, Connections target) {
            target.available.set(source.available.get());
            target.current.set(source.current.get());
            target.totalCreated.set(source.totalCreated.get());
        }
    }
    
    /**
     * Follows the same per-field pattern as the other groups, applied to its three cursor
     * counters.
     */
    public static final class Cursors {
        public final AtomicLong clientCursors_size = new AtomicLong();
        
        public final AtomicLong timedOut = new AtomicLong();
        
        public final AtomicLong totalOpen = new AtomicLong();
        
        public void add(Cursors addend) {
            this.clientCursors_size.addAndGet(addend.clientCursors_size.get());
            this.timedOut.addAndGet(addend.timedOut.get());
            this.totalOpen.addAndGet(addend.totalOpen.get());
        }
        
        public void subtract(Cursors subtrahend) {
            this.clientCursors_size.addAndGet(-subtrahend.clientCursors_size.get());
            this.timedOut.addAndGet(-subtrahend.timedOut.get());
            this.totalOpen.addAndGet(-subtrahend.totalOpen.get());
        }
        
        public void reset() {
            this.clientCursors_size.set(0);
            this.timedOut.set(0);
            this.totalOpen.set(0);
        }
        
        public static void copy(Cursors source, Cursors target) {
            target.clientCursors_size.set(source.clientCursors_size.get());
            target.timedOut.set(source.timedOut.get());
            target.totalOpen.set(source.totalOpen.get());
        }
    }
    
    /**
     * Follows the same per-field pattern, applied to the byte and request counters.
     */
    public static final class Network {
        public final AtomicLong bytesIn = new AtomicLong();
        
        public final AtomicLong bytesOut = new AtomicLong();
        
        public final AtomicLong numRequests = new AtomicLong();
        
        public void add(Network addend) {
            this.bytesIn.addAndGet(addend.bytesIn.get());
            this.bytesOut.addAndGet(addend.bytesOut.get());
            this.numRequests.addAndGet(addend.numRequests.get());
        }
        
        public void subtract(Network subtrahend) {
            this.bytesIn.addAndGet(-subtrahend.bytesIn.get());
            this.bytesOut.addAndGet(-subtrahend.bytesOut.get());
            this.numRequests.addAndGet(-subtrahend.numRequests.get());
        }
        
        public void reset() {
            this.bytesIn.set(0);
            this.bytesOut.set(0);
            this.numRequests.set(0);
        }
        
        public static void copy(Network source, Network target) {
            target.bytesIn.set(source.bytesIn.get());
            target.bytesOut.set(source.bytesOut.get());
            target.numRequests.set(source.numRequests.get());
        }
    }
    
    /**
     * Largest group, with seven counters, but each method still handles one field at a time in the
     * same fixed order.
     */
    public static final class Operations {
        public final AtomicLong command = new AtomicLong();
        
        public final AtomicLong delete = new AtomicLong();
        
        public final AtomicLong getmore = new AtomicLong();
        
        public final AtomicLong insert = new AtomicLong();
        
        public final AtomicLong killcursors = new AtomicLong();
        
        public final AtomicLong query = new AtomicLong();
        
        public final AtomicLong update = new AtomicLong();
        
        /**
         * The parameter is named other here rather than addend, but the arithmetic is the same
         * per-field addition used by the other groups.
         */
        public void add(Operations other) {
            this.command.addAndGet(other.command.get());
            this.delete.addAndGet(other.delete.get());
            this.getmore.addAndGet(other.getmore.get());
            this.insert.addAndGet(other.insert.get());
            this.killcursors.addAndGet(other.killcursors.get());
            this.query.addAndGet(other.query.get());
            this.update.addAndGet(other.update.get());
        }
        
        public void subtract(Operations subtrahend) {
            this.command.addAndGet(-subtrahend.command.get());
            this.delete.addAndGet(-subtrahend.delete.get());
            this.getmore.addAndGet(-subtrahend.getmore.get());
            this.insert.addAndGet(-subtrahend.insert.get());
            this.killcursors.addAndGet(-subtrahend.killcursors.get());
            this.query.addAndGet(-subtrahend.query.get());
            this.update.addAndGet(-subtrahend.update.get());
        }
        
        public void reset() {
            this.command.set(0);
            this.delete.set(0);
            this.getmore.set(0);
            this.insert.set(0);
            this.killcursors.set(0);
            this.query.set(0);
            this.update.set(0);
        }
        
        public static void copy(Operations source, Operations target) {
            target.command.set(source.command.get());
            target.delete.set(source.delete.get());
            target.getmore.set(source.getmore.get());
            target.insert.set(source.insert.get());
            target.killcursors.set(source.killcursors.get());
            target.query.set(source.query.get());
            target.update.set(source.update.get());
        }
    }
    
    /**
     * Starting the stopwatch here makes uptime count from the moment the object is created, and
     * every subclass passes through this constructor.
     */
    protected AbstractStatus() {
        this.uptime.start();
    }
    
    /**
     * Calls each group's add in a fixed order. The fields of other are read one by one, so changes
     * made to other during the call may be only partly reflected.
     */
    protected void add(AbstractStatus other) {
        this.asserts.add(other.asserts);
        this.connections.add(other.connections);
        this.cursors.add(other.cursors);
        this.network.add(other.network);
        this.operations.add(other.operations);
    }
    
    /**
     * Changes the minuend in place and returns nothing. For example, a minuend query of 50 and a
     * subtrahend query of 20 leave the minuend query at 30, and the subtrahend is unchanged.
     */
    protected static void subtract(AbstractStatus minuend,
            AbstractStatus subtrahend) {
        minuend.asserts.subtract(subtrahend.asserts);
        minuend.connections.subtract(subtrahend.connections);
        minuend.cursors.subtract(subtrahend.cursors);
        minuend.network.subtract(subtrahend.network);
        minuend.operations.subtract(subtrahend.operations);
    }
    
    /**
     * Instance form of the static subtract, with this object as the minuend.
     */
    protected void subtract(AbstractStatus subtrahend) {
        AbstractStatus.subtract(this, subtrahend);
    }
    
    /**
     * Uptime is not copied, so the target keeps its own stopwatch and still reports time since its
     * own creation.
     */
    protected static void copy(AbstractStatus source, AbstractStatus target) {
        
        Asserts.copy(source.asserts, target.asserts);
        Connections.copy(source.connections, target.connections);
        Cursors.copy(source.cursors, target.cursors);
        Network.copy(source.network, target.network);
        Operations.copy(source.operations, target.operations);
    }
    
    /**
     * Sets every counter in the five groups to zero but leaves uptime running.
     */
    public void reset() {
        this.asserts.reset();
        this.connections.reset();
        this.cursors.reset();
        this.network.reset();
        this.operations.reset();
    }
    
    /**
     * Builds a new document from the given status at the moment of the call. Counters are read as
     * they are then, and localTime is a fresh Date.
     */
    protected static DBObject buildStatusDocument(Host host,
            BuildInformation buildInfo, AbstractStatus status) {
        
        final DBObject doc = new BasicDBObject();
        // Reports the first entry of the host's name list, cast to HostName, as the host.
        doc.put("host", ((HostName) host.getHostNames().get(0)).getName());
        doc.put("version", buildInfo.getVersion());
        doc.put("process", "mongod");
        // The process and pid fields are fixed literals and are not taken from the running
        // process.
        doc.put("pid", 1);
        // The elapsed time is read once and reused for all three uptime fields so that they agree.
        // For example, 125499 gives uptime 125, uptimeMillis 125499 and uptimeEstimate 125,
        // because the division truncates before the cast to int.
        long uptimeMillis = status.uptime.getCurrentElapsed();
        // uptime                      : number of whole seconds that the server 
        //                             : has been up at the time the status 
        //                             : command ran.
        doc.put("uptime", (int)(uptimeMillis / 1000));
        // uptimeMillis               : same as uptime above, but to millisecond 
        //                            : precision
        doc.put("uptimeMillis", uptimeMillis);
        // uptimeEstimate             : the estimated uptime for the server, 
        //                            : in seconds.
        doc.put("uptimeEstimate", (int)(uptimeMillis / 1000));
        
        doc.put("localTime", new Date());
        
        doc.put("asserts", status.getAssertStatus());
        
        // Unlike the other sections, this one reads no counters from status.
        doc.put("backgroundFlushing", status.getBackgroundFlushingStatus());

        doc.put("connections", status.getConnectionStatus());
        
        doc.put("cursors", status.getCursorStatus());
        
        doc.put("network", status.getNetworkStatus());
        
        doc.put("opcounters", status.getOpcounterStatus());
        
        return doc;
    }
    
    /**
     * Each getter builds a new document on every call and reads each counter with a single get.
     * Under concurrent updates, two fields in the same document may therefore come from different
     * moments.
     */
    public DBObject getAssertStatus() {
        final DBObject assertStatus = new BasicDBObject();
        assertStatus.put("regular", this.asserts.regular.get());
        assertStatus.put("warning", this.asserts.warning.get());
        assertStatus.put("msg", this.asserts.msg.get());
        assertStatus.put("user", this.asserts.user.get());
        assertStatus.put("rollovers", this.asserts.rollovers.get());
        return assertStatus;
    }
    
    /**
     * All five values are constant: four zeros, and last_finished set to Date(0), the epoch. They
     * do not change with server activity.
     */
    public DBObject getBackgroundFlushingStatus() {
        final DBObject backgroundFlushingStatus = new BasicDBObject();
        backgroundFlushingStatus.put("flushes", 0);
        backgroundFlushingStatus.put("total_ms", 0);
        backgroundFlushingStatus.put("average_ms", 0);
        backgroundFlushingStatus.put("last_ms", 0);
        backgroundFlushingStatus.put("last_finished", new Date(0));
        return backgroundFlushingStatus;
    }
    
    /**
     * Values are the current counter readings, boxed as longs. Key names match the Connections
     * field names.
     */
    public DBObject getConnectionStatus() {
        final DBObject connectionStatus = new BasicDBObject();
        connectionStatus.put("current", this.connections.current.get());
        connectionStatus.put("available", this.connections.available.get());
        connectionStatus.put("totalCreated", this.connections.totalCreated.get());
        return connectionStatus;
    }
    
    /**
     * Key names match the Cursors field names, including the underscore in clientCursors_size.
     */
    public DBObject getCursorStatus() {
        final DBObject cursorStatus = new BasicDBObject();
        cursorStatus.put("totalOpen", this.cursors.totalOpen.get());
        cursorStatus.put("clientCursors_size", this.cursors.clientCursors_size.get());
        cursorStatus.put("timedOut", this.cursors.timedOut.get());
        return cursorStatus;
    }
    
    public DBObject getNetworkStatus() {
        final DBObject networkStatus = new BasicDBObject();
        networkStatus.put("bytesIn", this.network.bytesIn.get());
        networkStatus.put("bytesOut", this.network.bytesOut.get());
        networkStatus.put("numRequests", this.network.numRequests.get());
        return networkStatus;
    }

    /**
     * Reports all seven operation counters, with key names identical to the Operations field
     * names.
     */
    public DBObject getOpcounterStatus() {
        final DBObject opcounterStatus = new BasicDBObject();
        opcounterStatus.put("command", this.operations.command.get());
        opcounterStatus.put("delete", this.operations.delete.get());
        opcounterStatus.put("getmore", this.operations.getmore.get());
        opcounterStatus.put("insert", this.operations.insert.get());
        opcounterStatus.put("killcursors", this.operations.killcursors.get());
        opcounterStatus.put("query", this.operations.query.get());
        opcounterStatus.put("update", this.operations.update.get());
        return opcounterStatus;
    }
}
