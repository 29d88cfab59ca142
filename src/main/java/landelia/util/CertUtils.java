package landelia.util;

import landelia.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;

/**
 * Helpers for loading and inspecting X.509 certificates.
 */
public final class CertUtils
{
    private static final Logger LOGGER = Log.getFor( CertUtils.class );



    /**
     * Given some form of certificate data, construct an X.509-styled
     *  certificate object representing the contents of that certificate.
     * @param certSource The object holding the X.509 certificate to be loaded:
     *                   a java.nio.file.Path, a java.io.File or a java.io.InputStream.
     *                   Files opened here are closed after a successful load;
     *                   a given InputStream is left open.
     * @return
     *  X.509-style certificate for manipulation in other contexts.
     *  Throws an exception in case loading is impossible.
     * @throws java.security.cert.CertificateException If the given data is not in a form
     *                                                  recognized as containing an X.509 certificate.
     */
    public static final X509Certificate loadCertFrom( final Object certSource )
        throws CertificateException, NoSuchProviderException, IOException
    {
        return CertUtils.loadCertFrom( certSource, false );
    }

    /**
     * With wantSun set, the SUN provider is asked for by name. This raises NoSuchProviderException
     * if it is not installed.
     */
    public static final X509Certificate loadCertFrom
        (
        final Object certSource, final boolean wantSun
        )
        throws CertificateException, NoSuchProviderException, IOException
    {
        try
        {
            InputStream stream = null;
            boolean close_me = true;

            // Any other argument type leaves the stream null, and the factory is then handed null.
            if( certSource instanceof Path ) {
                stream = Files.newInputStream( (Path)certSource );
            } else if( certSource instanceof File ) {
                stream = new FileInputStream( (File)certSource );
            } else if( certSource instanceof InputStream ) {
                stream = (InputStream)certSource;
                close_me = false;
            }

            final CertificateFactory cff;

            if( wantSun ) {
                cff = CertificateFactory.getInstance( "X.509", "SUN" );
                try {
                    cff.generateCertificate( null );
                } catch( final CertificateException ignored ) {
                    //  We don't have a certificate to parse here, so this
                    //   attempt will always encounter an error of some
                    //   sort regardless of the security provider in use.
                    //  Swallow the exception and proceed with the
                    //   decoding instead.
                } catch( final Throwable ignored ) {
                    // Any other failure of this attempt is ignored as well.
                }
            } else {
                cff = CertificateFactory.getInstance( "X.509" );
            }
            final X509Certificate cert = (X509Certificate)cff.generateCertificate( stream );

            // A stream given by the caller stays open; only streams opened here are closed. A
            // failed parse does not reach this close.
            if( close_me ) {
                stream.close();
            }

            return cert;
        } catch( final CertificateException | NoSuchProviderException | IOException barf )
        {
            LOGGER.warn( "Failure getting an X.509 certificate from {}; error was {}", certSource, Log.d( barf ) );
            // Logs the failure, then rethrows it, so callers still have to handle the error.
            throw barf;
        }
    }

    /**
     * Certificates whose certificate and key classes are both outside the platform packages are
     * re-parsed through the SUN provider. was_converted[0] reports which path was taken; the array
     * must have at least one slot. A failed conversion returns null.
     */
    public static final Certificate forceSunOnly
        (
        final Certificate cert, final Boolean[] was_converted
        )
    {
        final String cert_class_name = cert.getClass().getName();
        final String key_class_name = cert.getPublicKey().getClass().getName();

        if( 
            (cert_class_name.startsWith( "java." ) || cert_class_name.startsWith( "javax." ) || cert_class_name.startsWith( "sun." ))
            &&
            (key_class_name.startsWith( "java." ) || key_class_name.startsWith("javax.") || key_class_name.startsWith("sun.")) )
        {
            LOGGER.debug( "Certificate already JCA-sane; cert is {} and public key is {}", cert_class_name, key_class_name );
            was_converted[ 0 ] = false;
            return cert;
        } else
        {
            was_converted[ 0 ] = true;
            // The managed provider is removed for the duration of the re-parse and reinstalled
            // when the block exits.
            try( final CryptoJManager.SuspendRestore spr = CryptoJManager.suspend() )
            {
                LOGGER.debug( "Converting certificate from type {}/{}", cert_class_name, key_class_name );

                // Extract the certificate's basic ASN.1 data,
                //  encode it to base64, pretend it is in PEM
                //  format, and parse it via CertF.
                final byte[] b64Der = StringUtils.toBase64( cert.getEncoded() );
                // The PEM text is the DER bytes in base64 between BEGIN and END marker lines, each
                // followed by a newline.
                final ByteArrayOutputStream pemBytes = new ByteArrayOutputStream( 8192 );
                pemBytes.write( BEGIN_CERT_BYTES );
                pemBytes.write( '\n' );
                pemBytes.write( b64Der );
                pemBytes.write( '\n' );
                pemBytes.write( END_CERT_BYTES );
                pemBytes.write( '\n' );

                return CertUtils.loadCertFrom( new ByteArrayInputStream(pemBytes.toByteArray()), true );
            } catch( final CertificateException | IOException | NoSuchProviderException barf )
            {
                return null;
            }
            catch( final Exception unknown )
            {
                return null;
            }
        }
    }

    public static final Certificate forceSunOnly( final Certificate cert )
    {
        return CertUtils.forceSunOnly( cert, new Boolean[ 1 ] );
    }

    /**
     * Standard SHA-1 digest-based fingerprint creation.
     * @param cert
     *          Which certificate's fingerprint do you desire?
     * @param opt_sep
     *          Character to use as a separator between bytes.
     * @return
     *          Certificate fingerprint in common hexadecimal presentation,
     *          or an empty string if it cannot be created.
     */
    public static final String createFingerprint( final X509Certificate cert, final Character... opt_sep )
    {
        try
        {
            // With no separator given, bytes are separated by a space.
            return StringUtils.toHexString
                (
                CertUtils.createFingerprintBytes( cert ),
                (( opt_sep != null && opt_sep.length > 0 ) ? opt_sep[ 0 ] : ' ')
                );
        } catch( final CertificateEncodingException | NoSuchAlgorithmException barf )
        {
            LOGGER.warn( "Cannot create SHA-1 fingerprint for certificate:  {}", Log.d( barf ) );
            return "";
        }
    }

    /**
     * Hashes the DER encoding, so two certificates with the same encoding always share a
     * fingerprint.
     */
    public static final byte[] createFingerprintBytes( final X509Certificate cert )
        throws CertificateEncodingException, NoSuchAlgorithmException
    {
        return MessageDigesters.hash
            (
            MessageDigesters.Algorithm.SHA1,
            cert.getEncoded()
            );
    }

    public static final String extractSubjectCommonName( final X509Certificate cert )
    {
        // Stays empty when the subject has no CN or cannot be parsed. Only the first CN found is
        // returned.
        String cn = "";

        try
        {
            final LdapName subjectLdapName = new LdapName
                (
                cert.getSubjectX500Principal().getName( X500Principal.RFC2253 )
                );

            for( final Rdn rdn: subjectLdapName.getRdns() )
            {
                // Looking for the cn
                if( rdn.getType().equals( "CN" ) )
                {
                    cn = (String)rdn.getValue();
                    break;
                }
            }
        }
        catch( final InvalidNameException barf )
        {
            LOGGER.warn( "Cannot contruct an LDAP name from this certificate!  {}", Log.d(barf) );
        }

        return cn;
    }

    public static final String extractIssuer( final X509Certificate cert )
    {
        return cert.getIssuerDN().getName();
    }

    public static final byte[] BEGIN_CERT_BYTES;
    public static final byte[] END_CERT_BYTES;

    static
    {
        byte[] temp1 = null, temp2 = null;

        try
        {
            // Every Java platform supports UTF-8, so the markers are in practice never null.
            temp1 = "-----BEGIN CERTIFICATE-----".getBytes("UTF-8");
            temp2 = "-----END CERTIFICATE-----".getBytes("UTF-8");
        } catch( final UnsupportedEncodingException barf )
        {
            // Both markers stay null.
        } finally
        {
            BEGIN_CERT_BYTES = temp1;
            END_CERT_BYTES = temp2;
        }
    }
}// end class CertUtils
