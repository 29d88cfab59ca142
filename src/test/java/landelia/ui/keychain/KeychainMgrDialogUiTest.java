/*
 * Drives the keychain manager dialog end to end on the Swing event thread. Each test builds a
 * fresh dialog under a new name, fetches it through ComponentManager, and caches its tree, model
 * and root. Menu items are found by action command and clicked through queued events. answer waits
 * for a dialog by title, fills its text fields and presses a button, and flush lets queued work
 * finish before the assertions. Setup nodes go straight into the model, while the behaviour under
 * test goes through menus, key bindings, the context menu listener and the drop target.
 */
package landelia.ui.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import landelia.ui.ComponentManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The keychain manager's jobs, driven through the dialog KeychainManager
 * builds: its menus, key bindings, context menu, entry dialogs and drop
 * target.  Needs a display (Xvfb).
 */
public class KeychainMgrDialogUiTest {
	/**
	 * Gives each test's keychain a new name, so the ComponentManager lookup finds this test's
	 * dialog and not one from an earlier test.
	 */
	private static int count = 0;

	private JFrame frame;
	private KeychainMgrDialog dlg;
	private KeychainTree tree;
	private KeychainTreeModel model;
	private KeychainTreeNode root;

	/**
	 * Like Runnable but allowed to throw a checked exception, which onEdt rethrows on the test
	 * thread.
	 */
	private interface EdtTask { void run() throws Exception; }

	@Before
	public void open() throws Exception {
		String name = "UiTest" + (++count);
		onEdt(() -> {
			frame = new JFrame();
			// The dialog is not taken from this call but looked up afterwards under "Keychain-"
			// followed by the name.
			KeychainManager.getKeychainManager().createKeychain(frame, name);
		});
		dlg = (KeychainMgrDialog)ComponentManager.getManager().get("Keychain-" + name);
		// The first KeychainTree found by a depth-first walk of the dialog's components.
		tree = find(dlg, KeychainTree.class);
		model = (KeychainTreeModel)tree.getModel();
		root = (KeychainTreeNode)model.getRoot();
		// Cleared so the dirty assertions reflect only what the test itself does.
		onEdt(() -> dlg.setDirtyFlag(false));
	}

	@After
	public void close() throws Exception {
		onEdt(() -> {
			// Cleared before WINDOW_CLOSING so the dialog closes with no unsaved changes flagged.
			dlg.setDirtyFlag(false);
			dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING));
			frame.dispose();
		});
	}

	@Test
	public void addsEachKindOfEntryWhereItsParentAllowsIt() throws Exception {
		// Before any selection the username item is disabled, while a group can still be added,
		// landing under the root.
		assertFalse(item("username").isEnabled());
		add("group", "Add Group", "Work");
		KeychainTreeNode work = child(root, 0);
		select(work);
		// The second field is the organization, as editsEntriesThroughTheirDialogs shows.
		add("person", "Person", "Ann", "Acme", "555-1234", "ann@acme.test");
		add("network", "Network", "LAN");
		add("computer", "Computer", "Box");
		add("website", "Website", "Shop", "https://shop.test");
		// Added as Ann, LAN, Box, Shop but listed as Ann, Box, LAN, Shop: children are kept in
		// name order.
		assertEquals("[Ann, Box, LAN, Shop]", names(work));
		// With the group still selected, neither a passphrase nor a username can be added.
		assertFalse(item("passphrase").isEnabled() || item("username").isEnabled());

		// Index 2 is LAN in that sorted order.
		KeychainTreeNode lan = child(work, 2);
		select(lan);
		assertTrue(item("username").isEnabled() && item("passphrase").isEnabled());
		assertFalse(item("group").isEnabled() || item("cert").isEnabled());
		add("passphrase", "Passphrase", "Correct-Horse-9");
		add("username", "Username", "zed");
		// Under LAN the passphrase ends up at index 0 and the username zed at index 1.
		assertEquals("zed", child(lan, 1).toString());
		assertEquals("Correct-Horse-9",
			((KeychainPassphrase)child(lan, 0).getUserObject()).getPassphrase());

		// Runs keytool as external processes, so the running Java must provide it.
		File cert = certificateFile();
		select(child(work, 0));
		// The certificate item opens a dialog asking for the source; choosing File opens a file
		// chooser, found by waiting for any window that contains one.
		click("cert");
		answer("Public Certificate", "File");
		Window w = waitFor(x -> find(x, JFileChooser.class) != null);
		onEdt(() -> {
			JFileChooser fc = find(w, JFileChooser.class);
			fc.setSelectedFile(cert);
			fc.approveSelection();
		});
		// Lets the chooser's approval be handled before the new child is read.
		flush();
		// The certificate lands under Ann, index 0 of Work, and its name comes from the CN given
		// to keytool.
		KeychainCert kc = (KeychainCert)child(child(work, 0), 0).getUserObject();
		assertEquals("Test Cert", kc.toString());
		assertTrue(dlg.isDirty());
	}

	@Test
	public void editsEntriesThroughTheirDialogs() throws Exception {
		KeychainTreeNode ann = add(root, new KeychainPerson("Ann", "Acme", "555", "a@b.test"));
		KeychainTreeNode lan = add(root, new KeychainNetwork("LAN"));
		select(lan);
		click("edit");
		// Cancel must discard the typed WAN and leave both the name and the dirty flag unchanged.
		answer("Network", "Cancel", "WAN");
		flush();
		assertEquals("LAN", lan.toString());
		assertFalse(dlg.isDirty());
		click("edit");
		answer("Network", "OK", "WAN");
		flush();
		assertEquals("WAN", lan.toString());
		assertTrue(dlg.isDirty());
		select(ann);
		click("edit");
		// answer returns the fields as the dialog first showed them, so all four stored values
		// must be loaded; only the first two are retyped.
		assertEquals(Arrays.asList("Ann", "Acme", "555", "a@b.test"),
			answer("Person", "OK", "Ann", "Initech"));
		flush();
		assertEquals("Initech", ((KeychainPerson)ann.getUserObject()).getOrganization());
	}

	@Test
	public void deletesAnEntryButNotTheRoot() throws Exception {
		KeychainTreeNode lan = add(root, new KeychainNetwork("LAN"));
		add(lan, new KeychainUsername("ann"));
		select(lan);
		// The tree's delete binding removes LAN together with its username child.
		onEdt(() -> tree.getActionMap().get("delete").actionPerformed(
			new ActionEvent(tree, ActionEvent.ACTION_PERFORMED, null)));
		assertEquals(0, root.getChildCount());
		assertTrue(dlg.isDirty());
		assertFalse(item("delete").isEnabled());
		select(root);
		click("delete");
		// Deleting the root is refused with a warning dialog, and the model keeps the same root
		// object.
		answer("Illegal Action", "OK");
		flush();
		assertSame(root, model.getRoot());
	}

	@Test
	public void cutsCopiesAndPastesNodes() throws Exception {
		KeychainTreeNode work = add(root, new KeychainGroup("Work", false));
		KeychainTreeNode home = add(root, new KeychainGroup("Home", false));
		KeychainTreeNode shop = add(work, new KeychainWebsite("Shop", "https://shop.test"));
		add(shop, new KeychainUsername("ann"));

		// copy from the context menu, paste with the key binding
		onEdt(() -> {
			// Work is expanded so Shop has on-screen bounds for the right-button press.
			tree.expandPath(new TreePath(work.getPath()));
			Rectangle r = tree.getPathBounds(new TreePath(shop.getPath()));
			// The press goes only to the popup listener, which selects the node under the point
			// and shows the context menu.
			for (MouseListener l : tree.getMouseListeners())
				if (l instanceof KeychainTreePopupListener)
					l.mousePressed(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0,
						InputEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, 1, true,
						MouseEvent.BUTTON3));
		});
		assertSame(shop, tree.getLastSelectedPathComponent());
		onEdt(() -> {
			// Every window is searched and only a showing Copy item counts, so the popup is found
			// wherever it is shown.
			JMenuItem copy = (JMenuItem)findText(Window.getWindows(), "Copy");
			copy.doClick(0);
			SwingUtilities.getAncestorOfClass(JPopupMenu.class, copy).setVisible(false);
		});
		select(home);
		// Paste puts a copy under the selected Home group.
		key("paste");
		assertEquals("[Shop]", names(home));
		KeychainTreeNode copy = child(home, 0);
		// A separate node whose username child is copied as well, while Work keeps the original
		// Shop.
		assertNotSame(shop, copy);
		assertEquals("[ann]", names(copy));
		assertEquals("[Shop]", names(work));
		assertTrue(dlg.isDirty());

		// cut removes at once; the pasted node goes last
		select(work);
		// Cut removes Work straight away, before any paste.
		key("cut");
		assertEquals("[Home]", names(root));
		// With nothing selected, paste goes to the root and is appended after Home.
		onEdt(() -> tree.clearSelection());
		key("paste");
		assertEquals("[Home, Work]", names(root));
		assertEquals("[Shop]", names(child(root, 1)));
	}

	@Test
	public void pasteIntoANonGroupIsRefused() throws Exception {
		KeychainTreeNode work = add(root, new KeychainGroup("Work", false));
		KeychainTreeNode lan = add(root, new KeychainNetwork("LAN"));
		KeychainTreeNode ann = add(lan, new KeychainUsername("ann"));
		select(work);
		key("copy");
		// A network and a username are both non-groups; each paste shows a refusal dialog, which
		// is dismissed before the next attempt.
		for (KeychainTreeNode target : new KeychainTreeNode[] { lan, ann }) {
			select(target);
			key("paste");
			answer("Illegal Paste", "OK");
			flush();
		}
		assertEquals("[ann]", names(lan));
		assertEquals(0, ann.getChildCount());
		// The refused pastes leave the dirty flag clear.
		assertFalse(dlg.isDirty());
	}

	@Test
	public void dragAndDropMovesNodesBetweenGroups() throws Exception {
		KeychainTreeNode work = add(root, new KeychainGroup("Work", false));
		KeychainTreeNode home = add(root, new KeychainGroup("Home", false));
		KeychainTreeNode ann = add(root, new KeychainPerson("Ann", "", "", ""));
		KeychainTreeNode lan = add(work, new KeychainNetwork("LAN"));

		// Dropped on the middle of Home, LAN moves into it and leaves Work empty.
		drop(lan, home, false);
		assertEquals(0, work.getChildCount());
		assertEquals("[LAN]", names(home));
		assertTrue(dlg.isDirty());
		// Dropped into the gap above Ann, LAN becomes a root child just before Ann.
		drop(lan, ann, true);
		assertEquals("[Work, Home, LAN, Ann]", names(root));
		// Work leaves index 0, Home shifts up to the front, and Work lands just ahead of Ann.
		drop(work, ann, true);
		assertEquals("[Home, LAN, Work, Ann]", names(root));

		// refused: a group into a person, a group into itself, the root
		drop(home, ann, false);
		drop(work, work, false);
		drop(root, home, false);
		assertEquals("[Home, LAN, Work, Ann]", names(root));
		assertEquals(0, ann.getChildCount() + work.getChildCount() + home.getChildCount());
	}

	@Test
	public void findWrapsAroundForwardAndBackward() throws Exception {
		KeychainTreeNode a = add(root, new KeychainNetwork("alpha one"));
		KeychainTreeNode b = add(root, new KeychainGroup("beta", false));
		KeychainTreeNode c = add(b, new KeychainComputer("Alpha two"));
		KeychainTreeNode d = add(root, new KeychainWebsite("gamma alpha", ""));

		// Find selects the first match in tree order; matching ignores case, as Alpha two is found
		// later.
		click("find");
		answer("Find", "OK", "alpha");
		flush();
		assertSame(a, tree.getLastSelectedPathComponent());
		// findNext descends into beta to reach c, then continues to d and wraps from d back to a.
		for (KeychainTreeNode expected : new KeychainTreeNode[] { c, d, a }) {
			click("findNext");
			flush();
			assertSame(expected, tree.getLastSelectedPathComponent());
		}
		// findPrev steps back from a, wrapping to d first.
		for (KeychainTreeNode expected : new KeychainTreeNode[] { d, c, a }) {
			click("findPrev");
			flush();
			assertSame(expected, tree.getLastSelectedPathComponent());
		}
		// A search with no match is followed by a second dialog titled Find, dismissed with OK and
		// no text; the selection stays on a.
		click("find");
		answer("Find", "OK", "zeta");
		answer("Find", "OK");
		flush();
		assertSame(a, tree.getLastSelectedPathComponent());
	}

	@Test
	public void sortsByNameAndByTypeAndAddsInTheLastOrder() throws Exception {
		add(root, new KeychainNetwork("b"));
		KeychainTreeNode c = add(root, new KeychainGroup("c", false));
		add(root, new KeychainWebsite("a", ""));
		add(c, new KeychainComputer("y"));
		add(c, new KeychainNetwork("Z"));

		// Alphabetic sort ignores case at every level, so y comes before Z inside c.
		click("sortAlpha");
		flush();
		assertEquals("[a, b, c]", names(root));
		assertEquals("[y, Z]", names(c));
		// Type sort puts the group c first, then the network b, then the website a; inside c the
		// network Z comes before the computer y.
		click("sortType");
		flush();
		assertEquals("[c, b, a]", names(root));
		assertEquals("[Z, y]", names(c));
		// With type order used last, a new computer at the root lands after the network b and
		// before the website a.
		add("computer", "Computer", "m");
		assertEquals("[c, b, m, a]", names(root));

		// After switching back to alphabetic order, the new network x goes before y and Z inside
		// c.
		click("sortAlpha");
		flush();
		select(c);
		add("network", "Network", "x");
		assertEquals("[x, y, Z]", names(c));
	}

	// ------------------------------------------------------------------

	private static void onEdt(EdtTask task) throws Exception {
		// Holds an exception thrown on the event thread so that the original exception, not a
		// wrapper from invokeAndWait, reaches the test.
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				task.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	/** Waits until the events queued so far have run. */
	private static void flush() throws Exception { onEdt(() -> { }); }

	/**
	 * Depth-first and including the starting component itself; returns the first match of the
	 * type, or null if there is none.
	 */
	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents()) {
				T t = find(child, type);
				if (t != null)
					return t;
			}
		return null;
	}

	/**
	 * Only showing buttons match, so a hidden menu or dialog with the same label is passed over;
	 * containers are searched recursively.
	 */
	private static Object findText(Object[] items, String text) {
		for (Object o : items) {
			if (o instanceof AbstractButton && text.equals(((AbstractButton)o).getText())
				&& ((Component)o).isShowing())
				return o;
			Object[] inner = (o instanceof Container ? ((Container)o).getComponents()
				: new Object[0]);
			Object found = findText(inner, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Polls up to 200 times at 50 ms each, about ten seconds in all, before failing the test.
	 */
	private static Window waitFor(Predicate<Window> p) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && p.test(w))
					return w;
			Thread.sleep(50);
		}
		throw new AssertionError("no such window");
	}

	/**
	 * Fills the text fields of the modal dialog with the given title, in
	 * order, and presses a button.
	 * 
	 * @return	The fields' texts before filling
	 */
	private static List<String> answer(String title, String button, String... texts)
		throws Exception {
		// Waits for a showing dialog whose title matches exactly.
		Window w = waitFor(x -> x instanceof Dialog && title.equals(((Dialog)x).getTitle()));
		List<String> before = new ArrayList<String>();
		onEdt(() -> {
			List<JTextField> fields = new ArrayList<JTextField>();
			collect(w, fields);
			for (int i = 0; i < fields.size(); i++) {
				before.add(fields.get(i).getText());
				// Fields beyond the given texts keep their contents.
				if (i < texts.length)
					fields.get(i).setText(texts[i]);
			}
			((AbstractButton)findText(new Object[] { w }, button)).doClick(0);
		});
		return before;
	}

	private static void collect(Component c, List<JTextField> fields) {
		if (c instanceof JTextField)
			fields.add((JTextField)c);
		else if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				collect(child, fields);
	}

	private JMenuItem item(String command) {
		// Searches the menu bar breadth-first; a JMenu never matches itself, but its items are
		// searched.
		List<MenuElement> todo = new ArrayList<MenuElement>(
			Arrays.asList(dlg.getJMenuBar().getSubElements()));
		while (!todo.isEmpty()) {
			MenuElement e = todo.remove(0);
			if (e instanceof JMenuItem && !(e instanceof JMenu)
				&& command.equals(((JMenuItem)e).getActionCommand()))
				return (JMenuItem)e;
			todo.addAll(Arrays.asList(e.getSubElements()));
		}
		throw new AssertionError("no menu item " + command);
	}

	/** Chooses a menu item; it may open a modal dialog, so it is queued. */
	private void click(String command) throws Exception {
		JMenuItem mi = item(command);
		SwingUtilities.invokeLater(() -> mi.doClick(0));
	}

	/** Runs the tree's key binding action of that name. */
	private void key(String name) throws Exception {
		// Queued so that an action opening a refusal dialog does not block the caller, as in
		// pasteIntoANonGroupIsRefused.
		SwingUtilities.invokeLater(() -> tree.getActionMap().get(name).actionPerformed(
			new ActionEvent(tree, ActionEvent.ACTION_PERFORMED, null)));
		flush();
	}

	/** Adds an entry through a menu item and its dialog. */
	private void add(String command, String title, String... texts) throws Exception {
		click(command);
		answer(title, "OK", texts);
		flush();
	}

	private KeychainTreeNode add(KeychainTreeNode parent, KeychainNodeObject o)
		throws Exception {
		KeychainTreeNode n = new KeychainTreeNode(o);
		// Appends as the last child through the model so the tree is notified; nodes added this
		// way keep the order given, and the later tests rely on the dirty flag staying clear.
		onEdt(() -> model.insertNodeInto(n, parent, parent.getChildCount()));
		return n;
	}

	private void select(KeychainTreeNode n) throws Exception {
		onEdt(() -> tree.setSelectionPath(new TreePath(n.getPath())));
	}

	private static KeychainTreeNode child(KeychainTreeNode n, int i) {
		return (KeychainTreeNode)n.getChildAt(i);
	}

	/**
	 * The children's labels in order, formatted like a List, for example [Ann, Box].
	 */
	private static String names(KeychainTreeNode n) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < n.getChildCount(); i++)
			l.add(n.getChildAt(i).toString());
		return l.toString();
	}

	/**
	 * Drags a node onto another (or into the gap just above it) through the
	 * tree's transfer handler and drop target.
	 */
	private void drop(KeychainTreeNode node, KeychainTreeNode onto, boolean above)
		throws Exception {
		onEdt(() -> {
			int move = DnDConstants.ACTION_MOVE;
			tree.setSelectionPath(new TreePath(node.getPath()));
			// Makes the target visible so that getPathBounds returns its row.
			tree.makeVisible(new TreePath(onto.getPath()));
			KeychainTreeTransferHandler th = (KeychainTreeTransferHandler)tree.getTransferHandler();
			// Exports the selected node as the drag payload.
			Transferable t = th.createTransferable(tree);
			Rectangle r = tree.getPathBounds(new TreePath(onto.getPath()));
			// The middle of the row means onto the node; one pixel below its top edge means the
			// gap above it.
			Point p = new Point(r.x + r.width / 2, (above ? r.y + 1 : r.y + r.height / 2));
			DropTarget dt = tree.getDropTarget();
			dt.dragEnter(new DropTargetDragEvent(dt.getDropTargetContext(), p, move, move));
			dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), p, move, move));
			// Finishes the export with a MOVE action, as the drag source would after a real drop.
			th.exportDone(tree, t, move);
		});
	}

	/** A self-signed certificate made with the JDK's keytool. */
	private static File certificateFile() throws Exception {
		File dir = Files.createTempDirectory("kcui").toFile();
		File store = new File(dir, "k.p12");
		File cert = new File(dir, "test.pem");
		// keytool is taken from the running Java's home directory.
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		// Two runs: the first generates an RSA key pair with subject CN=Test Cert, the second
		// exports its certificate as PEM text through -rfc.
		for (String[] args : new String[][] {
			{ "-genkeypair", "-alias", "t", "-keyalg", "RSA", "-dname", "CN=Test Cert",
				"-validity", "2" },
			{ "-exportcert", "-alias", "t", "-rfc", "-file", cert.getPath() } }) {
			List<String> cmd = new ArrayList<String>(Arrays.asList(keytool));
			cmd.addAll(Arrays.asList(args));
			cmd.addAll(Arrays.asList("-keystore", store.getPath(), "-storepass", "changeit",
				"-storetype", "PKCS12"));
			// Each keytool run must exit with status 0, and its output goes to the test's console.
			assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		}
		assertTrue(cert.length() > 0);
		return cert;
	}
}
