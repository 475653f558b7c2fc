package com.ibm.nosql.json.internal;

/**
 * Used for feature enablement. This class records the JCC minor versions in which a feature was added,
 * and whether the JCC version in use supports it.
 */
class JccFeature
{
  /**
   * Starts false and is set elsewhere once the JCC version in use is known.
   */
  public boolean isSupportedByJCCVersionInUse_ = false;
  
  // The JCC 3.x minor version where support was added.
  public final int jcc3MinorVersionWhereAdded_;
  
  // The JCC 4.x minor version where support was added.
  public final int jcc4MinorVersionWhereAdded_;
  
  /**
   * Takes the first minor version that supports the feature in each of the two JCC lines.
   */
  public JccFeature (int jcc3MinorVersionWhereAdded, int jcc4MinorVersionWhereAdded)
  {
    jcc3MinorVersionWhereAdded_ = jcc3MinorVersionWhereAdded;
    jcc4MinorVersionWhereAdded_ = jcc4MinorVersionWhereAdded;
  }
}
