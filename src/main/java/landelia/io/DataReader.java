package landelia.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the primitive fields that {@link DataWriter} writes. It reads exactly the bytes asked for
 * and never ahead, so a caller can hand the same stream to another reader afterwards (the MAC
 * trailer follows the block stream, and getFacts takes the channel position as the key list
 * offset). A stream that ends early gives an EOFException.
 */
public class DataReader {

    public byte readByte(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0)
            throw new EOFException("End of stream while reading a byte.");
        return (byte) b;
    }

    public short readShort(InputStream is) throws IOException {
        return (short) readUnsignedShort(is);
    }

    public int readUnsignedShort(InputStream is) throws IOException {
        return ((readByte(is) & 0xff) << 8) | (readByte(is) & 0xff);
    }

    public int readInt(InputStream is) throws IOException {
        return (readUnsignedShort(is) << 16) | readUnsignedShort(is);
    }

    public long readUnsignedInt(InputStream is) throws IOException {
        return readInt(is) & 0xffffffffL;
    }

    public long readLong(InputStream is) throws IOException {
        return ((long) readInt(is) << 32) | readUnsignedInt(is);
    }

    /** Fills the whole buffer. */
    public void readBuf(InputStream is, byte[] buf) throws IOException {
        readBuf(is, buf, buf.length);
    }

    /** Reads exactly n bytes into the start of buf. */
    public void readBuf(InputStream is, byte[] buf, int n) throws IOException {
        for (int off = 0; off < n; ) {
            int ct = is.read(buf, off, n - off);
            if (ct < 0)
                throw new EOFException(String.format("End of stream after %d of %d bytes.", off, n));
            off += ct;
        }
    }
}
