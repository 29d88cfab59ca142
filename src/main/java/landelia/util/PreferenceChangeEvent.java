package landelia.util;

/**
 * Tells a {@link PreferenceChangeListener} the value a preference has just been given.
 */
public class PreferenceChangeEvent {
    private final String newValue;

    public PreferenceChangeEvent(final String newValue) {
        this.newValue = newValue;
    }

    /** The new value in its stored string form, e.g. "true", "256" or an enum constant name. */
    public String getNewValue() {
        return newValue;
    }
}
