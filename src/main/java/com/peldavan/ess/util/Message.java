/*
 * Derives a DES key from a password and builds one cipher for encryption and one for decryption,
 * both with the same salt and iteration count. Bytes encrypted by one instance can therefore be
 * decrypted by any instance built from the same password. Strings go through the platform default
 * charset in both directions. The command-line entry point has three modes: it round-trips a fixed
 * test string, prints a second argument's encrypted bytes as comma-separated signed values, or
 * parses such a list from a third argument and decrypts it.
 */
package com.peldavan.ess.util;

import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/** Basic cryptography example using password-based encryption.
  */
public class Message {
  Cipher ecipher;
  Cipher dcipher;
  SecretKey key;

  /**
   * Both ciphers are initialised once here with the same key and parameters, and every later
   * encrypt and decrypt call reuses them.
   */
  public Message (char password[]) throws Exception {
   // Salt
   byte [] salt = {
     (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
     (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
   };
    int iterations = 28;  

  // Create a PBE parameter set
    PBEParameterSpec params = new PBEParameterSpec(salt, iterations);

  // Convert the password (a char array) into a PBE key
    PBEKeySpec keyspec = new PBEKeySpec(password);
    SecretKeyFactory kf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
    SecretKey pbekey = kf.generateSecret(keyspec);

 // Encrypt cleartext using this key and the parameter set
    ecipher = Cipher.getInstance("PBEWithMD5AndDES");
    ecipher.init(Cipher.ENCRYPT_MODE, pbekey, params);

 // Decrypt ciphertext using this key and the parameter set
    dcipher = Cipher.getInstance("PBEWithMD5AndDES");
    dcipher.init(Cipher.DECRYPT_MODE, pbekey, params);
  }

   public byte[] encrypt( String clearText ) throws Exception {
    return ecipher.doFinal( clearText.getBytes() );
  }

   public String decrypt( byte[] cipherText ) throws Exception {
    return new String( dcipher.doFinal( cipherText ) );
  }

 public static void main(String[] args) {
  try {
    if ( args.length == 0 ) {
      System.out.println("Usage: Message seed cleartextPwd [cipherText] | Message seed (basic demo)");
      return;
    } else if ( args.length == 1 ) {
      // Basic test/demo
      
      Message message = new Message( args[0].toCharArray() );

     // Encrypt the cleartext
      byte[] cipherBytes = message.encrypt("Test encryption string");
   
     // Decrypt the ciphertext
      System.out.println("test string Decrypted = " + message.decrypt( cipherBytes ));
      return;
    }

    Message message = new Message( args[0].toCharArray() );
    if ( args.length == 2 ) {
      // To encrypt
      byte[] cipherText = message.encrypt( args[1] );
      System.out.print("args[0] Encrypted = ");
      for ( int i=0; i < cipherText.length; i++ ) {
        // Bytes print as signed decimal values, so 0xF0 prints as -16, and a comma follows every
        // value, including the last one.
        System.out.print(cipherText[i]); System.out.print(",");
      }
      System.out.println();
    }
    else {
      // To decrypt
      StringTokenizer tokenizer;
      int i=0;

      tokenizer = new StringTokenizer(args[2],",");
      byte[] cipherBytes = new byte[tokenizer.countTokens()];
      while( tokenizer.hasMoreTokens()){
	    // Parsing each token as an int and casting it back to byte restores the signed value, so
	    // -16 becomes 0xF0 again; a trailing comma produces no empty token, so the array length
	    // matches the value count.
	    cipherBytes[i] = (byte) Integer.parseInt(tokenizer.nextToken());
	    i++;
      }

      System.out.println("Cleartext from encrypted: " + message.decrypt( cipherBytes ));
    }
  } catch (Exception e) {
    e.printStackTrace();
  }
 }
}
