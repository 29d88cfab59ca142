package landelia.ui.keychain;

import landelia.Log;

import java.util.Arrays;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.slf4j.Logger;

/**
 * Logs the changes made to a Keychain's tree model.  Only child indices
 * are logged, never the nodes, so no passphrase reaches the log.
 *
 */
public class KeychainTreeModelListener implements TreeModelListener {
	private static final Logger LOG = Log.getFor(KeychainTreeModelListener.class);

@Override
public void treeNodesChanged(TreeModelEvent e) {
	LOG.debug("Changed under {}: {}", e.getTreePath(), Arrays.toString(e.getChildIndices()));
	}

@Override
public void treeNodesInserted(TreeModelEvent e) {
	LOG.debug("Inserted under {}: {}", e.getTreePath(), Arrays.toString(e.getChildIndices()));
	}

@Override
public void treeNodesRemoved(TreeModelEvent e) {
	LOG.debug("Removed under {}: {}", e.getTreePath(), Arrays.toString(e.getChildIndices()));
	}

@Override
public void treeStructureChanged(TreeModelEvent e) {
	LOG.debug("Structure changed under {}", e.getTreePath());
	}
}
