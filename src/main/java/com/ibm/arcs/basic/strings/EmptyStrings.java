/*
 * Returns strings made of a given number of spaces, each built once and kept in a static list
 * indexed by length. getString grows the list through expandCacheSize, which fills every missing
 * length up to the requested one, so entry i always holds i spaces. Access to the list is
 * synchronized on the class.
 */
package com.ibm.arcs.basic.strings;

import java.util.ArrayList;

/**
 * Utility class that generates and caches empty strings of different lengths
 *
 *
 */
public class EmptyStrings
{
  private static final ArrayList<String> cache = new ArrayList<String>();

  /**
   * Returns an empty String, whose length is specified by the parameter passed in. Strings of different lengths are
   * cached, such that the previously generated strings for a particular length are not re-created on subsequent
   * methods calls.
   *
   * @param length An integer, specifying how many spaces will be contained in the String.
   * @return An empty String containing length spaces
   */
  public static synchronized String getString( int length )
  {
    // With lengths 0 to 2 cached (size 3), getString(5) adds lengths 3, 4 and 5. A negative length
    // skips expansion, and cache.get then throws IndexOutOfBoundsException.
    if ((length + 1) > EmptyStrings.cache.size()) EmptyStrings.expandCacheSize(length);

    return EmptyStrings.cache.get(length);
  }

  /*
   * increases the cache size so that it can contain strings up to length as specified by the maxStringLength
   * parameter. Since the cache indices starts from 0, the required number of elements in the cache will be
   * (maxStringLength + 1).
   */
  private static void expandCacheSize( int maxStringLength )
  {
    int desiredSize = maxStringLength + 1;
    for (int i = EmptyStrings.cache.size(); i < desiredSize; i++)
    {
      EmptyStrings.cache.add(buildString(i));
    }

  }

  /*
   * Used to build a new string of a specified length
   */
  public static String buildString( int length )
  {
      // Public and outside the cache: each call builds a new string.
      StringBuffer sb = new StringBuffer(length);

      for (int i = 0; i < length; i++)
      {
        sb.append(" ");
      }

      return sb.toString();
  }

}
