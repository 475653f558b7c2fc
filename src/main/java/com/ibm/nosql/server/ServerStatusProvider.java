package com.ibm.nosql.server;

/**
 * To support the use of {@code serverStatus}, state providers are required in order to update the status.
 * The provider will be able to update the {@code ServerStatus}.
 *
 */
public interface ServerStatusProvider {

    /**
     * Used to update the specified status
     * 
     * @param serverStatus
     *            the status object to update.
     */
    public abstract void updateServerStatus(ServerStatus serverStatus);

    /**
     * Ensures any references this provider holds to the given {@link ServerStatus} are cleared.
     * 
     * @param serverStatus
     *            the status object used on the associated server.
     */
    public abstract void removeProvider(ServerStatus serverStatus);

}
