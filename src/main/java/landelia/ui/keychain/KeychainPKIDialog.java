package landelia.ui.keychain;

import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Asks the user where a public certificate comes from: a smart card or a
 * file.  The modal dialog is shown by the constructor.
 *
 */
public class KeychainPKIDialog {
	private static final String[] OPTIONS = { "Smart Card", "File", "Cancel" };
	private static final String[] MODES = { "smartcard", "file", "cancel" };

	private final String exitStatus;

/**
 * Creates and shows a KeychainPKIDialog.
 * 
 * @param	parentFrame	The owner of the dialog
 * @param	mgrDialog	The Keychain manager the dialog is placed over
 */
public KeychainPKIDialog(JFrame parentFrame, KeychainMgrDialog mgrDialog) {
	Object value = KeychainEntryPane.show(new JOptionPane(
		"Add a public certificate from a smart card or from a file?",
		JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
		OPTIONS, OPTIONS[1]), parentFrame, mgrDialog, "Public Certificate");
	int i = Arrays.asList(OPTIONS).indexOf(value);
	// Closing the dialog counts as Cancel
	this.exitStatus = MODES[i < 0 ? MODES.length - 1 : i];
	}

/**
 * @return	The certificate's source: "smartcard" or "file", or "cancel"
 * if the user chose neither
 */
public String getExitStatus() { return (this.exitStatus); }
}
