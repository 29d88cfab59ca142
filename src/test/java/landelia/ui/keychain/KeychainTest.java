/*
 * Drives each keychain job from the test thread while Swing runs it on the event thread. Commands
 * and manager calls are posted with invokeLater because they may open modal dialogs; the helpers
 * then find the showing option pane, file chooser or passphrase field and answer it through onEdt.
 * Manager dialogs are looked up in ComponentManager under "Keychain-" plus the keychain name,
 * polling with await. KeychainManager is one shared instance, so counts are checked against a
 * baseline, and tearDown disposes whatever windows a test left open.
 */
package landelia.ui.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import landelia.io.EWFile;
import landelia.ui.ComponentManager;
import landelia.util.PreferenceManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Keychain jobs through KeychainManager and KeychainMgrDialog as the program joins them: save and
 * open, export and import, create/rename/close with the unsaved-changes questions, and the
 * passphrase display toggle.  The tree editing rules are covered by KeychainMgrDialogUiTest.  Needs
 * a display (xvfb-run).
 */
public class KeychainTest {
	/**
	 * PEM text of an X.509 certificate, parsed in sample() into the certificate entry under the
	 * person node; exportAndImportRoundTrip expects exactly this entry to be dropped by export.
	 */
	private static final String BOB_PEM = "-----BEGIN CERTIFICATE-----\n"
		+ "MIIBQjCB6qADAgECAgkA5rM5w7Q9o9QwCgYIKoZIzj0EAwIwFTETMBEGA1UEAxMK\n"
		+ "Qm9iIFRlc3RlcjAgFw0yNjEyMTcxMjMzMThaGA8yMTI2MTEyMzEyMzMxOFowFTET\n"
		+ "MBEGA1UEAxMKQm9iIFRlc3RlcjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABLeJ\n"
		+ "uIVRwl5WR697rAnSJy0n7PXA0pq5PUpr13kXuDIaO4ZgndlMFd5C4k0B/wMidwv/\n"
		+ "SCjHQyIYqx7ovxYvqlqjITAfMB0GA1UdDgQWBBSRNUFgJPxRM2zyHfIbBSwxXAtv\n"
		+ "DjAKBggqhkjOPQQDAgNHADBEAiBUwwdVs14Wu/i+NrcFg7asWuB+Eio804UhW19o\n"
		+ "p2kErgIgOcPjJAo1/yujhxNOdPHh/0k9X+QBu06HxIUO+euQWZk=\n"
		+ "-----END CERTIFICATE-----\n";

	/**
	 * A fresh folder per test holds the .wzk and .xml files, so no test sees another test's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Owner for the dialogs under test; it is never made visible here.
	 */
	private JFrame frame;
	/** Windows of other test classes in this JVM (the main window among them): left alone. */
	private List<Window> others;

	@Before
	public void setUp() throws Exception {
		// Snapshot of the windows that exist before the test, so tearDown disposes only what this
		// test created.
		others = Arrays.asList(Window.getWindows());
		// Swing components are built on the event thread, as every other Swing access here is.
		frame = onEdt(() -> new JFrame("keychain test"));
	}

	@After
	public void tearDown() throws Exception {
		// Disposing on the event thread also removes option panes or choosers left open by a
		// failed assertion, so they cannot be picked up by showing() in the next test.
		onEdt(() -> {
			for (Window w : Window.getWindows())
				if (!others.contains(w))
					w.dispose();
			return null;
		});
	}

	// ---------------------------------------------------------------- jobs

	/**
	 * Save asks for the file once and writes the .wzk with the default keys; Open asks the
	 * passphrase and shows the same tree.
	 */
	@Test
	public void saveAndOpenRoundTrip() throws Exception {
		// Passwords and public keys are stored beside the tree, so the round trip checks them
		// separately from dump().
		KeychainTreeModel model = sample("Work");
		model.addPassword("kc-pass-123".toCharArray());
		model.addPublicKey(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic());
		File wzk = new File(tmp.getRoot(), "Work.wzk");
		KeychainMgrDialog dlg = onEdt(() -> new KeychainMgrDialog(frame, model, null));
		// Marking the dialog dirty lets the test see Save clear the flag.
		dlg.setDirtyFlag(true);

		// The first Save has no file yet, so it opens a modal chooser; act posts the command
		// without waiting so the test thread stays free to answer it.
		act(dlg, "save");
		chooseFile(wzk);
		assertEquals("Keychain successfully saved.", answer(JOptionPane.OK_OPTION));
		// Lets the work queued on the event thread after the success pane closes run before the
		// dirty flag is read.
		onEdt(() -> null);
		assertFalse(dlg.isDirty());
		// the next Save writes to the same file without asking
		dlg.setDirtyFlag(true);
		act(dlg, "save");
		assertEquals("Keychain successfully saved.", answer(JOptionPane.OK_OPTION));
		onEdt(() -> null);
		assertFalse(dlg.isDirty());

		// The manager is one shared instance, so keychains opened here stay registered until
		// closed.
		KeychainManager km = KeychainManager.getKeychainManager();
		// A wrong passphrase makes open() answer an error pane, after which openKeychain returns
		// null instead of a name.
		assertEquals(null, open(km, wzk, "wrong"));
		assertEquals("Work", open(km, wzk, "kc-pass-123"));
		// An opened keychain is registered under "Keychain-" plus the name returned by
		// openKeychain.
		KeychainMgrDialog opened = (KeychainMgrDialog)ComponentManager.getManager().get("Keychain-Work");
		KeychainTreeModel back = (KeychainTreeModel)find(opened, JTree.class).getModel();
		// dump covers every field of every entry, so equal strings mean the file kept the whole
		// tree.
		assertEquals(dump(model.getRoot()), dump(back.getRoot()));
		assertEquals("kc-pass-123", new String(back.getPasswords().get(0)));
		assertEquals(model.getPublicKeys(), back.getPublicKeys()); // retyped, hence unsaved
		assertTrue(opened.isDirty());
		// No at the unsaved-changes question closes the dialog without saving and takes it out of
		// the manager.
		close(opened, JOptionPane.NO_OPTION);
	}

	/** Export writes the file Import reads back: same tree, certificates left out with a notice. */
	@Test
	public void exportAndImportRoundTrip() throws Exception {
		KeychainTreeModel model = sample("Export Me");
		KeychainMgrDialog dlg = onEdt(() -> new KeychainMgrDialog(frame, model, null));
		File xml = new File(tmp.getRoot(), "out.xml");

		// Export asks for the target file through a modal chooser, answered by chooseFile.
		act(dlg, "export");
		chooseFile(xml);
		// Waits until the export handler has finished before checking that the file exists.
		onEdt(() -> null);
		assertTrue(xml.isFile());

		KeychainManager km = KeychainManager.getKeychainManager();
		// importKeychain is posted rather than run with invokeAndWait because it shows a modal
		// notice that the test thread must answer.
		SwingUtilities.invokeLater(() -> km.importKeychain(frame, xml));
		// The notice starts with the number of certificates left out; the sample has one.
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("1 certificate(s)"));
		// The imported dialog is registered under the root group's name, so polling that key waits
		// until the import has finished.
		KeychainMgrDialog imported = await(() ->
			(KeychainMgrDialog)ComponentManager.getManager().get("Keychain-Export Me"));
		// An imported keychain has not been saved as a .wzk yet, so it starts out dirty.
		assertTrue(imported.isDirty());
		KeychainTreeModel back = (KeychainTreeModel)find(imported, JTree.class).getModel();
		((KeychainTreeNode)((KeychainTreeNode)model.getRoot()).getChildAt(1).getChildAt(0)).removeFromParent();
		assertEquals(dump(model.getRoot()), dump(back.getRoot()));

		// a second import of the same name is refused
		SwingUtilities.invokeLater(() -> km.importKeychain(frame, xml));
		assertTrue(answer(JOptionPane.OK_OPTION).contains("already open"));
		close(imported, JOptionPane.NO_OPTION);
	}

	/** Create, rename through Edit on the root, Quit check and close keep the manager in step. */
	@Test
	public void createRenameAndCloseKeychain() throws Exception {
		KeychainManager km = KeychainManager.getKeychainManager();
		List<PropertyChangeEvent> events = new ArrayList<>();
		km.addPropertyChangeListener(events::add);
		// Other tests may leave keychains open in the shared manager, so positions and counts are
		// taken relative to this baseline.
		int n = km.getNumOpenKeychains();

		SwingUtilities.invokeLater(() -> km.createKeychain(frame, "Alpha"));
		KeychainMgrDialog dlg = await(() ->
			(KeychainMgrDialog)ComponentManager.getManager().get("Keychain-Alpha"));
		// Waits for the dialog to finish showing before isShowing is checked.
		onEdt(() -> null);
		assertTrue(dlg.isShowing());
		// A new keychain's name is appended after those already open, at index n.
		assertEquals("Alpha", km.getKeychainNames().get(n));

		// Creating a second keychain with an open name is refused with a notice and adds no event
		// or dialog.
		SwingUtilities.invokeLater(() -> km.createKeychain(frame, "Alpha"));
		assertTrue(answer(JOptionPane.OK_OPTION).contains("already open"));

		JTree tree = find(dlg, JTree.class);
		// Row 0 is the root, so Edit renames the keychain itself.
		onEdt(() -> { tree.setSelectionRow(0); return null; });
		act(dlg, "edit");
		// Edit on the root shows an input pane; answer types the new name and presses OK.
		answer("Beta");
		onEdt(() -> null);
		// The rename must reach the manager's name list, the ComponentManager key and the dialog
		// title together.
		assertEquals("Beta", km.getKeychainNames().get(n));
		assertEquals(dlg, ComponentManager.getManager().get("Keychain-Beta"));
		assertEquals("Beta Keychain", dlg.getTitle());

		// The renamed keychain is still unsaved, so the Quit check asks about it; No leaves the
		// dialog open for the close steps below.
		SwingUtilities.invokeLater(km::checkUnsavedKeychains);
		assertTrue(answer(JOptionPane.NO_OPTION).contains("unsaved changes"));

		// Cancel at the unsaved-changes question keeps the keychain open, so the count stays at n
		// + 1.
		close(dlg, JOptionPane.CANCEL_OPTION);
		assertEquals(n + 1, km.getNumOpenKeychains());
		close(dlg, JOptionPane.NO_OPTION);
		assertEquals(n, km.getNumOpenKeychains());
		assertFalse(ComponentManager.getManager().containsKey("Keychain-Beta"));

		// Each event becomes "name:old>new"; the expected list holds exactly one creation, the
		// rename and one close, so neither the refused duplicate nor the cancelled close may fire
		// an event.
		List<String> seen = new ArrayList<>();
		for (PropertyChangeEvent e : events)
			seen.add(e.getPropertyName() + ":" + e.getOldValue() + ">" + e.getNewValue());
		assertEquals("[num keychains:" + n + ">" + (n + 1) + ", keychain name:Alpha>Beta, num keychains:"
			+ (n + 1) + ">" + n + "]", seen.toString());
	}

	/** "Show keychain passphrases" redraws the open keychains with their passphrases shown. */
	@Test
	public void showPassphrasesRedrawsKeychains() throws Exception {
		KeychainManager km = KeychainManager.getKeychainManager();
		SwingUtilities.invokeLater(() -> km.createKeychain(frame, "Shown"));
		KeychainMgrDialog dlg = await(() ->
			(KeychainMgrDialog)ComponentManager.getManager().get("Keychain-Shown"));
		JTree tree = find(dlg, JTree.class);
		KeychainTreeModel model = (KeychainTreeModel)tree.getModel();
		// A website entry with one passphrase child under it gives a passphrase row to measure.
		KeychainTreeNode site = new KeychainTreeNode(new KeychainWebsite("Site", ""));
		KeychainTreeNode pass = new KeychainTreeNode(new KeychainPassphrase("a rather long passphrase"));
		// Inserting through the model notifies the tree; scrolling to the row expands its parent,
		// since getPathBounds returns null for a path under a collapsed node.
		int masked = onEdt(() -> {
			model.insertNodeInto(site, (KeychainTreeNode)model.getRoot(), 0);
			model.insertNodeInto(pass, site, 0);
			tree.scrollPathToVisible(new TreePath(pass.getPath()));
			return tree.getPathBounds(new TreePath(pass.getPath())).width;
		});
		PreferenceManager prefs = PreferenceManager.getPreferences();
		// The preference is saved and put back in finally so later tests see the old setting even
		// if an assertion fails.
		String old = prefs.get("show_passphrases");
		try {
			prefs.put("show_passphrases", true);
			// validateKeychainDialogs redraws the open keychains on the event thread after the
			// preference change.
			onEdt(() -> { km.validateKeychainDialogs(); return null; });
			assertEquals("a rather long passphrase", pass.toString());
			// The shown passphrase must make the row wider than the masked width measured before.
			assertTrue(onEdt(() -> tree.getPathBounds(new TreePath(pass.getPath())).width) > masked);
		} finally {
			prefs.put("show_passphrases", old);
		}
		close(dlg, JOptionPane.NO_OPTION);
	}

	// ---------------------------------------------------------------- helpers

	/** Root: Lab (network: username, passphrase), Bob (person: cert, passphrase), box, Site. */
	private static KeychainTreeModel sample(String name) throws Exception {
		// The root group's name is the keychain name that the manager and ComponentManager use.
		KeychainTreeNode root = new KeychainTreeNode(new KeychainGroup(name, true));
		KeychainTreeNode lab = add(root, new KeychainNetwork("Lab"));
		add(lab, new KeychainUsername("alice"));
		add(lab, new KeychainPassphrase("lab pass"));
		KeychainTreeNode bob = add(root, new KeychainPerson("Bob", "ACME", "555-0100", "bob@example.org"));
		add(bob, new KeychainCert(CertificateFactory.getInstance("X.509").generateCertificate(
			new ByteArrayInputStream(BOB_PEM.getBytes(StandardCharsets.US_ASCII))), null));
		add(bob, new KeychainPassphrase("p-bob"));
		add(root, new KeychainComputer("box"));
		add(root, new KeychainWebsite("Site", "https://lab.example.org/"));
		return new KeychainTreeModel(root);
	}

	/**
	 * Wraps an entry in a node, appends it as the last child and returns it so entries can be
	 * nested under it.
	 */
	private static KeychainTreeNode add(KeychainTreeNode parent, KeychainNodeObject o) {
		KeychainTreeNode n = new KeychainTreeNode(o);
		parent.add(n);
		return n;
	}

	/** Every field of every entry, in tree order. */
	private static String dump(Object node) {
		// Writes the node type and toString, then the fields toString may leave out, then the
		// children in parentheses each followed by a comma; a node with one leaf child comes out
		// as "T=a(U=b(),)".
		KeychainTreeNode n = (KeychainTreeNode)node;
		KeychainNodeObject o = (KeychainNodeObject)n.getUserObject();
		StringBuilder sb = new StringBuilder(o.getNodeType() + "=" + o);
		if (o instanceof KeychainPassphrase)
			sb.append(((KeychainPassphrase)o).getPassphrase());
		if (o instanceof KeychainPerson) {
			KeychainPerson p = (KeychainPerson)o;
			sb.append(p.getOrganization()).append(p.getPhoneNumber()).append(p.getEmailAddress());
		}
		if (o instanceof KeychainWebsite)
			sb.append(((KeychainWebsite)o).getSiteURL());
		sb.append("(");
		for (Enumeration<?> e = n.children(); e.hasMoreElements();)
			sb.append(dump(e.nextElement())).append(",");
		return sb.append(")").toString();
	}

	/**
	 * Runs c on the event thread and waits; the FutureTask keeps the result or exception, which
	 * get() returns or rethrows wrapped in ExecutionException. invokeAndWait throws if called from
	 * the event thread itself.
	 */
	private static <T> T onEdt(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<>(c);
		SwingUtilities.invokeAndWait(t);
		return t.get();
	}

	/** Fires a dialog command without waiting: it may open a modal dialog. */
	private static void act(KeychainMgrDialog dlg, String command) {
		// The ActionEvent carries the command string the dialog's buttons and menus would send.
		SwingUtilities.invokeLater(() ->
			dlg.actionPerformed(new ActionEvent(dlg, ActionEvent.ACTION_PERFORMED, command)));
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 seconds; each poll runs on the event thread so it
	 * reads Swing state consistently, and null means not there yet.
	 */
	private static <T> T await(Callable<T> c) throws Exception {
		for (int i = 0; i < 200; i++) {
			T t = onEdt(c);
			if (t != null)
				return t;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Depth-first over getComponents: a matching container is listed before its own descendants.
	 * Windows owned by c are not searched.
	 */
	private static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				found.add(type.cast(k));
			if (k instanceof Container)
				found.addAll(all((Container)k, type));
		}
		return found;
	}

	/**
	 * Returns the first match in that depth-first order, or null when there is none.
	 */
	private static <T extends Component> T find(Container c, Class<T> type) {
		List<T> found = all(c, type);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Option panes and file choosers show inside a JDialog, so this scans every showing dialog for
	 * one that holds a component of the given type, waiting until one appears.
	 */
	private static <T extends Component> T showing(Class<T> type) throws Exception {
		return await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find((JDialog)w, type) != null)
					return find((JDialog)w, type);
			return null;
		});
	}

	/**
	 * Answers the option pane that is showing: an input pane gets the text, others the option.
	 *
	 * @return the pane's message
	 */
	private static String answer(Object value) throws Exception {
		// Setting the pane's value closes its dialog and returns control to the code that showed
		// it; an input pane also needs its input value set first, with OK as the value.
		JOptionPane pane = showing(JOptionPane.class);
		return onEdt(() -> {
			if (pane.getWantsInput()) {
				pane.setInputValue(value);
				pane.setValue(JOptionPane.OK_OPTION);
			} else
				pane.setValue(value);
			return String.valueOf(pane.getMessage());
		});
	}

	/**
	 * approveSelection acts as the Approve button: the chooser closes and the selected file is
	 * handed to the code waiting on it.
	 */
	private static void chooseFile(File f) throws Exception {
		JFileChooser fc = showing(JFileChooser.class);
		onEdt(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
			return null;
		});
	}

	/**
	 * Closes a manager dialog as its window button does, answering the unsaved-changes question
	 * unless the answer is null.
	 */
	private static void close(KeychainMgrDialog dlg, Object answer) throws Exception {
		// The WINDOW_CLOSING event reaches the dialog's window listeners as the title-bar close
		// button does; it is posted because those listeners may show a modal question.
		SwingUtilities.invokeLater(() ->
			dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING)));
		if (answer != null)
			answer(answer);
		// Lets the close work finish on the event thread before callers check the manager.
		onEdt(() -> null);
	}

	/** Opens a keychain file as Tools > Open Keychain does, typing the passphrase into the wizard. */
	private String open(KeychainManager km, File wzk, String pass) throws Exception {
		// The FutureTask is posted, not run with invokeAndWait, because openKeychain blocks in the
		// modal passphrase wizard; name.get() later collects its return value.
		FutureTask<String> name = new FutureTask<>(() -> km.openKeychain(frame, wzk));
		SwingUtilities.invokeLater(name);
		JPasswordField field = showing(JPasswordField.class);
		onEdt(() -> {
			field.setText(pass);
			// Presses every button labelled OK in the wizard window that holds the passphrase
			// field.
			for (JButton b : all(SwingUtilities.getWindowAncestor(field), JButton.class))
				if (b.getText().equals("OK"))
					b.doClick();
			return null;
		});
		// Only the literal "wrong" is expected to fail and bring up the error pane, which must be
		// answered before openKeychain can return.
		if (pass.equals("wrong"))
			assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Unable to open the keychain file"));
		return name.get();
	}
}
