/*
 * Reads a version-3 WZD archive, which holds a plain header of tagged properties, a key list, an
 * encrypted payload of file entries and a trailing MAC. Construction parses the header up to the
 * key list and finds the key entry that matches a passphrase or key pair. It unwraps the payload
 * and MAC keys from that entry, then stacks block reading, decryption, MAC calculation and
 * optional inflation over the base stream. Callers then alternate nextEntry with the read methods,
 * and nextEntry drains each finished entry and checks its CRC32 trailer. verifyAndClose reaches
 * the end of the entry list, compares the computed MAC with the stored one and closes; the static
 * getFacts probes a file's header without any key.
 */
package landelia.io;

import landelia.Constants;
import landelia.Log;
import landelia.util.Ciphers;
import landelia.util.CryptoUtils;
import landelia.util.MessageDigesters;
import landelia.util.StringUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;

/**
 * InputStream for reading a WZD format file, version 3.
 */
public class WzdInputStreamV3 extends WzdInputStream implements WzdConstants {

    /**
     * Logger in the WZDIO category, also used by ioError when it builds exceptions.
     */
    private static final Logger LOG = Log.getFor(Log.Cat.WZDIO, WzdInputStreamV3.class);

    /**
     * Raw file stream. The header, the key list and the trailing MAC are read straight from it,
     * and the payload layers are built on top of it.
     */
    private InputStream _baseStream;
    /**
     * Top of the decode stack. Payload header, entry headers, entry data and entry trailers are
     * all read through it, so every payload byte passes through the MAC.
     */
    private MacInputStream _payloadStream;
    /**
     * Set only while the current entry has an unknown size, in which case its data is read as
     * blocks taken from the payload stream; nextEntry clears it.
     */
    private BlockInputStream _blockStream = null;

    /**
     * Running checksum of the current entry's data bytes. nextEntry resets it for each entry and
     * compares it with the unsigned 32-bit value stored after the entry.
     */
    private Checksum _checksum = null;
    private DataReader _dataReader = null;

    private Ciphers<WzdException> _cipherclerk = null;

    /**
     * Major version in the high 16 bits and minor in the low 16, so 196609 (0x00030001) is 3.1.
     */
    private int _version = 0;

    /**
     * After readHeader succeeds this is 128, 192 or 256; it sizes the PBKDF2 key and picks the
     * unwrap padding for passphrase entries.
     */
    private int _keySize = 0;
    private byte[] _salt = null;
    /**
     * Records whether the header actually held a salt; the stream constructor refuses a passphrase
     * without it.
     */
    private boolean _saltRead = false;

    /**
     * PBKDF2 iteration count; _iterRead records whether the header supplied it.
     */
    private int _iter = 0;
    private boolean _iterRead = false;

    /**
     * Compression level from the payload header. Any nonzero value puts an inflater into the
     * decode stack.
     */
    private int _compression = 0;

    /**
     * Unsigned 16-bit origin mark from the header, reported through getFacts.
     */
    private int _origin = 0;

    /**
     * Scratch buffer of 1024 bytes, allocated on first use by discardBytes.
     */
    private byte[] _discardBuf = null;

    private WzdEntry _currentEntry = null;
    /**
     * Bytes of the current entry not yet read, counted down by the read methods when the entry's
     * size is known.
     */
    private long _currentEntryBytes = 0L;
    /**
     * Set once the entry-list end tag has been read, so later nextEntry calls return null without
     * reading further.
     */
    private boolean _entryListFinished = false;
    private WzdMeta _meta = null;

    private boolean _closed = false;

    /**
     * Builds the exception but does not throw it, so each caller writes "throw ioError(...)". An
     * EOFException cause is dropped and turned into a message prefix, while any other cause is
     * kept.
     */
    private static final WzdException ioError(Throwable ioe, String fmt,
      Object... args) throws WzdException 
    {
        if (ioe instanceof EOFException) {
            ioe = null;
            fmt = "[hit EOF of input file] " + fmt;
        }
        return WzdException.LT(LOG, ioe, fmt, args);
    }

    /**
     * Read and report certain unencrypted bits of the header of a file.
     * <b>Not</b> an instance method, as this does not initialize an
     * instance for use in reading archive contents.
     * <p>
     * Version 1 and 2 files are recognized by their magic number and
     * reported with an offset of -1. A file that cannot be parsed as
     * version 3 is also reported with an offset of -1, a file too short
     * to hold a magic number with -2, and an unreadable file with -3.
     *
     * @param f non-null file path suspected to contain valid data.
     */
    static WzdInputFact getFacts(Path f) throws IOException {
        ByteBuffer magicBuf;
        WzdInputFact wif;
        long mnum;

        wif = new WzdInputFact();

        wif.path = f;

        try (FileChannel fc = FileChannel.open(f, StandardOpenOption.READ)){

            // A channel read may return fewer bytes than asked, so the loop repeats until the
            // 8-byte buffer is full or read reports end of file with -1.
            magicBuf = ByteBuffer.allocate(8); // read the magic number
            while (magicBuf.remaining() > 0 && -1 < fc.read(magicBuf) );

            if (magicBuf.remaining() > 0) {   // file is too short
                wif.inoff = -2L;
                return wif;
            }

            // The int and long views read below both start at position 0 in the default big-endian
            // order, so the first 4 bytes give the version-3 magic and all 8 bytes give the older
            // magic numbers.
            magicBuf.flip();
            mnum = magicBuf.asLongBuffer().get();

            // A file matching none of the three magic numbers is not rejected here; it falls
            // through to the version-3 parse, whose failure sets the offset to -1.
            if (magicBuf.asIntBuffer().get() == MAGIC) {
                wif.fver = 3;
            } else if ( mnum == 4340420381684809278L ) {
                wif.fver = 2;
                wif.inoff = -1L;
                return wif;
            } else if (mnum == -7161960797921896811L ) {
                wif.fver = 1;
                wif.inoff = -1L;
                return wif;
            }

            // try to read the unencrypted fields of a version three header.

            fc.position(0L);

            // The private constructor parses only the plain header and needs no key. Closing the
            // stream at the end of this block also closes the channel, which the outer block
            // closes again.
            try (WzdInputStreamV3 wis = new WzdInputStreamV3(Channels.newInputStream(fc))) 
            {
                // These copies happen only when the header parsed in full; a parse failure skips
                // them and leaves only the -1 offset set below.
                wif.fver = wis._version;
                wif.iter = wis._iter;
                wif.keysize = wis._keySize;
                wif.salt = wis._salt;
                wif.meta = wis._meta;
                wif.origin = wis._origin;
                // The channel position after the key-list tag. The fact-based constructor seeks
                // straight to it and reuses the values copied above instead of parsing the header
                // again.
                wif.inoff = fc.position();

                // now rip the key list to report the quantity of
                // membership for each type of key entry.

                DataReader kdr = wis._dataReader;

                // Each key entry is a type byte, a 16-bit length and that many bytes, and the list
                // ends at KEY_END. Entries of unknown type are still counted past by their length.
                for ( byte kt = kdr.readByte(wis._baseStream);
                      kt != KEY_END;
                      kt = kdr.readByte(wis._baseStream)) 
                {
                    if (kt == KEY_PUBLIC) {
                        wif.kcount_pkey++;
                    } else if ( kt == KEY_SYMMETRIC ) {
                        wif.kcount_pass++;
                    } else {
                        LOG.warn(String.format("Unknown key code type 0x%x, skipping", kt));
                    }
                    long klen = kdr.readShort(wis._baseStream);
                    // skipNBytes passes over the whole entry; end of input inside it throws an
                    // EOFException, which is reported as unreadable below.
                    wis._baseStream.skipNBytes(klen);
                }
            } catch ( WzdException wze ) {
                // ignore.  swallow.
                wif.inoff = -1L;
            }

            // Reached for files that passed the magic check; older-version and too-short files
            // return earlier.
            LOG.trace("Facts gathered:  {}", wif.toString());

        } catch (IOException ioe) {
            // Failure to open or read the file gives -3; a later call to the fact-based
            // constructor with this fact falls back to a full parse.
            wif.inoff = -3L;
        }

        return wif;
    }

    /**
     * Attaches the stream for reading, initializes the reader, and reads
     * the file identifier, the header and the key list tag. After this
     * constructor returns, the next read on the base stream is the first
     * entry of the key list.
     */
    private WzdInputStreamV3(InputStream is) throws WzdException {
        readUpToKeyList(is);
    }

    /**
     * Expects, in order, the 4-byte magic, the 4-byte header tag, the tagged header properties and
     * the 4-byte key-list tag. Any mismatch throws a WzdException, and a short read throws through
     * ioError.
     */
    private void readUpToKeyList(InputStream is) throws WzdException {
        int tag = -1;

        _baseStream = is;
        // Each instance gets its own DataReader; every later field is read through it.
        _dataReader = new DataReader();
        try {
            tag = _dataReader.readInt(_baseStream);
        } catch (IOException ioe) {
          throw ioError(ioe, "Unable to read file identifier.");
        }
        if (MAGIC != tag) throw new WzdException("Not a WZD3 file.");

        LOG.debug("read magic number");

        tag = -1;
        try {
            tag = _dataReader.readInt(_baseStream);
        } catch (IOException ioe) {
          throw ioError(ioe, "Unable to read header tag.");
        }
        if (TAG_HEADER != tag) throw new WzdException("Header tag not present--corrupt file.");

        LOG.debug("read header tag");

        // read header
        readHeader(_baseStream);

        LOG.debug("finished reading header");

        tag = -1;
        try {
            tag = _dataReader.readInt(_baseStream);
        } catch (IOException ioe) {
          throw ioError(ioe, "Unable to read key tag.");
        }
        if (TAG_KEYS != tag) throw new WzdException("Key tag not present--corrupt file.");

        LOG.debug("read key list tag");
    }   

    /**
     * Entry point for reading an archive from facts gathered beforehand.
     * When the facts hold a key list offset, the file is opened at that
     * offset and the header values are taken from the facts; otherwise
     * the header is read again from the start of the file.
     * @see #getFacts(Path)
     */
    public WzdInputStreamV3(WzdInputFact wif, char[] passphrase, 
                             KeyPair keypair, Ciphers<WzdException> cc)
        throws WzdException
    {
        // The seeked channel becomes the base stream and is closed only through this object's
        // close or the failure path below.
        SeekableByteChannel sbc;

        // Any negative offset from getFacts (-1, -2 or -3) falls back to parsing the header again
        // from the start of the file, where readUpToKeyList throws on a short or foreign file.
        if ( wif.inoff > 0 ) {
            try {
                sbc = Files.newByteChannel(wif.path);
                sbc.position(wif.inoff);
                _baseStream = Channels.newInputStream(sbc);
                _dataReader = new DataReader();
                _version = wif.fver;
                _keySize = wif.keysize;
                _salt = wif.salt;
                // The salt and iteration flags are taken as set because the values come from the
                // facts, so the presence checks of the stream constructor are not repeated on this
                // path.
                _saltRead = true;
                _iter = wif.iter;
                _iterRead = true;

                _meta = wif.meta;

            } catch (IOException ioe) {
              throw ioError(ioe, "Unable to set file offset pointer.");
            }
 
        } else {
            // invoke locally the stream-based constructor
            try {
                // Opens the file from the start and parses the header as the stream constructor
                // does, leaving the stream at the first key entry.
                readUpToKeyList(Files.newInputStream(wif.path));
            } catch (IOException ioe) {
              throw ioError(ioe, "Unable to set (unpeeked) file offset pointer.");
            }
        }
        // invoke the common crypto+payload init for setup; on failure the file opened above is
        // closed before the error is passed on
        try {
            cryptoStreamsInit(passphrase, keypair, cc);
        } catch (WzdException wze) {
            try {
                _baseStream.close();
            } catch (IOException ioe) {
                wze.addSuppressed(ioe);
            }
            throw wze;
        }
    }

    /**
     * Entry point for reading an archive from a stream. It is assumed
     * the stream is in the starting position.
     */
    public WzdInputStreamV3(InputStream is, char[] passphrase, 
                             KeyPair keypair, Ciphers<WzdException> cc)
        throws WzdException
    {
        this(is);   // read the header up to the key list

        // At least one key source is needed. When both are given, cryptoStreamsInit uses the
        // passphrase and ignores the key pair.
        if ((null == passphrase) && (null == keypair))
            throw new WzdException("No key provided");
        // A passphrase key is derived from both the salt and the iteration count, so the header
        // must hold both.
        if ((null != passphrase) && ((!_saltRead) || (!_iterRead)))
            throw new WzdException("passphrase given but no salt or iteration count were in the header");

        // invoke the common crypto+payload init
        cryptoStreamsInit(passphrase, keypair, cc);
    }

    /**
     * Set up the decryption, MAC and decompression layers once the header
     * has been read and the base stream is positioned at the key list.
     */
    private void cryptoStreamsInit(char[] passphrase, 
                             KeyPair keypair, Ciphers<WzdException> cc) 
        throws WzdException 
    {
        // Runs once the base stream sits at the first key entry. It finds and unwraps the keys,
        // reads the payload tag and IV, builds block, cipher and MAC streams, reads the payload
        // header, and adds inflation when needed. The order follows the file layout.
        int tag = -1;
        SecretKey keys[];
        _cipherclerk = cc;

        // The passphrase path derives a key with PBKDF2 from the header salt, iteration count and
        // key size, then looks only at symmetric key entries.
        if (null != passphrase) {
            SecretKey pw_key;
            try {
                pw_key = CryptoUtils
                    .generatePbkdf2Key(passphrase, _salt, 
                    _iter, _keySize, DEFAULT_KEY_STRETCH_ALG,
                    DEFAULT_PAYLOAD_ALG);
            } catch (WzdException ae) {
              throw ioError(ae, "Unable to generate PBKDF2 key from passphrase.  Algorithm %s not supported.", DEFAULT_KEY_STRETCH_ALG);
            }
            if (Constants.isDebug("privacy"))
                LOG.debug("generated key from passphrase");
            keys = findMatchingKeyEntry(_baseStream, _salt, pw_key);
        } else {
            keys = findMatchingKeyEntry(_baseStream, _salt, keypair);
        }

        // Null means the list had no entry of the needed type or no entry whose id matched the
        // key. The "badkey" ancillary marks a wrong key as opposed to a damaged file.
        if (null == keys) {
            WzdException wze;
            if (null != passphrase) {
                wze = new WzdException("Invalid passphrase used to decrypt file.");
            } else {
                wze = new WzdException("Invalid key used to decrypt file.");
            }
            wze.setAncillary("badkey");
            throw wze;
        }

        // The second Mac, from the configured JCE provider, exists only in io.hmac debug mode. It
        // is fed the same bytes so the two results can be compared in verifyAndClose.
        Mac calc_mac = null;
        Mac mac2 = null;
        boolean dbg_mac2 = Constants.isDebug("io.hmac");

        if (Constants.isDebug("io.hmac")) {
            // keys[1] is the unwrapped MAC key and keys[0] the payload key, in the order
            // findMatchingKeyEntry builds them.
            byte[] kk = keys[1].getEncoded();
            System.err.format(">> io.hmac KEY %s\n", StringUtils.toHexString(kk, ':'));
        }

        try {
            calc_mac = Mac.getInstance(DEFAULT_MAC_ALG);
            if (dbg_mac2)
                mac2 = Mac.getInstance(DEFAULT_MAC_ALG, DEFAULT_JCE_PROVIDER);
        } catch (NoSuchAlgorithmException|NoSuchProviderException ae) {
          throw ioError(ae, "Unable to create MAC instance for calculating payload HMAC; %s not supported.", DEFAULT_MAC_ALG);
        }

        try {
            calc_mac.init(keys[1]);
            if (dbg_mac2) mac2.init(keys[1]);
        } catch (InvalidKeyException ike) {
          throw ioError(ike, "Invalid MAC key read from key list.  File may be modified or corrupted.");
        }

        tag = -1;
        try {
            // The key search leaves the base stream past the key list, so the next int must be the
            // payload tag.
            tag = _dataReader.readInt(_baseStream);
        } catch (IOException ioe) {
          throw ioError(ioe, "Unable to read payload tag from file");
        }
        if (TAG_PAYLOAD != tag) throw ioError(null, "Payload tag not present.  File may be modified or corrupted.");

        LOG.debug("read payload tag");

        IvParameterSpec algps = null;

        try {
            // The IV is stored as an unsigned 16-bit length followed by that many bytes.
            byte ivb[] = new byte[_dataReader.readUnsignedShort(_baseStream)];
            _dataReader.readBuf(_baseStream, ivb);
            algps = new IvParameterSpec(ivb);

            LOG.debug("read the IV");
        } catch (IOException ioe) {
          throw ioError(ioe, "Unable to read initialization vector from file.");
        }

        BlockInputStream blockStream = null;

        try {
            // The block stream reads the encrypted payload in blocks from the base stream; the
            // cipher stream below decrypts whatever it yields.
            blockStream = new BlockInputStream(_baseStream, Constants.isDebug("io.block"));
            LOG.debug("initialized the data block stream");
        } catch (IOException ioe) {
          throw ioError(ioe, "Unable to initialize the data block stream.");
        }

        Cipher cp = _cipherclerk.DECRYPT(DEFAULT_PAYLOAD_SPEC, keys[0], algps);
        CipherInputStream cis = new CipherInputStream(blockStream, cp);

        LOG.debug("initialized the data cipher stream");

        // The MAC is fed the decrypted bytes, so readPayloadHeader and all entry reads contribute
        // to it.
        if (dbg_mac2)
            _payloadStream = new MacInputStream(cis, calc_mac, mac2);
        else
            _payloadStream = new MacInputStream(cis, calc_mac);

        LOG.debug("initialized the data MAC stream from {}", calc_mac.getProvider().getName());

        // read payload header (compression, checksum)
        readPayloadHeader(_payloadStream);

        LOG.debug("read the payload header");

        // With compression, the inflater wraps the cipher stream and a new MAC stream over the
        // inflater replaces _payloadStream. It is given the same Mac instances that already saw
        // the payload header.
        if (_compression != 0) {
            InflaterInputStream iis = new InflaterInputStream(cis);

            LOG.debug("initialized the data decompression stream");

            // re-set payload stream to reflect MAC against the inflated stream
            if (dbg_mac2)
                _payloadStream = new MacInputStream(iis, calc_mac, mac2);
            else
                _payloadStream = new MacInputStream(iis, calc_mac);

            LOG.debug("re-initialized the data MAC stream");
        }

        // CRC32 is the default when the payload header named no checksum or an unrecognised one.
        if (null == _checksum)
            _checksum = new CRC32();

        _closed = false;
    }

    private final void ensureOpen() throws WzdException {
        if (_closed) throw new WzdException("Unexpected closed stream.");
    }

    /**
     * Length-prefixed byte field: an unsigned 16-bit length from 0 to 65535, then exactly that
     * many bytes.
     */
    private byte[] readBufProperty(InputStream is) throws IOException {
        byte []buf = new byte[_dataReader.readUnsignedShort(is)];
        _dataReader.readBuf(is, buf);
        return buf;
    }

    private String readStringProperty(InputStream is) throws IOException {
        byte []buf = readBufProperty(is);
        return new String(buf, "UTF-8");
    }

    /**
     * The stored length is checked only when assertions are enabled. Without them it is ignored
     * and 8 bytes are read regardless; the int, short and byte readers below work the same way
     * with 4, 2 and 1 bytes.
     */
    private long readLongProperty(InputStream is) throws IOException {
        short len = _dataReader.readShort(is);
        assert len == 8 : "readLongProperty seeing data not of long size";
        return _dataReader.readLong(is);
    }

    private int readIntProperty(InputStream is) throws IOException {
        short len = _dataReader.readShort(is);
        assert len == 4 : "readIntProperty seeing data not of integer size";
        return _dataReader.readInt(is);
    }

    private int readUnsignedShortProperty(InputStream is) throws IOException {
        short len = _dataReader.readShort(is);
        assert len == 2 : "readUnsignedShortProperty seeing data not of short size";
        return _dataReader.readUnsignedShort(is);
    }

    private byte readByteProperty(InputStream is) throws IOException {
        short len = _dataReader.readShort(is);
        assert len == 1 : "readByteProperty seeing data not of byte size";
        return _dataReader.readByte(is);
    }

    /**
     * Reads and drops n bytes in 1024-byte chunks. For n = 2500 it reads two full chunks and then
     * 452 bytes; a negative n throws and zero returns without reading.
     */
    private final void discardBytes(InputStream is, int n) throws IOException {
        if (null == _discardBuf)
            _discardBuf = new byte[1024];

        if (n < 0)
            throw new IllegalArgumentException("can't discard negative bytes");
        if (n == 0)
            return;

        int bi = n / 1024;
        for (int i = 0; i < bi; ++i)
            _dataReader.readBuf(is, _discardBuf);
        n = n % 1024;
        if (n > 0)
            _dataReader.readBuf(is, _discardBuf, n);
    }

    /**
     * Loops over property-id bytes until HDR_END. Each known id is followed by a length-prefixed
     * value, and unknown ids are skipped by their unsigned 16-bit length. Version and key size
     * must appear; salt, iteration count, metadata and origin are optional.
     */
    private void readHeader(InputStream is) throws WzdException {
        boolean gotversion = false;
        boolean gotkeysize = false;
        byte headerId = -1;

        try {
            headerId = _dataReader.readByte(is);
        } catch (IOException ioe) {
          throw ioError(ioe, "Unable to read tag id specified in header.");
        }
        while (headerId != HDR_END) {
            switch (headerId) {
                case HDR_VERSION:
                    try {
                        _version = readIntProperty(is);
                        gotversion = true;

                        // Splits the version word, so 0x00030001 logs as 3.1 / 196609.
                        short ver_major = (short)(_version >>> 16),
                              ver_minor = (short)(_version & 0xffff);

                        LOG.debug("read header version:  {}.{} / {}", ver_major, ver_minor, _version);
                    } catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read header version specified in header.");
                    }
                    break;
                case HDR_KEY_SIZE:
                    try {
                        // Only these three AES sizes are accepted; any other value rejects the
                        // header.
                        switch (readUnsignedShortProperty(is)) {
                        case 128: _keySize = 128; break;
                        case 192: _keySize = 192; break;
                        case 256: _keySize = 256; break;
                        default:
                            throw new WzdException("Invalid key size specified in header");
                        }
                        gotkeysize = true;

                        LOG.debug("read key size: {}",_keySize);
                    } catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read key size specified in header.");
                    }
                    break;
                case HDR_SALT:
                    try { 
                        _salt = readBufProperty(is); 
                        _saltRead = true;
                        LOG.debug("read salt");
                    }
                    catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read salt specified in header.");
                    }
                    break;
                case HDR_ITER:
                    try {
                        _iter = readIntProperty(is);
                        _iterRead = true;
                        LOG.debug("read iter count {}",_iter);
                    } catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read iteration count specified in header.");
                    }
                    break;
                case HDR_META:
                    try {
                        byte[] wzdmetabuf = readBufProperty(is);
                        // Metadata is parsed from its raw bytes at once, so a malformed block
                        // fails here, during header reading.
                        _meta = new WzdMeta(wzdmetabuf);
                        LOG.debug("read metadata");
                    } catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read metadata specified in header.");
                    }
                    break;
                case HDR_ORIGIN:
                    try {
                        _origin = readUnsignedShortProperty(is);
                        LOG.debug("read mark {}",_origin);
                    } catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read origin mark specified in header.");
                    }
                    break;
                default:
                    try {
                        LOG.info(String.format("skipping unknown header id 0x%x", headerId));
                        int len = _dataReader.readUnsignedShort(is);
                        discardBytes(is, len);
                    } catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read and skip unknown header info.");
                    }
                    break;
            }

            try {
                headerId = _dataReader.readByte(is);
            } catch (IOException ioe) {
              throw ioError(ioe, "Unable to read tag id specified in header.");
            }
        }

        if (!gotversion) throw new WzdException("no file format version in header");
        if (!gotkeysize) throw new WzdException("no key size in header");

        return;
    }

    /**
     * @return metadata read from the header (or null)
     */
    public WzdMeta metadata() {
        return _meta;
    }

    /**
     * @return AES key size read from the header
     */
    public int getAESKeySize() { 
        return _keySize;
    }

    /**
     * Reads key-type bytes and skips each entry whose type differs from id by its 16-bit length.
     * It returns id when a match is found, leaving the stream at that entry's length field, and
     * returns -1 after reading KEY_END.
     */
    private byte nextKeyEntry(InputStream is, byte id) throws WzdException {
        byte key_type = -1;

        try {
            key_type = _dataReader.readByte(is);
            LOG.debug(String.format("read key tag 0x%02x",key_type));
        } catch (IOException ioe) {
          throw ioError(ioe, "Unable to read initial key type tag from key list.");
        }

        while (key_type != KEY_END) {
            if (id == key_type) return id;
            LOG.debug(String.format("skipping key type 0x%x", key_type));

            try {
                discardBytes(is, _dataReader.readShort(is));
            } catch (IOException ioe) {
              throw ioError(ioe, "Unable to read key entry from key list.");
            }

            try {
                key_type = _dataReader.readByte(is);
            } catch (IOException ioe) {
              throw ioError(ioe, "Unable to read key type tag from key list.");
            }
        }
        return -1;
    }

    /**
     * Assumes the matching entry's type byte was just read. An entry holds an unsigned 16-bit
     * length counted from the id, an id of the same length as the computed one, and then two
     * length-prefixed wrapped keys. On a mismatch it skips the rest of the entry and moves to the
     * next entry of the same type, until a match or the list end.
     */
    private SecretKey[] findMatchingKeyEntry(InputStream is, byte[] id, Key key, byte key_type, String cipher)
        throws WzdException
    {
        int entry_len = 0;
        byte next = 0;
        byte[] read_id = new byte[id.length];
        SecretKey[] keys = null;

        do {
            try {
                entry_len = _dataReader.readUnsignedShort(is);
                _dataReader.readBuf(is, read_id);
            } catch (IOException ioe) {
              throw ioError(ioe, "Unable to read in stored id in the key entry.");
            }

            // The id is a hash, so a match means this entry was written for this key, and only its
            // wrapped keys are unwrapped.
            if (Arrays.equals(id, read_id)) {
                byte[] wrapped_key;
                byte[] wrapped_mac_key;

                try {
                    wrapped_key = new byte[_dataReader.readUnsignedShort(is)];
                    _dataReader.readBuf(is, wrapped_key);
                } catch (IOException ioe) {
                  throw ioError(ioe, "Unable to read encrypted payload key in the key entry.");
                }

                try {
                    wrapped_mac_key = new byte[_dataReader.readUnsignedShort(is)];
                    _dataReader.readBuf(is, wrapped_mac_key);
                } catch (IOException ioe) {
                  throw ioError(ioe, "Unable to read encrypted MAC key in the key entry.");
                }

                Cipher cp;

                // Public-key entries are unwrapped with the private key and symmetric entries with
                // the passphrase-derived key, each through the supplied Ciphers helper.
                if (key_type == KEY_PUBLIC)
                    cp = _cipherclerk.UNWRAPKEY(cipher, key);
                else if (key_type == KEY_SYMMETRIC)
                    cp = _cipherclerk.UNWRAPSYM(cipher, key);
                else
                    throw new WzdException("Unknown key unwrapping code " + key_type);

                SecretKey key_payload;

                try {
                    key_payload = (SecretKey)cp.unwrap(wrapped_key, DEFAULT_PAYLOAD_ALG, Cipher.SECRET_KEY);
                } catch (InvalidKeyException ike) {
                  throw ioError(ike, "Key stored in key entry and key used to decrypt payload key do not match.  File may have been modified or corrupted.");
                } catch (NoSuchAlgorithmException nsae) {
                  throw ioError(nsae, "Unable to decrypt payload key from key entry.  %s not supported.", DEFAULT_PAYLOAD_ALG);
                }

                try {
                    // The cipher is initialised again with the same key before the second unwrap,
                    // so the MAC key is unwrapped from a fresh cipher state.
                    cp.init(Cipher.UNWRAP_MODE, key);
                } catch (InvalidKeyException ike1) {
                  throw ioError(ike1, "Key stored in key entry and key used to decrypt MAC key do not match (1).  File may have been modified or corrupted.");
                }

                SecretKey mac_payload;

                try {
                    mac_payload = (SecretKey)cp.unwrap(wrapped_mac_key, DEFAULT_MAC_ALG, Cipher.SECRET_KEY);
                } catch (InvalidKeyException ike2) {
                  throw ioError(ike2, "Key stored in key entry and key used to decrypt MAC key do not match (2).  File may have been modified or corrupted.");
                } catch (NoSuchAlgorithmException nsae1) {
                    throw ioError(nsae1, "Unable to decrypt MAC key from key entry.  %s not supported.", "AES");
                }

                keys = new SecretKey[] { key_payload, mac_payload };
            } else {
                try {
                    // The entry length counts the id, which has already been read, so only the
                    // remaining bytes are skipped. For example, with an entry length of 120 and a
                    // 32-byte id, 88 bytes are skipped.
                    discardBytes(is, entry_len - id.length);
                } catch (IOException ioe) {
                    LOG.warn("Unable to read additional keys.", ioe);
                }

                next = nextKeyEntry(is, key_type);
            }
        } while (next != -1 && keys == null);

        if (null != keys) LOG.debug("Found keys in the key entry list.");

        // After a match the other entries are still unread. Skipping through the rest of the list
        // leaves the stream where cryptoStreamsInit expects the payload tag.
        if (next != -1) {
            nextKeyEntry(is, (byte) -1);
        }

        return keys;
    }

    /**
     * The id is SHA-256 over the salt followed by the encoded passphrase-derived key. Passphrase
     * entries are type 1 and are unwrapped with AES/ECB/NoPadding, or AES/ECB/PKCS5Padding for a
     * 192-bit key size. With no type 1 entry, the whole list is consumed and null is returned.
     */
    private SecretKey[] findMatchingKeyEntry(InputStream is, byte[] salt, SecretKey key) throws WzdException {
        // The type byte of the first symmetric entry is used up here, so the shared search starts
        // at that entry's length field.
        byte next = nextKeyEntry(is, KEY_SYMMETRIC);

        if (next == -1) return null;

        MessageDigest md = MessageDigesters.prep(DEFAULT_KEY_ID_ALG);
        if (null == md)
          throw new WzdException("Hash algorithm SHA-256 failure.");

        md.update(salt);
        byte[] id = md.digest(key.getEncoded());

        return findMatchingKeyEntry(is, id, key, KEY_SYMMETRIC, 192 == _keySize ? "AES/ECB/PKCS5Padding" : "AES/ECB/NoPadding");
    }

    /**
     * Public-key entries are found by hashing the salt with the encoded public key. Their keys are
     * unwrapped with the matching private key using the configured public-key wrap spec.
     */
    private SecretKey[] findMatchingKeyEntry(InputStream is, byte[] salt, KeyPair keypair) throws WzdException {
        PublicKey key = keypair.getPublic();

        byte next = nextKeyEntry(is, KEY_PUBLIC);

        if (next == -1) return null;

        MessageDigest md = MessageDigesters.prep(DEFAULT_KEY_ID_ALG);
        if (null == md)
          throw new WzdException("Hash algorithm SHA-256 failure.");

        md.update(salt);
        byte[] id = md.digest(key.getEncoded());

        return findMatchingKeyEntry(is, id, keypair.getPrivate(), 
                                    KEY_PUBLIC, 
                                    DEFAULT_WRAP_PKI_SPEC);
    }

    /**
     * Same tagged layout as the file header, ending at PAYLOAD_END. It sets the checksum algorithm
     * and compression level used by the rest of the setup.
     */
    private void readPayloadHeader(InputStream is) throws WzdException {
        byte tag = -1;

        try {
            tag = _dataReader.readByte(is);
        } catch (IOException ioe) {
          throw ioError(ioe, "Unable to read tag in payload header.");
        }

        while (tag != PAYLOAD_END) {
            switch (tag) {
                case PAYLOAD_CHECKSUM:
                    LOG.trace("read payload checksum tag");

                    int alg = 0;
                    try { alg = readUnsignedShortProperty(is); }
                    catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read payload checksum from payload header.");
                    }
                    // The checksum id sits in the high byte of the 16-bit value, so 0x0100 gives
                    // id 1. Only CRC32 is recognised; any other id leaves the existing or default
                    // checksum in place.
                    int checksum_id = (alg>>8) & 0xff;
                    if (CHECKSUM_CRC32 == checksum_id)
                        _checksum = new CRC32();
                    break;
                case PAYLOAD_COMPRESS:
                    LOG.trace("read compression tag");

                    byte ct = 0;
                    try { ct = readByteProperty(is); }
                    catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read compression level from payload header.");
                    }
                    // Only the four known levels are accepted. After this, the value matters only
                    // as zero or nonzero, which decides whether inflation is added.
                    switch (ct) {
                        case COMPRESS_NONE:
                        case COMPRESS_LOW:
                        case COMPRESS_MED:
                        case COMPRESS_HIGH:
                            _compression = ct;
                            break;
                        default:
                            throw new WzdException("unknown compression specified in header: "+ct);
                    }
                    break;
                default:
                    try {
                        LOG.trace("read unknown tag {}", tag);
                        int len = _dataReader.readUnsignedShort(is);
                        // Unknown payload-header tags are skipped one byte at a time through the
                        // MAC stream, so their bytes still enter the MAC.
                        for (; len-- > 0; )
                            _dataReader.readByte(is);
                    } catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read and skip unknown tag data from payload header.");
                    }
                    break;
            }
            try {
                tag = _dataReader.readByte(is);
            } catch (IOException ioe) {
              throw ioError(ioe, "Unable to read tag in payload header.");
            }
        }
    }

    @Override
    public WzdEntry nextEntry() throws WzdException {
        byte tag;
        ensureOpen();

        // The rest of the previous entry is drained through read() so that its checksum covers
        // every data byte. The 8-byte size and 32-bit checksum that follow the data are then read
        // and checked.
        if (_currentEntry != null) {
            // skip remaining bytes in stream before moving on to the next file entry
            LOG.trace("nextEntry preparing to skip out of current");
            long remaining = 0;
            try {
                while (read() != -1)
                    remaining++;
                if (remaining > 0)
                LOG.trace("Skipped {} remaining bytes in current entry", remaining);
            } catch (IOException ioe) {
              throw ioError(ioe, "Error occurred after reading %d additional bytes from entry.", remaining);
            }

            LOG.trace("nextEntry preparing to read fallback size");
            try {
                // This trailing size is read only to move past it; its value is not used.
                _dataReader.readLong(_payloadStream);
            } catch (IOException ioe) {
              throw ioError(ioe, "Unable to read terminating file length from entry.");
            }

            long csum = 0L;

            try {
                csum = _dataReader.readUnsignedInt(_payloadStream);
            } catch (IOException ioe1) {
              throw ioError(ioe1, "Unable to read 32-bit checksum from entry.");
            }

            // CRC32.getValue returns the unsigned 32-bit checksum in a long, which matches the
            // unsigned int read above.
            if (_checksum.getValue() != csum) {
                throw new WzdException("Checksums for entry do not match. Stream or file has been corrupted.");
            }
            LOG.trace("nextEntry finished with current");
        }
        // Per-entry state is cleared before the next tag is read, so a failure below leaves no
        // stale entry.
        _currentEntry = null;
        _currentEntryBytes = 0L;
        _blockStream = null;
        _checksum.reset();

        if (_entryListFinished) {
            return null;
        }

        // if the tag is end-of-file, abort read
        try {
            tag = _dataReader.readByte(_payloadStream);
        } catch (IOException ioe) {
          throw ioError(ioe, "Unable to read tag from entry.");
        }

        // A tag of -1 (the byte 0xFF) ends the entry list; later calls return null through
        // _entryListFinished.
        if (-1 == tag) {
            LOG.trace("end of file entry list");
            _entryListFinished = true;
            return null;
        }

        // read the file entry
        long size = 0L, modified = 0L, accessed = 0L;
        String name = null;
        String mode = null;
        byte flags = 0;
        boolean gotsize = false;
        boolean gotname = false;

        // Entry properties use the same tag-and-length layout until FILE_END. Name and size are
        // required, and unknown tags are skipped.
        while (tag != FILE_END) {
            switch (tag) {
                case FILE_NAME:
                    LOG.trace("tag was FILE_NAME");

                    try {
                        name = readStringProperty(_payloadStream);
                        // 3*65536 + 1 is format version 3.1, so names from older files have
                        // backslashes turned into forward slashes.
                        if (_version < 3*65536 + 1) {
                            if (name.indexOf('\\') != -1)
                                name = name.replace('\\', '/');
                        }
                    } catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read filename from entry.");
                    }
                    gotname = true;

                    LOG.trace("FILE_NAME is {}", name);
                    break;
                case FILE_SIZE:
                    LOG.trace("tag was FILE_SIZE");

                    try {
                        size = readLongProperty(_payloadStream);
                        gotsize = true;

                        LOG.trace("FILE_SIZE is {}",size);
                    } catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read file size from entry.");
                    }
                    break;
                case FILE_FLAGS:
                    LOG.trace("tag was FILE_FLAGS");

                    try {
                        flags = readByteProperty(_payloadStream);

                        LOG.trace("FILE_FLAGS are {}",flags);
                    } catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read file flags from entry.");
                    }
                    break;
                case FILE_MODIFIED:
                    LOG.trace("tag was FILE_MODIFIED");

                    try {
                        modified = readLongProperty(_payloadStream);

                        LOG.trace("FILE_MODIFIED is {}",modified);
                    } catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read file modification time from entry.");
                    }
                    break;
                case FILE_ACCESSED:
                    LOG.trace("tag was FILE_ACCESSED");

                    try {
                        accessed = readLongProperty(_payloadStream);

                        LOG.trace("FILE_ACCESSED is {}",accessed);
                    } catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read file access time from entry.");
                    }
                    break;
                case FILE_PERMS:
                    LOG.trace("tag was FILE_PERMS");

                    try { 
                        mode = readStringProperty(_payloadStream); 
                        LOG.trace("FILE_PERMS is {}", mode);
                    }
                    catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read file permissions from entry.");
                    }
                    break;
                default:
                    LOG.trace("Unknown tag: {}", tag);

                    try {
                        int len = _dataReader.readUnsignedShort(_payloadStream);
                        discardBytes(_payloadStream, len);

                        LOG.trace("Discarded {} bytes", len);
                    } catch (IOException ioe) {
                      throw ioError(ioe, "Unable to read and skip bytes from unknown tag in entry.");
                    }
                    break;
            }

            try {
                tag = _dataReader.readByte(_payloadStream);
            } catch (IOException ioe) {
              throw ioError(ioe, "Unable to read tag from entry.");
            }
        }

        if (!gotname) throw new WzdException("No file name specified.");
        if (!gotsize) throw new WzdException("No file size specified.");

        // For an entry of unknown size the data is framed as blocks read from the payload stream.
        // Reading then ends where the block stream ends, not after a byte count.
        if (SIZE_UNKNOWN == size) {
            LOG.debug("switching to block mode");
            NonClosingInputStream ncin = new NonClosingInputStream(_payloadStream);

            try {
                _blockStream = new BlockInputStream(ncin, true);
            } catch (IOException ioe) {
              throw ioError(ioe, "Unable to create block input stream to read in data.");
            }
        }
        _currentEntry = WzdEntry.newReadingEntry(name, size, modified, accessed, flags, mode);
        // For a known size this starts the countdown that stops reads at the entry boundary.
        _currentEntryBytes = size;

        LOG.trace("finished reading file header, new entry prepared for reading {} bytes", _currentEntryBytes);

        return _currentEntry;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        ensureOpen();

        // An exhausted entry reports end of stream without touching the streams below, so the
        // trailer stays unread until nextEntry.
        if (_currentEntryBytes == 0L) {
            LOG.debug("read {} but current entry is empty", len);
            return -1;
        }

        int result = 0;
        if (_blockStream != null) {
            result = _blockStream.read(b, off, len);
            if (result == -1) return -1;
        } else {
            // Caps the request at the bytes left, so a read never crosses into the entry's
            // trailer. For example, with 10 bytes left and len 4096, at most 10 bytes are
            // requested.
            if (len > _currentEntryBytes) len = (int)_currentEntryBytes;
            result = _payloadStream.read(b, off, len);

            // Within a known-size entry, reaching the end of the payload stream early is an error,
            // not a normal end of stream.
            if (result == -1) 
                throw new EOFException("Unexpected EOF in current entry.");
            else
                _currentEntryBytes -= result;
        }
        // Only the bytes actually returned are added to the entry checksum that nextEntry
        // verifies.
        _checksum.update(b, off, result);
        return result;
    }

    @Override
    public int read() throws IOException {
        ensureOpen();

        int result = 0;

        // In block mode the end of the block stream ends the entry; otherwise the remaining-byte
        // count does, as in the array read.
        if (_blockStream != null) {
            result = _blockStream.read();
            if (result == -1) return -1;
        } else {
            if (_currentEntryBytes == 0L) {
                LOG.debug("read1 but current entry is empty");
                return -1;
            }
            result = _payloadStream.read();

            if (result == -1) 
                throw new EOFException("Unexpected EOF in current entry.");
            else
                --_currentEntryBytes;
        }
        // Checksum.update(int) uses the low 8 bits, which hold the byte just read.
        _checksum.update(result);
        return result;
    }

    @Override
    public void close() throws IOException {
        if (_closed) return;

        // Closing the top of the stack is enough when the payload layers exist. Before
        // cryptoStreamsInit finishes, only the base stream is open.
        try {
            if (_payloadStream != null)
                _payloadStream.close();
            else if (_baseStream != null)
                _baseStream.close();
        } finally {
            // Marked closed even if closing threw, so a second close does nothing.
            _closed = true;
        }
        LOG.debug("stream is now closed");
    }

    @Override
    public void abortAndClose() {
        LOG.debug("closing the stream early due to external halt");

        // Closes both the payload stack and the base stream directly and never throws. A failure
        // whose cause is BadPaddingException is not logged; any other failure is logged as a
        // warning.
        try {
            _payloadStream.close();
            _baseStream.close();
        } catch (IOException ioe) {
            Throwable cause = ioe.getCause();
            if (!(cause instanceof BadPaddingException))
                LOG.warn("input stream early close error; possibly spurious, not propogating:  ", ioe);
        } finally {
          _closed = true;
        }
    }

    /**
     * Reads to the end of the entry list, compares the stored MAC with the
     * calculated one and closes the stream.
     * @return true if the stored MAC matches the calculated MAC
     */
    @Override
    public boolean verifyAndClose() throws WzdException {
        LOG.debug("verifying and closing");
        ensureOpen();

        // must reach end of list to ensure we have the file MAC
        WzdEntry e = nextEntry();
        if (null != e)
            throw new WzdException("File is an archive. Use 'Expand' to decrypt.");

        // Finishes the MAC over every payload byte read through the payload stream, including
        // entry trailers.
        byte[] calculated_mac = _payloadStream.getMAC().doFinal();

        // diagnostic mode triggered by debug io.hmac
        boolean dbg_mac2 = Constants.isDebug("io.hmac");
        if (dbg_mac2) {
          byte[] mac2 = _payloadStream.getMAC2().doFinal();

          System.err.println("WIS.verifyAndClose calculated MAC length "+calculated_mac.length);
          System.err.println("WIS.verifyAndClose MAC stats "+_payloadStream.getdebugstats());
          System.err.println("WIS.verifyAndClose calculated MAC string");
          System.err.println(StringUtils.toHexString(calculated_mac, ':'));
          System.err.println("WIS.verifyAndClose calculated MAC second string");
          System.err.println(StringUtils.toHexString(mac2, ':'));
        }

        int mac_tag = 0;
        byte[] stored_mac = null;
        int len;

        try {
            // The MAC tag, its length and the stored MAC follow the payload and are read from the
            // base stream, outside the MAC calculation.
            mac_tag = _dataReader.readInt(_baseStream);

        } catch (IOException ioe) {
          throw ioError(ioe, "Unable to read MAC tag from file.");
        }
        if (TAG_MAC != mac_tag) throw new WzdException("MAC tag not present");

        try {
            len = _dataReader.readUnsignedShort(_baseStream);
            LOG.debug("read MAC length: {}",len);
        } catch (IOException ioe) {
          throw ioError(ioe, "Unable to read MAC length from file.");
        }

        stored_mac = new byte[len];
        LOG.debug("initialized MAC buffer");

        try {
            _dataReader.readBuf(_baseStream, stored_mac);
            LOG.debug("read MAC");
        } catch (IOException ioe) {
          throw ioError(ioe, "Unable to read MAC from file.");
        }

        if (dbg_mac2) {
          System.err.println("WIS.verifyAndClose stored MAC length "+stored_mac.length);
          System.err.println("WIS.verifyAndClose stored MAC string");
          System.err.println(StringUtils.toHexString(stored_mac, ':'));
        }

        // The stream is closed before the comparison, so it is closed whether or not the MACs
        // match; an exception raised earlier leaves it open.
        try {
            close();
        } catch (IOException ioe) {
          throw ioError(ioe, "Unable to close input file stream.");
        }

        // The MACs must match in length and content; a mismatch returns false rather than
        // throwing.
        if (!MessageDigest.isEqual(calculated_mac, stored_mac)) {
            LOG.warn("Stored MAC does not match calculated MAC (potential error 17).");
            return false;
        }
        return true;
    }
}
