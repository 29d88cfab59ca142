package landelia.io.console;

import java.io.PrintWriter;

/**
 * Text-mode input and output: a system console, or any reader/writer pair.  Failures are
 * reported as {@link ConsoleException}.
 */
public abstract class TextDevice {

   /** Writes formatted text and flushes it. */
   public abstract TextDevice printf (String fmt, Object... params) throws ConsoleException;

   /** Reads one line, without its terminator; null at end of input. */
   public abstract String readLine () throws ConsoleException;

   /**
    * Shows the formatted prompt and reads one line, without echo where the device can suppress
    * it; null at end of input.
    */
   public abstract char[] readPassword (String fmt, Object... params) throws ConsoleException;

   /** The device's writer, for callers that want PrintWriter methods. */
   public abstract PrintWriter writer () throws ConsoleException;
}
