package com.ibm.nosql.client;

import java.text.MessageFormat;

/** The strategy for Informix to adopt when locating the dbspace for a specific JSON collection. */
public enum DbspaceStrategy
{
    /**
     * These lowercase strings are the only input parseDbspaceStrategy accepts.
     */
    AUTOLOCATE("autolocate"), FIXED("fixed");

    private final String stringRepresentation;

    private DbspaceStrategy(String stringRepresentation)
    {
        this.stringRepresentation = stringRepresentation;
    }

    /**
     * Parses a {@code String} into a {@link DbspaceStrategy}.
     * 
     * @param stringRepresentation the string to parse
     * @return the parsed dbspaceStrategy
     */
    public static DbspaceStrategy parseDbspaceStrategy(String stringRepresentation)
    {
        for (DbspaceStrategy strategy : values())
        {
            // Matching is exact and case-sensitive, and null never matches, so "Fixed" or null
            // reaches the exception.
            if (strategy.stringRepresentation.equals(stringRepresentation))
            {
                return strategy;
            }
        }
        // Unknown text is rejected instead of falling back to a default.
        throw new IllegalArgumentException(MessageFormat.format("Unable to find a dbspace strategy with the string representation {0}",
                stringRepresentation));
    }
}
