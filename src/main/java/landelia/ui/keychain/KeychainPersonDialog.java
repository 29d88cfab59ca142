package landelia.ui.keychain;

import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Asks the user for a person's name, organization, phone number and email
 * address.  The modal dialog is shown by the constructor; afterwards
 * getExitStatus tells whether the user confirmed.
 *
 */
public class KeychainPersonDialog {
	private final JTextField name;
	private final JTextField organization;
	private final JTextField phoneNumber;
	private final JTextField emailAddress;
	private final boolean exitStatus;

/**
 * Creates and shows a KeychainPersonDialog.
 * 
 * @param	parentFrame	The owner of the dialog
 * @param	mgrDialog	The Keychain manager the dialog is placed over
 * @param	personName	Existing name (may be null)
 * @param	organization	Existing organization (may be null)
 * @param	phoneNumber	Existing phone number (may be null)
 * @param	emailAddress	Existing email address (may be null)
 */
public KeychainPersonDialog(JFrame parentFrame, KeychainMgrDialog mgrDialog,
	String personName, String organization, String phoneNumber,
	String emailAddress) {
	this.name = new JTextField(personName, 25);
	this.organization = new JTextField(organization, 25);
	this.phoneNumber = new JTextField(phoneNumber, 25);
	this.emailAddress = new JTextField(emailAddress, 25);
	this.exitStatus = KeychainEntryPane.showForm(parentFrame, mgrDialog,
		"Person",
		new String[] { "Name", "Organization", "Phone Number", "Email Address" },
		new JTextField[] { this.name, this.organization, this.phoneNumber,
			this.emailAddress });
	}

/** @return	true if the user pressed OK */
public boolean getExitStatus() { return (this.exitStatus); }

/** @return	The person's name */
public String getName() { return (this.name.getText()); }

/** @return	The organization */
public String getOrganization() { return (this.organization.getText()); }

/** @return	The phone number */
public String getPhoneNumber() { return (this.phoneNumber.getText()); }

/** @return	The email address */
public String getEmailAddress() { return (this.emailAddress.getText()); }
}
