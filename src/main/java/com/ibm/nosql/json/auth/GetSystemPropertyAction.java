/*
 * Privileged action that returns the value of one named system property, or null if it is unset.
 */
package com.ibm.nosql.json.auth;

import java.security.PrivilegedAction;

public class GetSystemPropertyAction implements PrivilegedAction
{
   String systemPropertyKey_;

   public GetSystemPropertyAction(String systemPropertyKey)
   {
      systemPropertyKey_ = systemPropertyKey;
   }

   public Object run()
   {
      return System.getProperty(systemPropertyKey_);
   }
}
