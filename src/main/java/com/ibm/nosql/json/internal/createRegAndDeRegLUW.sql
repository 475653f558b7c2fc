-- Creates SYSTOOLS.JSON_REGISTER and SYSTOOLS.JSON_DEREGISTER on DB2 for Linux, UNIX and Windows.
-- Run by the shell's --migrate true when they are missing. Statements end with @.

-- Records an existing table SCHEMA.NAME(ID, DATA) as a collection: the row of its ID column in
-- SYSTOOLS.SYSJSON_INDEX.
CREATE PROCEDURE SYSTOOLS.JSON_REGISTER (IN COLLSCHEMA VARCHAR(128), IN COLLNAME VARCHAR(128))
  LANGUAGE JAVA PARAMETER STYLE JAVA MODIFIES SQL DATA FENCED THREADSAFE
  EXTERNAL NAME 'com.ibm.db2.jcc.DB2JsonRoutines!jsonRegister'@

-- Forgets a collection: removes its rows from SYSTOOLS.SYSJSON_INDEX; the table stays.
CREATE PROCEDURE SYSTOOLS.JSON_DEREGISTER (IN COLLSCHEMA VARCHAR(128), IN COLLNAME VARCHAR(128))
  LANGUAGE JAVA PARAMETER STYLE JAVA MODIFIES SQL DATA FENCED THREADSAFE
  EXTERNAL NAME 'com.ibm.db2.jcc.DB2JsonRoutines!jsonDeregister'@
