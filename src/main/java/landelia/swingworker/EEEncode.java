package landelia.swingworker;

import landelia.io.NonClosingOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.swing.SwingWorker;

/**
 * MIME wrapping (RFC 2045) of one file, and unwrapping back:  wrapping writes a MIME entity
 * (headers naming the file, then its contents in base64, lines of 76 characters ending in CRLF);
 * unwrapping skips such headers, if present, and decodes the rest to the original bytes.
 * Progress (0 to 100) follows the input read; the result is the output path.
 */
public class EEEncode extends SwingWorker<Path, Void> {
    private static final String CRLF = "\r\n";

    private final Path input;

    private final String storedName;

    private final Path output;

    private final boolean wrap;

    /**
     * @param input the file to read
     * @param storedName the name given to the contents in the MIME headers
     * @param output the file to write
     * @param wrap true to wrap, false to unwrap
     */
    public EEEncode(final Path input, final String storedName, final Path output, final boolean wrap) {
        this.input = input;
        this.storedName = storedName;
        this.output = output;
        this.wrap = wrap;
    }

    @Override
    protected Path doInBackground() throws IOException {
        final long total = Math.max(1, Files.size(input));
        try (InputStream in = new BufferedInputStream(new FilterInputStream(Files.newInputStream(input)) {
                private long done = 0;

                @Override
                public int read(final byte[] b, final int off, final int len) throws IOException {
                    final int n = super.read(b, off, len);
                    if (n > 0) {
                        done += n;
                        setProgress((int) (done * 100 / total));
                    }
                    return n;
                }
            });
            OutputStream out = new BufferedOutputStream(Files.newOutputStream(output))) {
            if (wrap) {
                final String name = storedName.replace("\\", "\\\\").replace("\"", "\\\"");
                out.write(("MIME-Version: 1.0" + CRLF
                        + "Content-Type: application/octet-stream; name=\"" + name + "\"" + CRLF
                        + "Content-Transfer-Encoding: base64" + CRLF
                        + "Content-Disposition: attachment; filename=\"" + name + "\"" + CRLF + CRLF)
                        .getBytes(StandardCharsets.US_ASCII));
                try (OutputStream enc = Base64.getMimeEncoder().wrap(new NonClosingOutputStream(out))) {
                    copy(in, enc);
                }
                out.write(CRLF.getBytes(StandardCharsets.US_ASCII));
            }
            else {
                // A header line holds a colon, which base64 never does; headers end at an empty line.
                in.mark(8192);
                if (readLine(in).indexOf(':') >= 0) {
                    while (!readLine(in).isEmpty()) {
                        // skipping headers
                    }
                }
                else {
                    in.reset();
                }
                copy(Base64.getMimeDecoder().wrap(in), out);
            }
        }
        return output;
    }

    private void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buf = new byte[8192];
        int n;
        while (!isCancelled() && (n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    /** One line without its end of line; empty at the end of the input. */
    private static String readLine(final InputStream in) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
