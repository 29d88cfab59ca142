package landelia.ui.keychain.action;

import landelia.ui.keychain.KeychainMgrDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Cuts the selected node to the clipboard by passing the "cut" command to the
 * KeychainMgrDialog, which also marks the Keychain as changed.
 *
 */
@SuppressWarnings("serial")
public class KeychainTreeCutAction extends AbstractAction {
	private final KeychainMgrDialog dialog;

/**
 * Creates a KeychainTreeCutAction.
 * 
 * @param	dialog	The dialog that performs the cut
 */
public KeychainTreeCutAction(KeychainMgrDialog dialog) {
	this.dialog = dialog;
	}

@Override
public void actionPerformed(ActionEvent e) {
	this.dialog.actionPerformed(new ActionEvent(e.getSource(), e.getID(), "cut"));
	}
}
