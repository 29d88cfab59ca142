package landelia.wizard;

import landelia.io.EWFile;
import landelia.ui.filelist.FastList;
import landelia.ui.filelist.FileListModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Main-window jobs that need the program started from its JAR (under a display): text mode on
 * request, the smart operation's exit, and, through a child JVM that runs the program from the
 * JAR and clicks its menus, the listed files, Quit and Restart with full logging.
 */
public class GuiModeIT {
    private static final String JAR = new File(System.getProperty("landelia.jar", "target/landelia.jar")).getAbsolutePath();

    private static Path work() throws Exception {
        final Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")).toAbsolutePath(), "it");
        Files.createDirectories(dir.resolve("home"));
        return dir;
    }

    /** Runs java with {@code args} in {@code dir}; returns its exit code, output in {@code out}. */
    private static int java(final Path dir, final List<String> out, final String... args) throws Exception {
        final List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
            "-Duser.home=" + dir.resolve("home")));
        cmd.addAll(Arrays.asList(args));
        final Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("out.txt").toFile()).start();
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("still running: " + cmd);
        }
        out.addAll(Files.readAllLines(dir.resolve("out.txt")));
        return p.exitValue();
    }

    @Test
    public void textModeOnRequest() throws Exception {
        final List<String> out = new ArrayList<>();
        // with a display, only -u text keeps the main window away: text mode wants input files
        // (the mode is an optional argument, joined to the option)
        assertEquals(3, java(work(), out, "-jar", JAR, "-utext"));
        assertTrue(out.toString(), out.toString().contains("No input files given"));
    }

    @Test
    public void smartOperationExitsWhenDone() throws Exception {
        final Path dir = work();
        Files.write(dir.resolve("x.wza"), new byte[] { 1 });
        Files.write(dir.resolve("y.wza"), new byte[] { 2 });
        final List<String> out = new ArrayList<>();
        // two archives: nothing to decide, so -s exits at once
        assertEquals(0, java(dir, out, "-jar", JAR, "-s", "x.wza", "y.wza"));
        assertTrue(out.toString(), out.toString().contains("Multiple archives"));
    }

    @Test
    public void listsFilesAndQuits() throws Exception {
        final Path dir = work();
        Files.write(dir.resolve("listed.txt"), new byte[] { 1 });
        final List<String> out = new ArrayList<>();
        assertEquals(0, java(dir, out, "-cp", JAR + File.pathSeparator + System.getProperty("java.class.path"),
            GuiModeIT.class.getName(), "Quit", JAR, "listed.txt"));
        assertTrue(out.toString(), out.contains("menus [File, Options, Tools, Help] files [listed.txt]"));
    }

    @Test
    public void restartsWithFullLogging() throws Exception {
        final Path dir = work();
        final Path log = dir.resolve("relaunched.log");
        final List<String> out = new ArrayList<>();
        // The relaunch repeats the command line it was started with (-s with no files: exits at
        // once) and adds -Lr; only then does the debug line reach the log file.
        assertEquals(0, java(dir, out, "-cp", JAR + File.pathSeparator + System.getProperty("java.class.path"),
            GuiModeIT.class.getName(), "Restart with full logging...", JAR + " -Lf:" + log + " -s"));
        final long end = System.currentTimeMillis() + 90000;
        while (!(Files.exists(log) && Files.readString(log).contains("INIT; assertions are"))) {
            if (System.currentTimeMillis() > end) {
                fail("no relaunch with -Lr");
            }
            Thread.sleep(100);
        }
        for (ProcessHandle p : ProcessHandle.allProcesses().filter(
            h -> h.info().commandLine().orElse("").contains(log.toString())).toArray(ProcessHandle[]::new)) {
            p.onExit().get(60, TimeUnit.SECONDS);
        }
        // each event once: the console's coloured lines do not come back as events of their own
        assertFalse(Files.readString(log).contains("\u001b["));
    }

    /**
     * Child JVM: the program as started by "java -jar" (args[1] is that command line after
     * "java"), then the menu item args[0] is clicked (and a relaunch confirmed).
     */
    public static void main(final String[] args) {
        try {
            System.setProperty("sun.java.command", args[1]);
            EncryptionWizard.main(Arrays.copyOfRange(args, 2, args.length));
            final JFrame frame = GuiMode.getPrimaryFrame();
            final List<String> menus = new ArrayList<>();
            final List<String> files = new ArrayList<>();
            final JMenuItem[] item = { null };
            SwingUtilities.invokeAndWait(() -> {
                final JMenuBar bar = frame.getJMenuBar();
                for (int i = 0; i < bar.getMenuCount(); i++) {
                    final JMenu menu = bar.getMenu(i);
                    menus.add(menu.getText());
                    for (int j = 0; j < menu.getItemCount(); j++) {
                        if (menu.getItem(j) != null && args[0].equals(menu.getItem(j).getText())) {
                            item[0] = menu.getItem(j);
                        }
                    }
                }
                for (Component c : frame.getContentPane().getComponents()) {
                    final FastList<?> list = find(c);
                    if (list != null) {
                        for (EWFile f : (FileListModel) list.getModel()) {
                            files.add(f.getStoredName());
                        }
                    }
                }
            });
            System.out.println("menus " + menus + " files " + files);
            System.out.flush();
            SwingUtilities.invokeLater(item[0]::doClick);
            while (true) {
                Thread.sleep(50);
                SwingUtilities.invokeAndWait(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w.isShowing() && w instanceof Dialog
                            && "Relaunch Encryption Wizard".equals(((Dialog) w).getTitle())) {
                            clickOk(w);
                        }
                    }
                });
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            System.exit(99);
        }
    }

    private static FastList<?> find(final Component c) {
        if (c instanceof FastList) {
            return (FastList<?>) c;
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                final FastList<?> f = find(k);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static void clickOk(final Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && "OK".equals(((AbstractButton) k).getText())) {
                SwingUtilities.invokeLater(((AbstractButton) k)::doClick);
            }
            else if (k instanceof Container) {
                clickOk((Container) k);
            }
        }
    }
}
