/*
 * Builds a non-modal dialog that prints the system report into an in-memory UTF-8 buffer, then
 * shows it read-only in a scrolling monospaced area with a Close button that disposes it.
 */
package landelia.ui;

import landelia.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the system information report, as {@code --sys-info} prints it.
 */
@SuppressWarnings("serial")
public class SystemInfoDialog extends JDialog {
  public SystemInfoDialog(final Frame owner) {
    super(owner, "System Info", false);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    final ByteArrayOutputStream report = new ByteArrayOutputStream();
    // Printing and decoding both use UTF-8, so the text survives the round trip; closing the
    // stream first flushes all output into the buffer.
    try (PrintStream ps = new PrintStream(report, true, StandardCharsets.UTF_8)) {
      SysUtils.gatherSystemInfo(false).dump(ps, "\n== ", " ==", "", "");
    }

    final JTextArea text = new JTextArea(report.toString(StandardCharsets.UTF_8), 25, 80);
    text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, text.getFont().getSize()));
    text.setEditable(false);
    // Puts the caret at the report's start, so its beginning is what is in view.
    text.setCaretPosition(0);
    add(new JScrollPane(text));

    final JButton close = new JButton("Close");
    close.addActionListener(e -> dispose());
    final JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    south.add(close);
    add(south, BorderLayout.SOUTH);

    // Sizing follows the text area's 25 rows by 80 columns, and must come before centring on the
    // owner.
    pack();
    setLocationRelativeTo(owner);
  }
}
