/*
 * Runs encryption, decryption, archiving and expansion through WzdTransformer on files in a
 * per-test temporary folder. Each job uses one call order: clear the handler, prepare
 * destinations, run the safety checks, then transform. The encrypt helper writes random bytes to
 * data.bin, encrypts them under the fixed passphrase and deletes the plaintext, so a data.bin
 * found later can only come from decryption. Outcomes are read from getErrors, getWarnings and
 * isFailed, and from which files exist afterwards. A failing close is injected by replacing an
 * entry of the transformer's private output stream array through reflection, between preparing
 * destinations and transforming.
 */
package landelia.io;

import static org.junit.Assert.*;

import landelia.Constants.UserChoice;
import landelia.io.WzdTransformer.Mode;
import landelia.io.WzdTransformer.Params;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The WZD jobs through WzdTransformer, driven as CommandLineMode drives it. */
public class WzdTransformerTest {

    /**
     * Gives each test a fresh folder, so the fixed name data.bin never collides between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The factories take an array of char arrays; PW[0] is passed on its own where one passphrase
     * is wrapped by the helper.
     */
    private static final char[][] PW = { "Correct-Horse-9".toCharArray() };

    /**
     * Seeding with the length makes the content repeatable: the same size always yields the same
     * bytes on every run.
     */
    static byte[] random(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    /**
     * prepareDestinations must come before doTransform, since it fills the outputs that the
     * transform writes; setHandler(null) clears any handler first.
     */
    private static WzdTransformer run(WzdTransformer t, Mode m) throws Exception {
        t.setHandler(null);
        t.prepareDestinations(m);
        t.doSafetyChecks();
        t.doTransform(m);
        return t;
    }

    private static EWFile[] files(Path p) {
        return new EWFile[] { new EWFile(p.toFile()) };
    }

    /**
     * Null destination means the output is written beside the input, which is where the tests look
     * for data.bin.
     */
    private static WzdTransformer decrypt(Path wzd, char[] pw, Params p) throws Exception {
        return run(WzdTransformer.getDecryptExpanding(files(wzd), null, new char[][] { pw }, null, p), Mode.DECRYPT);
    }

    /** Encrypts data to data.bin.wzd and removes data.bin. */
    private Path encrypt(byte[] data, WzdMeta meta) throws Exception {
        // newFile throws if data.bin already exists, so encrypt can run only once per test.
        Path f = tmp.newFile("data.bin").toPath();
        Files.write(f, data);
        Params p = new Params();
        // The key size is read back from the header in encryptDecryptWithMetadata.
        p.keySize = 256;
        WzdTransformer t = run(WzdTransformer.getEncrypting(files(f), null, meta, PW, null, p), Mode.ENCRYPT);
        assertEquals(Collections.emptyList(), t.getErrors());
        assertFalse(t.isFailed()); // CommandLineMode's exit status
        Files.delete(f);
        // The encrypted name is the input name with .wzd appended.
        return f.resolveSibling("data.bin.wzd");
    }

    /** Runs the job with an output whose first close fails after writing, as on a full disk. */
    private static WzdTransformer runFailingClose(WzdTransformer t, Mode m) throws Exception {
        t.setHandler(null);
        t.prepareDestinations(m);
        // The array is filled by prepareDestinations, so the swap has to come after that call and
        // before doTransform.
        Field f = WzdTransformer.class.getDeclaredField("outputStreams");
        f.setAccessible(true);
        OutputStream[] outs = (OutputStream[]) f.get(t);
        // Only the first output is wrapped. Its first close writes through and closes the real
        // stream, then throws, so the bytes are on disk while the job sees a failed close; any
        // later close succeeds.
        outs[0] = new FilterOutputStream(outs[0]) {
            boolean failed;
            @Override public void close() throws IOException {
                super.close();
                if (!failed) { failed = true; throw new IOException("No space left on device"); }
            }
        };
        // The safety checks are skipped on this path; only the transform's handling of the close
        // is exercised.
        t.doTransform(m);
        return t;
    }

    private static void flipLastByte(Path f) throws Exception {
        byte[] b = Files.readAllBytes(f);
        // Flips one bit of the last byte and keeps the length, so the header and passphrase checks
        // still pass and only content verification can fail.
        b[b.length - 1] ^= 1;
        Files.write(f, b);
    }

    @Test
    public void encryptDecryptWithMetadata() throws Exception {
        byte[] data = random(100000);
        // The escaped comma keeps "one, two" as a single value, which gives the two entries
        // counted below.
        Path wzd = encrypt(data, WzdMeta.newFromExpression("{name=A. Sender, comment=one\\, two}"));
        EWFile ew = new EWFile(wzd.toFile());
        assertTrue(ew.isEncrypted());
        assertEquals(256, ew.getAESKeySize());
        assertEquals(2, ew.metadata().count());

        Params p = new Params();
        // The metadata file holds a comment line naming the input, then one key=value line per
        // entry, with the escape removed.
        p.metaOutput = tmp.getRoot().toPath().resolve("meta.txt");
        assertEquals(Collections.emptyList(), decrypt(wzd, PW[0], p).getErrors());
        assertArrayEquals(data, Files.readAllBytes(wzd.resolveSibling("data.bin")));
        assertEquals(Arrays.asList("# data.bin.wzd", "name=A. Sender", "comment=one, two"), Files.readAllLines(p.metaOutput));
    }

    @Test
    public void wrongPassphraseAndTamperedMacRejected() throws Exception {
        Path wzd = encrypt(random(1000), null);
        Path out = wzd.resolveSibling("data.bin");

        // A wrong passphrase must fail before any output is created.
        WzdTransformer t = decrypt(wzd, "wrong".toCharArray(), new Params());
        String errors = t.getErrors().toString();
        assertTrue(errors, errors.contains("Invalid passphrase used to decrypt file."));
        assertTrue(t.isFailed());
        assertFalse(Files.exists(out));

        // With the right passphrase the flipped bit is the only fault left.
        flipLastByte(wzd);
        errors = decrypt(wzd, PW[0], new Params()).getErrors().toString();
        assertTrue(errors, errors.contains("Verification of file contents failed."));
        assertFalse(Files.exists(out));
    }

    @Test
    public void failedOutputCloseIsFailureAndKeepsInput() throws Exception {
        Path wzd = encrypt(random(1000), null);
        // A failed output close counts as a failed job and leaves no data.bin, even though the
        // bytes were written.
        assertTrue(runFailingClose(WzdTransformer.getDecryptExpanding(files(wzd), null, PW, null, new Params()), Mode.DECRYPT).isFailed());
        assertFalse(Files.exists(wzd.resolveSibling("data.bin")));

        Params p = new Params();
        p.keySize = 256;
        // The .wzd file itself is encrypted again here; with deleteInput set, the failed close
        // must still leave it in place.
        p.deleteInput = true;
        assertTrue(runFailingClose(WzdTransformer.getEncrypting(files(wzd), null, null, PW, null, p), Mode.ENCRYPT).isFailed());
        assertTrue(Files.exists(wzd));
    }

    /** Encrypting x.wzd, x and b would write x's output over the input x.wzd. */
    @Test
    public void outputEqualToAnInputRefused() throws Exception {
        Path dir = tmp.newFolder("many").toPath();
        List<EWFile> in = new ArrayList<>();
        // Files.write returns the path it wrote, so each file is created and wrapped in one step,
        // holding its own name as bytes.
        for (String n : new String[] { "x.wzd", "x", "b" }) in.add(new EWFile(Files.write(dir.resolve(n), n.getBytes()).toFile()));
        Params p = new Params();
        // ALWAYS rules out a refusal caused by an output that already exists, so the error has to
        // come from the input clash.
        p.overwriteOutput = UserChoice.ALWAYS;
        WzdTransformer t = WzdTransformer.getEncrypting(in.toArray(new EWFile[0]), null, null, PW, null, p);
        t.setHandler(null);
        // The clash is reported by prepareDestinations alone; no transform runs.
        t.prepareDestinations(Mode.ENCRYPT);
        assertTrue(t.isFailed());
        assertTrue(t.getErrors().toString(), t.getErrors().toString().contains("is also being used as an input"));
    }

    /** A file outside its base gets its encrypted name proposed next to itself. */
    @Test
    public void outputProposalForFileOutsideBase() {
        EWFile ew = new EWFile(Paths.get("/srv/in/data.bin"), Paths.get("/home/u"));
        assertEquals(Paths.get("/srv/in/data.bin.wzd"), ew.safeTransform(true, ".wzd"));
    }

    /**
     * A large file failing its MAC is decrypted once more with a one-byte buffer (possible error
     * 17); with --hmac-e17=ignore the output is kept, and must hold the plaintext exactly once.
     */
    @Test
    public void possibleError17RestartRewritesOutputExactly() throws Exception {
        // Large input, so the MAC failure takes the one-byte-buffer retry described above.
        byte[] data = random(5300000);
        Path wzd = encrypt(data, null);
        flipLastByte(wzd);
        Params p = new Params();
        // ALWAYS answers the ignore question without asking, so the MAC failure is reported as
        // warnings instead of errors.
        p.ignoreE17 = UserChoice.ALWAYS;
        WzdTransformer t = decrypt(wzd, PW[0], p);
        assertEquals(Collections.emptyList(), t.getErrors());
        // Two warnings and no errors, and the output must equal the input byte for byte, so the
        // retry cannot have appended a second copy.
        assertEquals(2, t.getWarnings().size());
        assertArrayEquals(data, Files.readAllBytes(wzd.resolveSibling("data.bin")));
    }

    @Test
    public void archiveAndExpandCompressedFolder() throws Exception {
        Path dir = tmp.newFolder("in").toPath();
        byte[] big = random(70000);
        // The first 30000 bytes are one repeated value, which gives the compressor something to
        // shrink; the rest stays random.
        Arrays.fill(big, 0, 30000, (byte) 'x');
        Files.write(Files.createDirectory(dir.resolve("sub")).resolve("big.bin"), big);
        Files.write(dir.resolve("a.txt"), "alpha".getBytes());
        List<EWFile> in = new ArrayList<>();
        // Expands the folder into the input list, and the folder name "in" is kept as the first
        // path element of the expanded output.
        new EWFile(dir.toFile()).expandInto(in);

        Params p = new Params();
        p.keySize = 128;
        p.compress = true;
        // The whole archive goes to this one .wza path, passed as the destination string.
        Path wza = tmp.getRoot().toPath().resolve("x.wza");
        assertEquals(Collections.emptyList(), run(WzdTransformer.getArchiving(in.toArray(new EWFile[0]),
                     wza.toString(), null, PW, null, p), Mode.ARCHIVE).getErrors());

        Path out = tmp.getRoot().toPath().resolve("out");
        // Expanding into out rebuilds the tree beneath it, so the files appear under out/in.
        assertEquals(Collections.emptyList(), run(WzdTransformer.getDecryptExpanding(files(wza),
                     out.toString(), PW, null, new Params()), Mode.EXPAND).getErrors());
        assertArrayEquals(big, Files.readAllBytes(out.resolve("in/sub/big.bin")));
        assertEquals("alpha", new String(Files.readAllBytes(out.resolve("in/a.txt"))));
    }
}
