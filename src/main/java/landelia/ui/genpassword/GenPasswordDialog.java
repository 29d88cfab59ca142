/*
 * Builds a non-modal dialog whose five spinners, in LABELS order, start from the saved
 * PassGenSettings. Each button reads them back through settings(), which validates by constructing
 * a new PassGenSettings and shows any error itself. Generate feeds valid settings to
 * PasswordGenerator and shows the result in a read-only field. Copy hands that text to
 * ClipboardUtil, and Save as defaults persists the settings. A first passphrase is generated while
 * the dialog is being built.
 */
package landelia.ui.genpassword;

import landelia.Log;
import landelia.io.WzdException;
import landelia.util.PassGenSettings;
import landelia.util.PasswordGenerator;
import landelia.util.desktop.ClipboardUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Generates random passphrases with the settings of {@link PassGenSettings}:  the total length
 * and the least number of upper-case letters, lower-case letters, special characters and digits
 * (0 leaves a class out).  The settings can be saved as the defaults, which the command line's
 * passphrase generation uses as well.
 */
@SuppressWarnings("serial")
public class GenPasswordDialog extends JDialog {
  /**
   * This index order must match the values array in the constructor and the argument order in
   * settings(): total, upper, lower, special, digits.
   */
  private static final String[] LABELS = { "Total length", "Upper-case letters", "Lower-case letters",
    "Special characters", "Digits" };

  private final JSpinner[] _counts = new JSpinner[LABELS.length];

  private final JTextField _result = new JTextField(32);

  /** Special characters of the settings the dialog started from. */
  private final String _specialChars;

  public GenPasswordDialog(final Frame owner) {
    super(owner, "Generate Passphrase", false);

    final PassGenSettings start = PassGenSettings.getSettings();
    // The dialog has no control for the special character set, so it is kept here and passed
    // unchanged into every settings object built later.
    _specialChars = start.getSpecialChars();
    final int[] values = { start.getTotal(), start.getUpper(), start.getLower(), start.getSpecial(),
      start.getDigits() };

    final JPanel settings = new JPanel(new GridLayout(0, 2, 8, 4));
    for (int i = 0; i < LABELS.length; i++) {
      // Each spinner accepts 0 to 999 in steps of 1, and SpinnerNumberModel throws if the starting
      // value lies outside that range.
      _counts[i] = new JSpinner(new SpinnerNumberModel(values[i], 0, 999, 1));
      settings.add(new JLabel(LABELS[i]));
      settings.add(_counts[i]);
    }
    settings.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
    add(settings, BorderLayout.NORTH);

    _result.setEditable(false);
    _result.setFont(new Font(Font.MONOSPACED, Font.PLAIN, _result.getFont().getSize() + 2));
    final JPanel result = new JPanel(new BorderLayout());
    result.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
    result.add(_result);
    add(result);

    final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    addButton(buttons, "Generate", this::generate);
    addButton(buttons, "Copy", () -> ClipboardUtil.copySensitive(null, _result.getText()));
    addButton(buttons, "Save as defaults", this::saveSettings);
    addButton(buttons, "Close", () -> setVisible(false));
    add(buttons, BorderLayout.SOUTH);

    // This runs before the dialog is shown, so invalid saved settings raise their error pane over
    // the owner before this dialog appears.
    generate();
    pack();
    setLocationRelativeTo(owner);
  }

  private static void addButton(final JPanel to, final String label, final Runnable action) {
    final JButton button = new JButton(label);
    button.addActionListener(e -> action.run());
    to.add(button);
  }

  /** The settings shown, or {@code null} (after telling the user) when they are not valid. */
  private PassGenSettings settings() {
    final int[] v = new int[_counts.length];
    for (int i = 0; i < v.length; i++) {
      v[i] = (Integer) _counts[i].getValue();
    }
    try {
      // Validation is left to the PassGenSettings constructor, and the message of its
      // IllegalArgumentException is shown to the user unchanged.
      return new PassGenSettings(v[0], v[1], v[2], v[3], v[4], _specialChars);
    }
    catch (IllegalArgumentException iae) {
      JOptionPane.showMessageDialog(this, iae.getMessage(), "Invalid settings", JOptionPane.ERROR_MESSAGE);
      return null;
    }
  }

  private void generate() {
    final PassGenSettings pgs = settings();
    if (pgs == null) {
      return;
    }
    final char[] pass;
    try {
      pass = new PasswordGenerator(pgs).generate();
    }
    catch (WzdException we) {
      JOptionPane.showMessageDialog(this, "No secure random number generator:  " + Log.d(we),
          "Generation failed", JOptionPane.ERROR_MESSAGE);
      return;
    }
    // A null result, as opposed to an exception, means the generator found no match; the previous
    // passphrase stays in the field.
    if (pass == null) {
      JOptionPane.showMessageDialog(this, "A passphrase satisfying these settings could not be found "
          + "within a reasonable time.", "Generation failed", JOptionPane.ERROR_MESSAGE);
      return;
    }
    _result.setText(new String(pass));
    // new String copied the characters, so zeroing clears only this char[] buffer and not the text
    // shown.
    Arrays.fill(pass, (char) 0);
  }

  private void saveSettings() {
    final PassGenSettings pgs = settings();
    if (pgs == null) {
      return;
    }
    try {
      pgs.save();
    }
    catch (IOException ioe) {
      JOptionPane.showMessageDialog(this, "The settings could not be saved:  " + Log.d(ioe),
          "Save failed", JOptionPane.ERROR_MESSAGE);
    }
  }
}
