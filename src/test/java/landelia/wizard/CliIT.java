/*
 * Starts the packaged program as a separate JVM in text mode and checks each command-line job by
 * its exit code, its console output and the files it leaves behind. Before each test, scratch
 * builds a fresh folder under target with a small text file, a 300000-byte random file and an
 * empty home folder that the child gets as user.home, so no settings carry over between runs.
 * runWithInput builds the java -jar command, feeds a file as standard input and collects standard
 * output and standard error together into out. Later assertions use out both as the text they
 * check and as their failure message. Once a test sets debug, it applies to every later run in
 * that test.
 */
package landelia.wizard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * The command-line jobs, each run as a user types it: {@code java -jar landelia.jar -utext ...}
 * in a scratch folder with its own home.
 */
public class CliIT {
    /**
     * Made absolute once, because every child process runs with its scratch folder as working
     * directory; the landelia.jar system property overrides the default build location.
     */
    private static final String JAR = new File(System.getProperty("landelia.jar", "target/landelia.jar")).getAbsolutePath();
    /**
     * Mixes upper case, lower case, digits and punctuation, and most tests encrypt and decrypt
     * with it.
     */
    private static final String PASS = "Correct-Horse-9!";

    /**
     * Replaced by scratch before every test, so files from one test never meet another.
     */
    private Path dir;
    /**
     * Output of the last run; passing it as the assertion message makes a failed check print what
     * the program said.
     */
    private String out;
    /**
     * While null the test adds nothing, so the child sees whatever value the test JVM's own
     * environment holds.
     */
    private String debug; // AFRL_EW_DEBUG of the next runs, when set

    @Before
    public void scratch() throws Exception {
        // The parent folder target is created if missing and made absolute, so scratch folders
        // stay inside the build tree wherever the tests are started from.
        dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")).toAbsolutePath(), "cli");
        Files.createDirectories(dir.resolve("home"));
        Files.write(dir.resolve("a.txt"), "alpha\n".getBytes(StandardCharsets.UTF_8));
        final byte[] big = new byte[300000];
        // Fixed seed 7 gives the same bytes on every run, so a failure with this file can be
        // repeated.
        new java.util.Random(7).nextBytes(big);
        Files.write(dir.resolve("b.bin"), big);
    }

    /** Runs the program in text mode with {@code stdin} as its input; the output lands in out. */
    private int runWithInput(final String stdin, final String... args) throws Exception {
        // Uses the java of the runtime that runs the tests; the caller's arguments come after
        // -utext, so every run is in text mode.
        final List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
            "-Duser.home=" + dir.resolve("home"), "-jar", JAR, "-utext"));
        cmd.addAll(Arrays.asList(args));
        // Written before the start so the child reads it as a finished file; an empty string means
        // any prompt meets end of input at once.
        Files.write(dir.resolve("in.txt"), stdin.getBytes(StandardCharsets.UTF_8));
        // Standard error is merged so every message lands in out; writing to a file rather than a
        // pipe means a chatty child can never stall on a full buffer.
        final ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
            .redirectInput(dir.resolve("in.txt").toFile()).redirectOutput(dir.resolve("out.txt").toFile());
        // as on a console without a display:  with one, errors found while parsing show in a window
        pb.environment().remove("DISPLAY");
        // Not cleared afterwards, so a value set part-way through a test holds for all its
        // remaining runs.
        if (debug != null) pb.environment().put("AFRL_EW_DEBUG", debug);
        final Process p = pb.start();
        // A child that waits for input or hangs is killed after 120 seconds and the test fails,
        // naming the command.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("still running: " + cmd);
        }
        // Read only after exit, when the child has finished writing the file.
        out = new String(Files.readAllBytes(dir.resolve("out.txt")), StandardCharsets.UTF_8);
        return p.exitValue();
    }

    /**
     * Empty input, so a job that prompts for a passphrase reads end of input instead of waiting.
     */
    private int run(final String... args) throws Exception {
        return runWithInput("", args);
    }

    private byte[] read(final String name) throws Exception {
        return Files.readAllBytes(dir.resolve(name));
    }

    private void assertSameFile(final String original, final String copy) throws Exception {
        // The copy's name is the assertion message, to show which pair differed.
        assertArrayEquals(copy, read(original), read(copy));
    }

    @Test
    public void encryptThenDecryptWithPassphrases() throws Exception {
        // The originals are kept in memory because decryption writes back to the same names after
        // the inputs are deleted.
        final byte[] a = read("a.txt"), b = read("b.bin");
        // Two passphrases for both files: decryption then succeeds with the second alone here and
        // with the first alone further down.
        assertEquals(out, 0, run("-e", "-p", PASS, "-p", "Second-Horse-7?", "a.txt", "b.bin"));
        // Deleted so that decryption recreates the inputs instead of meeting existing outputs.
        Files.delete(dir.resolve("a.txt"));
        Files.delete(dir.resolve("b.bin"));
        assertEquals(out, 0, run("-d", "-p", "Second-Horse-7?", "a.txt.wzd", "b.bin.wzd"));
        assertArrayEquals(a, read("a.txt"));
        assertArrayEquals(b, read("b.bin"));
        // names split without the cache lose their .wzd all the same
        debug = "nosplitcache";
        Files.delete(dir.resolve("a.txt"));
        // The first passphrase opens the file on its own too.
        assertEquals(out, 0, run("-d", "-p", PASS, "a.txt.wzd"));
        assertArrayEquals(a, read("a.txt"));
    }

    @Test
    public void wrongPassphraseFails() throws Exception {
        assertEquals(out, 0, run("-e", "-p", PASS, "a.txt"));
        // Decrypting into out keeps the target away from the existing a.txt, so only the
        // passphrase can make this run fail.
        Files.createDirectories(dir.resolve("out"));
        assertNotEquals(0, run("-d", "-p", "Wrong-Horse-9!", "-t", "out", "a.txt.wzd"));
        assertTrue(out, out.contains("Invalid passphrase"));
        // A failed decryption leaves no partial plaintext behind.
        assertFalse(Files.exists(dir.resolve("out/a.txt")));
        // with -q only the exit code tells
        assertNotEquals(0, run("-q", "-d", "-p", "Wrong-Horse-9!", "-t", "out", "a.txt.wzd"));
        // Trimmed, so any whitespace the program prints still counts as no message.
        assertEquals("", out.trim());
    }

    @Test
    public void passphrasePromptedTwice() throws Exception {
        // Two different lines answer the two prompts, so the mismatch ends the run with an error
        // and no encrypted file.
        assertNotEquals(0, runWithInput(PASS + "\nOther-Horse-9!\n", "-e", "a.txt"));
        assertFalse(Files.exists(dir.resolve("a.txt.wzd")));
        // The same passphrase on both lines lets the encryption through.
        assertEquals(out, 0, runWithInput(PASS + "\n" + PASS + "\n", "-e", "a.txt"));
        Files.createDirectories(dir.resolve("out"));
        // Decryption asks only once, so a single line of input is enough.
        assertEquals(out, 0, runWithInput(PASS + "\n", "-d", "-t", "out", "a.txt.wzd"));
        assertSameFile("a.txt", "out/a.txt");
    }

    @Test
    public void archiveThenExpand() throws Exception {
        Files.createDirectories(dir.resolve("sub"));
        Files.write(dir.resolve("sub/c.txt"), "gamma".getBytes(StandardCharsets.UTF_8));
        // The archive name all becomes all.wza in the working folder, and the folder sub is packed
        // with its contents, as exp/sub/c.txt below shows.
        assertEquals(out, 0, run("--archive=all", "-c", "-K", "256", "-p", PASS, "a.txt", "b.bin", "sub"));
        assertTrue(Files.exists(dir.resolve("all.wza")));
        // Expands into exp and keeps the relative paths of the packed files.
        assertEquals(out, 0, run("-xexp", "-p", PASS, "all.wza"));
        assertSameFile("a.txt", "exp/a.txt");
        assertSameFile("b.bin", "exp/b.bin");
        assertSameFile("sub/c.txt", "exp/sub/c.txt");
        // -o lets a second expansion over the same files through
        assertEquals(out, 0, run("-xexp", "-o", "-p", PASS, "all.wza"));
    }

    @Test
    public void outputOverwriteAndDeleteInputs() throws Exception {
        Files.createDirectories(dir.resolve("o"));
        final byte[] a = read("a.txt");
        // -t sends the output into the folder o instead of beside the input.
        assertEquals(out, 0, run("-e", "-p", PASS, "-t", "o", "a.txt"));
        assertTrue(Files.exists(dir.resolve("o/a.txt.wzd")));
        // an existing output is skipped without -o, replaced with it
        assertNotEquals(0, run("-e", "-p", PASS, "-t", "o", "a.txt"));
        assertTrue(out, out.contains("exists"));
        // a hard link shows whether the removed input was overwritten first
        Files.createLink(dir.resolve("a.link"), dir.resolve("a.txt"));
        // With -roff the input is removed, but the bytes seen through a.link stay the original
        // ones, so no overwriting came before the removal.
        assertEquals(out, 0, run("-e", "-p", PASS, "-t", "o", "-o", "-D", "-roff", "a.txt"));
        assertFalse(Files.exists(dir.resolve("a.txt")));
        assertArrayEquals(a, read("a.link"));
        final byte[] wzd = read("o/a.txt.wzd");
        Files.createLink(dir.resolve("w.link"), dir.resolve("o/a.txt.wzd"));
        // With -ron the input is removed too, and this time the bytes seen through w.link have
        // changed, so the file was overwritten before it was removed.
        assertEquals(out, 0, run("-d", "-p", PASS, "-D", "-ron", "--hmac-e17=delete", "o/a.txt.wzd"));
        assertFalse(Files.exists(dir.resolve("o/a.txt.wzd")));
        assertFalse(Arrays.equals(wzd, read("w.link")));
        assertArrayEquals(a, read("o/a.txt"));
        // Needs no input files; its text has to mention secure deletion.
        assertEquals(0, run("-rhelp"));
        assertTrue(out, out.contains("secure"));
    }

    @Test
    public void certificateAndKeystore() throws Exception {
        // The keytool of the runtime that runs the tests.
        final String keytool = System.getProperty("java.home") + "/bin/keytool";
        // Order matters: the first command makes a PKCS12 keystore with an RSA key pair under
        // alias me, and the second exports that certificate in text form to me.cer.
        for (final String[] kt : new String[][] {
                { "-genkeypair", "-alias", "me", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Me",
                  "-keystore", "ks.p12", "-storetype", "PKCS12", "-storepass", "secret12", "-keypass", "secret12" },
                { "-exportcert", "-rfc", "-alias", "me", "-keystore", "ks.p12", "-storepass", "secret12", "-file", "me.cer" } }) {
            final List<String> cmd = new ArrayList<>(List.of(keytool));
            cmd.addAll(Arrays.asList(kt));
            // inheritIO sends keytool's messages to the test console instead of into out.
            assertEquals(0, new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start().waitFor());
        }
        // Encrypts for the certificate alone, so no passphrase is needed or asked for.
        assertEquals(out, 0, run("-e", "-k", "me.cer", "a.txt"));
        Files.createDirectories(dir.resolve("out"));
        // -P gives the keystore password; a wrong one stops decryption.
        assertNotEquals(0, run("-d", "-k", "ks.p12", "-P", "wrongpin", "-t", "out", "a.txt.wzd"));
        assertEquals(out, 0, run("-d", "-k", "ks.p12", "-P", "secret12", "-t", "out", "a.txt.wzd"));
        assertSameFile("a.txt", "out/a.txt");
    }

    @Test
    public void randomPassphrasePerFile() throws Exception {
        // -g makes up one passphrase per input file and writes them to pw.txt, so two inputs give
        // two lines.
        assertEquals(out, 0, run("-e", "-g", "pw.txt", "a.txt", "b.bin"));
        final List<String> lines = Files.readAllLines(dir.resolve("pw.txt"));
        assertEquals(lines.toString(), 2, lines.size());
        Files.createDirectories(dir.resolve("out"));
        for (final String line : lines) {
            // Each line is the passphrase, a tab, then the input file name.
            final String[] pair = line.split("\t");
            assertEquals(out, 0, run("-d", "-p", pair[0], "-t", "out", pair[1] + ".wzd"));
            assertSameFile(pair[1], "out/" + pair[1]);
        }
        // settings that no generated passphrase meets end the run with an error
        assertEquals(out, 2, run("-e", "-g", "none.txt", "--genpass-param={20,1,0,0,19}", "b.bin"));
        // The message text is checked as well as exit code 2.
        assertTrue(out, out.contains("could not be found"));
    }

    @Test
    public void metadataInAndOut() throws Exception {
        // The braces hold comma-separated key=value pairs that are stored in the encrypted file.
        assertEquals(out, 0, run("-e", "-p", PASS, "-m", "{name=Ann Lee,comment=for review}", "a.txt"));
        Files.createDirectories(dir.resolve("out"));
        // On decryption, -m names a file into which the stored metadata is written.
        assertEquals(out, 0, run("-d", "-p", PASS, "-t", "out", "-m", "meta.txt", "a.txt.wzd"));
        final String meta = new String(read("meta.txt"), StandardCharsets.UTF_8);
        assertTrue(meta, meta.contains("name=Ann Lee") && meta.contains("comment=for review"));
        // the written file is read back as metadata for the next encryption
        assertEquals(out, 0, run("-e", "-p", PASS, "-o", "-m", "meta.txt", "a.txt"));
        // --file reports on an encrypted file; two values means both keys read back from meta.txt
        // were kept.
        assertEquals(0, run("--file", "a.txt.wzd"));
        assertTrue(out, out.contains("metadata (2 values)"));
        // A key the program does not know makes the encryption fail.
        assertNotEquals(0, run("-e", "-p", PASS, "-o", "-m", "{nosuchkey=1}", "a.txt"));
    }

    @Test
    public void checksums() throws Exception {
        final StringBuilder md5 = new StringBuilder();
        // Two upper-case hex digits per byte, so the program must print the digest in the same
        // form.
        for (final byte x : MessageDigest.getInstance("MD5").digest(read("a.txt")))
            md5.append(String.format("%02X", x));
        assertEquals(0, run("-Hmd5", "a.txt"));
        assertTrue(out, out.contains(md5));
        assertEquals(0, run("-v", "-Hsha256", "a.txt"));
        assertTrue(out, out.contains("[SHA-256]"));
        // Exit code 3 for an unknown hash type, the same code the argument errors at the end of
        // this class give.
        assertEquals(3, run("-Hfoo", "a.txt"));
        assertTrue(out, out.contains("not a known hash type"));
    }

    @Test
    public void generatedPassphrases() throws Exception {
        // -G3 asks for three passphrases, printed one per line.
        assertEquals(0, run("-G3"));
        assertEquals(out, 3, out.trim().split("\n").length);
        // The first value is the total length, in the order TOTAL,UPPER,LOWER,SPECIAL,DIGITS that
        // --help-explain prints.
        assertEquals(0, run("--genpass=2", "--genpass-param={16,2,2,2,2}"));
        for (final String pw : out.trim().split("\n"))
            assertEquals(pw, 16, pw.length());
        assertNotEquals(0, run("-G0"));
        assertTrue(out, out.contains("positive integer"));
        // The minimum counts add up to 2+2+2+2 = 8 characters against a total of 4, and the run
        // has to fail.
        assertNotEquals(0, run("-G", "--genpass-param={4,2,2,2,2}"));
    }

    @Test
    public void informationCommands() throws Exception {
        assertEquals(0, run("--version"));
        assertTrue(out, out.contains("Version 3.4.8"));
        assertEquals(0, run("--dump-version"));
        assertEquals("3.4.8", out.trim());
        assertEquals(0, run("-h"));
        final int shortHelp = out.length();
        assertEquals(0, run("-v", "-h"));
        // -v makes the help longer than the plain -h text measured just before.
        assertTrue(out.length() > shortHelp);
        assertEquals(0, run("--help-explain"));
        assertTrue(out, out.contains("TOTAL,UPPER,LOWER,SPECIAL,DIGITS"));
        assertEquals(0, run("--sys-info"));
        assertTrue(out, out.contains("Smartcard Library Configuration"));
        assertEquals(0, run("--cryptotest"));
        assertTrue(out, out.contains("AES"));
        assertEquals(0, run("--run-platform=help"));
        assertTrue(out, out.contains("genscript"));
        assertEquals(0, run("--run-platform=genscript:ew.sh"));
        // The generated script refers to the JAR by its absolute path.
        assertTrue(new String(read("ew.sh"), StandardCharsets.UTF_8).contains(JAR));
        assertEquals(0, run("--file", "a.txt"));
        assertTrue(out, out.contains("a.txt: not a WZD file"));
    }

    @Test
    public void logControls() throws Exception {
        // -L? lists the log categories and the run ends with a non-zero code.
        assertNotEquals(0, run("-L?", "-G"));
        assertTrue(out, out.contains("categories"));
        // -Lf: sends the log to run.log, which must hold the INIT entry.
        assertEquals(0, run("-Lf:run.log", "-G"));
        assertTrue(new String(read("run.log"), StandardCharsets.UTF_8).contains("INIT"));
    }

    @Test
    public void refusalOutsideItsJarHidesPassphrase() throws Exception {
        // classes first: not run from its own JAR, so the start is refused with a block to send
        final ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Duser.home=" + dir.resolve("home"), "-cp", Path.of(JAR).resolveSibling("classes") + File.pathSeparator + JAR,
            "landelia.CheckLoad", "-utext", "-e", "-p", PASS, "a.txt").directory(dir.toFile()).redirectErrorStream(true);
        // No display, as in runWithInput, so reports go to the console.
        pb.environment().remove("DISPLAY");
        final Process p = pb.start();
        // Closing standard input means any prompt reads end of input.
        p.getOutputStream().close();
        // Reads until the child closes its output, before waitFor; unlike runWithInput, this run
        // has no time limit.
        out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 5 marks the refused start.
        assertEquals(out, 5, p.waitFor());
        // The report must not echo the passphrase that was given on the command line.
        assertFalse(out, out.contains(PASS));
        assertTrue(out, out.contains("JAR access failure") && out.contains("[landelia.CheckLoad]"));
    }

    @Test
    public void argumentErrors() throws Exception {
        // An encryption with no input files ends with exit code 3.
        assertEquals(3, run("-e", "-p", PASS));
        assertTrue(out, out.contains("No input files given"));
        // The empty passphrase is refused before any output file is made.
        assertNotEquals(0, run("-e", "-p", "", "a.txt"));
        assertTrue(out, out.contains("Empty passphrases not allowed"));
        assertFalse(Files.exists(dir.resolve("a.txt.wzd")));
        // A key length of 100 is refused with its own message.
        assertNotEquals(0, run("-e", "-p", PASS, "-K", "100", "a.txt"));
        assertTrue(out, out.contains("not a valid AES key length"));
        // An unknown value for this option is an argument error too, with exit code 3.
        assertEquals(3, run("-e", "-p", PASS, "--hmac-e17=sometimes", "a.txt"));
    }
}
