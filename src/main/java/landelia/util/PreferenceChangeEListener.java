package landelia.util;

/**
 * Notified by {@link PreferenceManager} after an enum-valued preference changes, with the new
 * value already converted to the enum constant.
 */
public interface PreferenceChangeEListener<E extends Enum<E>> {
    void preferenceChange(E newVal);
}
