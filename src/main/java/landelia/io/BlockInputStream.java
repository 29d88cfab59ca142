package landelia.io;

import landelia.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

/**
 * Reads the block framing that {@link BlockOutputStream} writes and returns the data without it;
 * read() gives -1 once the block of length 0 is reached. The length of the next block is read as
 * soon as the current one is used up, so when the last data byte has been returned the end mark
 * is consumed too, and the underlying stream stands right after the framed data (where the WZD
 * reader finds the MAC trailer). Nothing past the end mark is ever read.
 */
public class BlockInputStream extends InputStream {

    private static final Logger LOG = Log.getFor(Log.Cat.WZDIO, BlockInputStream.class);

    private final InputStream _in;
    private final DataReader _dataReader = new DataReader();
    private final boolean _debug;
    private int _remaining = 0;
    private long _blocks = 0;
    private boolean _eof = false;

    /**
     * Reads the length of the first block.
     * @param is the framed data; closed with this stream
     * @param debug logs every block read
     */
    public BlockInputStream(InputStream is, boolean debug) throws IOException {
        _in = is;
        _debug = debug;
        nextBlock();
    }

    private void nextBlock() throws IOException {
        _remaining = _dataReader.readInt(_in);
        if (_remaining < 0)
            throw new IOException("Invalid block length " + _remaining + "; stream corrupted.");
        _eof = (_remaining == 0);
        if (_debug && _eof)
            LOG.debug("read end of blocks after {} blocks", _blocks);
        else if (_debug)
            LOG.debug("reading block {} of {} bytes", ++_blocks, _remaining);
    }

    @Override
    public int read() throws IOException {
        if (_eof)
            return -1;
        int b = _in.read();
        if (b < 0)
            throw new EOFException("Stream ended inside a data block.");
        if (--_remaining == 0)
            nextBlock();
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (_eof)
            return -1;
        int ct = _in.read(b, off, Math.min(len, _remaining));
        if (ct < 0)
            throw new EOFException("Stream ended inside a data block.");
        _remaining -= ct;
        if (_remaining == 0)
            nextBlock();
        return ct;
    }

    @Override
    public int available() throws IOException {
        return _eof ? 0 : Math.min(_remaining, _in.available());
    }

    @Override
    public void close() throws IOException {
        _in.close();
    }
}
