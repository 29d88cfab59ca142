package landelia.ui.keychain;

import landelia.util.StringUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a Keychain tree.  Its user object is a KeychainNodeObject, whose
 * type decides which nodes it may hold.  A node is its own Transferable for
 * cut, copy, paste and drag and drop.
 *
 */
public class KeychainTreeNode extends DefaultMutableTreeNode implements Transferable {
	private static final long serialVersionUID = 1L;

	/** The flavor of a node on the clipboard or in a drag. */
	public static final DataFlavor NODE_FLAVOR = new DataFlavor(KeychainTreeNode.class,
		"application/octet-stream; class=<landelia.ui.Keychain.KeychainTreeNode;");

/**
 * Creates a node; it allows children only if its entry type may hold any.
 * 
 * @param	o	The entry this node shows
 */
public KeychainTreeNode(KeychainNodeObject o) {
	super(o, o.getNodeType() != KeychainNodeObject.NodeType.CERT
		&& o.getNodeType() != KeychainNodeObject.NodeType.PASSPHRASE
		&& o.getNodeType() != KeychainNodeObject.NodeType.USERNAME);
	}

/**
 * Tells whether the given node may be placed under this one.
 * 
 * @param	child	The would-be child
 * 
 * @return	true if this node's entry type may hold the child's
 */
public boolean getAllowsChild(KeychainTreeNode child) {
	KeychainNodeObject o = (KeychainNodeObject)this.getUserObject();
	return (o.allowsChild(
		((KeychainNodeObject)child.getUserObject()).getNodeType()));
	}

/**
 * Names this node by its path, for labels.
 * 
 * @return	The path, for example "Keychain / Group / entry"
 */
public String getPathString() {
	return (StringUtils.join(this.getUserObjectPath(), " / "));
	}

/**
 * Copies this node and its subtree, entries included, without a parent.
 */
private KeychainTreeNode deepCopy() throws IOException {
	KeychainTreeNode copy;
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
		oos.writeObject(this.getUserObject());
		}
	try (ObjectInputStream ois = new ObjectInputStream(
		new ByteArrayInputStream(bos.toByteArray()))) {
		copy = new KeychainTreeNode((KeychainNodeObject)ois.readObject());
		}
	catch (ClassNotFoundException e) {
		throw new IOException(e);
		}
	for (Enumeration<?> e = this.children(); e.hasMoreElements();)
		copy.add(((KeychainTreeNode)e.nextElement()).deepCopy());
	return (copy);
	}

@Override
public DataFlavor[] getTransferDataFlavors() {
	return (new DataFlavor[] { NODE_FLAVOR, DataFlavor.stringFlavor });
	}

@Override
public boolean isDataFlavorSupported(DataFlavor flavor) {
	return (NODE_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor));
	}

/**
 * A node flavor gives a fresh copy of the subtree, so pasting never moves
 * the node that was copied, and the same clipboard can be pasted again.
 * The string flavor gives a passphrase's text, or the entry's name.
 */
@Override
public Object getTransferData(DataFlavor flavor)
	throws UnsupportedFlavorException, IOException {
	if (NODE_FLAVOR.equals(flavor))
		return (this.deepCopy());
	if (!DataFlavor.stringFlavor.equals(flavor))
		throw new UnsupportedFlavorException(flavor);
	Object o = this.getUserObject();
	return (o instanceof KeychainPassphrase ?
		((KeychainPassphrase)o).getPassphrase() : o.toString());
	}
}
