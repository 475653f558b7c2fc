package com.ibm.nosql.informix.request;

import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.request.DBManager;
import com.ibm.nosql.request.DBManagerFactory;

public class InformixDrdaDBManagerFactory implements DBManagerFactory {
    private static final String type = "informix-drda";

    @Override
    public String getType() {
        return type;
    }

    @Override
    public boolean supports(String url) {
        if (url == null)
            return false;
        // The match is a case-sensitive prefix test, so a scheme written in another case is not
        // claimed.
        return url.startsWith("jdbc:ids://");
    }

    @Override
    public DBManager newDBManager(SessionOptions options) {
        return new InformixDrdaDBManager(options);
    }
}
