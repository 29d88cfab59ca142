package landelia.ui;

import landelia.util.FileUtils;
import landelia.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Glass pane asking for an output file or directory.  The caller installs it as the frame's glass
 * pane and calls {@link #showPanel()}, which blocks (still dispatching events) until the user
 * presses OK or Cancel.
 */
@SuppressWarnings("serial")
public class FilePanel extends JPanel {
  /** {@link #showPanel()} result when the user accepted the name. */
  public static final int OK = 2;

  /** {@link #showPanel()} result when the user backed out. */
  public static final int CANCEL = 1;

  /** Translucent veil over the window below. */
  private static final Color VEIL = new Color(255, 255, 255, 160);

  /** A {@link JFileChooser} selection mode:  files, directories, or both. */
  private final int _mode;

  private final String _ext;

  private final boolean _confirmOverwrite;

  private Path _base;

  private final JTextField _field = new JTextField(32);

  private final JLabel _help = new JLabel();

  private final JPanel _box = new JPanel(new GridBagLayout());

  private final GridBagConstraints _row = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
      1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 0, 4, 0), 0, 0);

  private final AtomicBoolean _waiting = new AtomicBoolean(false);

  private int _result = CANCEL;

  public FilePanel(final String title, final int mode, final String base, final String ext) {
    this(title, mode, base != null ? Paths.get(base) : null, ext, false);
  }

  public FilePanel(final String title, final int mode, final Path base, final String ext) {
    this(title, mode, base, ext, false);
  }

  /**
   * @param title what is asked for
   * @param mode {@link JFileChooser#FILES_ONLY}, {@link JFileChooser#DIRECTORIES_ONLY} or
   *          {@link JFileChooser#FILES_AND_DIRECTORIES}
   * @param base the directory relative names are resolved against ({@code null}: the working
   *          directory)
   * @param ext extension given to a file name that lacks it, or {@code null}
   * @param confirmOverwrite ask before accepting the name of an existing file
   */
  public FilePanel(final String title, final int mode, final Path base, final String ext,
    final boolean confirmOverwrite) {
    super(new GridBagLayout());
    _mode = mode;
    _base = base;
    _ext = ext;
    _confirmOverwrite = confirmOverwrite;
    setOpaque(false);
    // swallows clicks, so the window below stays out of reach
    addMouseListener(new MouseAdapter() { });

    final JLabel heading = new JLabel(title);
    heading.setFont(heading.getFont().deriveFont(Font.BOLD));

    final JButton browse = new JButton("Browse...");
    browse.addActionListener(e -> browse());
    final JPanel name = new JPanel(new BorderLayout(6, 0));
    name.add(_field);
    name.add(browse, BorderLayout.EAST);
    _field.addActionListener(e -> accept());
    // Letters typed into the name must not reach the main window's single-key shortcuts.
    _field.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(final KeyEvent e) {
        if (!e.isControlDown() && !e.isAltDown() && !e.isMetaDown()
            && Character.isLetterOrDigit(e.getKeyChar())) {
          e.consume();
        }
      }
    });

    final JButton ok = new JButton("OK");
    ok.addActionListener(e -> accept());
    final JButton cancel = new JButton("Cancel");
    cancel.addActionListener(e -> finish(CANCEL));
    final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    buttons.add(ok);
    buttons.add(cancel);

    for (JComponent c : new JComponent[] { heading, name, _help, buttons }) {
      _box.add(c, _row);
    }
    _box.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
        BorderFactory.createEmptyBorder(12, 16, 12, 16)));
    add(_box);
  }

  /** Adds a component under the help text, for panels asking for more. */
  protected void addExtra(final JComponent extra) {
    _box.add(extra, _row, _box.getComponentCount() - 1);
  }

  public void setFilename(final String name) {
    _field.setText(name);
  }

  public void setHelpText(final String html) {
    _help.setText("<html><body style='width:360px'>" + html);
  }

  public void setBasePath(final String base) {
    _base = base != null ? Paths.get(base) : null;
  }

  /**
   * Shows the panel and waits for the user.
   *
   * @return {@link #OK} or {@link #CANCEL}
   */
  public int showPanel() {
    _result = CANCEL;
    _waiting.set(true);
    setVisible(true);
    _field.requestFocusInWindow();
    try {
      GuiUtils.block(_waiting);
    }
    finally {
      setVisible(false);
    }
    return _result;
  }

  /**
   * The chosen name:  relative names are resolved against the base path, and the extension is
   * added to a name that is not an existing directory and lacks it.  Empty when nothing was given.
   */
  public String getFile() {
    final String text = _field.getText().trim();
    if (text.isEmpty()) {
      return text;
    }
    Path p = _base != null ? _base.resolve(text) : Paths.get(text).toAbsolutePath();
    if (_ext != null && !Files.isDirectory(p) && !FileUtils.hasExtension(p, _ext)) {
      p = p.resolveSibling(p.getFileName() + "." + FileUtils.normalizeExtension(_ext));
    }
    return p.toString();
  }

  private void browse() {
    final JFileChooser jfc = new SafeFileChooser();
    jfc.setFileSelectionMode(_mode);
    final String current = getFile();
    if (!current.isEmpty()) {
      jfc.setSelectedFile(new File(current));
    }
    if (jfc.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION) {
      _field.setText(jfc.getSelectedFile().getPath());
    }
  }

  private void accept() {
    final String file = getFile();
    if (_confirmOverwrite && Files.isRegularFile(Paths.get(file))
        && JOptionPane.showConfirmDialog(this, String.format("File '%s' already exists.  Replace it?", file),
            "Confirm overwrite", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
      return;
    }
    finish(OK);
  }

  private void finish(final int result) {
    _result = result;
    _waiting.set(false);
  }

  @Override
  protected void paintComponent(final Graphics g) {
    g.setColor(VEIL);
    g.fillRect(0, 0, getWidth(), getHeight());
  }
}
