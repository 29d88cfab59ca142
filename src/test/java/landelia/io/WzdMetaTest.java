package landelia.io;

import static org.junit.Assert.*;

import landelia.io.WzdMeta.UserMeta;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WzdMetaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String text(WzdMeta m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<UserMeta, String> e : m.snapshot())
            sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
        return sb.toString();
    }

    @Test
    public void expressionParsing() {
        WzdMeta m = WzdMeta.newFromExpression(" { Comment = x\\,y\\}z\\\\ , NAME=A. Sender,email=a=b@c }");
        assertEquals("NAME=A. Sender;EMAIL=a=b@c;COMMENT=x,y}z\\;", text(m));
    }

    @Test
    public void expressionErrors() {
        String[][] cases = {
            { "name=x", "enclosed in braces" },
            { "{name}", "'name' is not key=value" },
            { "{colour=red}", "Unknown metadata key 'colour'" },
            { "{ , name= }", "No metadata values" },
        };
        for (String[] c : cases) {
            try {
                WzdMeta.newFromExpression(c[0]);
                fail(c[0]);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }

    @Test
    public void fileAndHeaderForms() throws Exception {
        Path f = tmp.getRoot().toPath().resolve("meta.txt");
        WzdMeta.newFromExpression("{name=First, phone=1}").writeOut(f, "a.wzd");
        WzdMeta.newFromExpression("{name=Second\nline}").writeOut(f, "b.wzd");
        WzdMeta m = WzdMeta.newFromFile(f);
        assertEquals("NAME=Second line;PHONE=1;", text(m));

        byte[] blob = m.toByteArray();
        byte[] withUnknown = Arrays.copyOf(blob, blob.length + 4);
        System.arraycopy(new byte[] { 99, 0, 1, 'z' }, 0, withUnknown, blob.length, 4);
        assertEquals(text(m), text(new WzdMeta(withUnknown)));
        try {
            new WzdMeta(Arrays.copyOf(blob, blob.length - 1));
            fail();
        } catch (WzdException e) {
            assertEquals("Metadata in header is corrupt.", e.getMessage());
        }

        Files.write(f, "name=x\nnonsense\n".getBytes());
        try {
            WzdMeta.newFromFile(f);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'nonsense' is not key=value"));
        }
    }
}
