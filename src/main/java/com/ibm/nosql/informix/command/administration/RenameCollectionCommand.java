/*
 * Registers the renameCollection command without carrying it out. It is recognized when
 * renameCollection is the first field of the query and is authorized against the
 * renameCollectionSameDB privilege, but processing always returns the shared unsupported-command
 * response.
 */
package com.ibm.nosql.informix.command.administration;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

public class RenameCollectionCommand implements Command {
    private static final String name = "renameCollection";

    public RenameCollectionCommand() {

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean is( QueryRequest request ) {
        // find the query field
        DBObject object = request.getQuery();
        // Only the first field's name is compared; the target name or other fields are never read.
        String firstFieldName = DocumentFieldHelper.getFirstField( object );
        // is it a command
        return name.equals( firstFieldName );
    }

    /**
     * Do we have the privilege
     */
    @Override
    public boolean can( QueryRequest request ) {
        // The privilege checked is the same-database rename action, for the request namespace.
        return request.getDB().getDBAuthorization()
                .can( request.getSession(), PrivilegeAction.renameCollectionSameDB, request.getNamespace() );
    }

    @Override
    public ResponseWrapper process( QueryRequest request ) {
        // Nothing is renamed; every call that reaches here gets the unsupported-command response.
        return OperationValidation.createUnsupportedCommandResponse( request );
    }

    @Override
    public String getHelp() {
        return "unsupported";
    }

    @Override
    public DBObject getInfo() {
        BasicDBObject self = new BasicDBObject();
        self.put("help", this.getHelp());
        self.put("adminOnly", false);
        return( new BasicDBObject( name, self ) );
    }

}
