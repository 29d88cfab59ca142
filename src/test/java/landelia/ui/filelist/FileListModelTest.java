/*
 * Checks FileListModel ordering, uniqueness and queries, and the names the cell renderer shows,
 * against a temporary folder of four small files, two of them in subfolders. Each file is wrapped
 * in an EWFile subclass whose encrypted flag is set by the test rather than read from disk, so the
 * encrypted-first comparator can be checked without real encrypted content. Entries are read back
 * in iteration order by their stored names, which are paths relative to the base folder.
 */
package landelia.ui.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import landelia.io.EWFile;
import landelia.ui.filelist.FileListCellRenderer.NameStyle;
import landelia.util.FileUtils;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.Test;

/** The list model's order (sort preference, name style), its uniqueness, and the renderer's names. */
public class FileListModelTest {
    private final Path base;

    /**
     * Each file holds its own name as bytes, so the sizes differ and totalSize can be checked
     * against lengths read from disk; createDirectories accepts the existing base as the parent of
     * top-level names.
     */
    public FileListModelTest() throws Exception {
        base = Files.createTempDirectory("filelist");
        for (String name : new String[] { "B.txt", "a.wzd", "zz/c.txt", "y/a.txt" }) {
            Files.createDirectories(base.resolve(name).getParent());
            Files.write(base.resolve(name), name.getBytes());
        }
    }

    /**
     * The second argument is the base that the stored name is relative to.
     */
    private EWFile file(final String name, final boolean encrypted) {
        return new EWFile(base.resolve(name), base) {
            @Override
            public boolean isEncrypted() {
                return encrypted;
            }
        };
    }

    private static List<String> names(final FileListModel m) {
        final List<String> out = new ArrayList<>();
        for (EWFile f : m) {
            out.add(f.getStoredName());
        }
        return out;
    }

    @Test
    public void ordersBySortPreferenceAndNameStyle() {
        final FileListModel m = new FileListModel();
        m.setSecondaryComparator(FileUtils.getEWNameComparator());
        // Names are compared with case ignored: a.txt comes before a.wzd at 't' against 'w', and
        // B.txt comes after both.
        m.add(file("zz/c.txt", false));
        m.add(file("B.txt", false));
        m.add(file("a.wzd", true));
        m.add(file("y/a.txt", false));
        // by name, case ignored, equal names in insertion order
        assertEquals(List.of("y/a.txt", "a.wzd", "B.txt", "zz/c.txt"), names(m));

        // "show encrypted first"
        m.setPrimaryComparator(FileUtils.getEncryptedComparator());
        m.sort();
        // The encrypted entry moves to the front; the others keep the name order of the secondary
        // comparator.
        assertEquals(List.of("a.wzd", "y/a.txt", "B.txt", "zz/c.txt"), names(m));
        // zz/../B.txt resolves to the B.txt already listed, so it counts as a duplicate and the
        // size stays 4.
        m.add(file("zz/../B.txt", false)); // the same path again
        assertEquals(4, m.size());

        // relative paths sort by path
        m.setPrimaryComparator(null);
        // Whole relative paths are compared with case ignored, so B.txt falls between a.wzd and
        // y/a.txt.
        m.setSecondaryComparator(FileUtils.getEWPathComparator());
        m.sort();
        assertEquals(List.of("a.wzd", "B.txt", "y/a.txt", "zz/c.txt"), names(m));
    }

    @Test
    public void replaceRemoveAndQueries() {
        final FileListModel m = new FileListModel();
        final EWFile b = file("B.txt", false);
        m.add(b);
        m.add(file("a.wzd", true));
        m.add(file("zz/c.txt", false));
        // Extension matching ignores case, since .WZD finds a.wzd; the two distinct extensions are
        // .txt and .wzd.
        assertTrue(m.containsExtension(".WZD") && !m.containsExtension(".wza"));
        assertEquals(2, m.getNumberOfExtensions());
        assertEquals(base.resolve("B.txt").toFile().length() + base.resolve("a.wzd").toFile().length()
            + base.resolve("zz/c.txt").toFile().length(), m.totalSize());
        // The lookup by full path string returns the very instance that was added.
        assertSame(b, m.findMatchingFile(base.resolve("B.txt").toString()));

        // replacing with a file already listed keeps one entry for it
        assertTrue(m.replace(file("B.txt", false), file("a.wzd", true)));
        assertEquals(List.of("a.wzd", "zz/c.txt"), names(m));
        // b is no longer listed, so replace reports false and adds nothing.
        assertFalse(m.replace(b, file("y/a.txt", false)));
        assertTrue(m.remove(file("zz/c.txt", false)));
        m.add(file("y/a.txt", false));
        m.removeAll(new int[] { 1, 0 });
        assertTrue(m.isEmpty());
        assertNull(m.findMatchingFile(base.resolve("B.txt").toString()));
    }

    @Test
    public void rendererNamesByStyle() {
        // Color.BLUE is the foreground the renderer gives encrypted entries, as checked on a.wzd
        // below.
        final FileListCellRenderer r = new FileListCellRenderer(new FileListModel(), Color.BLUE);
        final JList<EWFile> list = new JList<>();
        final EWFile nested = file("zz/c.txt", false);
        r.setNameStyle(NameStyle.RELATIVE_PATH);
        // RELATIVE_PATH shows the stored name, and the tooltip holds the full path.
        JLabel l = (JLabel) r.getListCellRendererComponent(list, nested, 0, false, false);
        assertEquals("zz/c.txt", l.getText());
        assertEquals(nested.getFullPath().toString(), l.getToolTipText());

        r.setNameStyle(NameStyle.NAME);
        // With tooltips off the label's tooltip is null, and the NAME style shows only the last
        // path element, c.txt for zz/c.txt.
        r.setTooltipVisible(false);
        l = (JLabel) r.getListCellRendererComponent(list, file("a.wzd", true), 0, false, false);
        assertEquals("a.wzd", l.getText());
        assertEquals(Color.BLUE, l.getForeground());
        assertNull(l.getToolTipText());
        assertEquals("c.txt", ((JLabel) r.getListCellRendererComponent(list, nested, 0, false, false)).getText());
    }
}
