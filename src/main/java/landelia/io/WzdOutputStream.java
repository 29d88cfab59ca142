package landelia.io;

import landelia.Constants;
import landelia.Log;
import landelia.util.Ciphers;
import landelia.util.CryptoUtils;
import landelia.util.MessageDigesters;
import landelia.util.SPRNG;
import landelia.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;

/**
 * <p>
 * This is an output stream that writes an encrypted, optionally compressed
 * archive. The payload is encrypted with AES in CBC mode under a random
 * payload key and authenticated with an HMAC-SHA256 over the payload; the
 * payload and MAC keys are wrapped for each supplied public key and for each
 * key stretched from a supplied passphrase.
 * </p>
 */
public class WzdOutputStream extends OutputStream implements WzdConstants
{
	private static final Logger LOG = Log.getFor(Log.Cat.WZDIO, WzdOutputStream.class);

	private static final WzdException wrapError(Throwable e, String message, Object... args) throws WzdException {
		return WzdException.LT(LOG, e, message, args);
	}

	private final OutputStream _baseStream; // the initial stream
	private MacOutputStream _payloadStream; // the stream that payloads are written to
	private BlockOutputStream _blockStream; // the stream used for block mode
	private boolean _blockMode;
	private final Set<String> _entries; // names of the archive entries written so far
	private final Checksum _checksum; // the checksum

	private final DataWriter _dataWriter;	// used to write binary data in standard format
	private Ciphers<WzdException> _cipherclerk; // used to access keys to build ciphers
	private final int _compression; // The compression level (an int in [0..3])
	private WzdEntry _currentEntry; // the current entry being output
	private long _bytesWritten; // the current bytes written
	private final byte[] _intBuf = new byte[8];
	private boolean _closed; // if true, the stream is closed

	//
	// debugging
	//

	private final boolean _breaking_privacy;

	/**
	 * The ultimate constructor. Allowed key lengths are 128, 192 or 256 bit long
	 * keys, corresponding to the restrictions on AES keys. Each passphrase, if
	 * provided, is stretched into a key with PBKDF2.
	 * @param stream The underlying output stream archive entries are written to
	 * @param meta Inserted into the header if nonnull
	 * @param passwords The passphrases the keys are wrapped for; may be null
	 * @param keys The public keys the keys are wrapped for; may be null
	 * @param cipherclerk The ciphers object used to perform crypto operations
	 * @param compression The compression level in [0..3]; 0 is no compression;
	 * 3 is highest
	 * @param strength The analog of key bits for the symmetric key scheme
	 * @throws WzdException
	 */
	public WzdOutputStream(OutputStream stream, WzdMeta meta, char[][] passwords, PublicKey[] keys, Ciphers<WzdException> cipherclerk, int compression, int strength) throws WzdException
	{
		if (stream == null || cipherclerk == null)
			throw new NullPointerException();

		this._baseStream = stream;
		this._compression = compression;
		_dataWriter = new DataWriter();
		_cipherclerk = cipherclerk;
		// When set, checksum values are logged instead of suppressed.
		_breaking_privacy = Constants.isDebug("privacy");

		// initialize keys
		SecretKey payloadKey = generateRandomKey(DEFAULT_PAYLOAD_ALG, strength);
		if (null == payloadKey)
			throw new WzdException("Unable to generate payload key (errors logged)");

		SecretKey macKey = generateRandomKey(DEFAULT_MAC_ALG, DEFAULT_MAC_KEY_SIZE);
		if (null == macKey)
			throw new WzdException("Unable to generate MAC key (errors logged)");

		LOG.debug("generated random keys for payload ({} bits) and MAC ({} bits)", strength, DEFAULT_MAC_KEY_SIZE);
		if (Constants.isDebug("io.hmac")) {
			byte[] encoded = macKey.getEncoded();
			System.err.format(">> io.hmac KEY %s\n", StringUtils.toHexString(encoded, Character.valueOf(':')));
		}
		
		// generate the salt
		byte[] salt = new byte[32];
		// The salt must exist before the passphrases are stretched. The same salt is also written
		// to the header and hashed into every key record, so a reader can rebuild each passkey and
		// find its record.
		SecureRandom rng = rng("Unable to generate salt.");
		rng.nextBytes(salt);
		LOG.debug("generated random salt ({} bits)", DEFAULT_SALT_SIZE);

		SecretKey[] passkeys = null;
		if (null != passwords) {
			// The iteration count here must equal the count passed to writeHeader, or a reader
			// stretching the passphrase from the header would derive a different key.
			LOG.debug("passphrase(s) supplied; stretching with {} iterations", DEFAULT_KEY_STRETCH_ITER);

			// set up the keys list if passwords provided
			passkeys = new SecretKey[passwords.length];
			for (int ii = 0; ii < passkeys.length; ii ++) {
				char[] password = passwords[ii];

				// check password
				if (null == password || passwords[ii].length == 0)
					throw new WzdException("Null or zero length passphrases are not allowed.");

				// stretch the password into a secret key
				try {
					// Every passphrase is stretched with the shared salt to strength bits, so it
					// must already be one of 128, 192 or 256. That value is only validated later,
					// in writeHeader.
					passkeys[ii] = CryptoUtils.generatePbkdf2Key(
							password, salt, DEFAULT_KEY_STRETCH_ITER, strength,
							DEFAULT_KEY_STRETCH_ALG, DEFAULT_PAYLOAD_ALG);
				}
				catch (WzdException e) {
					throw wrapError(e, "Unable to generate PBKDF2 key from passphrase; %s not supported.", DEFAULT_KEY_STRETCH_ALG);
				}
				
				if (_breaking_privacy)
					LOG.debug("generated key from passphrase");
			}	// for
		}	// if
		

		// write magic number to first four bytes to signal that this file
		// contains an encrypted, compressed archive
		try {
			_dataWriter.writeInt(_baseStream, MAGIC);
			LOG.debug("wrote magic number");
		}
		catch (IOException error) {
			throw wrapError(error, "Unable to write magic number to file.");
		}

		// write the static header fields 
		try {
			writeHeader(_baseStream, strength, salt, DEFAULT_KEY_STRETCH_ITER, meta);
		}
		catch (IOException error) {
			throw wrapError(error, "Unable to write header to file.");
		}
		LOG.debug("wrote header");

		// write the keys
		try {
			// The payload and MAC keys are wrapped for every recipient before any payload byte is
			// written. A reader must unwrap them from this list before it can decrypt or verify
			// anything that follows.
			writeKeys(_baseStream, salt, keys, passkeys, payloadKey, macKey);
		}
		catch (IOException error) {
			throw wrapError(error, "Unable to write keys list to file.");
		}
		LOG.debug("wrote keys");

		// write the start of payload tag so we can distinguish header
		// from payload
		try {
			_dataWriter.writeInt(_baseStream, TAG_PAYLOAD);
			LOG.debug("wrote payload tag");
		}
		catch (IOException error) {
			throw wrapError(error, "Unable to write payload tag to file.");
		}

		// generate the initialization vector
		byte[] ivData = new byte[16];
		// A fresh IV is written in the clear, length first, ahead of the ciphertext. The reader
		// needs it to start CBC decryption.
		rng = rng("Unable to generate initialization vector.");
		rng.nextBytes(ivData);
		LOG.debug("generated initialization vector ({} bits)", DEFAULT_PAYLOAD_ALG_BLOCK_SIZE);

		// write the initialization vector
		try {
			_dataWriter.writeShort(_baseStream, ivData.length);
			_dataWriter.writeBuf(_baseStream, ivData);
			LOG.debug("wrote initialization vector");
		}
		catch (IOException error) {
			throw wrapError(error, "Unable to write initialization vector to file.");
		}

		// build the crypto chain: take points from the data, send them to the
		// data cipher stream, which then sends them off to the block stream
		Cipher cipher = _cipherclerk.ENCRYPT(DEFAULT_PAYLOAD_SPEC, payloadKey, new IvParameterSpec(ivData));
		LOG.debug("initialized cipher with spec {}", DEFAULT_PAYLOAD_SPEC);

		// block framing over the base stream, which is left open on close
		NonClosingOutputStream ncos = new NonClosingOutputStream(_baseStream);
		BlockOutputStream bos = new BlockOutputStream(ncos, DEFAULT_PAYLOAD_BLOCK_SIZE, Constants.isDebug("io.block"));
		LOG.debug("initialized the data block stream");

		CipherOutputStream cos = new CipherOutputStream(bos, cipher);
		LOG.debug("initialized the data cipher stream");

		// build the data stuff
		final boolean double_validate = Constants.isDebug("io.hmac");
		Mac mac = null;
		Mac vmac = null;
		String macError = null;
		GeneralSecurityException macCause = null;
		try {
			mac = Mac.getInstance(DEFAULT_MAC_ALG);
			mac.init(macKey);
			
			if (double_validate) {
				// The second MAC is pinned to SunJCE and fed the same bytes. Both results are only
				// printed to stderr under the io.hmac debug flag.
				vmac = Mac.getInstance(DEFAULT_MAC_ALG, DEFAULT_JCE_PROVIDER);
				vmac.init(macKey);
			}
		}
		catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			macError = "Unable to initialize file verification MAC. HmacSHA256 not supported.";
			macCause = e;
		}
		catch (InvalidKeyException e) {
			macError = "Unable to initialize file verification MAC. Invalid MAC key.";
			macCause = e;
		}
		finally {
			// This block only throws when one of the catches set macError. The partial cipher
			// stream is closed first, and ncos keeps the base stream open.
			if (null != macError) {
				try {
					cos.close();
				}
				catch (IOException dang) {
					// ignored; the MAC error is reported instead
				}
				throw wrapError(macCause, macError);
			}
		}
		
		if (double_validate)
			_payloadStream = new MacOutputStream(cos, mac, vmac);
		else
			_payloadStream = new MacOutputStream(cos, mac);
		LOG.debug("initialized the data MAC stream from {} (is {})", mac.getProvider().getName(), mac.getClass().getName());

		// write the start of data compression header
		try {
			// The payload header goes through the MAC stream before compression is layered in, so
			// it is encrypted and authenticated but never compressed.
			writePayloadHeader(_payloadStream, compression);
		}
		catch (IOException error) {
			throw wrapError(error, "Unable to write payload header to file.");
		}

		// if compression is NONE, we are done setting up the payload
		// stream; otherwise, build up the compression stuff and then define the
		// payload stream as the MAC stream applied to the compression stream.
		if (compression > 0) {
			Deflater def = null;
			DeflaterOutputStream dos = null;
			switch (compression) {
			case COMPRESS_LOW:
				def = new Deflater(Deflater.BEST_SPEED);
				dos = new DeflaterOutputStream(cos, def);
				break;
			case COMPRESS_MED:
				def = new Deflater(Deflater.DEFAULT_COMPRESSION);
				dos = new DeflaterOutputStream(cos, def);
				break;
			case COMPRESS_HIGH:
				def = new Deflater(Deflater.BEST_COMPRESSION);
				dos = new DeflaterOutputStream(cos, def);
				break;
				default:
				throw new WzdException("Invalid value for compression");
			}
			LOG.debug("initialized the data compression stream");
			// The MAC stream is rebuilt over the deflater with the same Mac objects. The payload
			// header bytes already fed to the first MAC stream stay in the running MAC, so one tag
			// covers the uncompressed header and the entry data.
			if (double_validate)
				_payloadStream = new MacOutputStream(dos, mac, vmac);
			else
				_payloadStream = new MacOutputStream(dos, mac);
			LOG.debug("re-initialized the data MAC stream");
		}	// if compression

		// init the entries list (we don't allow duplicate entries)
		_entries = new HashSet<String>();

		// initialize the checksum
		_checksum = new CRC32();
		_closed = false;
	}

	// build the property head; it's the same for all payloads
	private final void writePropertyHead(OutputStream stream, int id, int length) throws IOException {
		// The id is written as one byte and the length as a short, so both must fit. A 32-byte
		// salt, for example, gives id 3 then length 32.
		if (id >= 256)
			throw wrapError(null, "Illegal ID value %d", id);

		if (length >= 65536)
			throw wrapError(null, "Property head too long; length (%d) must be less than 65536.", length);

		_dataWriter.writeByte(stream, id);
		_dataWriter.writeShort(stream, length);
	}	// writePropertyHead

	// convenience functions; these handle writing different property types
	private final void writeBufProperty(OutputStream stream, int id, byte[] value, int offset, int length) throws IOException {
		writePropertyHead(stream, id, length);
		_dataWriter.writeBuf(stream, value, length);
	}	// writeBufProperty

	private final void writeBufProperty(OutputStream stream, int id, byte[] value) throws IOException {
		writeBufProperty(stream, id, value, 0, value.length);
	}	// writeBufProperty

	private final void writeLongProperty(OutputStream stream, int id, long value) throws IOException {
		writePropertyHead(stream, id, 8);
		_dataWriter.writeLong(stream, value);
	}	// writeLongProperty

	private final void writeIntProperty(OutputStream stream, int id, int value) throws IOException {
		writePropertyHead(stream, id, 4);
		_dataWriter.writeInt(stream, value);
	}	// writeIntProperty

	private final void writeShortProperty(OutputStream stream, int id, short value) throws IOException {
		if (value >= 65536)
			throw wrapError(null, "Short property too large; value (%d) must be less than 65536.", value);

		writePropertyHead(stream, id, 2);
		_dataWriter.writeShort(stream, value);
	}	// writeShortProperty

	private final void writeByteProperty(OutputStream stream, int id, int value) throws IOException {
		if (value >= 256)
			throw wrapError(null, "Byte property too large; value (%d) must be less than 256.", value);

		writePropertyHead(stream, id, 1);
		_dataWriter.writeByte(stream, value);
	}	// writeByteProperty

	/**
	 * Wrapper for {@link SPRNG#rng} in which the enclosing exception is thrown
	 * on error.
	 * @param message The message to include in any exception thrown
	 * @return A pseudo-random number generator.
	 * @throws WzdException
	 */
	private SecureRandom rng(final String message) throws WzdException {
		return SPRNG.rng(WzdException.class, message);
	}
	
	/**
	 * Generate a random secret key for the named algorithm.
	 * @param cipherName The name of the algorithm for which an appropriate-length key should be prepared.
	 * @param strength The bit strength of the desired key.
	 * @return A new, randomly generated secret key, or null on failure.
	 */
	private static SecretKey generateRandomKey(String cipherName, int strength) {
		// An unknown algorithm or provider yields null, which callers turn into a WzdException. A
		// bad strength is rejected by KeyGenerator.init with a runtime exception and is not caught
		// here.
		SecretKey secretKey = null;

		try {
			KeyGenerator keyGen = KeyGenerator.getInstance(cipherName, CryptoUtils.Crypto_provider);
			keyGen.init(strength);
			secretKey = keyGen.generateKey();
		}
		catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			LOG.error("Failed to generate random key:  {}", Log.d(e));
		}

		return secretKey;
	}	// generateRandomKey

	// write the header data
	private void writeHeader(OutputStream stream, int strength, byte[] salt, int iterationCount, WzdMeta meta) throws IOException {
		// write the header tag
		_dataWriter.writeInt(stream, TAG_HEADER);

		// write version information and security values
		writeIntProperty(stream, HDR_VERSION, 196610);

		// validate and write the distinguished field, the key length in bits
		switch (strength) {
		case 128:
		case 192:
		case 256:
			// Only 128, 192 and 256 are accepted; any other strength aborts the header.
			writeShortProperty(stream, HDR_KEY_SIZE, (short) strength);
			break;
			default:
			throw new WzdException("invalid key size specified");
		}

		// write the salt length and then the salt bytes, and the number of iterations
		if (null != salt) {
			writeBufProperty(stream, HDR_SALT, salt);
			writeIntProperty(stream, HDR_ITER, iterationCount);
		}
		
		// write the meta data blob
		if (null != meta)
			writeBufProperty(stream, HDR_META, meta.toByteArray());
		
		// write the origin ID
		if (Constants.ORIGIN > 0)
			writeShortProperty(stream, HDR_ORIGIN, Constants.ORIGIN);

		// write end of list marker
		_dataWriter.writeByte(stream, HDR_END);	// (byte)0xff
	}	// writeHeader

	// write a key field
	private void writeKey(OutputStream stream, byte[] salt, Key passkey, MessageDigest md, Cipher cipher, SecretKey payloadKey, SecretKey macKey) throws WzdException {
		// generate the key hash value (hash the salt and key)
		md.update(salt);
		// MessageDigest.digest resets the digester, so one md can be reused for every key. The
		// hash is SHA-256 over salt then encoded key, always 32 bytes.
		byte[] keyHashBytes = md.digest(passkey.getEncoded());

		// wrap the payload key
		final byte[] payloadKeyBytes;
		try {
			// The shared cipher is re-initialised before each wrap because the same instance is
			// reused across keys in writeKeys.
			cipher.init(Cipher.WRAP_MODE, passkey);
			payloadKeyBytes = cipher.wrap(payloadKey);
		}
		catch (InvalidKeyException | IllegalBlockSizeException e) {
			throw wrapError(e, "Unable to encrypt payload key.");
		}

		// wrap the authentication key
		final byte[] macKeyBytes;
		try {
			cipher.init(Cipher.WRAP_MODE, passkey);
			macKeyBytes = cipher.wrap(macKey);
		}
		catch (InvalidKeyException | IllegalBlockSizeException e) {
			throw wrapError(e, "Unable to encrypt HMAC key.");
		}
		
		// write the encrypted keys to the file
		try {
			// For example, a passphrase key wrapping a 256-bit AES payload key gives 32 + 2 + 32 +
			// 2 + 32 = 100. A 2048-bit RSA key gives 32 + 2 + 256 + 2 + 256 = 548. The total is
			// written as a short and must fit in 16 bits.
			int record_length =
					keyHashBytes.length +
					2 + payloadKeyBytes.length +
					2 + macKeyBytes.length;
			_dataWriter.writeShort(stream, record_length);
	
			// keyhash
			_dataWriter.writeBuf(stream, keyHashBytes);
	
			// [short] wrapped payload key length, then the wrapped payload key
			_dataWriter.writeShort(stream, payloadKeyBytes.length);
			_dataWriter.writeBuf(stream, payloadKeyBytes);
	
			// [short] wrapped mac key length, then the wrapped mac key
			_dataWriter.writeShort(stream, macKeyBytes.length);
			_dataWriter.writeBuf(stream, macKeyBytes);
		}
		catch (IOException e) {
			throw wrapError(e, "Failed to write encrypted keys to output file.");
		}
	}	// writeKey

	/**
	 * Write the key list: a tag, then for each public key and each passphrase
	 * key a type byte followed by the key field, then an end-of-list byte.
	 */
	private void writeKeys(OutputStream stream, byte[] salt, PublicKey[] keys, SecretKey[] passphraseKeys, SecretKey payloadKey, SecretKey macKey) throws IOException, WzdException {
		// set up the digester
		MessageDigest md = MessageDigesters.prep(DEFAULT_KEY_ID_ALG);
		if (null == md)
			throw new WzdException("Hash algorithm SHA-256 failure.");

		// we start with the distinguished value
		_dataWriter.writeInt(stream, TAG_KEYS);

		// write the file keys
		if (null != keys && keys.length > 0) {
			// Build the RSA cipher that would subsequently used to encrypt a *symmetric* key object
			Cipher cipher = _cipherclerk.WRAPKEY(DEFAULT_WRAP_PKI_SPEC, null);

			// Public-key records, type 2, are always written before passphrase records, type 1. If
			// both arrays are null or empty, the list holds only the tag and the 0xff end marker.
			for (PublicKey key : keys) {
				// write key type flag
				_dataWriter.writeByte(stream, KEY_PUBLIC);

				// write the key field
				writeKey(stream, salt, key, md, cipher, payloadKey, macKey);
			}	// for
		}	// if
		
		if (null != passphraseKeys && passphraseKeys.length > 0) {
			// Build the AES cipher used to encrypt the wrapped key text. A 192-bit payload key is
			// 24 bytes, not a whole number of blocks, so that strength is wrapped with padding.
			Cipher cipher = _cipherclerk.WRAPSYM(24 == payloadKey.getEncoded().length ? "AES/ECB/PKCS5Padding" : "AES/ECB/NoPadding", null);

			for (SecretKey key : passphraseKeys) {
				// write key type flag
				_dataWriter.writeByte(stream, KEY_SYMMETRIC);

				// write the key field
				writeKey(stream, salt, key, md, cipher, payloadKey, macKey);
			}	// for
		}	// if

		// write the end of key data marker
		_dataWriter.writeByte(stream, KEY_END);
	}	// writeKeys

	// write the rest of the payload header; this is encrypted but not compressed
	private void writePayloadHeader(OutputStream stream, int compression) throws IOException {
		// write compression
		switch ((byte) compression) {
		case COMPRESS_NONE:
			break;
		case COMPRESS_LOW:
		case COMPRESS_MED:
		case COMPRESS_HIGH:
			writeByteProperty(stream, PAYLOAD_COMPRESS, (byte) compression);
			break;
			default:
			throw new WzdException("Invalid compression specified.");
		}

		// write end of list marker
		_dataWriter.writeByte(stream, PAYLOAD_END);	// (byte)0xff
	}	// writePayloadHeader

	private void ensureOpen() throws IOException {
		if (_closed)
			throw new IOException("Stream is closed");
	}

	public void newEntry(WzdEntry entry) throws WzdException {
		try {
			ensureOpen();
		}
		catch (IOException e) {
			throw wrapError(e, "Unable to write new entry to file; unexpected closed output stream.");
		}

		// The name is recorded before the previous entry is closed and before this header is
		// written, so a name stays taken even if one of those steps throws.
		if (_entries.contains(entry.name()))
			throw wrapError(null, "Unable to write new entry ('%s'); duplicate file entries are not allowed.", entry.name());
		_entries.add(entry.name());

		// The previous entry's trailer, its byte count and CRC, must reach the payload stream
		// before this entry's header.
		if (null != _currentEntry)
			closeEntry();	// close the current entry

		_currentEntry = entry;
		// The flag is cleared before the header is written so header bytes never go through a
		// previous entry's block stream.
		_blockMode = false;

		try {
			// write the entry length in bytes (this will be -1 if the entry is streamed in block mode)
			writeLongProperty(_payloadStream, FILE_SIZE, entry.length());
			LOG.trace("wrote file size: {}", Long.valueOf(entry.length()));

			// write the name of the file
			byte[] nameBuf = entry.name().getBytes("UTF-8");
			writeBufProperty(_payloadStream, FILE_NAME, nameBuf);
			LOG.trace("wrote file name: {}", entry.name());
			
			// write the file flags
			writeByteProperty(_payloadStream, FILE_FLAGS, entry.flags());
			LOG.trace("wrote file flags: {}", entry.flags());
	
			// write the last-access time
			long lastAccessTime = entry.lastAccessedMillis();
			// Times of zero or below are omitted from the header rather than written.
			if (lastAccessTime > 0) {
				writeLongProperty(_payloadStream, FILE_ACCESSED, lastAccessTime);
				LOG.trace("wrote file access time: {}", lastAccessTime);
			}
	
			// write the modification time
			long modTime = entry.lastModifiedMillis();
			if (modTime > 0) {
				writeLongProperty(_payloadStream, FILE_MODIFIED, modTime);
				LOG.trace("wrote file modification time: {}", modTime);
			}

			// write the posix permissions string
			{
				String posixPerms = entry.permissions();
				if (null != posixPerms) {
					byte[] strBuf = posixPerms.getBytes("UTF-8");
					writeBufProperty(_payloadStream, FILE_PERMS, strBuf);
					LOG.trace("wrote file POSIX permission string: {}", posixPerms);
				}
			}
	
			// write end of list marker
			_dataWriter.writeByte(_payloadStream, FILE_END);	// (byte)0xff
			LOG.trace("wrote payload file header end");
		}
		catch (IOException error) {
			throw wrapError(error, "Unable to write entry header to file.");
		}

		// if the file is meant to be streamed in "collate" mode use the byte
		// block streaming mechanism
		if (SIZE_UNKNOWN == entry.length()) {
			// In block mode the entry header was already written straight to _payloadStream; only
			// the entry data goes through the block framing. The non-closing wrapper lets
			// closeEntry close the block stream without closing the payload stream.
			LOG.debug("switching to block mode");
			_blockMode = true;
			NonClosingOutputStream nonCloser = new NonClosingOutputStream(_payloadStream);
			_blockStream = new BlockOutputStream(nonCloser, DEFAULT_FILE_BLOCK_SIZE, true);
		}	// if

		// reset the byte count and file checksum
		_bytesWritten = 0;
		_checksum.reset();
	}	// newEntry

	private void closeEntry() throws WzdException {
		if (null == _currentEntry)
			return;

		// in block mode, closing the block stream finishes the entry data;
		// otherwise the byte count must match the declared length
		if (_blockMode) {
			try {
				_blockStream.close();
			}
			catch (IOException e) {
				throw wrapError(e, "Unable to close entry in file; unable to close block stream.");
			}
		}	// if
		else if (_bytesWritten != _currentEntry.length())
			throw wrapError(null, "Invalid number of bytes in current entry; was %d, should have been %d.", _bytesWritten, _currentEntry.length());

		// output the entry byte count, then the entry checksum
		try {
			_dataWriter.writeLong(_payloadStream, _bytesWritten);
			LOG.trace("closed entry with {}", _bytesWritten);
		}
		catch (IOException e) {
			throw wrapError(e, "Unable to close entry in file; error in writing file size.");
		}
		long crcValue = _checksum.getValue();
		try {
			// CRC32 values fit in 32 bits, so the cast to int keeps every bit.
			_dataWriter.writeInt(_payloadStream, (int) crcValue);
			LOG.debug("wrote file checksum {}", _breaking_privacy ? Long.valueOf(crcValue) : "[suppressed]");
		}
		catch (IOException e) {
			throw wrapError(e, "Unable to close entry in file; error writing file checksum hash value.");
		}
	}	// closeEntry

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		ensureOpen();
		if (_blockMode)
			_blockStream.write(b, off, len);
		else
			_payloadStream.write(b, off, len);
		// The count and CRC cover the caller's uncompressed bytes, not the framed, compressed or
		// encrypted output.
		_checksum.update(b, off, len);
		_bytesWritten += len;
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(int b) throws IOException {
		ensureOpen();
		if (_blockMode)
			_blockStream.write(b);
		else
			_payloadStream.write(b);
		// CRC32.update(int) uses only the low 8 bits, matching the single byte written.
		_checksum.update(b);
		_bytesWritten++;
	}	// /write

	private byte[] prepareToClose() throws IOException, GeneralSecurityException {
		closeEntry();

		// write end of entry list
		_dataWriter.writeByte(_payloadStream, -1);	// (byte)0xff
		LOG.debug("wrote end-of-list");

		// close the payload stream so all data has passed through the MAC
		_payloadStream.close();
		LOG.debug("cipher stream closed");

		// write the MAC
		byte[] mac = _payloadStream.getMAC().doFinal();
		if (Constants.isDebug("io.hmac")) {
			byte[] mac2 = _payloadStream.getMAC2().doFinal();
			System.err.println("WOS.prepareToClose MAC length " + mac.length);
			System.err.println("WOS.prepareToClose MAC stats " + _payloadStream.getdebugstats());
			System.err.println("WOS.prepareToClose primary MAC string");
			System.err.println(StringUtils.toHexString(mac, Character.valueOf(':')));
			System.err.println("WOS.prepareToClose secondary MAC string");
			System.err.println(StringUtils.toHexString(mac2, Character.valueOf(':')));
		}
		// The MAC is written in the clear to _baseStream after the encrypted block stream: tag,
		// then a short length of 32 for HmacSHA256, then the bytes.
		_dataWriter.writeInt(_baseStream, TAG_MAC);
		_dataWriter.writeShort(_baseStream, mac.length);
		_dataWriter.writeBuf(_baseStream, mac);
		LOG.debug("wrote MAC");

		// The raw MAC is returned so signAndClose can sign it; the signature covers the MAC bytes,
		// not the file itself.
		return mac;
	}

	/**
	 * Closes this output stream and releases any system resources associated with
	 * the stream. Finishes writing the archive, including the MAC, and then
	 * closes the underlying stream.
	 * @throws IOException If an I/O error occurs.
	 */
	@Override
	public void close() throws IOException {
		LOG.debug("closing the stream");
		if (_closed)
			return;

		try {
			prepareToClose();
		}
		catch (GeneralSecurityException dang) {
			throw new WzdException("File error: " + dang.getMessage());
		}
		finally {
			this._baseStream.close(); // release system resources
			_closed = true;
			LOG.debug("stream is closed");
		}
	}	// close

	/**
	 * Closes the payload stream and the underlying stream without finishing
	 * the archive.
	 */
	public void abortAndClose() {
		LOG.debug("closing the stream early due to external halt");

		// exceptions are suppressed here
		try {
			// Closing the payload chain finishes it, but ncos keeps the base stream open, so that
			// stream is closed separately. No end markers or MAC are written, so the archive is
			// left incomplete.
			try {
				this._payloadStream.close();
			}
			finally {
				this._baseStream.close();
			}
		}
		catch (IOException e) {
			LOG.trace("output stream early close error; possibly spurious, not propogating:  ", e);
		}
		finally {
			_closed = true;
		}
	}	// abortAndClose

	/**
	 * Close and finalize the stream; the MAC is signed with the passed private
	 * key, the signature is appended, and the stream is closed. Note the stream
	 * may be finalized just once; if signAndClose is called after the stream is
	 * finalized, this call will do nothing.
	 * @param key The signing key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void signAndClose(PrivateKey key) throws IOException, GeneralSecurityException {
		LOG.debug("signing the stream and closing");
		if (_closed)
			return;

		try {
			// finish the payload and write the MAC
			byte[] mac = prepareToClose();

			// generate the signature
			Signature sig = Signature.getInstance(DEFAULT_SIGNATURE_ALG, CryptoUtils.PKCS11_provider);
			sig.initSign(key);
			sig.update(mac);
			byte[] signature = sig.sign();
			LOG.debug("generated signature");

			// write the signature
			_dataWriter.writeInt(_baseStream, TAG_SIGNATURE);
			_dataWriter.writeShort(_baseStream, signature.length);
			_dataWriter.writeBuf(_baseStream, signature);
			LOG.debug("wrote signature");
		}
		finally {
			// close things up, as close() does, even when a step above failed
			this._baseStream.close();
			_closed = true;
			LOG.debug("stream is closed");
		}
	}	// signAndClose
}
