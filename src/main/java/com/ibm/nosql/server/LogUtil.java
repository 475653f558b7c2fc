package com.ibm.nosql.server;

public class LogUtil {
  public static final String LF_STR = "\n";
  
  /**
   * Recurses through the cause chain and stops at the first cause that is not an Exception.
   */
  public static final String getFullTrace(Exception exc)  {
  	StringBuffer sb = new StringBuffer();
    
    sb.append(exc.getClass().getName() + " : " + exc.getMessage() + LF_STR);

    StackTraceElement[] ste = exc.getStackTrace();
    
    for (int iStackElement = 0; iStackElement < ste.length; iStackElement++) {
    	sb.append("\t at " +  ste[iStackElement] + LF_STR);
    }
    
    // Append the cause chain, as long as each cause is an Exception
    Throwable cause = exc.getCause();
    if ((cause != null) && (cause instanceof Exception)) {
    	sb.append("Caused by: " + getFullTrace((Exception)cause));
    }
    
    return sb.toString();
  }
  
  /*
   * Replaces ':' and '%' in a log file name
   */
  public static String sanitizeFilename(String name) {
    // Null is returned unchanged.
    if (null == name) {
      return name;
    }

    // For example, "host:27017%1" becomes "host.27017_1".
    String file = name.replace(':', '.');
    return file.replace('%', '_');
  }
}
