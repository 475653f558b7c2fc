/*
 * Factory that claims URLs beginning with jdbc:informix-sqli:, reports the type informix-sqli and
 * builds an SQLI manager for the given session options; a null URL is never supported.
 */
package com.ibm.nosql.informix.request;

import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.request.DBManager;
import com.ibm.nosql.request.DBManagerFactory;

public class InformixSqliDBManagerFactory implements DBManagerFactory {

    private static final String type = "informix-sqli";

    @Override
    public String getType() {
        return type;
    }

    @Override
    public boolean supports(String url) {
        if (url == null)
            return false;
        // The match is a case-sensitive prefix test, so a URL whose scheme is written in another
        // case is not claimed.
        return url.startsWith("jdbc:informix-sqli:");
    }

    @Override
    public DBManager newDBManager(SessionOptions options) {
        return new InformixSqliDBManager(options);
    }
}
