/*
 * Mac variant of the default provider: it reports family "mac" and label "Mac OS X", uses the icns
 * icon extension, and adds no menu items.
 */
package landelia.util.desktop;

import landelia.util.ActionManager;

import javax.swing.JFrame;
import javax.swing.JMenu;

public class MacDesktopProvider extends DefaultDesktopProvider {

	@Override
	public String osFamily() {
		return "mac";
	}

   @Override
   public String osLabel() {
      return "Mac OS X";
   }

	@Override
	public String getIconExtension() {
		return "icns";
	}

   @Override
   public void populatePlatformMenu(final JFrame frame, final JMenu menu, final ActionManager am) {
   }

}
