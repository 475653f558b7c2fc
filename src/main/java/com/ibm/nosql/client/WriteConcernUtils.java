/*
 * Turns a write-concern spec document into a WriteConcern object. The keys w, wtimeout, fsync and
 * j take priority over safe. safe is consulted only when none of them produced a value. With
 * neither, the default WriteConcern is returned. Keys other than these five are ignored.
 */
package com.ibm.nosql.client;

import com.ibm.nosql.informix.command.DocumentFieldHelper;

public class WriteConcernUtils {
    
    /**
     * Builds  a write concern from the <code>writeConcernObject</code>
     * @param writeConcernObject the write concern spec encoded as a DBObject 
     * @return a {@link WriteConcern} instance
     */
    public static WriteConcern buildWriteConernFromObject( DBObject writeConcernObject) {
        // A null spec gives the default WriteConcern instead of failing.
        if (writeConcernObject == null) {
            return new WriteConcern();
        }
        Boolean safe = null;
        String w = null;

        int wTimeout = 0;
        boolean fsync = false;
        boolean journal = false;
        for (String key : writeConcernObject.keySet()) {
            if (key.equals("safe")) {
                safe = DocumentFieldHelper.getFieldAsBoolean(writeConcernObject, "safe");
            } else if (key.equals("w")) {
                w = DocumentFieldHelper.getFieldAsString(writeConcernObject, "w");
            } else if (key.equals("wtimeout")) {
                wTimeout = DocumentFieldHelper.getFieldAsInteger(writeConcernObject, "wtimeout");
            } else if (key.equals("fsync")) {
                fsync = DocumentFieldHelper.getFieldAsBoolean(writeConcernObject, "fsync");
            } else if (key.equals("j")) {
                journal = DocumentFieldHelper.getFieldAsBoolean(writeConcernObject, "j");
            }
        }
        // Any detailed option wins over safe, so {safe:false, j:true} still builds a journaled
        // concern and safe is never looked at. A wtimeout of 0 counts as not given.
        if (w != null || wTimeout != 0 || fsync || journal) {
            if (w == null) {
                // Without w, one acknowledgement is assumed, e.g. {fsync:true} becomes
                // WriteConcern(1, 0, true, false).
                return new WriteConcern(1, wTimeout, fsync, journal);
            } 
            
            try {
                // A numeric w such as "2" becomes the integer 2. A string that does not parse
                // falls through to the String constructor.
                return new WriteConcern(Integer.parseInt((String)w), (int)wTimeout, fsync, journal);
            } catch (NumberFormatException ne) {
                // non-numeric w is a tag/mode name
                return new WriteConcern((String)w, (int)wTimeout, fsync, journal);
            }
        }

        // safe decides only between the two shared constants and is reached only when no detailed
        // option was set.
        if (safe != null) {
            if (safe.booleanValue()) {
                return WriteConcern.ACKNOWLEDGED;
            } else {
                return WriteConcern.UNACKNOWLEDGED;
            }
        } 
            
        return new WriteConcern();
    }

}
