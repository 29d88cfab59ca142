package landelia.ui.keychain;

import landelia.ui.keychain.KeychainNodeObject.NodeType;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Keeps the menu items of a KeychainMgrDialog in step with the selected
 * node: an "Add" item is enabled when the node, or the root when nothing
 * is selected, may hold a child of its type, and Edit and Delete when a
 * node is selected.
 *
 */
public class KeychainTreeSelectionListener implements TreeSelectionListener {
	private final KeychainMgrDialog dialog;

/**
 * Creates a KeychainTreeSelectionListener.
 * 
 * @param	dialog	The dialog whose menu items follow the selection
 */
public KeychainTreeSelectionListener(KeychainMgrDialog dialog) {
	this.dialog = dialog;
	}

/**
 * Implements the TreeSelectionListener interface.
 */
@Override
public void valueChanged(TreeSelectionEvent e) {
	JTree tree = (JTree)e.getSource();
	TreePath path = tree.getSelectionPath();
	KeychainTreeNode node = (KeychainTreeNode)(path == null ?
		tree.getModel().getRoot() : path.getLastPathComponent());
	KeychainNodeObject no = (KeychainNodeObject)node.getUserObject();

	this.dialog.enableGroupMenu(no.allowsChild(NodeType.GROUP));
	this.dialog.enablePersonMenu(no.allowsChild(NodeType.PERSON));
	this.dialog.enableCertMenu(no.allowsChild(NodeType.CERT));
	this.dialog.enablePassphraseMenu(no.allowsChild(NodeType.PASSPHRASE));
	this.dialog.enableNetworkMenu(no.allowsChild(NodeType.NETWORK));
	this.dialog.enableComputerMenu(no.allowsChild(NodeType.COMPUTER));
	this.dialog.enableWebsiteMenu(no.allowsChild(NodeType.WEBSITE));
	this.dialog.enableUsernameMenu(no.allowsChild(NodeType.USERNAME));
	this.dialog.enableEditMenu(path != null);
	this.dialog.enableDeleteMenu(path != null);
	}
}
