package landelia.ui;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Appends what is written to a text area, one line at a time (and whatever is pending at each
 * flush).  Bytes are read in the platform charset, as a PrintWriter writes them, and appended on
 * the event dispatch thread.
 */
public class TextAreaOutputStream extends OutputStream {
  private final JTextArea _area;

  private final ByteArrayOutputStream _pending = new ByteArrayOutputStream();

  public TextAreaOutputStream(final JTextArea area) {
    _area = area;
  }

  @Override
  public synchronized void write(final int b) {
    _pending.write(b);
    if (b == '\n') {
      flush();
    }
  }

  @Override
  public synchronized void flush() {
    if (_pending.size() == 0) {
      return;
    }
    final String text = new String(_pending.toByteArray(), Charset.defaultCharset());
    _pending.reset();
    SwingUtilities.invokeLater(() -> _area.append(text));
  }
}
