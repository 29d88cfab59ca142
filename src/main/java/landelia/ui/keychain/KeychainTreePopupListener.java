package landelia.ui.keychain;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Shows the right click context menu of a Keychain tree.  Its items pass
 * their action commands to the KeychainMgrDialog.
 *
 */
public class KeychainTreePopupListener extends MouseAdapter {
	private final KeychainMgrDialog dialog;

/**
 * Creates a KeychainTreePopupListener.
 * 
 * @param	dialog	The dialog that carries out the menu's commands
 */
public KeychainTreePopupListener(KeychainMgrDialog dialog) {
	this.dialog = dialog;
	}

@Override
public void mousePressed(MouseEvent e) { this.maybeShowPopup(e); }

@Override
public void mouseReleased(MouseEvent e) { this.maybeShowPopup(e); }

/**
 * Selects the node under the pointer and shows the menu, if the event is
 * the platform's popup trigger.  Without a node under the pointer only
 * Paste (into the root) is offered.
 */
private void maybeShowPopup(MouseEvent e) {
	if (!e.isPopupTrigger())
		return;

	JTree tree = (JTree)e.getSource();
	TreePath path = tree.getPathForLocation(e.getX(), e.getY());
	if (path != null)
		tree.setSelectionPath(path);
	else
		tree.clearSelection();

	JPopupMenu popup = new JPopupMenu();
	String[][] items = { {"Edit", "edit"}, {"Cut", "cut"}, {"Copy", "copy"},
		{"Paste", "paste"}, {"Delete", "delete"} };
	for (String[] item : items) {
		JMenuItem mi = new JMenuItem(item[0]);
		mi.setActionCommand(item[1]);
		mi.addActionListener(this.dialog);
		mi.setEnabled(path != null || item[1].equals("paste"));
		popup.add(mi);
		}
	popup.show(tree, e.getX(), e.getY());
	}
}
