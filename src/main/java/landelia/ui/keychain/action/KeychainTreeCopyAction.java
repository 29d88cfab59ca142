package landelia.ui.keychain.action;

import landelia.ui.keychain.KeychainMgrDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Copies the selected node to the clipboard by passing the "copy" command
 * to the KeychainMgrDialog that holds the tree.  Copying changes nothing,
 * so the action needs no dialog of its own; with nothing selected it does
 * nothing.
 *
 */
@SuppressWarnings("serial")
public class KeychainTreeCopyAction extends AbstractAction {

@Override
public void actionPerformed(ActionEvent e) {
	JTree tree = (JTree)e.getSource();
	if (tree.getSelectionPath() == null)
		return;
	KeychainMgrDialog dialog = (KeychainMgrDialog)
		SwingUtilities.getAncestorOfClass(KeychainMgrDialog.class, tree);
	dialog.actionPerformed(new ActionEvent(tree, e.getID(), "copy"));
	}
}
