/*
 * Output stream wrapper whose `close` neither flushes nor closes the wrapped stream, so callers
 * must flush themselves.
 */
package landelia.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NonClosingOutputStream extends FilterOutputStream
    {
    public NonClosingOutputStream(OutputStream os)
        { super(os); }

    @Override
    public void close() throws IOException
        { }

    /**
     * Forwards the whole range in one call instead of `FilterOutputStream`'s byte-by-byte loop.
     */
    @Override
    public void write(byte[] arr, int off, int len) throws IOException
        { out.write(arr, off, len); }
    }
