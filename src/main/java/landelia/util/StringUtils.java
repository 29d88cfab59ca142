package landelia.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;

/**
 * String helpers: joining, word wrapping for the console and for HTML labels, hexadecimal and
 * Base64 encodings, and human-readable byte sizes.
 */
public final class StringUtils
{
    /** Terminal width assumed when the environment gives none. */
    private static final int DEFAULT_COLUMNS = 80;

    /** Width of HTML text wrapped for dialogs, in characters. */
    private static final int HTML_COLUMNS = 65;

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static final String[] UNITS = { "KB", "MB", "GB", "TB", "PB", "EB" };

    private StringUtils() {}

    /**
     * Width of the terminal in characters, taken from the {@code COLUMNS} environment variable,
     * or 80 when it is unset or not a positive number.
     */
    public static int getColumns()
    {
        final String env = System.getenv("COLUMNS");
        if (env != null) {
            try {
                final int cols = Integer.parseInt(env.trim());
                if (cols > 0) return cols;
            } catch (NumberFormatException nfe) {
                // fall through to the default
            }
        }
        return DEFAULT_COLUMNS;
    }

    /**
     * Joins the string forms of the items with the separator between them.  A null list gives
     * null, so "no items" stays distinguishable from "one empty item".
     */
    public static String join(final Iterable<?> items, final String sep)
    {
        if (items == null) return null;
        final StringBuilder sb = new StringBuilder();
        for (final Iterator<?> it = items.iterator(); it.hasNext(); ) {
            sb.append(it.next());
            if (it.hasNext()) sb.append(sep);
        }
        return sb.toString();
    }

    /** Array form of {@link #join(Iterable, String)}. */
    public static String join(final Object[] items, final String sep)
    {
        return (items == null) ? null : join(Arrays.asList(items), sep);
    }

    /**
     * Word-wraps text for the console, to one column less than the terminal width.  Every line,
     * the last included, ends in a newline.
     */
    public static String wrap(final String text)
    {
        return wrap(text, "\\s+", " ", "\n", null, getColumns() - 1);
    }

    /**
     * Word-wraps text.  The text is split into words on {@code splitRegex}; words on one line are
     * separated by {@code joiner}, and each line starts with {@code prefix} (when not null) and
     * ends with {@code newline}.  A line holds at most {@code width} characters, prefix included,
     * unless a single word is wider, which then stands alone on its line.  Each {@code ##} in the
     * text is a paragraph break: the paragraphs are wrapped apart, with an empty line between.
     */
    public static String wrap(final String text, final String splitRegex, final String joiner,
                              final String newline, final String prefix, final int width)
    {
        return wrapImpl(text, splitRegex, joiner, newline, prefix, width, false) + newline;
    }

    /**
     * Word-wraps HTML text for a dialog label, breaking lines with {@code <br>}.  Tags do not
     * count towards the line width.  Each {@code ##} is a paragraph break, a blank line.  No break
     * follows the last line, so callers can append further text or their own {@code <br>}.
     */
    public static String wrapHTML(final String html)
    {
        return wrapImpl(html, "\\s+", " ", "<br>", null, HTML_COLUMNS, true);
    }

    private static String wrapImpl(final String text, final String splitRegex, final String joiner,
                                   final String newline, final String prefix, final int width,
                                   final boolean html)
    {
        final int brk = text.indexOf("##");
        if (brk >= 0) {
            return wrapImpl(text.substring(0, brk), splitRegex, joiner, newline, prefix, width, html)
                    + newline + newline
                    + wrapImpl(text.substring(brk + 2), splitRegex, joiner, newline, prefix, width, html);
        }
        final String pre = (prefix == null) ? "" : prefix;
        final StringBuilder out = new StringBuilder(text.length() + 16);
        final StringBuilder line = new StringBuilder(pre);
        int lineWidth = pre.length();
        boolean lineEmpty = true;
        for (final String word : text.trim().split(splitRegex)) {
            if (word.isEmpty()) continue;
            final int wordWidth = html ? word.replaceAll("<[^>]*>", "").length() : word.length();
            if (!lineEmpty && lineWidth + joiner.length() + wordWidth > width) {
                out.append(line).append(newline);
                line.setLength(0);
                line.append(pre);
                lineWidth = pre.length();
                lineEmpty = true;
            }
            if (!lineEmpty) {
                line.append(joiner);
                lineWidth += joiner.length();
            }
            line.append(word);
            lineWidth += wordWidth;
            lineEmpty = false;
        }
        return out.append(line).toString();
    }

    /** Upper-case hexadecimal digits of the bytes, with no separator. */
    public static String toHexString(final byte[] bytes)
    {
        return toHexString(bytes, null);
    }

    /**
     * Upper-case hexadecimal digits of the bytes, two per byte, with {@code sep} between bytes
     * when it is not null (for example "0A:FF").
     */
    public static String toHexString(final byte[] bytes, final Character sep)
    {
        final StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; ++i) {
            if (i > 0 && sep != null) sb.append(sep.charValue());
            sb.append(HEX[(bytes[i] >> 4) & 0xF]).append(HEX[bytes[i] & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Base64 of the bytes as US-ASCII, in lines of 64 characters separated by '\n' as the PEM
     * format lays them out; no newline follows the last line.
     */
    public static byte[] toBase64(final byte[] bytes)
    {
        return Base64.getMimeEncoder(64, new byte[] { '\n' }).encode(bytes);
    }

    /** Printable ASCII form of one byte for debugging output; other bytes show as '.'. */
    public static String toPrintableString(final byte b)
    {
        return toPrintableString(new byte[] { b }, 0, 1);
    }

    /**
     * Printable ASCII form of {@code len} bytes starting at {@code off}, for debugging output;
     * other bytes show as '.'.
     */
    public static String toPrintableString(final byte[] bytes, final int off, final int len)
    {
        final byte[] copy = Arrays.copyOfRange(bytes, off, off + len);
        for (int i = 0; i < copy.length; ++i) {
            if (copy[i] < 0x20 || copy[i] > 0x7E) copy[i] = '.';
        }
        return new String(copy, StandardCharsets.US_ASCII);
    }

    /**
     * Human-readable size: "1 byte", "512 bytes" below one kilobyte, otherwise one decimal in
     * binary units, such as "1.5 KB" or "2.0 GB".
     */
    public static String getByteSizeString(final long size)
    {
        if (size < 1024) return size + (size == 1 ? " byte" : " bytes");
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            ++unit;
        }
        return String.format("%.1f %s", value, UNITS[unit]);
    }
}
