/*
 * Privileged action that opens filePathName_ for reading and returns the FileInputStream. An open
 * failure surfaces to doPrivileged callers as a PrivilegedActionException.
 */
package com.ibm.nosql.json.auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

public class GetFileInputStreamAction implements PrivilegedExceptionAction
{
   private String filePathName_ = null;

   /**
    * Get input stream from the file.
    * 
    * @param filePathName
    *            File path and name.
    */
   public GetFileInputStreamAction(String filePathName)
   {
      filePathName_ = filePathName;
   }

   @Override
   public Object run() throws IOException
   {
      // The path is resolved only when run is called, not in the constructor.
      File file = new File(filePathName_);
      FileInputStream fileInputStream = new FileInputStream(file);

      return fileInputStream;
   }

}
