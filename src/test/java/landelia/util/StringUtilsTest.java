/*
 * Fixes the output formats of StringUtils: wrap and wrapHTML line breaking, hex strings, join,
 * byte sizes, printable bytes and Base64 in PEM line form.
 */
package landelia.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void wrapKeepsWidthPrefixAndEndsEveryLine() {
        // Arguments: text, separator regex, joining string, line end, line prefix and width 10.
        // Runs of spaces and tabs become one space; "aaa bbb ccc" is already 11 characters, over
        // 10, so ccc starts a new line; the 12-letter word stays whole on a line of its own; the
        // last line also ends with "\n".
        final String out = StringUtils.wrap("aaa bbb  ccc\tdddddddddddd e", "\\s+", " ", "\n", "> ", 10);
        assertEquals("> aaa bbb\n> ccc\n> dddddddddddd\n> e\n", out);
        // A null prefix adds nothing in front of the lines.
        assertEquals("one two\n", StringUtils.wrap("one two", "\\s+", " ", "\n", null, 80));
        // ## is a paragraph break, joined to its words or not
        assertEquals("one\n\ntwo three\n", StringUtils.wrap("one##two three", "\\s+", " ", "\n", null, 80));
    }

    @Test
    public void wrapHTMLIgnoresTagsAndLeavesNoTrailingBreak() {
        final String words = "<b>" + String.join(" ", java.util.Collections.nCopies(13, "word")) + "</b>";
        // 13 words of 4 letters with spaces are 64 visible characters: one line despite the tags
        assertEquals(words, StringUtils.wrapHTML(words));
        // One more word goes over the limit, so the space before it becomes a single <br>, with
        // none at the end.
        assertEquals(words + "<br>more", StringUtils.wrapHTML(words + " more"));
        // Each ## becomes <br><br>, and the space beside it is dropped.
        assertEquals("would be<br><br><b>~/x</b><br><br>but", StringUtils.wrapHTML("would be##<b>~/x</b>## but"));
    }

    @Test
    public void hexJoinAndSizes() {
        final byte[] b = { 0x00, (byte) 0xAB, 0x7F };
        // Two uppercase digits per byte, with the leading zero kept.
        assertEquals("00AB7F", StringUtils.toHexString(b));
        assertEquals("00:AB:7F", StringUtils.toHexString(b, ':'));
        assertEquals("a.b.3", StringUtils.join(Arrays.asList("a", "b", 3), "."));
        assertEquals("x, y", StringUtils.join(new String[] { "x", "y" }, ", "));
        // A null iterable gives null, not an empty string.
        assertNull(StringUtils.join((Iterable<?>) null, ","));
        assertEquals("1 byte", StringUtils.getByteSizeString(1));
        assertEquals("1023 bytes", StringUtils.getByteSizeString(1023));
        // 1536 bytes are 1.5 × 1024; the pattern allows a dot or a comma because the decimal
        // separator depends on the locale.
        assertTrue(StringUtils.getByteSizeString(1536).matches("1[.,]5 KB"));
        // 3L << 30 is 3221225472 bytes; the long shift is needed because the int 3 << 30 would
        // overflow.
        assertTrue(StringUtils.getByteSizeString(3L << 30).matches("3[.,]0 GB"));
        // Offset 0, length 3 covers 'a', 0x00 and 0x80; bytes that are not printable come out as
        // '.', and the '~' lies outside the range.
        assertEquals("a..", StringUtils.toPrintableString(new byte[] { 'a', 0x00, (byte) 0x80, '~' }, 0, 3));
        assertEquals("~", StringUtils.toPrintableString((byte) '~'));
    }

    @Test
    public void base64IsPemBody() {
        // The bytes 0 to 199, enough to need several 64-character lines.
        final byte[] der = new byte[200];
        for (int i = 0; i < der.length; ++i) der[i] = (byte) i;
        final String pem = new String(StringUtils.toBase64(der));
        for (String line : pem.split("\n")) assertTrue(line.length() <= 64);
        assertFalse(pem.endsWith("\n"));
        // The MIME decoder skips line breaks, so decoding the text must restore the exact input.
        assertArrayEquals(der, Base64.getMimeDecoder().decode(pem));
    }
}
