package landelia.io;

import landelia.Constants;
import landelia.Constants.LocalStatus;
import landelia.Constants.UserChoice;
import landelia.Log;
import landelia.util.Ciphers;
import landelia.util.CryptoUtils;
import landelia.util.FileUtils;
import landelia.util.MessageDigesters;
import landelia.util.SPRNG;
import landelia.util.StringUtils;
import landelia.util.SysUtils;
import landelia.wizard.EncryptionWizard;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * General-purpose input-to-output handler for LANDELIA.  Can compress, encrypt, decrypt or expand
 * input-to-output depending on the action given.
 * <p>
 * This process operates on EWFiles and WzdMetas.
 */

public class WzdTransformer
{
    private static final Logger LOG   = Log.getFor(WzdTransformer.class); //system log
    private static final Logger LOGIO = Log.getFor(Log.Cat.WZDIO, WzdTransformer.class); //traffic log
    /**
     * The copy buffer size comes from the static parameter io.xformbuf, with 8192 bytes as the
     * default.
     */
    private static final int BUFSIZE  =
            EncryptionWizard.getStaticParam("io.xformbuf", "transformer buffer size", 8192);
    public static final String ERROR_REMOVE_ON_EXIT = "Files locked by the OS cannot be removed until Encryption Wizard exits.";
    
    /** Mode of operation. */
    public enum Mode
    { 
        ENCRYPT, ARCHIVE, DECRYPT, EXPAND;
    
        /** Is the object in an algorithm-performing/ciphering state? */
        public boolean isCiphering() {
            // ENCRYPT and ARCHIVE produce ciphered output; the other modes read it.
            return (this == ENCRYPT || this == ARCHIVE);
        }
    }    
    
    /** For handling deletion of input files, if they exist. */
    public static enum DeleteInputOption { NEVER, ALWAYS, ASK }
    
    /** Collection of parameters for this job. */
    public static class Params
    {
        public boolean compress = false;
        public boolean deleteInput = false;
        public boolean deleteFailedOutput = true;
        public boolean secureErase = false;
        public boolean restoreAttrs = false;
        public Path metaOutput = null;
        public UserChoice overwriteOutput = UserChoice.UNKNOWN;
        public UserChoice ignoreE17 = UserChoice.UNKNOWN;
        public int keySize = 0;
    }


    /** Input files. */
    private EWFile[] beginFiles=null;
    //destination output file (archive, or multiple streaming files to be expanded)
    private File destinationFile=null;
    /** Output paths, one per expected output. */
    private Path[] outputs = null;
    /** Output file status array. */
    private LocalStatus[] outputStats=null;
    /** Output streams. */
    private OutputStream[] outputStreams=null;
    /** Number of never overwrite options. */
    private int countNotOverwritten=0;
    /** Encryption keys. */
    private PublicKey[] encryptKeys=null;
    //Passphrases for either ciphering (one) or decipher (one or multiple)
    private char[][] passphrases=null;
    /** Keypair object for decipher tasks. */
    private KeyPair decryptKeyPair = null;
    /** Should output be compressed? */
    private boolean compress = false;
    /** Are input files to be deleted after processing? If so, should we securely erase? */
    private boolean delete = false, deleteFailedOutput = true,  secureErase=false;
    /** Collection of metadata for these files. */
    private WzdMeta fileMetadata = null;
    /** Handler for getting information or reporting back. */
    private WzdCallbackHandler handler = null;
    /** Failure codes for the preparation and transform steps. */
    private static final int FAIL_NONE=0, FAIL_UNEXPECTED=1, FAIL_STARTING=2, FAIL_NOFILES=3,
        FAIL_NOTFILE=4, FAIL_NOTOVER=5, FAIL_OUTCHECK=6;
    private PropertyChangeSupport propertyMgr = null;
    
    /** Secure eraser, which must be set up if the user desires secure file removal. */
    private SecureEraser eraser = null;
    /**
     * Current proportions to track progress within the current file (file proportion)
     * and within the current aspect of the process (process proportion).
     */
    private double currentFileProportion=0.0,
        currentProcessProportion=0.0,
        /** Percent completion tracker. */
        percentComplete = 0.0;
    /** Buffer to hold data during copying/ciphering ops. */
    private byte[] buffer = new byte[BUFSIZE];

    /** Impl of functional interface for property change listeners just needing old+new props for easy lambdas. */
    public abstract static class XFListener<T,U> implements PropertyChangeListener {
        private final Class<T> otclazz;
        private final Class<U> ntclazz;
        
        public XFListener(Class<T> otClass, Class<U> ntClass) {
            otclazz = otClass;
            ntclazz = ntClass;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            Object o1 = evt.getOldValue(), o2 = evt.getNewValue();
            T ot = null; U nt=null;
            // A value of the wrong type, or a null, is handed on as null rather than failing with
            // a cast error.
            if(o1!=null && otclazz.isAssignableFrom(o1.getClass())) ot=otclazz.cast(o1);
            if(o2!=null && ntclazz.isAssignableFrom(o2.getClass())) nt=ntclazz.cast(o2);
            propchange(ot,nt);
        }
        public abstract void propchange(T oldProp, U newProp);
    }
    
    /** XFListener implementation using Paths. */
    public static abstract class XFPathListener extends XFListener<Path,Path> {
        public XFPathListener() {
            super(Path.class,Path.class);
        }
    }
    
    /** Constructor with everything. */
    private WzdTransformer(EWFile[] files, File outputOrDirectory, WzdMeta metadata, 
            char[][] passphrases,  PublicKey[] pubkeys, KeyPair decryptor, int bits, 
            boolean compress, boolean deleteInput, boolean deleteFails, boolean secure, Params params)
    {
        this.beginFiles = files;
        this.destinationFile = outputOrDirectory;
        this.fileMetadata = metadata;
        this.passphrases=passphrases;
        this.encryptKeys = pubkeys;
        this.decryptKeyPair = decryptor;
        this.keySize = bits;
        this.compress=compress;
        this.delete=deleteInput;
        this.deleteFailedOutput = deleteFails;
        this.secureErase=secure;
        this.params = params;
        propertyMgr = new PropertyChangeSupport(this);  
        latch = new CountDownLatch(1); 
    }
    private CountDownLatch latch;
    public void blockUntilFinished() {
        try { 
            // An interrupt ends the wait early; the interrupt flag is set again for the caller.
            latch.await();
        } catch (InterruptedException ex) {
            LOG.warn("blockUntilFinished interrupted!");
            Thread.currentThread().interrupt();
        }       
    }
    
    /** Preliminary setup.  This is kept as its own function in order to test all outputs at once
     * in batchmode style, rather than allowing multiple interruptions during the actual opening
     * and writing process. */
    synchronized
    public void prepareDestinations(Mode m) {
        try {
            failed = prepareDestinationsAux(m);
        }
        //in separate function and catch here so we can track the exceptions
        catch (Throwable t) {
            LOG.error("prepareDestinations setting failure flag and continuing to unwind from:", t);
            failed = FAIL_UNEXPECTED;
            // Records the failure before rethrowing, so doSafetyChecks reports an unexpected
            // failure afterwards.
            throw t;
        }
    }

    /** Params */
    private Params params;

    /** Lower-level query which doesn't bother to switch over the file stats, instead
     * turning it over to caller to provide error logging and handling. */
    private LocalStatus queryExistenceOverwrite(String fromName, Path output) {
        //try it to see if we can get a stat at all
        try {
            // Uses !notExists, so a path whose existence cannot be determined is treated as
            // existing and goes through the overwrite question.
            boolean exists = !Files.notExists(output);
            if(!exists) return LocalStatus.OKAY; //short-circuit exit
        } catch (SecurityException ex) {
            //permissions issue
            logError(ex, "Error while checking whether '%s' exists. Destination may have protected permissions.", output);
            return LocalStatus.ERROR;
        }

        // Once the choice is ALWAYS or NEVER the handler is not asked again, so one answer covers
        // every later file of the job. The do-nothing handler answers NEVER.
        if(params.overwriteOutput != UserChoice.ALWAYS) {
            //if neither always or never, retrieve and record choice
            if(params.overwriteOutput != UserChoice.NEVER)
                params.overwriteOutput = 
                        handler.confirmOverwrite(output);
            
            //check the resulting choice and return early
            if(params.overwriteOutput.positive())
                return LocalStatus.OKAY;
            else {
                logWarning("Destination file '%s' exists; source file '%s' will be skipped.",output, fromName);
                return LocalStatus.CANCEL;
            }
        }

        return LocalStatus.OKAY;
    }

    /** Begin checking that actual output / destination files can be created. */
    private LocalStatus prepCheckPotentialOutput(final Path output, final String fromName,
                                                 final Path[] inputs, final SysUtils.CallableN<Integer> bfinder,
                                                 Integer rootIndex, Path... basePaths) {
        //check inputs+duplicate outputs
        if(Arrays.asList(inputs).contains(output)) {
            logError("Destination '%s' is also being used as an input!", output); return LocalStatus.ERROR;
        }
        // Any exception from the finder counts as an error rather than a pass.
        try { if(bfinder.call(output,rootIndex)>=0) {
            logError("Destination '%s' collides with another destination!",output); return LocalStatus.ERROR;
        }
        } catch (Exception ignore) { return LocalStatus.ERROR; }

        //check for clobbering/NEVER, skip file if so
        LocalStatus stat = queryExistenceOverwrite(fromName, output);
        switch(stat) {
            case UNKNOWN: logError("Impossible UNKNOWN result for overwrite check on '%s'.", output);
            //falls through to the error report
            case ERROR: //log the error and do effectively nothing
                logError("Potential I/O or permissions error looking for '%s', aborting transform.", output);
                break;
            case CANCEL: //just tell user we can't...
                countNotOverwritten++; break;
            default:
                break;
        }
        if(!(stat==LocalStatus.OKAY)) return stat;

        //then, check if we're inside a directory which cannot be saved into
        // A target under any of the given base paths is refused. With no base paths passed, this
        // check accepts everything.
        for(Path base : basePaths) {
            if(output.startsWith(base)) return LocalStatus.ERROR;
        }

        //success...
        return LocalStatus.OKAY;
    }


    /* Worker for prepareDestinations; returns one of the FAIL_ codes. */
    private int prepareDestinationsAux(Mode currentMode)
    {
        //routine prep logging declarations
        final String preplog = "prepDest["+currentMode.ordinal()+']';
        LOG.trace("{} beginning source scan",preplog);

        //Don't even bother with empty files
        if(beginFiles==null || beginFiles.length == 0) {
            logError("No files provided for transformation."); return FAIL_NOFILES;
        }
        //first off, check that each file can be read.
        boolean isError = false;
        // Every input is checked before returning, so all unreadable files are reported, not just
        // the first.
        for(EWFile in : beginFiles) {
            if(!in.isFile() || !in.getFile().canRead()) {
                isError = true; logError("Cannot read '%s' for transformation.", in.getStoredName());
            }
        }
        if(isError) return FAIL_NOTFILE;
        
        //automatically-generated outputs (1 for archiving/expansion, one per input for encryption/decryption)
        outputs=null; outputStats=null; outputStreams=null;
        // Encryption and decryption produce one output per input, at the same index. Archive and
        // expand produce exactly one.
        int howmany=-1; switch(currentMode) {
            case DECRYPT: case ENCRYPT: howmany = beginFiles.length; break;
            case ARCHIVE: howmany=1; break;
            //only the 1st input file is expanded
            case EXPAND: howmany = 1;
                // Expansion keeps only the first input, and reports the rest as skipped. From here
                // on beginFiles has length 1.
                if(beginFiles.length>1) {
                    logWarning("Multiple files given. Only the first archive will be expanded.");
                    for (int i = 1; i < beginFiles.length; i++) fire("file_skipped", beginFiles[i].getFullPath());
                    beginFiles = new EWFile[] { beginFiles[0] };
                } break;
        }
        LOG.trace("{} looking at {} total expected output(s)",preplog,howmany);
        outputs = new Path[howmany]; 
        outputStats = new LocalStatus[outputs.length]; Arrays.fill(outputStats, LocalStatus.UNKNOWN);
        
        //finder returns the index of an earlier output equal to the given path, or -1
        countNotOverwritten = 0; Path[] snapshot = outputs;
        // `snapshot` is the same array as `outputs`, so targets stored by the loops below are
        // visible to later searches. Only indices below the given end are compared, so an entry
        // never collides with itself. With end 0, as for the archive, nothing is searched.
        SysUtils.CallableN<Integer> bfinder = new SysUtils.CallableN<Integer>(){ @Override public Integer call(Object... args) throws Exception {
            Path s = (Path)args[0]; int end = (Integer)args[1];
            for(int i=0; i < end; i++) { if(snapshot[i]!=null&&snapshot[i].equals(s)) return i; }
            return -1;
        }};
        Path[] inputs = new Path[beginFiles.length];
        for(int i=0; i<beginFiles.length;i++) inputs[i] = beginFiles[i].getFullPath();

        switch(currentMode) {

            case ARCHIVE: {
                if(destinationFile==null) {
                    logError("No destination file provided for output of the archive.");
                    return FAIL_NOFILES;
                }
                Path target = destinationFile.toPath();
                outputStats[0] = prepCheckPotentialOutput(target, "collection", inputs, bfinder, 0);
                if(outputStats[0].value<=0) return FAIL_OUTCHECK;
                outputs[0] = target;
                break;
            }

            case ENCRYPT: {
                //iterate over every input file, stick into matching position in outputs array
                for(int i=0; i < inputs.length; i++) {
                    Path current = inputs[i], target = null;
                    //no destination supplied; write next to the input with WZD appended
                    if(destinationFile==null) {
                        String source = current.toString();
                        target = Paths.get(source + Constants.EXTENSION_SINGLE);
                    }
                    //Desired destination supplied and is a directory; copy file in by same name, plus WZD
                    else if(destinationFile.isDirectory()) {
                        target = destinationFile.toPath().resolve(beginFiles[i].getStoredName() + Constants.EXTENSION_SINGLE);
                    }
                    //otherwise the destination is taken as the output file itself
                    else target = destinationFile.toPath();

                    //Do initial checks and retrieve the status for the current op
                    outputStats[i] = prepCheckPotentialOutput(target,beginFiles[i].getStoredName(), inputs, bfinder, i);
                    if(outputStats[i].value<=0) //status was errant or we won't be writing out, so abandon
                        return FAIL_OUTCHECK;

                    //else all is well, save the output.
                    outputs[i] = target;
                    LOG.trace("{} entry {} encrypting {} to {}",preplog,i,current,target);
                }
                break;
            }

            case DECRYPT: {
                String suffix = "_decrypted";
                //iterate over every input file, stick into matching position in outputs array
                for(int i=0; i < inputs.length; i++) {
                    Path current = inputs[i], target = null;
                    //strip the WZD extension, or append a suffix if there is none
                    String name = FileUtils.hasExtension(current,Constants.EXTENSION_SINGLE)?
                                  FileUtils.stripExtension(current):
                                  current.getFileName().toString()+suffix;

                    //no destination supplied; write next to the input
                    if(destinationFile==null)
                        target = current.getParent().resolve(name);
                    //Desired destination supplied and is a directory; decrypt file in there
                    else if(destinationFile.isDirectory())
                        target = destinationFile.toPath().resolve(name);
                    //otherwise the destination is taken as the output file itself
                    else target = destinationFile.toPath();

                    //Check the result and determine whether to proceed
                    outputStats[i] = prepCheckPotentialOutput(target, beginFiles[i].getStoredName(), inputs, bfinder, i);
                    if(outputStats[i].value<=0) return FAIL_OUTCHECK;
    
                    outputs[i]=target;
                    LOG.trace("{} entry {} decrypting {} to {}",preplog,i,current,target);
                }
                break;
            }
            
            case EXPAND: {
                if(destinationFile==null) {
                    logError("No destination path provided for expansion of the archive."); 
                    return FAIL_NOFILES;
                }
            
                if(destinationFile.exists() && !destinationFile.isDirectory()) {
                    logError("Expansion destination %s is not a directory.", destinationFile); 
                    return FAIL_NOTFILE;
                }
                
                //get the decompression directory
                outputs[0] = destinationFile.toPath();
                // Expansion replaces the status array with a fresh single entry, and opens no
                // stream here. Overwrite checks happen for each archive entry as it is read.
                outputStats = new LocalStatus[] { LocalStatus.UNKNOWN }; //run thru overwrite checks as we go after opening
                outputStreams = null; 
                
                //entries are opened one by one during expansion
                return FAIL_NONE;
            }
            
            default: break;
        }

        //here we pre-ferry the overwrite/never question so that it never
        //comes up during trips for potentially many streams
        if(countNotOverwritten>0) {
            // An archive has a single output, so any skipped output means nothing is written. The
            // same holds when every output would be skipped. Otherwise the handler decides whether
            // to go on with the rest. The do-nothing handler says no.
            if(currentMode == Mode.ARCHIVE || countNotOverwritten == howmany) return FAIL_NOTOVER;
            else if(!handler.continueAfterNotOverwrite(countNotOverwritten,(howmany-countNotOverwritten))) return FAIL_NOTOVER;
        }

        //perform the actual open attempts, will overwrite if set
        outputStreams = new OutputStream[howmany];
        // Entries skipped or failed in the checks keep a null stream. The transform sees the null
        // and reports the file as skipped.
        for(int i=0; i<howmany; i++) {
            if(outputStats[i]!=LocalStatus.OKAY) continue;
            //allow rename attempts if the file happens to already be locked
            Path[] claims = new Path[1]; claims[0] = null; outputStreams[i] = null;
            // A destination locked by another entry makes mknew throw
            // OverlappingFileLockException. A new sibling name is then derived and the open
            // retried, until a stream is obtained or an IOException ends preparation.
            do { Path f = outputs[i];
            try {
                outputStreams[i] = TSARFileOutputStream.mknew(f,true,claims);
                LOG.trace("{} opened stream for destination entry {}",preplog,i);
            } catch (OverlappingFileLockException e) {
                LOG.trace("{} destination entry {} already opened and locked for another entry!",preplog,i);
                //match any numeric series preceding an extension dot in the claimed name
                Pattern pat = Pattern.compile("(\\d+)\\."); String seed=null;
                // The claiming path recorded in claims[0] seeds the new name. Without one, the
                // fixed text shown here is used.
                String name; name = claims[0]!=null? claims[0].toString(): "320";
                Matcher m = null; 
                //loop through while generating new prefixes to the name
                while(seed==null) { m = pat.matcher(name);
                    // The first run of digits directly before a dot becomes the extra name part.
                    // Without one, a "320." prefix is added, which the next pass finds.
                    if(m.find()) seed = m.group(1);
                    name = "320." + name;
                }
                List<String> t = FileUtils.splitSeparator(f);
                // The digit run is inserted as the second-to-last part of the split file name, and
                // the parts are joined back together with dots.
                t.add(t.size()-1, seed);
                String next = StringUtils.join(t, ".");
                outputs[i] = f.resolveSibling(next);
                logWarning("The output file '%s' is already claimed for use by another file.  The name '%s' will be substituted instead.",f,outputs[i]);
            } catch (IOException ex) {
                logError(ex, "Error opening %s for writing.", f);
                return FAIL_UNEXPECTED;
            }
            //keep retrying if there are problems
            } while(outputStreams[i]==null);
            //the transform sets the final status for this entry
            outputStats[i] = LocalStatus.UNKNOWN;
        }

        return FAIL_NONE; //default-accept/success
    }
    private int failed = FAIL_NONE;

    synchronized
    public void doTransform(Mode mode)
    {
        //prep
        percentComplete = 0.0;
        failed = FAIL_STARTING;
        fire("running", false,true); 
        boolean result = false;
        try {
            switch(mode)
            { 
                case ENCRYPT: LOG.info("Encryption starting.");
                    result = encryptFilesToFiles();
                    LOG.info("Encryption finishing.");
                    break; 
                case ARCHIVE: LOG.info("Archiving starting.");
                    result = archiveFiles(); 
                    LOG.info("Archiving finishing.");
                    break;
                case DECRYPT: LOG.info("Decryption starting.");
                    result = decryptFilesToFiles(); 
                    LOG.info("Decryption finishing.");
                    break; 
                case EXPAND: LOG.info("Expansion starting.");
                    result = expandArchiveToDir(); 
                    LOG.info("Expansion finishing.");
                    break; 
                default: break;
            }
        } catch (Throwable t) { 
            LOG.error("doTransform fatal error, dumping stack");
            EncryptionWizard.dumpFailure("doTransform",t);
        }
        fire("running", true, false);
        try{
            // A false result still leaves the outputs opened by preparation to be closed and
            // cleaned up below.
            if(!result) LOG.error("doTransform incomplete");
            failed = FAIL_NONE; // until an output below turns out bad

            //close streams and check final stati
            for(int i=0; i < outputStats.length; i++)
            {
                if(outputStreams != null) try { 
                    if(outputStreams[i] != null) outputStreams[i].close(); 
                } catch (IOException ex2) { 
                    LOG.error("doTransform fallback close error, dumping stack");
                    EncryptionWizard.dumpFailure("doTransform", ex2);
                }

                // Any status other than OKAY or CANCEL, including an UNKNOWN left by preparation,
                // gets its output removed.
                switch(outputStats[i])
                {
                    case OKAY: break; // nothing to do here
                    case CANCEL: LOG.warn("doTransform completed, but output entry {} '{}' has status CANCEL", i, outputs[i]); break;
                    //remove bad files as they can irritate the user or mess up further use
                    default: LOG.error("doTransform completed, but output entry {} has status {}, possibly deleting bad '{}'",
                                       i, outputStats[i].name(), outputs[i]);
                        failed = FAIL_UNEXPECTED;
                        maybeEraseBadFile(outputs[i]); // remove the file itself
                        break;
                }
            }

        } finally { //finish up and release, no matter what
            // Runs on every path, so the latch is released even when the transform reports no
            // result. `failed` keeps its value for isFailed() after the transform.
            outputStreams = null;
            // The latch starts at one, so blockUntilFinished waits only for the first doTransform.
            // Later waits return at once.
            latch.countDown();
        }
    }

    /**
     * Encrypts each input file to its own prepared output.  Stops at the first failed file.
     */
    protected boolean encryptFilesToFiles() {
        if(!containsKey()) {
            logError("Unable to encrypt. No keys or passphrases supplied.");
            return false;
        }
        
        //fetch total input file length. can't be mid-streaming in case streaming fails later
        long total;
        try { total = FileUtils.totalSize(beginFiles); }
        catch (IOException ex) { logError(ex, "Could not fetch sizes of input files!"); return false; }
        
        Ciphers ciphers = new Ciphers<>(WzdException.class, CryptoUtils.Crypto_provider);
        
        //process all files
        for(int i=0; i < beginFiles.length && !(handler.isCancelled()); i++) { 
            //fetches
            EWFile ewin = beginFiles[i];
            Path input = ewin.getFullPath();
            Path enc = outputs[i];
            OutputStream enco = outputStreams[i];
            //proportions for progress bar
            currentFileProportion = (double)ewin.getFileSize()/(double)total; 
            //announce to gui and any listener after fetching inputs/outputs
            fire("file_processing", ewin.getStoredPath()); 
            
            if(enco==null) {
                fire("file_skipped", ewin.getFullPath());
                continue;
            }
            
            //compression type 2 deflates, 0 stores
            int compressionType = (compress?WzdConstants.COMPRESS_MED:WzdConstants.COMPRESS_NONE);
            LOG.debug("Using compression {} and metadata {}",compressionType,fileMetadata);
            
            LocalStatus goodStatus = LocalStatus.UNKNOWN; //used to trace any errors
            try (WzdOutputStream compressorStream = new WzdOutputStream(enco, fileMetadata, passphrases, encryptKeys, ciphers, compressionType, keySize)) {
                //setup and pass in names
                goodStatus = LocalStatus.OKAY;
                LOG.debug("Opened new WzdOutputStream for {}",enc);
                compressorStream.newEntry(WzdEntry.newWritingEntry(ewin.getFullPath(), ewin.getStoredName()));
                LOG.debug("Prepared new entry for encrypting to {}",enc);
                
                //secure erasure takes the second half of the progress
                if(delete&&secureErase) currentProcessProportion = .50; else currentProcessProportion=1;
                // With a 250-byte file out of 1000 total and secure deletion on, the copy advances
                // progress by at most 0.25 × 0.5 = 0.125. eraseFile adds the other 0.125.
                try (InputStream read = Files.newInputStream(ewin.getFullPath())) {
                    if(copyStream(read, compressorStream, buffer, ewin.getFileSize(), 0) == -1) { //abrupt fail?
                        goodStatus = LocalStatus.CANCEL; compressorStream.abortAndClose();
                    }
                }
                //delete input file only if the copy went through and the output closed complete
                if(delete && goodStatus == LocalStatus.OKAY) { compressorStream.close(); eraseFile(input); }
            }
            catch (TSARException e) { logError(e.getCause(),"Error encrypting '%s':  %s",input,  e.getMessage());
                handler.permWarning(ERROR_REMOVE_ON_EXIT); }
            catch (IOException e) {
                String error = "Error encrypting '%s':  %s";
                //special case for output open failures
                if(goodStatus==LocalStatus.UNKNOWN) error = "Error opening '%s' and writing headers:  %s";
                goodStatus = LocalStatus.ERROR;
                logError(e, error, input, e.getMessage());
            }
            catch (Throwable t) { goodStatus = LocalStatus.UNKNOWN; //explicit..
                EncryptionWizard.dumpFailure("uncaught eFTF failure", t);
                for(Throwable ti : t.getSuppressed()) { //(any potential suppressed failure exceptions)
                    EncryptionWizard.dumpFailure("uncaught eFTF also suppressed:", ti);
                }
            }
            //clean up input buffer on every pass
            finally { Arrays.fill(buffer, (byte) 0); 
                // The status is recorded before the switch, so doTransform later sees the same
                // outcome when it closes streams.
                outputStats[i] = goodStatus;
                switch (goodStatus) { case UNKNOWN: case ERROR: case CANCEL: //status bad, stop here
                    fire("file_failed", input); maybeEraseBadFile(enc);
                    // Returns true even after a failure, so doTransform still closes every stream
                    // and acts on each recorded status.
                    return true;

                    case OKAY:
                    LOG.info("Encrypted {} to {}",ewin.getStoredName(),enc); 
                    fire("file_transformed",ewin,enc);
                    break;

                    default: break;
                }
            }
        } //each and every file...
        // Also reached when the user cancels between files. Outputs not yet written keep the
        // UNKNOWN status set during preparation.
        return true;
    }


    /** Archiving task, just opens a new file and chews down until it is closed. The
     * contained archive entries will in this case hold any ciphered/compressed information. */
    protected boolean archiveFiles() {
        if(!containsKey()) {
            logError("Unable to archive. No keys or passphrases supplied.");
            return false;
        }
        
        //fetch total input file length. can't be mid-streaming in case streaming fails later
        currentProcessProportion = 1; currentFileProportion=1; long total, done = 0;
        try { total = FileUtils.totalSize(beginFiles); }
        catch (IOException ex) { logError(ex, "Could not fetch sizes of input files!"); return false; }

        //compression type 2 deflates, 0 stores
        int compressionType = (compress?WzdConstants.COMPRESS_MED:WzdConstants.COMPRESS_NONE);
        LOG.debug("Using compression {} and metadata {}",compressionType,fileMetadata);
        Ciphers<WzdException> ciphers = new Ciphers<>(WzdException.class, CryptoUtils.Crypto_provider);
        
        //capture exceptions above and within, set status non-ok
        Path archive = outputs[0]; LocalStatus goodStatus = LocalStatus.UNKNOWN;
        try (WzdOutputStream compressorStream = new WzdOutputStream(outputStreams[0], fileMetadata, passphrases, encryptKeys, ciphers, compressionType, keySize)) {
            goodStatus = LocalStatus.OKAY;
            LOG.debug("Opened new WzdOutputStream for {}",archive);
            for(int i=0; i < beginFiles.length && !(handler.isCancelled()); i++) { 
                //get all descriptions
                EWFile ewin = beginFiles[i];
                Path input = ewin.getFullPath();
                String storeName = ewin.getStoredName();
                
                //fetch on entry for gui
                fire("file_processing", ewin.getStoredPath());
                LocalStatus goodSingleStatus = LocalStatus.UNKNOWN;
                try {
                    try (InputStream read = Files.newInputStream(input)) {
                          compressorStream.newEntry(WzdEntry.newWritingEntry(input,storeName));
                          LOG.debug("Prepared new entry for archiving {}",storeName);
                          // Archiving passes the size of the whole input set and the bytes done so
                          // far, with both proportions at 1. So each file's chunks are measured
                          // against all inputs. Two 500-byte files each move progress by 0.5.
                          long result = copyStream(read, compressorStream, buffer, total, done);
                          //result -1 if abrupt; stop archiving further entries
                          if(result == -1) { goodSingleStatus = goodStatus = LocalStatus.CANCEL;
                            // A cancelled copy aborts the whole archive and leaves the entry loop.
                            // The outer finally then sees CANCEL and removes the archive.
                            compressorStream.abortAndClose(); break; }
                          else { done += result; //increase done for next run
                            goodSingleStatus = LocalStatus.OKAY; }
                    }

                } 
                catch (WzdException ex) { errors.add(ex.getMessage()); goodSingleStatus = LocalStatus.ERROR; }
                catch (IOException ex) { logError(ex, "Error while archiving entry %s", ewin.getStoredName()); }
                finally { switch(goodSingleStatus) {
                    case UNKNOWN: case ERROR: case CANCEL: fire("file_failed", input); 
                        goodStatus = LocalStatus.ERROR; break;
                    case OKAY: LOG.info("Archived {} in {}",storeName,archive); fire("file_processed", storeName); break;
                    default: break;
                } }
            }
        } catch (TSARException e) { logError(e.getCause(),"Error archiving '%s':  %s",archive, e.getMessage());
                handler.permWarning(ERROR_REMOVE_ON_EXIT); }
        catch (IOException e) {
                String error = "Error archiving to '%s':  %s";
                //special case for output open failures
                if(goodStatus==LocalStatus.UNKNOWN) error = "Error opening '%s' and writing headers:  %s";
                goodStatus = LocalStatus.ERROR;
                logError(e, error, archive, e.getMessage());
        } catch (Throwable t) { goodStatus = LocalStatus.UNKNOWN; //explicit..
                EncryptionWizard.dumpFailure("uncaught aF failure", t);
                for(Throwable ti : t.getSuppressed()) { //failures suppressed while closing
                    EncryptionWizard.dumpFailure("uncaught aF also suppressed:", ti);
                }
        }
        finally { Arrays.fill(buffer, (byte) 0); outputStats[0] = goodStatus; //zero and set out
            switch (goodStatus) { case UNKNOWN: case ERROR: case CANCEL: fire("file_failed", archive); maybeEraseBadFile(archive); break;
                case OKAY: LOG.info("Archive written to {}",archive); fire("file_transformed",null,archive); break;
                default: break;
            }
        }
        // Always returns true after the stream opens or fails. The outcome is carried in
        // outputStats[0].
        return true;
    }
    
    /** Opens a streaming encryption output on the destination file and writes its headers.
     * The caller must close it when done.
     * @return the stream, or null on failure */
    synchronized
    public WzdOutputStream createOutputStream() {
        // Marks the attempt as failed until the stream has been opened and its headers written.
        failed=FAIL_STARTING;
        if(destinationFile == null) {
            logError("No output file given for writing.");
            return null;

        }
        
        if(!containsKey()) {
            logError("Unable to create encryption stream. No keys or passphrases supplied.");
            return null;
        }
        
        //compression type 2 deflates, 0 stores
        int compressionType = (compress?WzdConstants.COMPRESS_MED:WzdConstants.COMPRESS_NONE);
        OutputStream ostream = null; Ciphers<WzdException> ciphers = new Ciphers<>(WzdException.class, pkiProvider);
        //open the stream(s) and set their status
        WzdOutputStream compressorStream = null;
        LOG.debug("Using metadata {}", fileMetadata);
        try {
            ostream = new FileOutputStream(destinationFile);
            compressorStream = new WzdOutputStream(ostream, fileMetadata, passphrases, encryptKeys, ciphers, compressionType, keySize);
        } catch (FileNotFoundException e) {
            logError(e, "Unable to open streaming output file %s", destinationFile);
            fire("file_failed", destinationFile.toPath()); 
            return null;
            
        } catch (WzdException ex) {
            logError(ex, "Error opening output %s and writing headers.", destinationFile);
            errors.add(ex.getMessage());
            fire("file_failed", destinationFile.toPath()); 
            try { if(ostream!=null) ostream.close(); } catch (Exception ignore) {} //already failing
            // A header failure closes the file and deletes the partly written output.
            try { destinationFile.delete(); } catch (Exception ex2) {
                logError(ex2, "Error deleting partially encrypted file %s",destinationFile);
            }
            return null;
        }
        
        LOG.debug("Opened new WzdOutputStream for {}",destinationFile);
        failed=FAIL_NONE;
        return compressorStream;
    }

    /**
     * Decrypts each input file to its own prepared output.  Stops at the first failed file; a
     * possible error 17 restarts the current file once with a minimal buffer.
     */
    protected boolean decryptFilesToFiles() {        
        //fail if both kinds
        boolean hasPassphrase=false;
        // An empty or missing passphrase array means no passphrase. More than one is refused. A
        // single null or empty passphrase also counts as none.
        if(passphrases==null || passphrases.length==0) hasPassphrase = false;
        else if(passphrases.length>1) { logError("Multiple passphrases submitted; only one key can be specified at a time.");
                                       return false; } //fail here
        else if(passphrases.length==1 && (passphrases[0]!=null&&passphrases[0].length>0)) hasPassphrase=true;
        // Exactly one kind of key is accepted: either the keypair or a non-empty passphrase, never
        // both and never neither.
        if(decryptKeyPair!=null) {
            if(hasPassphrase) { logError("A passphrase and cert were submitted; only one key can be specified at a time."); return false; }
        }
        else if(!hasPassphrase){ logError("Unable to decrypt. No keys or passphrases supplied."); return false; }

        //fetch total input file length. can't be mid-streaming in case streaming fails later
        long total;
        try { total = FileUtils.totalSize(beginFiles); }
        catch (IOException ex) { logError(ex, "Could not fetch sizes of input files!"); return false; }
        
        // The restart flag and the one-byte buffer live outside the loop, so they carry across a
        // restart of the same index.
        boolean retryE17 = false; 
        byte[] buffer2 = new byte[1]; //minimal buffer for the restart pass
        char[] pass =hasPassphrase?passphrases[0]:null; Ciphers<WzdException> ciphers = new Ciphers<>(WzdException.class, pkiProvider);
        //process all files; a restart stays on the same index
        for(int i=0; i < beginFiles.length && !(handler.isCancelled()); i+=((retryE17)?0:1)) 
        { 
            // The index is not advanced while retryE17 is set, so a restart reprocesses the same
            // file at the same output index.
            EWFile ewin = beginFiles[i];
            Path input = ewin.getFullPath();            
            Path dec = outputs[i];
            OutputStream deco = outputStreams[i];
            currentFileProportion = (double)ewin.getFileSize()/(double)total; //proportions for progress bar
            fire("file_processing", (retryE17?Paths.get("[RESTARTED]"):null), ewin.getStoredPath()); //announce to gui and any listener after fetching inputs/outputs
            LocalStatus goodStatus = LocalStatus.UNKNOWN; //used to trace any errors

            if(deco == null)
                fire("file_skipped", input);
            else {
                //utilize any metadata
                if(params.metaOutput!=null) {
                    WzdMeta m = ewin.metadata();
                    if(m != null) { m.writeOut(params.metaOutput,ewin.getStoredName()); LOG.debug("Stored metadata to external file"); }
                }

            decryptEntry:
            try (WzdInputStream decompressorStream = WzdInputStream.readWZD(ewin.peekdata(), pass, decryptKeyPair, ciphers, 
                    jceProvider,jcaProvider, pkiProvider, false)) {
                if(decompressorStream == null) throw new WzdException("Legacy file format errors; further details can be found in the running log under the Help menu.");
                goodStatus = LocalStatus.OKAY; //must pass if still within
                LOG.debug("Opened new WzdInputStream for {}",input);
                WzdEntry entry;
                try { entry = decompressorStream.nextEntry();
                    if(entry == null) throw new WzdException("next entry immediately empty; WZD file potentially damaged?"); }
                catch (WzdException ex) { 
                    errors.add(ex.getMessage());
                    goodStatus = LocalStatus.ERROR; //set and return early
                    break decryptEntry; }
                LOG.debug("Prepared new entry for decrypting out of {}",input);

                //secure erasure takes the second half of the progress
                if(delete&&secureErase) currentProcessProportion = .50; else currentProcessProportion=1;
                // lastRetry remembers whether this pass is itself the restart. retryE17 is cleared
                // so that only one restart per file can happen.
                double lastPercent = percentComplete; boolean lastRetry = retryE17; retryE17=false; //a restart only lasts one pass
                //result -1 if abrupt
                if(copyStream(decompressorStream, deco, buffer, ewin.getFileSize(), 0) == -1) { goodStatus = LocalStatus.CANCEL;
                    decompressorStream.abortAndClose(); deco.close(); //closed first, so the erase below removes it
                    break decryptEntry;
                }
                if(!decompressorStream.verifyAndClose()) { //check for possible error 17 on large or .xlsx entries
                    boolean verifyFailed = true; long ver = ewin.peekdata().fver;
                    // The restart applies only to entries over 5242880 bytes (5 MiB) or named
                    // .xlsx, in files with format version above 2. Other verification failures
                    // fail the file at once.
                    if(((entry.length() > 5242880L) || entry.name().endsWith(".xlsx"))&&ver>2) {
                        if(!lastRetry) { //first failure: restart the file with a minimal buffer
                            // A restart needs a TSARFileOutputStream so the output can be rewound.
                            // With any other stream the failure stands.
                            if(deco instanceof TSARFileOutputStream) {
                                ((TSARFileOutputStream)deco).rewind();
                                // This swaps the shared `buffer` field, so later copies use the
                                // single-byte buffer until it is replaced again.
                                buffer = buffer2;
                                retryE17=true; //for the next run
                                logWarning("Output file '%s' potential error 17, restarting with minimal buffers.", dec);
                                // Undoes the progress made by the failed pass, so the restart does
                                // not count the same bytes twice.
                                percentComplete = lastPercent;
                                break decryptEntry;
                            }
                        } else { //failed again after restart; let the user decide
                            // The second failure after a restart goes to the user. The handler is
                            // asked only until a NEVER or ALWAYS answer is recorded. The
                            // do-nothing handler answers NO.
                            if((params.ignoreE17!=UserChoice.NEVER) && params.ignoreE17!=UserChoice.ALWAYS)
                                params.ignoreE17 = handler.ignorePossibleE17(dec);
                            if(params.ignoreE17.positive()) {
                                logWarning("Output file '%s' false positive error 17 ignored by user.",dec);
                                verifyFailed=false;
                                buffer = new byte[BUFSIZE]; retryE17=false;
                            }
                        }
                    }

                    // Reached on a verification failure that was neither restarted nor accepted by
                    // the user. The thrown WzdException is an IOException handled below, which
                    // marks the file as an error.
                    if(verifyFailed) throw new WzdException("Verification of file contents failed.");
                } else retryE17=false;

                try { deco.close();
                } catch (TSARException ex) { 
                    logError(ex.getCause(),"Error decrypting '%s':  %s",input, ex.getMessage());
                    handler.permWarning(ERROR_REMOVE_ON_EXIT);
                } catch (IOException ex) {
                    logWarning("Problem while closing '%s', details follow:  %s", dec, ex.getMessage());
                    goodStatus = LocalStatus.ERROR;
                    break decryptEntry;
                }

                if(delete) eraseFile(input);
            }
            catch (IOException e) {
                String error = "Error decrypting '%s':  %s";
                //special case for output open failures
                if(goodStatus==LocalStatus.UNKNOWN) error = "Error opening '%s' and reading headers:  %s";
                goodStatus = LocalStatus.ERROR;
                logError(e, error, input, e.getMessage());
                if(WzdException.compAncillary(e, "badkey")) logError(
                        "For problems with invalid keys, see &quot;<em>Lost Keys</em>&quot;&nbsp; in <a href = \"\">the help window</a>.");
            } catch (Throwable t) { goodStatus = LocalStatus.UNKNOWN; //explicit..
                EncryptionWizard.dumpFailure("unhandled dFTF failure", t);
                for(Throwable ti : t.getSuppressed()) { //failures suppressed while closing
                    EncryptionWizard.dumpFailure("uncaught dFTF also suppressed:", ti);
                }
            }
            finally { //clean up input buffer on every pass
                Arrays.fill(buffer, (byte) 0);
                //if we're gonna retry, force "no final status"
                if(retryE17) {
                    // A restarting file gets no final status and no failed or transformed event.
                    // The next pass decides it.
                    LOG.info("Restarting decryption of {}",ewin.getStoredName());
                }
                else {
                    // The first file ending as UNKNOWN, ERROR or CANCEL stops the batch. Its
                    // output is removed, and files after it keep the UNKNOWN status set during
                    // preparation.
                    outputStats[i] = goodStatus;
                    switch (goodStatus) { case UNKNOWN: case ERROR: case CANCEL: fire("file_failed", input); maybeEraseBadFile(dec);
                         return true; //status bad, stop here
                    case OKAY:
                        LOG.info("Decrypted {} to {}",ewin.getStoredName(),dec); fire("file_transformed", ewin,dec);
                        break;
                    default: break;
                    }
                }
            }
            }
        } //each and every file...
        return true;
    }

    /**
     * Expands the first input archive into the destination directory.
     */
    protected boolean expandArchiveToDir() {
        //fail if both, just like decryptToFiles.
        boolean hasPassphrase=false;
        if(passphrases==null || passphrases.length==0) hasPassphrase = false;
        else if(passphrases.length>1) { logError("Multiple passphrases submitted; only one key can be specified at a time");
                                       return false; } //fail here
        else if(passphrases.length==1 && (passphrases[0]!=null&&passphrases[0].length>0)) hasPassphrase=true;
        if(decryptKeyPair!=null) {
            if(hasPassphrase) { logError("A passphrase and cert were submitted; only one key can be specified at a time"); return false; }
        }else if(!hasPassphrase){ logError("Unable to expand. No keys or passphrases supplied."); return false; }
        
        //proportions for progress bar
        currentProcessProportion = 1; currentFileProportion=1;
        //single file decoder so just do it
        char[] pass = hasPassphrase?passphrases[0]:null;
        EWFile ewin = beginFiles[0];
        Path input = ewin.getFullPath();
        Path expdir = outputs[0]; 
        long total = ewin.getFileSize(), done = 0;
        
        //handle any incoming metadata in case we wish to write it...
        if(params.metaOutput!=null) {
            WzdMeta m = ewin.metadata();
            if(m != null) { m.writeOut(params.metaOutput,ewin.getStoredName()); LOG.debug("Stored metadata to external file"); 
            }
        }

        Ciphers<WzdException> ciphers = new Ciphers<>(WzdException.class, pkiProvider);
        LocalStatus goodStatus = LocalStatus.UNKNOWN; //used to trace any errors
        try (WzdInputStream decompressorStream = WzdInputStream.readWZD(ewin.peekdata(), pass, decryptKeyPair, ciphers, 
                jceProvider,jcaProvider, pkiProvider, true)) {
            if(decompressorStream == null) throw new WzdException("Legacy file format errors; further details can be found in the running log under the Help menu.");
            goodStatus = LocalStatus.OKAY;  //must pass if still within
            LOG.debug("Opened new WzdInputStream for {}",input);
            //whether POSIX permissions can still be restored on this filesystem
            boolean posix=true;
            //Walk through contained items until the end or failure
            while (true) {
                if(handler.isCancelled()) { goodStatus = LocalStatus.CANCEL; break; }
                LocalStatus in = LocalStatus.UNKNOWN;
                Path outputFinal=null,outputRel=null; String entryName = null;
                try {
                    //get next entry; none left ends the walk
                    WzdEntry entry = decompressorStream.nextEntry();
                    if(entry != null) {
                        entryName = entry.localName();
                        in = LocalStatus.OKAY; //only go ok when we don't fail to read
                        LOG.debug("Prepared new entry for expanding {}",entryName);
                        outputFinal = expdir.resolve(entryName); outputRel = expdir.relativize(outputFinal); //compile out associated paths
                        // Entry names are resolved against the destination and must stay strictly
                        // inside it. For destination /out, an entry "../x" resolves to /x and
                        // stops the expansion with an error.
                        if(!isInsideDirectory(expdir, outputFinal)) {
                            logError("Archive entry '%s' resolves outside of the destination '%s'; stopping expansion.", entryName, expdir);
                            goodStatus = LocalStatus.ERROR; in = LocalStatus.UNKNOWN;
                        } else fire("file_processing", outputRel); 
                        // Only entries that passed the containment check reach the overwrite
                        // question. UNKNOWN status for an entry ends the walk after the finally.
                        if(in==LocalStatus.OKAY) switch(queryExistenceOverwrite("from archive "+input.getFileName().toString(),outputFinal)) {
                            case UNKNOWN: case ERROR: //destination unusable, stop expanding
                                goodStatus = LocalStatus.ERROR; in = LocalStatus.UNKNOWN; break;
                            case CANCEL: //entry will be skipped
                                in = LocalStatus.CANCEL; break;
                            default:
                                // The entry status starts as ERROR, so any exception during the
                                // copy leaves it marked failed and its output removed.
                                in=LocalStatus.ERROR; //always bad from here unless otherwise
                                try (OutputStream eout = TSARFileOutputStream.mknew(outputFinal,true)) {
                                    long result = copyStream(decompressorStream, eout, buffer, total, done);
                                    //result -1 if abrupt
                                    if(result == -1) { goodStatus = LocalStatus.CANCEL;
                                        decompressorStream.abortAndClose(); }
                                    else { done += result; //increase done for next run
                                        in = LocalStatus.OKAY; }
                                } catch (TSARException ex) {
                                    logError(ex.getCause(),"Error expanding '%s':  %s",input, ex.getMessage());
                                    in = goodStatus = LocalStatus.ERROR; handler.permWarning(ERROR_REMOVE_ON_EXIT);
                                } catch (WzdException ex) { errors.add(ex.getMessage()); in = goodStatus = LocalStatus.ERROR; }

                                // posix carries across entries. After one filesystem reports no
                                // POSIX support, later entries skip the POSIX lookup.
                                if(in==LocalStatus.OKAY && params.restoreAttrs) posix=restoreAttributes(posix,outputFinal,entry);
                                break;
                        }
                    }
                } catch (IOException e) { logError(e, "Error while expanding entry %s", entryName);
                    goodStatus = LocalStatus.ERROR;
                    // A failure reading the next entry leaves no output to remove and ends the walk.
                    in = (outputFinal!=null)? LocalStatus.ERROR: LocalStatus.UNKNOWN;
                }
                finally { switch (in) {
                    // ERROR falls through to the CANCEL logging. A skipped entry is logged but its
                    // existing file is not deleted.
                    case ERROR: maybeEraseBadFile(outputFinal);
                    case CANCEL: //CANCEL no need to delete but don't take further actions
                        LOG.info("Skipping past {} and not overwriting {}",entryName,outputFinal); fire("file_failed", outputFinal); break;
                    case OKAY: LOG.info("Expanded {} to {}",entryName,outputFinal); fire("file_processed", outputRel.toString()); break;
                    default: break;
                } }
                //no more entries, a failed read, an unusable destination or a cancelled copy ends the walk
                if(in==LocalStatus.UNKNOWN || goodStatus==LocalStatus.CANCEL) break;
            }
        } catch (IOException e) {
            String error = "Error expanding '%s':  %s";
            //special case for output open failures
            if(goodStatus==LocalStatus.UNKNOWN) error = "Error opening '%s' and reading headers:  %s";
            goodStatus = LocalStatus.ERROR;
            logError(e, error, input, e.getMessage());
            if(WzdException.compAncillary(e, "badkey")) logError(
                    "For problems with invalid keys, see &quot;<em>Lost Keys</em>&quot;&nbsp; in <a href = \"\">the help window</a>.");
        } catch (Throwable t) { goodStatus = LocalStatus.UNKNOWN; //explicit..
            EncryptionWizard.dumpFailure("unhandled eATD failure", t);
            for(Throwable ti : t.getSuppressed()) { //failures suppressed while closing
                EncryptionWizard.dumpFailure("uncaught eATD also suppressed:", ti);
            }
        }
        finally { Arrays.fill(buffer, (byte) 0);
            outputStats[0] = goodStatus;
            switch (goodStatus) { case UNKNOWN: case ERROR: case CANCEL: fire("file_failed", input);
                 break;
            case OKAY: LOG.info("Expanded {} to {}",ewin.getStoredName(),expdir); fire("file_transformed", ewin,null); break;
            default: break;
            }
        }
        return true;
    }
    
    /** Whether the target lies strictly below the base directory once both are normalized. */
    private static boolean isInsideDirectory(Path base, Path target) {
        Path root = base.toAbsolutePath().normalize();
        Path full = target.toAbsolutePath().normalize();
        // The destination itself does not count as inside, so an entry that resolves to the
        // destination directory is rejected.
        return full.startsWith(root) && !full.equals(root);
    }
    
    /** Opens a streaming decryption input on the first input file.  The caller must close it.
     * @return the stream, or null on failure
     */
    synchronized
    public WzdInputStream createInputStream() {
        failed=FAIL_STARTING; 
        boolean hasPassphrase=false;
        if(passphrases==null || passphrases.length==0) hasPassphrase = false;
        else if(passphrases.length>1) { logError("Multiple passphrases submitted; only one key can be specified at a time");
                                       return null; } //fail here
        else if(passphrases.length==1 && (passphrases[0]!=null&&passphrases[0].length>0)) hasPassphrase=true;
        if(decryptKeyPair!=null) {
            if(hasPassphrase) { logError("A passphrase and cert were submitted; only one key can be specified at a time"); 
                                       return null; } //fail here
        }else if(!hasPassphrase){ logError("Unable to decrypt. No keys or passphrases supplied."); return null; }
        
        if (beginFiles == null || beginFiles.length == 0) {
            logError("No file provided for the decryption stream.");
            return null;
        }
        if(beginFiles.length>1) {
            logWarning("Multiple files found. Will only create decryption stream for the first file.");
            for(int i=1; i < beginFiles.length; i++) { fire("file_skipped", beginFiles[i].getFullPath()); }
        }
        
        File input = beginFiles[0].getFile();
        if(!input.canRead()) {
            logError("Unable to read %s",input.toString());
            fire("file_failed", beginFiles[0].getFullPath());
            return null;
        }
        FileInputStream inStream = null; WzdInputStream decompressorStream = null;
        Ciphers<WzdException> ciphers = new Ciphers<>(WzdException.class, pkiProvider);
        try { inStream = new FileInputStream(input);
            // Uses the first passphrase whenever one is present, even an empty one, together with
            // any keypair.
            decompressorStream =
                    new WzdInputStreamV3(inStream, (passphrases!=null && passphrases.length>0)?passphrases[0]:null, decryptKeyPair, ciphers);
        } catch (FileNotFoundException e) {
            logError(e, "Unable to open streaming input file %s", input);
            fire("file_failed", beginFiles[0].getFullPath());
            return null;
        } catch (WzdException ex) {
            if(inStream!=null)try{ inStream.close();
            } catch (IOException ignore) {} //fail anyway
            logError(ex, "Error opening decryption stream for %s",input);
            fire("file_failed", beginFiles[0].getFullPath());
            return null;
        }
        
        LOG.debug("Opened new WzdInputStream for {}", input);
        failed=FAIL_NONE;
        return decompressorStream;
    }
    
    /** Restores timestamps, DOS flags and POSIX permissions of an expanded entry.
     * @return whether POSIX operations remain usable */
    private boolean restoreAttributes(boolean posix, Path target, WzdEntry src)
    {
        String name = src.localName();
        try {
            
            //Attributes and permissions
            BasicFileAttributeView basics = null; boolean posixUsable=posix;
            // Asks for a POSIX view first, which also sets times. If none exists, it falls back to
            // the basic view and turns off permission restoring for the remaining entries.
            if(posix) {
                basics = Files.getFileAttributeView(target, PosixFileAttributeView.class);
                if(basics==null) {
                    posixUsable=false; //permissions... skip them only
                    addWarning("This filesystem does not support POSIX operations!  Exact file permissions for '%s' may not be restored.",
                                                                                           name);
                    basics = Files.getFileAttributeView(target, BasicFileAttributeView.class);
                }
            } else basics = Files.getFileAttributeView(target, BasicFileAttributeView.class);
            // A stored time of zero or less becomes null, and setTimes leaves that time unchanged.
            // Creation time is never set.
            try { long time = src.lastModifiedMillis(); FileTime mod = (time>0? FileTime.fromMillis(time): null);
                  time = src.lastAccessedMillis(); FileTime acc = (time>0? FileTime.fromMillis(time): null);
                  basics.setTimes(mod, acc, null); //modified time, access time, created time
            } catch (SecurityException ex) { addWarning("You do not have permission to restore file timestamps for '%s':  %s", 
                                             name, ex.getMessage()); return posixUsable; }

            //Dos flags: 4 is hidden, 1 is read-only
            byte status = src.flags();
            // Each early return below skips the remaining steps, including permissions, for this
            // entry only.
            if(status!=(byte)0) {

                if((status&WzdConstants.FILE_FLAG_HIDDEN) == WzdConstants.FILE_FLAG_HIDDEN) {
                     try { Files.setAttribute(target, "dos:hidden", true);
                     } catch (UnsupportedOperationException ex) { addWarning("This filesystem doesn't support hidden files: %s", 
                                                                         ex.getMessage()); return posixUsable; }
                     catch (SecurityException ex) { addWarning("You do not have permission to make files hidden: %s", 
                                                                        ex.getMessage()); return posixUsable; }
                }
                if((status&WzdConstants.FILE_FLAG_READONLY) == WzdConstants.FILE_FLAG_READONLY) {
                     try { target.toFile().setWritable(false);
                     } catch (UnsupportedOperationException ex) { addWarning("This filesystem doesn't support read-only files: %s",
                                                                          ex.getMessage()); return posixUsable; }
                     catch (SecurityException ex) { addWarning("You do not have permission to make files read-only: %s", 
                                                                        ex.getMessage()); return posixUsable; }
                }
            }

            // Permissions are set only when POSIX is still usable and the entry stored a
            // permission string.
            if(posixUsable) {
                
                if(src.permissions()!=null) {
                    //set permissions only if stored
                    String perms = src.permissions();
                    LOG.trace("attempting to restore {} permissions to {}", target, perms);
                    PosixFileAttributeView posixView = (PosixFileAttributeView) basics;
                    try { posixView.setPermissions(PosixFilePermissions.fromString(perms));
                    } catch (IllegalArgumentException ex) { //format violation exception
                        logError(ex, "Stored permissions string '%s' could not be parsed!",perms);
                        fire("file_failed",target);
                    } 
                    catch (UnsupportedOperationException ex) {
                        addWarning("This filesystem doesn't support restoring file permissions: %s", ex.getMessage());
                        posixUsable=false;
                    } catch (SecurityException ex) { 
                        logError(ex, "You do not have permission to restore file permissions (??): %s", ex.getMessage());
                    }
                }
            } 

            // The returned flag tells the caller whether POSIX operations may still be tried on
            // later entries.
            posix = posixUsable;
        } catch (IOException e) { 
            logError(e, "Error (%s) while restoring file attributes: %s", e.getClass().getName(), e.getMessage());
            // Any I/O error here turns off attribute restoring for the rest of the expansion.
            params.restoreAttrs = false;
        }
        return posix;
    }
    
    /** Registers a listener for the named transform event. */
    public void addPropertyChangeListener(String propName, PropertyChangeListener listener) {
        propertyMgr.addPropertyChangeListener(propName, listener);
    }

    
    /**
     * For triggering event handling.
     * 
     * @param prop Property name.
     * @param args Varargs array of old and new values (if any).
     */
    private void fire(String prop, Object... args)
    {
        if(Constants.isDebug("event")) {
            System.err.format("{EE} FIRING '%s' arg count %d\n", prop, args.length);
            for(int i=0;i<args.length;i++) {
                Object cur = args[i];
                System.err.format("{EE}    %d %s: %s\n", i, 
                        (cur!=null?cur.getClass().getName():"<null>"), 
                        (cur!=null?cur.toString():"<null>"));
            }
        }
        
        Object old=null, nev=null;
        // Exactly one or two values are accepted. Zero values also end in the
        // IllegalArgumentException, despite its wording.
        switch(args.length) {
            case 1: nev=args[0]; break; case 2: old=args[0]; nev=args[1]; break;
            default: throw new IllegalArgumentException("Too many arguments passed to fire().");
        }
        try {
            propertyMgr.firePropertyChange(prop, old, nev);
        } catch (ClassCastException e) {
            LOG.error("Data have mismatched in event firing:  {}", Log.d(e));
            LOG.error("Backtrace follows; execution has not been interrupted.", e);
        }
        
        if(Constants.isDebug("event")) {
            System.err.format("{EE}    finished \n");
        }
    }

    /** Frontend for secure eraser more or less. */
    private synchronized void createSecureErase() {
        SecureEraser next = null; 
        try {
            SecureRandom rng = SPRNG.rng();
            if(rng==null) { logError("Unable to create a secure eraser!  See the log for details.");
            } else next = new SecureEraser(rng, MessageDigesters.prep(MessageDigesters.Algorithm.SHA1),handler);
        } finally {
            // The eraser field is assigned in finally, so a failed setup leaves it null. Callers
            // test for null to detect the failure.
            eraser = next; if(eraser==null) return; }
        
        // The eraser's own percentages are scaled by the current file and process shares before
        // being passed on as progress events.
        eraser.addPropertyChangeListener("percent_complete", new PropertyChangeListener() {
           @Override
           public void propertyChange(PropertyChangeEvent rxd) {
                //incomings are scaled by the current file / current process proportions
                double local = ((Double)rxd.getNewValue())*currentProcessProportion*currentFileProportion;
                fire("percent_complete", percentComplete, percentComplete+local);
           } });
    }
    
    
    /** Copies in to out while reporting progress.
     * @return bytes copied, or -1 if cancelled or closed asynchronously */
    private final long copyStream(final InputStream in, final OutputStream out, final byte[] buffer, 
            final long fileSize, long total) throws WzdException
    {
        LOGIO.debug("copy begins, using buffer size {}",buffer.length);
        double update, process = (currentFileProportion * currentProcessProportion);
        long writeTo = 0; int bytemov; boolean continueCheck=true; double tot = (double)fileSize;
        final String traceFormat = "copy pulled {}/"+buffer.length+" ({}%)";
        
        //Catching these exceptions is done for force-quit and other IO exception-generating situations
        try {
            while ((bytemov = in.read(buffer)) != -1 ) { total+=bytemov; writeTo += bytemov;
                //each chunk's share of the file, weighted by the process share
                update = ((double)bytemov/tot) * process;
                // Progress is a fraction, not a percent, which is why the trace multiplies it by
                // 100. Each chunk adds (bytes / fileSize) × fileShare × processShare. For example,
                // 250 bytes of a 1000-byte file, with shares 1 and 0.5, adds 0.125.
                fire("percent_complete", percentComplete, percentComplete+update); percentComplete+=update;
                if(LOGIO.isTraceEnabled()) LOGIO.trace(traceFormat,bytemov,String.format("%.2f", 100 * percentComplete));
                try { out.write(buffer, 0, bytemov);
                } 
                catch (AsynchronousCloseException ex1) { continueCheck=false; break; } 
                catch (IOException ex2) { String temp = logError(ex2, "Unable to copy data; error while writing.");
                    throw new WzdException(temp); 
                }
                if(handler.isCancelled()) { continueCheck=false; break; }
            }
        } catch (AsynchronousCloseException ex1) { continueCheck=false; }
        catch (IOException ex2) { String temp = logError(ex2, "Unable to copy data; error while reading.");
            throw new WzdException(temp); }
        finally { if(!continueCheck) { LOG.debug("user interrupted copy, cancelling"); writeTo = -1; } }
        LOGIO.debug("copy ends, totalling {}",total);
        // Returns -1 instead of a count when the user cancelled or the channel was closed
        // asynchronously. Callers treat -1 as a cancel and abort the Wzd stream.
        return writeTo;
    }
    
    /** Sets whether deleted inputs are securely erased. */
    public void setSecureErase(boolean secure) {
        secureErase=secure;
    }
    
    
    /**
     * Attempt to remove a file, securely destroying it if the user desires it.
     * 
     * @param target File to be destroyed.
     */
    private void eraseFile(Path target) {
        if(secureErase) {
            if(eraser == null) {
                try { createSecureErase(); } finally {
                    if(eraser==null) { logError("File '%s' was not deleted.", target);
                        fire("file_failed", target); return; }
                }
            }
            // Secure erasure owns the second half of this file's share; the copy before it used
            // the first half.
            currentProcessProportion = .50; //process proportion. end of this will hand off to secure erase
            fire("file_erasing", target); //advance remaining half with secure erase
            try { eraser.secureErase(target);
            } catch (IOException ex) { 
                logError(ex, "Error while trying to securely delete file at %s; file may be missing or have permissions which do not allow it to be deleted.", target);
                fire("file_failed", target); return;
            } 
            // Adds the erase half in one step. With a file share of 0.25, this adds 0.5 × 0.25 =
            // 0.125.
            percentComplete+=(currentProcessProportion*currentFileProportion);
            
        } else { //unlink the path w/o erase first
            if(!FileUtils.unlink(target)) {
                logError("Error while trying to delete file at %s; file may be missing or have permissions which do not allow it to be deleted.", target);
                fire("file_failed", target);
            }
        }
    }
    /** Remove failed file if it exists, waiting until later if necessary, and forgetting about it if we can't. */
    private void maybeEraseBadFile(Path target) {
        String message = null; boolean logerror = true;
        // A path queued for removal at exit is not logged again on repeated failures.
        if(Files.notExists(target)) return;
        // skip repeated attempts at delete, and don't keep nagging
        else if(eraseAtShutdown.contains(target)) logerror = false;
        
        else if(!deleteFailedOutput) message = "Leaving behind failed output file '%s' as requested.";
        else if(Files.isDirectory(target)) {
            LOG.error("Not trying to remove directory '{}'", target.toString());
            return;
        }
        else if(!Files.isRegularFile(target)) message="Not trying to remove failed output '%s' (file is inaccessible).";
        //only remove output files we created
        else if(!TSARFileOutputStream.isCreatedByUs(target)) 
            message = "Not trying to remove failed output '%s' as it was not created by us!";
        
        //this last else explicitly tries to delete
        else {
        // Only files created by TSARFileOutputStream get this far. If removal throws, the message
        // is built with %%s so that a %s remains for the final logError to fill with the path.
        try {
            //remove directly, or let it be done at shutdown if something holds the file
            if(FileUtils.unlink(target))
                message = "Removed failed output file '%s'.";
            else {
                // The file is queued for deletion at exit and remembered here, so later calls for
                // the same path stay silent.
                FileUtils.unlinkAtShutdown(target);
                message = "Could not remove failed output file '%s' now but will try again at exit.";
                handler.permWarning(ERROR_REMOVE_ON_EXIT);
                eraseAtShutdown.add(target);
            }
            
        } catch (Exception ex) { message = String.format("Tried to remove failed output file '%%s' but encountered an error:  %s", ex.getMessage());
            LOG.error(String.format(message,target),ex); 
        }
        }
        
        if(logerror) logError(message, target);
    }
    private final List<Path> eraseAtShutdown = new ArrayList<>();
    private boolean containsKey()
    {
        // Only the arrays' lengths are checked, not their elements. An array holding one empty
        // passphrase counts as a key here.
        if(passphrases!=null && passphrases.length>0) return true;
        else if(encryptKeys!=null && encryptKeys.length>0) return true;
        return false;
    }
    
    //diagnostics
    private final List<String> warnings = new ArrayList<>();
    /** Issue encountered during the transformation, not severe enough to abort, but
     * indicative of some problem.
     * @return the warnings collected so far
     */
    public List<String> getWarnings() {
        return warnings;
    }
    
    private final List<String> errors = new ArrayList<>();
    /** Errors during transformation.
     * @return the errors collected so far
     */
    public List<String> getErrors() {
        return errors;
    }
    
    /* "user diagnostic", really just does the handling of errors... */
    private String _diagnostic(String diag, boolean isError, boolean forceLog, Throwable ex) {
        final String tag = "[udiag] {}";
        //set text and slf level
        List<String> loc = isError?errors:warnings;
        // A null or empty message is replaced, so every diagnostic adds one list entry.
        if(diag == null || diag.isEmpty()) diag = "<empty diagnostic message>";
        loc.add(diag);
        
        //apply log message if either asked to, or if we have any exception
        if(ex != null || forceLog) {
            // Warnings from addWarning are only collected. logWarning and every error also reach
            // the system log.
            if(isError) LOG.error(tag, diag); else LOG.warn(tag, diag);
            //send any supplied throwable all the way down
            while(ex != null) {
                String message = "<diagnostic continues, "+ex.getClass().getName()+">";
                // The returned text gains the whole cause chain only when it is logged. The stored
                // list entry keeps just the original message.
                LOG.debug(message, ex); diag += (" // "+message+" // "+ex.getMessage());
                ex = ex.getCause();
            }
        }
        return diag; //for easycallers
    }
    /** Singular error. */
    private String logError(String diag) { return _diagnostic(diag, true, true, null); } 
    private String logError(String diag, Object... xforms) { return logError(String.format(diag, xforms)); }
    private String logError(Throwable t, String diag) { return _diagnostic(diag, true, true, t); }
    private String logError(Throwable t, String diag, Object... xforms) { return logError(t,String.format(diag, xforms)); }

    /** Warning type of diagnostic. */
    private String addWarning(String diag) { return _diagnostic(diag, false, false, null); }
    private String addWarning(String diag, Object... xforms) { return addWarning(String.format(diag, xforms)); }
    /** Warnings which cannot wait for a post-transform check, but instead should be reported as soon as found. */
    private String logWarning(String diag) { return _diagnostic(diag, false, true, null); }
    private String logWarning(String diag, Object... xforms) { return logWarning(String.format(diag, xforms)); }


    /**
     * Final safety check; throws if preparation recorded a failure.
     */
    public void doSafetyChecks() throws WzdException
    {
        LOG.debug("Pre-transform integrity checks...");
        
        // Installs the do-nothing handler if none was set, so prompts during the transform cannot
        // hit a null handler.
        setHandler(handler);
        
        String id=null,message=null; boolean loginst=true;
        // FAIL_STARTING is left set when createOutputStream or createInputStream fails, or while a
        // transform is running. Either state is reported as unexpected.
        switch(failed) {
            case FAIL_NONE: return;
            case FAIL_NOFILES: case FAIL_NOTFILE: message = "No regular files provided for transformation; see earlier diagnostics."; id="nofiles"; break;
            case FAIL_NOTOVER: message = "Stopping after choosing to not overwrite files."; id="overwrite"; loginst=false; break;
            case FAIL_OUTCHECK: message = "Output file testing error; see earlier diagnostics."; loginst=false; break;
            case FAIL_UNEXPECTED:
            case FAIL_STARTING: default: message = "Unexpected safety check failure!";  break;
        } 
        if(loginst) logError(message); else LOG.error(message);
        
        WzdException strict = new WzdException(message); strict.setAncillary(id);
        throw strict;
    }
    
    /** Installs the callback handler, or a do-nothing one if null. */
    public void setHandler(WzdCallbackHandler q) {
        if(q==null) {
            LOG.trace("Installing do-nothing callback handler");
            q = new WzdCallbackHandler() {
                @Override public UserChoice confirmOverwrite(Path dupe) { return UserChoice.NEVER; }
                @Override public UserChoice ignorePossibleE17(Path dupe) { return UserChoice.NO; }
                @Override public boolean isCancelled() { return false; }
                @Override public boolean continueAfterNotOverwrite(int noverCount, int overCount) { return false; }
                @Override public void permWarning(String warning) { }
            };
        }
        handler = q;
    }
    
    public void setPkiProvider(String sp) { pkiProvider = sp; }
    
    private final String jcaProvider = CryptoUtils.SecureRandom_provider, jceProvider = CryptoUtils.Crypto_provider;
    private String pkiProvider = CryptoUtils.Crypto_provider;
    private final int keySize;
    /**
     * Every FAIL_ code except FAIL_NONE is positive.
     */
    public boolean isFailed() { return failed>0; }
    
    
    /** Setup in batch archive mode.
     * @param params Job parameters. */
    public static WzdTransformer getArchiving(EWFile[] in, String dest, WzdMeta meta, char[][] pass, PublicKey[] pub, Params params) {
        File destf = (dest!=null?new File(dest):null);
        // Archiving never deletes inputs and never erases securely, whatever the parameters say.
        return new WzdTransformer(in, destf, meta, pass, pub, null, params.keySize, params.compress, 
                                             false, params.deleteFailedOutput,false, params); //never delete inputs
    }
    /** Setup in batch encrypt mode.
     * @param params Job parameters. */
    public static WzdTransformer getEncrypting(EWFile[] in, String dest, WzdMeta meta, char[][] pass, PublicKey[] pub, Params params) {
        File destf = (dest!=null?new File(dest):null);
        // Encryption never compresses, regardless of params.compress.
        return new WzdTransformer(in, destf, meta, pass, pub, null, params.keySize, false, params.deleteInput, 
                                  params.deleteFailedOutput, params.secureErase, params); //no compr, check del
    }
    /** Setup for batch decrypt/expand mode.
     * @param params Job parameters. */
    public static WzdTransformer getDecryptExpanding(EWFile[] in, String dest, char[][] pass, KeyPair decr, Params params) {
        File destf = (dest!=null?new File(dest):null);
        return new WzdTransformer(in, destf, null, pass, null, decr, 0,
                                  false, params.deleteInput, params.deleteFailedOutput, params.secureErase, params);
    }

    /** Setup an opener for a keychain. */
    public static WzdTransformer getKeychainOpening(EWFile in, char[][] pass, KeyPair kp) {
        // Keychain jobs never prompt about overwriting. An existing output is skipped.
        Params p = new Params(); p.overwriteOutput = UserChoice.NEVER; //don't even ask
        return new WzdTransformer(new EWFile[] { in }, null, null, pass,
                                  null, kp, 128, false, false, false, false, p);
    }
    /** Setup a saver for a keychain. */
    public static WzdTransformer getKeychainSaving(File out, char[][] pass, PublicKey[] pub) {
        Params p = new Params(); p.overwriteOutput = UserChoice.NEVER; //don't even ask
        WzdTransformer t = new WzdTransformer(null, out, null, pass,
                                  pub, null, 128, false, false, false, false, p);
        t.setPkiProvider(WzdConstants.DEFAULT_PKCS11_PROVIDER);
        return t;
    }
}
