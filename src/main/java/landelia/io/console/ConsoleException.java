package landelia.io.console;

/**
 * Unchecked failure of a {@link TextDevice}, such as an I/O error on its streams.
 */
public class ConsoleException extends RuntimeException {

   /** Wraps the underlying cause. */
   public ConsoleException (Throwable cause) {
      super (cause.getMessage (), cause);
   }
}
