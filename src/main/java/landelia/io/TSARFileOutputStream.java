package landelia.io;

import landelia.Constants;
import landelia.Log;
import landelia.util.FileUtils;
import landelia.util.SPRNG;
import landelia.util.SysUtils;
import landelia.wizard.EncryptionWizard;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/** 
 * A writeable file whose data is staged in a holding file until close().
 *
 * The destination file is opened and locked when the stream is created, and
 * data written goes to a randomly named holding file in the same directory.
 * On close(), the holding file is moved over the destination.  If that fails,
 * another attempt is registered to run at program exit; if that attempt fails
 * too, the holding file is removed unless the "keep" override is active.
 *
 * With the "single" override, no holding file is used and data is written
 * straight to the destination.
 */
public class TSARFileOutputStream extends FilterOutputStream {

   private static final Logger LOG = Log.getFor (Log.Cat.WZDIO, TSARFileOutputStream.class);
   // Keep track of destination files allocated for or by us.
   private static final Set<Path> OURS = new HashSet<> ();

   // buffer size for files we create
   private static final int BUFSIZE = EncryptionWizard.getStaticParam ("io.holdbuf", "holding buffer size", 0x40000); // 256KiB
   // Initialized once, in the static block below.
   private static SecureRandom RNG;

   private static final boolean ONEFILE_P; // all data straight to the destination, if true
   private static final boolean KEEP_P; // keep holding files if we create them (meaningless for one-file)
   static { // debug override of the holding-output mode
      boolean onefile = false, keep = false;
      // Unrecognised override values leave both flags false, the same as "remove", and nothing is
      // logged for them.
      String override = Constants.isDebugVal ("io.holdoutput");
      if (null != override && !override.isEmpty ()) {
         boolean known = true;
         switch (override) {
            case "remove":
               // "remove" only restates the defaults; it is listed so that it counts as known and
               // gets logged.
               onefile = false;
               keep = false;
               break;
            case "keep":
               keep = true;
               break;
            case "single":
               onefile = true;
               break;
            default:
               known = false;
               break;
         }
         if (known)
            LOG.info ("Override holding output now '{}'", override);
      }
      ONEFILE_P     = onefile;
      KEEP_P        = keep;

      // One-file mode never names holding files, so RNG stays null; mknew returns before it would
      // use RNG.
      if (ONEFILE_P)
         RNG = null;
      else { // random names are used for holding files
         SecureRandom secrandgenerator = SPRNG.rng ();
         // Throwing here fails class initialisation, so no stream can be made without a generator.
         if (null == secrandgenerator)
            throw new ExceptionInInitializerError ("secure PRNG creation failure in TSARFOS");

         RNG = secrandgenerator;
      }

   }

   /**
    * me is the holding file and dest is the final destination.
    */
   private Path me, dest;
   private FileChannel dest_chan, holding_chan;
   /**
    * 0 = open, 1 = channels closed and move attempted, 2 = moved. close() and finalize() both
    * branch on this value.
    */
   private int state;


   /**
    * Create an output stream for the given destination.  Unless in one-file
    * mode, the destination file is opened and locked immediately and data
    * goes to a holding file.  Errors while preparing the destination are
    * logged and rethrown.  Caller should usually close() this stream
    * deterministically; finalize() makes a best-effort attempt otherwise.
    *
    * @param dest_path The final destination filename.
    * @param ensureParent If true, parent directory of output file (if any) is created.
    * @param holdingNameOut If non-empty, element 0 is set to the chosen holding
    * file name, without any parent path.
    *
    * @throws IOException If the destination can't be prepared or the holding
    * file can't be created.
    */
   public static java.io.OutputStream mknew (Path dest_path, boolean ensureParent, Path... holdingNameOut) throws IOException {

      if (null == dest_path)
         throw new NullPointerException ("TSAROutput mknew called with null destination");

      // The path is recorded before any check, so it counts as ours even if preparing it fails
      // below.
      OURS.add (dest_path);
      Path par = dest_path.getParent (), local_holdname;
      if (ensureParent && null != par)
         FileUtils.ensureDir (par);

      // A bare relative name has no parent component; its holding file goes in the working
      // directory, where the name itself resolves.
      if (null == par)
         par = dest_path.toAbsolutePath ().getParent ();

      if (ONEFILE_P) {
         LOG.trace ("Opening stream for [non-]holding file '{}'", dest_path);
         return Files.newOutputStream (dest_path);
      }

      // Pick a random, not yet existing holding file name next to the destination.
      final String basefn = dest_path.getFileName ().toString ().replaceAll ("\\W", "");
      final String holdfmt = new StringBuilder ("ewzd.").append (basefn).append ("%d").append (".tmp").toString ();

      do {
         // There are only 1000 candidate names per destination. A name can still be taken between
         // this check and createNewFile, which is why that call's result is checked.
         local_holdname = par.resolve (String.format (holdfmt, RNG.nextInt (1000)));
      } while (Files.exists (local_holdname));

      LOG.trace ("For destination file '{}', decided on holding pathname '{}'.", dest_path, local_holdname);
      // The varargs parameter serves as an optional out parameter.
      if (holdingNameOut.length > 0)
         holdingNameOut [0] = local_holdname.getFileName ();

      FileChannel ochan = null;
      try {
         OpenOption[] oopts = new OpenOption [] {
            StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.CREATE
         };

         // TRUNCATE_EXISTING empties an existing destination right away, before any data is
         // staged.
         ochan = FileChannel.open (dest_path, oopts);
         // Lock the first two bytes of the destination.
         if (null == ochan.tryLock (0, 2, false)) {
            try {
               ochan.close ();
            } catch (IOException iox) {
               // ignore
            }
            throw new IOException (String.format ("Destination file '%s' is in use by another program!", dest_path.toString ()));
         }

         // The probe makes an unwritable destination fail here, before anything is staged. The
         // position is then reset; the move on close replaces this content.
         ochan.write (ByteBuffer.wrap ((
               "This is a write capabilities probe.\n" +
               local_holdname.toString () + "\n")
            .getBytes ()));
         ochan.position (0);
      } catch (Exception x) {
         if (x instanceof OverlappingFileLockException)
            LOG.error ("Error locking destination file '{}' because of another transformation with that output.", dest_path.toString ());
         else
            LOG.error (String.format ("Error preparing destination file '%s', stack trace follows.", dest_path.toString ()), x);

         if (null != ochan) // implicitly frees lock
            FileUtils.close_seriously (ochan);

         throw x; // rethrow after logging
      }

      File hfp = local_holdname.toFile ();
      final FileChannel hold_chan;
      try {
         // This fails if the name was taken after the existence check. The locked destination
         // channel is closed before giving up, here or on any failure below.
         if (!hfp.createNewFile ()) {
            LOG.error ("Could not create temporary file for holding '{}'.", local_holdname);
            ochan.close (); // implicitly frees lock
            throw new IOException ("Holding file already exists, see log for details.");
         }
         else
            FileUtils.sanePermissions (local_holdname, false);

         LOG.trace ("Opening channel and stream for holding file '{}'", local_holdname);
         // The file was just created above, so CREATE is not needed.
         hold_chan = FileChannel.open (local_holdname, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
      } catch (Exception x) {
         FileUtils.close_seriously (ochan); // implicitly frees lock
         throw x;
      }
      return new TSARFileOutputStream (
                  local_holdname, dest_path, hold_chan, ochan,
                  new BufferedOutputStream (Channels.newOutputStream (hold_chan), BUFSIZE) {
                     @Override public void close () throws IOException {
                        try {
                           super.close (); // may flush
                        } finally {
                           Arrays.fill (buf, (byte) 0);
                        }
                     }
                  });
   }

   /**
    * Matching uses Path.equals against the paths passed to mknew, so the same file spelled
    * differently does not match.
    */
   public static boolean isCreatedByUs (Path p) {
      return OURS.contains (p);
   }

   private TSARFileOutputStream (Path me, Path dest, FileChannel holding_chan, FileChannel dest_chan, OutputStream stream) {
      super (stream);
      this.me = me;
      this.dest = dest;
      this.dest_chan = dest_chan;
      this.holding_chan = holding_chan;
      this.state = 0;
   }

   /**
    * Rewind the holding file's channel position to the start.
    *
    * @throws java.io.IOException If repositioning fails.
    */
   public void rewind () throws IOException {
      // Data still in the buffer is flushed first, so none of it lands at the new position.
      out.flush ();
      holding_chan.position (0);
   }

   /**
    * Close the holding and destination files, then move the holding file
    * over the destination.
    */
   @Override public void close () throws java.io.IOException {

      // A repeated close does nothing, even after a failed rename in state 1.
      if (state > 0) // We either closed or already tried & failed
         return;

      IOException trapped = null;

      try {
         // The destination is closed first, releasing its lock so the move can replace it.
         FileUtils.close_seriously (dest_chan);
         FileUtils.close_seriously (out); // closes holding file too, flushing the buffer

         // State is set to 1 before the move. If the move throws, finalize() removes the
         // destination instead of retrying close.
         state = 1;
         Files.move (me, dest, StandardCopyOption.REPLACE_EXISTING);
         LOG.trace ("moved {} -> {}", me, dest);
         state = 2; // If we get here, then all is well and nothing else needs to happen.
      } catch (FileAlreadyExistsException eexist) {
         // Thrown despite REPLACE_EXISTING. It gets the same exit-time retry as any other failure.
         LOG.error ("Java bug 8021384 detected, will try to work around it.  Stack trace follows.", eexist);
         trapped = eexist;
      } catch (java.io.IOException ohno) {
         trapped = ohno;
      } finally {
         // failure() registers the exit-time retry and wraps the cause for the caller.
         if (null != trapped)
            trapped = failure (trapped);
      }

      if (null != trapped)
         throw trapped;
   }

   private IOException failure (Throwable cause) {
      LOG.error ("Failure during closure and rename of holding file '{}' to destination file '{}', details '{}'.  Another attempt will be made at program exit, and the holding file will be {}.",
                 me, dest, Log.d (cause), KEEP_P ? "left behind on failure" : "removed if possible");
      // The exit-time move is skipped only if the move had already succeeded.
      final boolean redomove = (2 != this.state);
      final Path[] targets = new Path [] { me, dest };

      SysUtils.registerCleanup (String.format ("TSAR_FOS fallback removal[%s]", me.toString ()), new SysUtils.CleanupCallback () {
            @Override public Integer call (PrintStream ps) throws Exception {
               boolean success = true;

               if (redomove) {
                  try {
                     java.nio.file.Files.move (targets [0], targets [1], StandardCopyOption.REPLACE_EXISTING);
                  } catch (java.io.IOException iox) {
                     ps.format ("Failed to rename '%s' to '%s':  %s\n", targets [0].toString (), targets [1].toString (), iox.getMessage ());
                     success = false;
                  }
               }

               // Returns 0 when the exit-time rename worked and 1 when it failed again.
               if (success)
                  return 0;

               // Rename failed again: remove the holding file unless asked to keep it.
               if (!KEEP_P)
                  FileUtils.unlink (targets [0]);

               return 1;
            }
      });

      return new TSARException ("Could not close and rename holding file; will try again at exit.  Details in the log.", cause);
   }

   /**
    * Best-effort cleanup if the stream was never closed or the rename failed.
    */
   @Override protected void finalize () throws Throwable {
      // State 0 means never closed, so the full close and rename is attempted. State 1 means the
      // rename failed, so the destination, truncated when it was opened, is removed.
      switch (this.state) {
         case 0:
            LOG.debug ("Files still open when object finalized, trying to close...");
            close ();
            break;
         case 1:
            LOG.debug ("Rename failed when object finalized, trying to remove bad destination file...");
            FileUtils.unlink (dest);
            break;
         default:
            break; // nothing to do in this case
      }
   }
}
