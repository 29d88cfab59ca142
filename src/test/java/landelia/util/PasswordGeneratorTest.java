/*
 * Checks that PasswordGenerator output fits its PassGenSettings: exact length and at least the
 * requested count from each character class. Each case samples 50 passwords because the output is
 * random. Settings that are almost impossible to meet must give null.
 */
package landelia.util;

import static org.junit.Assert.*;

import landelia.BuildConfig;

import org.junit.Test;

public class PasswordGeneratorTest {

    /**
     * Counts the characters of p that occur in chars, counting each repeat.
     */
    private static int count(final char[] p, final String chars) {
        int n = 0;
        for (char c : p) if (chars.indexOf(c) >= 0) ++n;
        return n;
    }

    @Test
    public void builtInSettingsMeetTheEditionMinimums() throws Exception {
        final PasswordGenerator gen = new PasswordGenerator(PassGenSettings.builtIn());
        for (int i = 0; i < 50; ++i) {
            final char[] p = gen.generate();
            // The built-in settings give exactly the configured minimum length.
            assertEquals(BuildConfig.Mins.passLength, p.length);
            assertTrue(count(p, "ABCDEFGHIJKLMNOPQRSTUVWXYZ") >= BuildConfig.Mins.capLetters);
            assertTrue(count(p, "abcdefghijklmnopqrstuvwxyz") >= BuildConfig.Mins.lowerLetters);
            assertTrue(count(p, PassGenSettings.DEFAULT_SPECIALS) >= BuildConfig.Mins.specialChars);
            assertTrue(count(p, "0123456789") >= BuildConfig.Mins.numbers);
        }
    }

    @Test
    public void zeroLeavesAClassOutAndCountsAreMinimums() throws Exception {
        final PasswordGenerator gen = new PasswordGenerator(PassGenSettings.fromExpression("{16,2,3,0,4}"));
        for (int i = 0; i < 50; ++i) {
            final char[] p = gen.generate();
            assertEquals(16, p.length);
            // All 16 characters are letters or digits, so a special count of 0 must leave special
            // characters out entirely.
            assertEquals(16, count(p, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"));
            // The counts are lower bounds: more of a class is allowed.
            assertTrue(count(p, "ABCDEFGHIJKLMNOPQRSTUVWXYZ") >= 2);
            assertTrue(count(p, "abcdefghijklmnopqrstuvwxyz") >= 3);
            assertTrue(count(p, "0123456789") >= 4);
        }
    }

    @Test
    public void nearlyImpossibleSettingsGiveNull() throws Exception {
        // 19 digits out of 20 drawn from 36 characters practically never happens
        assertNull(new PasswordGenerator(PassGenSettings.fromExpression("{20,1,0,0,19}")).generate());
    }
}
