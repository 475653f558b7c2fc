/*
 * Holds an authenticated user's name and their AuthenticationInfo entries, keyed by database name,
 * and serves as the Tomcat principal. NoSqlRealm builds one after a lookup or authentication
 * succeeds and adds the resulting info; logout discards every stored entry.
 */
package com.ibm.nosql.server.rest;

import com.ibm.nosql.security.AuthenticationInfo;

import java.security.Principal;
import java.util.LinkedHashMap;

import org.apache.catalina.TomcatPrincipal;
import org.ietf.jgss.GSSCredential;

/**
 * Represents an authenticated NoSQL database user.
 * 
 */
public class NoSqlPrincipal implements TomcatPrincipal {

    protected final String name;
    /**
     * The third constructor argument makes this map access-ordered, so every get reorders entries;
     * that is why reads are synchronized as well as writes.
     */
    protected final LinkedHashMap<String, AuthenticationInfo> authenticationInfos = new LinkedHashMap<String, AuthenticationInfo>(5, 1.0f, true);
    protected GSSCredential gssCredential = null;

    public NoSqlPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public synchronized AuthenticationInfo getAuthenticationInfo(String dbName) {
        return authenticationInfos.get(dbName);
    }

    /**
     * A null info is ignored, and a second info for the same database name replaces the first.
     */
    public synchronized void addAuthenticationInfo(AuthenticationInfo authInfo) {
        if (authInfo != null) {
            authenticationInfos.put(authInfo.getDbName(), authInfo);
        }
    }

    @Override
    public Principal getUserPrincipal() {
        return this;
    }

    @Override
    public GSSCredential getGssCredential() {
        return gssCredential;
    }

    protected void setGssCredential(GSSCredential gssCredential) {
        this.gssCredential = gssCredential;
    }

    @Override
    public void logout() throws Exception {
        authenticationInfos.clear();
    }
}
