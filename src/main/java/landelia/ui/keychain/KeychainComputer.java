package landelia.ui.keychain;

/**
 * A computer account in a Keychain, known by the computer name.
 *
 */
public class KeychainComputer extends KeychainNodeObject {
	private static final long serialVersionUID = 1L;

	private String computerName;

public KeychainComputer(String computerName) { this.computerName = computerName; }

public void setComputerName(String computerName) { this.computerName = computerName; }

@Override
public NodeType getNodeType() { return (NodeType.COMPUTER); }

@Override
public String toString() { return (this.computerName); }
}
