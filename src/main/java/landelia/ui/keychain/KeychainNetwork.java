package landelia.ui.keychain;

/**
 * A network account in a Keychain, known by the network name.
 *
 */
public class KeychainNetwork extends KeychainNodeObject {
	private static final long serialVersionUID = 1L;

	private String networkName;

public KeychainNetwork(String networkName) { this.networkName = networkName; }

public void setNetworkName(String networkName) { this.networkName = networkName; }

@Override
public NodeType getNodeType() { return (NodeType.NETWORK); }

@Override
public String toString() { return (this.networkName); }
}
