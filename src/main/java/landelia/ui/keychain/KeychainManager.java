package landelia.ui.keychain;

import landelia.Log;
import landelia.io.EWFile;
import landelia.io.WzdException;
import landelia.io.WzdInputFact;
import landelia.io.WzdInputStream;
import landelia.io.WzdTransformer;
import landelia.ui.ComponentManager;
import landelia.ui.wizards.DecryptConfigWizard;
import landelia.util.CryptoJManager;
import landelia.util.CryptoJManager.SuspendRestore;
import landelia.util.CryptoUtils;
import landelia.util.StringUtils;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import org.slf4j.Logger;

/**
 * Keeps the open Keychains, one KeychainMgrDialog each, registered in the
 * ComponentManager as "Keychain-" plus the Keychain's name.  Creates, opens
 * (.wzk files) and imports (exported files) Keychains, and tells listeners
 * about the property "num keychains" (the count of open Keychains) and
 * "keychain name" (a Keychain renamed).
 *
 */
public class KeychainManager {
	private static final Logger LOG = Log.getFor(KeychainManager.class);

	private static KeychainManager manager = null;

	/** One line of an export that opens an entry; group 3 is "/" if it also closes it. */
	private static final Pattern ENTRY_LINE = Pattern.compile(
		"<(group|network|computer|website|person)(.*?)(/?)>");

	/** One line of an export holding a whole username, passphrase or certificate. */
	private static final Pattern TEXT_LINE = Pattern.compile(
		"<(username|passphrase|certificate)>(.*)</\\1>");

	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** The open Keychains, in the order they were opened. */
	private final List<KeychainTreeModel> keychains = new ArrayList<KeychainTreeModel>();

	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

private KeychainManager() { }

/**
 * Gets the one Keychain manager.
 * 
 * @return	The manager
 */
public static synchronized KeychainManager getKeychainManager() {
	if (manager == null)
		manager = new KeychainManager();
	return (manager);
	}

public void addPropertyChangeListener(PropertyChangeListener l) {
	this.changes.addPropertyChangeListener(l);
	}

public int getNumOpenKeychains() { return (this.keychains.size()); }

/**
 * Gets the names of the open Keychains.
 * 
 * @return	The names, in the order the Keychains were opened
 */
public List<String> getKeychainNames() {
	List<String> names = new ArrayList<String>();
	for (KeychainTreeModel m : this.keychains)
		names.add(m.toString());
	return (names);
	}

/**
 * Gets the trees of the open Keychains, whose passphrases and certificates
 * can serve as keys.
 * 
 * @return	The trees, in the order the Keychains were opened
 */
public List<KeychainTreeModel> getKeychains() {
	return (new ArrayList<KeychainTreeModel>(this.keychains));
	}

/**
 * Tells whether a name may be given to a Keychain: it must not be blank,
 * nor the name of an open Keychain.
 * 
 * @param	name	The would-be name
 * 
 * @return	true if the name can be used
 */
public boolean isValidKeychainName(String name) {
	return (name != null && name.trim().length() > 0
		&& !this.getKeychainNames().contains(name));
	}

/**
 * Follows the rename of an open Keychain, whose root group already holds
 * the new name.
 * 
 * @param	oldName	The previous name
 * @param	newName	The new name
 */
public void changeKeychainName(String oldName, String newName) {
	ComponentManager cm = ComponentManager.getManager();
	KeychainMgrDialog dlg = (KeychainMgrDialog)cm.remove("Keychain-" + oldName);
	cm.put("Keychain-" + newName, dlg);
	dlg.setTitle(newName + " Keychain");
	this.changes.firePropertyChange("keychain name", oldName, newName);
	}

/**
 * Creates an empty Keychain and opens its manager dialog.
 * 
 * @param	parent	The main frame
 * @param	name	The name of the new Keychain
 */
public void createKeychain(JFrame parent, String name) {
	if (this.isValidKeychainName(name)) {
		this.addKeychain(parent, new KeychainTreeModel(
			new KeychainTreeNode(new KeychainGroup(name, true))), null);
		}
	else
		this.showNameError(parent, name);
	}

/**
 * Opens a Keychain file, asking for its passphrase or key, and shows it.
 * 
 * @param	parent	The main frame
 * @param	file	The .wzk file
 * 
 * @return	The name of the Keychain, or null if it was not opened
 */
public String openKeychain(JFrame parent, File file) {
	EWFile in = new EWFile(file);
	WzdInputFact facts = in.peekdata();
	DecryptConfigWizard dcw = new DecryptConfigWizard(parent, null);
	
	if (!dcw.getDataDecryptSettings(facts != null && facts.kcount_pass > 0))
		return (null);
	
	// A smart card key pair takes precedence over one from a file.
	KeyPair kp = (dcw.getCacKeyPair() != null ?
		dcw.getCacKeyPair() : dcw.getFileKeyPair());
	KeychainTreeModel model = null;
	
	try (SuspendRestore suspend = CryptoJManager.suspend()) {
		model = readTreeModel(in, dcw.getPassword(), kp,
			(dcw.getCacKeyPair() != null ?
				dcw.getProvider().getProvider().getName() : null));
		}
	catch (Exception e) {
		LOG.warn("Unable to open keychain {}:  {}", file, Log.d(e));
		JOptionPane.showMessageDialog(parent, "Unable to open the keychain file " +
			file + ".\n" + e.getMessage(), "Open Keychain",
			JOptionPane.ERROR_MESSAGE);
		return (null);
		}
	
	if (!this.isValidKeychainName(model.toString())) {
		this.showNameError(parent, model.toString());
		return (null);
		}
	this.addKeychain(parent, model, file);
	return (model.toString());
	}

/**
 * Reads the tree of a Keychain file as KeychainMgrDialog saves it: one
 * entry holding the serialized model, read with the provider names used
 * for saving.
 * 
 * @param	in	The .wzk file
 * @param	pass	The passphrase, or null for a key pair
 * @param	kp	The key pair, or null for a passphrase
 * @param	pkiProvider	The smart card provider's name, or null
 * 
 * @return	The Keychain's tree
 * 
 * @throws	Exception	if the file cannot be opened, read or verified
 */
private static KeychainTreeModel readTreeModel(EWFile in, char[] pass, KeyPair kp,
	String pkiProvider) throws Exception {
	String oldDefaultCrypto = CryptoUtils.Crypto_provider;
	CryptoUtils.Crypto_provider = "SunJCE";
	
	try {
		WzdTransformer xformer = WzdTransformer.getKeychainOpening(in,
			new char[][] { pass }, kp);
		if (pkiProvider != null)
			xformer.setPkiProvider(pkiProvider);
		WzdInputStream wis = xformer.createInputStream();
		
		if (wis == null) {
			throw new WzdException(StringUtils.join(xformer.getErrors(), "\n") +
				"\nCheck the passphrase or key.");
			}
		
		try {
			if (wis.nextEntry() == null)
				throw new WzdException("The file holds no keychain.");
			KeychainTreeModel model =
				(KeychainTreeModel)new ObjectInputStream(wis).readObject();
			
			if (!wis.verifyAndClose())
				throw new WzdException("The file failed verification.");
			return (model);
			}
		catch (Exception e) {
			wis.abortAndClose();
			throw e;
			}
		}
	finally {
		CryptoUtils.Crypto_provider = oldDefaultCrypto;
		}
	}

/**
 * Reads a file written by a manager dialog's Export back into a new
 * Keychain, and shows it.  Certificates are exported by name only, so they
 * are left out with a notice.
 * 
 * @param	parent	The main frame
 * @param	file	The exported file
 */
public void importKeychain(JFrame parent, File file) {
	int[] skipped = new int[1];
	KeychainTreeModel model = null;
	
	try {
		model = readExport(file, skipped);
		}
	catch (IOException e) {
		LOG.warn("Unable to import keychain from {}:  {}", file, Log.d(e));
		JOptionPane.showMessageDialog(parent, "Unable to import a keychain from " +
			file + ".\n" + e.getMessage(), "Import Keychain",
			JOptionPane.ERROR_MESSAGE);
		return;
		}
	
	if (!this.isValidKeychainName(model.toString())) {
		this.showNameError(parent, model.toString());
		return;
		}
	if (skipped[0] > 0) {
		JOptionPane.showMessageDialog(parent, skipped[0] + " certificate(s) " +
			"were left out: an export holds only their names.",
			"Import Keychain", JOptionPane.WARNING_MESSAGE);
		}
	this.addKeychain(parent, model, null);
	}

/**
 * Parses an export: the first line is "&lt;" + Keychain name + "&gt;", then
 * one entry per line, as KeychainMgrDialog.exportNode writes them.
 * 
 * @param	file	The exported file
 * @param	skipped	Receives the count of certificates left out
 * 
 * @return	The Keychain's tree
 * 
 * @throws	IOException	if the file cannot be read or is not an export
 */
private static KeychainTreeModel readExport(File file, int[] skipped) throws IOException {
	List<String> lines = Files.readAllLines(file.toPath(), Charset.defaultCharset());
	String first = (lines.isEmpty() ? "" : lines.get(0));
	
	if (!first.startsWith("<") || !first.endsWith(">") || first.startsWith("</"))
		throw new IOException("This is not an exported keychain.");
	
	KeychainTreeNode root = new KeychainTreeNode(new KeychainGroup(
		first.substring(1, first.length() - 1), true));
	Deque<KeychainTreeNode> open = new ArrayDeque<KeychainTreeNode>();
	open.push(root);
	
	for (int i = 1; i < lines.size() && !open.isEmpty(); i++) {
		String line = lines.get(i).trim();
		Matcher t = TEXT_LINE.matcher(line);
		Matcher m = ENTRY_LINE.matcher(line);
		KeychainNodeObject o;
		boolean opens = false;
		
		if (line.length() == 0)
			continue;
		else if (line.startsWith("</")) {
			open.pop();
			continue;
			}
		else if (t.matches()) {
			if (t.group(1).equals("certificate")) {
				LOG.info("Certificate '{}' left out of the import", t.group(2));
				skipped[0]++;
				continue;
				}
			o = (t.group(1).equals("username") ? new KeychainUsername(t.group(2))
				: new KeychainPassphrase(t.group(2)));
			}
		else if (m.matches()) {
			Map<String, String> a = new HashMap<String, String>();
			for (Matcher am = ATTRIBUTE.matcher(m.group(2)); am.find();)
				a.put(am.group(1), am.group(2));
			String name = a.getOrDefault("name", "");
			opens = m.group(3).isEmpty();
			switch (m.group(1)) {
				case "group": o = new KeychainGroup(name, false); break;
				case "network": o = new KeychainNetwork(name); break;
				case "computer": o = new KeychainComputer(name); break;
				case "website":
					o = new KeychainWebsite(name, a.getOrDefault("url", ""));
					break;
				default:
					o = new KeychainPerson(name, a.getOrDefault("org", ""),
						a.getOrDefault("phone", ""), a.getOrDefault("email", ""));
				}
			}
		else
			throw new IOException("Line " + (i + 1) + " is not understood: " + line);
		
		KeychainTreeNode node = new KeychainTreeNode(o);
		if (!open.peek().getAllowsChild(node)) {
			throw new IOException("Line " + (i + 1) + ": a " + o.getNodeType() +
				" cannot be placed in a " +
				((KeychainNodeObject)open.peek().getUserObject()).getNodeType());
			}
		open.peek().add(node);
		if (opens)
			open.push(node);
		}
	return (new KeychainTreeModel(root));
	}

/**
 * Shows an open Keychain in a new manager dialog and registers it.  A
 * Keychain that comes from no file is unsaved; one read from a file is
 * unsaved if its certificates or keys had to be retyped.
 */
private void addKeychain(JFrame parent, final KeychainTreeModel model, File file) {
	final KeychainMgrDialog dlg = new KeychainMgrDialog(parent, model, file);
	dlg.setDirtyFlag(file == null || dlg.fixRSATypes());
	dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	dlg.addWindowListener(new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent we) {
			closeKeychain(model, dlg);
			}
		});
	
	int oldCount = this.keychains.size();
	this.keychains.add(model);
	ComponentManager.getManager().put("Keychain-" + model.toString(), dlg);
	this.changes.firePropertyChange("num keychains", oldCount, this.keychains.size());
	
	dlg.pack();
	dlg.setLocationRelativeTo(parent);
	dlg.setVisible(true);
	}

/**
 * Closes a Keychain when its dialog is closed, after asking to save
 * unsaved changes.  It stays open on cancel, or if the save did not happen.
 */
private void closeKeychain(KeychainTreeModel model, KeychainMgrDialog dlg) {
	if (dlg.isDirty()) {
		int answer = JOptionPane.showConfirmDialog(dlg, "Save the changes to keychain '" +
			model + "' before closing it?", "Unsaved Changes",
			JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		
		if (answer == JOptionPane.YES_OPTION)
			dlg.saveTreeModel();
		if ((answer == JOptionPane.YES_OPTION && dlg.isDirty())
			|| answer == JOptionPane.CANCEL_OPTION
			|| answer == JOptionPane.CLOSED_OPTION)
			return;
		}
	
	int oldCount = this.keychains.size();
	this.keychains.remove(model);
	ComponentManager.getManager().remove("Keychain-" + model.toString());
	dlg.dispose();
	this.changes.firePropertyChange("num keychains", oldCount, this.keychains.size());
	}

/**
 * Asks, for each open Keychain with unsaved changes, whether to save it.
 * Used when the program quits.
 */
public void checkUnsavedKeychains() {
	for (KeychainTreeModel model : new ArrayList<KeychainTreeModel>(this.keychains)) {
		KeychainMgrDialog dlg = this.getDialog(model);
		
		if (dlg.isDirty() && JOptionPane.showConfirmDialog(dlg, "Keychain '" + model +
			"' has unsaved changes.  Save it before quitting?", "Unsaved Changes",
			JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
				== JOptionPane.YES_OPTION) {
			dlg.saveTreeModel();
			}
		}
	}

/**
 * Redraws every open Keychain, so entries whose text depends on
 * preferences (passphrases) show the current setting.
 */
public void validateKeychainDialogs() {
	for (KeychainTreeModel model : this.keychains) {
		KeychainTreeNode root = (KeychainTreeNode)model.getRoot();
		
		for (Enumeration<?> e = root.preorderEnumeration(); e.hasMoreElements();)
			model.nodeChanged((KeychainTreeNode)e.nextElement());
		this.getDialog(model).validate();
		}
	}

private KeychainMgrDialog getDialog(KeychainTreeModel model) {
	return ((KeychainMgrDialog)ComponentManager.getManager().get(
		"Keychain-" + model.toString()));
	}

private void showNameError(JFrame parent, String name) {
	JOptionPane.showMessageDialog(parent, "'" + name + "' is not a valid " +
		"keychain name, or a keychain of that name is already open.",
		"Keychain Name", JOptionPane.ERROR_MESSAGE);
	}
}
