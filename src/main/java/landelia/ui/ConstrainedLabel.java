/*
 * Keeps a label's HTML from growing past a width limit. When the label first gains an ancestor, a
 * one-shot listener resizes its HTML view to at most maxWidth pixels wide. Each constructor sets
 * maxWidth before calling init, which registers that listener.
 */
package landelia.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.View;

/**
 * Label that wordwraps its HTML at a certain width.
 * <p>
 * Note that it has to gain an ancestor before its size is reset.
 */
public class ConstrainedLabel extends JLabel {
  public static final int DEFAULT_MAXWIDTH = 400; // pixels

  public final int maxWidth;

  public ConstrainedLabel() {
    super();
    maxWidth = DEFAULT_MAXWIDTH;
    init();
  }

  public ConstrainedLabel(final int maxWidth) {
    super();
    this.maxWidth = maxWidth;
    init();
  }

  public ConstrainedLabel(final String text) {
    super(text);
    maxWidth = DEFAULT_MAXWIDTH;
    init();
  }

  public ConstrainedLabel(final String text, final int maxWidth) {
    super(text);
    this.maxWidth = maxWidth;
    init();
  }

  protected void init() {
    // A limit below 1 registers no listener, so the label keeps its natural width.
    if (maxWidth < 1) {
      return;
    }

    addPropertyChangeListener("ancestor", new java.beans.PropertyChangeListener() {
      final int FORCE_WIDTH = maxWidth;

      @Override
      public void propertyChange(final PropertyChangeEvent ev) {
        final JComponent c = (JComponent) ev.getSource();
        // The listener is removed on the first ancestor change, so later re-parenting does not
        // resize the view again.
        c.removePropertyChangeListener("ancestor", this);
        final View v = (View) c.getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey);

        if (v == null) {
          // not HTML text
          return;
        }
        final float pw = v.getPreferredSpan(View.X_AXIS);
        final float ph = v.getPreferredSpan(View.Y_AXIS);

        // For example, a 650-pixel preferred width with the default limit becomes 400, while the
        // height stays at its preferred value.
        v.setSize(Math.min(FORCE_WIDTH, pw), ph);
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
          }
        });
      }
    });
  }
}
