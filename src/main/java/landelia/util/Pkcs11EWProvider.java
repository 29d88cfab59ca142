package landelia.util;

import landelia.Log;

import java.io.IOException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;

/**
 * A PKCS#11 smart card library loaded through the JDK's SunPKCS11 provider, and the token (card)
 * behind it.
 */
public class Pkcs11EWProvider {

    private static final Logger LOGGER = Log.getFor(Pkcs11EWProvider.class);

    /** Given when the token refuses the PIN. */
    public static final String WRONG_PIN = "The PIN was not accepted by the smart card.";

    private final AuthProvider provider;
    private final String libraryPath;

    /**
     * Configures SunPKCS11 for the library and registers the result with {@link Security}, so
     * ciphers can be asked for by the provider's name.
     *
     * @param name library name; the provider is named "SunPKCS11-" plus its letters and digits
     * @param libraryPath path of the PKCS#11 library
     * @throws ProviderException if the library cannot be loaded
     */
    public Pkcs11EWProvider(final String name, final String libraryPath) {
        this.libraryPath = libraryPath;

        final Provider base = Security.getProvider("SunPKCS11");
        if (base == null) {
            throw new ProviderException("SunPKCS11 is not available");
        }

        // The configuration name takes no blanks; a second library of the same name gets a number.
        String pname = name.replaceAll("\\W", "");
        for (int i = 2; Security.getProvider("SunPKCS11-" + pname) != null; ++i) {
            pname = name.replaceAll("\\W", "") + i;
        }
        // Quoted, so blanks and backslashes in the path survive the configuration parser.
        final String conf = "--name=" + pname + "\nlibrary=\""
                + libraryPath.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n";
        provider = (AuthProvider) base.configure(conf);
        Security.addProvider(provider);
        LOGGER.info("Loaded smart card library {} as {}", libraryPath, provider.getName());
    }

    public Provider getProvider() {
        return provider;
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    /** @return true if a token (card) is present; SunPKCS11 offers its key store only then */
    public boolean hasToken() {
        return provider.getService("KeyStore", "PKCS11") != null;
    }

    /**
     * Opens the token's key store with the PIN.
     *
     * @param pin the card's PIN
     * @return the loaded key store; the token stays logged in, so its private keys can be used
     * @throws UnrecoverableKeyException with {@link #WRONG_PIN} if the token refuses the PIN
     * @throws GeneralSecurityException if the token cannot be read
     */
    public KeyStore login(final char[] pin) throws GeneralSecurityException {
        try {
            // A token stays logged in once a PIN passed; logging out first makes every PIN count.
            provider.logout();
        } catch (final LoginException e) {
            LOGGER.debug("Logout before login failed", e);
        }

        final KeyStore ks = KeyStore.getInstance("PKCS11", provider);
        try {
            ks.load(null, pin);
        } catch (final IOException e) {
            // SunPKCS11 reports a wrong PIN as an IOException caused by UnrecoverableKeyException.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new UnrecoverableKeyException(WRONG_PIN);
            }
            throw new KeyStoreException("The smart card could not be read: " + e.getMessage(), e);
        }
        return ks;
    }

    /**
     * Pairs the certificate's public key with the card's private key for an alias.
     *
     * @param ks key store from {@link #login(char[])}
     * @param alias the certificate's alias
     * @return the key pair; the private key stays on the card
     * @throws GeneralSecurityException if the alias has no certificate or no private key
     */
    public KeyPair getKeyPair(final KeyStore ks, final String alias) throws GeneralSecurityException {
        final Certificate cert = ks.getCertificate(alias);
        final Key key = ks.getKey(alias, null);
        if (cert == null || !(key instanceof PrivateKey)) {
            throw new KeyStoreException("The smart card holds no private key for " + alias);
        }
        return new KeyPair(cert.getPublicKey(), (PrivateKey) key);
    }
}
