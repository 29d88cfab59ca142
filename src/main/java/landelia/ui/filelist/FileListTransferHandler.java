/*
 * Accepts transfers onto the file list only when they carry a list of files, and hands those files
 * as an array, with the shared FileListModel, to an AddFileTask that it starts.
 */
package landelia.ui.filelist;

import landelia.Log;
import landelia.swingworker.AddFileTask;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.TransferHandler;

import org.slf4j.Logger;

/**
 * Adds the files dropped onto the file list, in the background (see {@link AddFileTask}).
 */
@SuppressWarnings("serial")
public class FileListTransferHandler extends TransferHandler {
  private static final Logger LOGGER = Log.getFor(FileListTransferHandler.class);

  private final FileListModel _model;

  public FileListTransferHandler(final FileListModel model) {
    _model = model;
  }

  @Override
  public boolean canImport(final TransferSupport support) {
    return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
  }

  @Override
  public boolean importData(final TransferSupport support) {
    // Swing can call importData for a paste as well as a drop, so the flavor is checked again
    // here.
    if (!canImport(support)) {
      return false;
    }
    try {
      @SuppressWarnings("unchecked")
      final List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
      new AddFileTask(files.toArray(new File[0]), _model).execute();
      // True only means the task was started; files it later fails to add do not change this
      // result.
      return true;
    }
    catch (UnsupportedFlavorException | IOException e) {
      // A transferable that offered the file flavor but could not deliver it ends here, and the
      // import is refused.
      LOGGER.warn("Dropped files could not be read:  {}", Log.d(e));
      return false;
    }
  }
}
