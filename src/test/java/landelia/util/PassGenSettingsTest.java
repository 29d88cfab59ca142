/*
 * Covers the two ways PassGenSettings is built: fromExpression parses a braced list of five
 * integers, read back through the getters as total, upper, lower, special and digits, and
 * getSettings reads KEY=VALUE lines from a file. Both refuse bad input with
 * IllegalArgumentException carrying a message.
 */
package landelia.util;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;

import landelia.BuildConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PassGenSettingsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fails when the expression is accepted, and also requires the refusal to carry a message.
     */
    private static void assertRejected(final String expr) {
        try {
            PassGenSettings.fromExpression(expr);
            fail("accepted " + expr);
        } catch (IllegalArgumentException expected) {
            assertNotNull(expected.getMessage());
        }
    }

    @Test
    public void expressionParsesAndBadOnesAreRejected() {
        // Spaces around the braces, commas and numbers are allowed: " { 12, 2,2,0 ,1} " reads as
        // 12, 2, 2, 0, 1.
        final PassGenSettings s = PassGenSettings.fromExpression(" { 12, 2,2,0 ,1} ");
        assertArrayEquals(new int[] { 12, 2, 2, 0, 1 },
                new int[] { s.getTotal(), s.getUpper(), s.getLower(), s.getSpecial(), s.getDigits() });
        // Rejected shapes in order: no braces, four numbers, six numbers, a non-number, all zeros,
        // zero counts in every class, counts summing to 4 over a total of 3, and a negative count.
        for (String bad : new String[] { "12,1,1,1,1", "{12,1,1,1}", "{12,1,1,1,1,1}", "{12,x,1,1,1}",
                "{0,0,0,0,0}", "{12,0,0,0,0}", "{3,1,1,1,1}", "{12,-1,1,1,1}" })
            assertRejected(bad);
    }

    @Test
    public void fileKeepsBuiltInsForMissingKeysAndRejectsBadValues() throws Exception {
        final Path f = tmp.newFile("passgen.conf").toPath();
        Files.write(f, "TOTAL=20\nSPECIAL=3\nSPECIAL_CHARS=#@\n".getBytes());
        final PassGenSettings s = PassGenSettings.getSettings(f);
        assertEquals(20, s.getTotal());
        assertEquals(3, s.getSpecial());
        // Keys missing from the file keep the built-in minimums from BuildConfig.Mins.
        assertEquals(BuildConfig.Mins.capLetters, s.getUpper());
        assertEquals(BuildConfig.Mins.numbers, s.getDigits());
        assertEquals("#@", s.getSpecialChars());

        Files.write(f, "TOTAL=twelve\n".getBytes());
        try {
            PassGenSettings.getSettings(f);
            fail("accepted a non-number");
        } catch (IllegalArgumentException expected) {
            // The refusal names the key whose value could not be read.
            assertTrue(expected.getMessage().contains("TOTAL"));
        }
    }
}
