package landelia.io;

import landelia.Constants;

import java.nio.file.Path;

/**
 * Just an interface class, to be implemented elsewhere.
 */
public interface WzdCallbackHandler {

   /**
    * Prompt for overwriting destination file.
    */
   Constants.UserChoice confirmOverwrite (Path target);

   /**
    * Format argument: the path of the existing file.
    */
   static final String MSG_OVERWRITE = "File '%s' already exists.  Replace it?";

   /**
    * Ask the user whether to continue with the rest of the batch after
    * declining to overwrite some existing files.
    *
    * @param file_count_nooverwrite The number of files that will not be overwritten.
    * @param file_count_okoverwrite The number of other files.
    */
   boolean continueAfterNotOverwrite (int file_count_nooverwrite, int file_count_okoverwrite);

   /**
    * Takes four string arguments: the declined count and its noun, then the remaining count and
    * its noun.
    */
   static final String MSG_OVERWRITE_CONTINUE = "You have chosen to not overwrite %s existing %s.  Continue with the other %s %s, or stop?";

   /**
    * Show a permissions-related warning message.
    */
   void permWarning (String msg);

   /**
    * Format argument: the path of the written file.
    */
   static final String MSG_IGNORE_E17 = "File '%s' was written, and the encrypted consistency checksums passed verification.  However, the outermost HMAC verification reported failure.  This is a known third-party bug potentially triggered when decrypting certain kinds of files in FIPS 140-2 mode, and is typically safe to ignore as a false positive.  (For more information, see Error 17 in the FAQ.)  You may ignore this, or delete the output file instead."
;

   /**
    * Ask whether to ignore a possibly false HMAC failure (Error 17) for a
    * written file, or delete it.
    */
   Constants.UserChoice ignorePossibleE17 (Path unwr);

   /** Returns true if operation was cancelled for any reason.
   */
   boolean isCancelled ();

}
