package com.ibm.nosql.json.internal;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/* Class ProductLevel
 *
 * This class defines a product and it's "level" of support.
 */

public class ProductLevel
{

  public String databaseProductName_;
  public int serverType_;
  public int versionLevel_;
  public int releaseLevel_;
  public char modificationLevel_;
  public String databaseProductVersion_;

  //-----------------------------------------------------
  // Product string constants.  These are the possible
  // product types that are recognized.
  //-----------------------------------------------------
  private static final String db2ForMVSString = "DSN";
  private static final String db2ForSQLDSString = "ARI";
  private static final String db2ForAS400String = "QSQ";
  private static final String db2ForUWOString = "SQL";
  private static final String cloudscapeString = "CSS";
  private static final String informixString = "IFX";
  
  public static final int db2ForMVS = 1;
  public static final int db2ForSQLDS = 2;
  public static final int db2ForAS400 = 3;
  public static final int db2ForUWO = 4;        // aka DB2 for LUW
  public static final int cloudscape = 5;
  public static final int informix = 6;
  public static final int unknownDatabaseProductServerType = 0;

  /**
   * Constructor - this creates the product level based on the
   * version string from the server.
   * 
   * The version string is expected in the following format:
   * 
   * PPPVVRRMC
   * 
   * PPP=the product identifier (see constants above)
   * VV=the two digit version
   * RR=the two digit release
   * M=the one character modification level
   * C=the one character level of cumulative or FLS (usually a 0)
   * 
   * For example, DB2 for AS400 V5R1M0= QSQ050100.
   * 
   * @param dbmd the DatabaseMetaData object.
   */
  public ProductLevel(DatabaseMetaData dbmd)
  throws SQLException
  {

    // Assumes a version string of at least 8 characters with digits in positions 3 to 6. Shorter
    // strings throw StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
    String productID = dbmd.getDatabaseProductVersion();

    // An unrecognized three-character prefix gives unknownDatabaseProductServerType (0) rather
    // than an error.
    serverType_ = getServerType(productID.substring(0, 3));
    versionLevel_ = Integer.parseInt(productID.substring(3, 5));
    releaseLevel_ = Integer.parseInt(productID.substring(5, 7));
    // The trailing C character is not read.
    modificationLevel_ = productID.substring(7, 8).charAt(0);


    databaseProductName_ = dbmd.getDatabaseProductName();
    databaseProductVersion_ = dbmd.getDatabaseProductVersion();
  }

  /*
   * Compare the product level with the specified product level.
   * 
   * @param versionLevel the version level to compare with.
   * @param releaseLevel the release level to compare with.
   * @param modificationLevel the modification level to compare with.
   *
   * @return true if this product level is greater than or equal to the
   *         passed in product level, false otherwise.
   */
  public boolean greaterThanOrEqualTo(int versionLevel,
      int releaseLevel,
      char modificationLevel)
  {
    // Compares version, then release, then modification. The modification compares by char value,
    // so for example '1' >= '0'.
    if (versionLevel_ > versionLevel)
      return true;
    else if (versionLevel_ == versionLevel) {
      if (releaseLevel_ > releaseLevel)
        return true;
      else if (releaseLevel_ == releaseLevel) {
        if (modificationLevel_ >= modificationLevel)
          return true;
      }
    }
    return false;
  }

  /**
   * This is the exact negation of greaterThanOrEqualTo for the same arguments.
   */
  public boolean lessThan(int versionLevel, int releaseLevel, char modificationLevel)
  {
    if (versionLevel_ < versionLevel)
    {
      return true;
    }
    else if (versionLevel_ == versionLevel)
    {
      if (releaseLevel_ < releaseLevel)
      {
        return true;
      }
      else if (releaseLevel_ == releaseLevel)
      {
        if (modificationLevel_ < modificationLevel)
        {
          return true;
        }
      }
    }
    return false;
  }

  //-----------------------------------------------------------
  // Private methods
  //-----------------------------------------------------------

  /**
   * Calculates the server type based on the product ID.
   */
  private int getServerType(String serverType)
  {
    // Matching ignores case, so "sql" and "SQL" both map to db2ForUWO.
    if (serverType.equalsIgnoreCase(db2ForMVSString))
      return db2ForMVS;
    else if (serverType.equalsIgnoreCase(db2ForSQLDSString))
      return db2ForSQLDS;
    else if (serverType.equalsIgnoreCase(db2ForAS400String))
      return db2ForAS400;
    else if (serverType.equalsIgnoreCase(db2ForUWOString))
      return db2ForUWO;
    else if (serverType.equalsIgnoreCase(cloudscapeString))
      return cloudscape;
    else if (serverType.equalsIgnoreCase(informixString))
      return informix;
    else
      return unknownDatabaseProductServerType;
  }

}
