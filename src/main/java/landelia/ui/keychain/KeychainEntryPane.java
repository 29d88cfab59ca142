package landelia.ui.keychain;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows the modal option panes of the Keychain entry dialogs, owned by the
 * main frame and placed over the Keychain manager.
 *
 */
final class KeychainEntryPane {

private KeychainEntryPane() { }

/**
 * Shows the pane and waits until the user has answered.
 * 
 * @return	The pane's value: the chosen option, or null if it was closed
 */
static Object show(JOptionPane pane, JFrame parentFrame, Component over,
	String title) {
	JDialog dialog = pane.createDialog(parentFrame, title);
	dialog.setLocationRelativeTo(over);
	dialog.setVisible(true);
	dialog.dispose();
	return (pane.getValue());
	}

/**
 * Shows labelled text fields with OK and Cancel.
 * 
 * @return	true if the user pressed OK
 */
static boolean showForm(JFrame parentFrame, Component over, String title,
	String[] labels, JTextField[] fields) {
	JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
	for (int i = 0; i < fields.length; i++) {
		panel.add(new JLabel(labels[i]));
		panel.add(fields[i]);
		}
	Object value = show(new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE,
		JOptionPane.OK_CANCEL_OPTION), parentFrame, over, title);
	return (Integer.valueOf(JOptionPane.OK_OPTION).equals(value));
	}
}
