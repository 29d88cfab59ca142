package landelia.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Wraps the legacy WzdInputFile reader as a WzdInputStream.
 */
class WzdInputFileWrappedAsStream extends WzdInputStream {

   private WzdInputFile infile;
   private InputStream wrapis;
   private boolean eofd;

   WzdInputFileWrappedAsStream (WzdInputFile infile) {
      this.infile = infile;
      this.wrapis = null;
      this.eofd = false;
   }

   @Override
   public WzdEntry nextEntry () throws WzdException {
      // The previous entry's stream is closed before advancing. Errors are ignored because the
      // next entry is opened either way.
      if (wrapis != null) {
         try {
            wrapis.close ();
         } catch (IOException e) {
            // no-op
         }
      }

      wrapis = infile.nextFile ();
      if (wrapis == null) {
         // Once at the end, both read methods return -1 instead of throwing.
         eofd = true;
         return null;
      }
      else { // Build the entry from the legacy file's name and size property.

         String name = infile.getOpenFileName ();
         if (null == name)
            name = "<Unknown Legacy EW File>";

         // -1 matches SIZE_UNKNOWN. It is kept when the property is absent or not a number.
         long size = -1;
         Map<String, String> fprops = infile._fileProperties;
         if (null != fprops) {
            String sizeText = fprops.get ("File-Size");
            if (null != sizeText) {
               try {
                  size = Long.parseLong (sizeText);
               } catch (NumberFormatException nfe) { // no action
               }
            }
         }

         // Legacy entries carry no timestamps, flags or permissions, so these are zero or null.
         return WzdEntry.newReadingEntry (name, size, 0, 0, (byte) 0, null);
      }
   }

   @Override
   public boolean verifyAndClose () throws WzdException {
      // Nothing to verify counts as verified; the stream is closed either way.
      // The result is read before close(), while the reader is still open.
      final boolean rv = !infile.isVerifiable () || infile.isVerified ();
      try {
         close ();
      } catch (IOException iox) { // ignored at this point
      }

      return rv;
	}

	@Override
	public int read () throws IOException {
		if (eofd) {
         return -1;
      }
		
      if (wrapis == null) {
         throw new IOException ("read(i) on legacy file format called before nextEntry!");
      }
		
		return this.wrapis.read ();
	}

	@Override
	public int read (byte[] b, int off, int len) throws IOException {
		if (eofd) {
         return -1;
      }

      if (wrapis == null) {
         throw new IOException ("read(a) on legacy file format called before nextEntry!");
      }
		
		return this.wrapis.read (b, off, len);
	}

   @Override
   public void close () throws IOException {
      if (null != wrapis) {
         wrapis.close ();
         // Nulled so that a later read() throws instead of reading a closed stream.
         wrapis = null;
      }

      if (null != infile)
         infile.close ();
   }

   @Override
   public void abortAndClose () {
      try {
         close ();
      } catch (Throwable ignored) { // ignored intentionally
      }
   }


} // end class WzdInputFileWrappedAsStream
