/*
 * Reads PKCS 12 key stores from disk and lists their aliases; the File overload converts to a Path
 * and delegates, so both share one loading path.
 */
package landelia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/** PKCS 12 key store helpers.  */
public class KeyStoreUtils {
	public static KeyStore openKeyStore(Path file, char[] password)
			throws IOException, GeneralSecurityException {
		// Try-with-resources closes the stream whether loading returns or throws.
		try (InputStream in = Files.newInputStream(file)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password);
			return ks;
		}
	}

	public static KeyStore openKeyStore(File f, char[] password)
			throws IOException, GeneralSecurityException {
		return openKeyStore(f.toPath(), password);
	}

	/** Return a list of all aliases from the given keystore. */
	public static List<String> getAliases(KeyStore ks)
			throws GeneralSecurityException {
		List<String> aliases = new ArrayList<>();

		Enumeration<String> e = ks.aliases();
		// Aliases keep the key store's enumeration order; an empty store yields an empty list.
		while (e.hasMoreElements()) {
			aliases.add(e.nextElement());
		}

		return aliases;
	}
}
