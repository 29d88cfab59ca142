/*
 * Static file helpers: discarding streams, repeated-attempt deletion, config-file paths, EWFile
 * comparators, extension splitting and repair, common path prefixes, size totals and expansion of
 * file lists, saving a URL resource, permission setting, and temporary files removed by a
 * registered cleanup callback. Extension helpers all go through splitSeparator, which may cache
 * split results in a weak map. writingConfigFile depends on getConfigFile having first filled the
 * shared _configDir. temp() and unlinkAtShutdown record each path in Temp.created and two callback
 * slots per path in Temp.prepost. The cleanup callback walks both lists together, so their order
 * must stay matched.
 */
package landelia.util;

import landelia.Constants;
import landelia.Log;
import landelia.io.EWFile;
import landelia.util.desktop.DesktopProvider;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.WeakHashMap;

import org.slf4j.Logger;

public final class FileUtils {

    /**
     * Start of every temp() file name; temp("my log") as the first file gives the prefix
     * "ewzd.1mylog." and createTempFile puts a random part between it and TMP_SUFFIX.
     */
    public static final String TMP_PREFIX = "ewzd." ;
    public static final String TMP_SUFFIX = ".tmp" ;

    /**
     * Private class to prevent static initialization in unused classes.
     */
    private static class D {
        static final Logger LOGGER = Log.getFor(FileUtils.class) ;
    }

    /**
     * Called by the temp cleanup as call(path, err); a pre callback returning 0 lets the file be
     * deleted, and any other value or an exception leaves it in place.
     */
    public interface TempCallback extends SysUtils.CallableN<Integer> {} ;

    /** Discards all output.  More efficient than null as sink because
     *  there's no need for a null test at each write.
     *
     *  <p><b>not</b> a singleton, so you can get one for each logger or
     *  stream you need as default.
     *
     */
    public static OutputStream nullsink() {
        // Each call builds a new instance; every write overload ignores its arguments, so offsets
        // and lengths are never checked, and close is the inherited no-op.
        return new OutputStream() {
                public void write(int b) throws IOException {}
                public void write(byte[] buffer) throws IOException {}
                public void write(byte[] buffer, int offset, int length) throws IOException {}
            } ;
    }

    /**
     * Every read reports end of stream at once, so a reader sees an empty source; a new instance
     * is built on each call.
     */
    public static InputStream nullsource() {
        return new InputStream() {
            public int read() throws IOException { return -1 ; }
            public int read(byte[] buffer) throws IOException { return -1 ; }
            public int read(byte[] buffer, int offset, int length) throws IOException { return -1 ; }
        } ;
    }

    /**
     * Calls close three times, each followed by a 10 ms sleep and a garbage-collection request;
     * IOException and InterruptedException are swallowed and the loop goes on, but a null argument
     * still throws NullPointerException on the first close.
     */
    public static void close_seriously(Closeable o) {
        final Runtime runtime = Runtime.getRuntime() ;
        for(int i = 3 ; i > 0 ; --i ) {
            try {
                o.close() ;
                Thread.sleep(10) ;
                runtime.gc() ;
            } catch (IOException | InterruptedException e) {
                // What can you do?
            }
        }

        return ;
    }

    //--------------------------------------------------------------------------
    // Deletion
    //

    private static boolean unlinkImpl(final Path path, int n, final Thunk<String, ?> call)
            throws Exception {
        // A path already absent counts as success and the callback is never told.
        if (Files.notExists(path))
            return true ;

        String limtxt ;

        // Maps the attempt count: negative becomes Integer.MAX_VALUE with label "<unlimited>", 0
        // becomes the default 3, and any positive n stays, so n = 5 gives the label "5".
        if (n < 0) {
            n = Integer.MAX_VALUE ;
            limtxt = "<unlimited>" ;
        } else {
            if (n == 0){
                n = 3 ;
            }

            limtxt = Integer.toString(n) ;
        }

        int m = 0 ;

        // At least one attempt always runs; each waits 250 ms after a GC request before deleting,
        // so the default 3 attempts spend at least 750 ms when the file will not go.
        do {
             ++ m ;
 
             // The callback runs outside the try, so an exception it throws leaves unlinkImpl at
             // once, and unlink turns it into false.
             call.passTo(String.format("Deletion on '%s' attempt %d of %s.", 
                         path, m, limtxt)).call() ;

            try {
                System.gc() ;
                Thread.sleep(250) ;
                Files.delete(path) ;
            } catch (Exception fe) {
                call.passTo(String.format("Attempt %d failed (%s):  %s", 
                            m, fe.getClass().getName(), fe.getMessage()))
                    .call() ;
            }
        } while (Files.exists(path) && m < n) ;

        // If existence cannot be determined, exists and notExists are both false: the loop stops
        // and this branch reports failure.
        if (Files.notExists(path)) {
 
            call.passTo(String.format("Deleted '%s' after %d attempt(s).", path, m)).call() ;

            return true ;
        } else {
 
            call.passTo(String.format("Tried to delete '%s' but failed after %d attempts, giving up.", 
                        path, m)).call() ;

            return false ;
        }
    }

    /** Tries up to ``n`` times to delete a file.
     * 
     *  @param   path  path to be deleted
     *  @param   n     number of attempts, or 0 for default, or negative for unlimited
     *  @param   call  callback on success or failure of each attempt
     *  
     *  @returns  true on success, else false
     *  
     */
    public static boolean unlink(final Path path, final int n, final Thunk<String, ?> call) {
        // A null path counts as already deleted, with no callback.
        if (path == null) return true ;
        boolean ret ;

        try {
            // Any Exception from unlinkImpl, including one thrown by the callback, makes the
            // result false.
            ret = unlinkImpl(path, n, call) ;
        } catch (Exception e) {
            ret = false ;
        }

        return ret ;
    }

    public static boolean unlink(Path path) {
        // Three attempts with a callback that drops every message.
        return unlink(path, 3, new Thunk<String, Void>(){
                @Override protected Void thunk(String s) throws Exception {
                    return null ;
                }
        }) ;
    }

    /** Cheaply create directory paths.
     *
     *  @param path  some OS path
     *
     */
    public static void ensureDir(Path path) {
        if (Files.isDirectory(path)) return ;

        try {
            // Whatever non-directory sits at the path, such as a regular file, is deleted before
            // the directories are created.
            Files.deleteIfExists(path) ;
            Files.createDirectories(path) ;
        } catch (Exception e) {

            // Thrown as Error, not Exception, so catch (Exception) blocks such as
            // writingConfigFile's do not stop it.
            throw new Error("Failed creating directory path "+path.toString(), e) ;
        }
    }

    //--------------------------------------------------------------------------
    // File Config
    //

    private static Path _configDir ;

    /**
     * Resolves the config directory once, as "config-" plus Constants.CONFIG_TAG under the desktop
     * application data path, caches it in _configDir, and resolves s against it.
     */
    public final static Path getConfigFile(String s) {
        try {
            if (_configDir == null) {
                _configDir = (
                    DesktopProvider.getInstance()
                                   .getApplicationDataPath(false)
                                   .resolve(
                                        "config-"
                                        +
                                        Constants.CONFIG_TAG
                                    )
                );
            }

            return _configDir.resolve(s) ;
        } catch (Exception e) {

            String message = Constants.EWFULL+" getConfigFile resolution failure" ;

            D.LOGGER.error(message, e) ;

            // Failure yields a relative Path named after the error message rather than null, and
            // _configDir may stay null for the next call to retry.
            return Paths.get(message) ;
        }
    }

    /**
     * Pairs a config path with a writer opened in the platform default charset; if opening fails
     * the error is only logged and writer stays null.
     */
    public static class OpenConfigFile {
        public Path pathname ;
        public BufferedWriter writer ;

        public OpenConfigFile(Path pathname) {
            this.pathname = pathname ;
            try{
                this.writer = Files.newBufferedWriter(pathname, Charset.defaultCharset()) ;
            } catch (IOException e) {
                D.LOGGER.error("OpenConfigFile failure", e) ;
            }
        }

        /**
         * Closing the writer flushes what it held, then the new byte stream's default options
         * truncate the same file, so earlier writer output is lost.
         */
        public OutputStream restream() throws IOException {
            this.writer.close() ;
            return Files.newOutputStream(pathname) ;
        }
    } ;

    /**
     * Returns null on any Exception, but an Error from ensureDir passes through; a non-null result
     * may still hold a null writer.
     */
    public final static OpenConfigFile writingConfigFile(String s) {
        try {
            Path path = getConfigFile(s) ;

            // This relies on getConfigFile having set _configDir. Any exception here yields null
            // rather than a writer.
            if (Files.notExists(_configDir))
                ensureDir(_configDir) ;

            // Removes an old copy so the writer starts from a new empty file.
            Files.deleteIfExists(path) ;

            return new OpenConfigFile(path) ;

        } catch (Exception e) {

            D.LOGGER.error("writingConfigFile failure", e) ;

            return null ;
        }
    }

    //--------------------------------------------------------------------------
    // Sorting
    //

    private static Comparator<EWFile> _nameComp, _pathComp ;

    /**
     * Built on first call and reused; compares only the final name case-insensitively, so
     * "a/Readme" and "b/readme" compare equal.
     */
    public final static Comparator<EWFile> getEWNameComparator() {
        if (_nameComp == null) {
            _nameComp = new Comparator<EWFile>() {

                    public int compare(EWFile f0, EWFile f1) {

                        String n0 = f0.getFile().getName() ;
                        String n1 = f1.getFile().getName() ;

                        return n0.compareToIgnoreCase(n1) ;
                    }
            } ;
        }

        return _nameComp ;
    }

    /**
     * Built on first call and reused; compares the whole path string case-insensitively, so parent
     * directories decide ties of file names.
     */
    public final static Comparator<EWFile> getEWPathComparator() {
        if (_pathComp == null) {
            _pathComp = new Comparator<EWFile>() {

                    public int compare(EWFile f0, EWFile f1) {

                        String n0 = f0.getFile().getPath() ;
                        String n1 = f1.getFile().getPath() ;

                        return n0.compareToIgnoreCase(n1) ;
                    }
            } ;
        }

        return _pathComp ;
    }

    public final static Comparator<EWFile> getEncryptedComparator() {

        // A new instance per call that puts encrypted files first: f0 encrypted and f1 not gives
        // -1, the reverse gives 1, and equal states give 0.
        return new Comparator<EWFile>() {
                @Override public int compare(EWFile f0, EWFile f1) {

                    final int ret ;

                    if (   f0.isEncrypted()
                        && f1.isEncrypted())
                        ret = 0 ;
                    else if (   f0.isEncrypted()
                             && ! f1.isEncrypted())
                        ret = -1 ;
                    else if (   ! f0.isEncrypted()
                             && f1.isEncrypted())
                        ret = 1 ;
                    else
                        ret = 0 ;

                    return ret ;
                }
        } ;
    }

    //--------------------------------------------------------------------------
    // Extensions
    //

    /** Simple extension test.
     *
     */
    public final static boolean hasExtension(Object filename, String ext) {
        if (filename == null || ext == null)
            throw new NullPointerException("hasExtension test on null argument") ;

        // toString lets File, Path and String subjects share one test.
        String text = filename.toString() ;
        int start = ext.length() ;

        // Case-insensitive suffix match on ext exactly as given: "Notes.TXT" matches both ".txt"
        // and "txt", while an ext longer than the text gives a negative offset and so false.
        return text.regionMatches(
                    true,
                    text.length() - start,
                    ext,
                    0,
                    start
        ) ;
    }

    // Cache of recent splittings
    //
    private static Boolean _nosplitcache = null ;
    /**
     * Maps "text::pattern" keys to weakly held split lists; the key strings are built per call and
     * held nowhere else, so an entry lasts only until the collector clears its key or its list.
     */
    private static WeakHashMap<Object, WeakReference<List<String>>> _splitCache = null ;

    /**
     * Splits only the last name element: a File gives getName, a Path gives getFileName, and a
     * String is used whole, so separators in parent directories never count.
     */
    public final static List<String> splitSeparator(Object filename, Character... sep) {

        String text = null ;

        if (filename instanceof File) {
            File file = (File) filename ;

            text = file.getName() ;
        } else if (filename instanceof Path) {
            Path path = (Path) filename ;

            text = path.getFileName().toString() ;
        } else if (filename instanceof String) {

            text = (String) filename ;
        } else {
            throw new IllegalArgumentException("splitExtension on neither a file nor a path") ;
        }

        // Only the first separator character is used; it is escaped
        // so metacharacters such as "." split literally.
        //
        String pat ;

        if (sep == null || sep.length <= 0) {
            pat = "." ;
        } else {
            pat = sep[0].toString() ;
        }

        // Prefixing a backslash makes the default '.' the regex "\." so "a.tar.gz" splits into [a,
        // tar, gz].
        pat = '\\' + pat ;

        List<String> ret ;

        // The debug flag is read once, on the first call, and kept for the rest of the run.
        if (_nosplitcache == null) {
            _nosplitcache = Constants.isDebug("nosplitcache") ;
        }

        if (_nosplitcache) {
            // String.split drops trailing empty strings. "name." gives [name], and ".bashrc" gives
            // ["", "bashrc"]. The list is a mutable copy here too.
            ret = new LinkedList<String>(Arrays.asList(text.split(pat))) ;

        } else {
            // Cache keyed on the text and the pattern; callers get a copy.
            //
            ret = null ;

            final String cacheKey = text + "::" + pat ;

            if (_splitCache != null) {
                WeakReference<List<String>> ref = _splitCache.get(cacheKey) ;

                if (ref != null) {
                    ret = ref.get() ;
                }
            } else {
                _splitCache = new WeakHashMap<Object, WeakReference<List<String>>>() ;
            }

            if (ret == null) {

                // Arrays.asList gives a fixed-size list, which is what the cache holds.
                ret = Arrays.asList(text.split(pat)) ;

                WeakReference<List<String>> newRef = new WeakReference<List<String>>(ret) ;

                _splitCache.put(cacheKey, newRef) ;
            }

            // Each caller gets its own LinkedList copy, so removals such as stripExtension's never
            // touch the cached list.
            ret = new LinkedList<String>(ret) ;
        }

        return ret ;
    }

    public final static String getExtension(Object filename) {
        if (filename == null)
            throw new NullPointerException("getExtension on null argument") ;

        // "a.tar.gz" gives "gz"; "README" and "name." split to one field and give ""; ".bashrc"
        // gives "bashrc"; a name of dots only splits to an empty list and get(-1) throws
        // IndexOutOfBoundsException.
        List<String> fields = splitSeparator(filename) ;
        int cnt = fields.size() ;

        if (cnt == 1)
            return "" ;

        return fields.get(cnt-1) ;
    }

    /** Returns the file's root name;  all the stuff up to the
     *  final extension dot.  The whole name if there is no dot.
     */
    public final static String stripExtension(Object filename) {
        if (filename == null)
            throw new NullPointerException("stripExtension on null argument") ;

        // One or two fields return the first, so "a.gz" gives "a" and ".bashrc" gives ""; more
        // fields drop the last and rejoin with dots, so "a.tar.gz" gives "a.tar".
        List<String> fields = splitSeparator(filename) ;
        int cnt = fields.size() ;

        if (cnt == 1) {
            return fields.get(0) ;
        } else if (cnt == 2) {
            return fields.get(0) ;
        }

        fields.remove(cnt-1) ;

        return StringUtils.join(fields, ".") ;
    }

    public final static String normalizeExtension(String s) {
        if (s == null)
            throw new NullPointerException("normalizeExtension on null argument") ;

        // Strips one leading dot and lowercases: ".TXT" gives "txt", "..gz" gives ".gz", "" stays
        // "", and a lone "." is rejected.
        if (s.startsWith(".")) {

            if (s.length() < 2)
                throw new IllegalArgumentException("invalid extension: "+s) ;

            return s.substring(1).toLowerCase() ;
        } else {

            return s.toLowerCase() ;
        }
    }

    /** Ensures a file has one of a given set of extensions.
     *
     *  @param   subject     some file to test
     *  @param   extensions  acceptable list of extensions
     *
     *  @returns  the passed filename, if already okay;  otherwise a new
     *            instance of the same type with the first requested extension
     *            appended.
     *
     */
    public final static <T> T ensureExtension(T subject, String ...extensions) {
        // The runtime class of subject is the type rebuilt, so a null subject throws
        // NullPointerException here.
        @SuppressWarnings("unchecked")
        Class<? extends T> klass = (Class<? extends T>) subject.getClass() ;

        return ensureExtensionFull(klass, subject, extensions) ;
    }

    public final static <T> T ensureExtensionFull(Class<? extends T> klass, T subject, String ...extensions) {

        if (extensions == null || extensions.length < 1) {
            throw new IllegalArgumentException("one or more extensions are required") ;
        }

        // Compares the subject's normalized extension with each requested one, returning subject
        // unchanged on a match and remembering the first requested one with a dot; new
        // File("report") with "PDF", ".txt" becomes File "report.pdf", while "report.doc" becomes
        // "report.doc.pdf".
        String ext = normalizeExtension(getExtension(subject)) ;
        String first = null ;

        for (String one : extensions) {
            one = normalizeExtension(one) ;

            if (ext.equals(one)) return subject ;

            if (first == null) {
                first = '.' + one ;
            }
        }

        // Explicitly assuming a constructor the same form as File's...
        //
        T replacement = null ;

        try {
            // The type needs a public constructor taking one String. Otherwise an
            // IllegalArgumentException is thrown.
            replacement = klass.getConstructor(String.class).newInstance(
                                subject.toString()
                                +
                                first
                      ) ;
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                 | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new IllegalArgumentException("cannot append an extension to a "+klass.getName(), e) ;
        } ;

        return replacement ;
    }

    public final static String getNormalizedExtension(File file) {
        return normalizeExtension(getExtension(file)) ;
    }

    //--------------------------------------------------------------------------
    // Path-File mixtures
    //

    public final static String getBasePath(List<EWFile> files) {
        // Null throws, an empty list gives null, and a single entry gives that entry's own base
        // path.
        if (files == null)
            throw new NullPointerException("getEWBasePath null argument") ;

        int cnt = files.size() ;

        if (cnt == 0) {

            return null ;
        } else if (cnt == 1) {

            return files.get(0).getBasePath().toString() ;
        }

        // Common base of the first and last entries.
        //
        Path path0 = files.get(0).getFullPath() ;
        // Only the first and last entries are compared; entries between them are not consulted.
        Path path1 = files.get(cnt-1).getFullPath() ;
        int nel = getLongestCommonBaseElements(path0, path1) ;

        // /home/u/a/x and /home/u/b/y share 2 names, giving subpath "home/u", rooted again as
        // "/home/u"; 0 and the negative error codes all give null.
        if (nel > 0) {
            Path base = path0.subpath(0, nel) ;
            Path root = path0.getRoot() ;

            if (root != null) {
                base = root.resolve(base) ;
            }

            return base.toString() ;
        } else {

            return null ;
        }
    }

    /** Counts the leading path elements two paths have in common.
     *
     *  @returns  number matching path elements if paths have common base;
     *            0 if no common base but identical roots;
     *            -1 if root disagreement;
     *            -2 if a path reference fails.
     *
     */
    public final static int getLongestCommonBaseElements(String one, String two, Boolean ...pverbose) {

        // Paths.get can throw InvalidPathException for a string the platform rejects.
        return getLongestCommonBaseElements(Paths.get(one), Paths.get(two), pverbose) ;
    }

    public final static int getLongestCommonBaseElements(Path p0,  Path p1,  Boolean ...pverbose) {
        final boolean verbose ;

        // Only the first varargs value is used; none given means quiet.
        if (pverbose != null && pverbose.length > 0)
            verbose = pverbose[0] ;
        else
            verbose = false ;

        if (verbose) {

            System.err.format("path0 <<%s>> %d, path1 <<%s>> %d\n",
                              p0, p0.getNameCount(), p1, p1.getNameCount()) ;
        }

        // Decided before making paths absolute, so true only when either argument is a bare root
        // with no name elements.
        final boolean onlyroots = (
            p0.getNameCount() == 0
            ||
            p1.getNameCount() == 0
        ) ;

        try {
            // toAbsolutePath resolves relative paths against the working directory and may throw
            // IOError, reported as -2.
            p0 = p0.toAbsolutePath() ;
            p1 = p1.toAbsolutePath() ;
        } catch (IOError e) {

            D.LOGGER.error("Failure fetching path information", e) ;

            return -2 ;
        }

        Path root0 = p0.getRoot() ;
        Path root1 = p1.getRoot() ;

        if (verbose) {
            System.err.format("p0 <<%s>>, p1 <<%s>>, root0 <<%s>>, root1 <<%s>>, onlyroots %s\n",
                              p0, p1, root0, root1, onlyroots) ;
        }

        // Root mismatch, such as one null root or C:\ against D:\, returns -1 before any names are
        // compared.
        if ((root0 == null && root1 != null) || (root0 != null && root1 == null)) {

            return -1 ;
        } else if (root0 != null && ! root0.equals(root1)) {

            return -1 ;
        } else if (onlyroots) {

            return 0 ;
        }

        // Counts equal leading names: /a/b/c and /a/b/d give 2, /a and /a/b give 1, and identical
        // paths give their full count.
        int i = 0, n = Math.min(p0.getNameCount(), p1.getNameCount()) ;

        for ( ; i < n ; ++i) {

            if (verbose) {
                System.err.format("\t%d/%d:  <<%s>> versus <<%s>>\n",
                                  i, n, p0.getName(i), p1.getName(i)) ;
            }

            if( ! p0.getName(i).equals(p1.getName(i))) break ;
        }

        if (verbose) {

            System.err.format("\treturning %d\n", i) ;
        }

        return i ;
    }

    //--------------------------------------------------------------------------
    // Composite values
    //

    public final static long totalSize(EWFile[] ewfs)
                            throws IOException {
        if (ewfs == null) throw new NullPointerException() ;

        // The array is wrapped as a list view, so both overloads share one path.
        return totalSize(Arrays.asList(ewfs)) ;
    }

    public final static long totalSize(List<EWFile> ewfs)
                            throws IOException {
        if (ewfs == null) throw new NullPointerException() ;

        List<EWFile> expanded = new LinkedList<>() ;

        for (EWFile subj : ewfs) {
            // Every entry is expanded into one list first; the first entry whose expansion is not
            // OKAY aborts with an IOException naming it.
            if (subj.expandInto(expanded) != Constants.LocalStatus.OKAY) {

                throw new IOException(
                                String.format("Error calculating size of file(s)"
                                              +
                                              " under '%s', see log for details.",
                                              subj
                                )
                ) ;
            }
        }

        long total = 0 ;

        for (EWFile file : expanded) {

            // Only regular files add their size, so directories contribute 0 and an empty list
            // totals 0.
            total += ( file.isFile() ) ? file.getFileSize() : 0 ;
        }

        return total ;
    }

    //--------------------------------------------------------------------------
    // File expansion
    //

    /** @param  files  existing list of EWFile, or null to create from scratch */
    public final static List<EWFile> expandFiles(
        List<EWFile> files,
        Iterator<File> next)
    throws IllegalArgumentException
    {
        // A null iterator returns files unchanged, which may be null.
        if (next == null) return files ;

        if (files == null) files = new LinkedList<EWFile>() ;

        while (next.hasNext()) {
            File one = next.next() ;

            // Built before the test so both the unreadable case and any other failure report the
            // same message.
            String m = String.format("Path '%s' is unreadable!", one) ;

            try {
                D.LOGGER.trace("expansion testing on {}", one) ;

                // A null or unreadable entry throws, and the catch below rewraps it like any other
                // failure.
                if (   one != null
                    && one.canRead()) {

                    D.LOGGER.trace("expand on {}...", one) ;

                    Constants.LocalStatus lstat = new EWFile(one).expandInto(files) ;

                    if (lstat != Constants.LocalStatus.OKAY ) {

                        throw new IOException("Expansion bad status "+lstat.name()) ;
                    }

                    D.LOGGER.trace("...expansion finished") ;
                } else {

                    throw new IllegalArgumentException(m) ;
                }
            } catch (Throwable t) {
                D.LOGGER.error(
                    "Error when testing filename <<{}>>, message is:  {}",
                    ( one != null ) ? one.getName() : null,
                    Log.d(t)
                ) ;

                // The first failure ends the loop; entries already added stay in the caller's
                // list.
                throw new IllegalArgumentException(m, t) ;
            }
        }

        return files ;
    }

    /** Expands filenames relative to ``base`` into a new list of EWFile.
     */
    public final static List<EWFile> expandFilenames(String base, String ... afiles)
        throws IllegalArgumentException
    {
        // Always a new list, so nothing is shared with the caller.
        List<EWFile> files = new LinkedList<EWFile>() ;

        if (afiles == null || afiles.length == 0) {

            return files ;
        }

        String m = "Path '%s' is unreadable!" ;
        // The base is made absolute once, and only when names are given; each name is then
        // resolved against it through EWFile.
        Path basepath = Paths.get(base).toAbsolutePath() ;

        for (String one : afiles) {
            try {
                D.LOGGER.trace("expansion testing on {}...", one) ;

                EWFile ewf = new EWFile(one, basepath) ;
                Constants.LocalStatus lstat = ewf.expandInto(files) ;

                if (lstat != Constants.LocalStatus.OKAY ) {

                    throw new IllegalArgumentException(String.format(m, one)) ;
                }

                D.LOGGER.trace("...expansion finished") ;
            } catch (Throwable t) {
                // Every failure, including the IllegalArgumentException just above, is rewrapped
                // with the same message and the original as cause.
                throw new IllegalArgumentException(String.format(m, one), t) ;
            }
        }

        return files ;
    }

    //--------------------------------------------------------------------------
    // Binary I/O support
    //

    /** Saves the resource at ``url`` into ``directory``.
     *  Resource file name is inferred from ``url`` path component.
     *
     *  @param  url      virtual url from which to save
     *  @param  directory  output directory
     *
     *  @returns  the saved file path, otherwise IOException
     */
    public final static Path saveResourceToFile(URL url, Path directory)
                            throws IOException {
        if (url == null || directory == null) {
            throw new NullPointerException() ;
        } else if (! Files.isDirectory(directory) || ! Files.isWritable(directory)) {
            throw new IOException("target path is not a writeable directory") ;
        }

        String urlPath = url.getPath() ;
        // Takes the text after the last '/' of the URL path and decodes it as UTF-8: a path
        // "/dir/My%20File.zip" gives "My File.zip", while a trailing '/' leaves "" and is rejected
        // before any file is touched.
        String fileName = urlPath.substring(urlPath.lastIndexOf('/')+1) ;

        fileName = URLDecoder.decode(fileName, "UTF-8") ;

        if (fileName.length() == 0)
            throw new IllegalArgumentException("source resource filename invalid");

        Path ret = directory.resolve(fileName) ;
        boolean ok = false ;
        Exception error = null ;

        // The input stream is closed by try-with-resources, and an existing target is replaced.
        try (InputStream is = url.openStream() ) {

            Files.copy(is, ret, StandardCopyOption.REPLACE_EXISTING) ;

            ok = true ;
        } catch (Exception e) {

            D.LOGGER.error("Error while storing resource:  {}", Log.d(e)) ;

            error = e ;
        } finally {
            // On failure the partial target is deleted; if that deletion also fails, its exception
            // replaces the copy error as the cause thrown.
            if (! ok) {
                try {
                    Files.deleteIfExists(ret) ;
                } catch (Exception e) {
                    error = e ;

                    D.LOGGER.error("Error deleting partially stored file", e) ;
                }
            }
        }

        if (! ok) {
            throw new IOException(error) ;
        }

        return ret ;
    }

    //--------------------------------------------------------------------------
    // Permissions
    //

    /** Checks file permissions are OS-sane. 
     * 
     *  @param  path  some path;  okay no existent
     *  @param  allowRE grant RE to plural
     * 
     */
    public final static void sanePermissions(Path path, boolean allowRE) {
        if (Files.notExists(path))
            return ;

        // POSIX support is judged by whether the path offers a POSIX attribute view.
        boolean posix = ( Files.getFileAttributeView(path, PosixFileAttributeView.class) != null ) ;
        boolean handled = false ;

        if (posix) {
            try {
                // allowRE gives rwxr-xr-x, otherwise rwx------, applied alike to files and
                // directories.
                Files.setPosixFilePermissions(path,
                    PosixFilePermissions.fromString(
                        ( allowRE )
                        ? "rwxr-xr-x"
                        : "rwx------"
                    )//from
                ) ; //setpermissions

                handled = true ;
            } catch (UnsupportedOperationException e) {
                D.LOGGER.warn("Filesystem claims it's POSIX but doesn't support POSIX ops!") ;
            } catch (IOException e) {
                D.LOGGER.error("Failed to set POSIX permissions:  {}", Log.d(e)) ;

                return ;
            }
        }

        // Fallback:  only read/write perms, owner-only unless allowRE.
        //
        if (! handled) {
            File f = path.toFile() ;

            // All read and write bits are cleared first, then granted again to the owner only.
            // With allowRE read is granted to everyone, write only to the owner. Execute bits are
            // not touched here.
            f.setReadable(false, false) ;
            f.setWritable(false, false) ;
            f.setReadable(true, allowRE? false : true) ;
            f.setWritable(true, true) ;
        }

        return ;
    }

    //--------------------------------------------------------------------------
    // Temporary file support
    //

    /** Creation and cleanup of temporary files is centralized here.
     *
     */
    private static class Temp {
        /**
         * The static block runs on the first use of Temp, from temp() or unlinkAtShutdown, and
         * that is when the cleanup callback gets registered.
         */
        final static boolean  isPosix ;
        final static boolean  isDebugging ;
        final static PrintStream debug ;

        /**
         * temp() inserts newest first while unlinkAtShutdown appends, so cleanup visits temp files
         * newest to oldest and adopted paths last.
         */
        final static List<Path> created = new LinkedList<Path>() ;

        // Pre/post callback pairs, kept in step with ``created``.
        //
        final static List<TempCallback>
            prepost = new LinkedList<TempCallback>() ;

        // empty
        //
        final static FileAttribute<?>[] emptyPerms = { } ;

        // Set according to isPosix
        //
        static FileAttribute<?>[] perms ;

        static {

            isPosix      = FileSystems.getDefault().supportedFileAttributeViews().contains("posix") ;
            isDebugging  = Constants.isDebug("io.temp") ;

            // Without the "io.temp" debug flag, messages go to a stream that discards them.
            debug =
                isDebugging
                ? System.err
                : new PrintStream(nullsink()) ;

            if (isPosix) {
                // Temp files get owner read and write only (rw-------) where POSIX is supported.
                perms = new FileAttribute<?>[]{

                    PosixFilePermissions.asFileAttribute(
                        EnumSet.of(
                            PosixFilePermission.OWNER_READ,
                            PosixFilePermission.OWNER_WRITE
                        )
                    )
                } ;
            } else {

                perms = emptyPerms ;
            }

            final SysUtils.CleanupCallback cb = new SysUtils.CleanupCallback() {
                @Override public Integer call(PrintStream err) throws Exception {

                    final int init = created.size() ;

                    if (init == 0) return 0 ;

                    // Twice as many pairs expected.
                    //
                    assert  2 * init == prepost.size() : "created and prepost are out of step!" ;

                    final Thunk<String, Void> printToDebug = new Thunk<String, Void>() {
                        @Override public Void thunk(String msg) throws Exception {
                            debug.println(msg) ;

                            return null ;
                        }
                    } ;

                    final ListIterator<Path> itr = created.listIterator() ;

                    while (itr.hasNext()) {
                        Path path = null ;
                        TempCallback pre  = null,
                                     post = null ;

                        try {
                            path = itr.next() ;

                            // Paths already gone are dropped without running their callbacks.
                            if (path == null || Files.notExists(path)) {
                                itr.remove() ;

                                continue ;
                            }
                        } catch (Exception e) {
                            debug.format("Error during deref, halting removal loop:  %s\n", Log.d(e)) ;

                            break ;
                        } finally {
                            // Each entry's pair is dequeued whatever happens to it.
                            //
                            pre  = prepost.remove(0) ;
                            post = prepost.remove(0) ;
                        }

                        int code  = 0 ;

                        if (pre != null) {

                            try {
                                // A non-zero code or an exception keeps the file and skips both
                                // deletion and post.
                                code = pre.call(path, err) ;
                            } catch (Exception e) {
                                debug.format("Error during pre-remove, skipping dequeue and removal:  %s\n", Log.d(e)) ;
                                e.printStackTrace(debug) ;

                                code = -1 ;
                            }
                        }

                        if (code != 0)  {
                            // Leave it in place
                            //
                            continue ;
                        }

                        // Three attempts with messages to the debug stream, each attempt waiting
                        // at least 250 ms.
                        boolean ok = unlink(path, 3, printToDebug) ;

                        if (ok) {

                            // Only a successful deletion removes the entry from created.
                            itr.remove() ;
                        } else {

                            debug.format("Error during remove, skipping post.\n") ;

                            continue ;
                        }

                        if (post != null) {

                            try {
                                // Runs only after a successful deletion; its code is not used
                                // further.
                                code = post.call(path, err) ;
                            } catch (Exception e) {
                                debug.format("Error during post-remove:  %s\n", Log.d(e)) ;
                                e.printStackTrace(debug) ;

                                code = -1 ;
                            }
                        }
                    }

                    // The count of paths still present is returned, and they are listed in reverse
                    // list order.
                    int fin = created.size() ;

                    if (fin > 0 && debug != null) {

                        debug.format("Problem cleaning up temporary files (%d remaining):\n", fin) ;

                        final ListIterator<Path> rlitr = created.listIterator(fin) ;

                        while (rlitr.hasPrevious()) {
                            Path path = rlitr.previous() ;

                            debug.format("    %s\n", path) ;
                        }
                    }

                    return fin ;
                }
            } ;

            // SysUtils invokes cb later, passing the error stream used by the callbacks.
            SysUtils.registerCleanup("temp file removal", cb) ;
        }
    }

    /** Creates a temporary file whose name incorporates ``label``,
     *  removed at shutdown.
     *
     *  @param  label  fresh identifier
     *  @param  pre    callback before removal, or null
     *  @param  post   callback after removal, or null
     *
     *  @returns  instance of Path, of empty file
     */
    public final static Path temp( final String label
                                 , final TempCallback pre
                                 , final TempCallback post) {

        // seq is only part of the name and can repeat after removals; uniqueness comes from
        // createTempFile's random part.
        final int seq = Temp.created.size() + 1 ;
        // Non-word characters are dropped, so "my log-1" becomes "mylog1" and null becomes "".
        final String labeldesc = (
            (label != null) ? label.replaceAll("\\W", "") : ""
        ) ;

        final String fmt = "%s%d%s." ;

        Path path = null ;

        String err = null ;
        IOException cause = null ;

        // Two tries: a first failure clears Temp.perms for this and every later call, then tries
        // again with default attributes.
        int[] i = { 2 } ;

        final String prefix = String.format(
                fmt,
                TMP_PREFIX,
                seq,
                labeldesc
        ) ;

        while (path == null && i[0]-- > 0) {

            try {
                path = Files.createTempFile(prefix, TMP_SUFFIX, Temp.perms) ;
            } catch (IOException e) {

                Temp.perms = Temp.emptyPerms ;
                err = "Unable to create temporary file!" ;
                cause = e ;
            }
        }

        // Both tries failed, so the last IOException is logged and rethrown unchecked.
        if (path == null) {

            D.LOGGER.error(err, cause) ;

            throw new RuntimeException(err, cause) ;
        } else if (! Files.isWritable(path)) {

            // An unwritable file is not recorded, so cleanup never removes it.
            throw new RuntimeException("Created file cannot be written; check umask!") ;
        } else if (Temp.isDebugging) {

            Temp.debug.format("FileUtils.temp() created file %d at '%s'\n", seq, path.toString()) ;
        }

        // Added at the head, newest first, matching the head insertion of its callbacks.
        Temp.created.add(0, path) ;

        Temp.prepost.add(0, post) ;
        // Inserting post then pre at the head leaves pre first, the order the cleanup dequeues
        // them.
        Temp.prepost.add(0, pre) ;

        return path ;
    }

    public final static Path temp() {
        return temp(null, null, null) ;
    }

    public final static Path temp(String label) {
        return temp(label, null, null) ;
    }

    /** Allows a Path that one didn't create explicitly to be added to the
     *  cleanup list.
     *
     *  <p><b>Nota bene:</b>  no pre/post callbacks are attached.
     */
    public final static void unlinkAtShutdown(Path path) {
        // Appended at the end with two null slots, so adopted paths are visited after all temp
        // files, with no existence check until cleanup.
        Temp.created.add(path) ;
        Temp.prepost.add(null) ;
        Temp.prepost.add(null) ;
    }
}
