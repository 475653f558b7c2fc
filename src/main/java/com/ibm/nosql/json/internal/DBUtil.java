package com.ibm.nosql.json.internal;

import com.ibm.nosql.json.exception.ExceptionFactory;
import com.ibm.nosql.json.resources.Messages;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBUtil {

    public static final String databaseProductNamePrefix_db2ForZOSnLUW = "DB2";
    public static final String DB2Zos = "DB2"; // DB2 on zOS is "DB2" instead of "DB2/" as shown on Linux / Windows.
    public static final String DB2Linux = "DB2/LINUXX8664";
    public static final String DB2NT = "DB2/NT";
    
    public static final String DB2UNIX = "DB2/UNIX64";
    public static final String IDSUNIX = "IDS/UNIX64";
    public static final String IDSNT = "IDS/NT";
    
    public static final String databaseProductName_db2ForSystemi = "AS"; 

    public static final String databaseProductVersion_db2ForZosStart = "DSN";

    public static final String databaseProductVersion_db2ForLUWStart = "SQL";

    public static final String databaseProductVersion_db2ForSystemiStart = "QSQ";

    public static final String passwordReplacement = "*****";
    
    
    // This will find "password=<passwordValue>;" (no spaces and the ">" and "<" are not included in the result) in a JDBC URL used to connect to DB2.
    // A ';' inside the password itself ends the match, so only the part before it is masked.
    private static final String jdbcURLPassword_JCC_propertyStart = "password=";
    private static final Pattern jdbcURLPassword_JCC_Pat =Pattern.compile(jdbcURLPassword_JCC_propertyStart + "[^;]*" + ";");  
    private static final String jdbcURLPassword_JCC_replacement = jdbcURLPassword_JCC_propertyStart + passwordReplacement + ";";

    // This will find the password between a '/' and the following '@' in a jdbc:oracle URL so that it can be masked off.
    // Group 1 is "jdbc:oracle", followed by any string that is not an '@', followed by a '/'.
    // The password is any string that contains neither '@' nor '/'; group 2 is the '@' that follows it.
    private static final Pattern jdbcURLPassword_oracle_Pat = Pattern.compile("(" + "jdbc:oracle[^@]*?" + "/" + ")" + "[^@/]*?" + "(@)"); 

    
    /**
     * Null or empty input is returned as is. The JCC "password=...;" form is masked first, then
     * the jdbc:oracle "/password@" form, both on the same string, so a string holding both kinds
     * has both masked.
     */
    public static String maskJdbcURLPasswords(String inputString) {
        if ((null == inputString) || (0 == inputString.length())) {
            return inputString;
        }
        Matcher matcherJCC = jdbcURLPassword_JCC_Pat.matcher(inputString);
        if (matcherJCC.find()) {
            inputString = matcherJCC.replaceAll(jdbcURLPassword_JCC_replacement);
        }
        Matcher matcherOracle = jdbcURLPassword_oracle_Pat.matcher(inputString); 
        if (matcherOracle.find()) { // find the input string first so that we simply return if no replacements are required. 
            StringBuffer newString = new StringBuffer(); // get an empty string. A StringBuffer is used by the appendReplacement method.
            matcherOracle.reset();  // reset the matcher so the loop starts from the beginning.
            while (matcherOracle.find()) {
                matcherOracle.appendReplacement(newString, matcherOracle.group(1) + passwordReplacement + matcherOracle.group(2));
            }
            matcherOracle.appendTail(newString);
            // use the newString value.
            inputString = newString.toString();
        }
        return inputString;
    }

    /**
     * Masks the text of Properties.toString(), not the Properties object itself, which is left
     * unchanged.
     */
    public static String maskJdbcURLPasswords(Properties inputObject) {
        if (null == inputObject) {
            return null; // a null input gives a null result rather than the string "null".
        }
        Properties masked = (Properties) inputObject.clone();
        if (masked.containsKey("password")) {
            masked.put("password", passwordReplacement);
        }
        return DBUtil.maskJdbcURLPasswords(masked.toString());
    }
    
    // Database product and version information, with the features derived from it.
    public static class DBInfo {
        /// <summary>
        /// the product name
        /// </summary>
        public final String databaseProductName_;
        /// <summary>
        /// the product version.  Versions shorter than 8 chars give a null modification level.
        /// </summary>
        public final String databaseProductVersion_;
        /// <summary>
        /// the major version.  Normalized down for DB2 for z/OS modification levels below 5.
        /// </summary>
        public int normalizedNFMDatabaseMajorVersion_;
        /// <summary>
        /// the minor version.  Normalized down for DB2 for z/OS modification levels below 5.
        /// </summary>
        public int normalizedNFMDatabaseMinorVersion_;
        /// <summary>
        /// the modification character.  For DB2, this is the 8th character of the product version.  null if not able to obtain or if not DB2.
        /// Normalized to '5' for DB2 for z/OS modification levels below 5.
        /// </summary>
        public Character normalizedNFMDatabaseModificationLevel_;
        /// <summary>
        /// the database type: db2 for zOS, db2 for LUW, db2 for IBM i, Derby, Informix, Oracle or Other.
        /// </summary>
        public final DatabaseType databaseType_;
        /// <summary>
        /// A "user friendly" version of the database type for displays.  It does not include a version.
        /// </summary>
        public final String databaseTypeDisplayName_;
        /// <summary>
        /// True when the database supports DECFLOAT data
        /// </summary>
        public final boolean supportsDecFloat_;
        /// <summary>
        /// True when the database supports BIGINT data
        /// </summary>
        public final boolean supportsBigInt_;
        /// <summary>
        /// True when the database supports timestamps with a precision greater than 6
        /// </summary>
        public final boolean supportsTimestampPrecisionGreaterThan6_;
        /// <summary>
        /// True when the database supports the special register PRECISION (DB2 for z/OS only)
        /// </summary>
        public final boolean supportsSpecialRegisterPRECISION_;
        /// <summary>
        /// True when the database supports timestamps with time zone (DB2 for z/OS 10.1 new function mode or later)
        /// </summary>
        public final boolean supportsTimestampWithTimeZone_;
        /// <summary>
        /// True when MRI functions are supported
        /// </summary>
        public final boolean supportsMRI_;
        /// <summary>
        /// cached value of the server time zone
        /// </summary>
        public String serverTimeZone_ = null;

        /// <summary>
        /// Constructor for initializing the DBInfo object.  
        /// </summary>
        /// <param name="dbmd">the database meta data</param>
        public DBInfo(DatabaseMetaData dbmd) throws SQLException {
            // Reads the product name, version and major/minor numbers from the metadata once, so
            // the other constructor never needs a live connection.
            this(dbmd.getDatabaseProductName(), dbmd.getDatabaseProductVersion(), dbmd.getDatabaseMajorVersion(), dbmd.getDatabaseMinorVersion());
        }
        public DBInfo(
                String databaseProductName, 
                String databaseProductVersion, 
                int databaseMajorVersion,  // supply as 0 for a dummy object
                int databaseMinorVersion // supply as 0 for a dummy object
        ) {
            // The raw major/minor numbers are stored first because the DB2 for z/OS normalization
            // below may lower them, and the feature checks in the switch read them through this
            // object.
            databaseProductName_ = databaseProductName;
            databaseProductVersion_ = databaseProductVersion;
            normalizedNFMDatabaseMajorVersion_ = databaseMajorVersion;
            normalizedNFMDatabaseMinorVersion_ = databaseMinorVersion;
            if (null == databaseProductName_) {
                databaseType_ = DatabaseType.Other;
                databaseTypeDisplayName_ = "unknown";
            } else if (databaseProductName_.startsWith(DBUtil.databaseProductNamePrefix_db2ForZOSnLUW)) {
                if (null == databaseProductVersion_) {
                    databaseType_ = DatabaseType.Other;
                    databaseTypeDisplayName_ = "DB2 - unknown version";
                } else if (databaseProductVersion_.startsWith(DBUtil.databaseProductVersion_db2ForZosStart)) {
                    databaseType_ = DatabaseType.DB2forZOS;
                    databaseTypeDisplayName_ = "IBM DB2 for z/OS";
                } else if (databaseProductVersion_.startsWith(DBUtil.databaseProductVersion_db2ForLUWStart)) {
                    databaseType_ = DatabaseType.DB2forLUW;
                    databaseTypeDisplayName_ = "IBM DB2 Database for Linux, UNIX, and Windows";
                } else {
                    databaseType_ = DatabaseType.Other;
                    databaseTypeDisplayName_ = "DB2 - unknown version";
                }
            } else if (databaseProductName_.equals(DBUtil.databaseProductName_db2ForSystemi)) {
                // DB2 for IBM i uses a different DB2 product name.
                if (null == databaseProductVersion_ || !databaseProductVersion_.startsWith(DBUtil.databaseProductVersion_db2ForSystemiStart)) {
                    databaseType_ = DatabaseType.Other;
                    databaseTypeDisplayName_ = "DB2 for iSerias - unknown version";
                } else {
                    databaseType_ = DatabaseType.DB2forIBMi;
                    databaseTypeDisplayName_ = "IBM DB2 for IBM i";
                }
            } else if (databaseProductName.toLowerCase().contains("oracle")) {
                databaseType_ = DatabaseType.Oracle;
                databaseTypeDisplayName_ = "Oracle";
            } else  if (databaseProductName.startsWith("INFORMIX") || databaseProductName.startsWith("IDS")) { 
                databaseType_ = DatabaseType.Informix;
                databaseTypeDisplayName_ = "Informix Dynamic Server";
            } else if (databaseProductName.contains("DERBY")) {
                databaseType_ = DatabaseType.Derby;
                databaseTypeDisplayName_ = "Derby";
            } else {
                databaseType_ = DatabaseType.Other;
                databaseTypeDisplayName_ = "unknown";
            } 

            // If the DatabaseModificationLevel is not applicable for a platform, then fill the value with null. 
            if (!databaseType_.isDB2()) {
                normalizedNFMDatabaseModificationLevel_ = null;
            } else if ( (null != databaseProductVersion_) && (8 <= databaseProductVersion_.length()) ) {
                normalizedNFMDatabaseModificationLevel_ = Character.valueOf(databaseProductVersion_.charAt(7));
            } else {
                normalizedNFMDatabaseModificationLevel_ = null;
            }
            // On DB2 for z/OS, modification levels below 5 are normalized down to an earlier new function mode level.
            if ((null != normalizedNFMDatabaseModificationLevel_) && (null != databaseProductVersion_) && databaseProductVersion_.startsWith(DBUtil.databaseProductVersion_db2ForZosStart)) {
                // The level character has to be a digit, because Integer.valueOf throws
                // NumberFormatException for anything else.
                int modLevel = Integer.valueOf(String.valueOf(normalizedNFMDatabaseModificationLevel_));
                if (modLevel < 5) { // only DB2 levels below 5 are of interest.
                    // Examples: major 10 with level 2 or 3 becomes 9.1.5, major 10 with level 0 or
                    // 1 becomes 8.1.5, and major 9 with any level below 5 becomes 8.1.5. Major 10
                    // with level 4, and any other major version, are left unchanged.
                    if (normalizedNFMDatabaseMajorVersion_ == 10) {
                        if ((modLevel == 2) || (modLevel == 3)) {
                            normalizedNFMDatabaseMajorVersion_ = 9; // treat as 9.1.5
                            normalizedNFMDatabaseMinorVersion_ = 1;
                            normalizedNFMDatabaseModificationLevel_ = '5';
                        } else if ((modLevel == 0) || (modLevel == 1)) {
                            normalizedNFMDatabaseMajorVersion_ = 8; // treat as 8.1.5
                            normalizedNFMDatabaseMinorVersion_ = 1;
                            normalizedNFMDatabaseModificationLevel_ = '5';
                        }
                    } else if (normalizedNFMDatabaseMajorVersion_ == 9) {
                        normalizedNFMDatabaseMajorVersion_ = 8; // treat as 8.1.5
                        normalizedNFMDatabaseMinorVersion_ = 1;
                        normalizedNFMDatabaseModificationLevel_ = '5';
                    }
                }
            }
            
            // This switch has to run after the normalization above, because the level checks read
            // the normalized fields of this same object. Every branch sets every final flag.
            switch (databaseType_) {
                case DB2forZOS:
                    // (char) 0x35 is '5', so DECFLOAT and BIGINT need 9.1.5 or later after
                    // normalization.
                    supportsDecFloat_ = supportsBigInt_ = DBUtil.isDatabaseProductLevelGreaterThanOrEqualTo(this, 9, 1, (char) 0x35); // modification level 5 is new function mode
                    supportsTimestampPrecisionGreaterThan6_ = supportsTimestampWithTimeZone_ = DBUtil.isDatabaseProductLevelGreaterThanOrEqualTo(this, 10, 1, (char) 0x35); // modification level 5 is new function mode
                    supportsSpecialRegisterPRECISION_ = true;
                    supportsMRI_ = DBUtil.isDatabaseProductLevelGreaterThanOrEqualTo(this, 8, 1, (char) 0x35); // modification level 5 is new function mode
                    break;
                case DB2forLUW:
                    supportsDecFloat_ = DBUtil.isDatabaseProductLevelGreaterThanOrEqualTo(this, 9, 5, '0');
                    supportsBigInt_ = DBUtil.isDatabaseProductLevelGreaterThanOrEqualTo(this, 8, 1, '0');
                    supportsTimestampPrecisionGreaterThan6_ = DBUtil.isDatabaseProductLevelGreaterThanOrEqualTo(this, 9, 7, '0');
                    supportsSpecialRegisterPRECISION_ = false;
                    supportsTimestampWithTimeZone_ = false;
                    supportsMRI_ = false;
                    break;
                case DB2forIBMi:
                    supportsDecFloat_ = DBUtil.isDatabaseProductLevelGreaterThanOrEqualTo(this, 6, 1, '0');
                    supportsBigInt_ = DBUtil.isDatabaseProductLevelGreaterThanOrEqualTo(this, 5, 2, '0');
                    supportsTimestampPrecisionGreaterThan6_ = false;
                    supportsSpecialRegisterPRECISION_ = false;
                    supportsTimestampWithTimeZone_ = false;
                    supportsMRI_ = false;
                    break;
                default:
                    supportsDecFloat_ = false;
                    supportsBigInt_ = false;
                    supportsTimestampPrecisionGreaterThan6_ = false;
                    supportsSpecialRegisterPRECISION_ = false;
                    supportsTimestampWithTimeZone_ = false;
                    supportsMRI_ = false;
                    break;
            }
        }

        /**
         * This object has type Other, version 0.0, a null modification level and every feature
         * flag false. The level comparisons use it when they are given no DBInfo.
         */
        public static final DBInfo dummyDBInfo_ = new DBInfo(null, null, 0, 0);

        /**
         * The time zone is queried once and then cached. When time zones are not supported, no
         * query is run and serverTimeZone_ stays null.
         */
        public void initServerTimeZoneInfo(Connection connection) throws SQLException {
            if (null != serverTimeZone_) {
                // Once this is known, there is no need to get it again.
                return;
            }
            if (supportsTimestampWithTimeZone_) {
                // only DB2 v10+ for z/OS gets here.
                final String sql = "select current time zone from sysibm.sysdummy1 fetch first 1 rows only with UR for read only";
                Statement stmt = null;
                ResultSet rs = null;
                try {
                    stmt = connection.createStatement();
                    rs = stmt.executeQuery(sql);
                    if (rs.next()) {
                        // The register is read as a signed hhmmss number. For example "-53000"
                        // loses its sign, is padded to "053000", gets the sign back as "-053000"
                        // and becomes "-05:30". Seconds are dropped. An empty value makes
                        // charAt(0) throw.
                        String decimal6zone = rs.getString(1).trim();
                        String signChar;
                        if (decimal6zone.charAt(0) == '-') {
                            signChar = "-";
                            decimal6zone = decimal6zone.substring(1);
                        } else {
                            signChar = "+";
                        }
                        int decimal6length = decimal6zone.length();
                        if (decimal6length < 6) {
                            String zeroes = "000000";
                            decimal6zone = zeroes.substring(0, 6 - decimal6length) + decimal6zone;
                        }
                        decimal6zone = signChar + decimal6zone;
                        // build this string as +05:30
                        serverTimeZone_ = decimal6zone.substring(0, 3) + ":" + decimal6zone.substring(3, 5);
                    }
                } finally {
                    // close result set, then close the statement.  But, ignore all throwables.
                    if (null != rs) { try{ rs.close(); } catch (Throwable t){} }
                    if (null != stmt) { try{ stmt.close(); } catch (Throwable t){} }
                }
            }
        }

        /**
         * Returns false when the literal needs a feature that the JCC driver or the server lacks.
         * A null literal throws NullPointerException when trim is called.
         */
        public boolean testIsTimestampSubstitutionOK(String literalValue) {
            boolean timeZonePresent;

            String trimmedValue = literalValue.trim();
            int lengthOfValue = trimmedValue.length();
            boolean retValue = true; // defaults to true

            timeZonePresent = isTimezonePresent(trimmedValue);
            if (timeZonePresent) {
                // time zone is present, so JCC and the database must support timestamps with time zone
                if (!(Configuration.doesJccVersionSupportFeature(1)) || !supportsTimestampWithTimeZone_) {
                    return false;
                }
                // The last '+' or '-' is taken as the start of the zone, so the hyphens in the
                // date part never count. isTimezonePresent has already found a sign in the last 6
                // characters.
                int zoneMinusIndicator = trimmedValue.lastIndexOf("-");
                int zonePlusIndicator = trimmedValue.lastIndexOf("+");
                int zoneIndicator = (zoneMinusIndicator > zonePlusIndicator) ? zoneMinusIndicator : zonePlusIndicator;
                // remove the time zone
                trimmedValue = trimmedValue.substring(0, zoneIndicator).trim();
                lengthOfValue = trimmedValue.length();
            }

            int periodPoint = trimmedValue.indexOf('.');
            // Any fractional part at all, whatever its length, needs both JCC feature 1 and
            // timestamp precision above 6.
            if (periodPoint != -1) {
                int digitsAfterDecimal = lengthOfValue - periodPoint - 1;
                if (!(Configuration.doesJccVersionSupportFeature(1)) || !supportsTimestampPrecisionGreaterThan6_) {
                    return false;
                }
            }
            // without a time zone in the value, the server time zone must be known.
            if (supportsTimestampWithTimeZone_ && ((this.serverTimeZone_) == null) &&  (timeZonePresent == false) ) {
                return false;
            }
            return retValue;
        }

        /**
         * Only values longer than 6 characters are checked, and only a '+' or '-' in the last 6
         * counts. For example "...00.000000+05:30" ends in "+05:30".
         */
        public boolean isTimezonePresent(String trimmedValue) {
            int lengthOfValue = trimmedValue.length();
            boolean hasTimeZone = false;
            if (6 < lengthOfValue) {
                String last6 = trimmedValue.substring(lengthOfValue -6); 
                if (last6.contains("+") || last6.contains("-")) { // a sign in the last 6 characters starts a time zone
                    hasTimeZone = true;
                }
            }
            return hasTimeZone;
        }

        /**
         * True when a time zone is present, or when there are more than 9 fractional digits. For
         * example ".1234567890" has 10 digits.
         */
        public boolean needsDBTimestamp(String literalValue) {
            String trimmedValue = literalValue.trim();
            int lengthOfValue = trimmedValue.length();
            boolean retValue = isTimezonePresent(trimmedValue); // set if there is a time zone present.
            if (!retValue) {
                int periodPoint = trimmedValue.indexOf('.');
                if (periodPoint != -1) {
                    // A period exists, is the precision more than 9? 
                    int digitsAfterDecimal = lengthOfValue - periodPoint - 1;
                    if (9 < digitsAfterDecimal) {
                        retValue = true;
                    }
                }
            }
            return retValue;
        }
    }
    
    public enum DatabaseType { 
        DB2forZOS,
        DB2forLUW,
        DB2forIBMi,
        Derby,
        Informix,
        Oracle,
        Other; 
        
        public boolean isDB2() {
            switch (this) {
            case DB2forZOS:
            case DB2forLUW:
            case DB2forIBMi:
                return true;

            default:
                return false;
            }
        }
    };

    // returns true if the database product and version level is greater than or equal to the version input values shown here.
    public static boolean isDatabaseProductLevelGreaterThanOrEqualTo(DBInfo currentDBInfo, int targetMajorVersion, int targetMinorVersion, Character targetModificationLevel) {
        // Compares major, then minor, then modification level. A null target level ignores the
        // level. A null current level counts as '0'. Levels are compared by char code, so for
        // example 10.1 passes a 9.1.'5' target on the major version alone.
        if (null == currentDBInfo) {
            // caller does not provide info, so use a dummy one that is filled with 0.
            currentDBInfo = DBInfo.dummyDBInfo_;
        }
        if (currentDBInfo.normalizedNFMDatabaseMajorVersion_ > targetMajorVersion) {
            // major version above the target
            return true;
        } else if (currentDBInfo.normalizedNFMDatabaseMajorVersion_ == targetMajorVersion) {
            if (currentDBInfo.normalizedNFMDatabaseMinorVersion_ > targetMinorVersion) {
                // same major version, minor version above the target
                return true;
            } else if (currentDBInfo.normalizedNFMDatabaseMinorVersion_ == targetMinorVersion) {
                // major and minor version match, so if the modification level is not checked then we're done.
                if (null == targetModificationLevel) {
                    return true;
                }
                Character currentDatabaseModificationLevel = currentDBInfo.normalizedNFMDatabaseModificationLevel_;
                if (null == currentDatabaseModificationLevel) {
                    // no known modification level, so treat it as '0'.
                    currentDatabaseModificationLevel = '0';
                }
                if (currentDatabaseModificationLevel >= targetModificationLevel) {
                    // met the minimum target level.
                    return true;
                }
            }
        }
        // below the target level.
        return false;
    }

    // returns true if the database product and version level is less than the version input values shown here.
    public static boolean isDatabaseProductLevelLessThan(DBInfo currentDBInfo, int targetMajorVersion, int targetMinorVersion, Character targetModificationLevel) {
        // A null DBInfo is replaced by the dummy one, version 0.0, so any positive target major
        // version gives true.
        if (null == currentDBInfo) {
            // caller does not provide info, so use a dummy one that is filled with 0.
            currentDBInfo = DBInfo.dummyDBInfo_;
        }
        if (currentDBInfo.normalizedNFMDatabaseMajorVersion_ < targetMajorVersion) {
            // major version below the target
            return true;
        } else if (currentDBInfo.normalizedNFMDatabaseMajorVersion_ == targetMajorVersion) {
            if (currentDBInfo.normalizedNFMDatabaseMinorVersion_ < targetMinorVersion) {
                // same major version, minor version below the target
                return true;
            } else if (currentDBInfo.normalizedNFMDatabaseMinorVersion_ == targetMinorVersion) {
                // major and minor version match; with no target modification level this counts as true.
                if (null == targetModificationLevel) {
                    return true;
                }
                Character currentDatabaseModificationLevel = currentDBInfo.normalizedNFMDatabaseModificationLevel_;
                if (null == currentDatabaseModificationLevel) {
                    currentDatabaseModificationLevel = '0'; 
                }
                if (currentDatabaseModificationLevel < targetModificationLevel) {
                    return true;
                }
            }
        }
        // not below the target level.
        return false;
    }

    private static final BigInteger zeroBigInteger__ = new BigInteger("0");
    private static final BigDecimal zeroBigDecimal__ = new BigDecimal(0);
    /**
     * When negatives are not allowed, negative values become zero. Integer and Long are clamped to
     * their range, so "3000000000" read as Integer gives 2147483647. Integer, Long and BigInteger
     * reject decimal text with NumberFormatException. Any other class throws a DBException.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Number> T readStringAsNumber(String numberAsString, Class<? extends Number> T, boolean canBeNegative) throws NumberFormatException {
        if (BigInteger.class == T) {
            BigInteger bigInteger = new BigInteger(numberAsString);
            if (!canBeNegative && (bigInteger.compareTo(zeroBigInteger__) < 0)) {
                bigInteger = zeroBigInteger__;
            }
            return (T) bigInteger;
        } else if (Integer.class == T) {
            BigInteger bigInteger = new BigInteger(numberAsString);
            int newInt = toInt(bigInteger); // clamped to the int range
            if (!canBeNegative && (0 > newInt)) {
                newInt = 0;
            }
            return (T)(new Integer(newInt));
        } else if (Long.class == T) {
            BigInteger bigInteger = new BigInteger(numberAsString);
            long newLong = toLong(bigInteger);
            if (!canBeNegative && (0 > newLong)) {
                newLong = 0;
            }
            return (T)(new Long(newLong));
        } else if (BigDecimal.class == T) {
            BigDecimal bigDecimal = new BigDecimal(numberAsString);
            if (!canBeNegative && (bigDecimal.compareTo(zeroBigDecimal__) < 0)) {
                bigDecimal = zeroBigDecimal__;
            }
            return (T) bigDecimal;
        } else {
            throw ExceptionFactory.createDBException(Messages.getText("TXT_9901", T.getCanonicalName(), 115), null);
        }
    }

    /**
     * Clamps to the int range instead of wrapping, which is what BigInteger.intValue() alone would
     * do.
     */
    public static int toInt(BigInteger bigInteger) {
        if (bigInteger.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) {
            return Integer.MAX_VALUE;
        } else if (bigInteger.compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) < 0) {
            return Integer.MIN_VALUE;
        }
        return bigInteger.intValue();
    }
    
    /**
     * Clamps to the long range instead of wrapping, which is what BigInteger.longValue() alone
     * would do.
     */
    public static long toLong(BigInteger bigInteger) {
        if (bigInteger.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
            return Long.MAX_VALUE;
        } else if (bigInteger.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) < 0) {
            return Long.MIN_VALUE;
        }
        return bigInteger.longValue();
    }
}
