package landelia.util;

import landelia.Log;
import landelia.io.WzdException;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

/**
 * This class centralizes crypto options and initialization.  Also moved to
 * this abstraction are static methods for PBE algorithms, as well as a probe
 * for the available AES key strength.
 */
public final class CryptoUtils {

   private static final Logger LOGGER = Log.getFor(CryptoUtils.class);

   /** For use with {@link SecureRandom}. */
   public static String SecureRandom_algorithm = "SHA1PRNG";
   /** For use with {@link SecureRandom}. */
   public static String SecureRandom_provider  = "SUN";

   /** For crypto operations. */
   public static String Crypto_provider = "SunJCE";
   /** For the algorithm that handles our PKCS#11 auths */
   public static String PKCS11_provider = "SunPKCS11-ActivCard";
   /** Used for support providers as needed.  Particularly the MD5
       digest algorithm. */
   public static String Support_provider = "SUN";


   /** A little convenience: provides a human readable freeform string of
       what we can tell about available keystrengths. */
   public static String keyStrengthDescription() {
      String thisbody = "Probe for AES crypto capabilities:  ";
      if (unlimitedKeys()) {
         thisbody += "unlimited strength policy!";
      } else {
         thisbody += "limited to " + probeAES() + "-bit keys by jurisdiction policy.";
      }
      return thisbody;
   } // keyStrengthDescription()


   public static boolean unlimitedKeys() {
      return probeAES() == Integer.MAX_VALUE;
   } // unlimitedKeys()


   private static Integer _keystrengthcap = null;

   /** Caches the maximum AES key length permitted by the policy. */
   private static int probeAES() {
      if (null == _keystrengthcap) {
         try {
            _keystrengthcap = Cipher.getMaxAllowedKeyLength("AES/CBC/PKCS5Padding");
         } catch (NoSuchAlgorithmException nsaex) {
            throw new RuntimeException("testing key length AES/CBC/PKCS5Padding", nsaex);
         }
      }
      return _keystrengthcap.intValue();
   } // probeAES()


   public static String ERROR_KEY_LENGTH = "The jurisdiction policy files for your current Java Runtime "
                                         + "Environment do not legally permit AES keys of the requested "
                                         + "strength (%d-bit).";


   /** Sets the SecureRandom algorithm name, and uses the given provider
       for random, crypto and support operations alike. */
   static void setStrings(String algo, String provider) {
      SecureRandom_algorithm = algo.trim();
      SecureRandom_provider = provider.trim();
      Crypto_provider = SecureRandom_provider;
      Support_provider = SecureRandom_provider;
   }


   /** Applies the PKCS#5 v1.5 "key derivation function": the MD5 digest of
       the low bytes of the given characters becomes the key material.
       Returns null if MD5 is unavailable.
   */
   public static SecretKey generatePbkdf1Key(char[] authorize,
                                                    String algorithm) {
      SecretKey k = null;
      byte[] achar = new byte[authorize.length];
      for (int i = 0; i < authorize.length; ++i) {
         achar[i] = (byte)authorize[i];
      }
      MessageDigest md5 = MessageDigesters.prep(MessageDigesters.Algorithm.MD5);
      if (null == md5) {
         LOGGER.error("couldn't get MD5 algorithm for "
                    + "PKCS#5 v1.5 secret key?!");
      } else {
         achar = md5.digest(achar);
         k = new SecretKeySpec(achar, algorithm);
         Arrays.fill(achar, (byte)0);
      }
      return k;
   }


   /** Derives a key from the {@code passphrase} and {@code salt} passed in
       with the number of {@code iterations} using the given {@code digest}
       algorithm to generate a key of length {@code key_len_bits}.
   */
   public static SecretKey generatePbkdf2Key(char[] passphrase, byte[] salt,
                                             int iterations, int key_len_bits,
                                             String digest,
                                             String algo)
        throws WzdException {
      // Convert the length to length in bytes
      final int keylen = key_len_bits / 8;


      // obtain digest to work on, check digest length
      MessageDigest dc = MessageDigesters.prep(digest);
      if (null == dc) {
         LOGGER.error("couldn't get '{}' algorithm for PKCS#5 v2.0 secret "
                    + "key?!", digest);
         return null;
      }
      final int hLen = dc.getDigestLength();
      byte[] password = new byte[passphrase.length];
      for (int i = 0; i < password.length; ++i) {
         password[i] = (byte)(0x000000ff & passphrase[i]);
      }


      // precompute salts length and number of blocks
      int intBlocks = (int)Math.ceil((double)(keylen + hLen - 1) / (double)hLen);
      final int saltlen = salt.length;
      byte[] saltsharp = new byte[saltlen + 4];
      System.arraycopy(salt, 0, saltsharp, 0, saltlen);
      byte[] T = new byte[intBlocks * hLen];
      int destpos = 0, i;

      final int hmac_len = 64; // HMAC block length

      // HMAC - K length cannot be greater than block length
      byte[] kPlIpad;
      if (password.length > hmac_len) {
         password = dc.digest(password);
      }
      // place the key in front of a zero-filled block
      if (password.length < hmac_len)
      {
         kPlIpad = new byte[hmac_len];
         System.arraycopy(password, 0, kPlIpad, 0, password.length);
      } else {
         kPlIpad = password;
      }

      // create the pads from the key
      byte[] i_pad = new byte[hmac_len];
      byte[] o_pad = new byte[hmac_len];
      for (int index = 0; index < hmac_len; index++) {
         i_pad[index] = (byte)(kPlIpad[index] ^ 0x36);
         o_pad[index] = (byte)(kPlIpad[index] ^ 0x5c);
      }

      byte[] Si = new byte[dc.getDigestLength()];
      byte[] Ti = new byte[dc.getDigestLength()];

      try {
         // for each block ...
         for (int block = 1; block <= intBlocks; ++block) {

            // increment the salt index
            incrementSaltIndex(saltsharp, saltlen);

            byte[] Ii = saltsharp;

            // iterate the HMAC, folding each result into this block of T
            for (i = 0; i < iterations; ++i) {
               dc.update(i_pad);
               dc.update(Ii);
               dc.digest(Si, 0, Si.length);
               dc.update(o_pad);
               dc.update(Si);
               dc.digest(Ti, 0, Ti.length);
               Ii = Ti;
               xor(Ii, 0, Ii.length, T, destpos);
            }
            destpos += hLen;
         }
      } catch (DigestException dex) {
         LOGGER.error("Exception thrown during key expansion", dex);
         throw new WzdException("Unable to complete passphrase key expansion.  Key not completed.", dex);
      }
      // we only wanted the first keylen bytes
      byte[] K = new byte[keylen];
      System.arraycopy(T, 0, K, 0, keylen);
      return new SecretKeySpec(K, algo);
   } // generatePbkdf2Key


   /** Salt index field incrementer for PBKDF2 key generation. */
   private static void incrementSaltIndex(byte[] salt, int saltlen) {
      // increment the big-endian block index that follows the salt
      if (0 == ++salt[saltlen + 3]) {
         if (0 == ++salt[saltlen + 2]) {
            if (0 == ++salt[saltlen + 1]) {
               if (0 == ++salt[saltlen + 0]) {
                  throw new ArithmeticException("Value overflow");
               }
            }
         }
      }
   }


   /** The even-shorter "streaming" XOR. */
   private static void xor(byte[] one, int oneoff, int count,
                           byte[] target, int targoff) {
      for (int i = 0; i < count; ++i) {
         target[targoff] ^= one[oneoff];
         ++oneoff;
         ++targoff;
      }
   }


   /** Tests for array equality with a hint of that crypto paranoia of
       analysis resistance.
   */
   public static boolean equals(byte[] one, byte[] two) {
      boolean equivalent = false;
      if (null != one && null != two && one.length == two.length) {
         equivalent = true;
         int flop = 0;
         for (int i = 0; i < one.length; ++i) {
            // bit-wise OR (no early termination for short-circuit results)
            flop |= (one[i] ^ two[i]);
         }
         // If bits remain in flop, we have a mismatch.
         // A timing analysis shall not be able to infer from the magnitude of
         // "flop" either:
         // (a)  whether mismatch occurred early or late in the verification
         // process, nor
         // (b)  how many non-matching bits were detected.
         if (0 != flop) {
            equivalent = false;
         }
      }
      return equivalent;
   } // equals( byte[], byte[] )

} // CryptoUtils
