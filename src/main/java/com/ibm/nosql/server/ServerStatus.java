package com.ibm.nosql.server;

import com.ibm.arcs.host.Host;
import com.ibm.arcs.host.HostCatalog;
import com.ibm.nosql.BuildInformation;
import com.ibm.nosql.client.DBObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * A status snapshot of the server. Use the {@link ServerStatusProvider} method {@link ServerStatusProvider#updateServerStatus(ServerStatus)} to update the status.
 *
 */
public final class ServerStatus extends AbstractStatus {

    /**
     * These providers are capable of updating the status when requested.
     */
    private final List<ServerStatusProvider> serverStatusProviders = new ArrayList<ServerStatusProvider>();

    /**
     * Adds a status provider. Call {@link #removeServerStatusProvider(ServerStatusProvider)}
     * to stop the updates.
     */
    public synchronized void addServerStatusProvider(ServerStatusProvider ssp) {
        serverStatusProviders.add(ssp);
    }

    /**
     * Stops the associated provider from updating this object. The status will be updated one last time before it stops updating.
     */
    public synchronized void removeServerStatusProvider(ServerStatusProvider ssp) {
        // The provider gets a final update even if it was never added. In that case the remove
        // leaves the list as it was.
        ssp.updateServerStatus(this);
        serverStatusProviders.remove(ssp);
    }

    /**
     * Stops all the providers from updating this object. Each provider will have an opportunity to provide an update one last time before being removed.
     */
    public synchronized void clearServerStatusProviders() {
        // The final round from every provider has to run before the clear, or their last values
        // are lost.
        updateServerStatus();
        serverStatusProviders.clear();
    }

    /**
     * Returns an unmodifiable list.
     */
    public synchronized List<ServerStatusProvider> getServerStatusProviders() {
        return Collections.unmodifiableList(serverStatusProviders);
    }

    /**
     * Causes all of the providers to update this object.
     */
    public synchronized void updateServerStatus() {
        // Providers run while this object's lock is held. A provider that adds or removes
        // providers from inside updateServerStatus on this thread changes the list mid-loop and
        // gets ConcurrentModificationException.
        for (ServerStatusProvider ssp : serverStatusProviders)
            ssp.updateServerStatus(this);
    }

    /**
     * Creates a BSON representation of the server status.
     */
    public DBObject createStatusDocument() {
        return createStatusDocument(this);
    }

    /**
     * Creates a BSON representation of the given ServerStatus, using the local host and build information.
     */
    public static DBObject createStatusDocument(ServerStatus serverStatus) {
        // This does not ask the providers to update first, so the document holds whatever values
        // were last pushed. Each call looks up the local host and builds new build information.
        Host localHost = HostCatalog.getLocalHost();
        BuildInformation buildInfo = new BuildInformation();
        return buildStatusDocument(localHost, buildInfo, serverStatus);
    }

    /**
     * Creates a clone of this object, independent of all of the status providers.
     */
    public ServerStatus createCopy() {
        // The new instance starts with an empty provider list; only the status values are copied.
        ServerStatus copy = new ServerStatus();
        copyTo(copy);
        return copy;
    }

    public void copyFrom(ServerStatus source) {
        AbstractStatus.copy(source, this);
    }

    public void copyTo(ServerStatus target) {
        AbstractStatus.copy(this, target);
    }

    public void add(ServerStatus addend) {
        super.add(addend);
    }

    public void add(SessionStatus addend) {
        super.add(addend);
    }

    public ServerStatus subtract(ServerStatus subtrahend) {
        ServerStatus copy = createCopy();
        AbstractStatus.subtract(copy, subtrahend);
        return copy;
    }

    @Override
    public String toString() {
        return createStatusDocument().toString();
    }

}
