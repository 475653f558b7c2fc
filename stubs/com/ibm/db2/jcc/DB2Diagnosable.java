// Stand-in for the DB2 JDBC driver's interface of exceptions that carry a DB2 SQL communication area.
package com.ibm.db2.jcc;

public interface DB2Diagnosable {

    DB2Sqlca getSqlca();
}
