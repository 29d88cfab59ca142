/*
 * Draws a transparent panel with a white, centered label band that shows an optional icon and note
 * text. The band is never added as a child. paintComponent paints it directly, so the size, bounds
 * and color overrides copy each change onto it to keep it in step with the panel.
 */
package landelia.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class DecoratedPanel extends JPanel {
  /**
   * Overrides called by the JPanel constructor run before this field is assigned, which is why
   * each override checks it for null.
   */
  protected DecoratedLabel _decoration = null;

  protected ImageIcon _image = null;

  protected String _note = null;

  public DecoratedPanel() {
    setOpaque(false);

    /*
     * The band that shows the note and the image:
     */
    _decoration = new DecoratedLabel("");
    // 16 pixels of padding on the left and right keep the text and icon off the band's edges.
    _decoration.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));
    _decoration.setBackground(Color.WHITE);
    _decoration.setOpaque(true);
    _decoration.setAlignmentX(0.5F);
    _decoration.setHorizontalAlignment(JLabel.CENTER);
  }

  public void setImage(final ImageIcon image) {
    _image = image;
    _decoration.setIcon(_image);
    if (_image != null) {
      // The panel, not the band, receives frame updates, and repainting the panel repaints the
      // band through paintComponent.
      _image.setImageObserver(this); // allow animation
    }
  }

  public void setNote(String note) {
    if (note != null) {
      note = note.trim();
    }
    _note = note;
    _decoration.setText(_note);
  }

  public DecoratedLabel getNote() {
    return _decoration;
  }

  public void setNoteVisible(final boolean visible) {
    if (visible) {
      if (_note != null) {
        _decoration.setText(_note);
      }
    }
    else {
      // A null text hides the note while _note keeps it, so setNoteVisible(true) can restore it.
      // With a null _note, nothing is restored.
      _decoration.setText(null);
    }
  }

  public boolean isNoteVisible() {
    // This is also false after setNote(null), since the band text is then null.
    return _decoration.getText() != null;
  }

  public void setDecorationVisible(final boolean visible) {
    _decoration.setVisible(visible);
  }

  public boolean isDecorationVisible() {
    return _decoration.isVisible();
  }

  @Override
  public void setSize(final int x, final int y) {
    super.setSize(x, y);
    if (_decoration != null) {
      _decoration.setSize(x, y);
    }
  }

  @Override
  public void setSize(final Dimension dim) {
    super.setSize(dim);
    if (_decoration != null) {
      _decoration.setSize(dim);
    }
  }

  @Override
  public void setBounds(final int x, final int y, final int width, final int height) {
    super.setBounds(x, y, width, height);
    if (_decoration != null) {
      _decoration.setBounds(x, y, width, height);
    }
  }

  @Override
  public void setBounds(final Rectangle r) {
    super.setBounds(r);
    if (_decoration != null) {
      _decoration.setBounds(r);
    }
  }

  @Override
  public void setForeground(final Color color) {
    if (_decoration != null) {
      _decoration.setForeground(color);
    }

    super.setForeground(color);
  }

  @Override
  public void setBackground(final Color bg) {
    if (_decoration != null) {
      _decoration.setBackground(bg);
    }
    super.setBackground(bg);
  }

  @Override
  protected void paintComponent(final Graphics g) {
    super.paintComponent(g);

    // The band is painted after the panel background so it lies on top. Hiding it through
    // setDecorationVisible skips this step.
    if (_decoration != null && _decoration.isVisible()) {
      _decoration.paint(g);
    }
  }
}
