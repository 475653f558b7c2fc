package com.ibm.nosql.json.tools.internal.optionsProcessing;

/**
  * This enumeration holds the character that starts every argument.
  */
public enum PossibleArgs  {
  /**
   * No constants; the enum only holds the shared constant below.
   */
  ;
  
  public static final char argumentFirstCharacter = '-';

}
