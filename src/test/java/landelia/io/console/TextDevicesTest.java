/*
 * Drives the stream-backed text device on two input lines. Prompts are written to the output, read
 * text is not echoed, a read past the end of input returns null, and printf formats straight to
 * the output.
 */
package landelia.io.console;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class TextDevicesTest {

    @Test
    public void streamDevicePromptsAndReadsLinesUntilEnd() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final TextDevice dev = TextDevices.streamDevice(
                new ByteArrayInputStream("secret pass\n2\n".getBytes()), out);
        assertArrayEquals("secret pass".toCharArray(), dev.readPassword("Enter password: "));
        assertEquals("2", dev.readLine());
        assertNull(dev.readPassword("Verify password: "));
        dev.printf("%d files\n", 3);
        assertEquals("Enter password: Verify password: 3 files\n", out.toString().replace("\r\n", "\n"));
    }
}
