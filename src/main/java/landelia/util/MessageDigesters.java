package landelia.util;

import landelia.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/** Message digest utilities, for byte arrays as well as files read
    in fixed-size chunks.  */
public class MessageDigesters
{    
     /** Message digest algorithms used throughout EW, pairing the name a user
         enters with the name Java needs. */
    public static enum Algorithm
    {
        MD5   ("md5",    "MD5"),
        SHA1  ("sha1",   "SHA-1"),
        /**
         * SHA2 and SHA256 share the Java name SHA-256, so a lookup by Java name finds SHA2 first.
         */
        SHA2  ("sha2",   "SHA-256"),
        SHA256("sha256", "SHA-256"),
        SHA384("sha384", "SHA-384"),
        SHA512("sha512", "SHA-512");
        
        /** The value of the algorithm as it would be entered by the user
            from the CLI or in the GUI combo box.*/
        public final String arg;
        
        /** The name required by Java's MessageDigest to engage it.*/
        public final String algorithm;
        
        /**
         * Stays 1 until prep has run for this constant. Being enum state, it is shared by all
         * callers.
         */
        private int bytelength = 1;
        
        private Algorithm (String arg, String algorithm)
        {
            // Lower-cased so that mapAlgEnum can compare against its lower-cased input.
            this.arg = arg.toLowerCase();
            // prep(String) compares against this value exactly, so the name must be given as
            // "SHA-256", not "sha-256".
            this.algorithm = algorithm.toUpperCase();
        }
        
        /** Literally a sequence of 0x00 bytes for the length of the hash. */
        public byte[] zerofail(){
            // Before the first prep for this constant this is a single zero byte; afterwards it
            // is, for example, 32 bytes for SHA-256.
            return new byte[bytelength];
        }
    } /* Algorithm */
    
    private static final Logger LOGGER = Log.getFor(MessageDigesters.class);
    /**
     * Files are read 16384 bytes at a time.
     */
    private static final int BUFSIZE = 16384;
    
    /** Returns a new digest for the algorithm and records its digest
        length, or null if the platform does not implement it. */
    public static MessageDigest prep(Algorithm alg) {
        try {
            MessageDigest md = MessageDigest.getInstance(alg.algorithm);
            alg.bytelength = md.getDigestLength();
            return md;
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Requested checksum algorithm '{}' not implemented on " +
                         "this platform!  {}", alg.algorithm, Log.d(e));
            return null;
        }
    }
    
    /**
     * Matches on the Java name, not the user argument. A miss is logged and gives null.
     */
    public static MessageDigest prep(final String algorithm){
       Algorithm match = null;
       for (Algorithm next : MessageDigesters.Algorithm.values()) {
           if (algorithm.equals(next.algorithm)) {
                match = next;
                break;
           }
        }

        if (null == match){
           LOGGER.error("Request for algorithm '{}' could not be matched!", algorithm);
           return null;
        }

       return MessageDigesters.prep(match);
    } /* prep() */
    
    public static byte[] hash(Algorithm algo, byte[] input){
        final MessageDigest md = MessageDigesters.prep(algo);
        // Null when the platform lacks the algorithm.
        return (null == md ? null : md.digest(input));
    }
    
    /** Digests one file with one algorithm. */
    public static byte[] hashone(Algorithm algo, File f)
    throws IOException, InterruptedException
    {
        final MessageDigest md = MessageDigesters.prep(algo);
        if (null == md)
           return null;

        // Check this object.
        try
        {
            // AutoCloseable scheduling parenthesis.
            try (final InputStream is =
                new BufferedInputStream(new FileInputStream(f)))
            {
                byte[] b = new byte[BUFSIZE];
    
                // Run until the file is fully extracted.
                int read;
                do
                {
                    // Checked once per chunk. Thread.interrupted clears the interrupt status
                    // before the exception is thrown.
                    if (Thread.interrupted())
                        throw new InterruptedException("MessageDigesters hashone interrupted");
                    
                    // A count of -1 marks end of file and ends the loop; only positive counts
                    // reach the digest.
                    read = is.read(b);   // Current record size.
                    if (read > 0)
                        md.update(b, 0, read); // Append to current digest.
                }
                while (read != -1);
            } /* digest work */
        } catch (IOException ioe) {
            LOGGER.error("File '{}' could not be read for a checksum:  {}",
                         f.getPath(), Log.d(ioe));
            // Logged here and rethrown, so callers still see the original exception.
            throw ioe;
        }

        // digest() finishes the computation and resets the digest.
        return md.digest();
    }
    
    /** Computes more than one hash value by reading a file only once. 
        <p>
        The results are in the same order as the given algorithms; an
        algorithm the platform lacks yields null. */
    public static List<byte[]> hashmulti( List<Algorithm> algos, File f)
    throws IOException, InterruptedException
    {
        final List<MessageDigest> digests = new ArrayList<>();
        for (Algorithm next : algos) {
            // Unavailable algorithms add null so positions still match the input list. Those
            // entries are skipped while reading.
            digests.add(MessageDigesters.prep(next));
        }
        
        // Each entry in the digests list is a single message digest operation
        // set up for the algorithm that was at that index in the input.

        // Check this object.
        try
        {
            // AutoCloseable scheduling parenthesis.
            try (final InputStream is =
                new BufferedInputStream(new FileInputStream(f)))
            {
                byte[] b = new byte[BUFSIZE];
    
                // Run until the file is fully extracted.
                int read;
                do
                {
                    if (Thread.interrupted())
                        throw new InterruptedException("MessageDigesters hashmulti interrupted");
                    
                    read = is.read(b);   // Current record size.
                    if (read > 0)
                        for (MessageDigest next : digests) // Append to current digests.
                            if (next != null)
                                next.update(b, 0, read);
                }
                while (read != -1);
            } /* digest work */
        } catch (IOException ioe) {
            LOGGER.error("File '{}' could not be read for a checksum:  {}",
                         f.getPath(), Log.d(ioe));
            throw ioe;
        }

        List<byte[]> results = new ArrayList<>();
        for (MessageDigest next : digests) {
            // Each digest is finished once, after the single pass over the file.
            results.add(next != null? next.digest() : null);
        }

        return results;
    } /* hashmulti() */

    /** Maps a user-entered algorithm name (case-insensitive) to the name of
        its enum constant, or null if there is none.
    */
    public static String mapAlgEnum(String lcarg)
    {
        // "SHA256" and "sha256" both give "SHA256", while "sha-256" gives null. The result suits
        // Algorithm.valueOf.
        lcarg = lcarg.toLowerCase();

        // Match against the lower-case argument value, not the enum name.
        for (Algorithm next : MessageDigesters.Algorithm.values())
            if (lcarg.equals(next.arg))
                return next.name();

        // Not a valid option.
        return null;
    }
}
