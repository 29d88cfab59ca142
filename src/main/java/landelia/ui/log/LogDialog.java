package landelia.ui.log;

import landelia.Log;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Shows the lines kept by the log recorder (see {@link Log#startLogRecorder()}), laid out with
 * the GUI pattern; new lines appear as they are logged.
 */
@SuppressWarnings("serial")
public class LogDialog extends JDialog {
  public LogDialog(final Frame owner) {
    super(owner, "Encryption Wizard Log", false);

    // {recorder model or null, GUI layout, file layout}
    final Object[] info = Log.fetchLogRecorderInfo();
    if (info[0] == null) {
      add(new JLabel("The log is not being recorded in this session.", JLabel.CENTER));
    }
    else {
      @SuppressWarnings("unchecked")
      final JList<Object> lines = new JList<>((ListModel<Object>) info[0]);
      final PatternLayout layout = (PatternLayout) info[1];
      lines.setFont(new Font(Font.MONOSPACED, Font.PLAIN, lines.getFont().getSize()));
      lines.setCellRenderer(new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(final JList<?> list, final Object value,
          final int index, final boolean sel, final boolean focus) {
          return super.getListCellRendererComponent(list,
              layout.doLayout((ILoggingEvent) value).trim(), index, sel, focus);
        }
      });
      add(new JScrollPane(lines));
    }
    setLocationRelativeTo(owner);
  }
}
