package landelia.ui.wizards;

import landelia.ui.FilePanel;

import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;

/**
 * Glass pane naming a new archive:  a file name (relative names land in the base path, the
 * extension is added when missing) and whether to compress the archived files.
 */
@SuppressWarnings("serial")
public class ArchivePanel extends FilePanel {
    private final JCheckBox compress = new JCheckBox("Compress the files in the archive");

    /**
     * @param title what is asked for
     * @param extension extension given to a name that lacks it
     */
    public ArchivePanel(final String title, final String extension) {
        super(title, JFileChooser.FILES_ONLY, (Path) null, extension);
        addExtra(compress);
    }

    /** Sets the compress check box, e.g. to the previous archive's choice. */
    public void setCompressEnabled(final boolean compressed) {
        compress.setSelected(compressed);
    }

    public boolean isCompressSelected() {
        return compress.isSelected();
    }
}
