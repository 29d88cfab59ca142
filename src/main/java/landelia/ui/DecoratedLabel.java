package landelia.ui;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A label whose icon is a decoration behind its text: the text is drawn centred over the icon.
 */
@SuppressWarnings("serial")
public class DecoratedLabel extends JLabel {
  public DecoratedLabel(final String text) {
    this(text, null);
  }

  /**
   * @param text the (HTML) text
   * @param background the image drawn behind the text, or {@code null}
   */
  public DecoratedLabel(final String text, final ImageIcon background) {
    super(text, background, CENTER);
    setHorizontalTextPosition(CENTER);
    setVerticalTextPosition(CENTER);
  }
}
