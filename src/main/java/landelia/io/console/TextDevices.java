/*
 * Builds TextDevices either over the JVM's Console or over a line reader and an autoflushing
 * writer. defaultTextDevice caches its choice in a static field, so every caller after the first
 * gets the same device. Both devices turn read failures into the unchecked ConsoleException:
 * Console's IOError for one and the reader's IOException for the other.
 */
package landelia.io.console;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Makes {@link TextDevice}s.
 */
public final class TextDevices {

   /**
    * Stays null until the first defaultTextDevice call and is only read or set inside that
    * synchronized method.
    */
   private static TextDevice DEFAULT = null;

   private TextDevices () {}

   /**
    * The process's own text device, made once: the system console when there is one (so
    * passwords are read without echo), otherwise standard input and output.
    */
   public static synchronized TextDevice defaultTextDevice () {
      if (DEFAULT == null) {
         // System.console() returns null when the JVM has no interactive console, for example when
         // input or output is redirected.
         final Console cons = System.console ();
         DEFAULT = (cons != null) ? new ConsoleDevice (cons) : streamDevice (System.in, System.out);
      }
      return DEFAULT;
   }

   /**
    * A device reading lines from {@code in} and writing to {@code out} in the platform's
    * charset.  Passwords typed here are echoed by whatever feeds {@code in}.
    */
   public static TextDevice streamDevice (final InputStream in, final OutputStream out) {
      // Autoflush set to true makes the PrintWriter flush on printf, so StreamDevice.printf meets
      // the flush rule of TextDevice without an explicit flush.
      return new StreamDevice (new BufferedReader (new InputStreamReader (in)),
                               new PrintWriter (out, true));
   }

   private static final class ConsoleDevice extends TextDevice {
      private final Console console;

      ConsoleDevice (final Console console) {
         this.console = console;
      }

      @Override
      public TextDevice printf (final String fmt, final Object... params) {
         // Flushing makes a prompt show before the next readLine or readPassword blocks.
         console.format (fmt, params).flush ();
         return this;
      }

      @Override
      public String readLine () {
         try {
            return console.readLine ();
         } catch (java.io.IOError e) {
            throw new ConsoleException (e);
         }
      }

      @Override
      public char[] readPassword (final String fmt, final Object... params) {
         try {
            return console.readPassword (fmt, params);
         } catch (java.io.IOError e) {
            throw new ConsoleException (e);
         }
      }

      @Override
      public PrintWriter writer () {
         return console.writer ();
      }
   }

   private static final class StreamDevice extends TextDevice {
      private final BufferedReader reader;
      private final PrintWriter writer;

      StreamDevice (final BufferedReader reader, final PrintWriter writer) {
         this.reader = reader;
         this.writer = writer;
      }

      @Override
      public TextDevice printf (final String fmt, final Object... params) {
         writer.printf (fmt, params);
         return this;
      }

      @Override
      public String readLine () {
         try {
            return reader.readLine ();
         } catch (IOException e) {
            throw new ConsoleException (e);
         }
      }

      @Override
      public char[] readPassword (final String fmt, final Object... params) {
         // The prompt is written and the answer read as an ordinary line, so the typed characters
         // are shown.
         printf (fmt, params);
         final String line = readLine ();
         // At end of input readLine gives null, which is passed on as null rather than an empty
         // array.
         return (line != null) ? line.toCharArray () : null;
      }

      @Override
      public PrintWriter writer () {
         return writer;
      }
   }
}
