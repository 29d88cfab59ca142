/*
 * Drives the one main window in this JVM through the program's own registered actions, menu items
 * and dialogs, and checks the file list, the files on disk and the saved preferences. startGui
 * points user.home at a fresh folder under target, starts the log recorder, switches to windowed
 * interaction, creates sample files plus one encrypted file, then opens or reuses the main window
 * with a chosen set of files listed. Tests t1 to t8 run in name order, and each one starts from
 * the list and files the one before left behind, so renaming or reordering them changes what each
 * one sees. All Swing access goes through get, run and later so that it happens on the event
 * dispatch thread, and await polls for windows and states that show up asynchronously, failing
 * after 30 seconds.
 */
package landelia.wizard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import landelia.Constants;
import landelia.Log;
import landelia.io.EWFile;
import landelia.io.WzdMeta;
import landelia.io.WzdTransformer;
import landelia.io.WzdTransformer.Mode;
import landelia.ui.FileInfoDialog;
import landelia.ui.FilePanel;
import landelia.ui.ProgressPanel;
import landelia.ui.filelist.FastList;
import landelia.ui.filelist.FileListModel;
import landelia.ui.genpassword.GenPasswordDialog;
import landelia.util.ActionManager;
import landelia.util.FileUtils;
import landelia.util.PassGenSettings;
import landelia.util.PreferenceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main window's jobs, driven through GuiMode's own actions, menus and dialogs (under Xvfb).
 * There is one main window per JVM, so the jobs run in name order on it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuiModeTest {
    /**
     * Temporary folder that serves as user.home for the whole class, so preference and config
     * files are written there.
     */
    private static Path home;
    /**
     * The JVM's user.home from before, put back by clearList.
     */
    private static String userHome;
    /**
     * Holds the sample files; the stored names in the list are relative to it.
     */
    private static Path dir;
    /**
     * Main window, list and model are shared by every test and found once in startGui.
     */
    private static JFrame frame;
    private static FastList<EWFile> list;
    private static FileListModel model;

    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void startGui() throws Exception {
        // outside the temporary folders, whose files get other output locations
        home = Files.createTempDirectory(Files.createDirectories(Path.of("target")).toAbsolutePath(), "gui");
        // Saved and replaced before the window starts, so the program's settings are read from and
        // written to the temporary home.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        Log.setupLogback(false, null, new String[1]);
        // Started before anything is logged; t7 expects a message logged later to appear in the
        // Log dialog.
        Log.startLogRecorder();
        // Windowed interaction makes confirmations and reports show as dialogs that the tests find
        // and press.
        InformInquire.CURRENT = InformInquire.Interactivity.WINDOWED;

        dir = Files.createDirectories(home.resolve("files"));
        // Each file holds its own name; gone.txt is deleted in t2, d.txt and sub/c.txt are added
        // in t2, and e.txt is encrypted just below.
        for (String name : new String[] { "a.txt", "b.txt", "gone.txt", "d.txt", "sub/c.txt", "e.txt" }) {
            Files.createDirectories(dir.resolve(name).getParent());
            Files.write(dir.resolve(name), ("contents of " + name + "\n").getBytes());
        }
        // The comment value note-42 is what t2 later looks for in the file info dialog.
        final WzdMeta meta = new WzdMeta();
        meta.put(WzdMeta.UserMeta.COMMENT, "note-42");
        final WzdTransformer tx = encryptor(meta, dir.resolve("e.txt"));
        // Same three steps, in the same order, as the direct encryption in t5.
        tx.prepareDestinations(Mode.ENCRYPT);
        tx.doSafetyChecks();
        tx.doTransform(Mode.ENCRYPT);
        // Only e.txt.wzd stays on disk, so the list can hold just the encrypted form.
        Files.delete(dir.resolve("e.txt"));

        // other test classes may have opened the main window already
        if (GuiMode.get() == null) {
            // Empty command line and no files; the list is filled separately below.
            GuiMode.startGUI(CommandLine.Results.emptyCommandLine(), List.of(), 0);
        }
        frame = GuiMode.getPrimaryFrame();
        run(() -> {
            // The first FastList in the frame; any list content from an earlier class is cleared
            // first.
            list = find(frame, FastList.class, l -> true);
            model = (FileListModel) list.getModel();
            model.clear();
            // as startGUI lists the command line's files
            GuiMode.get().addFiles(FileUtils.expandFilenames(dir.toString(), dir + "/a.txt", dir + "/b.txt",
                dir + "/gone.txt", dir + "/e.txt.wzd"));
        });
    }

    @AfterClass
    public static void clearList() throws Exception {
        // Leaves an empty list for any later class that reuses the window, then gives the JVM its
        // old user.home back.
        run(model::clear);
        System.setProperty("user.home", userHome);
    }

    /**
     * Builds an encrypting transformer with the fixed passphrase Passphrase-1a, a 128-bit key and
     * no overwriting of existing outputs; the caller must prepare, check and transform it itself
     * or hand it to GuiMode.
     */
    private static WzdTransformer encryptor(final WzdMeta meta, final Path... files) {
        final EWFile[] in = new EWFile[files.length];
        for (int i = 0; i < files.length; i++) {
            in[i] = new EWFile(files[i].toFile());
        }
        final WzdTransformer.Params p = new WzdTransformer.Params();
        p.keySize = 128;
        p.overwriteOutput = Constants.UserChoice.NO;
        // An empty key array, so the passphrase is the only recipient.
        return WzdTransformer.getEncrypting(in, null, meta, new char[][] { "Passphrase-1a".toCharArray() },
            new PublicKey[0], p);
    }

    @Test
    public void t1MainWindowListsFiles() throws Exception {
        final JMenuBar bar = frame.getJMenuBar();
        final List<String> menus = new ArrayList<>();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            menus.add(bar.getMenu(i).getText());
        }
        // Menu titles in menu bar order.
        assertEquals(List.of("File", "Options", "Tools", "Help"), menus);
        assertTrue(frame.isShowing());
        // Sorted by name, so e.txt.wzd falls between b.txt and gone.txt.
        assertEquals(List.of("a.txt", "b.txt", "e.txt.wzd", "gone.txt"), names()); // name order
    }

    @Test
    public void t2FileMenu() throws Exception {
        // Add file/directory through the chooser
        final AtomicBoolean added = later(() -> act("Add file/directory"));
        final JFileChooser fc = await(() -> showing(JFileChooser.class));
        run(() -> {
            fc.setSelectedFiles(new File[] { dir.resolve("d.txt").toFile() });
            fc.approveSelection();
        });
        // Files are added in the background, so this waits until the action has returned, d.txt is
        // listed and the progress panel has left the glass pane.
        await(() -> added.get() && names().contains("d.txt") && !glassShowing(ProgressPanel.class) ? true : null);

        // a directory dropped onto the list
        final Transferable drop = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(final DataFlavor f) {
                return DataFlavor.javaFileListFlavor.equals(f);
            }

            public Object getTransferData(final DataFlavor f) {
                return List.of(dir.resolve("sub").toFile());
            }
        };
        // Calls the list's transfer handler directly instead of a real drag; true means the drop
        // was taken, and the contents arrive later, hence the await below.
        assertTrue(get(() -> list.getTransferHandler().importData(new TransferHandler.TransferSupport(list, drop))));
        await(() -> names().contains("sub/c.txt") ? true : null);

        select("d.txt");
        // Remove acts on the selection that select has just set.
        act("Remove file");
        assertFalse(names().contains("d.txt"));

        Files.delete(dir.resolve("gone.txt"));
        // gone.txt was deleted on disk, so refreshing drops it from the list.
        act("Refresh list");
        assertFalse(names().contains("gone.txt"));

        act("Select encrypted");
        // Of the files now listed, only e.txt.wzd is encrypted.
        assertEquals(List.of("e.txt.wzd"), selected());
        act("Select unencrypted");
        assertEquals(List.of("a.txt", "b.txt", "sub/c.txt"), selected());
        act("Clear selection");
        assertEquals(List.of(), selected());

        // Get file info shows the metadata of the encrypted file
        select("e.txt.wzd");
        act("Get file info");
        final FileInfoDialog info = await(() -> window(FileInfoDialog.class, w -> true));
        assertNotNull(await(() -> find(info, JTextComponent.class, c -> text(c).contains("note-42"))));
        run(info::dispose);
        // a hash type that is no algorithm name is skipped, the others are shown
        final FileInfoDialog hashes = get(() -> new FileInfoDialog(frame, Color.RED, List.of("NOPE", "SHA1"),
            new EWFile(dir.resolve("a.txt").toFile())));
        assertTrue(hashes.getTitle().startsWith("a.txt"));
        assertNotNull(get(() -> find(hashes, JLabel.class, l -> l.getText().contains("SHA-1"))));
        run(hashes::dispose);
    }

    @Test
    public void t3MimeWrapAndUnwrap() throws Exception {
        select("a.txt");
        // MIME wrap shows a file panel on the glass pane whose text field proposes the output
        // path.
        AtomicBoolean done = later(() -> act("MIME wrap"));
        final FilePanel panel = filePanel();
        assertEquals(dir.resolve("a.txt.b64").toString(), get(() -> find(panel, JTextField.class, t -> true).getText()));
        press(panel, "OK");
        // The Success report is closed, then the wait is for the action to return.
        close("Success", done);
        final List<String> wrapped = Files.readAllLines(dir.resolve("a.txt.b64"));
        assertEquals("MIME-Version: 1.0", wrapped.get(0));
        assertTrue(wrapped.contains("Content-Transfer-Encoding: base64"));
        // The list now shows the wrapped file instead of a.txt, while a.txt stays on disk and is
        // read again below.
        assertTrue(names().contains("a.txt.b64") && !names().contains("a.txt"));

        select("a.txt.b64");
        done = later(() -> act("MIME unwrap"));
        final FilePanel back = filePanel();
        // the proposal, a.txt, exists:  overwriting it is asked about, "No" keeps the panel up
        later(() -> press(back, "OK"));
        press(dialog("Confirm overwrite"), "No");
        run(() -> find(back, JTextField.class, t -> true).setText("a-back.txt")); // relative to a.txt's folder
        press(back, "OK");
        close("Success", done);
        // Unwrapping gives back exactly the bytes of the original.
        assertArrayEquals(Files.readAllBytes(dir.resolve("a.txt")), Files.readAllBytes(dir.resolve("a-back.txt")));
        assertTrue(names().contains("a-back.txt"));
    }

    @Test
    public void t4Options() throws Exception {
        final PreferenceManager prefs = PreferenceManager.getPreferences();
        // The entry for sub/c.txt, looked up by its full path.
        final EWFile nested = model.findMatchingFile(dir.resolve("sub/c.txt").toString());

        // Show name only: the names and the order follow the name style
        final String style = prefs.get("renderer_name_style");
        // One click flips the style, whichever one it was.
        click("Options", "Show name only");
        // Expected value derived from the style found: NAME becomes RELATIVE_PATH and anything
        // else becomes NAME.
        assertEquals("NAME".equals(style) ? "RELATIVE_PATH" : "NAME", stored("renderer_name_style"));
        // Two passes check both styles: the first sees the flipped style and clicks back to the
        // one found, the second sees that style and clicks it away again, and the click after the
        // loop returns to the style found.
        for (int i = 0; i < 2; i++) {
            final boolean nameOnly = "NAME".equals(prefs.get("renderer_name_style"));
            assertEquals(nameOnly, menuItem("Options", "Show name only").isSelected());
            assertEquals(nameOnly ? "c.txt" : "sub/c.txt",
                get(() -> text(list.getCellRenderer().getListCellRendererComponent(list, nested, 0, false, false))));
            // With names only, c.txt sorts before e.txt.wzd; with relative paths, sub/c.txt sorts
            // after it.
            assertEquals(nameOnly, names().indexOf("sub/c.txt") < names().indexOf("e.txt.wzd"));
            click("Options", "Show name only");
        }
        click("Options", "Show name only"); // back to the style found

        // the delete rule: three exclusive choices
        final String[][] rules = { { "Delete files", "ALWAYS" }, { "Keep files", "NEVER" },
            { "Ask about deleting files", "ASK" } };
        // Each choice is saved and is the only one checked; other == rule compares the very arrays
        // of rules, so exactly one pass matches.
        for (String[] rule : rules) {
            click("Options", rule[0]);
            assertEquals(rule[1], stored("delete_files"));
            for (String[] other : rules) {
                assertEquals(other == rule, menuItem("Options", other[0]).isSelected());
            }
        }

        // the toggles, each kept in the preferences file
        final String[][] toggles = { { "Show encrypted first", "file_list_sort_by_extension" },
            { "Use secure delete", "delete_files_securely" }, { "Show metadata dialog", "show_metadata" },
            { "Ask for output location", "files_ask_save" }, { "Show keychain passphrases", "show_passphrases" } };
        // Each toggle is flipped, checked in the file and the menu, then flipped back to where it
        // started.
        for (String[] toggle : toggles) {
            final boolean before = prefs.getAsBoolean(toggle[1]);
            click("Options", toggle[0]);
            assertEquals(Boolean.toString(!before), stored(toggle[1]));
            assertEquals(!before, menuItem("Options", toggle[0]).isSelected());
            if (toggle[1].equals("file_list_sort_by_extension")) {
                // With encrypted files first, the list starts with e.txt.wzd, the only encrypted
                // file.
                assertEquals(!before, model.get(0).isEncrypted());
            }
            // Only when the option has just been switched on.
            if (toggle[1].equals("files_ask_save") && !before) {
                // Encrypt now asks for the output location first
                select("b.txt");
                final AtomicBoolean done = later(() -> act("Encrypt"));
                // Cancel on the file panel ends Encrypt without output.
                press(filePanel(), "Cancel");
                await(() -> done.get() ? true : null);
            }
            click("Options", toggle[0]);
            assertEquals(Boolean.toString(before), stored(toggle[1]));
        }
    }

    @Test
    public void t5ProgressCancelAndWarnings() throws Exception {
        final Path[] big = new Path[3];
        // Three files of 16 times 1 MiB, so the run lasts long enough for a progress event to
        // arrive before it ends.
        final byte[] mb = new byte[1 << 20];
        for (int i = 0; i < big.length; i++) {
            big[i] = dir.resolve("big" + i + ".bin");
            try (OutputStream out = Files.newOutputStream(big[i])) {
                for (int n = 0; n < 16; n++) {
                    out.write(mb);
                }
            }
        }
        // Cancel is pressed on the progress panel as soon as progress is reported.
        final AtomicBoolean pressed = new AtomicBoolean(false);
        // The listener posts to the event dispatch thread and presses Cancel at most once per run,
        // and only while the progress panel is showing; it stays registered for the rest of the
        // test.
        GuiMode.get().addRuntimeListener("progress.percent_complete", e -> SwingUtilities.invokeLater(() -> {
            if (!pressed.get() && glassShowing(ProgressPanel.class)) {
                find((Container) frame.getGlassPane(), AbstractButton.class, b -> "Cancel".equals(b.getText())).doClick();
                pressed.set(true);
            }
        }));
        // No metadata for these files.
        final WzdTransformer tx = encryptor(null, big);
        // Queued with later because the transform may show modal dialogs while it runs.
        AtomicBoolean done = later(() -> {
            GuiMode.get().configureTransformer(tx, Mode.ENCRYPT);
            GuiMode.get().transform(tx, Mode.ENCRYPT);
        });
        close("Cancelled", done);
        // Waits for the worker to stop before the disk is checked.
        tx.blockUntilFinished();
        assertTrue(pressed.get());
        for (Path p : big) {
            // Cancelling leaves no encrypted output for any of the three files.
            assertFalse(Files.exists(Path.of(p + ".wzd")));
        }

        // nor does a cancelled decrypt leave a partial plaintext
        final WzdTransformer enc = encryptor(null, big[0]);
        enc.prepareDestinations(Mode.ENCRYPT);
        enc.doSafetyChecks();
        enc.doTransform(Mode.ENCRYPT);
        // With the plaintext gone, a big0.bin that shows up later can only come from the
        // decryption.
        Files.delete(big[0]);
        // Reset so the listener presses Cancel again for the decryption.
        pressed.set(false);
        final WzdTransformer dec = WzdTransformer.getDecryptExpanding(new EWFile[] { new EWFile(new File(big[0] + ".wzd")) },
            null, new char[][] { "Passphrase-1a".toCharArray() }, null, new WzdTransformer.Params());
        done = later(() -> {
            GuiMode.get().configureTransformer(dec, Mode.DECRYPT);
            GuiMode.get().transform(dec, Mode.DECRYPT);
        });
        close("Cancelled", done);
        dec.blockUntilFinished();
        assertTrue(pressed.get());
        // The cancelled decryption leaves no partial plaintext behind.
        assertFalse(Files.exists(big[0]));

        // an uncancelled run replaces the listed file with its encrypted form
        final WzdTransformer small = encryptor(null, dir.resolve("b.txt"));
        done = later(() -> {
            GuiMode.get().configureTransformer(small, Mode.ENCRYPT);
            GuiMode.get().transform(small, Mode.ENCRYPT);
        });
        close("Success", done);
        // b.txt is small, so no Cancel comes before the end; the list then shows the encrypted
        // file in place of the plain one.
        assertTrue(names().contains("b.txt.wzd") && !names().contains("b.txt"));

        // warnings from a transform show beside the buttons
        new GuiTransformCallbackHandler(frame, null).permWarning("Disk nearly full");
        assertNotNull(get(() -> find(frame, JLabel.class,
            l -> l.isShowing() && String.valueOf(l.getToolTipText()).contains("Disk nearly full"))));
    }

    @Test
    public void t6Tools() throws Exception {
        // Open Application Data Location: asks, then creates the folder
        final String realHome = System.getProperty("user.home");
        // A new empty user.home, so the data folder does not exist yet and the action asks whether
        // to create it; the finally block puts the old home back.
        final Path newHome = Files.createTempDirectory(home, "h");
        System.setProperty("user.home", newHome.toString());
        try {
            final AtomicBoolean done = later(() -> act("Open Application Data Location"));
            press(dialog("Create?"), "Yes, create and open folder");
            // a file manager may be missing here; its error report is closed
            while (!done.get()) {
                run(() -> {
                    final Dialog err = window(Dialog.class, d -> "File manager error".equals(d.getTitle()));
                    if (err != null) {
                        press(err, "OK");
                    }
                });
                Thread.sleep(20);
            }
            // The folder is created even when no file manager could open it.
            assertTrue(Files.isDirectory(newHome.resolve(".EncryptionWizard")));
        }
        finally {
            System.setProperty("user.home", realHome);
        }

        // Generate Passphrase, with the generator's settings
        act("Generate Passphrase");
        final GenPasswordDialog gen = await(() -> window(GenPasswordDialog.class, w -> true));
        // The read-only text field holds the generated passphrase.
        final JTextField pass = get(() -> find(gen, JTextField.class, t -> !t.isEditable()));
        // The first passphrase has the total length from the saved settings.
        assertEquals(PassGenSettings.getSettings().getTotal(), pass.getText().length());
        // The first spinner in the dialog sets the total length.
        run(() -> find(gen, JSpinner.class, s -> true).setValue(20));
        press(gen, "Generate");
        assertEquals(20, pass.getText().length());
        press(gen, "Save as defaults");
        // Saving as defaults makes 20 the stored total.
        assertEquals(20, PassGenSettings.getSettings().getTotal());
        press(gen, "Close");
        Files.delete(FileUtils.getConfigFile("passgen.conf")); // back to the built-in settings
        PassGenSettings.setDefaults(null);

        // the Platform Support menu: the wrapper script
        final JMenu platform = (JMenu) menuItem("Tools", "Platform Support:  Linux");
        // Queued with later, since the item opens modal dialogs one after another.
        final AtomicBoolean done = later(() -> item(platform, "Generate Wrapper Script").doClick());
        press(dialog("Generate Wrapper Script"), "OK");
        final JFileChooser fc = await(() -> showing(JFileChooser.class));
        run(() -> {
            fc.setCurrentDirectory(dir.toFile()); // proposes "ew" there
            fc.approveSelection();
        });
        close("Success", done);
        final Path script = dir.resolve("ew");
        final String text = Files.readString(script);
        // The script is a shell script that starts the JAR by name and passes on all its
        // arguments.
        assertTrue(text.startsWith("#!/bin/sh") && text.contains(" -jar \"" + Constants.JAR_FILE_NAME + "\" \"$@\""));
        assertTrue(Files.isExecutable(script));
    }

    @Test
    public void t7HelpMenu() throws Exception {
        act("Help");
        final Dialog help = dialog("Encryption Wizard Help");
        // The help text may load after the dialog shows, so its content is polled for.
        await(() -> text(find(help, JEditorPane.class, p -> true)).contains("The main window") ? true : null);

        // A marker logged now, for the Log dialog to show.
        Log.getFor(GuiModeTest.class).warn("log-marker-77");
        act("Log");
        final Dialog log = dialog("Encryption Wizard Log");
        @SuppressWarnings("unchecked")
        final JList<Object> lines = find(log, JList.class, l -> true);
        // Each row is rendered the way the list shows it, and the marker has to be in one of them.
        assertTrue(get(() -> {
            for (int i = 0; i < lines.getModel().getSize(); i++) {
                if (text(lines.getCellRenderer().getListCellRendererComponent(lines,
                    lines.getModel().getElementAt(i), i, false, false)).contains("log-marker-77")) {
                    return true;
                }
            }
            return false;
        }));

        act("System Info");
        final Dialog info = dialog("System Info");
        final String report = find(info, JTextArea.class, t -> true).getText();
        assertTrue(report.contains("Version:") && report.contains("== System Properties =="));
        press(info, "Close");

        // About is modal, so it is opened with later and closed through close.
        final AtomicBoolean done = later(() -> act("About"));
        final Dialog about = dialog("About Encryption Wizard");
        assertNotNull(find(about, JLabel.class, l -> text(l).contains("Version " + Constants.VERSION)));
        close("About Encryption Wizard", done);
        // Help and Log are not modal and would stay open otherwise.
        run(() -> {
            help.setVisible(false);
            log.setVisible(false);
        });
    }

    @Test
    public void t8SmartOperationDecidesByNames() throws Exception {
        // A copy of an encrypted file under an archive name; the smart operation goes by the name
        // alone.
        Files.copy(dir.resolve("e.txt.wzd"), dir.resolve("x.wza"));
        // an archive is expanded (asking for the folder first), a .wzd decrypted, the rest encrypted
        for (String[] c : new String[][] { { "x.wza", null }, { "e.txt.wzd", "Encryption Wizard - Decrypt" },
            { "a-back.txt", "Encryption Wizard - Encrypt" } }) {
            run(() -> {
                // Only the one file is listed, so the smart operation sees nothing else.
                model.clear();
                GuiMode.get().addFiles(List.of(new EWFile(dir.resolve(c[0]), dir)));
            });
            final AtomicBoolean done = later(() -> GuiMode.get().doSmartOperation());
            // A null title means the archive case, which shows the file panel for the target
            // folder instead of a dialog.
            press(c[1] != null ? dialog(c[1]) : filePanel(), "Cancel");
            await(() -> done.get() ? true : null);
        }
    }

    // ---- helpers ----

    private interface Task {
        /**
         * Like Runnable, but able to throw checked exceptions.
         */
        void run() throws Exception;
    }

    /** A main-window action, run on the event dispatch thread. */
    private static void act(final String name) throws Exception {
        // The action is looked up by name in the GuiMode action manager, and the event's source is
        // the main window.
        run(() -> ActionManager.getManager("GuiMode").getAction(name).actionPerformed(new ActionEvent(frame, 0, name)));
    }

    private static void click(final String menu, final String label) throws Exception {
        run(() -> menuItem(menu, label).doClick());
    }

    /** Queues {@code t} on the event dispatch thread (it may block in a modal dialog). */
    private static AtomicBoolean later(final Task t) {
        // done is set in finally, so it turns true even when the task throws; such an exception is
        // thrown again on the event dispatch thread, not in the test thread.
        final AtomicBoolean done = new AtomicBoolean(false);
        SwingUtilities.invokeLater(() -> {
            try {
                t.run();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
            finally {
                done.set(true);
            }
        });
        return done;
    }

    /**
     * get with no result, for tasks that only act.
     */
    private static void run(final Task t) throws Exception {
        get(() -> {
            t.run();
            return null;
        });
    }

    /** Calls {@code c} on the event dispatch thread. */
    private static <T> T get(final Callable<T> c) throws Exception {
        // Called directly when already on the event dispatch thread, because invokeAndWait throws
        // an Error there; this lets helpers call each other inside run.
        if (SwingUtilities.isEventDispatchThread()) {
            return c.call();
        }
        // The list and array carry the result and any exception from the lambda back to this
        // thread, where the exception is thrown again.
        final List<T> out = new ArrayList<>();
        final Exception[] err = { null };
        SwingUtilities.invokeAndWait(() -> {
            try {
                out.add(c.call());
            }
            catch (Exception e) {
                err[0] = e;
            }
        });
        if (err[0] != null) {
            throw err[0];
        }
        // The list holds null when c returned null, as the await checks do while they wait.
        return out.get(0);
    }

    /** Polls until {@code c} gives a value. */
    private static <T> T await(final Callable<T> c) throws Exception {
        // Checks every 20 ms for up to 30 seconds; each check runs on the event dispatch thread
        // through get.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            final T t = get(c);
            if (t != null) {
                return t;
            }
        }
        fail("timed out");
        // Never reached, since fail throws; it only satisfies the compiler.
        return null;
    }

    /**
     * Depth-first, in component order; a matching container is returned without searching inside
     * it, and null means no match anywhere below root.
     */
    private static <T extends Component> T find(final Container root, final Class<T> type, final Predicate<T> p) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && p.test(type.cast(c))) {
                return type.cast(c);
            }
            final T t = c instanceof Container ? find((Container) c, type, p) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * Only showing windows count, so dialogs that were closed or hidden are passed over.
     */
    private static <T extends Window> T window(final Class<T> type, final Predicate<T> p) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && type.isInstance(w) && p.test(type.cast(w))) {
                return type.cast(w);
            }
        }
        return null;
    }

    private static Dialog dialog(final String title) throws Exception {
        // Waits up to 30 seconds for a showing dialog with exactly this title.
        return await(() -> window(Dialog.class, d -> title.equals(d.getTitle())));
    }

    /** A component of a showing dialog. */
    private static <T extends Component> T showing(final Class<T> type) {
        // The first showing dialog that contains such a component, then that component from it.
        final Dialog d = window(Dialog.class, w -> find(w, type, c -> true) != null);
        return d == null ? null : find(d, type, c -> true);
    }

    private static FilePanel filePanel() throws Exception {
        // The file panel is shown as the frame's glass pane, so the glass pane itself is returned
        // once it shows.
        return await(() -> glassShowing(FilePanel.class) ? (FilePanel) frame.getGlassPane() : null);
    }

    private static boolean glassShowing(final Class<?> type) {
        return type.isInstance(frame.getGlassPane()) && frame.getGlassPane().isShowing();
    }

    private static String text(final Component c) {
        // A label with no text gives "null", and components that are neither labels nor text
        // components give an empty string.
        return c instanceof JLabel ? String.valueOf(((JLabel) c).getText())
            : c instanceof JTextComponent ? ((JTextComponent) c).getText() : "";
    }

    private static void press(final Container in, final String label) throws Exception {
        // The first button in the container with exactly this label, clicked on the event dispatch
        // thread.
        run(() -> find(in, AbstractButton.class, b -> label.equals(b.getText())).doClick());
    }

    /** Presses OK in the dialog titled {@code title}, then waits for the action that opened it. */
    private static void close(final String title, final AtomicBoolean done) throws Exception {
        // The report dialog goes first, because the action that showed it only returns once OK is
        // pressed.
        press(dialog(title), "OK");
        await(() -> done.get() ? true : null);
    }

    private static JMenuItem menuItem(final String menu, final String label) throws Exception {
        // The menu is matched by exact title; null when no menu or item matches.
        return get(() -> {
            final JMenuBar bar = frame.getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                if (bar.getMenu(i).getText().equals(menu)) {
                    return item(bar.getMenu(i), label);
                }
            }
            return null;
        });
    }

    private static JMenuItem item(final JMenu menu, final String label) {
        // Looks only at the menu's direct entries, not inside its submenus.
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenuItem && label.equals(((JMenuItem) c).getText())) {
                return (JMenuItem) c;
            }
        }
        return null;
    }

    /** Stored names of the listed files, in list order. */
    private static List<String> names() throws Exception {
        return get(() -> {
            final List<String> out = new ArrayList<>();
            // The model's order is what the list shows.
            for (EWFile f : model) {
                out.add(f.getStoredName());
            }
            return out;
        });
    }

    private static List<String> selected() throws Exception {
        return get(() -> {
            final List<String> out = new ArrayList<>();
            for (EWFile f : list.getSelectedValuesList()) {
                out.add(f.getStoredName());
            }
            // Sorted, so the checks do not depend on the order in which the items were selected.
            out.sort(null);
            return out;
        });
    }

    private static void select(final String name) throws Exception {
        // names() is called on the event dispatch thread here, where get runs it directly.
        run(() -> list.setSelectedIndex(names().indexOf(name)));
    }

    private static String stored(final String key) throws Exception {
        final Properties p = new Properties();
        // Read from the preferences file on disk, so each check proves the value was saved and not
        // only changed in memory.
        try (InputStream in = Files.newInputStream(FileUtils.getConfigFile("preferences.properties"))) {
            p.load(in);
        }
        return p.getProperty(key);
    }
}
