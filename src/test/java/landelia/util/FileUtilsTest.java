/*
 * Expects ensureExtension, given a Path and an extension, to throw IllegalArgumentException with a
 * message; reaching fail means it returned instead.
 */
package landelia.util;

import static org.junit.Assert.*;

import java.nio.file.Paths;

import org.junit.Test;

public class FileUtilsTest {

    @Test
    public void ensureExtensionRefusesATypeItCannotBuild() {
        try {
            FileUtils.ensureExtension(Paths.get("report"), "txt");
            fail("no String constructor, yet no refusal");
        } catch (IllegalArgumentException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
