package landelia.ui.keychain;

import landelia.Log;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;

import javax.swing.JTree;

import org.slf4j.Logger;

/**
 * The tree view of a Keychain.  It owns the clipboard contents placed
 * there by cut and copy.
 *
 */
@SuppressWarnings("serial")
public class KeychainTree extends JTree implements ClipboardOwner {
	private static final Logger LOG = Log.getFor(KeychainTree.class);

/**
 * Creates a KeychainTree.
 * 
 * @param	model	The Keychain the tree displays
 */
public KeychainTree(KeychainTreeModel model) {
	super(model);
	this.setShowsRootHandles(true);
	}

/**
 * Implements the ClipboardOwner interface.
 */
@Override
public void lostOwnership(Clipboard clipboard, Transferable contents) {
	LOG.trace("Keychain node on the clipboard was replaced.");
	}
}
