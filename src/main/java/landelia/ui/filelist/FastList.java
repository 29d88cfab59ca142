package landelia.ui.filelist;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A list whose rows all take the height of its prototype value, so rows are not measured one by
 * one for their height; the width still follows the longest entry, so long paths can be scrolled
 * to instead of being cut to the prototype's width.
 */
@SuppressWarnings("serial")
public class FastList<E> extends JList<E> {
  public FastList(final ListModel<E> model) {
    super(model);
  }

  @Override
  public void setPrototypeCellValue(final E prototype) {
    super.setPrototypeCellValue(prototype);
    setFixedCellWidth(-1);
  }
}
