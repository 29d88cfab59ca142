package landelia.swingworker;

import landelia.Constants;
import landelia.Log;
import landelia.io.EWFile;
import landelia.ui.filelist.FileListModel;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import org.slf4j.Logger;

/**
 * Adds files to the file list in the background; a directory adds every file below it.  Fires
 * "file_loading" (the path being looked at) and "percent_complete" (a Double from 0 to 1) as it
 * goes.  The files reach the list model on the event dispatch thread.
 */
public class AddFileTask extends SwingWorker<Void, EWFile> {
    private static final Logger LOGGER = Log.getFor(AddFileTask.class);

    private final File[] files;

    private final FileListModel model;

    public AddFileTask(final File[] files, final FileListModel model) {
        this.files = files;
        this.model = model;
    }

    public AddFileTask(final File file, final FileListModel model) {
        this(new File[] { file }, model);
    }

    /** Registers a listener for the one property {@code name}. */
    public void addPropertyChangeListener(final String name, final PropertyChangeListener listener) {
        getPropertyChangeSupport().addPropertyChangeListener(name, listener);
    }

    @Override
    protected Void doInBackground() {
        for (int i = 0; i < files.length && !isCancelled(); i++) {
            firePropertyChange("file_loading", null, files[i].getPath());

            final List<EWFile> found = new ArrayList<>();
            final Constants.LocalStatus status = new EWFile(files[i]).expandInto(found);
            if (status != Constants.LocalStatus.OKAY) {
                LOGGER.warn("Could not add all of '{}' ({})", files[i], status);
            }
            publish(found.toArray(new EWFile[0]));

            firePropertyChange("percent_complete", null, (double) (i + 1) / files.length);
        }
        return null;
    }

    @Override
    protected void process(final List<EWFile> chunk) {
        for (EWFile f : chunk) {
            model.add(f);
        }
    }
}
