package landelia.ui;

import landelia.Log;

import java.awt.Frame;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

import org.slf4j.Logger;

/**
 * Shows the HTML help pages; links are followed inside the dialog.
 */
@SuppressWarnings("serial")
public class HelpDialog extends JDialog {
  private static final Logger LOGGER = Log.getFor(HelpDialog.class);

  /**
   * @param owner the main frame
   * @param page the first page shown
   * @throws IOException if the page cannot be read (also for a {@code null} page)
   */
  public HelpDialog(final Frame owner, final URL page) throws IOException {
    super(owner, "Encryption Wizard Help", false);

    final JEditorPane pane = new JEditorPane();
    pane.setEditable(false);
    pane.setPage(page);
    pane.addHyperlinkListener(e -> {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
        try {
          pane.setPage(e.getURL());
        }
        catch (IOException ioe) {
          LOGGER.warn("Cannot show help page {}:  {}", e.getURL(), Log.d(ioe));
        }
      }
    });

    add(new JScrollPane(pane));
    setSize(640, 520);
    setLocationRelativeTo(owner);
  }
}
