package landelia.util;

import landelia.BuildConfig;
import landelia.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Parameters of the {@link PasswordGenerator}: the total length, and for each character class
 * (upper-case letters, lower-case letters, special characters, digits) the least number of
 * characters from it.  A class given 0 is left out of the passphrase altogether.
 * <p>
 * Settings come from the built-in parameters of this edition ({@link BuildConfig.Mins}), from a
 * brace expression {@code {TOTAL,UPPER,LOWER,SPECIAL,DIGITS}}, or from a file in the format of
 * the saved {@code passgen.conf}: properties with those five keys and {@code SPECIAL_CHARS}, the
 * special characters to use, which an expression cannot change.  Where the edition enforces its
 * minimums ({@link BuildConfig#keyPasswordsEnforceHardMinimums}), every value is raised to at
 * least its minimum whatever the source.</p>
 */
public final class PassGenSettings {
    private static final Logger LOGGER = Log.getFor(Log.Cat.PASSGEN, PassGenSettings.class);

    /** Name of the saved settings among the configuration files. */
    static final String FILENAME = "passgen.conf";

    private static final String[] KEYS = { "TOTAL", "UPPER", "LOWER", "SPECIAL", "DIGITS" };
    private static final String SPECIAL_CHARS_KEY = "SPECIAL_CHARS";

    /** Special characters used unless the settings file names others. */
    static final String DEFAULT_SPECIALS = "!#$%&()*+,-./:;<=>?@[]^_{|}~";

    /** Defaults of this run, set by {@link #setDefaults}; null to use the saved file. */
    private static PassGenSettings defaults = null;

    private final int total, upper, lower, special, digits;
    private final String specialChars;

    /**
     * @throws IllegalArgumentException if a count is negative, the total is under 1 or below the
     *         sum of the class counts, every class is 0, or specials are asked for with none to
     *         draw from
     */
    public PassGenSettings(final int total, final int upper, final int lower, final int special,
                           final int digits, final String specialChars) {
        final boolean hard = BuildConfig.keyPasswordsEnforceHardMinimums;
        this.total   = hard ? Math.max(total,   BuildConfig.Mins.passLength)   : total;
        this.upper   = hard ? Math.max(upper,   BuildConfig.Mins.capLetters)   : upper;
        this.lower   = hard ? Math.max(lower,   BuildConfig.Mins.lowerLetters) : lower;
        this.special = hard ? Math.max(special, BuildConfig.Mins.specialChars) : special;
        this.digits  = hard ? Math.max(digits,  BuildConfig.Mins.numbers)      : digits;
        this.specialChars = specialChars;

        if (Math.min(Math.min(this.upper, this.lower), Math.min(this.special, this.digits)) < 0)
            throw new IllegalArgumentException("Character counts may not be negative");
        if (this.total < 1)
            throw new IllegalArgumentException("The total length must be at least 1");
        final int sum = this.upper + this.lower + this.special + this.digits;
        if (sum == 0)
            throw new IllegalArgumentException("At least one character class must be above 0");
        if (sum > this.total)
            throw new IllegalArgumentException(String.format(
                    "The character counts (%d in all) exceed the total length %d", sum, this.total));
        if (this.special > 0 && (specialChars == null || specialChars.isEmpty()))
            throw new IllegalArgumentException("Special characters are required but none are given");
    }

    /** The built-in parameters of this edition. */
    static PassGenSettings builtIn() {
        return new PassGenSettings(BuildConfig.Mins.passLength, BuildConfig.Mins.capLetters,
                BuildConfig.Mins.lowerLetters, BuildConfig.Mins.specialChars,
                BuildConfig.Mins.numbers, DEFAULT_SPECIALS);
    }

    /**
     * The settings in effect: those given to {@link #setDefaults} in this run, else those saved
     * in {@code passgen.conf}, else the built-in ones.  An unreadable saved file is logged and
     * passed over.
     */
    public static PassGenSettings getSettings() {
        synchronized (PassGenSettings.class) {
            if (defaults != null) return defaults;
        }
        final Path saved = FileUtils.getConfigFile(FILENAME);
        if (Files.exists(saved)) {
            try {
                return getSettings(saved);
            } catch (IOException | IllegalArgumentException e) {
                LOGGER.warn("Ignoring saved generator settings {}:  {}", saved, Log.d(e));
            }
        }
        return builtIn();
    }

    /**
     * Reads settings from a file in the {@code passgen.conf} format.  Keys it lacks keep their
     * built-in values.
     * @throws IllegalArgumentException if a value is not a whole number or the settings are
     *         invalid
     */
    public static PassGenSettings getSettings(final Path file) throws IOException {
        final Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        }
        final PassGenSettings base = builtIn();
        final int[] v = base.counts();
        for (int i = 0; i < KEYS.length; ++i) {
            final String s = props.getProperty(KEYS[i]);
            if (s != null) v[i] = parseCount(KEYS[i], s);
        }
        return new PassGenSettings(v[0], v[1], v[2], v[3], v[4],
                props.getProperty(SPECIAL_CHARS_KEY, base.specialChars));
    }

    /**
     * Parses {@code {TOTAL,UPPER,LOWER,SPECIAL,DIGITS}}, e.g. {@code {12,2,2,0,1}}; the special
     * characters are the built-in ones.
     * @throws IllegalArgumentException if the expression is not of that form or its settings are
     *         invalid
     */
    public static PassGenSettings fromExpression(final String expr) {
        final String t = expr.trim();
        if (!t.startsWith("{") || !t.endsWith("}"))
            throw new IllegalArgumentException("Expected {TOTAL,UPPER,LOWER,SPECIAL,DIGITS} but got '" + expr + "'");
        final String[] parts = t.substring(1, t.length() - 1).split(",", -1);
        if (parts.length != KEYS.length)
            throw new IllegalArgumentException(String.format(
                    "Expected %d values in {TOTAL,UPPER,LOWER,SPECIAL,DIGITS} but got %d", KEYS.length, parts.length));
        final int[] v = new int[KEYS.length];
        for (int i = 0; i < KEYS.length; ++i) v[i] = parseCount(KEYS[i], parts[i]);
        return new PassGenSettings(v[0], v[1], v[2], v[3], v[4], DEFAULT_SPECIALS);
    }

    private static int parseCount(final String key, final String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(key + " is not a whole number: '" + value.trim() + "'");
        }
    }

    /** Makes {@code pgs} the settings {@link #getSettings()} returns for the rest of this run. */
    public static synchronized void setDefaults(final PassGenSettings pgs) {
        defaults = pgs;
    }

    /** Saves these settings as {@code passgen.conf}, and makes them the defaults of this run. */
    public void save() throws IOException {
        final Properties props = new Properties();
        final int[] v = counts();
        for (int i = 0; i < KEYS.length; ++i) props.setProperty(KEYS[i], Integer.toString(v[i]));
        props.setProperty(SPECIAL_CHARS_KEY, specialChars);
        final FileUtils.OpenConfigFile ocf = FileUtils.writingConfigFile(FILENAME);
        if (ocf == null || ocf.writer == null)
            throw new IOException("Cannot write " + FileUtils.getConfigFile(FILENAME));
        try (OutputStream out = ocf.restream()) {
            props.store(out, "Passphrase generator settings");
        }
        setDefaults(this);
    }

    private int[] counts() {
        return new int[] { total, upper, lower, special, digits };
    }

    public int getTotal()   { return total; }
    public int getUpper()   { return upper; }
    public int getLower()   { return lower; }
    public int getSpecial() { return special; }
    public int getDigits()  { return digits; }

    /** The special characters to draw from. */
    public String getSpecialChars() { return specialChars; }

}
