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

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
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
import javax.swing.JCheckBoxMenuItem;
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
 * One GuiMode per JVM (its actions are registered once), so the jobs run in name order on it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuiModeTest {
    private static Path home;
    private static Path dir;
    private static JFrame frame;
    private static FastList<EWFile> list;
    private static FileListModel model;

    @BeforeClass
    public static void startGui() throws Exception {
        // outside the temporary folders, whose files get other output locations
        home = Files.createTempDirectory(Files.createDirectories(Path.of("target")).toAbsolutePath(), "gui");
        System.setProperty("user.home", home.toString());
        Log.setupLogback(false, null, new String[1]);
        Log.startLogRecorder();
        InformInquire.CURRENT = InformInquire.Interactivity.WINDOWED;

        dir = Files.createDirectories(home.resolve("files"));
        for (String name : new String[] { "a.txt", "b.txt", "gone.txt", "d.txt", "sub/c.txt", "e.txt" }) {
            Files.createDirectories(dir.resolve(name).getParent());
            Files.write(dir.resolve(name), ("contents of " + name + "\n").getBytes());
        }
        final WzdMeta meta = new WzdMeta();
        meta.put(WzdMeta.UserMeta.COMMENT, "note-42");
        final WzdTransformer tx = encryptor(meta, dir.resolve("e.txt"));
        tx.prepareDestinations(Mode.ENCRYPT);
        tx.doSafetyChecks();
        tx.doTransform(Mode.ENCRYPT);
        Files.delete(dir.resolve("e.txt"));

        // one main window per JVM:  other test classes may have opened it already
        if (GuiMode.get() == null) {
            GuiMode.startGUI(CommandLine.Results.emptyCommandLine(), List.of(), 0);
        }
        frame = GuiMode.getPrimaryFrame();
        @SuppressWarnings("unchecked")
        final FastList<EWFile> found = find(frame, FastList.class, l -> true);
        list = found;
        model = (FileListModel) list.getModel();
        edt(() -> {
            model.clear();
            GuiMode.get().addFiles(FileUtils.expandFilenames(dir.toString(), dir + "/a.txt", dir + "/b.txt",
                dir + "/gone.txt", dir + "/e.txt.wzd"));
            return null;
        });
    }

    @AfterClass
    public static void clearList() throws Exception {
        edt(() -> {
            model.clear();
            return null;
        });
    }

    private static WzdTransformer encryptor(final WzdMeta meta, final Path... files) {
        final EWFile[] in = new EWFile[files.length];
        for (int i = 0; i < files.length; i++) {
            in[i] = new EWFile(files[i].toFile());
        }
        final WzdTransformer.Params p = new WzdTransformer.Params();
        p.keySize = 128;
        p.overwriteOutput = Constants.UserChoice.NO;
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
        assertEquals(List.of("File", "Options", "Tools", "Help"), menus);
        assertTrue(frame.isShowing());
        // as startGUI lists the command line's files:  in name order
        assertEquals(List.of("a.txt", "b.txt", "e.txt.wzd", "gone.txt"), names());
    }

    @Test
    public void t2FileMenu() throws Exception {
        // Add file/directory through the chooser
        final AtomicBoolean added = later(() -> act("Add file/directory"));
        final JFileChooser fc = await(() -> showing(JFileChooser.class, c -> true));
        edt(() -> {
            fc.setSelectedFiles(new File[] { dir.resolve("d.txt").toFile() });
            fc.approveSelection();
            return null;
        });
        await(() -> added.get() && names().contains("d.txt") && !progressShowing() ? true : null);

        // drop a directory onto the list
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
        assertTrue(edt(() -> list.getTransferHandler().importData(new TransferHandler.TransferSupport(list, drop))));
        await(() -> names().contains("sub/c.txt") ? true : null);

        select("d.txt");
        act("Remove file");
        assertFalse(names().contains("d.txt"));

        Files.delete(dir.resolve("gone.txt"));
        act("Refresh list");
        assertFalse(names().contains("gone.txt"));

        act("Select encrypted");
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
        edt(() -> {
            info.dispose();
            return null;
        });
    }

    @Test
    public void t3MimeWrapAndUnwrap() throws Exception {
        select("a.txt");
        AtomicBoolean done = later(() -> act("MIME wrap"));
        FilePanel panel = await(() -> frame.getGlassPane() instanceof FilePanel && frame.getGlassPane().isShowing() ? (FilePanel) frame.getGlassPane() : null);
        assertEquals(dir.resolve("a.txt.b64").toString(), edt(() -> find(panel, JTextField.class, t -> true).getText()));
        click(panel, "OK");
        closeDialog("Success", "OK", done);
        final List<String> wrapped = Files.readAllLines(dir.resolve("a.txt.b64"));
        assertEquals("MIME-Version: 1.0", wrapped.get(0));
        assertTrue(wrapped.contains("Content-Transfer-Encoding: base64"));
        assertTrue(names().contains("a.txt.b64") && !names().contains("a.txt"));

        select("a.txt.b64");
        done = later(() -> act("MIME unwrap"));
        final FilePanel back = await(() -> frame.getGlassPane() instanceof FilePanel && frame.getGlassPane().isShowing() ? (FilePanel) frame.getGlassPane() : null);
        // the proposal a.txt exists: overwriting is asked about, and "No" keeps the panel up
        later(() -> click(back, "OK"));
        final Dialog ask = await(() -> window(Dialog.class, d -> "Confirm overwrite".equals(d.getTitle())));
        click(ask, "No");
        edt(() -> {
            find(back, JTextField.class, t -> true).setText("a-back.txt");
            return null;
        });
        click(back, "OK");
        closeDialog("Success", "OK", done);
        assertArrayEquals(Files.readAllBytes(dir.resolve("a.txt")), Files.readAllBytes(dir.resolve("a-back.txt")));
        assertTrue(names().contains("a-back.txt"));
    }

    @Test
    public void t4Options() throws Exception {
        final PreferenceManager prefs = PreferenceManager.getPreferences();
        final EWFile nested = model.findMatchingFile(dir.resolve("sub/c.txt").toString());

        // Show name only: the renderer and the order follow the name style
        final String style = prefs.get("renderer_name_style");
        menuItem("Options", "Show name only").doClick();
        assertEquals("NAME".equals(style) ? "RELATIVE_PATH" : "NAME", prefs.get("renderer_name_style"));
        for (int i = 0; i < 2; i++) {
            final boolean nameOnly = "NAME".equals(prefs.get("renderer_name_style"));
            assertEquals(nameOnly, menuItem("Options", "Show name only").isSelected());
            assertEquals(nameOnly ? "c.txt" : "sub/c.txt", edt(() -> text(list.getCellRenderer()
                .getListCellRendererComponent(list, nested, 0, false, false))));
            assertEquals(nameOnly, names().indexOf("sub/c.txt") < names().indexOf("e.txt.wzd"));
            menuItem("Options", "Show name only").doClick();
        }

        // delete rule: three exclusive choices
        final String[][] rules = { { "Delete files", "ALWAYS" }, { "Keep files", "NEVER" },
            { "Ask about deleting files", "ASK" } };
        for (String[] rule : rules) {
            menuItem("Options", rule[0]).doClick();
            assertEquals(rule[1], prefs.get("delete_files"));
            assertEquals(rule[1], stored("delete_files"));
            for (String[] other : rules) {
                assertEquals(other == rule, menuItem("Options", other[0]).isSelected());
            }
        }

        // toggles, each kept in the preferences file
        final String[][] toggles = { { "Show encrypted first", "file_list_sort_by_extension" },
            { "Use secure delete", "delete_files_securely" }, { "Show metadata dialog", "show_metadata" },
            { "Ask for output location", "files_ask_save" }, { "Show keychain passphrases", "show_passphrases" } };
        for (String[] toggle : toggles) {
            final boolean before = prefs.getAsBoolean(toggle[1]);
            menuItem("Options", toggle[0]).doClick();
            assertEquals(Boolean.toString(!before), stored(toggle[1]));
            assertEquals(!before, menuItem("Options", toggle[0]).isSelected());
            if (toggle[1].equals("file_list_sort_by_extension")) {
                // encrypted files first, or in name order with the rest
                assertEquals(!before, model.get(0).isEncrypted());
            }
            menuItem("Options", toggle[0]).doClick();
            assertEquals(Boolean.toString(before), stored(toggle[1]));
        }
    }

    @Test
    public void t5ProgressCancelAndWarnings() throws Exception {
        final Path[] big = new Path[3];
        final byte[] chunk = new byte[1 << 20];
        for (int i = 0; i < big.length; i++) {
            big[i] = dir.resolve("big" + i + ".bin");
            try (java.io.OutputStream out = Files.newOutputStream(big[i])) {
                for (int mb = 0; mb < 16; mb++) {
                    out.write(chunk);
                }
            }
        }
        // Cancel is pressed on the progress panel as soon as progress is reported.
        final AtomicBoolean pressed = new AtomicBoolean(false);
        GuiMode.get().addRuntimeListener("progress.percent_complete", e -> {
            if ((Double) e.getNewValue() > 0 && !pressed.get()) {
                SwingUtilities.invokeLater(() -> {
                    if (progressShowing() && !pressed.get() && click((Container) frame.getGlassPane(), "Cancel")) {
                        pressed.set(true);
                    }
                });
            }
        });
        final WzdTransformer tx = encryptor(null, big);
        AtomicBoolean done = later(() -> {
            GuiMode.get().configureTransformer(tx, Mode.ENCRYPT);
            GuiMode.get().transform(tx, Mode.ENCRYPT);
        });
        closeDialog("Cancelled", "OK", done);
        tx.blockUntilFinished();
        assertTrue(pressed.get());
        for (Path p : big) {
            assertFalse(Files.exists(Path.of(p + ".wzd")));
        }

        // an uncancelled run replaces the listed file with its encrypted form
        final WzdTransformer small = encryptor(null, dir.resolve("b.txt"));
        done = later(() -> {
            GuiMode.get().configureTransformer(small, Mode.ENCRYPT);
            GuiMode.get().transform(small, Mode.ENCRYPT);
        });
        closeDialog("Success", "OK", done);
        assertTrue(names().contains("b.txt.wzd") && !names().contains("b.txt"));

        // warnings from a transform show beside the buttons
        new GuiTransformCallbackHandler(frame, null).permWarning("Disk nearly full");
        assertTrue(edt(() -> find(frame, JLabel.class, l -> l.isShowing()
            && String.valueOf(l.getToolTipText()).contains("Disk nearly full")) != null));
    }

    @Test
    public void t6Tools() throws Exception {
        // Open Application Data Location: asks, then creates the folder
        final String realHome = System.getProperty("user.home");
        final Path newHome = Files.createTempDirectory(home, "h");
        System.setProperty("user.home", newHome.toString());
        try {
            final AtomicBoolean done = later(() -> act("Open Application Data Location"));
            click(await(() -> window(Dialog.class, d -> "Create?".equals(d.getTitle()))), "Yes, create and open folder");
            // a file manager may not exist here; its error is closed
            while (!done.get()) {
                edt(() -> {
                    final Dialog err = window(Dialog.class, d -> "File manager error".equals(d.getTitle()));
                    return err == null ? null : click(err, "OK");
                });
                Thread.sleep(20);
            }
            assertTrue(Files.isDirectory(newHome.resolve(".EncryptionWizard")));
        }
        finally {
            System.setProperty("user.home", realHome);
        }

        // Generate Passphrase
        act("Generate Passphrase");
        final GenPasswordDialog gen = await(() -> window(GenPasswordDialog.class, w -> true));
        final JTextField pass = find(gen, JTextField.class, t -> !t.isEditable());
        assertEquals(PassGenSettings.getSettings().getTotal(), pass.getText().length());
        edt(() -> {
            find(gen, JSpinner.class, s -> true).setValue(20);
            return null;
        });
        click(gen, "Generate");
        assertEquals(20, pass.getText().length());
        click(gen, "Save as defaults");
        assertEquals(20, PassGenSettings.getSettings().getTotal());
        click(gen, "Close");
        Files.delete(FileUtils.getConfigFile("passgen.conf")); // back to the built-in settings
        PassGenSettings.setDefaults(null);

        // Platform Support menu: the wrapper script
        final JMenu platform = (JMenu) menuItem("Tools", "Platform Support:  Linux");
        final Path script = dir.resolve("ew");
        final AtomicBoolean done = later(() -> item(platform, "Generate Wrapper Script").doClick());
        click(await(() -> window(Dialog.class, d -> "Generate Wrapper Script".equals(d.getTitle()))), "OK");
        final JFileChooser fc = await(() -> showing(JFileChooser.class, c -> true));
        edt(() -> {
            fc.setCurrentDirectory(dir.toFile()); // proposes "ew" there
            fc.approveSelection();
            return null;
        });
        closeDialog("Success", "OK", done);
        final String text = Files.readString(script);
        assertTrue(text.startsWith("#!/bin/sh") && text.contains(" -jar \"" + Constants.JAR_FILE_NAME + "\" \"$@\""));
        assertTrue(Files.isExecutable(script));
    }

    @Test
    public void t7HelpMenu() throws Exception {
        act("Help");
        final Dialog help = await(() -> window(Dialog.class, d -> "Encryption Wizard Help".equals(d.getTitle())));
        await(() -> text(find(help, JEditorPane.class, p -> true)).contains("The main window") ? true : null);

        Log.getFor(GuiModeTest.class).warn("log-marker-77");
        act("Log");
        final Dialog log = await(() -> window(Dialog.class, d -> "Encryption Wizard Log".equals(d.getTitle())));
        @SuppressWarnings("unchecked")
        final JList<Object> lines = find(log, JList.class, l -> true);
        assertTrue(edt(() -> {
            for (int i = 0; i < lines.getModel().getSize(); i++) {
                if (text(lines.getCellRenderer().getListCellRendererComponent(lines,
                    lines.getModel().getElementAt(i), i, false, false)).contains("log-marker-77")) {
                    return true;
                }
            }
            return false;
        }));

        act("System Info");
        final Dialog info = await(() -> window(Dialog.class, d -> "System Info".equals(d.getTitle())));
        final String report = find(info, JTextArea.class, t -> true).getText();
        assertTrue(report.contains("Version:") && report.contains("== System Properties =="));
        click(info, "Close");

        final AtomicBoolean done = later(() -> act("About"));
        final Dialog about = await(() -> window(Dialog.class, d -> "About Encryption Wizard".equals(d.getTitle())));
        assertNotNull(find(about, JLabel.class, l -> text(l).contains("Version " + Constants.VERSION)));
        closeDialog("About Encryption Wizard", "OK", done);
        edt(() -> {
            help.setVisible(false);
            log.setVisible(false);
            return null;
        });
    }

    // ---- helpers ----

    /** Runs a main-window action on the event dispatch thread and waits for it. */
    private static void act(final String name) throws Exception {
        edt(() -> {
            ActionManager.getManager("GuiMode").getAction(name).actionPerformed(new ActionEvent(frame, 0, name));
            return null;
        });
    }

    private interface Task {
        void run() throws Exception;
    }

    /** Runs {@code r} on the event dispatch thread without waiting (it may open a modal dialog). */
    private static AtomicBoolean later(final Task r) {
        final AtomicBoolean done = new AtomicBoolean(false);
        SwingUtilities.invokeLater(() -> {
            try {
                r.run();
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

    /** Calls {@code c} on the event dispatch thread. */
    private static <T> T edt(final Callable<T> c) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return c.call();
        }
        final Object[] out = { null };
        final Exception[] err = { null };
        SwingUtilities.invokeAndWait(() -> {
            try {
                out[0] = c.call();
            }
            catch (Exception e) {
                err[0] = e;
            }
        });
        if (err[0] != null) {
            throw err[0];
        }
        @SuppressWarnings("unchecked")
        final T t = (T) out[0];
        return t;
    }

    /** Polls (on the event dispatch thread) until {@code c} gives a value. */
    private static <T> T await(final Callable<T> c) throws Exception {
        final long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            final T t = edt(c);
            if (t != null) {
                return t;
            }
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    private static <T extends Component> T find(final Container root, final Class<T> type, final Predicate<T> p) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && p.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                final T t = find((Container) c, type, p);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static <T extends Window> T window(final Class<T> type, final Predicate<T> p) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && type.isInstance(w) && p.test(type.cast(w))) {
                return type.cast(w);
            }
        }
        return null;
    }

    private static <T extends Component> T showing(final Class<T> type, final Predicate<T> p) {
        for (Window w : Window.getWindows()) {
            final T t = w.isShowing() && !(w instanceof Frame) ? find(w, type, p) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static String text(final Component c) {
        return c instanceof JLabel ? String.valueOf(((JLabel) c).getText())
            : c instanceof JTextComponent ? ((JTextComponent) c).getText() : "";
    }

    private static Boolean click(final Container in, final String label) {
        try {
            edt(() -> {
                find(in, AbstractButton.class, b -> label.equals(b.getText())).doClick();
                return null;
            });
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    /** Waits for the dialog titled {@code title}, presses {@code button}, then waits for the action. */
    private static void closeDialog(final String title, final String button, final AtomicBoolean done)
        throws Exception {
        click(await(() -> window(Dialog.class, d -> title.equals(d.getTitle()))), button);
        await(() -> done.get() ? true : null);
    }

    private static JMenuItem menuItem(final String menu, final String label) throws Exception {
        return edt(() -> {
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
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenuItem && label.equals(((JMenuItem) c).getText())) {
                return (JMenuItem) c;
            }
        }
        return null;
    }

    /** Stored names of the listed files, in list order. */
    private static List<String> names() throws Exception {
        return edt(() -> {
            final List<String> out = new ArrayList<>();
            for (EWFile f : model) {
                out.add(f.getStoredName());
            }
            return out;
        });
    }

    private static List<String> selected() throws Exception {
        return edt(() -> {
            final List<String> out = new ArrayList<>();
            for (Object f : list.getSelectedValuesList()) {
                out.add(((EWFile) f).getStoredName());
            }
            out.sort(null);
            return out;
        });
    }

    private static void select(final String name) throws Exception {
        edt(() -> {
            for (int i = 0; i < model.size(); i++) {
                if (model.get(i).getStoredName().equals(name)) {
                    list.setSelectedIndex(i);
                    return null;
                }
            }
            fail(name + " not listed");
            return null;
        });
    }

    private static boolean progressShowing() {
        return frame.getGlassPane() instanceof ProgressPanel && frame.getGlassPane().isShowing();
    }

    private static String stored(final String key) throws Exception {
        final Properties p = new Properties();
        try (InputStream in = Files.newInputStream(FileUtils.getConfigFile("preferences.properties"))) {
            p.load(in);
        }
        return p.getProperty(key);
    }
}
