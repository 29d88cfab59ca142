package landelia.io;

/**
 * Constants used in WZD reading/writing.
 *
 * The MAGIC marks file data written in the WZD format.
 */
public interface WzdConstants {

   /** File format magic number, 'EWZD'. */
   public static final int MAGIC = 0x45575A44; // 'EWZD'

   /** Each section in the header/payload starts on a standard type ID,
   tagged as ASCII text.
   */

   public static final int TAG_HEADER = 0x48454452; // 'HEDR'

   public static final int TAG_KEYS = 0x4b455953; // 'KEYS'

   public static final int TAG_PAYLOAD = 0x50594C44; // 'PYLD'

   public static final int TAG_MAC = 0x484D4143; // 'HMAC'
   public static final int TAG_SIGNATURE = 0x5349474E; // 'SIGN'


   /** Header field IDs.  All values are single-byte.
    */
   public static final byte HDR_VERSION = (byte) 1;

   /**
    * Field IDs restart at 1 in each block: header, key, payload and file. The block being parsed
    * decides the meaning, so 1 is the version here and the file name in the file block.
    */
   public static final byte HDR_KEY_SIZE = (byte) (2);

   public static final byte HDR_SALT = (byte) (3);

   public static final byte HDR_ITER = (byte) (4);

   public static final byte HDR_PAYLOAD_ALG = (byte) (5);

   public static final byte PAYLOAD_ALG_AES = (byte) (1);

   /** CBC, CTR, etc. */
   public static final byte PAYLOAD_MODE_CBC = (byte) (1);
   public static final byte PAYLOAD_MODE_CTR = 2;

   public static final byte PAYLOAD_PAD_PKCS5 = (byte) (1);
   public static final byte PAYLOAD_PAD_NONE = (byte) 2;

   public static final byte HDR_META = (byte) (6);

   /** Version that encrypted the original data. */
   public static final byte HDR_ORIGIN = (byte) (7);

   /**
    * -1 (0xFF as a byte) ends a block. KEY_END, PAYLOAD_END and FILE_END use the same value.
    */
   public static final byte HDR_END = -1;


   /** Key block field IDs.
    */

   public static final byte KEY_SYMMETRIC = (byte) (1);

   public static final byte KEY_PUBLIC = (byte) (2);

   /** Just a duplicate tag. */
   public static final byte KEY_END = HDR_END;


   /**
    * Payload processing data block.
    */

   public static final byte PAYLOAD_CHECKSUM = (byte) (1);

   public static final byte CHECKSUM_CRC32 = (byte) (1);


   /** Compression setting of the payload. */
   public static final byte PAYLOAD_COMPRESS = (byte) (2);
   public static final byte COMPRESS_NONE = (byte) (0);
   public static final byte COMPRESS_LOW = (byte) (1);
   public static final byte COMPRESS_MED = 2;
   public static final byte COMPRESS_HIGH = 3;

   public static final byte PAYLOAD_END = -1;


   /** File data block.
    */

   public static final byte FILE_NAME = (byte) (1);

   public static final byte FILE_SIZE = (byte) (2);

   /** Return constant signalling that file size field is 'not available'. */
   public static final long SIZE_UNKNOWN = -1L;

   /** File attribute bitfield. */
   public static final byte FILE_FLAGS = (byte) (3);
   /** A value of zero means file not readonly. */
   public static final byte FILE_FLAG_READONLY = (byte) 1;
   /**
    * The bit stays defined although deprecated. WzdEntry keeps only READONLY and HIDDEN, so this
    * bit is dropped when read.
    */
   @Deprecated public static final byte FILE_FLAG_EXECUTABLE = (byte) 2;
   public static final byte FILE_FLAG_HIDDEN = (byte) 4;

   /** Millisecond date fields.
    */
   public static final byte FILE_MODIFIED = (byte) (4);
   public static final byte FILE_ACCESSED = 5;

   /** POSIX permissions string. */
   public static final byte FILE_PERMS = (byte) 6;

   public static final byte FILE_END = -1;


   public static final String DEFAULT_PAYLOAD_ALG = "AES";
   /**
    * Evaluates to "AES/CBC/PKCS5Padding".
    */
   public static final String DEFAULT_PAYLOAD_SPEC = (DEFAULT_PAYLOAD_ALG + "/CBC/PKCS5Padding");
   /**
    * The value is in bits: 128 bits = 16 bytes.
    */
   public static final int DEFAULT_PAYLOAD_ALG_BLOCK_SIZE = 128;

   /** Asymmetric key wrapping.
    */
   public static final String DEFAULT_WRAP_PKI_ALG = "RSA";
   /**
    * Evaluates to "RSA/ECB/PKCS1Padding".
    */
   public static final String DEFAULT_WRAP_PKI_SPEC = (DEFAULT_WRAP_PKI_ALG + "/ECB/PKCS1Padding");

   /** Symmetric key wrapping. */
   public static final String DEFAULT_WRAP_SYM_ALG = "AES";
   /** ECB without padding, used for wrapping a block of key material. */
   public static final String DEFAULT_WRAP_SYM_SPEC = (DEFAULT_WRAP_SYM_ALG + "/ECB/NoPadding");

   public static final String DEFAULT_KEY_ID_ALG = "SHA-256";
   /**
    * The value is in bits: a SHA-256 digest is 256 bits = 32 bytes.
    */
   public static final int DEFAULT_KEY_ID_SIZE = 256;

   public static final String DEFAULT_MAC_ALG = "HmacSHA256";
   /**
    * The value is in bits: 256 bits gives a 32-byte HMAC key.
    */
   public static final int DEFAULT_MAC_KEY_SIZE = 256;
   public static final String DEFAULT_SIGNATURE_ALG = "SHA256withRSA";

   /** The default number of iterations used in the key-stretching algorithm.
    * Not a key size!
    */
   public static final int DEFAULT_KEY_STRETCH_ITER = 256 << 3;

   /**
    * Digest used for key stretching. The iteration count above is 256 << 3 = 2048.
    */
   public static final String DEFAULT_KEY_STRETCH_ALG = "SHA-256";

   /** The size in bits of the random salt stored within the header, used
    * during key-stretching.
    */
   public static final int DEFAULT_SALT_SIZE = 256;

   /** Size in bytes of the CRC32 payload checksum. */
   public static final int DEFAULT_PAYLOAD_CHECKSUM_SIZE = 4;

   public static final int DEFAULT_PAYLOAD_BLOCK_SIZE = 1024;

   /**
    * 32 << 5 = 1024, the same value as DEFAULT_PAYLOAD_BLOCK_SIZE.
    */
   public static final int DEFAULT_FILE_BLOCK_SIZE = 32 << 5;

   /**
    * Provider names are matched as exact strings by the JCA lookup.
    */
   public static final String DEFAULT_JCA_PROVIDER = "SUN";
   public static final String DEFAULT_JCE_PROVIDER = "SunJCE";
   public static final String DEFAULT_PKCS11_PROVIDER = "SunPKCS11-ActivCard";


}
