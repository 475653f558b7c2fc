/*
 * Unlocks user accounts by setting locked to false in the system.users collection of each session
 * database that passes the optional 'db' filter. is() selects the command when unlockAccounts is
 * the query's first field, and can() asks the database authorization for the unlockAccounts
 * privilege on the namespace. process() filters the database names, builds the user selector and
 * then updates each chosen database in turn. Both input checks run before any update, so a
 * rejected request changes nothing.
 */
package com.ibm.nosql.informix.command.authentication;

import com.ibm.arcs.basic.strings.IStringMatcher;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

import java.util.List;
import java.util.Vector;

import org.bson.BSONObject;

public class UnlockAccountsCommand implements Command {


    private static final String name = "unlockAccounts";
    
    @Override
    public String getName() {
        return name;
    }

    
    @Override
    public boolean is(QueryRequest request) {
        String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
        return UnlockAccountsCommand.name.equals(firstField);
    }

    
    @Override
    public boolean can(QueryRequest request) {
        return request.getDB().getDBAuthorization().can(request.getSession(),
                PrivilegeAction.unlockAccounts, request.getNamespace());
    }

    
    @Override
    public ResponseWrapper process(QueryRequest request) {

        ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
        
        DBObject query = request.getQuery();

        // construct list of dbs to try
        IStringMatcher dbNameMatcher = LockAccountsCommand.createStringMatcher(query.get("db"), true);
        
        // Only names that the session reports and that the matcher from LockAccountsCommand
        // accepts are kept, in the session's order.
        List<String> dbNames = new Vector<String>();
        for (String dbName : request.getSession().getDatabaseNames()) {
            if (dbNameMatcher.matches(dbName))
                dbNames.add(dbName);
        }
        // An empty candidate list ends the command with error code 1000, and no update is
        // attempted.
        if (dbNames.size() == 0) {
            responseBuilder.addErrorMessage(
                            "Zero candidate dbs remain after applying the db filter", null, 1000);
            return new ResponseWrapper(responseBuilder.get());
        }

        
        // get user query document

        DBObject userQuery;
        Object userObject = query.get("user");
        
        // No 'user' gives an empty selector that matches every user document. A string such as
        // "bob" becomes {user: "bob"}. A document becomes the value of 'user' after passing
        // through IfxDBObject.ensureIfxDBObject. Any other type is rejected with code 1000.
        if (userObject == null)
            userQuery = new BasicDBObject();
        else if (userObject instanceof String)
            userQuery = new BasicDBObject("user", (String) userObject);
        else if (userObject instanceof BSONObject)
            userQuery = new BasicDBObject("user", IfxDBObject.ensureIfxDBObject(userObject));
        else {
            responseBuilder.addErrorMessage(
                            "The field 'user' must be a string or document", null, 1000);
            return new ResponseWrapper(responseBuilder.get());
        }

        
        // iterate over candidate dbs and unlock the specified users
        for (String dbName : dbNames) {
            DB db = request.getSession().getDB(dbName);
            DBCollection collection = db.getCollection("system.users");
            // The $set touches only the locked field and leaves the rest of each matched user
            // document as it is.
            collection.update(userQuery,
                            new BasicDBObject("$set", new BasicDBObject("locked", false)), false,
                            true);
        }


        // return response

        BasicDBObject response = new BasicDBObject();
        // The reply is ok: 1 as a float, whatever number of users was matched.
        response.put("ok", 1f);
        responseBuilder.addObject(response);
		
    	return new ResponseWrapper(responseBuilder.get());
    }




    @Override
    public String getHelp() {
        return "unlocks an account in a db";
    }

    
    @Override
    public DBObject getInfo() {
        BasicDBObject info = new BasicDBObject();
        info.put("help", getHelp());
        info.put("adminOnly", true);
        return new BasicDBObject(getName(), info);
    }


}
