package landelia.ui.keychain;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

/**
 * The tree of a Keychain.  Its root is a KeychainGroup named as the
 * Keychain.  Besides the nodes it keeps the last sort chosen, which places
 * new entries, and the default keys for saving.  A Keychain file is this
 * model, serialized.
 *
 */
public class KeychainTreeModel extends DefaultTreeModel {
	private static final long serialVersionUID = 1L;

	/** The orders the tree can be sorted in. */
	public enum SortMethod { ALPHABET, NODE_TYPE }

	private SortMethod lastSort = null;

	private final List<char[]> passwords = new ArrayList<char[]>();

	private final List<PublicKey> publicKeys = new ArrayList<PublicKey>();

/**
 * Creates a Keychain tree.
 * 
 * @param	root	The root node, holding a KeychainGroup
 */
public KeychainTreeModel(KeychainTreeNode root) {
	super(root, true);
	}

/**
 * Gets the last sort applied.
 * 
 * @return	The sort method, or null if the tree was never sorted
 */
public SortMethod getLastSort() { return (this.lastSort); }

public void setLastSort(SortMethod lastSort) { this.lastSort = lastSort; }

/**
 * Gets the passphrases used for saving without asking.
 * 
 * @return	A copy of the list of default passphrases
 */
public List<char[]> getPasswords() {
	return (new ArrayList<char[]>(this.passwords));
	}

public void addPassword(char[] password) { this.passwords.add(password); }

public void clearPasswords() { this.passwords.clear(); }

/**
 * Gets the public keys used for saving without asking.
 * 
 * @return	A copy of the list of default public keys, so it can be walked
 * while the model's list is cleared and refilled
 */
public List<PublicKey> getPublicKeys() {
	return (new ArrayList<PublicKey>(this.publicKeys));
	}

public void addPublicKey(PublicKey key) { this.publicKeys.add(key); }

public void clearPublicKeys() { this.publicKeys.clear(); }

/**
 * Gets the entries of one type.
 * 
 * @param	type	The entry type wanted
 * 
 * @return	The nodes holding such entries, in preorder
 */
public List<KeychainTreeNode> getNodes(KeychainNodeObject.NodeType type) {
	List<KeychainTreeNode> nodes = new ArrayList<KeychainTreeNode>();
	
	for (Enumeration<?> e = ((KeychainTreeNode)this.getRoot()).preorderEnumeration();
		e.hasMoreElements();) {
		KeychainTreeNode n = (KeychainTreeNode)e.nextElement();
		if (((KeychainNodeObject)n.getUserObject()).getNodeType() == type)
			nodes.add(n);
		}
	return (nodes);
	}

/**
 * The name of the Keychain, which is the name of its root group.
 */
@Override
public String toString() { return (this.getRoot().toString()); }
}
