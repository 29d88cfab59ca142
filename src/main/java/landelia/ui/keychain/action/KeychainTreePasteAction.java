package landelia.ui.keychain.action;

import landelia.ui.keychain.KeychainMgrDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Pastes the node on the clipboard into the selected node (the root when
 * none is selected) by passing the "paste" command to the
 * KeychainMgrDialog, which also marks the Keychain as changed.
 *
 */
@SuppressWarnings("serial")
public class KeychainTreePasteAction extends AbstractAction {
	private final KeychainMgrDialog dialog;

/**
 * Creates a KeychainTreePasteAction.
 * 
 * @param	dialog	The dialog that performs the paste
 */
public KeychainTreePasteAction(KeychainMgrDialog dialog) {
	this.dialog = dialog;
	}

@Override
public void actionPerformed(ActionEvent e) {
	this.dialog.actionPerformed(new ActionEvent(e.getSource(), e.getID(), "paste"));
	}
}
