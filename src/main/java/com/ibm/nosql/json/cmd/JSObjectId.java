/*
 * Wraps an ObjectId as a Rhino script object whose class name is ObjectId;
 * JSCursor.convertScriptingObjects reads _id directly to unwrap it when documents are built.
 */
package com.ibm.nosql.json.cmd;

import com.ibm.nosql.bson.types.ObjectId;
import com.ibm.nosql.json.resources.Messages;

import org.mozilla.javascript.ScriptableObject;

public class JSObjectId extends ScriptableObject { 
    
    private static final long serialVersionUID = 138723987523L;
    ObjectId _id=null;

    public JSObjectId(){}

    public JSObjectId(String id){
        if(id==null)
            throw new RuntimeException( Messages.getText("TXT_0116", id));
        _id = new ObjectId(id);
    }
    
    /**
     * Under Rhino's defineClass convention this serves as the script-side constructor, filling _id
     * after the no-argument constructor has run.
     */
    public void jsConstructor(String id){
        if(id==null)
            throw new RuntimeException( Messages.getText("TXT_0116", id));
        _id = new ObjectId(id);
    }
    
    public String getClassName() {
        return "ObjectId";
    }
    
    public byte[] getId(){
        return _id.toByteArray();
    }
}
