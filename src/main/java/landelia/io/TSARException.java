package landelia.io;

import java.io.IOException;

/**
 * TSAR-specific exception.
 */
public class TSARException extends IOException {

   /** Create with message and a reference to the internal cause. */
   public TSARException (String msg, Throwable cause) {
      // Keeps the cause so callers can still reach the underlying failure.
      super (msg, cause);
   }
}
