package landelia.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Wraps an icon of the look and feel so that it can be painted without a component: some of
 * those icons read the component they are painted for, and fail when it is {@code null}.
 */
public class SafeIconWrapper implements Icon {
  private final Icon _icon;

  /** Stands in for a missing component. */
  private final Component _standIn = new JLabel();

  public SafeIconWrapper(final Icon icon) {
    _icon = icon;
  }

  @Override
  public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
    _icon.paintIcon(c != null ? c : _standIn, g, x, y);
  }

  @Override
  public int getIconWidth() {
    return _icon.getIconWidth();
  }

  @Override
  public int getIconHeight() {
    return _icon.getIconHeight();
  }
}
