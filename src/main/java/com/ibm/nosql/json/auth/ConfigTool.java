/*
 * Command-line utility that adds or removes a user's credential hash in a serialized
 * CredentialCache file. main checks the arguments through processArgs, then updateCredentials
 * loads the cache, changes one entry and writes the whole cache back over the same file. A missing
 * or empty file gives an empty cache. The stored hash is an MD5 hex digest of the user, a fixed
 * separator literal and the ASCII password, and getNonce and getEncryptedPassword derive a second,
 * nonce-salted digest from it. File access and the line-separator lookup go through
 * AccessController.doPrivileged with the small action classes.
 */
package com.ibm.nosql.json.auth;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;

public class ConfigTool
{
   /**
    * Digest name passed to MessageDigest.getInstance by hexMD5, so every hash in this class uses
    * the same algorithm.
    */
   private static final String ALGORITHM = "MD5";

   private static final String version = "1.0";

   /**
    * Shared across all instances and overwritten by every getNonce call, so it only holds the most
    * recently generated nonce.
    */
   private static String nonce = null;

   // Set up line separator variable
   private static String lineSeparator__;

   /**
    * Runs once at class load, so printUsage and the error messages in processArgs can already use
    * lineSeparator__.
    */
   static
   {
      lineSeparator__ = (String) AccessController
            .doPrivileged(new GetSystemPropertyAction("line.separator"));

      // The property can come back null, and this fallback keeps the string concatenations from
      // printing "null".
      if (lineSeparator__ == null)
      {
         lineSeparator__ = "\n";
      }
   }

   public void ConfigTool()
   {

   }

   /**
    * Encodes each byte as exactly two lowercase hex digits, so the output is always twice the
    * input length; an empty array gives "".
    */
   private static String toHex(byte[] b)
   {
      StringBuilder sb = new StringBuilder();

      for (int i = 0; i < b.length; i++)
      {
         // Masking with 0xff turns the signed byte into 0..255, so byte -1 becomes "ff" instead of
         // a sign-extended "ffffffff".
         String s = Integer.toHexString(0xff & b[i]);

         // Single-digit values such as 0x0A give "a", which is padded to "0a" to keep the
         // two-characters-per-byte width.
         if (s.length() < 2)
         {
            sb.append("0");
         }

         sb.append(s);
      }

      return sb.toString();
   }

   /**
    * Returns the digest of data as 32 lowercase hex characters, because MD5 yields 16 bytes and
    * toHex doubles that.
    */
   private String hexMD5(byte[] data)
   {
      try
      {
         MessageDigest md5 = MessageDigest.getInstance(ALGORITHM);

         // A fresh instance is obtained on every call, so reset only guarantees an empty state
         // before the single update.
         md5.reset();

         md5.update(data);

         byte[] digest = md5.digest();

         String s = toHex(digest);
         
         return s;
      }
      catch (NoSuchAlgorithmException e)
      { // this should never happen unless the JDK is messed up.
         throw new RuntimeException("This JVM does not support " + ALGORITHM + " algorithm.");
      }
   }

   /**
    * Print the help/usage message for this utility.
    */
   public void printUsage()
   {
      System.out.println("  ");
      System.out
            .println("wplistener manages the registration of credentials" + " in the registration file");
      System.out.println("  ");
      System.out.println("wplistener has the following options" + lineSeparator__
            + lineSeparator__ + "-register " + lineSeparator__ + "indicating to register users"
            + lineSeparator__ + lineSeparator__ + "-user <user> " + lineSeparator__
            + "user to be registered" + lineSeparator__ + lineSeparator__ + "-password <password> "
            + lineSeparator__ + "password associated with the user above." + lineSeparator__
            + lineSeparator__ + "-registrationFile <registrationFile>" + lineSeparator__
            + "file storing the credentials" + lineSeparator__ + lineSeparator__
            + "-action (add | remove)" + lineSeparator__
            + "action specifies if the user/password has to be added or removed"
            + " from the registration file" + lineSeparator__ + lineSeparator__
            + "Usage: Adding a new user" + lineSeparator__ + "wplistener -register -user user1 "
            + "-password password1 -registrationFile "
            + "C:\\temp\\credentials.bin -action add");
      System.out.println(" ");
   }

   /**
    * Builds the stored credential: the digest of user bytes, then the separator literal, then one
    * byte per password char. It returns the hex text as bytes, not the raw digest.
    */
   private byte[] createHash(String usr, char[] pwd)
   {
      // The capacity is only an initial size hint; the stream grows if the user or password is
      // longer.
      ByteArrayOutputStream bout = new ByteArrayOutputStream(usr.length() + 20 + pwd.length);
      try
      {
         bout.write(usr.getBytes());
         bout.write(":mongo:".getBytes());
         for (char ch : pwd)
         {
            // Each char is cast straight to a byte, so only values below 128 are accepted; the
            // first such char aborts the whole hash with IllegalArgumentException.
            if (ch >= 128)
            {
               throw new IllegalArgumentException("non-ascii passwords not allowed");
            }
            bout.write((byte) ch);
         }
      }
      catch (IOException ioe)
      {
         throw new RuntimeException(ioe);
      }

      String s = hexMD5(bout.toByteArray());
      // The 32-character hex string is converted with the platform default charset, which maps hex
      // digits to one byte each.
      byte[] b = s.getBytes();
      return b;
   }

   /**
    * Hashes the concatenation nonce + usr + pwd as text. With the bytes from createHash as pwd,
    * the result is a nonce-dependent digest of the stored hash.
    */
   public String createEncryptedToken(String nonce, String usr, byte[] pwd)
   {
      String key = nonce + usr + new String(pwd);
      return hexMD5(key.getBytes());
   }

   /**
    * Builds "DB2:" followed by the current System.nanoTime value, then hex-encodes its characters,
    * so a time of 123 ends in "313233". The result is also cached in the static nonce field.
    */
   public static String getNonce()
   {
      Long nanos = new Long(System.nanoTime());
      String timeInNanos = nanos.toString();
      String value = "DB2:" + timeInNanos;

      nonce = toHex(value.getBytes());

      return nonce;
   }

   private byte[] getToken(String user, String password)
   {
      return createHash(user, password.toCharArray());
   }

   /**
    * Produces the same value a client would send when the stored token for user and password is
    * salted with nonce: first createHash, then createEncryptedToken over its hex bytes.
    */
   public String getEncryptedPassword(String nonce, String user, String password)
   {
      byte[] encryptedPassword = createHash(user, password.toCharArray());

      return createEncryptedToken(nonce, user, encryptedPassword);
   }

   /*
    * Retrieve a stream for reading a file.
    */
   private FileInputStream tryLoadingFile(String filename)
   {
      // Any PrivilegedActionException, for example a missing file, is turned into null. Callers
      // therefore cannot tell a missing file from an unreadable one.
      FileInputStream fin = null;

      try
      {
         GetFileInputStreamAction getFileInputStreamAction = new GetFileInputStreamAction(filename);

         fin = (FileInputStream) AccessController.doPrivileged(getFileInputStreamAction);
         if (fin != null)
         {
            return fin;
         }
         else
         {
            return null;
         }
      }
      catch (PrivilegedActionException e)
      {
         return null;
      }
   }

   /**
    * Returns null only for a null filename or when opening succeeded but reading failed. A file
    * that cannot be opened, or one with no available bytes, yields a new empty cache.
    */
   public CredentialCache loadCredentialCacheFromConfigFile(String filename)
   {
      CredentialCache cache = null;

      if (filename != null)
      {
         ObjectInputStream in = null;
         FileInputStream cacheFileInputStream = this.tryLoadingFile(filename);

         if (cacheFileInputStream != null)
         {
            try
            {
               // available() of zero is taken as an empty file, which would make
               // ObjectInputStream's header read fail, so a fresh cache is returned instead.
               if (cacheFileInputStream.available() != 0) // file has content
               {
                  in = new ObjectInputStream(cacheFileInputStream);

                  if (in != null)
                  {
                     // The cast requires the file to contain a serialized CredentialCache; any
                     // other object, or a corrupt stream, lands in the catch below.
                     cache = (CredentialCache) in.readObject();

                     in.close();
                  }

                  cacheFileInputStream.close();
               }
               else
               // ignore empty file
               {
                  cache = new CredentialCache();
               }

            }
            catch (Exception e)
            {
               try
               {
                  if (in != null)
                  {
                     in.close();
                  }
               }
               catch (IOException ioe)
               {
                  // ignore
               }

               try
               {
                  if (cacheFileInputStream != null)
                  {
                     cacheFileInputStream.close();
                  }
               }
               catch (IOException ioe)
               {
                  // ignore
               }

               in = null;
               cacheFileInputStream = null;
            }
         }
         else
         {
            // Reached when the file could not be opened, for example on the first registration
            // before the file exists.
            cache = new CredentialCache();
         }
      }

      return cache;
   }

   /*
    * Retrieve an stream for writing a file.
    */
   private FileOutputStream getFileOutputStream(String filename)
   {
      FileOutputStream fout = null;

      try
      {
         GetFileOutputStreamAction getFileOutputStreamAction = new GetFileOutputStreamAction(filename);

         // The action truncates an existing file, because it is created without append, so the
         // file is rewritten on every save.
         fout = (FileOutputStream) AccessController.doPrivileged(getFileOutputStreamAction);

         if (fout != null)
         {
            return fout;
         }
         else
         {
            return null;
         }
      }
      catch (PrivilegedActionException e)
      {
         return null;
      }
   }

   // Save credential cache to the file
   public String writeCredentialCacheToConfigFile(CredentialCache cache, String filename)
   {
      FileOutputStream fout = null;
      ObjectOutputStream oos = null;

      String message = null;

      fout = this.getFileOutputStream(filename);

      if (fout != null)
      {
         try
         {
            oos = new ObjectOutputStream(fout);
            // The whole cache object is serialized in one call, so the file always holds exactly
            // one object, which loadCredentialCacheFromConfigFile reads back.
            oos.writeObject(cache);

            if (oos != null)
            {
               oos.close();
            }

            if (fout != null)
            {
               fout.close();
            }
         }
         catch (IOException e)
         {
            message = "Error: Could not write it to the registration file.";

            try
            {
               if (oos != null)
               {
                  oos.close();
               }
            }
            catch (IOException ioe)
            {
               // ignore
            }

            try
            {
               if (fout != null)
               {
                  fout.close();
               }
            }
            catch (IOException ioe)
            {
               // ignore
            }

            oos = null;
            fout = null;
         }
      }
      else
      {
         // Reached when the stream could not be created, including when permission setting on a
         // new file failed and the action returned null.
         message = "Error: Could not write it to the registration file.";
      }

      return message;
   }

   /**
    * Read, modify and write happen as separate steps with no locking, so concurrent runs on the
    * same file can overwrite each other's changes.
    */
   public void updateCredentials(String user, String password, String filename, String action)
   {
      String message = null;
      String message2 = null;

      CredentialCache cache = loadCredentialCacheFromConfigFile(filename);

      // A null cache means the file could not be deserialized; nothing is written then, so an
      // unreadable file is not replaced by an empty cache.
      if (cache != null)
      {
         // Any action other than "add" removes the entry. processArgs only lets "add" or "remove"
         // through.
         if (action.equalsIgnoreCase("add"))// add entry
         {
            // password is needed only on this branch; for remove it may be null, as main allows.
            byte[] token = getToken(user, password);
            // Update entry
            message = cache.updateNewEntry(user, token);
         }
         else
         // remove entry
         {
            // Remove entry
            message = cache.removeEntry(user);
         }

         // Save cache
         message2 = this.writeCredentialCacheToConfigFile(cache, filename);

         // A write failure message takes precedence over the cache's own result message, since the
         // change was not saved.
         if (message2 != null)
         {
            System.out.println(message2);
         }
         else
         {
            System.out.println(message);
         }
      }
   }

   public String getVersion()
   {
      return version;
   }

   /**
    * Never returns: it prints the message and usage, then ends the JVM with status -1.
    */
   private void reportError(String message)
   {
      System.out.println(message);
      printUsage();
      System.exit(-1);
   }

   /**
    * Returns a four-slot array indexed user, password, registration file, action, with null for
    * any option that was not given. Errors and -help or -version end the process instead of
    * returning.
    */
   public String[] processArgs(String args[])
   {
      int i = 0;
      String option = null;
      // Slot order here is the contract main relies on when unpacking options[0] to options[3].
      String[] options = new String[4];
      int len = args.length;
      String command = "";

      // Report too many arguments before processing any of them
      if (len > 9)
      {
         // Nine is the longest valid command line: -register plus four option/value pairs.
         reportError("Error: Extra arguments provided." + lineSeparator__);
      }

      for (; i < len; i++)
      {
         option = args[i];
         if (option.equalsIgnoreCase("-help"))
         {
            printUsage();
            System.exit(-1);
         }
         else if (option.equals("-version"))
         {
            // Unlike the other options, -version is matched case-sensitively. It prints and exits,
            // so options after it are never processed.
            System.out.println(this.getVersion());
            System.exit(-1);

         }
         else if (option.equalsIgnoreCase("-register"))
         {
            // the only task of this tool; nothing to store
         }
         else if (option.equalsIgnoreCase("-user"))
         {
            // A following argument that starts with "-" is treated as a missing value, so a user
            // name such as "-x" cannot be given.
            if ((i + 1 < len) && (!args[i + 1].startsWith("-")))
            {
               // Pre-increment consumes the value so the loop does not read it again as an option.
               options[0] = args[++i];
               if (options[0].trim().equals("")) // blank is not allowed for
               // user
               {
                  reportError("Error: Blank user is not allowed." + lineSeparator__);
               }
            }
            else
            {
               reportError("Error: Null user is not allowed." + lineSeparator__);
            }

         }
         else if (option.equalsIgnoreCase("-password"))
         {
            if ((i + 1 < len) && (!args[i + 1].startsWith("-")))
            {
               options[1] = args[++i];
               if (options[1].trim().equals("")) // blank is not allowed for
               // password

               {
                  reportError("Error: Blank password is not allowed." + lineSeparator__);
               }
            }
            else
            // null is not allowed for password
            {
               reportError("Error: Null password is not allowed." + lineSeparator__);
            }

         }
         else if (option.equalsIgnoreCase("-registrationFile"))
         {
            if ((i + 1 < len) && (!args[i + 1].startsWith("-")))
            {
               options[2] = args[++i];

            }
            else
            // null is not allowed for registrationFile
            {
               reportError("Error: Null registration file is not allowed." + lineSeparator__);
            }
         }
         else if (option.equalsIgnoreCase("-action"))
         {
            if ((i + 1 < len) && (!args[i + 1].startsWith("-")))
            {
               // The value is checked before it is consumed. An invalid action exits through
               // reportError, so options[3] only ever holds add or remove in any case.
               if ((!args[i + 1].equalsIgnoreCase("add"))
                     && (!args[i + 1].equalsIgnoreCase("remove")))
               {
                  reportError("Error: Incorrect action value:" + args[i + 1]
                        + lineSeparator__);
               }

               options[3] = args[++i];
            }
            else
            // null is not allowed for action
            {
               reportError("Error: Null action is not allowed." + lineSeparator__);
            }

         }
         else
         // Incorrect usage.
         {
            // Echoes the whole command line, not just the unknown option, before printing usage
            // and exiting.
            for (int j = 0; j < len; j++)
            {
               command += args[j] + " ";
            }

            System.out.println("Error: Incorrect usage: wplistener " + command);
            System.out.println(" ");

            printUsage();
            System.exit(-1);
         }
      }

      return options;
   }
   
   public static void main(String[] args) throws Exception
   {
      String user = null;
      String password = null;
      String registrationFile = null;
      String action = null;
      ConfigTool rc = new ConfigTool();

      // Handled before processArgs because the loop there would otherwise return an all-null array
      // silently.
      if (args.length == 0) // display help if no argument is specified
      {
         rc.printUsage();
         System.exit(-1);
      }
      
      /**
       * Report error, if any, and process the arguments.
       */
      String[] options = rc.processArgs(args);

      /**
       * Get parameters.
       */
      // Retrieve options
      user = options[0];
      password = options[1];
      registrationFile = options[2];
      action = options[3];
      

      if (user == null)
      {
         System.out.println("Error: Required \"option: user\" is missing ");
         rc.printUsage();
         System.exit(-1);
      }

      // Password is only mandatory for add. When action is missing this check is skipped and the
      // action check below exits instead.
      if (password == null && action!=null && action.equalsIgnoreCase("add"))
      {
         System.out.println("Error: Required \"option: password\" is missing ");
         rc.printUsage();
         System.exit(-1);
      }

      if (registrationFile == null)
      {
         System.out.println("Error: Required \"option: registration\" is missing ");
         rc.printUsage();
         System.exit(-1);
      }

      if (action == null)
      {
         System.out.println("Error: Required \"option: action\" is missing ");
         rc.printUsage();
         System.exit(-1);
      }
      
    
     
      /**
       * Update credentials cache
       */
      rc.updateCredentials(user,password,registrationFile,action);
      
   }
}
