package landelia.util;

import landelia.Log;
import landelia.io.WzdException;

import java.security.SecureRandom;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Makes random passphrases meeting a {@link PassGenSettings}.  Each character is drawn uniformly
 * from the union of the classes the settings allow, and a candidate is kept only if it holds
 * enough characters of every class, so each acceptable passphrase is equally likely.
 */
public class PasswordGenerator {
    private static final Logger LOGGER = Log.getFor(Log.Cat.PASSGEN, PasswordGenerator.class);

    /** Candidates tried before {@link #generate} gives up. */
    static final int MAX_ATTEMPTS = 20000;

    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String DIGITS = "0123456789";

    private final PassGenSettings settings;
    private final SecureRandom rng;
    /** Every allowed character, each tagged in {@link #classOf} with its class index. */
    private final char[] pool;
    private final char[] classOf;
    /** Least count per class, in the order upper, lower, special, digits. */
    private final int[] mins;

    /** @throws WzdException if no secure random number generator can be had */
    public PasswordGenerator(final PassGenSettings settings) throws WzdException {
        this.settings = settings;
        this.rng = SPRNG.rng(WzdException.class, "No secure random number generator for passphrases");
        final String[] classes = { UPPER, LOWER, settings.getSpecialChars(), DIGITS };
        this.mins = new int[] { settings.getUpper(), settings.getLower(), settings.getSpecial(), settings.getDigits() };
        final StringBuilder chars = new StringBuilder(), tags = new StringBuilder();
        for (int c = 0; c < classes.length; ++c) {
            if (mins[c] == 0) continue;
            for (final char ch : classes[c].toCharArray()) {
                if (chars.indexOf(String.valueOf(ch)) >= 0) continue;  // a character counts once
                chars.append(ch);
                tags.append((char) c);
            }
        }
        this.pool = chars.toString().toCharArray();
        this.classOf = tags.toString().toCharArray();
    }

    /**
     * A new passphrase, or null if none meeting the settings turned up in {@link #MAX_ATTEMPTS}
     * tries (settings that demand nearly all of a small class).  The caller should wipe the
     * array after use.
     */
    public char[] generate() {
        final int total = settings.getTotal();
        final char[] out = new char[total];
        final int[] have = new int[mins.length];
        for (int attempt = 0; attempt < MAX_ATTEMPTS; ++attempt) {
            Arrays.fill(have, 0);
            for (int i = 0; i < total; ++i) {
                final int k = rng.nextInt(pool.length);
                out[i] = pool[k];
                have[classOf[k]]++;
            }
            boolean ok = true;
            for (int c = 0; c < mins.length; ++c) ok &= have[c] >= mins[c];
            if (ok) return out;
        }
        Arrays.fill(out, (char) 0);
        LOGGER.warn("No passphrase meeting the settings found in {} attempts", MAX_ATTEMPTS);
        return null;
    }
}
