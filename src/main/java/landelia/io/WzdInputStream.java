package landelia.io;

import landelia.Log;
import landelia.util.Ciphers;
import landelia.util.CryptoUtils;

import java.io.InputStream;
import java.security.KeyPair;

import javax.crypto.SecretKey;

import org.slf4j.Logger;

/**
 * Public access wrapper to WZD file data.  Entries are read in order with
 * nextEntry(), and the contents of the current entry are read as an
 * InputStream.  Verification completes in verifyAndClose().
 *
 * This wrapper handles differences in file format version.
 */
public abstract class WzdInputStream extends InputStream {

   private static final Logger LOG = Log.getFor (Log.Cat.WZDIO, WzdInputStream.class);

   /**
    * Create the input stream for a WZD file, choosing the implementation by
    * file format version.  Errors are logged and result in null.
    *
    * @param facts Facts about the input file, including its path and version.
    *
    * @param pass Passphrase, or null to use the key pair.
    *
    * @param pkeys Key pair used when no passphrase is given.
    *
    * @param ciphers Cipher source for newer format versions.
    *
    * @param jceProvider JCE provider name, passed to the older format reader.
    *
    * @param jcaProvider JCA provider name, passed to the older format reader.
    *
    * @param pkiProvider PKI provider name, passed to the older format reader.
    *
    * @param expectArchive Whether an archive is expected; older format files whose
    * archival flag differs are skipped.
    *
    * @return The stream, or null on failure.
    *
    * @throws WzdException From the newer format reader.
    */
   public static WzdInputStream readWZD (WzdInputFact facts,
         char[] pass, KeyPair pkeys,
         Ciphers<WzdException> ciphers,
         String jceProvider, String jcaProvider, String pkiProvider, boolean expectArchive)
            throws WzdException {

      WzdInputStream wzdi;

      // Versions 1 and 2 use the legacy reader and versions above 2 use the V3 reader. Version 0
      // is unencrypted, and negative versions log an error; all other cases return null.
      switch (facts.fver) {
         default: {
            if (facts.fver > 2) {
               wzdi = new WzdInputStreamV3 (facts, pass, pkeys, ciphers);
            } else {
               LOG.error ("Unknown file format '{}' for file '{}'.  This should never happen!  Please report this as a bug.",
                     Integer.valueOf (facts.fver), facts.path);
               wzdi = null;
            }
         }
         break;
         case 1:
         case 2: {
            wzdi = null;
            WzdInputFile legacyFile = null;
            try {
               if (null != pass) {
                  // Legacy passphrase files need a key derived from the passphrase before opening.
                  SecretKey key = CryptoUtils.generatePbkdf1Key (pass, "AES");
                  if (null == key) {
                     LOG.error ("Unable to generate a decryption key from passphrase.");
                     // break leaves the switch with wzdi still null, so the caller gets null.
                     break;
                  }
                  legacyFile = new WzdInputFile (facts.path.toFile (), key, jceProvider, jcaProvider, pkiProvider);
               } else {
                  legacyFile = new WzdInputFile (facts.path.toFile (), pkeys, jceProvider, jcaProvider, pkiProvider);
               }

               // Archive and single-file legacy inputs are not interchangeable. On a mismatch,
               // null is returned.
               if (legacyFile.isArchive () != expectArchive) {
                  LOG.warn ("Older file format archival flag doesn't match the action requested by the user!  Skipping {}", facts.path);
                  legacyFile.close ();
                  break;
               }

            } catch (Exception exc) {
               // Any exception, checked or not, becomes a logged null result. A WzdException from
               // the V3 constructor propagates instead.
               LOG.error ("Error opening older format for file {}, details follow:  {}", facts.path, exc.getMessage ());
               LOG.error ("Decryption skipped.", exc);
               break;
            }

            // Reached only when the legacy file opened and its archive flag matched.
            wzdi = new WzdInputFileWrappedAsStream (legacyFile);
         }
         break;
         case 0: {
            wzdi = null;
            LOG.error ("Can't open a decryption stream for non-encrypted file.");
         }
         break;
      // end switch (fver)...
      }

      return wzdi;
   }


   /**
    * Advance to the next entry in the stream.
    *
    * @return The next entry, or null if there are no more.
    */
   public abstract WzdEntry nextEntry () throws WzdException;

   /**
    * Verify the stream and close it.
    *
    * @return Whether verification passed.
    */
   public abstract boolean verifyAndClose () throws WzdException;

   /**
    * Early close if decryption fails.
    */
   public abstract void abortAndClose () throws WzdException;

}
