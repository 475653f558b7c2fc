package com.ibm.arcs.basic.parameter.hierarchical;

/**
 * Checked exception, so callers must catch or declare it. The serialVersionUID is fixed so the
 * serialized form stays stable when the class is recompiled.
 */
public class HierarchicalParameterException extends Exception {
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructs a HierarchicalParameterException.
     *
     */
    public HierarchicalParameterException() {
        super();
    }


    /**
     * Constructs a HierarchicalParameterException with detailed message.
     *
     */
    public HierarchicalParameterException(String message) {
        super(message);
    }


    /**
     * Constructs a HierarchicalParameterException with the specified
     * nested exception.
     *
     */
    public HierarchicalParameterException(Throwable cause) {
        super(cause);
    }
    
    
    /**
     * Constructs a HierarchicalParameterException with the specified detail
     * message and nested exception.
     *
     */
    public HierarchicalParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
