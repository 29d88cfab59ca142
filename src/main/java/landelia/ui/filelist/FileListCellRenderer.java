package landelia.ui.filelist;

import landelia.io.EWFile;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Draws the entries of the file list:  by name only or by path relative to the folder they were
 * added from, encrypted files in their own colour, the full path as tooltip.  Unselected rows are
 * left transparent, so the list's background picture shows.
 */
@SuppressWarnings("serial")
public class FileListCellRenderer extends DefaultListCellRenderer {
  /** How a file is named in the list. */
  public enum NameStyle {
    /** The file name alone. */
    NAME,
    /** The path below the folder the file was added from. */
    RELATIVE_PATH
  }

  private final Color _encryptedColor;

  private NameStyle _nameStyle = NameStyle.NAME;

  private boolean _tooltipVisible = true;

  /**
   * @param model the model whose entries are drawn
   * @param encryptedColor text colour of encrypted files
   */
  public FileListCellRenderer(final FileListModel model, final Color encryptedColor) {
    _encryptedColor = encryptedColor;
  }

  public void setNameStyle(final NameStyle style) {
    _nameStyle = style;
  }

  public void setTooltipVisible(final boolean visible) {
    _tooltipVisible = visible;
  }

  public boolean isTooltipVisible() {
    return _tooltipVisible;
  }

  @Override
  public Component getListCellRendererComponent(final JList<?> list, final Object value,
    final int index, final boolean selected, final boolean focus) {
    super.getListCellRendererComponent(list, value, index, selected, focus);
    setOpaque(selected);
    if (value instanceof EWFile) {
      final EWFile file = (EWFile) value;
      setText(_nameStyle == NameStyle.NAME ? file.getFile().getName() : file.getStoredName());
      if (file.isEncrypted()) {
        setForeground(_encryptedColor);
      }
      setToolTipText(_tooltipVisible ? file.getFullPath().toString() : null);
    }
    return this;
  }
}
