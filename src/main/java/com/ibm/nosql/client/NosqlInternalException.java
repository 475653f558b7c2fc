/*
 * Signals an internal failure; the two-argument form runs the throwable through
 * NosqlException._massage before handing it to the parent constructor.
 */
package com.ibm.nosql.client;

/**
 * Thrown on a nosql internal error.
 */
public class NosqlInternalException extends NosqlException {

    private static final long serialVersionUID = -4415279469780082174L;

    public NosqlInternalException(final String msg) {
        super(msg);
    }

    public NosqlInternalException(final String msg, final Throwable t) {
        super(msg, NosqlException._massage(t));
    }
}
