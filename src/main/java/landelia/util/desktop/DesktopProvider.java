package landelia.util.desktop;

import landelia.Constants;
import landelia.Log;
import landelia.util.ActionManager;
import landelia.wizard.InformInquire;

import java.awt.Desktop;
import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;

import org.slf4j.Logger;

/**
 * General description of a platform providing desktop support.  Specific OS
 * or environment capabilities, paths, special files and the like are gathered
 * here.
 */
public abstract class DesktopProvider {
   protected static final Logger LOGGER = Log.getFor(DesktopProvider.class);
   /**
    * No matter what platform we run under, there will be an icon.  This is its base filename without extension.
    */
   protected static final String ICON_BASENAME = "landelia_icon";
   public static final String MSG_UNKNOWN_OPTION = "Unknown platform option '%s'";

   private static DesktopProvider SINGLETON = null;

   public static DesktopProvider getInstance() {
      if(null == SINGLETON) {
         // The "afrl.os.name" system property takes precedence over "os.name", so the platform
         // choice can be forced when launching.
         final boolean debug = Constants.isDebug("provider");
         String nameSrc = System.getProperty("afrl.os.name");
         if(null == nameSrc) nameSrc = System.getProperty("os.name");
         if(debug) System.err.format("Determining desktop provider for '%s'\n", nameSrc);
         // Only the first whitespace-separated word counts, lowercased: "Mac OS X" becomes "mac",
         // "Windows 10" becomes "windows".
         final String name = nameSrc.toLowerCase().split("\\s+")[0]; //  Windows, Linux, Mac, etc
         if(debug) System.err.format("Pared down to '%s'\n", name);
         Class<? extends DesktopProvider> dpc = null;
         switch(name) {
            case "linux":
               dpc = LinuxDesktopProvider.class;
               break;
            case "windows":
               dpc = WindowsDesktopProvider.class;
               break;
            case "mac":
               dpc = MacDesktopProvider.class;
               break;
            default:
               dpc = DefaultDesktopProvider.class;
               break;
         }
         try {
            // Each provider class needs an accessible no-argument constructor for this reflective
            // creation.
            SINGLETON = dpc.newInstance();
         } catch(InstantiationException | IllegalAccessException e) {
            DesktopException de = new DesktopException("Error creating desktop support", e);
            LOGGER.error("Desktop singleton failure", de);
            throw de;
         }
         // init runs after the instance is stored, and only on the first call, so the temp list is
         // built once per process. A failed init clears the instance again.
         try {
            SINGLETON.init();
            LOGGER.trace("Desktop support initialized ({}).  Final temp location list has {} element(s) as follows:", SINGLETON.osLabel(), SINGLETON.temps.size());
            for(Path p : SINGLETON.temps) LOGGER.trace(p.toString());
         } catch(final DesktopException | IOError | InvalidPathException e) {
            LOGGER.error("Desktop support created but failed to initialize", e);
            SINGLETON = null;
            throw e;
         }
         if(debug) System.err.format("Provider created from '%s'\n", SINGLETON.getClass().getName());
      }
      return SINGLETON;
   }

   /**
    * Holds absolute temp locations; the same directory named by several variables is stored once.
    */
   protected final HashSet<Path> temps = new HashSet<>();

   protected void probeTemp(final String src, final String str) {
      if(null != str && !str.isEmpty()) {
         try {
            // Relative values are resolved against the current working directory. They are not
            // normalized or made real, so matching in isTemporaryFile is purely lexical.
            final Path p = Paths.get(str).toAbsolutePath();
            this.temps.add(p);
         } catch(IOError | InvalidPathException e) {
            LOGGER.warn("Source variable {} contains erroneous path '{}'!", src, str);
            LOGGER.warn(src, e);
            // IOError and InvalidPathException are unchecked, so they pass through init and
            // getInstance rather than surfacing as DesktopException.
            throw e;
         }
      }
   }

   /**
    * Checks a number of known locations for temporary files.  All known probable locations
    * are stored, and tested for matches to the head of provided
    * {@link java.nio.file.Path Path} instances.
    * @throws DesktopException
    */
   protected void init() throws DesktopException {
      LOGGER.trace("Assembling temporary locations...");
      // Each source is probed independently; unset or empty values are skipped by probeTemp.
      this.probeTemp("java.io.tmpdir", System.getProperty("java.io.tmpdir"));
      this.probeTemp("$TEMP", System.getenv("TEMP"));
      this.probeTemp("$TMP", System.getenv("TMP"));
      this.probeTemp("$TMPDIR", System.getenv("TMPDIR"));
      if(Constants.isDevel()) {
         this.probeTemp("devel random data", "C:\\EW\\random_data");
      }
   }

   public String getJavaExe() {
      // Built from java.home with no file suffix, so the result is "<java.home>/bin/java" on every
      // platform.
      return System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + "java";
   }

   /**
    * Determines the desktop for the active user:  the real path of "Desktop" under the
    * user's home directory if that is a directory, otherwise the home directory itself.
    */
   public String getDesktopPath() {
      final String home = System.getProperty("user.home");
      Path p = Paths.get(home, "Desktop");
      if(Files.isDirectory(p)) {
         try {
            // Resolves symbolic links. If that fails, the unresolved Desktop path is still
            // returned.
            p = p.toRealPath();
         } catch(IOException e) {
            LOGGER.error("Failed to turn '{}' into a canonical path.", p);
         }
         return p.toString();
      } else
         return home;
   }

   /**
    * Determines if the {@code target} refers to a file under one of the known
    * temporary locations.
    * @param target  full path to be checked--presumably a file in use or about to be used
    */
   public boolean isTemporaryFile(final Path target) {
      for(Path tstem : this.temps) {
         // Path.startsWith matches whole name elements, so "/tmpdata/x" is not under "/tmp". The
         // stems are absolute, so a relative target never matches.
         if(target.startsWith(tstem)) return true;
      }
      return false;
   }

   public void openLocation(Path dir) {
      if(!Desktop.isDesktopSupported()) {
         LOGGER.error("AWT Desktop not supported on this platform!");
         return;
      }
      if(null == dir) {
         LOGGER.error("Path for openLocation is null!  Bailing out.");
         return;
      }
      try {
         // toRealPath fails on a missing path, which ends the call here.
         dir = dir.toRealPath();
      } catch(IOException e) {
         //  The path has to exist or this can't work.
         LOGGER.error("Path '{}' could not be converted to an existing full path?  Bailing out.", dir);
         return;
      }
      // Keeps the caller's location, resolved, before dir may be replaced by a parent directory.
      Path argd = dir;
      if(Files.notExists(dir)) {
         LOGGER.error("Path '{}' does not actually exist?  Bailing out.", dir);
         return;
      }
      if(!Files.isDirectory(dir)) {
         Path parent = dir;
         // Walks up until a directory is reached. For a real path of an existing file this is
         // normally the containing directory.
         while(null != parent && Files.exists(parent) && !Files.isDirectory(parent)) {
            LOGGER.trace("Path '{}' is not a directory, trying parent...", parent);
            parent = parent.getParent();
         }
         dir = parent;
         if(null == dir || Files.notExists(dir)) {
            LOGGER.error("Path '{}' does not actually exist?  Giving up.", dir);
            return;
         }
      }
      try {
         // The subclass hook gets the first chance. Returning true skips the AWT Desktop call.
         if(this.openLocationSpecial(dir, argd))
            return;  //  success or already handled
         final Desktop desktop = Desktop.getDesktop();
         LOGGER.trace("Opening default AWT desktop on '{}'", dir);
         desktop.open(dir.toFile());
      } catch(Exception e) {  //  could be one of a couple or many possible exceptions
         LOGGER.warn("Failed to launch file manager", e);
         InformInquire.informError(
            "File manager error",
            "Failed to launch a file manager for %s.  This problem is very platform-dependent; please request instructions from the points of contact listed in the About dialog under the Help menu.",
            dir
         );
      }
   }

   /**
    * Default implementation invoked by {@link #openLocation(Path)}, indicating that the default system
    * implementation should be tried.
    * @param dir  a real path that exists and refers to a directory
    * @param arg  the real path of the location provided by the caller
    * @return {@code true} if the location was handled here
    */
   protected boolean openLocationSpecial(final Path dir, final Path arg) {
      return false;
   }

   /**
    * Reports which family of platform this instance represents.
    * @return e.g. "windows", "linux" or "mac"
    */
   public abstract String osFamily();

   /**
    * Reports a platform label, for logging or display.
    */
   public abstract String osLabel();

   /**
    * Provides descriptions of special CLI platform options which apply to this system.
    * @return pairs of {@code <option>:<token>} and description entries
    * @see #handlePlatformOpt(String, String)
    * @see #isKnownPlatformOpt(String)
    */
   public abstract List<String> getPlatformCLIOpts();

   /**
    * Checks if {@code opt} is something actually handled by {@link #handlePlatformOpt(String, String)}.
    * @param opt  CLI option name
    */
   public abstract boolean isKnownPlatformOpt(final String opt);

   /**
    * Fires off any reasonable platform-specific actions necessary based on CLI flags.
    * @param opt  CLI option name
    * @param param optional parameter for the option
    */
   public abstract void handlePlatformOpt(final String opt, final String param) throws DesktopException;

   /**
    * Reports the extension for the application icon, whose base filename is
    * {@link #ICON_BASENAME}.
    * @return e.g. "icns" or "png"
    */
   public abstract String getIconExtension();

   /**
    * The place to put files which define this application's persistent state.
    * @param create if {@code true}, builds the directory if missing
    * @return the application data path
    */
   public abstract Path getApplicationDataPath(final boolean create);

   /**
    * Asks for the inclusion of platform-specific menu items and/or action listeners.
    * @param parent frame which needs the items in its menu; may be needed for dialog actions, etc
    * @param menu the menu which needs the platform-specific stuff, if any
    * @param am   the target action manager for any new listeners
    */
   public abstract void populatePlatformMenu(final JFrame parent, final JMenu menu, final ActionManager am);

   /**
    * Used to check if the local desktop supports associations of file types.
    */
   public abstract boolean isAssociationCapable();

   /**
    * @throws DesktopException
    * @see #isAssociationCapable()
    */
   public abstract void makeAssociation(final FileType ft, final String iconPath, final Command[] commands) throws DesktopException;

   /**
    * @throws DesktopException
    * @see #isAssociationCapable()
    */
   public abstract void breakAssociation(final FileType ft) throws DesktopException;

   /**
    * @see #isAssociationCapable()
    */
   public abstract boolean associationExists(final FileType ft);

}
