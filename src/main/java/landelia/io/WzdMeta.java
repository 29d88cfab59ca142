package landelia.io;

import landelia.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Origination information about encrypted data (who sent it, how to reach them), carried
 * unencrypted in the WZD header (field HDR_META), so it can be shown without a key.
 * <p>
 * Text form, as given with -m on the command line: the expression
 * <code>{name=A. Sender, organization=Lab 3, email=a@b.example}</code> (a backslash escapes
 * ',', '}' or '\' inside a value), or a file of <code>key=value</code> lines where '#' starts a
 * comment line. Keys are the {@link UserMeta} names in any case. {@link #writeOut} writes the
 * file form, so a file written on decryption can be read back when encrypting.
 * <p>
 * Header form: for each value an id byte (ordinal + 1), an unsigned short length and the UTF-8
 * bytes. Unknown ids are skipped when read.
 */
public class WzdMeta {

    private static final Logger LOG = Log.getFor(WzdMeta.class);

    /** The fields a user can set.  New fields go at the end, as the header stores ordinal + 1. */
    public enum UserMeta {
        NAME("Originator"), ORGANIZATION("Organization"), EMAIL("E-mail"), PHONE("Phone"), COMMENT("Comment");

        /** Shown next to the value. */
        public final String label;

        UserMeta(String label) {
            this.label = label;
        }

        private String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        private static UserMeta forKey(String key) {
            for (UserMeta m : values())
                if (m.name().equalsIgnoreCase(key.trim()))
                    return m;
            throw new IllegalArgumentException("Unknown metadata key '" + key.trim() + "'; known keys are "
                    + Arrays.toString(values()).toLowerCase(Locale.ROOT));
        }
    }

    private final EnumMap<UserMeta, String> _values = new EnumMap<>(UserMeta.class);

    public WzdMeta() {
    }

    /**
     * Reads the header form.
     * @throws WzdException if the data ends inside a value
     */
    public WzdMeta(byte[] buf) throws WzdException {
        DataReader dr = new DataReader();
        ByteArrayInputStream is = new ByteArrayInputStream(buf);
        UserMeta[] all = UserMeta.values();
        try {
            while (is.available() > 0) {
                int id = dr.readByte(is) & 0xff;
                byte[] val = new byte[dr.readUnsignedShort(is)];
                dr.readBuf(is, val);
                if (id >= 1 && id <= all.length)
                    put(all[id - 1], new String(val, StandardCharsets.UTF_8));
                else
                    LOG.info("skipping unknown metadata id {}", id);
            }
        } catch (IOException e) {
            throw new WzdException("Metadata in header is corrupt.", e);
        }
    }

    /** @return the header form */
    public byte[] toByteArray() {
        DataWriter dw = new DataWriter();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // A value over 65535 bytes makes the whole blob too long for its header field, which
            // WzdOutputStream refuses, so the wrapped length never reaches a file.
            for (Map.Entry<UserMeta, String> e : _values.entrySet()) {
                byte[] val = e.getValue().getBytes(StandardCharsets.UTF_8);
                dw.writeByte(os, e.getKey().ordinal() + 1);
                dw.writeShort(os, val.length);
                dw.writeBuf(os, val);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e); // not thrown by a ByteArrayOutputStream
        }
        return os.toByteArray();
    }

    /**
     * Parses <code>{key=value, ...}</code>.
     * @throws IllegalArgumentException for a missing brace, an item without '=', an unknown key
     * or no values at all
     */
    public static WzdMeta newFromExpression(String expr) {
        String s = expr.trim();
        int end = s.length() - 1;
        if (end < 1 || s.charAt(0) != '{' || s.charAt(end) != '}')
            throw new IllegalArgumentException("Metadata expression must be enclosed in braces: " + expr);

        WzdMeta m = new WzdMeta();
        StringBuilder item = new StringBuilder();
        for (int i = 1; i <= end; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < end)
                item.append(s.charAt(++i));
            else if (c == ',' || i == end) {
                m.putItem(item.toString());
                item.setLength(0);
            } else
                item.append(c);
        }
        return m.nonEmpty(expr);
    }

    /**
     * Reads a file of <code>key=value</code> lines.
     * @throws IllegalArgumentException for a bad line or no values at all
     * @throws UncheckedIOException if the file cannot be read
     */
    public static WzdMeta newFromFile(Path p) {
        WzdMeta m = new WzdMeta();
        try {
            for (String line : Files.readAllLines(p, StandardCharsets.UTF_8))
                if (!line.trim().startsWith("#"))
                    m.putItem(line);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read metadata file " + p, e);
        }
        return m.nonEmpty(p.toString());
    }

    /** Blank items are skipped; the value is everything after the first '='. */
    private void putItem(String item) {
        if (item.trim().isEmpty())
            return;
        int eq = item.indexOf('=');
        if (eq < 0)
            throw new IllegalArgumentException("Metadata item '" + item.trim() + "' is not key=value");
        put(UserMeta.forKey(item.substring(0, eq)), item.substring(eq + 1).trim());
    }

    private WzdMeta nonEmpty(String source) {
        if (count() == 0)
            throw new IllegalArgumentException("No metadata values in " + source);
        return this;
    }

    /** Sets a value; a null or blank value removes the key. */
    public void put(UserMeta key, String value) {
        if (value == null || value.trim().isEmpty())
            _values.remove(key);
        else
            _values.put(key, value);
    }

    public int count() {
        return _values.size();
    }

    /** @return a copy of the values, in UserMeta order */
    public Set<Map.Entry<UserMeta, String>> snapshot() {
        return new EnumMap<>(_values).entrySet();
    }

    /**
     * Appends the values to a metadata file, under a comment line naming the file they came
     * from, so one file can collect the metadata of several decrypted files. Line breaks in a
     * value become spaces. Errors are logged, not thrown.
     */
    public void writeOut(Path out, String storedName) {
        StringBuilder sb = new StringBuilder("# ").append(storedName).append('\n');
        for (Map.Entry<UserMeta, String> e : _values.entrySet())
            sb.append(e.getKey().key()).append('=').append(e.getValue().replaceAll("[\r\n]+", " ")).append('\n');
        try {
            Files.write(out, sb.toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOG.error("Unable to write metadata of {} to {}:  {}", storedName, out, Log.d(e));
        }
    }

    @Override
    public String toString() {
        return "WzdMeta" + _values.keySet();
    }
}
