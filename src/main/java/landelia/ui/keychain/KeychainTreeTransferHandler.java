package landelia.ui.keychain;

import landelia.Log;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;

/**
 * Moves Keychain nodes by drag and drop within their tree: onto a node
 * that may hold them, or between the children of such a node.  The root
 * is never dragged, and no node is dropped into itself or its subtree.
 *
 */
@SuppressWarnings("serial")
public class KeychainTreeTransferHandler extends TransferHandler {
	private static final Logger LOG = Log.getFor(KeychainTreeTransferHandler.class);

	private final KeychainTreeModel treeModel;

	// The node being dragged from this handler's tree, null when none is
	private KeychainTreeNode dragged = null;

/**
 * Creates a KeychainTreeTransferHandler.
 * 
 * @param	treeModel	The Keychain whose nodes are moved
 */
public KeychainTreeTransferHandler(KeychainTreeModel treeModel) {
	this.treeModel = treeModel;
	}

@Override
public int getSourceActions(JComponent c) { return (MOVE); }

@Override
protected Transferable createTransferable(JComponent c) {
	TreePath path = ((JTree)c).getSelectionPath();

	if (path == null || path.getLastPathComponent() == this.treeModel.getRoot())
		return (null);
	this.dragged = (KeychainTreeNode)path.getLastPathComponent();
	return (this.dragged);
	}

@Override
protected void exportDone(JComponent source, Transferable data, int action) {
	this.dragged = null;
	}

@Override
public boolean canImport(TransferSupport support) {
	if (!support.isDrop() || this.dragged == null)
		return (false);
	TreePath path = ((JTree.DropLocation)support.getDropLocation()).getPath();
	if (path == null)
		return (false);
	KeychainTreeNode target = (KeychainTreeNode)path.getLastPathComponent();
	return (!this.dragged.isNodeDescendant(target) &&
		target.getAllowsChild(this.dragged));
	}

/**
 * Moves the dragged node to the drop location and marks the dialog
 * holding the tree as changed.
 */
@Override
public boolean importData(TransferSupport support) {
	if (!this.canImport(support))
		return (false);
	JTree tree = (JTree)support.getComponent();
	JTree.DropLocation dl = (JTree.DropLocation)support.getDropLocation();
	KeychainTreeNode target = (KeychainTreeNode)dl.getPath().getLastPathComponent();
	KeychainTreeNode node = this.dragged;
	// -1 means dropped onto the target: the node goes last.  Moving down
	// within the same parent, the node's own removal shifts the index.
	int index = dl.getChildIndex();
	if (index == -1)
		index = target.getChildCount();
	else if (node.getParent() == target && target.getIndex(node) < index)
		index--;

	this.treeModel.removeNodeFromParent(node);
	this.treeModel.insertNodeInto(node, target, index);
	tree.setSelectionPath(new TreePath(node.getPath()));
	((KeychainMgrDialog)SwingUtilities.getAncestorOfClass(
		KeychainMgrDialog.class, tree)).setDirtyFlag(true);
	LOG.debug("Moved node to index {} of {}", index, target);
	return (true);
	}
}
