package com.ibm.nosql.json.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//--------------------------------------------------------------------------------
//Class: StaticProfileConstants
//
//This class contains regular expression constants and the password
//masking logic that uses them.
//--------------------------------------------------------------------------------

public class StaticProfileConstants
{
  ///////////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////////

  // Used for detecting special register vector
  // from a set()
  public static final Pattern specialRegisterVectorSingleRegisterPat = 
    Pattern.compile("([\\w\\s]+):\\s+([^|]+)");
  // Used for detecting special register vector
  // from a set()
  public static final Pattern specialRegisterVectorFullPat = 
    Pattern.compile("^" +  StaticProfileConstants.specialRegisterVectorSingleRegisterPat.toString() +
    "(?:\\|" + StaticProfileConstants.specialRegisterVectorSingleRegisterPat.toString() + ")+");

  // Used for detecting select ident_val_local() from
  // SYSIBM.SYSDUMMY1

  public static final Pattern selectIdentityValLocalPat =
    Pattern.compile("^\\s*select\\s+IDENTITY_VAL_LOCAL" +
    "\\s*\\(\\)" + "\\s+from\\s+SYSIBM.SYSDUMMY1\\s*$",
    Pattern.CASE_INSENSITIVE);

  //
  // replacement string for masked password in text.
  //
  final public static String passwordReplacement ="*****";
  
  //
  // constant part of a JCC JDBC URL that contains password information.
  //
  private final static String jdbcURLPassword_JCC_propertyStart = "password=";

  //
  // Regular expression that will find password information in a JCC JDBCC URL.
  //
  private final static Pattern jdbcURLPassword_JCC_Pat = Pattern.compile("password=[^;]*;");

  /**
   * This gives "password=*****;". A password value with no closing semicolon, for example at the
   * end of the URL, is not matched and stays visible.
   */
  private final static String jdbcURLPassword_JCC_replacement = jdbcURLPassword_JCC_propertyStart +
  StaticProfileConstants.passwordReplacement + ";";
    
    
    
  //
  //   Regular expression that will find password information in a Oracle JDBC JDBCC URL.
  // Contains 2 regex groups - group 1 is the reset of the name through the slash before the section where the 
  // password goes, group 2 is the @ symbol.  Any string matching this regex is accompanied by 2 groups for us to
  // insert the replacement after
  private final static Pattern jdbcURLPassword_oracle_Pat = Pattern.compile("(jdbc:oracle[^@]*?/)[^@/]*?(@)");

  //
  // Completely blocks out information in a jdbcURLString that will
  // show PW information.
  //
  static public String maskJdbcURLPasswords(String inputString)
  {
    // nothing to mask in a null or empty string.
    if (null == inputString || 0 == inputString.length())
      return inputString;

    // apply regex for JCC style - fast and easy.
    Matcher matcherJCC = jdbcURLPassword_JCC_Pat.matcher(inputString);
    // The JCC pass runs first, and the Oracle pass then works on its result.
    if (matcherJCC.find())
      inputString = matcherJCC.replaceAll(jdbcURLPassword_JCC_replacement);

    // OK, done with the JCC possibility - - - - - - 
    // now apply regex for Oracle style - 
    Matcher matcherOracle = jdbcURLPassword_oracle_Pat.matcher(inputString);
    if (matcherOracle.find()) {
      // match found - string buffer needed for this.
      StringBuffer newString = new StringBuffer();
      // Resets the matcher because the find() above moved past the first match; without this, the
      // first password would be missed.
      matcherOracle.reset();
      while (matcherOracle.find()) {
        // each one replaced by group 1 [by @ the group 2 text]
        matcherOracle.appendReplacement(newString,
            Matcher.quoteReplacement(matcherOracle.group(1) + "*****" + matcherOracle.group(2)));
      }
      // append tail part that is not a password
      matcherOracle.appendTail(newString);
      // this will go out to caller
      inputString = newString.toString();
    }
    return inputString;
  }

}
