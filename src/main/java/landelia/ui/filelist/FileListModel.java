package landelia.ui.filelist;

import landelia.io.EWFile;
import landelia.util.FileUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The files of the main window's list, each path at most once.  The order is given by a
 * primary comparator (e.g. encrypted files first) and, among files equal by it, a secondary one
 * (by name or by path); {@link #add(EWFile)} inserts in that order, {@link #sort()} restores it
 * after other changes.  Changes may come from worker threads; the listeners hear of them on the
 * event dispatch thread, last registered first (as with {@link javax.swing.AbstractListModel}).
 */
public class FileListModel extends AbstractList<EWFile> implements ListModel<EWFile> {
  private final List<EWFile> _files = new ArrayList<>();

  private final EventListenerList _listeners = new EventListenerList();

  private Comparator<EWFile> _primary = null;

  private Comparator<EWFile> _secondary = null;

  @Override
  public int getSize() {
    return _files.size();
  }

  @Override
  public EWFile getElementAt(final int index) {
    return _files.get(index);
  }

  @Override
  public void addListDataListener(final ListDataListener l) {
    _listeners.add(ListDataListener.class, l);
  }

  @Override
  public void removeListDataListener(final ListDataListener l) {
    _listeners.remove(ListDataListener.class, l);
  }

  @Override
  public int size() {
    return _files.size();
  }

  @Override
  public EWFile get(final int index) {
    return _files.get(index);
  }

  /**
   * Inserts the file at its place in the current order (at the end when there is none).
   *
   * @return false if its path is listed already
   */
  @Override
  public boolean add(final EWFile file) {
    if (find(file.getFullPath()) >= 0) {
      return false;
    }
    final Comparator<EWFile> order = order();
    int hi = _files.size();
    int lo = order == null ? hi : 0;
    while (lo < hi) {
      final int mid = (lo + hi) >>> 1;
      if (order.compare(_files.get(mid), file) <= 0) {
        lo = mid + 1;
      }
      else {
        hi = mid;
      }
    }
    add(lo, file);
    return true;
  }

  @Override
  public void add(final int index, final EWFile file) {
    _files.add(index, file);
    fire(ListDataEvent.INTERVAL_ADDED, index, index);
  }

  @Override
  public EWFile set(final int index, final EWFile file) {
    final EWFile old = _files.set(index, file);
    fire(ListDataEvent.CONTENTS_CHANGED, index, index);
    return old;
  }

  @Override
  public EWFile remove(final int index) {
    final EWFile old = _files.remove(index);
    fire(ListDataEvent.INTERVAL_REMOVED, index, index);
    return old;
  }

  /** Removes the entry with the same path as {@code file}. */
  @Override
  public boolean remove(final Object file) {
    final int index = file instanceof EWFile ? find(((EWFile) file).getFullPath()) : -1;
    if (index < 0) {
      return false;
    }
    remove(index);
    return true;
  }

  /** Removes the entries at the given indices. */
  public void removeAll(final int[] indices) {
    final int[] sorted = indices.clone();
    Arrays.sort(sorted);
    for (int i = sorted.length - 1; i >= 0; i--) {
      remove(sorted[i]);
    }
  }

  /**
   * Puts {@code neu} in the place of {@code old}; when {@code neu} is listed already, that entry
   * is refreshed and {@code old} dropped.
   *
   * @return false if {@code old} is not listed
   */
  public boolean replace(final EWFile old, final EWFile neu) {
    final int at = find(old.getFullPath());
    if (at < 0) {
      return false;
    }
    final int dupe = find(neu.getFullPath());
    if (dupe >= 0 && dupe != at) {
      set(dupe, neu);
      remove(at);
    }
    else {
      set(at, neu);
    }
    return true;
  }

  public void setPrimaryComparator(final Comparator<EWFile> primary) {
    _primary = primary;
  }

  public void setSecondaryComparator(final Comparator<EWFile> secondary) {
    _secondary = secondary;
  }

  /** Puts the entries in the current order (stable). */
  public void sort() {
    final Comparator<EWFile> order = order();
    if (order != null && !_files.isEmpty()) {
      _files.sort(order);
      fire(ListDataEvent.CONTENTS_CHANGED, 0, _files.size() - 1);
    }
  }

  /** Total size of the listed files, in bytes. */
  public long totalSize() {
    long total = 0;
    for (EWFile f : _files) {
      total += f.getFileSize();
    }
    return total;
  }

  /** The entry for the given path, or {@code null}. */
  public EWFile findMatchingFile(final String path) {
    final int index = find(Paths.get(path));
    return index < 0 ? null : _files.get(index);
  }

  /** Whether any entry has the extension {@code ext} (case ignored). */
  public boolean containsExtension(final String ext) {
    for (EWFile f : _files) {
      if (FileUtils.hasExtension(f.getFullPath(), ext)) {
        return true;
      }
    }
    return false;
  }

  /** Number of distinct extensions among the entries ("no extension" counts as one). */
  public int getNumberOfExtensions() {
    final Set<String> exts = new HashSet<>();
    for (EWFile f : _files) {
      exts.add(FileUtils.getNormalizedExtension(f.getFile()));
    }
    return exts.size();
  }

  private Comparator<EWFile> order() {
    if (_primary == null) {
      return _secondary;
    }
    return _secondary == null ? _primary : _primary.thenComparing(_secondary);
  }

  private int find(final Path path) {
    final Path abs = path.toAbsolutePath().normalize();
    for (int i = 0; i < _files.size(); i++) {
      if (_files.get(i).getFullPath().equals(abs)) {
        return i;
      }
    }
    return -1;
  }

  private void fire(final int type, final int index0, final int index1) {
    final Runnable r = () -> {
      final ListDataEvent e = new ListDataEvent(this, type, index0, index1);
      final ListDataListener[] ls = _listeners.getListeners(ListDataListener.class);
      for (int i = ls.length - 1; i >= 0; i--) {
        switch (type) {
          case ListDataEvent.INTERVAL_ADDED:
            ls[i].intervalAdded(e);
            break;
          case ListDataEvent.INTERVAL_REMOVED:
            ls[i].intervalRemoved(e);
            break;
          default:
            ls[i].contentsChanged(e);
            break;
        }
      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    }
    else {
      SwingUtilities.invokeLater(r);
    }
  }
}
