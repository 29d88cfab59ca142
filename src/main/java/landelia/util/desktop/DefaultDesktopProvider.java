/*
 * Fallback desktop behaviour with no platform specifics: it names the OS as unknown, offers no
 * platform options or menu items, and supports no file associations. Its one working service is
 * the application data directory, taken from an environment override or else a hidden folder under
 * the user's home.
 */
package landelia.util.desktop;

import landelia.util.ActionManager;
import landelia.util.FileUtils;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;

public class DefaultDesktopProvider extends DesktopProvider {

    private static final String EW_HOMEDIR_ENV = "AFRL_EW_DATA";

    public DefaultDesktopProvider() {
    }

    @Override
    public String osFamily() {
        return "unknown";
    }

    @Override
    public String osLabel() {
        return "Generic";
    }

    /** {@inheritDoc }
     * This implementation returns null.
     */
    @Override
    public List<String> getPlatformCLIOpts() {
        return null;
    }

    /** {@inheritDoc }
     * This implementation always returns false.
     */
    @Override
    public boolean isKnownPlatformOpt(String rawopt) {
        return false;
    }

    /** {@inheritDoc }
     * This implementation always throws a DesktopException naming
     * the unknown option.
     *
     * \throws DesktopException
     */
    @Override
    public void handlePlatformOpt(String desktopOpt, String value) throws DesktopException {
        // With a String option argument, the varargs constructor is chosen, so MSG_UNKNOWN_OPTION
        // is formatted with the option name.
        throw new DesktopException(MSG_UNKNOWN_OPTION, desktopOpt);
    }

    @Override
    public String getIconExtension() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Path getApplicationDataPath(boolean ensureExists) {
        // give override opportunity
        Path dpath = null;
        // The environment variable named by EW_HOMEDIR_ENV, when set, takes precedence over the
        // home-directory default.
        String pathstr = System.getenv(EW_HOMEDIR_ENV);
        if (pathstr != null) {
            System.err.println("Encryption Wizard reading " + EW_HOMEDIR_ENV);
            try {
                dpath = Paths.get(pathstr);
            } catch (InvalidPathException ex) {
                System.err.println("Override directory ('" + pathstr + "')"
                        + " not a usable path string, returning to default.");
            }
        }
        if (dpath == null) {
            // Example: with user.home set to /home/u, the result is /home/u/.EncryptionWizard.
            dpath = Paths.get(System.getProperty("user.home"), ".EncryptionWizard");
        }
        // Created only on request; with false, the returned path may not exist yet.
        if (ensureExists) {
            FileUtils.ensureDir(dpath);
        }
        return dpath;
    }

    @Override
    public void populatePlatformMenu(JFrame frame, JMenu help, ActionManager actmgr) {
    }

    @Override
    public boolean isAssociationCapable() {
        // Reports no association support, matching makeAssociation, breakAssociation and
        // associationExists, which all throw here.
        return false;
    }

    /** {@inheritDoc }
     * This implementation always throws UnsupportedOperationException
     *
     * \throws UnsupportedOperationException
     */
    @Override
    public void makeAssociation(FileType type, String mfgrMimeType, Command[] installer) throws DesktopException {
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc }
     * This implementation always throws UnsupportedOperationException
     *
     * \throws UnsupportedOperationException
     */
    @Override
    public void breakAssociation(FileType type) throws DesktopException {
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc }
     * This implementation always throws UnsupportedOperationException
     *
     * \throws UnsupportedOperationException
     */
    @Override
    public boolean associationExists(FileType type) {
        throw new UnsupportedOperationException();
    }

}
