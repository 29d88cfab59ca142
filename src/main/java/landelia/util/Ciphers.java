/*
 * Creates and caches javax.crypto Cipher objects for encryption, decryption and key wrapping, and
 * reports failures as the caller-chosen exception type. Each public method passes a mode, a label
 * for messages and a provider to get_and_init. get_and_init reuses one Cipher per mode,
 * transformation and provider, creating it on first use, and initializes it whenever a key is
 * supplied. All use CryptoUtils.Crypto_provider except UNWRAPKEY, which uses the provider given to
 * the constructor.
 */
package landelia.util;

import landelia.Log;

import java.lang.reflect.Constructor;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;

public class Ciphers<ErrorType extends Exception>
{
    public Ciphers( final Class<ErrorType> errorToken, final String pkiUnwrapProvider )
    {
        _errorToken = errorToken;
        _pkiUnwrapProvider = pkiUnwrapProvider;
    }



    /**
     * Builds an ErrorType through its public (String, Throwable) constructor, appending the
     * cause's message to the text; a type without that constructor turns every failure into a
     * RuntimeException.
     */
    private ErrorType error( final String message, final Throwable cause )
    {
        try
        {
            final Constructor cons = _errorToken.getConstructor( new Class[]{ String.class, Throwable.class } );

            return (ErrorType)cons.newInstance
                (
                ( message + "  " + cause.getMessage() ),
                cause
                );
        } catch( final Exception leak )
        {
            throw new RuntimeException( "Ciphers#error generation", leak );
        }
    }

    private Cipher get_and_init
        (
        final int op, final String what, final String type,
        final Key key,
        final String provider,
        final AlgorithmParameterSpec aspec
        )
        throws ErrorType
    {
        // The cache key is mode, type and provider joined with no separator, and one instance is
        // kept per key. A later call for the same mode re-initializes that same shared Cipher
        // whenever a key is given.
        Cipher c = _bySpecProv.get( (op + type + provider) );

        if( c == null )
        {
            try
            {
                c = Cipher.getInstance( type, provider );
                LOGGER.debug( "Created {} using provider {}, spec is {}", what, provider, type );
            } catch( final NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException barf )
            {
                final String errmsg = "Failed to create " + what + " for " + type + ";  " + barf.getClass().getName();
                LOGGER.error( errmsg );
                throw error( errmsg, barf );
            }
            // Cache key example: ENCRYPT_MODE (1), type "AES" and provider name "P" give "1AESP".
            // WRAPSYM and WRAPKEY share mode 3 and provider, so for the same type they return the
            // same Cipher.
            _bySpecProv.put( (op + type + provider), c );
        }
        // With a null key, the cached Cipher is returned as it is: still holding the key it was
        // last initialized with, or uninitialized if just created.
        if( key != null )
        {
            try
            {
                switch( op )
                {
                    // With a null aspec, an encryption init may generate its own parameters, while
                    // a decryption init that needs them throws InvalidAlgorithmParameterException,
                    // which is reported through error.
                    case Cipher.ENCRYPT_MODE:
                    case Cipher.DECRYPT_MODE:
                        // Encryption or decryption, with algorithm parameters:
                        c.init( op, key, aspec );
                        break;
                    case Cipher.WRAP_MODE:
                    case Cipher.UNWRAP_MODE:
                        // Usually a key/key wrap or unwrap:
                        c.init( op, key );
                        break;
                    default:
                        // Reached only for a mode other than the four used by the public methods;
                        // this exception is not converted to ErrorType.
                        throw new RuntimeException( "Request for an unknown cipher mode:  " + op );
                }
            } catch( final InvalidKeyException | InvalidAlgorithmParameterException barf )
            {
                final String errmsg = "Failed to initialize " + what + ";  " + barf.getClass().getName();
                LOGGER.error( errmsg );
                throw error( errmsg, barf );
            }
        }

        return c;
    }

    /**
     * Throws ErrorType if the Cipher cannot be created or initialized.
     */
    public Cipher ENCRYPT
        (
        final String type, final Key key, final AlgorithmParameterSpec aspec
        )
        throws ErrorType
    {
        return get_and_init
            (
            Cipher.ENCRYPT_MODE, "an encryption cipher", type, key,
            CryptoUtils.Crypto_provider,
            aspec
            );
    }

    public Cipher DECRYPT
        (
        final String type, final Key key, final AlgorithmParameterSpec aspec
        )
        throws ErrorType
    {
        return get_and_init
            (
            Cipher.DECRYPT_MODE, "a decryption cipher", type, key,
            CryptoUtils.Crypto_provider,
            aspec
            );
    }

    public Cipher WRAPSYM( final String type, final Key key ) throws ErrorType
    {
        return get_and_init
            (
            Cipher.WRAP_MODE, "a symmetric key wrapping cipher", type, key,
            CryptoUtils.Crypto_provider,
            null
            );
    }

    public Cipher UNWRAPSYM( final String type, final Key key ) throws ErrorType
    {
        return get_and_init
            (
            Cipher.UNWRAP_MODE, "a symmetric key unwrapping cipher", type, key,
            CryptoUtils.Crypto_provider,
            null
            );
    }

    public Cipher WRAPKEY( final String type, final Key key ) throws ErrorType
    {
        return get_and_init
            (
            Cipher.WRAP_MODE, "a public key wrapping cipher", type, key,
            CryptoUtils.Crypto_provider,
            null
            );
    }

    /**
     * Uses the constructor's unwrap provider, so its cache entry differs from UNWRAPSYM's for the
     * same type unless the two provider names are equal.
     */
    public Cipher UNWRAPKEY( final String type, final Key key ) throws ErrorType
    {
        return get_and_init
            (
            Cipher.UNWRAP_MODE, "a public key unwrapping cipher", type, key,
            _pkiUnwrapProvider,
            null
            );
    }



    private static final Logger LOGGER = Log.getFor( Ciphers.class );

    private final Map<String, Cipher> _bySpecProv = new HashMap<>(3);
    private final Class<ErrorType> _errorToken;
    private final String _pkiUnwrapProvider;
}// end class Ciphers
