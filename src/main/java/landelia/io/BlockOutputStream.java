package landelia.io;

import landelia.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;

/**
 * Frames a stream of unknown length into blocks: each block is an int length followed by that
 * many bytes, and a length of 0 ends the stream. {@link BlockInputStream} reads the framing back.
 * Data is gathered until a block is full; close() writes the last, shorter block and the end mark.
 */
public class BlockOutputStream extends FilterOutputStream {

    private static final Logger LOG = Log.getFor(Log.Cat.WZDIO, BlockOutputStream.class);

    private final DataWriter _dataWriter = new DataWriter();
    private final byte[] _buf;
    private int _count = 0;
    private long _blocks = 0;
    private final boolean _debug;
    private boolean _closed = false;

    /**
     * @param os where the framed data goes; closed with this stream
     * @param blockSize the largest block written, in bytes
     * @param debug logs every block written
     */
    public BlockOutputStream(OutputStream os, int blockSize, boolean debug) {
        super(os);
        if (blockSize <= 0)
            throw new IllegalArgumentException("Block size must be positive: " + blockSize);
        _buf = new byte[blockSize];
        _debug = debug;
    }

    private void ensureOpen() throws IOException {
        if (_closed)
            throw new IOException("Block stream is closed");
    }

    /** Writes the gathered bytes as one block; nothing when none are gathered. */
    private void writeBlock() throws IOException {
        if (_count == 0)
            return;
        _dataWriter.writeInt(out, _count);
        out.write(_buf, 0, _count);
        if (_debug)
            LOG.debug("wrote block {} of {} bytes", ++_blocks, _count);
        _count = 0;
    }

    @Override
    public void write(int b) throws IOException {
        ensureOpen();
        _buf[_count++] = (byte) b;
        if (_count == _buf.length)
            writeBlock();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        while (len > 0) {
            int n = Math.min(len, _buf.length - _count);
            System.arraycopy(b, off, _buf, _count, n);
            _count += n;
            off += n;
            len -= n;
            if (_count == _buf.length)
                writeBlock();
        }
    }

    /** Writes the gathered bytes as a (short) block and flushes the underlying stream. */
    @Override
    public void flush() throws IOException {
        ensureOpen();
        writeBlock();
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (_closed)
            return;
        try {
            writeBlock();
            _dataWriter.writeInt(out, 0);
            if (_debug)
                LOG.debug("wrote end of blocks after {} blocks", _blocks);
            out.flush();
        } finally {
            _closed = true;
            out.close();
        }
    }
}
