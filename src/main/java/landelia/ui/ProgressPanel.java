package landelia.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Glass pane showing the progress of a running task, with a Cancel button.  The setters may be
 * called from the task's thread; the display is updated on the event dispatch thread.
 */
@SuppressWarnings("serial")
public class ProgressPanel extends JPanel {
  /** Translucent veil over the window below. */
  private static final Color VEIL = new Color(255, 255, 255, 160);

  /** Steps of the progress bar. */
  private static final int STEPS = 1000;

  private final JLabel _message = new JLabel(" ");

  private final JLabel _note = new JLabel(" ");

  private final JProgressBar _bar = new JProgressBar(0, STEPS);

  private final JButton _cancel = new JButton("Cancel");

  /** A new, hidden progress panel. */
  public static ProgressPanel getProgressPanel() {
    return new ProgressPanel();
  }

  private ProgressPanel() {
    super(new GridBagLayout());
    setOpaque(false);
    // swallows clicks, so the window below stays out of reach
    addMouseListener(new MouseAdapter() { });

    _message.setFont(_message.getFont().deriveFont(Font.BOLD, _message.getFont().getSize2D() + 2f));
    _bar.setStringPainted(true);
    _note.setPreferredSize(new Dimension(380, 40));

    final JPanel box = new JPanel(new GridBagLayout());
    final GridBagConstraints row = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 0, 4, 0), 0, 0);
    box.add(_message, row);
    box.add(_bar, row);
    box.add(_note, row);
    row.fill = GridBagConstraints.NONE;
    box.add(_cancel, row);
    box.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
        BorderFactory.createEmptyBorder(12, 16, 12, 16)));
    add(box);
  }

  public void setMessage(final String message) {
    onEdt(() -> _message.setText(message));
  }

  public void setProgressNote(final String note) {
    onEdt(() -> _note.setText(note));
  }

  /** @param fraction completed part, from 0 to 1 */
  public void setPercentComplete(final double fraction) {
    onEdt(() -> _bar.setValue((int) Math.round(fraction * STEPS)));
  }

  public void addCancelListener(final ActionListener al) {
    _cancel.addActionListener(al);
  }

  /** Drops every listener of the Cancel button. */
  public void resetCancelListeners() {
    for (ActionListener al : _cancel.getActionListeners()) {
      _cancel.removeActionListener(al);
    }
  }

  private static void onEdt(final Runnable r) {
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    }
    else {
      SwingUtilities.invokeLater(r);
    }
  }

  @Override
  protected void paintComponent(final Graphics g) {
    g.setColor(VEIL);
    g.fillRect(0, 0, getWidth(), getHeight());
  }
}
