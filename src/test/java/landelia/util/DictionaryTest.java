package landelia.util;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class DictionaryTest {

    /** The words, once there, are the whole list (res/common_words.txt of the tests), not one still being read. */
    @Test
    public void wordsComeWhole() {
        final Dictionary dict = Dictionary.getDictionary();
        List<CString> words = null;
        for (final long end = System.currentTimeMillis() + 10000; words == null && System.currentTimeMillis() < end; ) {
            words = dict.getDictWords();
        }
        assertEquals(3, words.size());
        assertEquals("apple", words.get(0).toString());
    }
}
