/*
 * Round-trips random files of several sizes through EEEncode, wrapping and then unwrapping, and
 * compares the bytes. Sizes 0 to 3 cover empty input and every remainder of a three-byte base64
 * group; 57 bytes encode to exactly one 76-character line, and 100000 spans many lines. The
 * wrapped file is also read as ASCII to check the header lines, the quoting of the stored name and
 * the line length. A last case unwraps bare MIME base64 that has no headers.
 */
package landelia.swingworker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Random;

import org.junit.Test;

/** MIME wrapping (RFC 2045) and unwrapping give back the same bytes. */
public class EEEncodeTest {
    /**
     * Runs the task on the calling thread, then get returns the path it produced; the stored name
     * contains a slash and quotes, which the header must escape.
     */
    private static Path run(final Path in, final Path out, final boolean wrap) throws Exception {
        final EEEncode task = new EEEncode(in, "dir/some \"file\".bin", out, wrap);
        task.run();
        return task.get();
    }

    @Test
    public void roundTripsByteForByte() throws Exception {
        final Path dir = Files.createTempDirectory("eeencode");
        final Random rnd = new Random(7);
        for (int size : new int[] { 0, 1, 2, 3, 57, 100000 }) {
            final byte[] data = new byte[size];
            rnd.nextBytes(data);
            final Path in = Files.write(dir.resolve("in" + size), data);
            final Path wrapped = run(in, dir.resolve("w" + size), true);
            final Path back = run(wrapped, dir.resolve("o" + size), false);
            assertArrayEquals(data, Files.readAllBytes(back));

            final String text = Files.readString(wrapped, StandardCharsets.US_ASCII);
            assertTrue(text.startsWith("MIME-Version: 1.0\r\nContent-Type: application/octet-stream; "
                + "name=\"dir/some \\\"file\\\".bin\"\r\n"));
            // The body starts after the first blank line, the CRLF pair that ends the headers.
            final String body = text.substring(text.indexOf("\r\n\r\n") + 4);
            for (String line : body.split("\r\n")) {
                assertTrue(line.length() <= 76);
            }
            // Decodes with the JDK's MIME decoder rather than EEEncode, so the length check does
            // not depend on the code under test.
            assertEquals(size, Base64.getMimeDecoder().decode(body.trim()).length);
        }

        // base64 text without MIME headers, as other tools write it
        final Path plain = Files.write(dir.resolve("plain.b64"), Base64.getMimeEncoder().encode(new byte[] { 0, -1, 42 }));
        assertArrayEquals(new byte[] { 0, -1, 42 }, Files.readAllBytes(run(plain, dir.resolve("plain"), false)));
    }
}
