package landelia.util.desktop;

import landelia.util.ActionManager;

import javax.swing.JFrame;
import javax.swing.JMenu;

/**
 * Windows desktop support.  Data location, platform options and file associations are those of
 * {@link DefaultDesktopProvider}.
 */
public class WindowsDesktopProvider extends DefaultDesktopProvider {

   @Override
   public String osFamily() {
      return "windows";
   }

   @Override
   public String osLabel() {
      return "Windows";
   }

   @Override
   public String getIconExtension() {
      // Windows icon format, paired with ICON_BASENAME.
      return "ico";
   }

   /**
    * Windows adds no platform menu items.
    */
   @Override
   public void populatePlatformMenu(final JFrame frame, final JMenu menu, final ActionManager am) {
   }

}
