package landelia.io;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Exception class exclusively for WZD modules.
 */
public class WzdException extends IOException {

   /**
    * Optional tag matched by compAncillary; null means no tag.
    */
   private Object ancillary = null;

   public WzdException (String msg) {
      super (msg);
   }

   /**
    * Compound WzdException with preserved inner cause.
    */
   public WzdException (String msg, Throwable cause) {
      super (msg, cause);
   }

   /**
    * Return any ancillary info set for more exception identification.
    */
   public Object getAncillary () {
      return this.ancillary;
   }

   public WzdException setAncillary (Object a) {
      this.ancillary = a;
      // Returns this so the call can be chained onto the constructor in a throw.
      return this;
   }

   /**
    * Returns true if the exception is a WzdException whose ancillary info
    * equals the specified thing; false otherwise.
    */
   public static final boolean compAncillary (Exception e, Object z) {
      if (e instanceof WzdException) {
         Object a = ((WzdException) e).getAncillary ();
         // A null ancillary never matches, not even a null z.
         if (null != a)
            return a.equals (z);
      }

      return false;
   }

   /**
    * Log the formatted message (with the cause, if any) and throw a
    * WzdException carrying it.  Never returns normally.
    */
   static final WzdException LT (Logger L, Throwable cause, String msg, Object... fmtparams)
         throws WzdException {

      final String PRE = "{WzdException.LT logging pre-throw, stack trace follows} ";
      // msg is a String.format pattern, not an SLF4J "{}" pattern.
      String formatted = String.format (msg, fmtparams);

      if (null != cause) {
         L.error (PRE + formatted, cause);
         throw new WzdException (formatted, cause);
      } else {
         L.error (PRE + formatted);
         throw new WzdException (formatted);
      }
   }

} // end class WzdException
