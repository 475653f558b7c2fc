package com.ibm.arcs.basic.parameter.hierarchical;

import com.ibm.arcs.basic.node.NodeException;

/**
 * A generic exception to be thrown when a matcher does not find any attribute
 * matching the conditions of the specific class.
 */
public class NoMatchingAttributeException extends NodeException
{
    private static final long serialVersionUID = -8928401999169024210L;

    public NoMatchingAttributeException(String message)
    {
        super(message);
    }
    
    /**
     * The cause is attached through initCause because the super constructor used here takes only a
     * message. getCause still returns it.
     */
    public NoMatchingAttributeException(String message, Throwable cause)
    {
        super(message);
        initCause(cause);
    }
}
