package landelia.util;

import landelia.Log;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import org.slf4j.Logger;

/**
 * The program's one secure pseudorandom number generator, made on first use from the algorithm
 * and provider named in {@link CryptoUtils} (so a provider that is only present for a while, as
 * under {@link CryptoJManager}, must be present at that first call).
 */
public final class SPRNG {
    private static final Logger LOGGER = Log.getFor(SPRNG.class);

    private static SecureRandom RNG = null;

    private SPRNG() {}

    /**
     * The shared generator, or null if it cannot be made; the failure is logged, and the next
     * call tries again.
     */
    public static synchronized SecureRandom rng() {
        if (RNG == null) {
            try {
                RNG = SecureRandom.getInstance(CryptoUtils.SecureRandom_algorithm, CryptoUtils.SecureRandom_provider);
                LOGGER.debug("Secure PRNG {} from {}", RNG.getAlgorithm(), RNG.getProvider().getName());
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                LOGGER.error("Failed to create secure PRNG {}/{}:  {}", CryptoUtils.SecureRandom_algorithm, CryptoUtils.SecureRandom_provider, Log.d(e));
            }
        }
        return RNG;
    }

    /**
     * As {@link #rng()}, but where that gives null, throws an exception of class {@code excls}
     * (which needs a public constructor taking one String) carrying {@code message}.
     */
    public static <E extends Exception> SecureRandom rng(final Class<E> excls, final String message) throws E {
        final SecureRandom r = rng();
        if (r != null) return r;
        final E ex;
        try {
            ex = excls.getConstructor(String.class).newInstance(message);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(message, e);
        }
        throw ex;
    }
}
