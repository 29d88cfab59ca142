/*
 * Holds the editable username of a Keychain node; reports the USERNAME node type, and its toString
 * gives the label the tree shows, which setUsername changes.
 */
package landelia.ui.keychain;

/**
 * The username of an account in a Keychain.
 *
 */
public class KeychainUsername extends KeychainNodeObject {
	private static final long serialVersionUID = 1L;

	private String username;

public KeychainUsername(String username) { this.username = username; }

public void setUsername(String username) { this.username = username; }

@Override
public NodeType getNodeType() { return (NodeType.USERNAME); }

@Override
public String toString() { return (this.username); }
}
