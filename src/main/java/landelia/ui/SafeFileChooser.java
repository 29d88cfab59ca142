package landelia.ui;

import landelia.util.FileUtils;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File chooser for one kind of file.  The "safe" selected file always carries one of the
 * chooser's extensions (the first one is added when none is present), so a keychain saved as
 * "work" is written as "work.wzk".
 */
@SuppressWarnings("serial")
public class SafeFileChooser extends JFileChooser {
  private final String[] _exts;

  /** A chooser for any kind of file. */
  public SafeFileChooser() {
    this(null, new String[0]);
  }

  private SafeFileChooser(final String description, final String... exts) {
    _exts = exts;
    if (exts.length > 0) {
      setFileFilter(new FileNameExtensionFilter(description, exts));
    }
  }

  /** Chooser for keychain files. */
  public static SafeFileChooser keychains() {
    return new SafeFileChooser("Keychains (*.wzk)", "wzk");
  }

  /** Chooser for exported keychains. */
  public static SafeFileChooser xml() {
    return new SafeFileChooser("XML files (*.xml)", "xml");
  }

  /** Chooser for X.509 certificate files. */
  public static SafeFileChooser x509() {
    return new SafeFileChooser("X.509 certificates (*.cer, *.crt, *.pem, *.der)", "cer", "crt", "pem", "der");
  }

  public void setSafeSelectedFile(final File file) {
    setSelectedFile(ensure(file));
  }

  public File getSafeSelectedFile() {
    return ensure(getSelectedFile());
  }

  private File ensure(final File file) {
    return (file == null || _exts.length == 0) ? file : FileUtils.ensureExtension(file, _exts);
  }
}
