/*
 * Registers the in-memory backend under the type "hashtable": it claims URLs beginning
 * "hashtable:" and returns a new HashtableDBManager on each call.
 */
package com.ibm.nosql.hashtable;

import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.request.DBManager;
import com.ibm.nosql.request.DBManagerFactory;

public class HashtableDBManagerFactory implements DBManagerFactory {

	private static final String type = "hashtable";
	
		@Override
		public String getType() {
			return type;
		}

		@Override
		public boolean supports(String urlStr) {
			// A null URL gives false rather than an exception. The prefix test is case-sensitive,
			// so "hashtable:test" matches but "Hashtable:test" does not.
			if (urlStr == null)
				return false;
			return urlStr.startsWith(type+":");
		}

		@Override
		public DBManager newDBManager(SessionOptions sessionOptions) {
			return new HashtableDBManager(sessionOptions);
		}

}
