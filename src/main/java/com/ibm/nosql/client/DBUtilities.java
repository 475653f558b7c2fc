package com.ibm.nosql.client;

import java.util.Comparator;

public final class DBUtilities
{
    /**
     * A simple comparator that orders DB objects by name.
     */
    public static class DBNameComparator implements Comparator<DB>
    {
        @Override
        public int compare(DB db1, DB db2)
        {
            // Case-sensitive order; a null DB or name throws NullPointerException.
            return db1.getName().compareTo(db2.getName());
        }
    }
}
