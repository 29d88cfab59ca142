package landelia.ui.keychain;

import landelia.util.PreferenceManager;

/**
 * A passphrase kept in a Keychain.  It is shown in full only while the
 * preference "show_passphrases" is on.
 *
 */
public class KeychainPassphrase extends KeychainNodeObject {
	private static final long serialVersionUID = 1L;

	private final String passphrase;

public KeychainPassphrase(String passphrase) { this.passphrase = passphrase; }

public String getPassphrase() { return (this.passphrase); }

@Override
public NodeType getNodeType() { return (NodeType.PASSPHRASE); }

/**
 * The passphrase itself, or a mask while "show_passphrases" is off.
 */
@Override
public String toString() {
	if (PreferenceManager.getPreferences().getAsBoolean("show_passphrases"))
		return (this.passphrase);
	return ("********");
	}
}
