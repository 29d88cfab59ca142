package landelia.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Reader for the legacy WZD formats, versions 1 and 2. Only their magic numbers are known (see
 * {@link WzdInputStreamV3#getFacts}); their layout is not, so opening such a file is refused with
 * a WzdException naming the version, which WzdInputStream.readWZD logs and its callers report as
 * a legacy file format error. No instance is ever built, so the entry members below describe a
 * reader with nothing open.
 */
class WzdInputFile {

    /** Properties of the open entry (e.g. "File-Size"); null while none is open. */
    Map<String, String> _fileProperties = null;

    /**
     * The three provider names (JCE, JCA, PKI) are those a reader would use.
     * @param key key derived from the passphrase
     */
    WzdInputFile(File f, SecretKey key, String jceProvider, String jcaProvider, String pkiProvider) throws WzdException {
        refuse(f);
    }

    WzdInputFile(File f, KeyPair keys, String jceProvider, String jcaProvider, String pkiProvider) throws WzdException {
        refuse(f);
    }

    private static void refuse(File f) throws WzdException {
        int fver;
        try {
            fver = WzdInputStreamV3.getFacts(f.toPath()).fver;
        } catch (IOException e) {
            throw new WzdException("Unable to read " + f, e);
        }
        if (fver == 1 || fver == 2)
            throw new WzdException(String.format("'%s' is a WZD version %d file; the version %d format is not supported by this release.", f, fver, fver));
        throw new WzdException("'" + f + "' is not a WZD version 1 or 2 file.");
    }

    boolean isArchive() {
        return false;
    }

    /** @return the next entry's data, or null at the end (always, as nothing is open) */
    InputStream nextFile() {
        return null;
    }

    String getOpenFileName() {
        return null;
    }

    boolean isVerifiable() {
        return false;
    }

    boolean isVerified() {
        return false;
    }

    void close() {
    }
}
