/*
 * Checks that values put through one PreferenceManager are read back by a new instance on the same
 * file, that keys never put return built-in defaults, and that listeners fire only when a stored
 * value changes.
 */
package landelia.util;

import static org.junit.Assert.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreferenceManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Stands for the delete rule GuiMode keeps under "delete_files". */
    enum DeleteInputOption { NEVER, ALWAYS, ASK }

    @Test
    public void valuesPersistAcrossInstancesAndDefaultsFillTheRest() throws Exception {
        // The file sits inside a folder that does not exist before the first put.
        final Path file = tmp.getRoot().toPath().resolve("config-x").resolve(PreferenceManager.FILENAME);
        final PreferenceManager first = new PreferenceManager(file);
        // Built-in defaults before anything is stored: 128 for aes and false for show_metadata.
        assertEquals(128, first.getAsInteger("aes"));
        assertFalse(first.getAsBoolean("show_metadata"));
        first.put("aes", 256);
        // The enum is stored as its name() string and turned back into the constant by getAsEnum.
        first.put("delete_files", DeleteInputOption.ALWAYS.name());

        final PreferenceManager second = new PreferenceManager(file);
        assertEquals(256, second.getAsInteger("aes"));
        assertEquals(DeleteInputOption.ALWAYS, second.getAsEnum("delete_files", DeleteInputOption.class));
        // guilaf was never put, so the second instance returns the built-in default.
        assertEquals("system", second.get("guilaf"));
    }

    @Test
    public void listenersHearChangesOnly() throws Exception {
        final PreferenceManager prefs = new PreferenceManager(tmp.getRoot().toPath().resolve(PreferenceManager.FILENAME));
        final List<String> heard = new ArrayList<>();
        final List<DeleteInputOption> heardEnum = new ArrayList<>();
        // Plain listeners receive the new value as a string, so true arrives as "true".
        prefs.addListener("show_passphrases", pce -> heard.add(pce.getNewValue()));
        prefs.addEnumListener("delete_files", DeleteInputOption.class, heardEnum::add);
        prefs.put("show_passphrases", false);   // already the default: no event
        prefs.put("show_passphrases", true);
        // Putting the same value again fires nothing, which leaves heard with the single "true".
        prefs.put("show_passphrases", true);
        // The enum listener receives the parsed constant, not the stored string.
        prefs.put("delete_files", "NEVER");
        assertEquals(List.of("true"), heard);
        assertEquals(List.of(DeleteInputOption.NEVER), heardEnum);
    }
}
