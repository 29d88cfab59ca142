/*
 * Fills in and confirms the certificate generation form through Swing, runs the generation, then
 * starts the packaged JAR in two child JVMs: one encrypts a file to the new .cer and one decrypts
 * the result with the .p12 and PIN. The test thread and the event thread share the generated panel
 * through an AtomicReference, and each step waits for the dialog the previous one opens. The
 * decrypted bytes must equal the original.
 */
package landelia.ui.wizards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import landelia.util.desktop.DesktopProvider;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Generate Public/Private Cert makes files the JAR's command line takes:  {@code -k CERT} encrypts
 * to the certificate, {@code -d -k KEYSTORE -P PIN} decrypts.  Needs a display (Xvfb) and the JAR
 * (system property landelia.jar).
 */
public class GenKeyPairIT {
    /**
     * The temporary folder sits under target as an absolute path; it holds the data file and the
     * child JVM logs, and serves as their user.home.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target").getAbsoluteFile());

    @Test
    public void commandLineEncryptsToTheCertificateAndDecryptsWithTheKeystore() throws Exception {
        // default names:  NAME.p12 and NAME.cer on the desktop, whose folder a new account lacks
        final Path desk = Paths.get(DesktopProvider.getInstance().getDesktopPath());
        // Generation writes both files to the desktop, named after the typed name with its space
        // turned into an underscore.
        final Path ks = desk.resolve("Pat_Pair.p12"), cer = desk.resolve("Pat_Pair.cer");
        // getPanel is posted to the event thread and, as the polling below relies on, returns only
        // after the form is confirmed; the reference carries its result back to the test thread.
        final AtomicReference<GenKeyPairPanel> pan = new AtomicReference<>();
        SwingUtilities.invokeLater(() -> pan.set(GenKeyPairPanel.getPanel(null, 15, 70)));
        final Dialog form = showing("Generate Public/Private Cert");
        // The fields are filled on the event thread and waited for, so they hold the values before
        // OK is pressed; the PIN goes into both fields.
        SwingUtilities.invokeAndWait(() -> {
            // With a type other than JButton the text argument is not checked, so "" simply finds
            // the panel.
            final GenKeyPairPanel p = find(form, GenKeyPairPanel.class, "");
            p.name.setText("Pat Pair");
            p.pin.setText("4321");
            p.pin2.setText("4321");
        });
        // OK is posted rather than waited for, because closing the form lets the pending getPanel
        // call return within the event-thread work.
        SwingUtilities.invokeLater(find(form, JButton.class, "OK")::doClick);
        // Waits up to 100 × 50 ms, about 5 seconds, for getPanel to hand back the panel.
        for (int i = 0; i < 100 && pan.get() == null; i++) Thread.sleep(50);
        // execute runs on the event thread and ends with a dialog titled "Certificate generated",
        // which is awaited and disposed next.
        SwingUtilities.invokeLater(pan.get()::execute);
        final Dialog done = showing("Certificate generated");
        SwingUtilities.invokeAndWait(done::dispose);

        final Path plain = tmp.newFile("data.bin").toPath();
        Files.write(plain, "to the certificate and back".getBytes("UTF-8"));
        // Encryption writes a .wzd beside the input, as the decrypt step's path shows; exit code 0
        // means success.
        assertEquals(0, run("-e", "-k", cer.toString(), plain.toString()));
        // The plaintext is read and deleted so that only decryption can bring the file back.
        final byte[] before = Files.readAllBytes(plain);
        Files.delete(plain);
        // Decryption takes the keystore and PIN and must recreate the plaintext at its old path.
        assertEquals(0, run("-d", "-k", ks.toString(), "-P", "4321", plain + ".wzd"));
        assertArrayEquals(before, Files.readAllBytes(plain));
        Files.delete(ks);
        Files.delete(cer);
        // The desktop folder is removed as well unless it is the home folder itself.
        if (!desk.equals(Paths.get(System.getProperty("user.home")))) Files.delete(desk);
    }

    /**
     * Starts the JAR in a fresh JVM from the running java.home, with user.home pointed at the
     * temporary folder and --usermode=text; the test's arguments follow.
     */
    private int run(final String... args) throws Exception {
        final List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + tmp.getRoot(), "-jar", System.getProperty("landelia.jar"), "--usermode=text"));
        cmd.addAll(Arrays.asList(args));
        // Output and errors go together into a new temporary file, so the child never blocks on a
        // full pipe.
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
        // waitFor returns false after 120 seconds, which fails the test instead of waiting
        // forever.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return p.exitValue();
    }

    /**
     * Depth-first search for the first component of the type; a JButton must also carry exactly
     * the given text, so find(form, JButton.class, "OK") passes over other buttons.
     */
    private static <T extends Component> T find(final Component c, final Class<T> type, final String text) {
        if (type.isInstance(c) && (!(c instanceof JButton) || text.equals(((JButton) c).getText()))) {
            return type.cast(c);
        }
        for (Component k : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            final T t = find(k, type, text);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Polls up to 600 times at 50 ms, about 30 seconds, for a showing dialog with exactly this
     * title.
     */
    private static Dialog showing(final String title) throws Exception {
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) return (Dialog) w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }
}
