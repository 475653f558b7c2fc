/*
 * Privileged action that opens a file for writing, either overwriting it or appending to it. When
 * the file is new, it also changes the file's access flags for its owner. If that permission step
 * fails, run deletes the new file and returns null instead of a stream.
 */
package com.ibm.nosql.json.auth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

public class GetFileOutputStreamAction implements PrivilegedExceptionAction
{
   private String filePathName_ = null;

   /**
    * Either this or filePathName_ is set by the constructors; run builds file_ from the path when
    * it is still null.
    */
   private File file_ = null;

   private boolean append_ = false;

   /**
    * Get file output stream.
    * 
    * @param filePathName
    *            File path and name.
    */
   public GetFileOutputStreamAction(String filePathName, boolean append)
   {
      filePathName_ = filePathName;
      append_ = append;
   }

   /**
    * 
    * @param filePathName
    *            File path and name.
    */
   public GetFileOutputStreamAction(String filePathName)
   {
      this(filePathName, false);
   }

   /**
    * GetFileOutputStreamAction
    * 
    * @param file
    *            File.
    * @param append
    *            Append to end of file instead of overwriting.
    */
   public GetFileOutputStreamAction(File file, boolean append)
   {
      file_ = file;
      append_ = append;
   }

   /**
    * GetFileOutputStreamAction
    * 
    * @param file
    *            File.
    */
   public GetFileOutputStreamAction(File file)
   {
      this(file, false);
   }

   // Set permission on file object
   public boolean setFilePermission(File file)
   {
      // Returns false only when a reflective lookup or invoke throws. The boolean results of
      // setWritable, setReadable and setExecutable are not checked.
      try
      {
         // Change file permission
         Class cls = Class.forName("java.io.File");

         // Set the file to be writable
         Method methodWrite = cls.getMethod("setWritable", new Class[]
         { boolean.class, boolean.class });
         // Arguments are (enabled, ownerOnly), so this grants write access to the owner only.
         methodWrite.invoke(file, new Boolean(true), new Boolean(true));

         // Set the file to be readable
         Method methodRead = cls.getMethod("setReadable", new Class[]
         { boolean.class, boolean.class });
         // First clears read access for everyone, then grants it back to the owner only, leaving
         // the file readable by its owner alone.
         methodRead.invoke(file, new Boolean(false), new Boolean(false));
         methodRead.invoke(file, new Boolean(true), new Boolean(true));

         // Set the file to be executable
         Method methodExecute = cls.getMethod("setExecutable", new Class[]
         { boolean.class, boolean.class });
         // Same clear-then-grant pattern: execute is removed for all users and then granted to the
         // owner.
         methodExecute.invoke(file, new Boolean(false), new Boolean(false));
         methodExecute.invoke(file, new Boolean(true), new Boolean(true));
      }
      catch (Exception e)
      {
       return false;
      }
      
      return true;
   }

   @Override
   public Object run() throws IOException
   {
      if (file_ == null)
      {
         file_ = new File(filePathName_);
      }

      FileOutputStream fileOutputStream = null;

      // If file already exists, then file permission will not be changed
      if (file_.exists())
      {
         // Existing files keep their current permissions; only the stream is opened.
         return new FileOutputStream(file_, append_);
      }
      else
      // File did not exist before.
      {
         // Creating the stream is what creates the file, so it must exist before setFilePermission
         // can change its flags.
         fileOutputStream = new FileOutputStream(file_, append_);
         
         // change file permission
         boolean success = setFilePermission(file_);

         if (!success) // check if permission setting succeeded for the file
         {
            // The new file is removed when its permissions could not be set, and null tells the
            // caller that no stream is available.
            file_.delete(); // delete the file
            fileOutputStream = null;
         }
      }

      return fileOutputStream;
   }
}
