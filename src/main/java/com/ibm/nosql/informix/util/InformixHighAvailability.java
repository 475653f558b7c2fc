package com.ibm.nosql.informix.util;

import com.ibm.arcs.basic.strings.StringUtils;
import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.jdbc.SqlLogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Used to determine the high-availability type of the DB and to supply the primary,
// the secondaries and the cluster member details
public class InformixHighAvailability {

    // Constants --------------------------------------------------
    private static final Logger logger = LoggerFactory.getLogger(InformixHighAvailability.class);
    /**
     * Columns are read by position below: 1 ha_type, 2 ha_primary, 3 ha_secondary and 4 the
     * CURRENT timestamp. Reordering the select list breaks those reads.
     */
    private static final String HA_TYPE_SQL = "SELECT ha_type, ha_primary, ha_secondary, CURRENT from sysha_type";
    private static final String HA_TYPE_TABLE = "sysha_type";
    /**
     * Joins each cluster member to its sqlhosts entry by server name. The loop reads role,
     * hostname, name, nodetype, supports_updates, server_status and connection_status by column
     * name, so these names and the nodetype alias must stay.
     */
    private static final String CLUSTER_INFO_SQL = "select c.name, c.role, c.nodetype as nodetype, c.supports_updates, c.server_status, c.connection_status, s.hostname, s.netprot, s.svcname from syscluster c, syssqlhosts s where c.name = s.dbsvrnm";
    private static final String CLUSTER_INFO_TABLE = "syscluster";

    /** special Status used when the db is not an informix database... */
    public static final Status STANDALONE = new Status(InformixHighAvailability.Type.STANDALONE, new Date());

    /** the different high-availability types supported by informix... */
    public enum Type {
        /** although technically not a supported HA type, it is nominally used to treat an informix Standalone instance universally */
        STANDALONE(0),
        /** the cluster's primary */
        PRIMARY(1),
        /** HDR (High Data Replication) secondary */
        HDR(2),
        /** SDS (Shared Disk Server) secondary */
        SDS(3),
        /** RSS (Remote Standby Secondary) secondary */
        RSS(4);

        /** the value of the ha_type column in the sysha_type table */
        private final int id;

        private Type(int id) {
            this.id = id;
        }

        /**
         * return the value of the ha_type column in the sysha_type table which
         * corresponds to this type
         * @return the associated ha_type value
         */
        public int id() {
            return id;
        }

        /**
         * given a value of the ha_type column in the sysha_type table, return
         * the corresponding Type instance; if unknown, returns null
         * @param id the ha_type value to look-up by
         * @return the corresponding high-availability Type instance; null if unknown
         */
        public static Type lookupById(int id) {
            // Linear scan over the five constants. An id with no match falls through to null.
            for (Type type : values()) {
                if (type.id() == id) {
                    return type;
                }
            }
            return null;
        }
    }

    /** informix high-availability status... */
    public static class Status {

        /** Server Info: type of HA... */
        private final Type type;
        /** Server Info: The primary hostname as denoted by sysmaster; if not a replica set, this is the empty string. */
        private final String primary;
        /** Server Info: the list of secondary hostnames... */
        private final List<String> replicas = new Vector<String>();
        /** Server Info: the cluster details... */
        private final List<BSONObject> memberInfo = new Vector<BSONObject>();
        /** true if this instance is currently writeable... */
        private final boolean isWriteable;
        /** the last timestamp from sysmaster marking the high-availability status of this database... */
        private final Date date;


        /**
         * Standalone form has no primary, no replicas and no member info, and the writeable flag
         * is true.
         */
        Status(Type type, Date date) {
            this.type = type;
            this.date = date;
            this.primary = "";
            this.isWriteable = true;  // presume this standalone informix database is "writeable"
        }
        /**
         * The collections are copied, so later changes to the caller's lists do not reach this
         * Status.
         */
        Status(Type type, boolean isWritable, String primary, Collection<String> replicas, Collection<BSONObject> memberInfo, Date date) {
            this.type = type;
            this.date = date;
            this.isWriteable = isWritable;
            this.primary = primary;
            this.replicas.addAll(replicas);
            this.memberInfo.addAll(memberInfo);
        }

        public Date getDate() {
            return date;
        }

        public Type getType() {
            return type;
        }

        public String getPrimary() {
            return primary;
        }

        /**
         * The primary comes first, then the replicas in stored order. For example, primary "a"
         * with replicas [b, c] gives [a, b, c]. With a null or empty primary, only the replicas
         * are returned.
         */
        public String[] getHosts() {
            if ( (primary == null) || primary.isEmpty()) {
                return replicas.toArray(new String[0]);
            } else {
                String[] hosts = new String[replicas.size() + 1];

                hosts[0] = primary;
                for (int i = 1; i < hosts.length; i++) {
                    hosts[i] = replicas.get(i - 1);
                }

                return hosts;
            }
        }

        /**
         * Returns the internal list itself, so callers share it with this Status.
         */
        public List<BSONObject> getMemberInfo() {
            return memberInfo;
        }

        public boolean isWriteable() {
            // Only the secondary types consult the stored flag. Standalone and primary report true
            // regardless of it.
            switch(type) {
            case STANDALONE:
            	// a standalone instance is always writeable
                return true;

            case PRIMARY:
            	// the primary instance is always writable...
                return true;

            case HDR:
            case SDS:
            case RSS:
            	// the writeable status depends on the cluster's supports_updates flag
            	// for the server we are currently connected to (mapped to the isWriteable flag)...
                return isWriteable;

            default:
                return false;
            }
        }

        public boolean isHA() {
            switch(type) {
            case STANDALONE:
                return false;

            case PRIMARY:
            case HDR:
            case SDS:
            case RSS:
                return true;

            default:
                return false;
            }
        }
    }


    /** get the Status details of the HA setup of the given db, if applicable. */
    public static Status getStatus(DB db) throws NosqlException {
        // local variables for error handling and resource cleanup
        InformixDB  ifxDb          = null;
        InformixDB  sysmasterDb    = null;
        Connection  connection     = null;
        PreparedStatement hatype_pstmt = null;
        ResultSet         hatype_rs    = null;
        PreparedStatement cluster_pstmt = null;
        ResultSet         cluster_rs    = null;

        // this logic only works for informix instances, so if not an informix, then return "standalone"...
        if (!(db instanceof InformixDB)) {
            // Non-Informix databases get the shared constant. Its date is when this class was
            // loaded, not the time of this call.
            return STANDALONE;
        }

        // local variables for return values
        boolean                useCache  = db.getSessionOptions().isQueryPreparedStatementCacheEnabled();
        boolean                isWriteable = false;
        InformixHighAvailability.Type         type;
        List<String>           secondaries;
        List<BSONObject>       memberInfo;
        Date                   date;


        // Every return and throw below passes through finally, which closes the result sets and
        // hands the connection back.
        try {
            // get the informix instance of this database and the sysmaster catalog the cluster queries are run on...
            // and get a connection...
            ifxDb       = InformixDB.ensureInformixDB(db);
            sysmasterDb = ifxDb.getSisterDB("sysmaster");
            connection  = sysmasterDb.getConnection();

            // first query the high-availability type from sysha_type...
            hatype_pstmt = InformixCollectionUtils.getPreparedStatement(
                connection, HA_TYPE_TABLE, HA_TYPE_SQL, useCache, false, 2
            );

            SqlLogUtils.logSql(HA_TYPE_SQL, logger);
            hatype_rs = hatype_pstmt.executeQuery();

            if (!hatype_rs.next()) {
                // the result set was empty, so the HA information is unavailable
                String traceMsg = "Unable to fetch the Informix high-availability information (empty result set)";
                // This is thrown inside the try, so the catch below rewraps it. Callers see the
                // "(exception)" message with this one as the cause.
                throw new NosqlException(traceMsg);
            }

            type = InformixHighAvailability.Type.lookupById(hatype_rs.getInt(1));
            date = hatype_rs.getDate(4);
            if (type.equals(InformixHighAvailability.Type.STANDALONE)) {
                // A standalone server needs no cluster query. The returned Status has no hosts and
                // no member info.
                return new Status(type, date);
            }

            // the server name used to find the self row in the cluster query:
            // ha_primary (second column) on the primary, ha_secondary (third column) otherwise...
            String comparePrimary;
            if (type.equals(InformixHighAvailability.Type.PRIMARY)) {
                comparePrimary = hatype_rs.getString(2);
                isWriteable = true; // this is the primary and it always can write
            } else {
                comparePrimary = hatype_rs.getString(3);
            }

            // get the cluster details to get all of the relevant info to fill out the Status structure...
            cluster_pstmt = InformixCollectionUtils.getPreparedStatement(
                connection, CLUSTER_INFO_TABLE, CLUSTER_INFO_SQL, useCache, false, 2
            );

            SqlLogUtils.logSql(CLUSTER_INFO_SQL, logger);
            cluster_rs = cluster_pstmt.executeQuery();

            // examine and populate the primary and secondaries
            // and the individual HA member info details...
            String returnPrimary = "";
            secondaries          = new Vector<String>();
            memberInfo           = new Vector<BSONObject>();
            int count            = 0;
            // Row order fixes each _id (0, 1, 2, ...) and the order of hosts returned by getHosts.
            while (cluster_rs.next()) {
                String clusterRole = StringUtils.removeLeadingTrailingSpaces(cluster_rs.getString("role"));
                String hostName    = StringUtils.removeLeadingTrailingSpaces(cluster_rs.getString("hostname"));
                BasicBSONObject    memberInfoDoc;

                memberInfoDoc = new BasicBSONObject("_id", Integer.valueOf(count++)).append("name", hostName + ":27017");
                // Only the row with role "P" becomes the primary. Its health comes from
                // server_status and its state is 1. Every other row is a secondary with state 2,
                // and its health comes from connection_status.
                if (clusterRole.equals("P")) {
                    returnPrimary = hostName;
                    memberInfoDoc
                        .append("health", cluster_rs.getString("server_status").trim().equals("Active") ?
                                                        1 : 0)
                        .append("state",  1);
                } else {
                    // syncingTo uses whatever primary has been seen so far. Secondary rows read
                    // before the "P" row get an empty host in front of the suffix.
                    secondaries.add(hostName);
                    memberInfoDoc
                        .append("health", cluster_rs.getString("connection_status").trim().equals("Connected") ?
                                                        1 : 0)
                        .append("state",  2)
                        .append("syncingTo", returnPrimary + ":27017");
                }

                // now add in the informix-specific member info...
                // the name is the informix server name, and the nodetype is what type of server it is...
                memberInfoDoc
                    .append("informixServerName",   cluster_rs.getString("name").trim())
                    .append("informixNodeType",     cluster_rs.getString("nodetype").trim())
                    .append("isUpdatable",          cluster_rs.getString("supports_updates").equals("Y"));

                // if this is the server we are connected to, take its writeable status and add the self row marker...
                if (comparePrimary.equals(cluster_rs.getString("name"))) {
                    // Only the row for the connected server sets the flag. On the primary, this
                    // replaces the earlier true with that row's supports_updates value. If no row
                    // matches, the flag keeps the value it had before the loop.
                    isWriteable = cluster_rs.getString("supports_updates").equals("Y");
                    memberInfoDoc.append("self", true);
                }

                memberInfo.add(memberInfoDoc);
            }

            return new Status(type, isWriteable, returnPrimary, secondaries, memberInfo, date);

        } catch (Exception e) {
        	// sysmasterDb is null when the failure happened before it was obtained, and then no
        	// database-specific handling runs.
        	if (sysmasterDb != null) {
                sysmasterDb.processDatabaseException(e, connection);
            }

            String traceMsg = "Unable to fetch the Informix high-availability information (exception)";
            logger.debug(traceMsg, e);

            throw new NosqlException(traceMsg, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(cluster_rs);
            JdbcObjectClosers.closeWithoutException(hatype_rs);
            // Prepared statements are closed only when the statement cache is off. With it on,
            // they are left open.
            if (!useCache) {
                JdbcObjectClosers.closeWithoutException(cluster_pstmt);
                JdbcObjectClosers.closeWithoutException(hatype_pstmt);
            }

            // The connection is handed back and the session unset only if sysmasterDb was
            // obtained.
            if (sysmasterDb != null) {
            	// always put the connection back into the pool no matter what happened above...
            	sysmasterDb.returnConnection(connection);
            	sysmasterDb.unsetSession();
            }
        }
    }
}
