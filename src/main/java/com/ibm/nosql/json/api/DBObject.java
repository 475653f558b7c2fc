package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSONObject;

public interface DBObject extends BSONObject {

    public Object getID();

    public int size();
    
    public String toCSV(boolean appendFieldNamesInHeader, String[] columns);
    
    public byte[] toBSON();
    
    public byte[] toBSON(boolean transformDefaults);
    
    // used internally when a Result Object does not have all fields, so can only be used for updates
    
    void markAsPartialObject();
    
    /**
     * True after markAsPartialObject; such objects lack fields and may only be used for updates.
     */
    boolean isPartialObject(); 
}
