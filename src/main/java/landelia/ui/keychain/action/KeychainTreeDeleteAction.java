package landelia.ui.keychain.action;

import landelia.ui.keychain.KeychainMgrDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Deletes the selected node by passing the "delete" command to the
 * KeychainMgrDialog, which also marks the Keychain as changed.
 *
 */
@SuppressWarnings("serial")
public class KeychainTreeDeleteAction extends AbstractAction {
	private final KeychainMgrDialog dialog;

/**
 * Creates a KeychainTreeDeleteAction.
 * 
 * @param	dialog	The dialog that performs the delete
 */
public KeychainTreeDeleteAction(KeychainMgrDialog dialog) {
	this.dialog = dialog;
	}

@Override
public void actionPerformed(ActionEvent e) {
	this.dialog.actionPerformed(new ActionEvent(e.getSource(), e.getID(), "delete"));
	}
}
