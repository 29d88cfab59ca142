/*
 * GUI tests that drive the main window's actions the way its buttons do and check the files that
 * result on disk. Each step is queued on the Swing event thread, because an action or click may
 * open a modal dialog and block. Polling helpers then wait for the expected dialog, glass-pane
 * panel, message box or file chooser, and fill or click it. The static `gui` and `frame` and the
 * shared preferences are set once in `startGui`; tests that need other preference values set them
 * and reset them afterwards.
 */
package landelia.wizard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import landelia.io.EWFile;
import landelia.io.WzdMeta.UserMeta;
import landelia.io.WzdTransformer.DeleteInputOption;
import landelia.ui.ComponentManager;
import landelia.ui.keychain.KeychainManager;
import landelia.ui.keychain.KeychainMgrDialog;
import landelia.ui.keychain.KeychainPassphrase;
import landelia.ui.keychain.KeychainPerson;
import landelia.ui.keychain.KeychainTreeModel;
import landelia.ui.keychain.KeychainTreeNode;
import landelia.ui.wizards.DecryptConfigWizard;
import landelia.ui.wizards.EncryptConfigWizard;
import landelia.ui.FilePanel;
import landelia.ui.filelist.FastList;
import landelia.ui.wizards.AdvOptionsPanel;
import landelia.ui.wizards.ArchivePanel;
import landelia.util.ActionManager;
import landelia.util.PreferenceManager;
import landelia.util.desktop.ClipboardUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The wizards as the main window's buttons start them:  Encrypt, Decrypt, Archive, Expand.
 * Needs a display (Xvfb).
 */
public class WizardsGuiTest {
    /**
     * The passphrase that every test entering one accepts; it is also used to protect the keychain
     * file that the keychain test saves.
     */
    static final String GOOD = "Correct-Horse-9";
    /**
     * Set once in `startGui` and then read by every helper and test.
     */
    static GuiMode gui;
    static JFrame frame;

    /** Outside the system temporary directory, whose files make the window ask for an output. */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target").getAbsoluteFile());

    /**
     * Like `Runnable`, but it may throw checked exceptions, so that `onEdt` can pass them back to
     * the test thread.
     */
    interface EdtTask { void run() throws Exception; }

    @BeforeClass
    public static void startGui() throws Exception {
        // Set before any GUI is started or looked up.
        InformInquire.CURRENT = InformInquire.Interactivity.WINDOWED;
        // Skipped when a GUI is already running in this JVM, so only one instance is started and
        // it is reused.
        if (GuiMode.get() == null) {
            GuiMode.startGUI(CommandLine.Results.emptyCommandLine(), new ArrayList<EWFile>(), 0);
        }
        gui = GuiMode.get();
        frame = GuiMode.getPrimaryFrame();
        final PreferenceManager prefs = PreferenceManager.getPreferences();
        // With these three values a run shows no save prompt, no metadata page and no delete
        // choice, unless a test switches one of them on.
        prefs.put("files_ask_save", false);
        prefs.put("show_metadata", false);
        prefs.put("delete_files", "NEVER");
    }

    /** Back to the defaults changed here, for the test classes sharing the preferences file. */
    @AfterClass
    public static void restorePrefs() {
        final PreferenceManager prefs = PreferenceManager.getPreferences();
        // Puts `delete_files` back to ASK rather than to the NEVER set above, and the clipboard
        // delay back to 30, since the advanced options test sets it to 1.
        prefs.put("delete_files", "ASK");
        prefs.put("clipboard_clear_delay", 30);
    }

    static void onEdt(final EdtTask t) throws Exception {
        // A one-element array, because the lambda cannot assign a captured local variable; only
        // `Exception` is caught here, so an `Error` still reaches `invokeAndWait`, which wraps it.
        final Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                t.run();
            }
            catch (Exception e) {
                err[0] = e;
            }
        });
        // Rethrown on the test thread, so the test fails with the original exception.
        if (err[0] != null) throw err[0];
    }

    /** Runs a main window action; it may block in modal dialogs, so it is only queued. */
    static void act(final String name) {
        // The action name is also passed as the event's command string.
        SwingUtilities.invokeLater(() -> ActionManager.getManager("GuiMode").getAction(name)
                .actionPerformed(new ActionEvent(frame, 0, name)));
    }

    static void click(final Container c, final String text) throws Exception {
        // Matches on exact button text; if nothing matches, `b` is null and the method reference
        // throws at once on the test thread.
        final AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()));
        // Queued rather than run through `onEdt`, because the click may open a modal dialog and
        // never return to an `invokeAndWait`.
        SwingUtilities.invokeLater(b::doClick);
        sync();
    }

    /** Returns once the queued events ran, or a modal dialog they opened is pumping events. */
    static void sync() throws Exception {
        // An empty task: the event queue runs it only after the events queued before it, or from
        // the nested loop of a modal dialog those events opened.
        onEdt(() -> { });
    }

    static <T extends Component> T find(final Component c, final Class<T> type) {
        return find(c, type, x -> true);
    }

    static <T extends Component> T find(final Component c, final Class<T> type, final Predicate<T> p) {
        // Depth-first, checking the component before its children, so the first match in component
        // order wins; `find(w, JCheckBox.class)`, for example, returns the first check box in the
        // window.
        if (type.isInstance(c) && p.test(type.cast(c))) return type.cast(c);
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                final T t = find(k, type, p);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The showing dialog whose title ends with {@code title}. */
    static Dialog dialog(final String title) throws Exception {
        // 600 polls of 50 ms, so it waits about 30 s before giving up.
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                // Matches on the end of the title, so a title with a prefix before the expected
                // word still matches.
                if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().endsWith(title)) {
                    return (Dialog) w;
                }
            }
            Thread.sleep(50);
        }
        // On timeout, lists every showing dialog with the text of its first text component, so an
        // unexpected error box can be seen in the failure message.
        final ArrayList<String> seen = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing()) {
                final javax.swing.text.JTextComponent t = find(w, javax.swing.text.JTextComponent.class);
                seen.add(((Dialog) w).getTitle() + (t != null ? ": " + t.getText() : ""));
            }
        }
        throw new AssertionError("no dialog " + title + " among " + seen);
    }

    /**
     * The Archive and Expand actions show their panels on the frame's glass pane rather than in a
     * dialog, so the same 30 s polling is done on the glass pane instead.
     */
    static <T extends Component> T glass(final Class<T> type) throws Exception {
        for (int i = 0; i < 600; i++) {
            final Component g = frame.getGlassPane();
            if (type.isInstance(g) && g.isShowing()) return type.cast(g);
            Thread.sleep(50);
        }
        throw new AssertionError("no glass pane " + type);
    }

    /**
     * `index` counts only showing `JTextField`s, depth-first, and password fields are included;
     * switching tabs therefore changes which field an index names.
     */
    static void type(final Container c, final int index, final String text) throws Exception {
        onEdt(() -> {
            final ArrayList<JTextField> fields = new ArrayList<>();
            collect(c, fields);
            // An index past the last showing field throws here, and `onEdt` rethrows that on the
            // test thread.
            fields.get(index).setText(text);
        });
    }

    private static void collect(final Component c, final ArrayList<JTextField> out) {
        if (c instanceof JTextField && c.isShowing()) out.add((JTextField) c);
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) collect(k, out);
        }
    }

    /** The message box shown over {@code owner}. */
    static Dialog message(final Window owner) throws Exception {
        // Looks only at windows owned by `owner`; a showing window that holds a `JOptionPane`
        // counts as the message box.
        for (int i = 0; i < 600; i++) {
            for (Window w : owner.getOwnedWindows()) {
                if (w.isShowing() && find(w, JOptionPane.class) != null) return (Dialog) w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message over " + owner);
    }

    static void close(final Window w) throws Exception {
        // Disposes the window directly instead of pressing one of its buttons; for a modal dialog
        // this ends its `show` call.
        onEdt(w::dispose);
    }

    /** Waits for the transform's report, checks its title and closes it. */
    static void report(final String title) throws Exception {
        // Closes the report, then waits up to 200 × 50 ms = 10 s for `operation_running` to stop
        // being TRUE, so the next listing or action does not overlap it; no failure is raised if
        // it stays TRUE.
        close(dialog(title));
        for (int i = 0; i < 200 && Boolean.TRUE.equals(gui.getRuntimeValue("operation_running")); i++) {
            Thread.sleep(50);
        }
    }

    Path newFile(final String name, final int size) throws Exception {
        // Seeding `Random` with the size makes the content repeatable for a given size, for
        // example 70000 bytes for notes.bin.
        final byte[] data = new byte[size];
        new java.util.Random(size).nextBytes(data);
        final Path p = tmp.getRoot().toPath().resolve(name);
        Files.write(p, data);
        return p;
    }

    /** Empties the list, then lists {@code files}. */
    static void list(final Path... files) throws Exception {
        // The `EWFile`s are built on the test thread, before the event thread is entered.
        final ArrayList<EWFile> ews = new ArrayList<>();
        for (Path f : files) ews.add(new EWFile(f.toFile()));
        onEdt(() -> {
            final JList<?> fl = find(frame, FastList.class);
            // Selects every row, so `doRemoveFile` empties the list before the new files are
            // added.
            fl.setSelectionInterval(0, fl.getModel().getSize() - 1);
            gui.doRemoveFile();
            gui.addFiles(ews);
        });
    }

    /** Encrypt with a passphrase and the delete choice, then Decrypt:  the file comes back. */
    @Test
    public void encryptThenDecryptRestoresTheFile() throws Exception {
        // ASK makes the encrypt wizard offer the delete check box; the test sets NEVER again only
        // after its last assertion.
        PreferenceManager.getPreferences().put("delete_files", "ASK");
        final Path plain = newFile("notes.bin", 70000);
        final byte[] before = Files.readAllBytes(plain);
        list(plain);

        act("Encrypt");
        Dialog w = dialog("Encrypt");
        // Fields 0 and 1 take the passphrase and its repeat.
        type(w, 0, GOOD);
        type(w, 1, GOOD);
        // The wizard's first check box is ticked; the assertion below shows it deletes the input.
        onEdt(() -> find(w, JCheckBox.class).setSelected(true));
        click(w, "Finish");
        report("Success");
        // The output is written beside the input, with .wzd added to its name.
        final Path enc = tmp.getRoot().toPath().resolve("notes.bin.wzd");
        assertTrue(Files.exists(enc));
        assertFalse("ASK + ticked deletes the input", Files.exists(plain));

        // a wrong passphrase:  the error report, nothing written
        list(enc);
        act("Decrypt");
        Dialog d = dialog("Decrypt");
        // A wrong passphrase must end in an Error report and must not recreate notes.bin.
        type(d, 0, "Wrong-Horse-9");
        click(d, "OK");
        report("Error");
        assertFalse(Files.exists(plain));

        // cancel does nothing
        act("Decrypt");
        d = dialog("Decrypt");
        click(d, "Cancel");
        // Cancel produces no report to wait for, so a fixed pause comes before the check.
        Thread.sleep(300);
        assertFalse(Files.exists(plain));

        act("Decrypt");
        d = dialog("Decrypt");
        type(d, 0, GOOD);
        click(d, "OK");
        report("Success");
        // The decrypted file must match the bytes read before encryption.
        assertArrayEquals(before, Files.readAllBytes(plain));
        PreferenceManager.getPreferences().put("delete_files", "NEVER");
    }

    /** Archive (ArchivePanel, then the wizard with its metadata page) and Expand into a folder. */
    @Test
    public void archiveThenExpand() throws Exception {
        // Makes the encrypt wizard show its metadata page after Next.
        PreferenceManager.getPreferences().put("show_metadata", true);
        final Path a = newFile("a.bin", 1000), b = newFile("b.bin", 5000);
        list(a, b);

        act("Archive");
        final ArchivePanel ap = glass(ArchivePanel.class);
        // The panel's first field takes the output path without an extension; the check below
        // expects both.wza.
        type(ap, 0, tmp.getRoot() + "/both");
        onEdt(() -> find(ap, JCheckBox.class).setSelected(true));
        click(ap, "OK");
        Dialog w = dialog("Encrypt");
        type(w, 0, GOOD);
        type(w, 1, GOOD);
        // Next moves to the metadata page, and the short sleep gives it time to show before its
        // fields are counted.
        click(w, "Next >");
        Thread.sleep(200);
        // Indexes the page's showing fields by the `UserMeta.NAME` ordinal, which assumes the
        // fields appear in enum order.
        type(w, UserMeta.NAME.ordinal(), "Ann Author");
        click(w, "Finish");
        report("Success");
        final Path wza = tmp.getRoot().toPath().resolve("both.wza");
        assertTrue(Files.exists(wza));
        // The name typed on the metadata page must come back as the first metadata entry stored in
        // the archive.
        assertEquals("Ann Author", new EWFile(wza.toFile()).metadata().snapshot().iterator().next().getValue());

        final byte[] da = Files.readAllBytes(a), db = Files.readAllBytes(b);
        // The originals are deleted, so only Expand can bring them back.
        Files.delete(a);
        Files.delete(b);
        final Path out = tmp.newFolder("out").toPath();
        list(wza);
        act("Expand");
        final FilePanel fp = glass(FilePanel.class);
        // The Expand panel's first field takes the destination folder.
        type(fp, 0, out.toString());
        click(fp, "OK");
        final Dialog d = dialog("Decrypt");
        type(d, 0, GOOD);
        click(d, "OK");
        report("Success");
        assertArrayEquals(da, Files.readAllBytes(out.resolve("a.bin")));
        assertArrayEquals(db, Files.readAllBytes(out.resolve("b.bin")));
        PreferenceManager.getPreferences().put("show_metadata", false);
    }

    /** Generate Public/Private Cert, Encrypt to the certificate file, Decrypt with the keystore and PIN. */
    @Test
    public void generatedKeyPairEncryptsAndDecrypts() throws Exception {
        // The keystore (.p12) and certificate (.cer) paths that the form is given.
        final Path ks = tmp.getRoot().toPath().resolve("me.p12"), cer = tmp.getRoot().toPath().resolve("me.cer");
        act("Generate Public/Private Cert");
        final Dialog g = dialog("Generate Public/Private Cert");
        // Values by showing-field index; null leaves that field as it is, and the two 1234 entries
        // are the PIN and its repeat, used again on Decrypt.
        final String[] form = { "Me Tester", "", null, "1234", "1234", ks.toString(), cer.toString() };
        for (int i = 0; i < form.length; i++) {
            if (form[i] != null) type(g, i, form[i]);
        }
        click(g, "OK");
        close(dialog("Certificate generated"));
        assertTrue(Files.exists(ks) && Files.exists(cer));

        final Path plain = newFile("secret.bin", 3000);
        final byte[] before = Files.readAllBytes(plain);
        list(plain);
        act("Encrypt");
        final Dialog w = dialog("Encrypt");
        // This button opens a file chooser, which `chooseFile` answers with the certificate.
        click(w, "Add certificate file...");
        chooseFile(cer);
        click(w, "Finish");
        report("Success");
        Files.delete(plain);

        list(tmp.getRoot().toPath().resolve("secret.bin.wzd"));
        act("Decrypt");
        final Dialog d = dialog("Decrypt");
        // Switches to the key file tab, so that indexes 0 and 1 below name that tab's keystore
        // path and PIN fields.
        onEdt(() -> { final JTabbedPane t = find(d, JTabbedPane.class); t.setSelectedIndex(t.indexOfTab("Key file")); });
        type(d, 0, ks.toString());
        // A wrong PIN brings a message over the Decrypt dialog, which stays open for another
        // attempt.
        type(d, 1, "9999");
        click(d, "OK");
        close(message(d));  // the wrong PIN's message
        type(d, 1, "1234");
        click(d, "OK");
        report("Success");
        assertArrayEquals(before, Files.readAllBytes(plain));
    }

    /**
     * Takes the first showing window that contains a `JFileChooser`, sets the path and approves it
     * on the event thread, waiting up to 30 s.
     */
    static void chooseFile(final Path p) throws Exception {
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                final JFileChooser fc = w.isShowing() ? find(w, JFileChooser.class) : null;
                if (fc != null) {
                    onEdt(() -> {
                        fc.setSelectedFile(p.toFile());
                        fc.approveSelection();
                    });
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no file chooser");
    }

    /** Advanced...:  the choices are stored on OK and act (clipboard overwritten after the delay). */
    @Test
    public void advancedOptionsAreStoredAndUsed() throws Exception {
        final PreferenceManager prefs = PreferenceManager.getPreferences();
        act("Advanced...");
        final Dialog a = dialog("Advanced Options");
        onEdt(() -> {
            // The first combo box, spinner and check box; the asserts below read them back as
            // `aes` 256, a clear delay of 1 and `restore_archive_attributes`.
            find(a, JComboBox.class).setSelectedItem("256");
            find(a, JSpinner.class).setValue(1);
            find(a, JCheckBox.class).setSelected(true);
        });
        click(a, "OK");
        // Waits up to 10 s for the check box's preference to become true before the values are
        // read.
        until(() -> prefs.getAsBoolean("restore_archive_attributes"));
        assertEquals(256, prefs.getAsInteger("aes"));
        assertEquals(1, AdvOptionsPanel.getClipboardClearDelay());
        assertTrue(prefs.getAsBoolean("restore_archive_attributes"));

        // two copies in a row (as the Copy buttons do): the first owner losing the clipboard
        // keeps the second erase
        onEdt(() -> {
            // Both copies run in one event-thread task; the later erase must still replace
            // "secret".
            ClipboardUtil.copySensitive(null, "first");
            ClipboardUtil.copySensitive(null, "secret");
        });
        // 1600 ms leaves a 600 ms margin over the 1 s delay set above.
        Thread.sleep(1600);
        assertEquals("[EW data cleared after 1s]",
                ClipboardUtil.getClipboard().getData(DataFlavor.stringFlavor));
        // Resets the two preferences this test changed; the clear delay is reset in
        // `restorePrefs`.
        prefs.put("aes", 128);
        prefs.put("restore_archive_attributes", false);
    }

    /** Shows a wizard the way GuiMode does; the result arrives when it closes. */
    static AtomicReference<Boolean> show(final Callable<Boolean> wizard) {
        // Stays null until the wizard's modal call returns on the event thread.
        final AtomicReference<Boolean> res = new AtomicReference<>();
        SwingUtilities.invokeLater(() -> {
            try {
                res.set(wizard.call());
            }
            catch (Exception e) {
                // Thrown on the event thread, so `res` stays null and `await` fails after its 10 s
                // wait.
                throw new RuntimeException(e);
            }
        });
        return res;
    }

    static Boolean await(final AtomicReference<Boolean> res) throws Exception {
        until(() -> res.get() != null);
        return res.get();
    }

    static void until(final BooleanSupplier done) throws Exception {
        // Polls up to 200 × 50 ms = 10 s, then asserts once more, so a condition that turns true
        // late still passes.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    /** Nothing, mismatched entries and weak passphrases (each minimum of BuildConfig.Mins) are refused. */
    @Test
    public void wizardsRefuseMissingMismatchedAndWeakKeys() throws Exception {
        // Built directly instead of through the main window action, so that its return value can
        // be checked.
        final EncryptConfigWizard w = new EncryptConfigWizard(frame, DeleteInputOption.NEVER);
        final AtomicReference<Boolean> res = show(() -> w.getDataEncryptSettings(false));
        dialog("Encrypt");
        // Finish with nothing entered must bring a message, which is closed.
        click(w, "Finish");
        close(message(w));
        type(w, 0, GOOD);
        // The repeat differs by one trailing character.
        type(w, 1, GOOD + "x");
        click(w, "Finish");
        close(message(w));
        // Each of these must bring the 12-character message, and answering No leaves the
        // passphrase out.
        for (String weak : new String[] { "Cor-Hor-9", "correct-horse-9", "CORRECT-HORSE-9", "Correct-Horse-x",
                "CorrectHorse99" }) {
            type(w, 0, weak);
            type(w, 1, weak);
            click(w, "Add passphrase");
            final Dialog m = message(w);
            assertTrue(find(m, JOptionPane.class).getMessage().toString().contains("the minimum is 12 characters"));
            click(m, "No");
        }
        // The last candidate is still in both fields; answering Yes adds it, which is why exactly
        // one passphrase is then expected.
        click(w, "Add passphrase");
        click(message(w), "Yes");  // a weak one only when the user insists
        until(() -> w.getPasswords().size() == 1);
        click(w, "Cancel");
        // Cancel makes the wizard return false even though a passphrase was added.
        assertFalse(await(res));

        final DecryptConfigWizard d = new DecryptConfigWizard(frame, null);
        final AtomicReference<Boolean> dres = show(() -> d.getDataDecryptSettings(true));
        dialog("Decrypt");
        // OK with nothing entered brings a message; the following Cancel must leave no password
        // set.
        click(d, "OK");
        close(message(d));
        click(d, "Cancel");
        assertFalse(await(dres));
        assertNull(d.getPassword());
    }

    /** An open keychain's passphrase is offered by both wizards; its first Save asks keys from the wizard. */
    @Test
    public void keychainPassphraseServesBothWizards() throws Exception {
        // Creating the keychain registers its dialog in `ComponentManager` under "Keychain-"
        // followed by the name.
        onEdt(() -> KeychainManager.getKeychainManager().createKeychain(frame, "WzKeys"));
        final KeychainMgrDialog kd = (KeychainMgrDialog) ComponentManager.getManager().get("Keychain-WzKeys");
        onEdt(() -> {
            // Takes the first keychain, which is assumed to be the one just created.
            final KeychainTreeModel m = KeychainManager.getKeychainManager().getKeychains().get(0);
            final KeychainTreeNode ann = new KeychainTreeNode(new KeychainPerson("Ann", "", "", ""));
            // Adds a person node under the root, with a passphrase node beneath it.
            m.insertNodeInto(ann, (KeychainTreeNode) m.getRoot(), 0);
            m.insertNodeInto(new KeychainTreeNode(new KeychainPassphrase("Kc-Pass-99x")), ann, 0);
        });
        try {
            final EncryptConfigWizard w = new EncryptConfigWizard(frame, null);
            final AtomicReference<Boolean> res = show(() -> w.getDataEncryptSettings(false));
            dialog("Encrypt");
            // The assertion below shows that this Add takes the keychain's passphrase as the first
            // entry.
            click(w, "Add");
            click(w, "Finish");
            assertTrue(await(res));
            assertEquals("Kc-Pass-99x", new String(w.getPasswords().get(0)));

            final DecryptConfigWizard d = new DecryptConfigWizard(frame, null);
            final AtomicReference<Boolean> dres = show(() -> d.getDataDecryptSettings(true));
            dialog("Decrypt");
            // On the keychain tab, OK with nothing typed must give back the same passphrase.
            onEdt(() -> { final JTabbedPane t = find(d, JTabbedPane.class); t.setSelectedIndex(t.indexOfTab("Keychain")); });
            click(d, "OK");
            assertTrue(await(dres));
            assertEquals("Kc-Pass-99x", new String(d.getPassword()));

            // its first Save asks for the keys through the encrypt wizard
            final Path wzk = tmp.getRoot().toPath().resolve("WzKeys.wzk");
            // Queued, because Save first opens a file chooser and then the encrypt wizard for the
            // keychain file's keys.
            SwingUtilities.invokeLater(() -> kd.actionPerformed(new ActionEvent(kd, 0, "save")));
            chooseFile(wzk);
            final Dialog s = dialog("Encrypt");
            type(s, 0, GOOD);
            type(s, 1, GOOD);
            click(s, "Finish");
            click(message(frame), "No");  // not as default keys
            close(message(frame));  // saved
            // The saved header must record exactly one passphrase key.
            assertEquals(1, new EWFile(wzk.toFile()).peekdata().kcount_pass);
        }
        finally {
            // Runs even when the test fails, so the keychain window does not stay open for later
            // tests; the dirty flag is cleared before the closing event is sent.
            onEdt(() -> {
                kd.setDirtyFlag(false);
                kd.dispatchEvent(new WindowEvent(kd, WindowEvent.WINDOW_CLOSING));
            });
        }
    }
}
