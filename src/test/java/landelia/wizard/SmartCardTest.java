/*
 * Runs the smart card features against a SoftHSM token. The JVM Maven starts only builds the
 * token, runs this class twice in child JVMs and then skips itself. Each child reads the token,
 * work directory, library path and PIN from its environment, saves the library list and, in card
 * mode with a display, starts the GUI. The tests then drive the real dialogs through the
 * WizardsGuiTest helpers, touching Swing components only on the event thread. Each test uses
 * Assume to say which mode it needs, so in any one child only part of the suite runs.
 */
package landelia.wizard;

import static landelia.wizard.WizardsGuiTest.act;
import static landelia.wizard.WizardsGuiTest.chooseFile;
import static landelia.wizard.WizardsGuiTest.click;
import static landelia.wizard.WizardsGuiTest.dialog;
import static landelia.wizard.WizardsGuiTest.find;
import static landelia.wizard.WizardsGuiTest.list;
import static landelia.wizard.WizardsGuiTest.onEdt;
import static landelia.wizard.WizardsGuiTest.report;
import static landelia.wizard.WizardsGuiTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import landelia.io.jaxb.SmartCardLibraries;
import landelia.io.jaxb.SmartCardLibrary;
import landelia.ui.ComponentManager;
import landelia.ui.keychain.KeychainCert;
import landelia.ui.keychain.KeychainManager;
import landelia.ui.keychain.KeychainMgrDialog;
import landelia.ui.keychain.KeychainPerson;
import landelia.ui.keychain.KeychainTree;
import landelia.ui.keychain.KeychainTreeModel;
import landelia.ui.keychain.KeychainTreeNode;
import landelia.ui.smartcard.SmartCardDialog;
import landelia.util.ActionManager;
import landelia.util.Pkcs11EWProvider;
import landelia.util.SmartCardImpl;
import landelia.util.SysUtils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The smart card jobs with a SoftHSM token standing in for the card. SoftHSM reads SOFTHSM2_CONF
 * when it is loaded, so the class sets a private token up and runs itself again in a child JVM
 * whose environment points at it and at a private application data directory.
 */
public class SmartCardTest {

    /**
     * Read from the child's environment in token(); SC_LIB and SC_PIN are not set by the parent,
     * so they come from the sourced env.sh or the inherited environment.
     */
    private static String lib, pin;
    /**
     * token is the SoftHSM directory that holds card.cer; work is one directory under target that
     * both child runs share.
     */
    private static Path token, work;
    /**
     * True only when SC_MODE is "card"; most tests check it before they run.
     */
    private static boolean card;

    @BeforeClass
    public static void token() throws Exception {
        // Both tools are looked for at fixed /usr/bin paths; if either is missing, the whole class
        // is skipped in the parent.
        Assume.assumeTrue("softhsm2/opensc not installed",
                new File("/usr/bin/softhsm2-util").canExecute() && new File("/usr/bin/pkcs11-tool").canExecute());
        // Only the children get SC_TESTDIR, so its absence marks the parent JVM that must build
        // the token.
        if (System.getenv("SC_TESTDIR") == null) {
            final Path tmp = Files.createTempDirectory("sctest");
            // outside the system temporary directory, whose files make the window ask for an output
            final Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")).toAbsolutePath(), "sc");
            // The setup script is copied out of the classpath so that sh can run it as a file.
            final Path script = tmp.resolve("setup.sh");
            try (InputStream in = SmartCardTest.class.getResourceAsStream("/smartcard-setup.sh")) {
                Files.copy(in, script);
            }
            final String tok = tmp.resolve("token").toString();
            // The script gets the token directory as its argument and must exit with 0.
            assertEquals(0, run(new ProcessBuilder("sh", script.toString(), tok)));
            // The surefire property is used when present; java.class.path is the fallback outside
            // surefire.
            final String cp = System.getProperty("surefire.test.class.path");
            // tok becomes $0 of the inline script, which sources env.sh from the token directory
            // and then uses exec to replace itself with the java command. The child's exit code is
            // therefore JUnitCore's.
            final ProcessBuilder pb = new ProcessBuilder("sh", "-c", ". \"$0/env.sh\" && exec \"$@\"", tok,
                    Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"),
                    "-Duser.home=" + System.getProperty("user.home"),
                    "-cp", cp != null ? cp : System.getProperty("java.class.path"),
                    "org.junit.runner.JUnitCore", SmartCardTest.class.getName());
            // once with the token's library configured, once with no library
            for (String mode : new String[] { "card", "none" }) {
                // The same environment map is reused, so each put overwrites the last mode's
                // value. The data directory differs per mode, which keeps card-mode settings out
                // of the none run.
                pb.environment().put("SC_TESTDIR", tok);
                pb.environment().put("SC_WORK", dir.toString());
                pb.environment().put("SC_MODE", mode);
                pb.environment().put("AFRL_EW_DATA", tmp.resolve(mode).toString());
                // JUnitCore exits with a nonzero code when any test fails; run has already printed
                // the child's output.
                assertEquals("smart card tests in the child JVM (output above)", 0, run(pb));
            }
            // Reverse path order deletes children before their parents, so each directory is empty
            // when its turn comes.
            for (Path p : new Path[] { tmp, dir }) {
                try (java.util.stream.Stream<Path> all = Files.walk(p)) {
                    all.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            }
            // A failed assumption reports the parent's tests as skipped instead of running them
            // without the token environment.
            Assume.assumeTrue("ran in a child JVM", false);
        }
        token = Paths.get(System.getenv("SC_TESTDIR"));
        lib = System.getenv("SC_LIB");
        pin = System.getenv("SC_PIN");
        // Any SC_MODE other than "card", including "none", leaves card false.
        card = "card".equals(System.getenv("SC_MODE"));
        // Configured before anything asks for the card, as at a program start.
        SmartCardImpl.saveLibraries(card ? softHsm() : new SmartCardLibraries());
        work = Paths.get(System.getenv("SC_WORK"));
        // The none-mode test builds its dialog directly, so the main window is started only for
        // card mode.
        if (card && !GraphicsEnvironment.isHeadless()) {
            WizardsGuiTest.startGui();
        }
    }

    /**
     * stderr is merged into stdout and read to the end before waitFor, so the child cannot stall
     * on a full pipe; its output is printed once it exits.
     */
    private static int run(final ProcessBuilder pb) throws Exception {
        final Process p = pb.redirectErrorStream(true).start();
        System.out.println(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return p.waitFor();
    }

    private static SmartCardLibraries softHsm() {
        final SmartCardLibraries libs = new SmartCardLibraries();
        // One Linux entry named SoftHSM that points at the token's module.
        libs.getLibrary().add(new SmartCardLibrary("SoftHSM", "Linux", lib));
        return libs;
    }

    private static X509Certificate cert(final Path p) throws Exception {
        try (InputStream in = Files.newInputStream(p)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * The unchecked cast takes its type from the assignment target; a wrong type shows up as a
     * ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Component> T named(final Component c, final String name) {
        // Matches on Component.getName, so the dialogs under test must set these names on their
        // components.
        return (T) find(c, Component.class, x -> name.equals(x.getName()));
    }

    /** Waits for the card dialog, types the PIN and reads the card. */
    private static Dialog card(final String thePin) throws Exception {
        final Dialog d = dialog("Smart Card Certificate");
        // The PIN field is set directly on the event thread; no key events are sent.
        onEdt(() -> ((JTextComponent) named(d, "pin")).setText(thePin));
        click(d, "Read Card");
        return d;
    }

    /** Chooses the card's only certificate. */
    private static void choose(final Dialog d) throws Exception {
        onEdt(() -> {
            final JList<?> certs = named(d, "certs");
            assertEquals(1, certs.getModel().getSize());
            certs.setSelectedIndex(0);
        });
        // The click is queued without waiting, so the test thread is free to handle whatever comes
        // next, such as the file chooser.
        SwingUtilities.invokeLater(((AbstractButton) named(d, "ok"))::doClick);
    }

    /** Tools > Export CAC/PIV certificate: enabled for the token, writes the chosen one as PEM. */
    @Test
    public void exportWritesTheCardCertificate() throws Exception {
        Assume.assumeTrue(card && !GraphicsEnvironment.isHeadless());
        // The export action is polled until it is enabled, since it only becomes usable once the
        // card is found.
        until(() -> ActionManager.getManager("GuiMode").getAction("Export CAC/PIV certificate").isEnabled());
        final Path out = work.resolve("card.cer");
        act("Export CAC/PIV certificate");
        // The export shows the card dialog first and the output file chooser after it.
        choose(card(pin));
        chooseFile(out);
        report("Success");
        // The file must be PEM with a Unix newline after the header.
        assertTrue(new String(Files.readAllBytes(out), StandardCharsets.US_ASCII).startsWith("-----BEGIN CERTIFICATE-----\n"));
        // The decoded certificate must equal the one the setup script wrote into the token
        // directory.
        assertEquals(cert(token.resolve("card.cer")), cert(out));
    }

    /** A wrong PIN: the dialog says so, lists nothing and cannot be confirmed. */
    @Test
    public void wrongPinIsReported() throws Exception {
        Assume.assumeTrue(card && !GraphicsEnvironment.isHeadless());
        act("Export CAC/PIV certificate");
        // "000000" is taken not to be the token's PIN.
        final Dialog d = card("000000");
        onEdt(() -> {
            assertEquals(Pkcs11EWProvider.WRONG_PIN, ((JLabel) named(d, "status")).getText());
            assertEquals(0, ((JList<?>) named(d, "certs")).getModel().getSize());
            assertFalse(((AbstractButton) named(d, "ok")).isEnabled());
        });
        click(d, "Cancel");
        // Waiting for the dialog to close keeps a later test's dialog() from finding this one.
        until(() -> !d.isShowing());
    }

    /** The keychain manager adds the card's certificate under a person. */
    @Test
    public void keychainAddsTheCardCertificate() throws Exception {
        Assume.assumeTrue(card && !GraphicsEnvironment.isHeadless());
        onEdt(() -> KeychainManager.getKeychainManager().createKeychain(WizardsGuiTest.frame, "Card"));
        // createKeychain registers its dialog under "Keychain-" plus the keychain name.
        final KeychainMgrDialog dlg = (KeychainMgrDialog) ComponentManager.getManager().get("Keychain-Card");
        final KeychainTree tree = find(dlg, KeychainTree.class);
        final KeychainTreeModel model = (KeychainTreeModel) tree.getModel();
        final KeychainTreeNode person = new KeychainTreeNode(new KeychainPerson("Ann", "", "", ""));
        onEdt(() -> {
            // The person goes in at index 0 under the root and is selected, so the "cert" command
            // adds to that person.
            model.insertNodeInto(person, (KeychainTreeNode) model.getRoot(), 0);
            tree.setSelectionPath(new TreePath(person.getPath()));
        });
        // The command opens further dialogs, so it is queued instead of run and awaited here.
        SwingUtilities.invokeLater(() -> dlg.actionPerformed(new ActionEvent(dlg, 0, "cert")));
        click(dialog("Public Certificate"), "Smart Card");
        choose(card(pin));
        // The certificate node is added later on the event thread, so the test polls for it.
        until(() -> person.getChildCount() == 1);
        final KeychainCert kc = (KeychainCert) ((KeychainTreeNode) person.getChildAt(0)).getUserObject();
        // The node's label must equal SC_LABEL from the environment.
        assertEquals(System.getenv("SC_LABEL"), kc.toString());
        assertEquals(cert(token.resolve("card.cer")), kc.getCertificate());
        onEdt(() -> {
            // The dirty flag is cleared before dispose because this test changed the keychain.
            dlg.setDirtyFlag(false);
            dlg.dispose();
        });
    }

    /** Encrypt to the card's certificate, then Decrypt with the card's private key. */
    @Test
    public void decryptWithTheCardKey() throws Exception {
        Assume.assumeTrue(card && !GraphicsEnvironment.isHeadless());
        final Path plain = work.resolve("secret.bin");
        final byte[] before = "for the card holder only".getBytes(StandardCharsets.UTF_8);
        // The plaintext is deleted after encryption, so the decrypt step must write it again at
        // the same path.
        Files.write(plain, before);
        list(plain);
        act("Encrypt");
        final Dialog w = dialog("Encrypt");
        click(w, "Add certificate file...");
        chooseFile(token.resolve("card.cer"));
        click(w, "Finish");
        report("Success");
        Files.delete(plain);

        // The encrypted file is expected next to the original, with .wzd appended.
        list(work.resolve("secret.bin.wzd"));
        act("Decrypt");
        final Dialog d = dialog("Decrypt");
        onEdt(() -> {
            final JTabbedPane t = find(d, JTabbedPane.class);
            // The tab is picked by its title, not by a fixed index.
            t.setSelectedIndex(t.indexOfTab("Smart card"));
        });
        click(d, "OK");
        choose(card(pin));
        report("Success");
        // Decryption must restore the plaintext byte for byte.
        assertArrayEquals(before, Files.readAllBytes(plain));
    }

    /** Tools > Configure Smart Card Libraries: add, edit, remove, save; read back as at a start. */
    @Test
    public void librariesAreEditedSavedAndReadBack() throws Exception {
        Assume.assumeTrue(card && !GraphicsEnvironment.isHeadless());
        act("Configure Smart Card Libraries");
        final Dialog d = dialog("Configure Smart Card Libraries");
        onEdt(() -> {
            final JTable table = named(d, "libraries");
            // Only the SoftHSM row saved in token() is present when the dialog opens.
            assertEquals(1, table.getRowCount());
            ((JTextField) named(d, "name")).setText("OpenSC");
            ((JComboBox<?>) named(d, "os")).setSelectedItem("Mac");
            ((JTextField) named(d, "path")).setText("/Library/OpenSC/lib/opensc-pkcs11.so");
            ((AbstractButton) named(d, "add")).doClick();
            ((JTextField) named(d, "path")).setText("/tmp/x.dll");
            ((AbstractButton) named(d, "add")).doClick();
            // Rows are now 0 SoftHSM, 1 OpenSC/Mac/opensc path and 2 OpenSC/Mac//tmp/x.dll, since
            // the name field still says OpenSC. Editing row 2 with Windows gives
            // OpenSC/Windows//tmp/x.dll, and removing row 1 leaves the two rows asserted below.
            table.setRowSelectionInterval(2, 2);
            ((JComboBox<?>) named(d, "os")).setSelectedItem("Windows");
            ((AbstractButton) named(d, "edit")).doClick();
            table.setRowSelectionInterval(1, 1);
            ((AbstractButton) named(d, "remove")).doClick();
        });
        click(d, "Save");
        until(() -> !d.isShowing());
        // The list is read back from storage, as the program does at start.
        final List<SmartCardLibrary> back = SmartCardImpl.readLibraries().getLibrary();
        // The SoftHSM-only list is saved again before the asserts, so a failure does not leave the
        // edited list for later tests.
        SmartCardImpl.saveLibraries(softHsm());
        assertEquals(2, back.size());
        assertEquals(Arrays.asList("SoftHSM", "Linux", lib),
                Arrays.asList(back.get(0).getName(), back.get(0).getOs(), back.get(0).getPath()));
        assertEquals(Arrays.asList("OpenSC", "Windows", "/tmp/x.dll"),
                Arrays.asList(back.get(1).getName(), back.get(1).getOs(), back.get(1).getPath()));
    }

    /** --sys-info lists the configured libraries and the loaded providers. */
    @Test
    public void sysInfoListsLibrariesAndProviders() throws Exception {
        Assume.assumeTrue(card);
        final SysUtils.SI si = SysUtils.gatherSystemInfo(false);
        // The expected line keeps the trailing space after the path.
        assertEquals(Arrays.asList("Name: SoftHSM OS: Linux Path: " + lib + " "), si.sclibs);
        assertEquals(1, si.scprovs.size());
        // The provider name is SunPKCS11- followed by the library's name; the string itself is the
        // failure message.
        assertTrue(si.scprovs.get(0), si.scprovs.get(0).startsWith("Name: SunPKCS11-SoftHSM Path: " + lib));
    }

    /** Missing, broken and other-OS libraries are left out: no card, no crash. */
    @Test
    public void unusableLibrariesAreLeftOut() throws Exception {
        Assume.assumeTrue(card);
        final SmartCardLibraries libs = new SmartCardLibraries();
        libs.getLibrary().add(new SmartCardLibrary("Missing", "Linux", "/nonexistent/pkcs11.so"));
        // The certificate file exists but is not a PKCS#11 module.
        libs.getLibrary().add(new SmartCardLibrary("Broken", "Linux", token.resolve("card.cer").toString()));
        // The module is valid, but its Windows OS does not match this Linux host.
        libs.getLibrary().add(new SmartCardLibrary("Other", "Windows", lib));
        // A fresh instance is built from this list instead of saving it, so the configured
        // libraries are left as they were.
        final SmartCardImpl sc = new SmartCardImpl(libs);
        assertTrue(sc.getProviders().isEmpty());
        assertFalse(sc.isUsable());
    }

    /** No library configured: the card dialog says so and offers no PIN entry. */
    @Test
    public void noLibraryIsReported() throws Exception {
        // This test runs only in none mode, where token() saved an empty list and did not start
        // the GUI.
        Assume.assumeTrue(!card && !GraphicsEnvironment.isHeadless());
        // The dialog is created and shown on the event thread with no owner; the test thread does
        // not wait for it.
        SwingUtilities.invokeLater(() -> new SmartCardDialog(null, "Add", "Choose a certificate.").showDialog());
        final Dialog d = dialog("Smart Card Certificate");
        onEdt(() -> {
            assertTrue(((JLabel) named(d, "status")).getText().startsWith("No smart card library is loaded."));
            assertFalse(named(d, "pin").isEnabled());
        });
        click(d, "Cancel");
    }
}
