/*
 * Pairs a cursor id with the server address that holds it.
 */
package com.ibm.nosql.client;

public class DeadCursor
{
    final long id;
    final ServerAddress host;

    public DeadCursor(long id, ServerAddress host)
    {
        this.id = id;
        this.host = host;
    }
}
