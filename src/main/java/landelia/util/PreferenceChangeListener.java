package landelia.util;

/**
 * Notified by {@link PreferenceManager} after the preference it was registered for changes.
 */
public interface PreferenceChangeListener {
    void preferenceChange(PreferenceChangeEvent pce);
}
