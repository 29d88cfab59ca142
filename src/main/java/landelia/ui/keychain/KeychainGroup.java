package landelia.ui.keychain;

/**
 * A named group of Keychain entries.  The root of every Keychain is a
 * group whose name is the name of the Keychain.
 *
 */
public class KeychainGroup extends KeychainNodeObject {
	private static final long serialVersionUID = 1L;

	private String groupName;

/**
 * Creates a group.
 * 
 * @param	groupName	The group's name
 * @param	root	true for the group at the root of a Keychain; the root is
 * known by its place in the tree, so nothing else depends on it
 */
public KeychainGroup(String groupName, boolean root) {
	this.groupName = groupName;
	}

public String getGroupName() { return (this.groupName); }

public void setGroupName(String groupName) { this.groupName = groupName; }

@Override
public NodeType getNodeType() { return (NodeType.GROUP); }

@Override
public String toString() { return (this.groupName); }
}
