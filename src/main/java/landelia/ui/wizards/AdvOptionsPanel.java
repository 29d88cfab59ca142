package landelia.ui.wizards;

import landelia.util.CryptoUtils;
import landelia.util.PreferenceManager;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The advanced options not in the Options menu: AES key size (also the text mode default for
 * {@code -K}), clipboard clear delay, look and feel (used from the next start) and restoring
 * archived file attributes. Nothing is stored until {@link #saveAllPrefs()}.
 */
@SuppressWarnings("serial")
public class AdvOptionsPanel extends JPanel {
    private final PreferenceManager prefs;
    private final JComboBox<String> aes;
    private final JSpinner clipDelay;
    private final JComboBox<String> laf = new JComboBox<>(new String[] { "system", "nimbus" });
    private final JCheckBox restoreAttrs = new JCheckBox("Restore file attributes when expanding archives");

    private AdvOptionsPanel(final PreferenceManager prefs) {
        super(new GridLayout(0, 2, 6, 4));
        this.prefs = prefs;
        // larger keys only where the platform allows them
        aes = new JComboBox<>(CryptoUtils.unlimitedKeys()
                ? new String[] { "128", "192", "256" } : new String[] { "128" });
        aes.setSelectedItem(prefs.get("aes"));
        clipDelay = new JSpinner(new SpinnerNumberModel(Math.max(0, prefs.getAsInteger("clipboard_clear_delay")),
                0, 3600, 5));
        laf.setSelectedItem(prefs.get("guilaf").toLowerCase());
        restoreAttrs.setSelected(prefs.getAsBoolean("restore_archive_attributes"));

        add(new JLabel("AES key size (bits):"));
        add(aes);
        add(new JLabel("Clear clipboard after (seconds, 0 = never):"));
        add(clipDelay);
        add(new JLabel("Look and feel (from next start):"));
        add(laf);
        add(restoreAttrs);
    }

    /** A panel showing the current values of {@code prefs}. */
    public static AdvOptionsPanel getPanel(final PreferenceManager prefs) {
        return new AdvOptionsPanel(prefs);
    }

    /** Stores every value shown; each change reaches that preference's listeners. */
    public void saveAllPrefs() {
        prefs.put("aes", aes.getSelectedItem());
        prefs.put("clipboard_clear_delay", clipDelay.getValue());
        prefs.put("guilaf", laf.getSelectedItem());
        prefs.put("restore_archive_attributes", restoreAttrs.isSelected());
    }

    /** Seconds after which copied sensitive data is cleared from the clipboard; 0 or less: never. */
    public static int getClipboardClearDelay() {
        return PreferenceManager.getPreferences().getAsInteger("clipboard_clear_delay");
    }
}
