package landelia.ui.keychain;

import landelia.ui.keychain.KeychainNodeObject.NodeType;
import landelia.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders Keychain nodes with an icon per node type: groups as folders,
 * computers as the look and feel's computer, every other type as a
 * coloured badge with its letter.  The tooltip names the type and shows a
 * website's URL or a person's organization, phone number and email.
 *
 */
@SuppressWarnings("serial")
public class KeychainTreeCellRenderer extends DefaultTreeCellRenderer {

@Override
public Component getTreeCellRendererComponent(JTree tree, Object value,
	boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
	super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
		hasFocus);
	KeychainNodeObject no =
		(KeychainNodeObject)((KeychainTreeNode)value).getUserObject();
	NodeType type = no.getNodeType();
	List<String> tip = new ArrayList<String>();
	String name = type.name();
	tip.add(name.charAt(0) + name.substring(1).toLowerCase());

	switch (type) {
		case GROUP:
			this.setIcon(expanded ? this.getOpenIcon() : this.getClosedIcon());
			break;
		case COMPUTER:
			this.setIcon(UIManager.getIcon("FileView.computerIcon"));
			break;
		default:
			this.setIcon(new Badge(type));
			break;
		}
	if (type == NodeType.WEBSITE)
		tip.add(((KeychainWebsite)no).getSiteURL());
	else if (type == NodeType.PERSON) {
		KeychainPerson p = (KeychainPerson)no;
		tip.add(p.getOrganization());
		tip.add(p.getPhoneNumber());
		tip.add(p.getEmailAddress());
		}
	tip.removeIf(s -> s == null || s.isEmpty());
	this.setToolTipText(StringUtils.join(tip, ", "));
	return (this);
	}

/**
 * A 16 pixel square in a colour of its own per node type, with the type's
 * initial (K, the key, for a passphrase).
 */
private static class Badge implements Icon {
	private final NodeType type;

	Badge(NodeType type) { this.type = type; }

	@Override
	public int getIconWidth() { return (16); }

	@Override
	public int getIconHeight() { return (16); }

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.getHSBColor(this.type.ordinal() / 8f, 0.8f, 0.7f));
		g2.fillRoundRect(x + 1, y + 1, 14, 14, 5, 5);
		g2.setColor(Color.WHITE);
		g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
		String s = (this.type == NodeType.PASSPHRASE ? "K" :
			this.type.name().substring(0, 1));
		g2.drawString(s, x + 8 - g2.getFontMetrics().stringWidth(s) / 2, y + 12);
		g2.dispose();
		}
	}
}
