package landelia.io;

import landelia.Log;
import landelia.util.FileUtils;
import landelia.util.Thunk;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;

import org.slf4j.Logger;

/**
 *  Class that tries to block-overwrite files.  Obviously this will have no
 *  effect on SLC devices, but for spinning-disk-hosted volumes, that's another
 *  matter.<br>
 *  <br>
 *  The file is erased by this series:<br>
 *  <ol>
 *  <li>Fill file with 0's.</li>
 *  <li>Fill file with 1's.</li>
 *  <li>Fill the file with pseudo-random data.</li>
 *  <li>Rereads the random data from disk, hashes to compare to generated.
 *  This does of course further increase disk wear and tear, but we're dumb
 *  and slow already, so what the hell.</li>
 *  </ol>
 *  <br/>
 *  <b>Don't try to use this on file cluster systems -- it won't work,
 *  especially if you rely on the status returned.</b>
 */
public class SecureEraser
    {
    private static final Logger LOGGER = Log.getFor(SecureEraser.class);

    /**
     * 64 KiB per block for every pass.
     */
    private static final int BLOCK_SIZE = 65536;


    private final SecureRandom _random;
    private final MessageDigest _digester;
    private final PropertyChangeSupport _propertyMgr;
    private final WzdCallbackHandler _handler;

    /**
     *
     * @param sr SecureRandom for generating random data
     * @param md Digest/MessageDigest
     * @param cc Callback handler queried for cancellation, may be null
     */
    public SecureEraser(SecureRandom sr, MessageDigest md, WzdCallbackHandler cc)
        {
        if ( (sr == null) || (md == null) )
            throw new NullPointerException("Null random/digest passed to secure eraser");

        _random = sr;
        _digester = md;
        _handler = cc;

        _propertyMgr = new PropertyChangeSupport(this);
        }

    private boolean isCancelled()
        {
        return _handler != null ? _handler.isCancelled() : false;
        } 

    /**
     * Decorator pass-through for PropertyChangeListener management.
     * @see java.beans.PropertyChangeSupport
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl)
        { _propertyMgr.addPropertyChangeListener(pcl); }

    /**
     * Decorator pass-through for PropertyChangeListener management.
     * @see java.beans.PropertyChangeSupport
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
        { _propertyMgr.addPropertyChangeListener(propertyName, listener); }

    /**
     * Decorator pass-through for PropertyChangeListener management.
     * @see java.beans.PropertyChangeSupport
     */
    public void removePropertyChangeListener(PropertyChangeListener listener)
        { _propertyMgr.removePropertyChangeListener(listener); }

    /**
     * Decorator pass-through for PropertyChangeListener management.
     * @see java.beans.PropertyChangeSupport
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
        { _propertyMgr.removePropertyChangeListener(propertyName, listener); }


    /**
     *  Obviously this can change before you get around to packaging an actual
     *  work unit, in multithreaded scenarios, but it's the only way to
     *  guesstimate file sizes when dealing with directories.
     */
    public long bytesToProcess(Path tgt)
        {
        try {
            // Four times the size: the zero, one and random passes plus the reread. Returns 0 when
            // the size cannot be read.
            return 4 * Files.size(tgt);
            }
        catch ( IOException ioe )
            { return 0L; }
        }


    /**
     *  We are currently only going to accept one job at a time.
     *
     * @param tgt Target
     * @return Status  False if the erase was cancelled, could not be verified
     * or the file could not be deleted afterwards.
     * @throws IOException File is not writable or could not be accessed
     */
    synchronized
    public boolean secureErase(Path tgt) throws IOException 
        {
        try {
            if ( ! Files.isWritable(tgt) )
                throw new IOException(String.format(
                        "Unable to access file '%s'.  Would not be able to overwrite file with random data before erasing.",
                        tgt));

            return this.secureEraseDo(tgt.toFile());
            }
        catch ( IOException ioe )
            {
            LOGGER.error("secureErase failure", ioe);
            throw ioe;
            }
        }

    /**
     *
     * @param tgt Target file to overwrite/delete
     * @return Success
     * @throws IOException  Unable to access file in a fully writable way
     */
    private boolean secureEraseDo(File tgt) throws IOException
        {
        final long lf = tgt.length();

        int cs = -1;
        byte[] block = new byte[BLOCK_SIZE];

        double percentage = 0.0;
        double n_percentage = 0.0;


        // The digester is shared, so state from a previous job is cleared first.
        _digester.reset();

        try (RandomAccessFile itgt = new RandomAccessFile(tgt, "rw"); ) {
            long offset = 0;

            long fp = itgt.length();

            // All three passes run on one block before moving on, seeking back to the block start
            // each time. Example: 150000 bytes give blocks of 65536, 65536 and 18928. An empty
            // file skips the loop. Each pass is synced to the device, else the page cache would
            // keep only the last one and the others might never reach the disk.
            while ( offset < fp )
                {
                cs = BLOCK_SIZE;

                if ( ((long)BLOCK_SIZE) > (fp - offset) )
                    cs = (int)(fp - offset);

                itgt.seek(offset);
                Arrays.fill(block, (byte)0);
                itgt.write(block, 0, cs);
                itgt.getFD().sync();
                itgt.seek(offset);

                // Cancelling returns false and leaves the file partly overwritten and not deleted.
                if ( this.isCancelled() )
                    return false;

                Arrays.fill(block, (byte)0xff);
                itgt.write(block, 0, cs);
                itgt.getFD().sync();
                itgt.seek(offset);

                if ( this.isCancelled() )
                    return false;

                _random.nextBytes(block);
                itgt.write(block, 0, cs);
                itgt.getFD().sync();
                // Only the random pass is hashed, in file order, to match the reread below.
                _digester.update(block, 0, cs);
                itgt.seek(offset);

                if ( this.isCancelled() )
                    return false;

                offset += cs;

                // Writing covers 0 to 0.5 of progress; example: 65536 of 131072 bytes gives 0.25.
                n_percentage = (((double)offset)/lf) * 0.5;
                _propertyMgr.firePropertyChange("percent_complete", percentage, n_percentage);
                percentage = n_percentage;
                }

            }

        // digest() also resets the digester, so the reread hashes from a fresh state.
        byte[] chkdigest = _digester.digest();

        long chkoffset = 0;

        Arrays.fill(block, (byte)0);

        // Reread after the RandomAccessFile above has been closed.
        try (FileInputStream ri = new FileInputStream(tgt); ) {
            int csize = ri.read(block);
            while ( csize != -1 )
                {
                _digester.update(block, 0, csize);

                if ( this.isCancelled() )
                    return false;

                chkoffset += csize;

                // The reread covers 0.5 to 1.0 of progress.
                n_percentage = 0.5 + (((double)chkoffset)/lf) * 0.5;
                _propertyMgr.firePropertyChange("percent_complete", percentage, n_percentage);
                percentage = n_percentage;
            
                csize = ri.read(block);
                }
            }

        // If the hashes differ, the file is left in place and false is returned.
        if ( ! Arrays.equals(chkdigest, _digester.digest()) )
            {
            LOGGER.warn("File contents were not verified!");
            return false;
            }

        LinkedList<String> msgs = new LinkedList<String>();

        Path delpath = tgt.toPath();
        // Messages passed to the callback are collected and logged only if the unlink fails.
        if ( FileUtils.unlink(delpath, 0, new Thunk<String, Void>() {@Override protected Void thunk(String path) throws Exception
            { msgs.add(path); return null; }}) )
            {
            LOGGER.info("Securely erased and removed {}", tgt.toString());
            return true;
            }
        else
            {
            LOGGER.info("Secure clearing of {} succeeded, but subsequent deletion failed:", tgt.toString());
            for( String msg : msgs )
                LOGGER.info(msg);
            LOGGER.info("Target file {} has been left behind!", tgt.toString());
            }

        // Reached when deletion failed, even though the overwrite was verified.
        return false;
        }
    }
