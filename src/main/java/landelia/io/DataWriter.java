package landelia.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the primitive fields of the WZD format, big-endian, straight to the given stream. It
 * holds no stream and no buffer, so one instance serves any number of streams.
 */
public class DataWriter {

    /** Writes the low 8 bits of v. */
    public void writeByte(OutputStream os, int v) throws IOException {
        os.write(v);
    }

    /** Writes the low 16 bits of v. */
    public void writeShort(OutputStream os, int v) throws IOException {
        os.write(new byte[] { (byte) (v >>> 8), (byte) v });
    }

    public void writeInt(OutputStream os, int v) throws IOException {
        os.write(new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v });
    }

    public void writeLong(OutputStream os, long v) throws IOException {
        writeInt(os, (int) (v >>> 32));
        writeInt(os, (int) v);
    }

    public void writeBuf(OutputStream os, byte[] buf) throws IOException {
        os.write(buf, 0, buf.length);
    }

    /** Writes the first len bytes of buf. */
    public void writeBuf(OutputStream os, byte[] buf, int len) throws IOException {
        os.write(buf, 0, len);
    }
}
