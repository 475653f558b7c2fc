/*
 * Each xmakeFromClause call wraps sql_ as a derived table named T0, then T1, and so on, and stores
 * the result in fromClause_.
 */
package com.ibm.nosql.json.api;

import java.util.ArrayList;

public class DBQueryBuilderZ extends DBQueryBuilder {
    private int corrcnt = 0;
	
	public DBQueryBuilderZ(DBCollection collection, ArrayList<DBObject> tasks) {
		super(collection, tasks);
	}

	protected String xmakeFromClause() {		
		fromClause_ = "( " + sql_ + " ) ";
		fromClause_ += " AS T" + corrcnt + " ";
		corrcnt++;
		return fromClause_;
	}

}
