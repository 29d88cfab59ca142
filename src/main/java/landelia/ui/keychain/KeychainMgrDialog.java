/*
 * A non-modal Swing dialog that shows a keychain tree model in a single-selection JTree and edits
 * it through a menu bar, tree key bindings, drag and drop and a context menu. Every menu item
 * reports to actionPerformed, which dispatches on the item's action command string. Add commands
 * prompt the user and insert through addObject, and edit commands mutate or replace the selected
 * node's user object; each change sets dirtyFlag, which a completed save clears. Saving serializes
 * the whole tree model into a wizard file built by WzdTransformer, using either the model's stored
 * passwords and public keys or ones gathered from EncryptConfigWizard. Export writes a
 * tag-formatted text file instead. Find state in currentFind and stopFound persists between find
 * commands, and crypto work runs inside CryptoJManager.suspend() try-with-resources blocks.
 */
package landelia.ui.keychain;

import landelia.Constants;
import landelia.Log;
import landelia.io.WzdEntry;
import landelia.io.WzdException;
import landelia.io.WzdOutputStream;
import landelia.io.WzdTransformer;
import landelia.io.WzdTransformer.DeleteInputOption;
import landelia.ui.SafeFileChooser;
import landelia.ui.keychain.KeychainTreeModel.SortMethod;
import landelia.ui.keychain.action.KeychainTreeCopyAction;
import landelia.ui.keychain.action.KeychainTreeCutAction;
import landelia.ui.keychain.action.KeychainTreeDeleteAction;
import landelia.ui.keychain.action.KeychainTreePasteAction;
import landelia.ui.smartcard.SmartCardDialog;
import landelia.ui.wizards.EncryptConfigWizard;
import landelia.util.CertUtils;
import landelia.util.CryptoJManager;
import landelia.util.CryptoJManager.SuspendRestore;
import landelia.util.CryptoUtils;
import landelia.util.StringUtils;
import landelia.util.desktop.ClipboardUtil;
import landelia.wizard.EncryptionWizard;
import landelia.wizard.InformInquire;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;

/**
 * The main class for presenting a Keychain to the user.  This dialog
 * tracks dirty status (the Keychain having been modified since it was
 * last saved) and manages menus relevant to the tree.
 *
 */
public class KeychainMgrDialog extends JDialog implements ActionListener {
	private static final Logger LOG = Log.getFor(KeychainMgrDialog.class);

	/**
	 * Owner frame passed to super and used as the parent for the sub-dialogs, file choosers and
	 * message boxes opened from here.
	 */
	private JFrame parentFrame = null;
	
	/**
	 * Its current selection decides where add, edit, delete, cut, paste and find act; with nothing
	 * selected, most of those commands fall back to the model root.
	 */
	private KeychainTree treeView = null;
	
	/**
	 * Both the displayed model and the object serialized on save; it also holds the default
	 * passwords and public keys and the last sort method that addObject consults.
	 */
	private KeychainTreeModel treeModel = null;

	/**
	 * Menu items are kept as fields so that the public enable methods can toggle them after
	 * construction.
	 */
	private JMenuItem groupMenu = null;
	private JMenuItem personMenu = null;
	private JMenuItem certMenu = null;
	private JMenuItem passphraseMenu = null;
	private JMenuItem networkMenu = null;
	private JMenuItem computerMenu = null;
	private JMenuItem websiteMenu = null;
	private JMenuItem usernameMenu = null;
	private JMenuItem deleteMenu = null;
	private JMenuItem editToolMenu = null;
	private JMenuItem findMenu = null;
	private JMenuItem findNextMenu = null;
	private JMenuItem findPrevMenu = null;
	private JMenuItem saveMenu = null;
	private JMenuItem saveAsMenu = null;
	private JMenuItem exportMenu = null;
	
	/**
	 * Set by every change made through this dialog; cleared only after a save finishes writing, or
	 * by setDirtyFlag.
	 */
	private boolean dirtyFlag = false;
	
	/**
	 * Where Save writes without asking; null makes saveTreeModelImpl prompt for a file. It is set
	 * after each successful save and reset to null by Save As.
	 */
	private File defaultSaveFile = null;
	
	/**
	 * Last nonblank, trimmed search text; null until the user first enters one, and kept when a
	 * later prompt is cancelled.
	 */
	private String currentFind = null;
	
	/**
	 * Set by searchPrevNode when its backward walk reaches the node the search started from;
	 * searchPrev reads it to report no match and then resets it.
	 */
	private boolean stopFound = false;
	
/**
 * Creates a KeychainMgrDialog.  After creation, the various menu items
 * can be enabled/disabled by calling the appropriate enableXXXX method.
 * 
 * @param	parentFrame	The component's parent
 * @param	treeModel	The treeModel the component will represent
 * @param	defaultSaveFile	A default file for saving.  If non-null, this
 * is where "Save" will save the keychain.  If "Save As" is chosen, it will
 * be overridden.
 */
public KeychainMgrDialog(JFrame parentFrame, KeychainTreeModel treeModel,
	File defaultSaveFile) 
{
	// The false argument makes the dialog non-modal, so the parent frame stays usable while the
	// keychain is open.
	super(parentFrame, false);
	this.parentFrame = parentFrame;
	this.treeModel = treeModel;
	this.defaultSaveFile = defaultSaveFile;
	
	this.setLayout(new BorderLayout());
	
	treeView = new KeychainTree(this.treeModel);
	
	treeView.setEditable(false); // Editing is done via menus, not in place
	ToolTipManager.sharedInstance().registerComponent(treeView);
	
		// Tree selection handler for sensitive menu items
	TreeSelectionListener tsListener = new KeychainTreeSelectionListener(this);
	// Single selection guarantees that getSelectionPath names at most one node, which is what the
	// add, edit, delete and cut branches assume.
	treeView.getSelectionModel().setSelectionMode(
		TreeSelectionModel.SINGLE_TREE_SELECTION);
	treeView.addTreeSelectionListener(tsListener);
	
		// Renderer to display an appropriate icon per node
	KeychainTreeCellRenderer r = new KeychainTreeCellRenderer();
	treeView.setCellRenderer(r);
	
	// The model listener is registered before any edit can happen, so every insertNodeInto,
	// removeNodeFromParent and nodeChanged call made here reaches it.
	this.treeModel.addTreeModelListener(new KeychainTreeModelListener());

    treeView.setMinimumSize(new Dimension(100,100));
    
    // The transfer handler works on the same model, so drops change the tree through it.
    // ON_OR_INSERT lets a drop land either on a node or between two nodes.
    treeView.setTransferHandler(new KeychainTreeTransferHandler(treeModel));
    treeView.setDragEnabled(true);
    treeView.setDropMode(DropMode.ON_OR_INSERT);
	
	// Right click context menu
	treeView.addMouseListener(new KeychainTreePopupListener(this));

	// This runs after treeView exists, because the bindings are installed in the tree's own input
	// and action maps.
	createKeyBindings();
	
	this.add(new JScrollPane(treeView));
	JMenuBar mb = createMenuBar();
	this.setJMenuBar(mb);
	
	// The title is the model's string form followed by " Keychain".
	this.setTitle(""+this.treeModel.toString() + " Keychain");

	// Positions the dialog relative to the owner frame; the 300 by 300 minimum then stops it from
	// being shrunk below a usable size.
	this.setLocationRelativeTo(this.parentFrame);
	this.setMinimumSize(new Dimension(300,300));
	}

/**
 * Creates a menu bar.
 * 
 * @return	The new menu bar
 */
private JMenuBar createMenuBar() {
	// Builds the File, Edit, Organizational, Technical and Key menus. Each item's action command
	// is the exact string actionPerformed compares against, so renaming one needs a matching
	// change in that method.
	JMenuBar mb = new JMenuBar();
	JMenu menu = null;
	
	// File menu
	menu = new JMenu("File");
	menu.setMnemonic (KeyEvent.VK_F);
	mb.add(menu);
	
	this.saveMenu = new JMenuItem("Save");
	// KeyStroke.getKeyStroke with a single key name parses to that key pressed with no modifier.
	this.saveMenu.setAccelerator(KeyStroke.getKeyStroke("S"));
	this.saveMenu.setActionCommand("save");
	this.saveMenu.addActionListener(this);
	menu.add(this.saveMenu);
	
	this.saveAsMenu = new JMenuItem("Save As");
	this.saveAsMenu.setActionCommand("saveas");
	this.saveAsMenu.addActionListener(this);
	menu.add(this.saveAsMenu);

	
	this.exportMenu = new JMenuItem("Export");
	this.exportMenu.setAccelerator(KeyStroke.getKeyStroke("X"));
	this.exportMenu.setActionCommand("export");
	this.exportMenu.addActionListener(this);
	menu.add(this.exportMenu);
	
	// Edit menu
	menu = new JMenu("Edit");
	menu.setMnemonic (KeyEvent.VK_E);
	mb.add(menu);
	
	this.editToolMenu = new JMenuItem("Edit");
	this.editToolMenu.setAccelerator(KeyStroke.getKeyStroke("E"));
	this.editToolMenu.setActionCommand("edit");
	this.editToolMenu.addActionListener(this);
	// Starts disabled and stays that way until enableEditMenu(true) is called.
	this.editToolMenu.setEnabled(false);
	menu.add(this.editToolMenu);
	
	this.findMenu = new JMenuItem("Find");
	// Ctrl+F opens the search prompt. F3 and Shift+F3 below repeat the last search forward and
	// backward.
	this.findMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, 
		Event.CTRL_MASK));
	this.findMenu.setActionCommand("find");
	this.findMenu.addActionListener(this);
	this.findMenu.setEnabled(true);
	menu.add(this.findMenu);

	this.findNextMenu = new JMenuItem("Find Next");
	this.findNextMenu.setAccelerator(KeyStroke.getKeyStroke("F3"));
	this.findNextMenu.setActionCommand("findNext");
	this.findNextMenu.addActionListener(this);
	this.findNextMenu.setEnabled(true);
	menu.add(this.findNextMenu);

	this.findPrevMenu = new JMenuItem("Find Previous");
	this.findPrevMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 
		Event.SHIFT_MASK));
	this.findPrevMenu.setActionCommand("findPrev");
	this.findPrevMenu.addActionListener(this);
	this.findPrevMenu.setEnabled(true);
	menu.add(this.findPrevMenu);

	// The Sort submenu reorders the existing children and also records the method, which decides
	// where addObject places later insertions.
	JMenu sortMenu = new JMenu("Sort");
	menu.add(sortMenu);
	
	JMenuItem alphaSort = new JMenuItem("Alphabetical");
	alphaSort.setAccelerator(KeyStroke.getKeyStroke("l"));
	alphaSort.setActionCommand("sortAlpha");
	alphaSort.addActionListener(this);
	alphaSort.setEnabled(true);
	sortMenu.add(alphaSort);
	
	JMenuItem typeSort = new JMenuItem("Type");
	typeSort.setAccelerator(KeyStroke.getKeyStroke("t"));
	typeSort.setActionCommand("sortType");
	typeSort.addActionListener(this);
	typeSort.setEnabled(true);
	sortMenu.add(typeSort);
	
	this.deleteMenu = new JMenuItem("Delete");
	// The Delete key also appears in createKeyBindings, where the tree's own input map sends it to
	// KeychainTreeDeleteAction.
	this.deleteMenu.setAccelerator(KeyStroke.getKeyStroke("DELETE"));
	this.deleteMenu.setActionCommand("delete");
	this.deleteMenu.addActionListener(this);
	this.deleteMenu.setEnabled(false);
	menu.add(this.deleteMenu);

	// Organizational menu
	menu = new JMenu("Organizational");
	menu.setMnemonic (KeyEvent.VK_O);
	mb.add(menu);
	
	this.groupMenu = new JMenuItem("Add Group");
	this.groupMenu.setAccelerator(KeyStroke.getKeyStroke("G"));
	this.groupMenu.setActionCommand("group");
	this.groupMenu.addActionListener(this);
	menu.add(this.groupMenu);
	
	this.personMenu = new JMenuItem("Add Person");
	this.personMenu.setAccelerator(KeyStroke.getKeyStroke("P"));
	this.personMenu.setActionCommand("person");
	this.personMenu.addActionListener(this);
	menu.add(this.personMenu);
	
	// Technical menu
	menu = new JMenu("Technical");
	menu.setMnemonic (KeyEvent.VK_T);
	mb.add(menu);
	
	this.networkMenu = new JMenuItem("Add Network Account");
	this.networkMenu.setAccelerator(KeyStroke.getKeyStroke("N"));
	this.networkMenu.setActionCommand("network");
	this.networkMenu.addActionListener(this);
	menu.add(this.networkMenu);
	
	this.computerMenu = new JMenuItem("Add Computer Account");
	this.computerMenu.setAccelerator(KeyStroke.getKeyStroke("O"));
	this.computerMenu.setActionCommand("computer");
	this.computerMenu.addActionListener(this);
	menu.add(this.computerMenu);
	
	this.websiteMenu = new JMenuItem("Add Website Account");
	this.websiteMenu.setAccelerator(KeyStroke.getKeyStroke("W"));
	this.websiteMenu.setActionCommand("website");
	this.websiteMenu.addActionListener(this);
	menu.add(this.websiteMenu);
	
	this.usernameMenu = new JMenuItem("Add Username");
	this.usernameMenu.setAccelerator(KeyStroke.getKeyStroke("U"));
	this.usernameMenu.setActionCommand("username");
	this.usernameMenu.addActionListener(this);
	// Add Username, Add Public Certificate and Add Passphrase start disabled, like Edit and
	// Delete, until their enable methods are called.
	this.usernameMenu.setEnabled(false);
	menu.add(this.usernameMenu);
	
	// Key menu
	menu = new JMenu("Key");
	menu.setMnemonic (KeyEvent.VK_K);
	mb.add(menu);
	
	this.certMenu = new JMenuItem("Add Public Certificate");
	this.certMenu.setAccelerator(KeyStroke.getKeyStroke("C"));
	this.certMenu.setActionCommand("cert");
	this.certMenu.addActionListener(this);
	this.certMenu.setEnabled(false);
	menu.add(this.certMenu);
	
	this.passphraseMenu = new JMenuItem("Add Passphrase");
	this.passphraseMenu.setAccelerator(KeyStroke.getKeyStroke("A"));
	this.passphraseMenu.setActionCommand("passphrase");
	this.passphraseMenu.addActionListener(this);
	this.passphraseMenu.setEnabled(false);
	menu.add(this.passphraseMenu);
	
	return (mb);
	}

/**
 * Each of the four action names gets up to three platform keystrokes. Because they go into the
 * tree's own maps, they take precedence over the look-and-feel defaults held in the parent maps.
 */
private void createKeyBindings() {
    InputMap inputMap = treeView.getInputMap();    
    inputMap.put(KeyStroke.getKeyStroke("ctrl C"), "copy");
    inputMap.put(KeyStroke.getKeyStroke("COPY"), "copy");
    inputMap.put(KeyStroke.getKeyStroke("ctrl INSERT"), "copy");
    inputMap.put(KeyStroke.getKeyStroke("ctrl X"), "cut");
    inputMap.put(KeyStroke.getKeyStroke("CUT"), "cut");
    inputMap.put(KeyStroke.getKeyStroke("shift DELETE"), "cut");
    inputMap.put(KeyStroke.getKeyStroke("ctrl V"), "paste");
    inputMap.put(KeyStroke.getKeyStroke("PASTE"), "paste");
    inputMap.put(KeyStroke.getKeyStroke("shift INSERT"), "paste");
    inputMap.put(KeyStroke.getKeyStroke("DELETE"), "delete");

    ActionMap actionMap = treeView.getActionMap();
    // The copy action is built without a reference to this dialog, unlike cut, paste and delete.
    actionMap.put("copy", new KeychainTreeCopyAction());
    actionMap.put("cut", new KeychainTreeCutAction(this));
    actionMap.put("paste", new KeychainTreePasteAction(this));
    actionMap.put("delete", new KeychainTreeDeleteAction(this));
}

/**
 * Enables/disables the 'Add Group' menu item
 * 
 * @param	e	Enabled/disabled
 */
public void enableGroupMenu(boolean e) { this.groupMenu.setEnabled(e); }

/**
 * Enables/disables the 'Add Network Account' menu item
 * 
 * @param	e	Enabled/disabled
 */
public void enableNetworkMenu(boolean e) { this.networkMenu.setEnabled(e); }

/**
 * Enables/disables the 'Add Website Account' menu item
 * 
 * @param	e	Enabled/disabled
 */
public void enableWebsiteMenu(boolean e) { this.websiteMenu.setEnabled(e); }

/**
 * Enables/disables the 'Add Computer Account' menu item
 * 
 * @param	e	Enabled/disabled
 */
public void enableComputerMenu(boolean e) { this.computerMenu.setEnabled(e); }

/**
 * Enables/disables the 'Add Person' menu item
 * 
 * @param	e	Enabled/disabled
 */
public void enablePersonMenu(boolean e) { this.personMenu.setEnabled(e); }

/**
 * Enables/disables the 'Add Username' menu item
 * 
 * @param	e	Enabled/disabled
 */
public void enableUsernameMenu(boolean e) { this.usernameMenu.setEnabled(e); }

/**
 * Enables/disables the 'Add Public Certificate' menu item
 * 
 * @param	e	Enabled/disabled
 */
public void enableCertMenu(boolean e) { this.certMenu.setEnabled(e); }

/**
 * Enables/disables the 'Add Passphrase' menu item
 * 
 * @param	e	Enabled/disabled
 */
public void enablePassphraseMenu(boolean e) {
	this.passphraseMenu.setEnabled(e);
	}

/**
 * Enables/disables the 'Delete' menu item
 * 
 * @param	e	Enabled/disabled
 */
public void enableDeleteMenu(boolean e) {
	this.deleteMenu.setEnabled(e);
	}

/**
 * Enables/disables the 'Edit' menu item
 * 
 * @param	e	Enabled/disabled
 */
public void enableEditMenu(boolean e) {
	this.editToolMenu.setEnabled(e);
	}


/**
 * Recreates the public keys of certificate leaves as Sun provider
 * instances, and translates the keychain's default public keys with
 * a non-FIPS key factory.
 *  
 * @return true if anything was changed (image update is necessary).
 *
 */
public boolean fixRSATypes() {
	// Looks at every node that neither allows nor has children, and replaces each certificate
	// CertUtils.forceSunOnly reports as retyped. It then translates every stored default public
	// key through a KeyFactory obtained while the provider is suspended.
	boolean ret = false;
	try (SuspendRestore suspend = CryptoJManager.suspend()) {
		KeychainTreeNode rootNode = (KeychainTreeNode)treeModel.getRoot();
		// One-element holder that forceSunOnly fills to say whether it replaced the certificate;
		// the same holder is reused for every certificate.
		Boolean[] retyped = new Boolean[1];
		
		for (Enumeration e = rootNode.depthFirstEnumeration(); e.hasMoreElements();)
		{
			KeychainTreeNode node = (KeychainTreeNode)e.nextElement();
			// Only nodes that cannot hold children are examined, so group-like containers are
			// skipped even when they are empty.
			if (node.getAllowsChildren() || !node.isLeaf())
				continue;
			
			KeychainNodeObject nobj = (KeychainNodeObject)node.getUserObject();
			
			if (nobj.getNodeType()==KeychainNodeObject.NodeType.CERT)
			{
				KeychainCert cert = (KeychainCert)nobj;
				Certificate c = cert.getCertificate();
				c = CertUtils.forceSunOnly(c, retyped);
				
				// setCertificate runs, and ret becomes true, only for certificates that were
				// actually retyped; the rest keep their original object.
				if (retyped[0])
				{
					LOG.debug("retyped {}", convPath(node.getPath()));
					cert.setCertificate(c);
					ret = true;
				}
			}
		}
		
		// Also handle pubkeys attached to keychain.
		List<PublicKey> pks = treeModel.getPublicKeys();
		// The key list is fetched before the model's list is emptied; each translated key is then
		// added back in the original order.
		treeModel.clearPublicKeys();
		
		for (PublicKey pk : pks) {
			KeyFactory kf = KeyFactory.getInstance(pk.getAlgorithm());
			
			// When the factory still comes from the provider CryptoJManager reports as loaded, the
			// mismatch is only logged and the key is translated anyway.
			if(kf.getProvider().getName().equals(CryptoJManager.getLoadedProviderName())) {
				LOG.error("Needed a non-FIPS provider for algorithm {} but still got {}", pk.getAlgorithm(), kf.getProvider().getName());
			}
			

			PublicKey npk = (PublicKey)kf.translateKey(pk);
			
			treeModel.addPublicKey(npk);
			
			// Set for each default public key whether or not translation changed it, so any
			// keychain holding one or more default public keys reports a change.
			ret=true;
		}
		
	} catch (Exception e) {
		EncryptionWizard.logFailure("Could not re-register FIPS provider", e);
		JOptionPane.showMessageDialog(parentFrame, "Error occured while re-registering FIPS security provider.  The keychain may be corrupted.", "Load Error", JOptionPane.ERROR_MESSAGE);
		}
	return ret;
	}

/**
 * Joins the toString of each node on the path with " -> ", so the path root, Work, cert becomes
 * "root -> Work -> cert". It is used for the debug log in fixRSATypes.
 */
private String convPath(TreeNode[] tn) {
	String[] s = new String[tn.length];
	
	for(int i=0; i<tn.length; i++) {
		s[i]=tn[i].toString();
	}
	
	return StringUtils.join(s, " -> ");
}



/**
 * Inserts a node into the currently selected node.  If nothing is selected,
 * the root is used.
 * 
 * @param	o	The user object to insert under the selected node
 */
private void addObject(KeychainNodeObject o) {
	// Adding under the selection does not check that the selected node accepts children; only an
	// empty selection falls back to the root.
	KeychainTreeNode parent = null;
	TreePath parentPath = this.treeView.getSelectionPath();
	
	// TODO: This presumes that a parent, if selected, allows children.
	if (parentPath == null)
		parent = (KeychainTreeNode)this.treeModel.getRoot();
	else {
		parent = (KeychainTreeNode)parentPath.getLastPathComponent();
		}

	this.addObject(parent, o);
	}

/**
 * Inserts a new node under the given parent, before the first child that
 * sorts after it according to the tree model's last sort method.
 * 
 * @param	targetNode	The parent to receive a child
 * @param	o	The user object to insert under the selected node
 */
private void addObject(KeychainTreeNode targetNode, KeychainNodeObject o) {
	// Inserts before the first existing child that sorts strictly after the new object. When the
	// model's last sort is NODE_TYPE, the comparison uses NodeType enum order; for any other value
	// it uses case-insensitive toString order.
	KeychainTreeNode newNode = new KeychainTreeNode(o);
	// An empty parent skips the scan and takes the new node at index 0.
	if (targetNode.getChildCount() == 0) {
		this.treeModel.insertNodeInto(newNode, targetNode, 0);
		}
	else {
		int i;
		KeychainTreeNode node = null;
		KeychainNodeObject no = null;
		// The default index is the end, used when no existing child sorts after the new object.
		int insertIndex = targetNode.getChildCount();
		for (i = 0; i < targetNode.getChildCount(); i++) {
			node = (KeychainTreeNode)targetNode.getChildAt(i);
			no = (KeychainNodeObject)node.getUserObject();
			if (this.treeModel.getLastSort() ==
				KeychainTreeModel.SortMethod.NODE_TYPE) {
				if (o.getNodeType().compareTo(no.getNodeType()) < 0) {
					insertIndex = i;
					break;
					}
				}
			else {
				String s1 = o.toString();
				String s2 = no.toString();
				// Strict less-than keeps equal names after existing ones. With children "apple"
				// and "Cherry", "banana" is not below "apple" but is below "Cherry", so
				// insertIndex becomes 1.
				if (s1.compareToIgnoreCase(s2) < 0) {
					insertIndex = i;
					break;
					}
				}
			}
		this.treeModel.insertNodeInto(newNode, targetNode, insertIndex);
		}
    // Scrolls to the new node so it is visible, which expands its ancestors; the dirty flag is
    // then set because the model changed.
    treeView.scrollPathToVisible(new TreePath(newNode.getPath()));
    this.dirtyFlag = true;
	}

/**
 * Asks the user for a new group name.
 * 
 * @param	initString	Title for the dialog
 * 
 * @return	The name of the group or null if it was canceled
 */
private String getGroupEntry(String initString) {
	// showInputDialog returns null only on cancel, which becomes the null result. Confirming an
	// empty field returns "", which callers accept as a name.
	Object groupName = JOptionPane.showInputDialog(this,
		"Group Name", initString, JOptionPane.PLAIN_MESSAGE);

	if (groupName == null)
		return (null);
	else {
		return ((String)groupName);
		}
	}

/**
 * Asks the user for a new network account
 * 
 * @return	The name of the network account or null if it was canceled
 */
private String getNetworkEntry() {
	// Same contract as getGroupEntry: null on cancel, otherwise the raw text, even if it is empty.
	// getComputerEntry and getUsernameEntry below follow it too.
	Object networkName = JOptionPane.showInputDialog(this,
		"Network Name", "Network",
		JOptionPane.PLAIN_MESSAGE);

	if (networkName == null)
		return (null);
	else {
		return ((String)networkName);
		}
	}

/**
 * Asks the user for a new computer entry.
 * 
 * @return	The name of the computer or null if it was canceled
 */
private String getComputerEntry() {
	Object computerName = JOptionPane.showInputDialog(this,
		"Computer Name", "Computer", JOptionPane.PLAIN_MESSAGE);

	if (computerName == null)
		return (null);
	else {
		return ((String)computerName);
		}
	}

/**
 * Asks the user for a new website entry.
 * 
 * @return	The name of the website & URL or null if it was canceled
 */
private KeychainWebsite getWebsiteEntry() {
	// The two-argument form with no existing name or URL is used for adding a new site.
	return (this.getWebsiteEntry(null, null));
	}

/**
 * Asks the user for a new website entry.
 * 
 * @param	siteName	Existing website name
 * @param	siteUrl		Existing URL
 * 
 * @return	The name of the website & URL or null if it was canceled
 */
private KeychainWebsite getWebsiteEntry(String siteName, String siteUrl) {
	// The result is read straight after the constructor returns, with no show call here, so the
	// dialog's input must be complete by the time construction ends.
	KeychainWebsiteDialog websiteDialog = new KeychainWebsiteDialog(
		this.parentFrame, this, siteName, siteUrl);
	
	// A new KeychainWebsite is built rather than the old one being updated, which is why the edit
	// branch replaces the node's user object.
	if (websiteDialog.getExitStatus() == true) {
		return (new KeychainWebsite(websiteDialog.getSiteName(),
			websiteDialog.getUrl()));
		}
	else
		return (null);
	}

/**
 * Asks the user for a new person entry.
 * 
 * @return	The KeychainPerson object or null if it was canceled
 */
private KeychainPerson getPersonEntry() {
	return (this.getPersonEntry(null, null, null, null));
	}

/**
 * Asks the user for a new or existing person entry.
 * 
 * @param	personName	Existing name (may be null)
 * @param	organization	Existing organization (may be null)
 * @param	phoneNumber	Existing phone number (may be null)
 * @param	emailAddress	Existing email address (may be null)
 * 
 * @return	The KeychainPerson object or null if it was canceled
 */
private KeychainPerson getPersonEntry(String personName, String organization,
	String phoneNumber, String emailAddress) {
	// As with the website dialog, the exit status and fields are read immediately after
	// construction; null arguments leave the matching fields without existing values.
	KeychainPersonDialog pd = 
		new KeychainPersonDialog(this.parentFrame, this, personName, 
			organization, phoneNumber, emailAddress);
	
	if (pd.getExitStatus() == true) {
		return (new KeychainPerson(pd.getName(),
			pd.getOrganization(), 
			pd.getPhoneNumber(),
			pd.getEmailAddress()));
		}
	else
		return (null);
	}

/**
 * Asks the user for a new username.
 * 
 * @return	The username or null if it was canceled
 */
private String getUsernameEntry() {
	Object username = JOptionPane.showInputDialog(this,
		"Enter Username", "Username", JOptionPane.PLAIN_MESSAGE);

	if (username == null)
		return (null);
	else {
		return ((String)username);
		}
	}

/**
 * Asks the user for a new passphrase.
 * 
 * @return	The KeychainPassphrase object or null if it was canceled
 */
private KeychainPassphrase getPassphraseEntry() {
	// Cancel gives null; any other input, including an empty string, is wrapped in a new
	// KeychainPassphrase.
	Object passphrase = JOptionPane.showInputDialog(this,
		"Enter passphrase", "Passphrase", JOptionPane.PLAIN_MESSAGE);

	if (passphrase == null)
		return (null);
	else {
		return (new KeychainPassphrase((String)passphrase));
		}
	}

/**
 * Asks the user for a new CAC or file certificate.
 * 
 * @return	The KeychainCert object or null if it was canceled
 */
private KeychainCert getCertificateEntry() {
	// The PKI dialog runs before the provider is suspended; only the certificate loading inside
	// getCertificateEntryImpl runs within the suspend block.
	KeychainPKIDialog pkiDialog = new KeychainPKIDialog(this.parentFrame, this);
	String mode = pkiDialog.getExitStatus();
	
	// Any exception from loading, or from closing the suspend block, is reported as a FIPS
	// re-registration failure and turns into a null result.
	try (SuspendRestore suspend = CryptoJManager.suspend()) {
		return getCertificateEntryImpl(mode);
	} catch (Exception e) {
		EncryptionWizard.logFailure("Could not re-register FIPS provider", e);
		JOptionPane.showMessageDialog(parentFrame, "Error occured while re-registering FIPS security provider.", "Certificate Error", JOptionPane.ERROR_MESSAGE);
		return null;	
	}
}	

/**
 * Handles the "smartcard" and "file" modes. Every path that does not return a certificate,
 * including a cancelled smart card dialog, ends with a null result.
 */
private KeychainCert getCertificateEntryImpl(String mode) {
	if (mode.equals("smartcard")) {
		LOG.info("Getting CAC/PIV key");
		try {
			SmartCardDialog dlg = new SmartCardDialog(this.parentFrame, "Add",
				"Choose a public certificate to add to the keychain.");
			
			// A smart card dialog that does not end with OKAY returns null at once, without
			// logging the warning below.
			if (dlg.showDialog() != Constants.LocalStatus.OKAY)
				return null;
			return new KeychainCert(dlg.panel().getCertificate(), 
				dlg.panel().getCertAlias());
			} catch (Exception ex) {
				LOG.warn("Caught", ex);
			}
		} 
	else if (mode.equals("file")) {
		LOG.info("Using file key for decryption");
		SafeFileChooser chooser = SafeFileChooser.x509();
		File certFile = null;
	      
		// A cancelled file choice leaves certFile null, which also falls through to the warning
		// and a null result.
		if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(parentFrame)) {
			certFile = chooser.getSelectedFile();
			LOG.trace("Selected file was {}", certFile);
		} else {
			LOG.trace("No file was selected");
		}
		
		if(certFile!=null) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(certFile);
		    	// The JDK X.509 factory parses the first certificate in the file. The alias is
		    	// null because a file has no key store alias.
		    	CertificateFactory cf = CertificateFactory.getInstance("X.509");
		    	X509Certificate cert = (X509Certificate)cf.generateCertificate(fis);  
				LOG.info("Loaded certificate from " + certFile);
				return new KeychainCert(cert, null);
			} catch (Exception e) {
				LOG.warn("Caught", e);
			} finally {
				try {
					fis.close();
				} catch (Exception e) { }
		    }	
		}
	}
	
	// Reached for unrecognised modes and also after a cancel or failure in the file or smart card
	// branch, so the warning appears in those cases too.
	LOG.warn("Don't know how to get '{}'", mode);
	return null;
}

/**
 * Implements the ActionListener interface.
 */
@Override
public void actionPerformed(ActionEvent e) {
	// Dispatches on the action command string set in createMenuBar or supplied by other senders.
	// Unknown commands fall through every branch and do nothing.
	String actionCommand = e.getActionCommand();
	
	// Each add branch asks the user first; a null answer means cancel and leaves the tree and the
	// dirty flag untouched.
	if (actionCommand.equals("group")) {
		String groupName = this.getGroupEntry("Add Group");
		if (groupName != null)
			this.addObject(new KeychainGroup(groupName, false));
		}
	else if (actionCommand.equals("network")) {
		String networkName = this.getNetworkEntry();
		
		if (networkName != null)
			this.addObject(new KeychainNetwork(networkName));
		}

	else if (actionCommand.equals("website")) {
		KeychainWebsite website = this.getWebsiteEntry();
		
		if (website != null)
			this.addObject(website);
		}
	else if (actionCommand.equals("computer")) {
		String computerName = this.getComputerEntry();
		
		if (computerName != null)
			this.addObject(new KeychainComputer(computerName));
		}
	else if (actionCommand.equals("person")) {
		KeychainPerson pEntry = this.getPersonEntry();
		
		if (pEntry != null)
			this.addObject(pEntry);
		}
	else if (actionCommand.equals("username")) {
		String username = this.getUsernameEntry();
		if (username != null)
			this.addObject(new KeychainUsername(username));
		}
	else if (actionCommand.equals("passphrase")) {
		KeychainPassphrase passphrase = this.getPassphraseEntry();
		if (passphrase != null)
			this.addObject(passphrase);
		}
	else if (actionCommand.equals("cert")) {
		KeychainCert cert = this.getCertificateEntry();
		
		if (cert != null)
			this.addObject(cert);
		}
	else if (actionCommand.equals("delete")) {
		// Deletion goes through the model so that listeners and the view see it; the root is
		// refused with an error dialog.
		TreePath selPath = this.treeView.getSelectionPath();
		
		if (selPath != null) {
			KeychainTreeNode node =
				(KeychainTreeNode)selPath.getLastPathComponent();
			
			if (node.equals(this.treeModel.getRoot())) {
				JOptionPane.showMessageDialog(this, 
					"Cannot remove the Keychain root",
					"Illegal Action", JOptionPane.ERROR_MESSAGE);
				}
			else {
				this.treeModel.removeNodeFromParent(node);
				this.dirtyFlag = true;
				} 
			}
		}
	else if (actionCommand.equals("edit")) {
		// The edit branches re-prompt for the selected node's type. Name-only types are changed in
		// place, while websites, persons, passphrases and certificates get a new user object.
		// Every change calls nodeChanged so the tree redraws the node.
		TreePath selPath = this.treeView.getSelectionPath();
		String groupName;
		
		if (selPath != null) {
			KeychainTreeNode node =
				(KeychainTreeNode)selPath.getLastPathComponent();
			KeychainNodeObject no = (KeychainNodeObject)node.getUserObject();
			switch (no.getNodeType()) {
				case GROUP:
					groupName = this.getGroupEntry("Edit Group");

					if (groupName != null) {
						// Renaming the root group renames the keychain itself. The name must pass
						// KeychainManager's validity check, and the saved keychain record is
						// renamed after the node is.
						if(node.equals(this.treeModel.getRoot())){
							KeychainManager km = KeychainManager.getKeychainManager();
							if(km.isValidKeychainName(groupName)){
								String oldKeychain = ((KeychainGroup)no).getGroupName();
								((KeychainGroup)no).setGroupName(groupName);
								this.treeModel.nodeChanged(node);
								this.dirtyFlag = true;
								// Update saved keychains
								km.changeKeychainName(oldKeychain, groupName);
								break;
							} else {
								JOptionPane.showMessageDialog(this.parentFrame,
								"Unable to change Keychain name. Name is already in use.");
									// This break leaves the switch, so a rejected root rename
									// changes nothing and does not set the dirty flag.
									break;
							}
						}
						((KeychainGroup)no).setGroupName(groupName);
						this.treeModel.nodeChanged(node);
						this.dirtyFlag = true;
						}
					break;
				case NETWORK:
					String networkName = this.getNetworkEntry();

					if (networkName != null) {
						((KeychainNetwork)no).setNetworkName(networkName);
						this.treeModel.nodeChanged(node);
						this.dirtyFlag = true;
						}
					break;
				case WEBSITE:
					KeychainWebsite oldWebsite = (KeychainWebsite)no;
					KeychainWebsite website = 
						this.getWebsiteEntry(oldWebsite.getSiteName(), 
							oldWebsite.getSiteURL());

					if (website != null) {
						// Replacing the user object swaps the whole entry; the tree node and its
						// children stay where they are.
						node.setUserObject(website);
						this.treeModel.nodeChanged(node);
						this.dirtyFlag = true;
						}
					break;
				case COMPUTER:
					String computerName = this.getComputerEntry();

					if (computerName != null) {
						((KeychainComputer)no).setComputerName(computerName);
						this.treeModel.nodeChanged(node);
						this.dirtyFlag = true;
						}
					break;
				case PERSON:
					KeychainPerson oPerson = (KeychainPerson)no;
					KeychainPerson person = 
						this.getPersonEntry(oPerson.getPersonName(),
							oPerson.getOrganization(),
							oPerson.getPhoneNumber(),
							oPerson.getEmailAddress());

					if (person != null) {
						node.setUserObject(person);
						this.treeModel.nodeChanged(node);
						this.dirtyFlag = true;
						}
					break;
				case USERNAME:
					String username = this.getUsernameEntry();

					if (username != null) {
						((KeychainUsername)no).setUsername(username);
						this.treeModel.nodeChanged(node);
						this.dirtyFlag = true;
						}
					break;
				case PASSPHRASE:
					KeychainPassphrase p = this.getPassphraseEntry();

					if (p != null) {
						node.setUserObject(p);
						this.treeModel.nodeChanged(node);
						this.dirtyFlag = true;
						}
					break;
				case CERT:
					KeychainCert cert = this.getCertificateEntry();

					if (cert != null) {
						node.setUserObject(cert);
						this.treeModel.nodeChanged(node);
						this.dirtyFlag = true;
						}
					break;
				default:
					break;
				}
			}
		}
	else if (actionCommand.equals("find")) {
		// The prompt is prefilled with the previous text. The search starts at the root and passes
		// upper-cased text to the node objects' search methods.
		if (this.getSearchTextFromUser(this.currentFind)) {
			this.searchNext((KeychainTreeNode)this.treeModel.getRoot(), 
				this.currentFind.toUpperCase());
			}
		}
	else if (actionCommand.equals("findNext")) {
		// Find Next prompts only when there is no earlier search text; otherwise it reuses
		// currentFind and starts from the selection, or from the root when nothing is selected.
		if (this.currentFind != null || this.getSearchTextFromUser(null)) {
			TreePath selPath = this.treeView.getSelectionPath();
			KeychainTreeNode startNode;
			
			if (selPath == null)
				startNode = (KeychainTreeNode)this.treeModel.getRoot();
			else {
				startNode = (KeychainTreeNode)selPath.getLastPathComponent();
				}
			this.searchNext(startNode, this.currentFind.toUpperCase());
			}
		}
	else if (actionCommand.equals("findPrev")) {
		// Same start rules as Find Next, but walks backward through the tree.
		if (this.currentFind != null || this.getSearchTextFromUser(null)) {
			TreePath selPath = this.treeView.getSelectionPath();
			KeychainTreeNode startNode;
			
			if (selPath == null)
				startNode = (KeychainTreeNode)this.treeModel.getRoot();
			else {
				startNode = (KeychainTreeNode)selPath.getLastPathComponent();
				}
			this.searchPrev(startNode, this.currentFind.toUpperCase());
			}
		}
	else if (actionCommand.equals("sortAlpha")) {
		// Recording the sort method after sorting makes later addObject calls insert in the same
		// order; validate lays out the dialog again.
		this.sortAlphabet((KeychainTreeNode)this.treeModel.getRoot());
		this.treeModel.setLastSort(SortMethod.ALPHABET);
		this.validate();
		}
	else if (actionCommand.equals("sortType")) {
		this.sortType((KeychainTreeNode)this.treeModel.getRoot());
		this.treeModel.setLastSort(SortMethod.NODE_TYPE);
		this.validate();
		}
	else if (actionCommand.equals("save")) {
		LOG.trace("Saving file using defaults.");
		saveTreeModel();
	} 
	else if (actionCommand.equals("saveas")) {
		LOG.trace("Clearing default keys.");
		// Clearing the stored keys and the default file forces saveTreeModelImpl to ask for both a
		// file and encryption settings.
		this.treeModel.clearPasswords(); // in case none set, just deletes prev.
        this.treeModel.clearPublicKeys(); // in case none set, just deletes prev.
		this.defaultSaveFile = null;
		saveTreeModel();
		}
	else if (actionCommand.equals("export")) {
		exportTreeModel();
		}
	else if (actionCommand.equals("cut")) {
        // Cut removes the node through the model and then puts that same node on the clipboard,
        // with the tree as owner; the root cannot be cut.
        TreePath selPath = this.treeView.getSelectionPath();
        KeychainTreeNode node = null;
        
        if (selPath != null) {
            node = (KeychainTreeNode)selPath.getLastPathComponent();
            if (!this.treeModel.getRoot().equals(node)) {
                this.treeModel.removeNodeFromParent(node);
                this.dirtyFlag = true;
                ClipboardUtil.getClipboard().setContents(node, treeView);
                LOG.info("Tree node copied to clipboard.");
            }
            else {
                JOptionPane.showMessageDialog(this.treeView,
                    "Cannot cut the root node.", "Cut Error",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    else if (actionCommand.equals("copy")) {
        // Passphrase nodes go through ClipboardUtil.copySensitive; every other node type is put on
        // the clipboard as the node object itself.
        KeychainTreeNode selected = (KeychainTreeNode)this.treeView.getLastSelectedPathComponent();
        KeychainNodeObject ko = (KeychainNodeObject)selected.getUserObject();
        KeychainNodeObject.NodeType type = ko.getNodeType();
        if(type == KeychainNodeObject.NodeType.PASSPHRASE) {
            ClipboardUtil.copySensitive(null, selected);
			LOG.info("Passphrase with possible expiration copied to clipboard.");
        } else {
			ClipboardUtil.getClipboard().setContents(selected, treeView);
			LOG.info("Tree node (type " + type + ") copied to clipboard.");
		}

    }
    else if (actionCommand.equals("paste")) {
        // The paste target is the selected node, or the root when nothing is selected.
        KeychainTreeNode parent = (KeychainTreeNode)this.treeView.getLastSelectedPathComponent();
        if (parent == null) {
            parent = (KeychainTreeNode)this.treeModel.getRoot();
        }
        Clipboard clipboard = ClipboardUtil.getClipboard();
        DataFlavor[] flavors = clipboard.getAvailableDataFlavors();
        boolean nodeSupported = false;
        DataFlavor nodeFlavor = KeychainTreeNode.NODE_FLAVOR;
        
        // Paste goes ahead only when the clipboard offers KeychainTreeNode.NODE_FLAVOR; other
        // content gets an error dialog.
        for (DataFlavor flavor : flavors) {
            if (flavor.equals(nodeFlavor)) {
                nodeSupported = true;
                break;
            }
        }
        
        if (nodeSupported) {
            KeychainTreeNode node = null;
            
            try {
                node = (KeychainTreeNode)clipboard.getData(nodeFlavor);
            }
            catch (UnsupportedFlavorException ufe) {
            	LOG.error(InformInquire.informError("Incorrect format",
                    "Data in the clipboard not in a recognized format."), ufe);
            }
            catch (IOException ioe) {
            	LOG.error(InformInquire.informError("Read error", 
                    "Error reading data from the clipboard."), ioe);
            }
            
            // The user has already been told about a failed read
            if (node == null) {
                return;
            }
            
            // getAllowsChild decides whether this parent accepts the pasted node. An accepted node
            // is appended as the last child, ignoring the sort order that addObject keeps.
            if (parent.getAllowsChild(node)) {
                this.treeModel.insertNodeInto(node, parent, parent.getChildCount());
                this.dirtyFlag = true;
                this.treeView.scrollPathToVisible(new TreePath(node.getPath()));
            }
            else {
                // A rejected paste names both node types in the error, such as a passphrase pasted
                // into a username.
                KeychainNodeObject parentObject = (KeychainNodeObject)parent.getUserObject();
                KeychainNodeObject childObject = (KeychainNodeObject)node.getUserObject();
                
                JOptionPane.showMessageDialog(this.treeView,
                    "Cannot paste a " + childObject.getNodeType() + " into a " + 
                    parentObject.getNodeType(), "Illegal Paste",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
        else {
            JOptionPane.showMessageDialog(this.treeView,
                "Data in the clipboard is not in a recognized format.",
                "Incorrect Format", JOptionPane.ERROR_MESSAGE);
        }
    }
	}

/**
 * Public entry point for saving. Any exception escaping the save steps or the closing of the
 * suspend block ends in this error dialog.
 */
public void saveTreeModel() {
	try (SuspendRestore suspend = CryptoJManager.suspend()) {
		saveTreeModelImpl();
	} catch (Exception e) {
		EncryptionWizard.logFailure("Could not re-register FIPS provider", e);
		JOptionPane.showMessageDialog(parentFrame, "Error occured while re-registering FIPS security provider.  The keychain is saved, but FIPS crypto may not be functioning.", "Save Error", JOptionPane.ERROR_MESSAGE);
	}
}

private void saveTreeModelImpl() {
		// Picks the target file, then the encryption keys, swaps the crypto provider name and
		// writes the serialized model. An early return leaves dirtyFlag and defaultSaveFile
		// unchanged.
		LOG.trace("Saving Keychain Wizard");
		String filePath = null;
		
		if (this.defaultSaveFile == null) {
			LOG.trace("No default file. Getting one from the user.");
			// Suggests a file named after the model in the current directory; cancelling the
			// chooser returns before anything is written.
			File f = new File("./" + this.treeModel.toString());
			SafeFileChooser chooser = SafeFileChooser.keychains();
			chooser.setCurrentDirectory(f);
			chooser.setSafeSelectedFile(f);
			
			if (chooser.showSaveDialog(this.parentFrame) != JFileChooser.APPROVE_OPTION)
				return;
				
			filePath = chooser.getSafeSelectedFile().getAbsolutePath();
			LOG.trace("Selected file was {}", filePath);
		} else {
			LOG.trace("Using the default save file from previous save.");
			filePath = this.defaultSaveFile.getAbsolutePath();
		}
		
		List<char[]> pcs = null;
        List<PublicKey> pks = null;
		
		// Stored defaults are used when one or more passwords or public keys are present. Only
		// when both lists are empty does the user go through EncryptConfigWizard.
		if (this.treeModel.getPublicKeys().size() == 0 && this.treeModel.getPasswords().size() == 0) {
			LOG.trace("No default keys. Obtaining them from user.");
			EncryptConfigWizard ecw = 
				new EncryptConfigWizard(this.parentFrame, DeleteInputOption.NEVER);
			
			// request/validate focus & validate() to allow dialog to be painted
			// before returning focus back to program
			this.parentFrame.requestFocus();
			this.parentFrame.validate();
	
			// A false result means the wizard was abandoned, so the save stops here.
			if (ecw.getKeychainEncryptSettings() == false) {
				return;
			}
	
			pcs = ecw.getPasswords();
            pks = ecw.getPubKeys();
			
			// Answering Yes copies the entered passwords and keys into the model, so the next Save
			// skips the wizard.
			if (JOptionPane.showConfirmDialog(this.parentFrame, "Would you like to use " 
					+ "the keys as the default keys for saving this file in the "
					+ "future?", "Option", JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				for (char[] c : pcs) {
					this.treeModel.addPassword(c);
				}
                for (PublicKey k : pks) {
                    this.treeModel.addPublicKey(k);
                }
			}
		} else {
			LOG.trace("Using default keys to save.");
			pcs = this.treeModel.getPasswords();
            pks = this.treeModel.getPublicKeys();
		}
		
		// Crypto_provider is a static field shared by all callers of CryptoUtils; the previous
		// value is put back in the finally block below.
		String oldDefaultCrypto = CryptoUtils.Crypto_provider;
		CryptoUtils.Crypto_provider = "SunJCE";
		
		// The passwords are passed as a char[][] and the keys as a PublicKey[], both built from
		// the chosen lists.
		WzdTransformer xformer = WzdTransformer.getKeychainSaving(
			new File(filePath), pcs.toArray(new char[0][]), pks.toArray(new PublicKey[0]));
		
		try {
			WzdOutputStream wos = null;

			wos = xformer.createOutputStream();

			// Writing starts only when a stream exists, the transformer has not failed and it has
			// no errors; warnings alone do not block the save.
			if (wos != null && !xformer.isFailed() 
					&& xformer.getErrors().size() <= 0) {
				int entrySize = 0;
				ObjectOutputStream oos = null;

				//obtain size of data to save
				try {
					// The model is serialized once into memory only to measure its length; a
					// 2,048-byte result gives an entry of size 2048. If this fails, entrySize
					// stays 0 and the save still continues.
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ObjectOutputStream sizeStream = new ObjectOutputStream(bos);
					sizeStream.writeObject(treeModel);
					sizeStream.flush();
					entrySize = bos.toByteArray().length;

					} catch (IOException e) {
						LOG.error("Error while obtaining size of data.");
						JOptionPane.showMessageDialog(parentFrame, 
							"Error determining size of data in keychain.",
							"Save Error", JOptionPane.ERROR_MESSAGE);
					}

				//Create new wizard entry
				try {
					// The entry is named with the full file path. When it cannot be created, the
					// stream is aborted and the save ends.
					wos.newEntry(new WzdEntry(filePath, entrySize));
					} 
				catch (WzdException e) {
					LOG.error("Unable to create WzdEntry in file: " + e.getMessage());
					LOG.error("File: " + filePath);
					LOG.error("Size: " + entrySize);
					JOptionPane.showMessageDialog(parentFrame, 
						"Error occured while saving keychain. " +
						"Unable to create entry in file.",
						"Save Error", JOptionPane.ERROR_MESSAGE);
					wos.abortAndClose();
					return;
					}
				try {
					oos = new ObjectOutputStream(wos);

					//write object to ObjectOutputStream
					oos.writeObject(this.treeModel);
					// Closing the object stream flushes it into the wizard stream and closes that,
					// which finishes the file; a failure there is a failed save.
					oos.close();
					// The dirty flag is cleared and the file remembered only after the close above
					// succeeds, so any failure leaves both unchanged.
					this.dirtyFlag = false;
					this.defaultSaveFile = new File(filePath);
					JOptionPane.showMessageDialog(parentFrame, 
						"Keychain successfully saved.");
				} 
				catch (NotSerializableException e){
					LOG.debug("Unable to serialize all objects. " +
						e.getMessage());
					JOptionPane.showMessageDialog(parentFrame, 
						"Error occured while saving keychain.", 
						"Save Error", JOptionPane.ERROR_MESSAGE);
				}
				catch (IOException e) {
					LOG.error("Unable to save keychain to file. " +
						e.getMessage());
					JOptionPane.showMessageDialog(parentFrame, 
						"Error occured while saving keychain.",
						"Save Error", JOptionPane.ERROR_MESSAGE);
				} finally {
					try {
						wos.close();
					} catch (IOException e) {
						// Can't really do anything about this...
						LOG.error("Error while attempting to close wizard output stream.");
					}

					if (oos != null) {
						try {
							oos.close();
						} catch (IOException e) {
							LOG.error("Error while attempting to close file");
						}
					}
				}
			} else {
				// Collects the transformer's errors and warnings into one text; the dialog appears
				// only when the transformer reports isFailed.
				StringBuffer sb = new StringBuffer();
				
				if (xformer.getErrors() != null && xformer.getErrors().size() > 0) {
					sb.append("Errors:\n");
					for (String s : xformer.getErrors())
						sb.append("  ").append(s).append("\n");
				}
				
				if (xformer.getWarnings() != null && xformer.getWarnings().size() > 0) {
					sb.append("Warnings:\n");
					for (String s : xformer.getWarnings())
						sb.append("  ").append(s).append("\n");
				}
				
				if (xformer.isFailed()) {
					StringBuffer failText = new StringBuffer(
						"There was a problem saving the Keychain file " +
						 filePath + "\n");
			
					if (sb.length() > 0) {
						failText.append(sb);
					}
		
					JOptionPane.showMessageDialog(parentFrame, failText.toString(), 
						"Error", JOptionPane.ERROR_MESSAGE);
					}
			}
		} finally {
			// Restores the provider name whether the write succeeded, failed or returned early.
			CryptoUtils.Crypto_provider = oldDefaultCrypto;
		}
	}

/**
 * Exports the keychain as an XML-like text file chosen by the user.
 *
 */
private void exportTreeModel() {
		// Writes the root group's name as the outer tag and each of its children through
		// exportNode, indented by two spaces.
		File f = new File("./" + this.treeModel.toString());
		SafeFileChooser chooser = SafeFileChooser.xml();
		chooser.setCurrentDirectory(f);
		chooser.setSafeSelectedFile(f);
		
		if (chooser.showSaveDialog(this.parentFrame) != JFileChooser.APPROVE_OPTION)
			return;
		
		f = chooser.getSafeSelectedFile().getAbsoluteFile();
		LOG.trace("Selected file was {}", f.getPath());
		
		BufferedWriter bw = null;
		KeychainTreeNode groupNode = null;
		KeychainTreeNode entryNode = null;
		
		try {
			// FileWriter creates the chosen file or overwrites it.
			bw = new BufferedWriter(new FileWriter(f));
			groupNode = (KeychainTreeNode)this.treeModel.getRoot();
			KeychainGroup g = (KeychainGroup)groupNode.getUserObject();
			String indentStr = "";
			bw.write("<" + g.getGroupName() + ">\n");
			indentStr += "  ";
			
			for (int entries = 0; entries < groupNode.getChildCount(); entries++) {
				entryNode = (KeychainTreeNode)groupNode.getChildAt(entries);
				this.exportNode(entryNode, bw, indentStr);
				}
			bw.write("</" + g.getGroupName() + ">");
			// The explicit close flushes the output inside the try, so a write error still reaches
			// the error dialog; the second close in finally then has no effect.
			bw.close();
			} 
		catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(parentFrame, 
				"Error occured while exporting keychain.",
				"Export Error", JOptionPane.ERROR_MESSAGE);
			}	 
		finally {
			try {
				if (bw != null)
					bw.close();
				}
			catch (IOException e) {
				LOG.error("Error while attempting to close file");
				}
			}
		
		}

/**
 * The first switch writes an opening tag but leaves it open for group, network, website, computer
 * and person, and the child count then decides the ending. Username, passphrase and certificate
 * nodes are written as complete elements. A network "lan" holding username "bob" at indent "  "
 * becomes `  <network name="lan">`, then `    <username>bob</username>`, then `  </network>`.
 */
private void exportNode(KeychainTreeNode node, BufferedWriter bw, String indentStr) throws IOException { 
		KeychainNodeObject no = (KeychainNodeObject)node.getUserObject();
		switch (no.getNodeType()) {
			case GROUP: 
				bw.write(indentStr);
				bw.write("<group name=\"");
				bw.write(no.toString()); 
				bw.write("\"");
				break;
			case NETWORK:
				bw.write(indentStr);
				bw.write("<network name=\"");
				bw.write(no.toString());
				bw.write("\"");
				break;
			case WEBSITE:
				bw.write(indentStr);
				bw.write("<website ");
				String siteName = ((KeychainWebsite)no).getSiteName();
				// The website name and URL attributes are written only when they are non-null and
				// non-empty.
				if (siteName != null && siteName.length() > 0) {
					bw.write("name=\"");
					bw.write(siteName);
					bw.write("\" ");
					}
				String siteURL = ((KeychainWebsite)no).getSiteURL();
				if (siteURL != null && siteURL.length() > 0) {
					bw.write("url=\"");
					bw.write(siteURL);
					bw.write("\"");
					}
				break;
			case COMPUTER:
				bw.write(indentStr);
				bw.write("<computer name=\"");
				bw.write(no.toString());
				bw.write("\"");
				break;
			case PERSON:
				bw.write(indentStr);
				bw.write("<person name=\"");
				// The person's name is always written; organization, phone and email follow only
				// when non-empty.
				bw.write(((KeychainPerson)no).getPersonName());
				bw.write("\"");
				String org = ((KeychainPerson)no).getOrganization();
				if (org != null && org.length() > 0) {
					bw.write(" org=\"");
					bw.write(org);
					bw.write("\"");
					}
				String phn = ((KeychainPerson)no).getPhoneNumber();
				if (phn != null && phn.length() > 0) {
					bw.write(" phone=\"");
					bw.write(phn);
					bw.write("\"");
					}
				String email = ((KeychainPerson)no).getEmailAddress();
				if (email != null && email.length() > 0) {
					bw.write(" email=\"");
					bw.write(email);
					bw.write("\"");
					}
				break;
			case USERNAME:
				bw.write(indentStr);
				bw.write("<username>");
				bw.write(no.toString());
				bw.write("</username>\n");
				break;
			case PASSPHRASE:
				bw.write(indentStr);
				bw.write("<passphrase>");
				bw.write(((KeychainPassphrase)no).getPassphrase());
				bw.write("</passphrase>\n");
				break;
			case CERT:
				bw.write(indentStr);
				bw.write("<certificate>");
				bw.write(no.toString());
				bw.write("</certificate>\n");
				break;
			}

			if (node.getChildCount() > 0) {
				// Closes the open tag, then exports the children with two more spaces of indent.
				bw.write(">\n");
				indentStr += "  ";
				for (int i = 0; i < node.getChildCount(); i++) {
					KeychainTreeNode newNode = (KeychainTreeNode)node.getChildAt(i);
					this.exportNode(newNode, bw, indentStr);
					}
				// Removes the two spaces added above so the closing tag lines up with the opening
				// one.
				indentStr = indentStr.substring(2, indentStr.length());
				bw.write(indentStr);
				switch (no.getNodeType()) {
					case GROUP:
						bw.write("</group>\n");
						break;
					case NETWORK:
						bw.write("</network>\n");
						break;
					case WEBSITE:
						bw.write("</website>\n");
						break;
					case COMPUTER:
						bw.write("</computer>\n");
						break;
					case PERSON:
						bw.write("</person>\n");
						break;
					}
				}
			else {
				// Childless nodes of the tag-opening types are closed as self-closing tags; the
				// three complete-element types already wrote their own end.
				if (no.getNodeType() != KeychainNodeObject.NodeType.USERNAME &&
					no.getNodeType() != KeychainNodeObject.NodeType.CERT &&
					no.getNodeType() != KeychainNodeObject.NodeType.PASSPHRASE) {
					bw.write("/>\n");
					}
				}
	
	}	
	
/**
 * Shows a prompt prefilled with oldValue. It returns false on cancel or on text that is blank
 * after trimming, and only a true result updates currentFind.
 */
private boolean getSearchTextFromUser(String oldValue) {
	Object searchText = JOptionPane.showInputDialog(this, 
		"Enter search text", "Find", JOptionPane.PLAIN_MESSAGE,
		null, null, (oldValue != null ? oldValue : ""));

	if (searchText == null)
		return (false);
	else {
		String st = ((String)searchText);
		st = st.trim();
		if (st.length() < 1) {
			return (false);
			}
		this.currentFind = st;
		return (true);
		}
	}

/**
 * Searches forward in preorder: first the start node's subtrees, then the subtrees of its
 * following siblings and of each ancestor's following siblings. It then wraps around from the
 * root. The start node itself is never matched.
 */
private void searchNext(KeychainTreeNode startingNode, String matchString) {
	KeychainTreeNode node = startingNode;
	
	Enumeration children = node.children();
	
	while (children.hasMoreElements()) {
		if (this.searchNode((KeychainTreeNode)children.nextElement(),
			matchString)) {
			return;
			}
		}

	KeychainTreeNode sibling = node;
	while (true) {
		// The loop ends only through the null break; it searches each later sibling's whole
		// subtree.
		do {
			sibling = (KeychainTreeNode)sibling.getNextSibling();
			
			if (sibling == null)
				break;
			
			if (this.searchNode(sibling, matchString)) {
				return;
				}
			} while (sibling != null);
		
		// Climbing to the parent and starting from it again checks the siblings that come after
		// each ancestor.
		node = (KeychainTreeNode)node.getParent();
		
		if (node == null)
			break;
		
		sibling = node;
		}

	// Wrap around from the root until the starting node is reached
	Enumeration nodes = ((KeychainTreeNode)
		this.treeModel.getRoot()).preorderEnumeration();
	KeychainTreeNode n = null;
	
	while (nodes.hasMoreElements()) {
		n = (KeychainTreeNode)nodes.nextElement();

		if (n == startingNode) {
			JOptionPane.showMessageDialog(this, "No match found.", "Find", 
				JOptionPane.PLAIN_MESSAGE);
			break;
			}

		KeychainNodeObject ko = (KeychainNodeObject)n.getUserObject();

		if (ko.search(matchString)) {
			this.treeView.setSelectionPath(new TreePath(n.getPath()));
			return;
			}
		}
	}

/**
 * Checks the node itself and then its descendants in preorder, and selects the first match;
 * returns false when nothing in the subtree matches.
 */
private boolean searchNode(KeychainTreeNode node, String matchString) {
	Enumeration nodes = node.preorderEnumeration();
	KeychainTreeNode n = null;

	while (nodes.hasMoreElements()) {
		n = (KeychainTreeNode)nodes.nextElement();

		KeychainNodeObject ko = (KeychainNodeObject)n.getUserObject();

		if (ko.search(matchString)) {
			this.treeView.setSelectionPath(new TreePath(n.getPath()));
			return (true);
			}
		}
	return (false);
	}

/**
 * Searches backward, in reverse preorder. It checks earlier siblings' subtrees from their last
 * descendant up, then the parent itself, climbing to the root, and then wraps around from the end
 * of the tree.
 */
private void searchPrev(KeychainTreeNode startingNode, String matchString) {
	KeychainTreeNode sibling;
	KeychainTreeNode node = startingNode;
	
	while (true) {
		sibling = node;
		
		while (true) {
			sibling = (KeychainTreeNode)sibling.getPreviousSibling();

			if (sibling == null)
				break;
			
			if (this.searchPrevNode(sibling, matchString, startingNode)) {
				return; 
				}
			}
		
		node = (KeychainTreeNode)node.getParent();

		if (node == null)
			break;

		KeychainNodeObject no = (KeychainNodeObject)node.getUserObject();
		// The parent is checked after its earlier children because it comes before all of them in
		// preorder.
		if (no.search(matchString)) {
			this.treeView.setSelectionPath(new TreePath(node.getPath()));
			return;
			}
		}

	// Walk the whole Keychain backwards from the root, and detect when
	// startingNode is reached.
	this.searchPrevNode((KeychainTreeNode)this.treeModel.getRoot(), matchString,
		startingNode);
	
	// stopFound is reset here so the next backward search starts clean; after a match in the
	// wrap-around it is already false.
	if (this.stopFound) {
		JOptionPane.showMessageDialog(this, "No match found.", "Find", 
			JOptionPane.PLAIN_MESSAGE);
		this.stopFound = false;
		}
	}

/**
 * Visits the last child first and the node itself last, which gives reverse preorder. Reaching
 * stopNode sets stopFound, and the false return plus the flag stops every enclosing loop.
 */
private boolean searchPrevNode(KeychainTreeNode root, String matchString, 
	KeychainTreeNode stopNode) {
	KeychainTreeNode child;
	if (!root.isLeaf()) {
		child = (KeychainTreeNode)root.getLastChild();
		while (child != null) {
			if (this.searchPrevNode(child, matchString, stopNode)) {
				return (true);
				}
			else if (this.stopFound) {
				return (false);
				}
			child = (KeychainTreeNode)child.getPreviousSibling();
			}
		}
	// The stop node is checked before its own search, so the node the search started from is never
	// matched.
	if (root == stopNode) {
		this.stopFound = true;
		return (false);
		}
	else if (((KeychainNodeObject)root.getUserObject()).search(matchString)) {
		this.treeView.setSelectionPath(new TreePath(root.getPath()));
		return (true);
		}
	return (false);
	}

/**
 * Detaches all children, then reinserts each one before the first child that sorts strictly after
 * it, case-insensitively, and finally recurses into every child. Children "b", "A", "a" give [b],
 * then [A, b], then [A, a, b], because equal names keep their original order.
 */
private void sortAlphabet(KeychainTreeNode parent) {
	KeychainTreeNode copy[] = new KeychainTreeNode[parent.getChildCount()];

	// Removing from the last index down keeps the remaining indexes valid, while copy keeps the
	// original order.
	for (int i = (parent.getChildCount() - 1); i >= 0; i--) {
		copy[i] = (KeychainTreeNode)parent.getChildAt(i);
		// Removal and insertion both go through the model, so the view and its listeners see every
		// move.
		this.treeModel.removeNodeFromParent(copy[i]);
		}

	for (int i = 0; i < copy.length; i++) {
		int insertIndex = 0;
		KeychainNodeObject no = (KeychainNodeObject)copy[i].getUserObject();
		for (int j = 0; j < parent.getChildCount(); j++) {
			KeychainNodeObject current =
				(KeychainNodeObject)((KeychainTreeNode)parent.getChildAt(j)).getUserObject();
			if (no.toString().compareToIgnoreCase(current.toString()) < 0) {
				break;
				}
			insertIndex++;
			}
		this.treeModel.insertNodeInto(copy[i], parent, insertIndex);
		}

	KeychainTreeNode node;
	Enumeration children = parent.children();
	while (children.hasMoreElements()) {
		node = (KeychainTreeNode)children.nextElement();
		this.sortAlphabet(node);
		}
	}

/**
 * Same detach-and-reinsert sort as sortAlphabet, ordered by NodeType enum declaration order; nodes
 * of the same type keep their original order.
 */
private void sortType(KeychainTreeNode parent) {
	KeychainTreeNode copy[] = new KeychainTreeNode[parent.getChildCount()];

	for (int i = (parent.getChildCount() - 1); i >= 0; i--) {
		copy[i] = (KeychainTreeNode)parent.getChildAt(i);
		this.treeModel.removeNodeFromParent(copy[i]);
		}

	for (int i = 0; i < copy.length; i++) {
		int insertIndex = 0;
		KeychainNodeObject no = (KeychainNodeObject)copy[i].getUserObject();
		for (int j = 0; j < parent.getChildCount(); j++) {
			KeychainNodeObject current =
				(KeychainNodeObject)((KeychainTreeNode)parent.getChildAt(j)).getUserObject();
			if (no.getNodeType().compareTo(current.getNodeType()) < 0) {
				break;
				}
			insertIndex++;
			}
		this.treeModel.insertNodeInto(copy[i], parent, insertIndex);
		}

	KeychainTreeNode node;
	Enumeration children = parent.children();
	while (children.hasMoreElements()) {
		node = (KeychainTreeNode)children.nextElement();
		this.sortType(node);
		}
	}

/**
 * Sets the "dirty" flag for the window
 * 
 * @param	isDirty	New value for the dirty flag
 */
public void setDirtyFlag(boolean isDirty) { this.dirtyFlag = isDirty; }

/**
 * Queries if the tree has been changed since the last save.
 * 
 * @return	true if the tree is "dirty"
 */
public boolean isDirty() { return (this.dirtyFlag); }
}
