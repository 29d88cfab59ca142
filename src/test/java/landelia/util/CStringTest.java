/*
 * Checks that a CString built from a String equals one built from the same characters as a char
 * array, closely enough for HashSet lookup.
 */
package landelia.util;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CStringTest {

    @Test
    public void equalContentsAreFoundInCollections() {
        final Set<CString> words = new HashSet<>();
        words.add(new CString("horse"));
        assertTrue(words.contains(new CString("horse".toCharArray())));
    }
}
