/*
 * Input stream wrapper whose `close` does nothing, keeping the wrapped stream open when an outer
 * reader closes it.
 */
package landelia.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NonClosingInputStream extends FilterInputStream
    {
    public NonClosingInputStream(InputStream is)
        { super(is); }

    @Override
    public void close() throws IOException
        { }
    }
