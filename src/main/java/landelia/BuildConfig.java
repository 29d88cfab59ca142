package landelia;

/** @summary Details on this build of EW. */
public final class BuildConfig
{
	private BuildConfig() {}

	/** Source information in encoded, colon-separated form. */
	public static final String source = ">3.4:m15:=RELEASE-3.4.8:^1:@3a24ae83a718:0-0bb319dbceb4";

	/** This should be true in environments requiring FIPS certifications. */
	public static final boolean expectFIPS = false;

	/** Whether a failed FIPS check is strictly enforced. */
	public static final boolean enforceStrictFIPS = false;

	/** Whether key password ciphering is allowed at all. */
	public static final boolean keyPasswordsCiphering = true;
	/** If true, then key passwords are required in cases where they can be supported. */
	public static final boolean keyPasswordsEnforce = false;
	/** Whether deciphering detection applies to key passwords. */
	public static final boolean keyPasswordsDecipherDetect = false;
	/** If true, the minimum key password requirements in {@link Mins} are hard minimums. */
	public static final boolean keyPasswordsEnforceHardMinimums = false;

	/** Key source CAC is allowed. */
	public static final boolean keyCAC = true;
	/** Key source GDS is allowed. */
	public static final boolean keyGDS = false;
	/** Whether to allow key source from Cert Files as a possibility. */
	public static final boolean keyCertFiles = true;
	/** Whether to allow key source from Internal Keychain as a possibility. */
	public static final boolean keyKeychains = true;

	/** Show the 'Delete plaintext after encryption?' check box */
	public static final boolean showDeleteFiles = true;
	/** Show the 'Export Origination Information' check box and details section */
	public static final boolean showMetadata = true;

	/** Metadata contact; none for this build. */
	public static final String contact = null;

	/** Escrow key information; none for this build. */
	public static final Object[] escrowKeyInfo = null;

	/** Definition of minimum passphrase requirements. */
	public static final class Mins
	{
		/** Minimum total length */
		public static final int passLength = 12;
		/** Minimum number of capital letters */
		public static final int capLetters = 1;
		/** Minimum number of lower-case letters */
		public static final int lowerLetters = 1;
		/** Minimum number of special characters */
		public static final int specialChars = 1;
		/** Minimum number of numeric digits */
		public static final int numbers = 1;
	}
}
