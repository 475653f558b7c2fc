/*
 * Turns a BSON document's _id into a String identifier by one of several named strategies: hashing
 * the _id's text with a message digest and Base64-encoding the digest, passing the _id's text
 * through, or keeping an ObjectId's text and hashing anything else with MD5. Each constant pairs
 * the key accepted by getByKey with one calculator instance made when the enum initializes, and
 * calculateId delegates to it. The digest calculators share one static synchronized helper, so
 * hashing runs one call at a time across all constants.
 */
package com.ibm.nosql.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

import org.bson.BSONObject;
import org.bson.types.ObjectId;

import java.util.Base64;

public enum DocumentIdAlgorithm {
   MD5("MD5", new Md5IdCalculator()),
   ObjectId("ObjectId", new ObjectIdCalculator()),
   PassThrough("PassThrough", new PassThroughIdCalculator()),
   SHA_1("SHA-1", new Sha1IdCalculator()),
   SHA_256("SHA-256", new Sha256IdCalculator()),
   SHA_512("SHA-512", new Sha512IdCalculator());
   
   /**
    * Matched exactly by getByKey; the SHA keys use a hyphen, so "SHA-256" resolves but the
    * constant name "SHA_256" does not.
    */
   private final String key;
   private final IdCaclulator idCalculator;

   DocumentIdAlgorithm(String key, IdCaclulator idCalculator) {
      this.key = key;
      this.idCalculator = idCalculator;
   }
   
   /**
    * Case-sensitive scan over the constants; a null or unmatched key such as "md5" falls through
    * to the IllegalArgumentException.
    */
   public static final DocumentIdAlgorithm getByKey(String key){
      for(DocumentIdAlgorithm dia: values()){
         if(dia.key().equals(key)){
            return dia;
         }
      }
      throw new IllegalArgumentException(MessageFormat.format("Unknown document id algorithm {0} specified", key));
   }

   public String key() {
      return key;
   }

   public String calculateId(BSONObject bsonObject) {
      return idCalculator.calculate(bsonObject);
   }
   
   interface IdCaclulator {
      String calculate(BSONObject bsonObject);
   }
   
   static class Md5IdCalculator implements IdCaclulator {
      final MessageDigest digest;
      
      /**
       * Runs during enum initialization, so an unavailable algorithm surfaces as an
       * ExceptionInInitializerError the first time the enum is used.
       */
      public Md5IdCalculator() {
         try {
            digest = MessageDigest.getInstance("MD5");
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
         }
      }
      
      public String calculate(BSONObject bsonObject) {
         return DocumentIdAlgorithm.calculate(bsonObject, digest);
      }
   }

   /**
    * Each calculator keeps one stateful MessageDigest, so the digest is reset and used under the
    * enum class lock. A missing or null _id yields the text "null" rather than a hash; otherwise
    * the _id's toString text is hashed as UTF-8. An MD5 digest of 16 bytes becomes 24 Base64
    * characters, and a SHA-256 digest of 32 bytes becomes 44.
    */
   private static synchronized String calculate(BSONObject bsonObject, MessageDigest digest) {
      digest.reset();
      Object idObject = bsonObject.get("_id");
      if (idObject == null) {
         return "null";
      }
      String idAsString = idObject.toString();
      byte[] idAsBytes = null;

      try {
         idAsBytes = idAsString.getBytes("UTF-8");
         byte[] input = digest.digest(idAsBytes);
         return byteToBase64(input);
      } catch (UnsupportedEncodingException e) {
         throw new RuntimeException("Unable to encode _id into UTF-8", e);
      }
   }
   
   static class ObjectIdCalculator implements IdCaclulator {
      public String calculate(BSONObject bsonObject) {
         Object idObject = bsonObject.get("_id");
         // Any other _id, including a missing one, goes through the MD5 constant, so a missing _id
         // still gives "null".
         if(idObject instanceof ObjectId){
            return idObject.toString();
         }else{
            return MD5.calculateId(bsonObject);
         }
      }
   }
   
   static class PassThroughIdCalculator implements IdCaclulator {
      @Override
      public String calculate(BSONObject bsonObject) {
         Object idObject = bsonObject.get("_id");
         // String.valueOf turns a missing _id into "null", the same result as the digest path.
         return String.valueOf(idObject);
      }
      
   }
   
   static class Sha1IdCalculator implements IdCaclulator {
      final MessageDigest digest;
      
      public Sha1IdCalculator() {
         try {
            digest = MessageDigest.getInstance("SHA-1");
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
         }
      }
      
      @Override
      public String calculate(BSONObject bsonObject) {
         return DocumentIdAlgorithm.calculate(bsonObject, digest);
      }
      
   }
   
   static class Sha256IdCalculator implements IdCaclulator {
      final MessageDigest digest;
      
      public Sha256IdCalculator() {
         try {
            digest = MessageDigest.getInstance("SHA-256");
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
         }
      }
      
      @Override
      public String calculate(BSONObject bsonObject) {
         return DocumentIdAlgorithm.calculate(bsonObject, digest);
      }
      
   }
   
   static class Sha512IdCalculator implements IdCaclulator {
      final MessageDigest digest;
      
      public Sha512IdCalculator() {
         try {
            digest = MessageDigest.getInstance("SHA-512");
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
         }
      }
      
      @Override
      public String calculate(BSONObject bsonObject) {
         return DocumentIdAlgorithm.calculate(bsonObject, digest);
      }
      
   }
   
   /**
    * The MIME decoder ignores line separators and other characters outside the Base64 alphabet, so
    * it accepts wrapped text as well as byteToBase64 output.
    */
   public static byte[] base64ToByte(String data) throws IOException {
      return Base64.getMimeDecoder().decode(data);
    }
    
   /**
    * Basic encoder: padded output with no line breaks.
    */
   public static String byteToBase64(byte[] data){
      return Base64.getEncoder().encodeToString(data);
    }
}
