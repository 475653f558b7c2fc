package com.ibm.nosql.json.tools;

/**
  * This enumeration contains the valid tools for Utils
  */
public enum Tool {
  /*
   * Each enum value corresponds to the class name below:
   *   
   *  NOSQL_VERSION    com.ibm.nosql.json.tools.NoSQLVersion
  */
  NOSQL_VERSION;
}
