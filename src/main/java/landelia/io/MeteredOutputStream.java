package landelia.io;

import landelia.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;

/**
 *  Wrapper class for output streams that keeps count of how many bytes were
 *  pushed through it.  It is the responsibility of the user of this module to
 *  ensure flushing/closing of the MOS; that child URL streams are closed
 *  before this one is; and that we only interact with the MOS rather than
 *  children after this point.
 */
class MeteredOutputStream extends FilterOutputStream
    {// {{{
    private static final Logger _LOG = Log.getFor(MeteredOutputStream.class);

    private long _bytesWritten;

    private boolean _closed;


    public MeteredOutputStream(OutputStream os)
        {
        super(os);
        _bytesWritten = 0;
        _closed = false;
        }


    public long bytesWritten()
        { return _bytesWritten; }


    @Override
    public void write(int val) throws IOException {
        if ( _closed )
            throw new IOException("stream is closed");

        out.write(val);

        _bytesWritten++;
        }

    @Override
    public void write(byte[] arr, int off, int len) throws IOException {
        if ( _closed )
            throw new IOException("stream is closed");

        // Counted only after the wrapped write returns, so a failed write is not counted.
        out.write(arr, off, len);

        _bytesWritten += len;
        }

    @Override
    public void write(byte[] arr) throws IOException {
        if ( _closed )
            throw new IOException("stream is closed");

        // Goes straight to the wrapped stream, so the bytes are counted once here and not again
        // through write(byte[],int,int).
        out.write(arr, 0, arr.length);

        _bytesWritten += arr.length;
        }


    /**
     *  Flushes the wrapped stream and marks this one closed; the wrapped
     *  stream itself is left open.
     */
    @Override
    public void close() throws IOException {
        try {
            _LOG.debug("flushing output stream {}", out);
            // A flush failure is only logged; close() still succeeds.
            super.out.flush();
            }
        catch ( IOException ioe )
            { _LOG.warn("Error flushing stream during close():  {}", Log.d(ioe)); }

        // Any later write throws, while the wrapped stream stays open for its owner.
        _closed = true;
        }
    } // }}}
