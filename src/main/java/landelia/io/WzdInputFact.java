package landelia.io;

import java.nio.file.Path;

/**
 * Details about a WZD input file, gathered when it is opened.
 */
public class WzdInputFact {

   public java.nio.file.Path path;	// path object for local usage
   public long inoff;	// input offset of the first section
   public int fver, iter, keysize, origin;
   public byte[] salt;
   public WzdMeta meta;
   public int kcount_pass, kcount_pkey;	// count of pass and pkey wrapped keys, respectively


   public WzdInputFact () {
      path = null;
      inoff = -4;
      origin = iter = keysize = fver = 0;
      salt = null;
      meta = null;
      kcount_pass = kcount_pkey = 0;
   }

   public String toString () {
      int oval = this.origin;
      String prefix = "";
      // Negative origins print as "<X!>" followed by the low 15 bits. For example, -32763
      // (0xFFFF8005) prints "<X!>5".
      if (this.origin < 0) {
         prefix = "<X!>";
         oval = this.origin & 0x7fff;
      }
      // %+d always shows the sign of inoff, so the initial -4 prints "-4" and 16 prints "+16".
      return String.format ("WIF[%d,%s%d,%+d,p%d,k%d]", fver, prefix, oval, Long.valueOf (inoff), kcount_pass, kcount_pkey);
   }
}
