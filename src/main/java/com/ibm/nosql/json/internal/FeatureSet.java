package com.ibm.nosql.json.internal;

/* Class FeatureSet
 *
 * This class records which features are available for the product level
 * of the connected server.
 */

public class FeatureSet
{

  /**
   * Every support flag below is derived from this level once, in the constructor; changing it
   * later does not recompute them.
   */
  public ProductLevel productLevel_;

  public boolean supportsOrganizeByRow_;   // DB2 for LUW V10.5
  public boolean supportsDropSchema_;
  public boolean supportsIndexSpaceInCreateTable_;
  public boolean supportsLobSpaceInCreateTable_;
  public boolean supportsADMINTABINFO_;

  /**
   * These static switches are shared by all instances and are not set by computeFeatureSet.
   */
  public static boolean supportCursorGetSnapshot  = false;
  public static boolean supportCursorGetOptions   = false;
  public static boolean supportExplain       = false;
  public static boolean supportTextSearch         = false;
  public static boolean supportGeospatial         = false;
  public static boolean supportTailableCursor     = false;
  public static boolean supportAddSpecial         = false;
  public static boolean supportGetCursorID        = false;
  public static boolean supportHasFinalizer       = false;
  public static boolean supportCappedCollections  = false;
  
  /**
   * Constructor
   * 
   * @param productLevel the level of the product to which to connect.
   */
  public FeatureSet(ProductLevel productLevel)
  {
    productLevel_ = productLevel;
    // Must run after productLevel_ is set, because every flag reads it.
    computeFeatureSet();
  }


  //-----------------------------------------------------
  // private methods
  //-----------------------------------------------------

  /*
   * Compute the feature set.
   */
  private void computeFeatureSet()
  {
    // Needs DB2 for LUW at level 10.5 modification '0' or later; other server types are always
    // false.
    supportsOrganizeByRow_ =
        (productLevel_.serverType_ == ProductLevel.db2ForUWO
            && productLevel_.greaterThanOrEqualTo(10, 5, '0'));

    supportsDropSchema_ =
        (productLevel_.serverType_ == ProductLevel.db2ForUWO);

    supportsIndexSpaceInCreateTable_ =
        (productLevel_.serverType_ == ProductLevel.db2ForUWO);

    supportsLobSpaceInCreateTable_ =
        (productLevel_.serverType_ == ProductLevel.db2ForUWO);
    
    // Needs DB2 for LUW at level 9.1 or later; e.g. version 09, release 07 passes, version 08 does
    // not.
    supportsADMINTABINFO_ = (productLevel_.serverType_ == ProductLevel.db2ForUWO && productLevel_
      .greaterThanOrEqualTo(9, 1, '0'));
  }
}
