package landelia.ui.keychain;

import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Asks the user for a website's name and URL.  The modal dialog is shown
 * by the constructor; afterwards getExitStatus tells whether the user
 * confirmed.
 *
 */
public class KeychainWebsiteDialog {
	private final JTextField siteName;
	private final JTextField url;
	private final boolean exitStatus;

/**
 * Creates and shows a KeychainWebsiteDialog.
 * 
 * @param	parentFrame	The owner of the dialog
 * @param	mgrDialog	The Keychain manager the dialog is placed over
 * @param	siteName	Existing website name (may be null)
 * @param	siteUrl		Existing URL (may be null)
 */
public KeychainWebsiteDialog(JFrame parentFrame, KeychainMgrDialog mgrDialog,
	String siteName, String siteUrl) {
	this.siteName = new JTextField(siteName, 25);
	this.url = new JTextField(siteUrl, 25);
	this.exitStatus = KeychainEntryPane.showForm(parentFrame, mgrDialog,
		"Website", new String[] { "Website Name", "URL" },
		new JTextField[] { this.siteName, this.url });
	}

/** @return	true if the user pressed OK */
public boolean getExitStatus() { return (this.exitStatus); }

/** @return	The website's name */
public String getSiteName() { return (this.siteName.getText()); }

/** @return	The website's URL */
public String getUrl() { return (this.url.getText()); }
}
