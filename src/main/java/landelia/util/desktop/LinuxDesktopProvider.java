/*
 * Specializes the default provider for Linux. It reports the family and label, offers a genscript
 * option and a menu action that both write a shell wrapper script, and finds the desktop folder
 * through xdg-user-dir. Both script routes end in doGenScript, which fills a template resource
 * with the running Java executable, the JAR name and the JRE arguments, writes the result, then
 * adds execute bits. The menu route first calls confirm_genscript for a dialog and file chooser,
 * and afterwards shows a follow-up message naming the file. The desktop lookup runs once, and its
 * result is cached in two fields.
 */
package landelia.util.desktop;

import landelia.Constants;
import landelia.Log;
import landelia.ui.SafeFileChooser;
import landelia.util.ActionManager;
import landelia.util.StringUtils;
import landelia.util.SysUtils;
import landelia.wizard.EncryptionWizard;
import landelia.wizard.InformInquire;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

public class LinuxDesktopProvider extends DefaultDesktopProvider {
   /**
    * Shown in the OK/Cancel dialog before the file chooser opens.
    */
   private static final String GENSCRIPT_CONFIRM =
      StringUtils.wrap("This creates a small shell script, using the current Java and Encryption Wizard paths.  Running the script re-invokes Encryption Wizard in GUI or command-line mode as appropriate.  You can use this script to make running EW easier, if you are typing in a shell rather than clicking the JAR file.") + "\n"
      + StringUtils.wrap("Pressing 'OK' will ask you to choose a filename for the script.  A suggestion is provided, but you should pick one that fits with your system administrator's guidelines.")
   ;

   /**
    * HTML format string whose one %s receives the script's file name, e.g. "ew", in the success
    * dialog.
    */
   private static final String GENSCRIPT_FOLLOWUP =
      StringUtils.wrapHTML("<html>The script has been saved.  You should check that the file is in an appropriate directory in your PATH, and that its permissions will permit you to execute it.  A simple test is to try")
      + "<br><font size=+1><tt>%s --version</tt></font><br><br>"
      + "at your shell prompt."
   ;


   /**
    * A null value means not yet probed. It is later true only if xdg-user-dir printed an absolute
    * path, which is then held in xdg_desktop.
    */
   private Boolean xdg_valid = null;
   private String xdg_desktop = null;

	@Override
	public String osFamily() {
		return "linux";
	}

   @Override
   public String osLabel() {
      return "Linux";
   }


	@Override
	public List<String> getPlatformCLIOpts() {
		// Entries alternate option and description, so this is one pair: "genscript:FILE" followed
		// by its text.
		return Arrays.asList("genscript:FILE", "Generates a wrapper script and writes it to FILE.");
	}

   @Override
   public boolean isKnownPlatformOpt(final String opt) {
      // Only "genscript" is recognized, and opt must be non-null because equals is called on it.
      return opt.equals("genscript");
   }

   @Override
   public void handlePlatformOpt(final String opt, final String param) throws DesktopException {
      switch(opt) {
         case "genscript":
            // A missing parameter, or one that Paths.get rejects, becomes a DesktopException.
            // Otherwise doGenScript runs, and its boolean is ignored because failures have already
            // been shown in dialogs.
            if(null == param) throw new DesktopException("Missing filename path");
            Path to = null;
            try {
               to = Paths.get(param);
            } catch(InvalidPathException e) {
               throw new DesktopException("Cannot convert '%s' to a valid path", param);
            }
            doGenScript(to);
            return;
      }
      // Any other option falls through to the superclass handler.
      super.handlePlatformOpt(opt, param);
   }

	@Override
	public String getIconExtension() {
		return "png";
	}

   @Override
   public void populatePlatformMenu(final JFrame frame, final JMenu menu, final ActionManager am) {
      menu.add(
         am.register(
            new AbstractAction("Generate Wrapper Script") {
               @Override
               public void actionPerformed(final ActionEvent ev) {
                  // Null means the user cancelled either dialog. The success message appears only
                  // when doGenScript returns true, since each failure shows its own error dialog.
                  Path script = confirm_genscript(frame);
                  if(null == script) return;
                  if(doGenScript(script)) {
                     JOptionPane.showMessageDialog(
                        frame,
                        new JLabel(String.format(GENSCRIPT_FOLLOWUP, script.getFileName().toString())),
                        "Success",
                        JOptionPane.INFORMATION_MESSAGE
                     );
                  }
               }
            },
            KeyEvent.VK_G,
            null
         )
      );
   }

   /**
    * Asks for confirmation, then for the file to save the wrapper script to.
    * @return the chosen path, or {@code null} if cancelled
    */
   private Path confirm_genscript(final JFrame frame) {
      if(JOptionPane.showConfirmDialog(frame, GENSCRIPT_CONFIRM, "Generate Wrapper Script", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
         return null;

      final JFileChooser jfc = new SafeFileChooser();
      // Each directory change resets the selection to "ew" inside the new directory, so the
      // suggested name follows the user's navigation.
      jfc.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, new PropertyChangeListener() {
         @Override
         public void propertyChange(final PropertyChangeEvent evt) {
            jfc.setSelectedFile(new File(jfc.getCurrentDirectory().getAbsolutePath() + File.separator + "ew"));
         }
      });
      // The initial suggestion, before any directory change.
      jfc.setSelectedFile(new File("ew"));
      if(jfc.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION)
         return null;
      return jfc.getSelectedFile().toPath();
   }

   /**
    * Fills the wrapper script template and writes it to {@code script}, marking it executable.
    * @return {@code false} if the template could not be loaded or the script could not be written
    */
   private boolean doGenScript(Path script) {
      String scriptTmpl = null;
      try {
         scriptTmpl = SysUtils.loadTextResource("wrap_tmpl.sh");
      } catch(IOException e) {
         InformInquire.informError("JAR read error", "Failed to get the template script file out of the JAR file:  %s", Log.d(e));
         EncryptionWizard.logFailure("Failed to load wrap_tmpl from JAR file", e);
         return false;
      }

      // The first JRE component is taken as the java executable, and the rest are joined with
      // spaces as extra arguments. remove(0) needs a non-empty, modifiable list.
      final List<String> jreComponents = SysUtils.getRunningJREComponents();
      final String java = jreComponents.remove(0);
      // The template gets five arguments in this order: the current Calendar, the user name, the
      // java path, the JAR file name and the joined JRE arguments. Its placeholders must follow
      // that order.
      String scriptFinal = String.format(scriptTmpl, Calendar.getInstance(), System.getProperty("user.name"), java, Constants.JAR_FILE_NAME, StringUtils.join(jreComponents, " "));
      // With no open options, newOutputStream creates the file or truncates an existing one.
      // Try-with-resources closes it, and any write or close error returns false.
      try(OutputStream os = new BufferedOutputStream(Files.newOutputStream(script))) {
         // getBytes encodes with the platform default charset.
         os.write(scriptFinal.getBytes());
      } catch(IOException e) {
         LOGGER.warn("write/close error saving script", e);
         InformInquire.informError("File Error", "There was an error saving the generated script.  Check the log for more details.");
         return false;
      }
      //  Post-completion don't-care (these are needed, but not critical to them working as desired).
      try {
         // Execute bits for owner, group and others are added to the current permissions. An
         // IOException here shows an error dialog, but the method still returns true because the
         // script was written.
         final PosixFileAttributes inAttrs = Files.readAttributes(script, PosixFileAttributes.class);
         final Set<PosixFilePermission> p = inAttrs.permissions();
         p.add(PosixFilePermission.OWNER_EXECUTE);
         p.add(PosixFilePermission.GROUP_EXECUTE);
         p.add(PosixFilePermission.OTHERS_EXECUTE);
         Files.setPosixFilePermissions(script, p);
      } catch(IOException e) {
         LOGGER.warn("failure getting/setting script permissions", e);
         InformInquire.informError("File Error", "There was an error saving the generated script.  Check the log for more details.");
      } catch(UnsupportedOperationException e) {
         //  File system without POSIX permissions; the script is left as written.
      }
      return true;
   }

   /**
    * Uses {@code xdg-user-dir DESKTOP} to determine a path, which should then match
    * the user configuration.  It plays well with <code>xdg-user-dirs-update</code>,
    * which is run at login time.
    */
   @Override
   public String getDesktopPath() {
      // The command runs only on the first call. xdg_valid is set to false before it runs, so a
      // failed or unusable result is cached too and never retried.
      if(xdg_valid == null) {
         xdg_valid = false;
         final ArrayList<String> capture = new ArrayList<>();
         if(0 == new Command("XDG", "xdg-user-dir", "DESKTOP").execute(capture)) {
            try {
               for(String line : capture) {
                  // The first line starting with '/' is taken. An empty line makes charAt throw,
                  // which ends the scan with no result even if a later line would match.
                  if('/' == line.charAt(0)) {
                     xdg_valid = true;
                     xdg_desktop = line;
                     break;
                  }
               }
            } catch(IndexOutOfBoundsException e) {
               //  empty output line
            }
         }
      }
      // On success the captured line is returned unchanged; otherwise the superclass's
      // home-directory lookup is used.
      if(xdg_valid) return xdg_desktop;
      //  fallback
      return super.getDesktopPath();
   }

}
