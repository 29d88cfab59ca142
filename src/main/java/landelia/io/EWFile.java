/*
 * Wraps a file-system path and, once at construction, resolves it to an absolute and, where it
 * exists, real path and classifies it as missing, a regular file, a directory or an encrypted
 * file. `_fele` is the number of leading path names treated as the base; `getBasePath` and
 * `getStoredPath` split the full path at that point, and `safeTransform` rebuilds an output path
 * from the two halves. For readable regular files the header facts from
 * `WzdInputStreamV3.getFacts` are kept and decide the encrypted status. `expandInto` walks
 * directories recursively, giving every child the parent's base so stored names stay relative to
 * the same root.
 */
package landelia.io;

import landelia.Constants;
import landelia.Log;
import landelia.util.desktop.DesktopProvider;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;

/**
 *  "Enhanced Wizard File" -- A File wrapper that knows about our special
 *  filename conventions (such as the removal/addition of .wzd, etc.).
 */
public class EWFile implements Comparable<EWFile>
    {
    protected static final Logger LOGGER = Log.getFor(EWFile.class);
    protected static final DesktopProvider DESKTOP = DesktopProvider.getInstance();
    /**
     * First root directory of the default file system; the `Path` constructor uses it when no base
     * is given, so `_fele` ends up 0.
     */
    protected static final Path ANYROOT;
    static {
        ANYROOT = FileSystems.getDefault().getRootDirectories().iterator().next();
    }

    /**
     * `exists()` compares by declaration order: every constant from `EXISTS_NOTFILE` onward counts
     * as existing, so a new existing status must be declared after it and a non-existing one
     * before it.
     */
    protected static enum Status {
        UNKNOWN
      , SANEPATH            // No exceptions when initially converted.
      , EXISTS_NOTFILE
      , EXISTS_NORMAL
      , EXISTS_DIRECTORY
      , EXISTS_ENCRYPTED
      ;

        boolean exists()
            { return this.compareTo(EXISTS_NOTFILE) >= 0; }
    }
    
    /**
     * Absolute path, replaced by the real path (symlinks resolved) when the file exists.
     */
    protected Path _path;
    /**
     * Lazily cached by `getStoredPath`; stays null until first asked.
     */
    protected Path _stored;
    /**
     * Count of leading name elements that belong to the base; 0 means the stored path is the whole
     * path below the root.
     */
    protected int _fele     = 0;
    /**
     * Set only for readable regular files, so it stays 0 for directories and unreadable entries.
     */
    protected long _size    = 0;
    protected Status _status = Status.UNKNOWN;
    protected boolean _isInTemp = false;
    /**
     * Header facts of an existing readable regular file; null when it was never read or reading
     * failed.
     */
    protected WzdInputFact _peek = null;


    /**  Used by getFakeForGUIPrototype */
    protected EWFile()
        { }


    public EWFile(File file) 
        { this.init(file.toPath(), null, false); }

    /**
     * `subname` is made absolute against the working directory, not against `baseFS`; `baseFS`
     * only sets where the base ends.
     */
    public EWFile(String subname, Path baseFS)
        { this.init(Paths.get(subname), baseFS, false); }

    /**
     * A null base takes the null-base path in init, leaving only the last name as the stored path;
     * a non-null base is real-pathed when it exists.
     */
    public EWFile(File file, File base) 
        { this.init(file.toPath(), (base!=null) ? base.toPath() : null, true); }

    /**
     * Substituting `ANYROOT` for null means a path under that root keeps all its names in the
     * stored path.
     */
    public EWFile(Path ppath, Path base)
        {
        if ( base == null )
            base = EWFile.ANYROOT;

        this.init(ppath, base, false);
        }

    private EWFile(Path ppath, Path base, boolean resolveBase)
        { this.init(ppath, base, resolveBase); }


    private void init(Path ppath, Path base, boolean resolveBase)
        {
        _status = Status.UNKNOWN;

        try
            { _path = ppath.toAbsolutePath(); }
        catch ( IOError ioe )
            {
            LOGGER.error("File '{}' could not be converted to an absolute path:  {}", ppath, Log.d(ioe));
            // Returning here leaves `_status` `UNKNOWN` and `_fele` 0.
            return;
            }
        
        _status = Status.SANEPATH;

        try {
            if( Files.exists(_path) )
                {
                try {
                    _status = Status.EXISTS_NOTFILE;
                    // The real path is what later base comparisons use, which is why init
                    // real-paths the base too when `resolveBase` is set, otherwise a base reached
                    // through a symlink would not prefix it.
                    _path = _path.toRealPath();
                    if ( Files.isRegularFile(_path) && Files.isReadable(_path) )
                        {
                        _status = Status.EXISTS_NORMAL;
                        _size = Files.size(_path);
                        }
                    else if( Files.isDirectory(_path) )
                        {
                        _status = Status.EXISTS_DIRECTORY;
                        }

                    _isInTemp = EWFile.DESKTOP.isTemporaryFile(_path);
                    }
                catch ( IOException ioe )
                    {
                    LOGGER.error("File '{}' exists but could not be examined:  {}", ppath, Log.d(ioe));
                    // Leaves the status `EXISTS_NOTFILE` with `_fele` 0 and no header peek.
                    return;
                    }
                }
            }
        catch ( Throwable t )
            {
            LOGGER.error("File '{}' could not be examined:  {}", ppath, Log.d(t));
            _status = Status.UNKNOWN;
            return;
            }

        int fele = 0;

        if ( base == null )
            {
            // Example: `/home/u/a.wzd` has three names, so `_fele` is 2, base `/home/u` and stored
            // name `a.wzd`; the root itself has no names and gives -1.
            fele = _path.getNameCount() -1;

            if( fele == -1 )
                LOGGER.warn("File '{}' apparently represents the root folder!", ppath);
            }
        else
            {
            try
                {
                base = base.toAbsolutePath();

                if ( resolveBase && Files.exists(base) )
                    {
                    base = base.toRealPath();

                    if ( ! Files.isDirectory(base) )
                        LOGGER.error("Base path '{}' is not a directory!", base);
                    }
                
                // A path outside the base leaves `fele` 0, so the stored path becomes the full
                // path without its root; with base `/home`, `/home/u/a.wzd` gets `_fele` 1 and
                // stored path `u/a.wzd`.
                if ( _path.startsWith(base) )
                    fele = base.getNameCount();
                }
            catch ( IOException ioe )
                {
                LOGGER.error("Base path '{}' could not be converted to an absolute path:  {}", base, Log.d(ioe));
                return;
                }
            }

        // Clamps the root case of -1 to 0.
        _fele = (fele > 0) ? fele : 0;

        // Missing or unexaminable paths stop here, before any header is read.
        if ( ! _status.exists() )
            return;

        this.checkForWzdFile();

        if ( LOGGER.isDebugEnabled() ) {
            int ktype = '-';
            if ( _status == Status.EXISTS_DIRECTORY )
                ktype = 'd';
            else
                if ( _isInTemp )
                    ktype = 't';

            int klen =  '-';
            // One-character key-size code for 128, 192 or 256 bits, '-' for anything else or no
            // header.
            switch((_peek != null) ? _peek.keysize : 0) {
                case 128: klen = '1'; break;
                case 192: klen = '9'; break;
                case 256: klen = '2'; break;
            }

            LOGGER.debug(
                    String.format(
                        "EW File [%d%c%c%c] %s [ele>%d] %s" ,
                        _status.ordinal(), ktype, klen, ((_peek != null) && (_peek.meta != null)) ? 'm' : '-',
                        _path.toString(), _fele, _peek != null ? _peek.toString() : "-WIF"
                        )
                    );
            }
        }

    private void checkForWzdFile() {
        if ( _status != Status.EXISTS_NORMAL )
            return;

        try {
            _peek = WzdInputStreamV3.getFacts(_path);

            // A positive format version marks the file encrypted; otherwise it remains a normal
            // file.
            if ( _peek.fver > 0 )
                _status = Status.EXISTS_ENCRYPTED;
            else
                _status = Status.EXISTS_NORMAL;
            }
        catch ( IOException ioe )
            {
            LOGGER.warn("Unable to access {}:  {}", _path, Log.d(ioe));
            // A header read failure drops the status to `UNKNOWN`, so the file then fails both
            // `exists()` and `isFile()`.
            _status = Status.UNKNOWN;
            }
        }

    /**
     * Since we can be asked to display subdirectories of files, that'll be
     * interpreted as an "add" operation.  If a filepath represents a
     * directory, we'll recursively drill down and add all contained files that
     * we can access.
     *
     * @param lf List to add files into.
     * @return LocalStatus
     */
    public Constants.LocalStatus expandInto(List<EWFile> lf) 
        {
        // Missing or unexaminable entries add nothing; a file adds itself; an existing entry that
        // is neither file nor directory returns `CANCEL`.
        if ( ! _status.exists() )
            return Constants.LocalStatus.UNKNOWN;

        if( this.isFile() )
            {
            lf.add(this);
            return Constants.LocalStatus.OKAY;
            }

        if( ! this.isDir() ) 
            {
            LOGGER.warn("Cannot expand contents of {} as it tests as neither a file nor subdir, skipping.", _path);
            return Constants.LocalStatus.CANCEL;
            }
        
        try {
            // Children receive this entry's base path, so a directory `/data/x` made with a null
            // base (base `/data`) yields the child `/data/x/y/f` with stored name `x/y/f`; files
            // added before a failure stay in the list.
            this.expandsub(lf, this.getBasePath(), Files.newDirectoryStream(_path));
            return Constants.LocalStatus.OKAY;
            }
        catch ( IOException ioe )
            {
            LOGGER.error("Recursive expansion of {} failed, stack follows.", _path);
            LOGGER.error("Recursive expansion failure", ioe);
            return Constants.LocalStatus.ERROR;
            }
        }

    /**
     *  Recursively adds every file below the given directory stream; any
     *  entry that is not an accessible file aborts with an IOException.
     */
    private void expandsub(List<EWFile> files, Path base, DirectoryStream<Path> dstr) throws IOException 
        {
        try
            {
            for (Path next : dstr)
                {
                if( Files.isDirectory(next) )
                    {
                    // The nested stream is closed by the recursive call's own finally block.
                    this.expandsub(files, base, Files.newDirectoryStream(next));
                    continue;
                    }

                // Resolving is skipped because the base came from this object's already-resolved
                // path.
                EWFile nfile = new EWFile(next, base, false);

                if( nfile.isFile() )
                    files.add(nfile);
                else
                    throw new IOException(String.format("File '%s' cannot be accessed!", nfile));
                }
            }
        finally
            {
            // Closed on every exit, so a failed expansion releases this and each parent stream.
            dstr.close();
            }
        }


    public File getFile()
        { return _path.toFile(); }

    public Path getFullPath()
        { return _path; }

    /**
     * Root plus the first _fele names; with _fele 0 this is the root itself.
     */
    public Path getBasePath()
        { 
        Path base = _path.getRoot();

        // Example: `/home/u/a.wzd` with `_fele` 2 gives root `/` resolved with `home/u`, that is
        // `/home/u`.
        Path partial = ( _fele > 0 ) ? _path.subpath(0, _fele) : Paths.get("");

        return ( base != null ) ? base.resolve(partial) : partial;
        }

    public Path getStoredPath()
        {
        if ( _stored == null )
            try {
                // Throws when `_fele` covers every name, as for the root or a path equal to its
                // base; that fallback of "/" is returned without being cached.
                _stored = _path.subpath(_fele, _path.getNameCount());
                }
            catch ( IllegalArgumentException iae )
                {
                LOGGER.error("Request for stored name of a root directory?  {}", iae.getMessage());
                return Paths.get("/");
                }

        return _stored;
        }

    public String getStoredName()
        { return getStoredPath().toString(); }


    public long getFileSize()
        { return _size; }

    
    public boolean isDir()
        { return _status == Status.EXISTS_DIRECTORY; }


    public boolean isFile()
        { return (_status == Status.EXISTS_NORMAL) || (_status == Status.EXISTS_ENCRYPTED); }


    public boolean isEncrypted()
        { return _status == Status.EXISTS_ENCRYPTED; }


    public boolean isTemporary()
        { return _isInTemp; }


    /**
     * Output goes to the desktop for temporary files, else to the base path. Stored name `u/a.txt`
     * with namebase `.wzd` and encrypting gives `<dir>/u/a.txt.wzd`; decrypting `u/a.txt.wzd`
     * gives `<dir>/u/a.txt`. A name lacking the suffix is left as is, and `encrypting` is unboxed
     * only when `namebase` is non-null.
     */
    public Path safeTransform(Boolean encrypting, String namebase) 
        {
        String dir = isTemporary() ? DESKTOP.getDesktopPath() : getBasePath().toString();

        StringBuilder outname = new StringBuilder(getStoredName());

        if ( namebase != null )
            {
            if( encrypting )
                {
                outname.append(namebase);
                }
            else 
                {
                if ( outname.toString().endsWith(namebase) )
                    outname.delete(outname.length() - namebase.length(), outname.length());
                }
            }

        return Paths.get(dir, outname.toString());
        }

    public WzdInputFact peekdata() {
        return _peek;
        }

    public int getAESKeySize() {
        // Format versions above 2 carry their own key size; older headers are taken as 128 bits;
        // no header gives 0.
        return _peek != null ? 
            ( _peek.fver > 2 ? _peek.keysize : 128 )
            : 0;
        }
    
    public WzdMeta metadata() { return _peek != null ? _peek.meta : null; }

    @Override
    public int compareTo(EWFile other)
        { return _path.compareTo(other._path); }
    
    public boolean equals(EWFile other)
        { return _path.equals(other._path); }

    @Override
    public String toString()
        {return _path.toString(); }

    /**
     * Don't use!  For GUI elements which need fake data for painting.
     */
    public static EWFile getFakeForGUIPrototype()
        {
        // Leaves `_fele` 0 and a relative path that is never examined, so every is-test returns
        // false.
        EWFile efile = new EWFile();
        efile._status = Status.UNKNOWN;
        efile._path =  Paths.get("Does not exist");
        return efile;
        }

}

// vim:et:sw=4
