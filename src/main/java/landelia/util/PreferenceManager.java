package landelia.util;

import landelia.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * The user's persistent preferences.  Values are strings, kept in a properties file among the
 * configuration files in the application data location (see {@link FileUtils#getConfigFile}),
 * and saved on every change.  Keys
 * never stored by the user answer with their built-in default.
 */
public class PreferenceManager {
    private static final Logger LOGGER = Log.getFor(Log.Cat.PREFS, PreferenceManager.class);

    /** Name of the preferences file in the application data directory. */
    static final String FILENAME = "preferences.properties";

    private static final Properties DEFAULTS = new Properties();
    static {
        DEFAULTS.setProperty("aes", "128");
        DEFAULTS.setProperty("guilaf", "system");
        DEFAULTS.setProperty("delete_files", "ASK");
        DEFAULTS.setProperty("delete_files_securely", "false");
        DEFAULTS.setProperty("files_ask_save", "false");
        DEFAULTS.setProperty("show_metadata", "false");
        DEFAULTS.setProperty("show_passphrases", "false");
        DEFAULTS.setProperty("restore_archive_attributes", "false");
        DEFAULTS.setProperty("renderer_name_style", "NAME");
        DEFAULTS.setProperty("renderer_tooltip_visible", "true");
        DEFAULTS.setProperty("file_list_sort_by_extension", "false");
        DEFAULTS.setProperty("clipboard_clear_delay", "30");
    }

    private static PreferenceManager SINGLETON = null;

    private final Path file;
    private final Properties values = new Properties(DEFAULTS);
    private final Map<String, List<PreferenceChangeListener>> listeners = new ConcurrentHashMap<>();

    /** The preferences of the running user, loaded on first use. */
    public static synchronized PreferenceManager getPreferences() {
        if (SINGLETON == null) {
            SINGLETON = new PreferenceManager(FileUtils.getConfigFile(FILENAME));
        }
        return SINGLETON;
    }

    /** Loads the preferences kept in {@code file}; a missing file leaves all defaults. */
    PreferenceManager(final Path file) {
        this.file = file;
        try (InputStream in = Files.newInputStream(file)) {
            values.load(in);
        } catch (NoSuchFileException e) {
            LOGGER.debug("No preferences at {}, using defaults", file);
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.warn("Failed to read preferences from {}, using defaults:  {}", file, Log.d(e));
        }
    }

    /** The value of {@code key}, its default if never set, or null for an unknown key. */
    public String get(final String key) {
        return values.getProperty(key);
    }

    public boolean getAsBoolean(final String key) {
        return Boolean.parseBoolean(get(key));
    }

    /** @throws NumberFormatException if the value is not an integer */
    public int getAsInteger(final String key) {
        return Integer.parseInt(get(key));
    }

    /** @throws IllegalArgumentException if the value names no constant of {@code type} */
    public <E extends Enum<E>> E getAsEnum(final String key, final Class<E> type) {
        return Enum.valueOf(type, get(key));
    }

    /**
     * Stores the string form of {@code value} under {@code key} and writes the preferences file,
     * then tells the listeners of {@code key}.  Nothing happens when the value is unchanged.
     */
    public void put(final String key, final Object value) {
        final String val = String.valueOf(value);
        synchronized (this) {
            if (val.equals(values.getProperty(key))) return;
            values.setProperty(key, val);
            save();
        }
        LOGGER.debug("Preference {} set to '{}'", key, val);
        final List<PreferenceChangeListener> ls = listeners.get(key);
        if (ls != null) {
            final PreferenceChangeEvent pce = new PreferenceChangeEvent(val);
            for (PreferenceChangeListener l : ls) l.preferenceChange(pce);
        }
    }

    private void save() {
        try {
            FileUtils.ensureDir(file.toAbsolutePath().getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                values.store(out, "Encryption Wizard preferences");
            }
        } catch (IOException | RuntimeException | Error e) {
            LOGGER.warn("Failed to save preferences to {}:  {}", file, Log.d(e));
        }
    }

    /** Registers {@code pcl} to hear of every later change of {@code key}. */
    public void addListener(final String key, final PreferenceChangeListener pcl) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(pcl);
    }

    /** As {@link #addListener}, handing the new value over as a constant of {@code type}. */
    public <E extends Enum<E>> void addEnumListener(final String key, final Class<E> type,
                                                    final PreferenceChangeEListener<E> pcl) {
        addListener(key, pce -> pcl.preferenceChange(Enum.valueOf(type, pce.getNewValue())));
    }
}
