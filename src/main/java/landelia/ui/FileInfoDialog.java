/*
 * Shows a non-modal dialog listing a file's stored name, encryption notice, a clickable location,
 * size, modification time, checksums and any non-empty user metadata. The constructor turns the
 * requested hash names into algorithms. init then has createMessage build the grid panel, wraps it
 * in a JOptionPane and packs. createMessage also prepares a runnable that hashes the file.
 * setVisible(true) starts it on a daemon thread, which hands the results to the event thread to
 * fill the checksum areas and enable their Copy buttons. Pressing OK or closing the window
 * interrupts a running worker.
 */
package landelia.ui;

import landelia.Constants;
import landelia.io.EWFile;
import landelia.io.WzdMeta;
import landelia.io.WzdMeta.UserMeta;
import landelia.util.MessageDigesters;
import landelia.util.MessageDigesters.Algorithm;
import landelia.util.StringUtils;
import landelia.util.desktop.ClipboardUtil;
import landelia.util.desktop.DesktopProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class FileInfoDialog extends JDialog implements ActionListener, ClipboardOwner {
  /**
   * Numbers the worker threads. It is incremented before use, so the first worker is named
   * EW_FileInfo2.
   */
  private static int workerCount = 1;
  private static final DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL);
  private static final Algorithm [] defaultHashTypes =
    { Algorithm.MD5, Algorithm.SHA256 };

  private final static int MSG_MAX_WIDTH = 300;

  private final EWFile _ewfile;
  private final Color _encryptedColor;
  private Color _labelColor;
  private Font _labelFont;
  /**
   * Built by createMessage and run on a new thread by each setVisible(true).
   */
  private Runnable _doHashCalcs;
  /**
   * Set when a worker starts; the close handlers interrupt it if it is still alive.
   */
  private Thread _worker;
  private List<Algorithm> _hashTypes;

  /**
   * Dialog showing information and checksums of a file.
   *
   * @param owner owner frame
   * @param encryptedColor color of the "encrypted" notice
   * @param hashTypes List of hash algorithm names for which to calculate and display; default
   *          if null
   * @param ewfile the file to describe
   */
  public FileInfoDialog(final Frame owner, final Color encryptedColor,
    final List<String> hashTypes, final EWFile ewfile) {
    // Non-modal, so the owner frame stays usable while the checksums are calculated.
    super(owner, false);

    _ewfile = ewfile;
    _encryptedColor = encryptedColor;

    // A null list selects MD5 and SHA256 directly, without checking prep.
    if (hashTypes == null) {
      init(Arrays.asList(defaultHashTypes));
      return;
    }

    final List<Algorithm> newHashes = new ArrayList<>();
    // Names must match Algorithm constants exactly. Other names, and algorithms for which prep
    // returns null, are dropped; if none is left, MD5 and SHA256 are shown.
    for (final String hashName : hashTypes) {
      final Algorithm htype;
      try {
        // valueOf needs the exact constant name, so a lower-case "sha256" is rejected and skipped.
        htype = Algorithm.valueOf(hashName);
      }
      catch (final IllegalArgumentException ex) {
        ex.printStackTrace();
        continue;
      }

      if (MessageDigesters.prep(htype) != null) {
        newHashes.add(htype);
      }
    }

    if (newHashes.isEmpty()) {
      newHashes.addAll(Arrays.asList(defaultHashTypes));
    }
    init(newHashes);
  }

  private void init(final List<Algorithm> hashTypes) {
    setTitle(String.format("%1$s  -  %2$s %3$s",
        _ewfile.getStoredPath().getFileName().toString(),
        "Encryption Wizard", Constants.VERSION));
    // Closing is handled by the window listener below, which may only interrupt the worker instead
    // of hiding the dialog.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    _hashTypes = hashTypes;
    _doHashCalcs = null;

    // Must run after _hashTypes is set, because createMessage reads it to lay out the checksum
    // rows.
    final Object msg = createMessage();

    // The option pane supplies the single OK button; pressing it fires the value property change
    // handled below.
    final JOptionPane mainPanel = new JOptionPane(msg, JOptionPane.PLAIN_MESSAGE,
      JOptionPane.DEFAULT_OPTION);

    setContentPane(mainPanel);

    // make the dialog close itself whenever an option button is pressed :
    mainPanel.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(final PropertyChangeEvent e) {
        if (isVisible() && (e.getSource() == mainPanel) &&
          (e.getPropertyName().equals(JOptionPane.VALUE_PROPERTY))) {
          setVisible(false);
          dispose();

          // Copied to a local so the null check and the interrupt act on the same thread object.
          final Thread localw = _worker;
          if (localw != null && localw.isAlive()) {
            localw.interrupt();
          }
        }
      }
    });

    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(final WindowEvent ev) {
        // While a worker runs, the first close request only interrupts it and clears _worker. A
        // second close request then finds no worker, and hides and disposes the dialog.
        final Thread localw = _worker;
        if (localw != null && localw.isAlive()) {
          // must not hide yet...
          localw.interrupt();
          _worker = null;
        }
        else {
          setVisible(false);
          dispose();
        }
      }
    });

    // Caps the pane's maximum width at MSG_MAX_WIDTH, with no limit on height.
    mainPanel.setMaximumSize(new Dimension(MSG_MAX_WIDTH, Integer.MAX_VALUE));

    pack();
    setResizable(false);
  }

  /**
   * A non-editable text area lets the user select and copy the value, while the label font and
   * background make it look like a label.
   */
  private JTextArea newTextLabel(final String text) {
    final JTextArea area = new JTextArea(text);
    area.setEditable(false);
    area.setFont(_labelFont);
    area.setBackground(_labelColor);
    return area;
  }

  /**
   * Lays out one row per field on a shared GridBagConstraints: callers advance gbc.gridy, then
   * place sets the column. It also assigns _labelFont, _labelColor and _doHashCalcs.
   */
  private Object createMessage() {
    final File file = _ewfile.getFile();
    final GridBagLayout grid = new GridBagLayout();
    final JPanel infoPanel = new JPanel(grid);
    final GridBagConstraints gbc = new GridBagConstraints();

    class Builder {
      GridBagLayout grid;
      JPanel infoPanel;
      GridBagConstraints c;
      public Builder(final GridBagLayout grid, final JPanel infoPanel, final GridBagConstraints c) {
        this.grid = grid;
        this.infoPanel = infoPanel;
        this.c = c;
      }
      private JComponent place(final int col, final JComponent component) {
        c.gridx = col;
        // Column 0 holds right-aligned captions. Other columns are left-aligned and get a 10-pixel
        // right inset.
        if (col == 0) {
          c.anchor = GridBagConstraints.EAST;
          c.insets = new Insets(10, 10, 0, 0);
        } else {
          c.anchor = GridBagConstraints.WEST;
          c.insets = new Insets(10, 10, 0, 10);
        }
        grid.setConstraints(component, c);
        infoPanel.add(component);
        return component;
      }
    };

    final Builder builder = new Builder(grid, infoPanel, gbc);

    final String plain = "<html><b>%s</b></html>";
    final JLabel encryptedNotice = new JLabel();
    _labelFont = encryptedNotice.getFont();
    // encryptedNotice also gives the font and background of the text labels, so these are read
    // before it is changed.
    _labelColor = encryptedNotice.getBackground(); // assumes is opaque

    gbc.gridy = 0;
    builder.place(0, new JLabel(String.format(plain, "Name")));
    builder.place(1, newTextLabel(_ewfile.getStoredName()));

    if (_ewfile.isEncrypted()) {
      // For example, a 256-bit key reads "File is encrypted (256-bit)". The notice sits in column
      // 1 on its own row.
      encryptedNotice.setText(String.format("File is encrypted (%d-bit)", _ewfile.getAESKeySize()));
      encryptedNotice.setForeground(_encryptedColor);
      gbc.gridy++;
      builder.place(1, encryptedNotice);
    } // end encrypted panel

    gbc.gridy++;
    builder.place(0, new JLabel(String.format(plain, "Location")));
    final JTextArea locationText = newTextLabel(_ewfile.getBasePath().toString());
    { // link-like
      // Copies the label font with underlining added, so the location looks like a link.
      Map attributes = new HashMap();
      final Font baseFont = locationText.getFont();
      attributes.put(TextAttribute.FONT, baseFont);
      attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
      locationText.setFont(java.awt.Font.getFont(attributes));
      locationText.setForeground(Color.BLUE);
      locationText.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(final MouseEvent me) {
          // Opens the file's full path, while the text shows only the base path.
          DesktopProvider.getInstance().openLocation(_ewfile.getFullPath());
        }
      });
    }
    builder.place(1, locationText);

    gbc.gridy++;
    builder.place(0, new JLabel(String.format(plain, "Size")));
    builder.place(1, newTextLabel(StringUtils.getByteSizeString(_ewfile.getFileSize())));

    gbc.gridy++;
    builder.place(0, new JLabel(String.format(plain, "Modified")));
    final long lastModified = file.lastModified();
    StringBuffer sb = new StringBuffer();
    FieldPosition pos = new FieldPosition(DateFormat.YEAR_FIELD);
    // Formats the modification time, in milliseconds, with the FULL date and time style.
    dateFormatter.format(lastModified, sb, pos);
    builder.place(1, newTextLabel(sb.toString()));

    gbc.gridy++;
    builder.place(0, new JLabel(String.format(plain, "Checksums")));

    final List<MessageDigesters.Algorithm> hashTypes = _hashTypes;
    // for each hash: its text area followed by its copy button
    final List<Object> hashComponents = new ArrayList<>(2 * hashTypes.size());

    for (final Algorithm htype : hashTypes) {
      gbc.gridy++;
      builder.place(0, new JLabel("<html><i>" + htype.algorithm + "&nbsp;</i></html>"));
      // Hash i keeps its text area at index 2*i and its button at 2*i + 1; for the second hash,
      // these are 2 and 3.
      hashComponents.add(builder.place(1, newTextLabel("Calculating...")));
      final JButton hashCopy = new JButton("Copy");
      hashCopy.setEnabled(false);
      hashCopy.addActionListener(this);
      hashComponents.add(builder.place(2, hashCopy));
    }

    _doHashCalcs = new Runnable() {
      @Override
      public void run() {
        // A list of nulls with one entry per algorithm, so if hashing throws, every row shows
        // Interrupted and every Copy button stays disabled.
        List<byte[]> hashes = Collections.nCopies(hashTypes.size(), null);
        try {
          hashes = MessageDigesters.hashmulti(hashTypes, file);
        }
        catch (final IOException ex) {
          // hashes stay null and are shown as interrupted
        } catch (final InterruptedException ex) {
          // hashes stay null and are shown as interrupted
        }

        final List<byte[]> finalHashes = hashes; // just to get final passed in:
        // Results are written into Swing components, so this runs on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            for (int i = 0; i < finalHashes.size(); i++) {
              final byte[] hash = finalHashes.get(i);
              final String hashDisplayText;
              if (hash == null) {
                hashDisplayText = "Interrupted";
              }
              else {
                hashDisplayText = StringUtils.toHexString(hash, null);
              }
              ((JTextArea) hashComponents.get(2*i)).setText(hashDisplayText);
              final JButton jbutton = (JButton) hashComponents.get(2*i + 1);
              // The button carries its hex text as its action command, which actionPerformed
              // copies to the clipboard.
              jbutton.setActionCommand(hashDisplayText);
              jbutton.setEnabled(hash != null);
            }

            // Repacks so the dialog resizes to fit the text that replaced the placeholder.
            pack();
          }
        });
      }
    };

    final WzdMeta meta = _ewfile.metadata();

    // Without metadata entries, the panel ends at the checksum rows, with no separator.
    if (meta == null || meta.count() == 0) {
      return infoPanel;
    }

    gbc.gridx = 0;
    gbc.gridy++;

    // A clone, so the separator's spanning constraints do not carry over to the metadata rows
    // placed through gbc.
    final GridBagConstraints lineConstraints = (GridBagConstraints) gbc.clone();
    // A gridwidth of REMAINDER makes the separator span the whole row.
    lineConstraints.gridwidth = GridBagConstraints.REMAINDER;
    lineConstraints.anchor = GridBagConstraints.CENTER; lineConstraints.fill = GridBagConstraints.HORIZONTAL;
    lineConstraints.insets = new Insets(10, 0, 0, 0);
    final JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
    separator.setMinimumSize(new Dimension(100, 4));
    grid.setConstraints(separator, lineConstraints);
    infoPanel.add(separator);

    for (final Map.Entry<UserMeta, String> entry : meta.snapshot()) {
      final String value = entry.getValue();

      // Entries with null or empty values get no row.
      if (value == null || value.isEmpty()) {
        continue;
      }

      gbc.gridy++;
      builder.place(0, new JLabel(String.format(plain, entry.getKey().label)));
      builder.place(1, newTextLabel(value));
    }

    return infoPanel;
  }

  @Override
  public void setVisible(final boolean vis) {
    super.setVisible(vis);
    if (vis) {
      // just made visible: calculate the checksums in a background thread
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          final String workerName = "EW_FileInfo" + ++workerCount;
          _worker = new Thread(_doHashCalcs, workerName);
          // A daemon thread does not keep the JVM running if the application exits during hashing.
          _worker.setDaemon(true);
          _worker.start();
        }
      });
    }
  }

  @Override
  public void actionPerformed(final ActionEvent ev) {
    // The action command holds the hex checksum set when hashing finished.
    final StringSelection str = new StringSelection(ev.getActionCommand());
    ClipboardUtil.getClipboard().setContents(str, this);
  }

  @Override
  public void lostOwnership(final Clipboard clipboard, final Transferable contents) {
    // don't care
  }
}
