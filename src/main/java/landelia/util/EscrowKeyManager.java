package landelia.util;

import landelia.BuildConfig;
import landelia.Log;
import landelia.wizard.EncryptionWizard;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;

/**
 * Gathers the enciphering public keys that should encrypt items in our
 * format as a matter of standard practice.
 * <p>
 * The escrow certificates are loaded from the "ESCROW/" entries of the
 * application jar when the singleton is constructed, and each is checked
 * against the expected size and SHA-512 hash from the build configuration.
 */
public class EscrowKeyManager {

	private static final Logger LOGGER = Log.getFor(EscrowKeyManager.class);
	
	/** Singleton management, so that only a single copy of the loaded
	    files is kept in memory. */
	private static EscrowKeyManager singleton = null;

	/** Retrieves our singleton manager. */
	public static EscrowKeyManager getManager() {
		if (null == singleton) {
			singleton = new EscrowKeyManager();
		}
		return singleton;
	}  // getManager()

	
	/** Status values for whether (and to what degree) the escrow responder
	    certificates were fully protected through hash attestation of the
	    certificates and/or their expected file names. */
	public enum Status {
		/** The pre-init state. */
		UNSET,
		/** No problems.  Keys are (all) absent (by configuration). */
		OKAY_NOKEYS,
		/** No problems.  Keys were loaded. */
		OKAY_KEYSLOADED,
		/** Something unusual was detected. */
		UNUSUAL,
		/** A recognizable error short-circuited the loading process. */
		ERROR
	}  // Status

	
	/** Holds onto the raw escrow keys associated with this build. */
	private PublicKey[] keys = new PublicKey[0];
	/** Holds onto a list of certificate fingerprints associated with any
	    keys we happen to load. */
	private String[] fingerprints = null;
	/** Holds onto a formatted small human-readable identification
	    strings associated with our loaded keys. */
	private String[] formattedIDs = null;
	
	
	/** The actual status after the loading process completes. */
	private final Status loadstatus;


	/** Loads the escrow keys described by the build configuration, if any.
	    The configuration holds a trailing element plus triples of file name,
	    file size and file hash.
	*/
	private EscrowKeyManager() {
		if (null == BuildConfig.escrowKeyInfo) {
			// This is okay.  Enclosing build doesn't use escrow.
			LOGGER.info("Escrow keys disabled for this build.");
			this.keys = new PublicKey[0];
			this.loadstatus = Status.OKAY_NOKEYS;
		} else {
			int z = BuildConfig.escrowKeyInfo.length;
			if (z < 4 || ((z-1) % 3 != 0)) {
				LOGGER.error("Escrow key configuration garbled!  "
					       + "Keys disabled.");
				this.keys = new PublicKey[0];
				this.loadstatus = Status.ERROR;
			}
			else {
				Status wenton = Status.UNSET;
				try {
					wenton = loadEscrowKeys(BuildConfig.escrowKeyInfo);
				} catch (CertificateException certEx) {
					String problemat = EncryptionWizard.dumpFailure(
						            "Escrow key manager fails to initialize",
						            certEx);
					LOGGER.error(problemat, certEx);
					wenton = Status.ERROR;
				} catch (NoSuchAlgorithmException noalg) {
					String problemat = EncryptionWizard.dumpFailure(
				            "Escrow key manager fails to initialize", noalg);
					LOGGER.error(problemat, noalg);
					wenton = Status.ERROR;
				} catch (IOException ioeX) {
					String problemat = EncryptionWizard.dumpFailure(
				            "Escrow key manager fails to initialize", ioeX);
					LOGGER.error(problemat, ioeX);
					wenton = Status.ERROR;
				}
				this.loadstatus = wenton;
			}
		}
	}  // EscrowKeyManager()


	public Status status() {
		return this.loadstatus;
	}


	/** Gets the stored key array, plus any others submitted, repackaged for
	    convenience (and to protect against clobbering loaded keys).  May
	    return an empty if no keys are loaded into this instance. */
	public PublicKey[] getPublicKeys(PublicKey... others) {
		if (null == others) {
			others = new PublicKey[0];
		}
		PublicKey[] fullest = others;
		if (null != this.keys && this.loadstatus != Status.ERROR) {
			// simple concatenate the key list, our keys first
			int len;
			fullest = Arrays.copyOf(this.keys, len=(others.length+this.keys.length));
			System.arraycopy(others, 0, fullest, this.keys.length, others.length);
			for (PublicKey k : fullest) {
				assert null != k : "gathered pubkey array contains null element";
			}
		}
		return fullest;
	} // getPublicKeys(PublicKey...)


	/** Provides array of short identity attributes to the keys that
	    follow the same order as {@code getPublicKeys()}.
	    @see getPublicKeys
    */
	public String[] getDisplayIdents() {
		String[] result;
		if (null == this.formattedIDs) {
			result = new String[0];
		} else {
			result = new String[this.formattedIDs.length];
			System.arraycopy(this.formattedIDs, 0, result,
				       0, this.formattedIDs.length);
		}
		return result;
	}


	public int size() {
		return this.keys.length;
	}


	public boolean containsKeys() {
		return this.size() > 0;
	}


	/** Gives a fingerprint string summary for string associations. */
	public String summaryIdent() {
		String summary;
		if (null == this.fingerprints || this.fingerprints.length == 0) {
			summary = "EMPTY";
		}
		else if (this.fingerprints.length == 1) {
			// to match cert report string, we shall obey also a truncation
			summary = this.fingerprints[0].substring(0, 8);
		}
		else {
			summary = "#" + this.fingerprints.length;
		}
		return summary;
	}


	private Status loadEscrowKeys(Object[] fusion) throws IOException,
	     CertificateException, NoSuchAlgorithmException {
		
		boolean warnedOfDupe = false;
		final JarFile ewjar = JarUtils.getEWJarFile();
		List<JarEntry> extranous = new LinkedList<JarEntry>();
		for (JarEntry jentry : JarUtils.getEntries(ewjar)) {
			String jfile = jentry.getName();
			boolean escrow = jfile.startsWith("ESCROW/");
			if (escrow && !jentry.isDirectory()) {
				extranous.add(jentry);
			}
		}

		// from here on in, updates simply clean up the list by extracting
		// matched entries

		final int topix;
		PublicKey[] alternate;
		final String contactNote = "This should probably be reported as a "
				+ "configuration error to " + BuildConfig.contact + " and "
				+ "outreach@mail.example";
		topix = (fusion.length-1) / 3;
		List<PublicKey> pubs = new ArrayList<PublicKey>(topix);
		Set<String> fprts = new HashSet<String>(topix);
		List<String> disids = new ArrayList<String>(topix);

		boolean[] suspic = new boolean[]{false};
		boolean[] misusc = new boolean[]{false};

		for(int i = 0; i < fusion.length-1; i+=3) {
			assert fusion[i+0] != null : "indexing succeeded but filename is null";
			assert fusion[i+1] != null : "indexing succeeded but filesize is null";
			assert fusion[i+2] != null : "indexing succeeded but file hash is null";
			
			final String filename = (String)fusion[i+0];
			final Integer filesize = (Integer)fusion[i+1];
			final String authored = (String)fusion[i+2];
			
			X509Certificate escrowBeneficiary = null;
			for (JarEntry jentry : extranous) {
				String jfile = jentry.getName();
				// compare only the file name, without the subdir
				int lastSlash = jfile.lastIndexOf('/');
				String lash = jfile.substring(lastSlash+1);
				if (lash.equals(filename)) {
					escrowBeneficiary = this.loadCert(ewjar,
						           jentry, filesize, authored);
					// cross it off the list!  (And in turn the authenticatables
					// become unnecessary and can be gc'd.)
					extranous.remove(jentry);
					fusion[i+2] = null;
					fusion[i+1] = null;
					fusion[i+0] = null;
					break;
				}
			}
			if (null == escrowBeneficiary) {
				LOGGER.error("Escrow certificate '{}' missing!", filename);
				return Status.ERROR;
			} else {
				pubs.add(escrowBeneficiary.getPublicKey());
				sundry_checks(escrowBeneficiary, filename, suspic, misusc);

				String fprint = CertUtils.createFingerprint(escrowBeneficiary);
				if (!fprts.add(fprint)) {
					String msg = "Escrow certificate '" + filename + "' loaded, "
					           + "but its fingerprint (" + fprint + ") was already "
					           + "seen by a previously-loaded escrow certificate.  "
					           + contactNote;
					LOGGER.info(msg);
					warnedOfDupe = true;
				}
				disids.add(StringUtils.wrapHTML(
					     CertUtils.extractIssuer(escrowBeneficiary)) + fprint);
			}
		}

		// for each leftover (un-attested) cert, we do warn with just a
		// slight difference in theme
		boolean sawSomethingStrange = false;
		for (JarEntry id : extranous) {
			String msg = "An unexpected file ('" + id.toString() + "') was "
			           + "found among the escrow keys.  If this was a "
			           + "certificate, it has NOT been loaded.  "
			           + contactNote;
			LOGGER.info(msg);
			sawSomethingStrange = true;
		}

		alternate = pubs.toArray(new PublicKey[0]);
		this.keys = alternate;
		this.fingerprints = fprts.toArray(new String[0]);
		this.formattedIDs = disids.toArray(new String[0]);
		return !warnedOfDupe && !sawSomethingStrange
			   && !suspic[0] ? Status.OKAY_KEYSLOADED : Status.UNUSUAL;
	} // loadEscrowKeys()


	/** Loading one detected certificate.  Does hash-attestation and size
	    matching against supplied inputs.  Pre-extracted from the control
	    loop.
	*/
	private X509Certificate loadCert(JarFile ewjar, JarEntry jentry,
			Integer filesize, String authored) throws CertificateException, IOException {

		if (filesize.longValue() != jentry.getSize()) {
			LOGGER.error("Size of certificate {} ({} bytes) does not match "
					+ "expected value!", jentry, filesize);
			return null;
		} else {
			try {
				LOGGER.debug("Loading certificate from {}", jentry);
				final MessageDigest md = MessageDigesters.prep(
						     MessageDigesters.Algorithm.SHA512);
				InputStream crtstream = new DigestInputStream(
					ewjar.getInputStream(jentry), md);
				// scans the entire file, and returns at EOF.
				X509Certificate indx =
						CertUtils.loadCertFrom(crtstream);
				crtstream.close();
				String ch = StringUtils.toHexString(md.digest()).toLowerCase();
				if (ch.equals(authored)) {
					return indx;
				} else {
					LOGGER.error("Certificate {} mismatched hashes!\n"
							+ "Expected:  {}\nActual:  {}",
							jentry, authored, ch);
				}
			} catch (NoSuchProviderException npe) {
				LOGGER.error("Loading certificate from safe provider "
						    + "failed!  {}", Log.d(npe));
			}
			return null;
		}
	}


	/** Called with each detected certificate.  Updates a set of warning
	    values and maybe provides some supplemental warning information
	    to the user via the logfile.
	 */
	private void sundry_checks(X509Certificate indx, String filename,
			                   boolean[] suspic, boolean[] misusc) {
		boolean sane = true;
		try {
			indx.checkValidity();
			sane = false;
		} catch (CertificateExpiredException certExpEx) {
			LOGGER.warn("Certificate '{}' has expired!", filename);
		} catch (CertificateNotYetValidException certNotValidEx) {
			LOGGER.warn("Certificate '{}' is not yet valid!", filename);
		}
		if (sane && !misusc[0]) {
			misusc[0] = true;
			LOGGER.warn("Keys outside their valid date ranges will "
					  + "still be used by Encryption Wizard, but you may "
					  + "experience difficulties using or managing such "
					  + "keys with other software.  For help, contact "
					  + BuildConfig.contact + " with a copy of this "
					  + "log.");
		}
		suspic[0] |= sane;
	}

} // EscrowKeyManager
