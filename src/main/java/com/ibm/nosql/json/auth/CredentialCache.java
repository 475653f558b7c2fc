package com.ibm.nosql.json.auth;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The Class CredentialCache.
 */
public class CredentialCache implements Serializable {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -7720003727456211955L;
    
    /** The hash map to store users' credential in cache*/
    private HashMap<String, byte[]> cache_ = new HashMap<String, byte[]>();
    
    /** The Constant version_. */
    private static final String version_ = "1.0";
    
    /** This function returns the current version of the CredentialCache**/
    public String getVersion() {
        return version_;
    }

    /**
     * Gets the entry.
     *
     * @param user the user
     * @return the entry
     */
    public byte[] getEntry(String user) {
        return (byte[]) cache_.get(user);
    }

    /**
     * @return The HashMap<String, byte[]> in the CredentialCache
     */
    public HashMap<String, byte[]> getCache() {
        // Returns the live map, so changes made through it bypass updateNewEntry and removeEntry.
        return cache_;
    }

    /**
     * Update new entry.
     *
     * @param user the user
     * @param token the token
     */
    public String updateNewEntry(String user, byte[] token) {
        boolean userExists = false;
        
        // The remove is followed by put, which replaces the entry anyway; the check only decides
        // which message is returned.
        if (cache_.containsKey(user)) {
            cache_.remove(user);
            userExists = true;
        }
        // A null user or token is accepted, since HashMap allows null keys and values.
        cache_.put(user, token);
        
        /* Return different success messages depending on the request */
        if (userExists)
            return "The password has been changed for the existing user " + user;
        else
            return "The user " + user + " registered successfully";
    }

    /**
     * Removes the entry.
     *
     * @param user the user
     */
    public String removeEntry(String user) {
        if (cache_.containsKey(user)) {
            cache_.remove(user);
            return "User " + user + " removed";
        }
        
        return "Error: User " + user + " does not exist";
    }

}
