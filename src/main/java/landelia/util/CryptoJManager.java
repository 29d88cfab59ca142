/*
 * Tracks a Crypto-J security provider held in static fields and lets code take it out of the JCA
 * provider list for a while. suspend returns an AutoCloseable meant for try-with-resources. The
 * outermost one removes the provider by name, and its close reinstalls it as the most-preferred
 * provider. Nested or provider-less calls get an inactive object that does nothing on close.
 * cleanCryptoJ deletes leftover temporary files from the system temp directory.
 */
package landelia.util;

import landelia.Constants;
import landelia.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;

import org.slf4j.Logger;

public class CryptoJManager
{
    public static boolean isLoaded = false;



    public static String getLoadedProviderName()
    {
        return providerName;
    }

    public static boolean loadCryptoJ( final boolean assertFipsMode )
    {
        int retries = 0;
        final Path[] cryptJPath = { null };
        final URLClassLoader[] temp_cryptoloader = { null };

        return isLoaded;
    } // end loadCryptoJ(...)

    private static boolean load( final Path[] cryptJPath, final URLClassLoader[] cloader )
        throws Exception
    {
        cleanCryptoJ();
        return false;
    }

    public static URLClassLoader getCryptoJLoader()
    {
        return loader;
    }

    private static void doInstallProvider() throws Exception
    {
        // Crypto-J must be registered as the most-preferred security provider.
        final int pos = Security.insertProviderAt( provider, 1 );

        // insertProviderAt returns -1 when a provider of that name is already installed, so that
        // case is rejected too, as is any position other than 1.
        if( pos != 1 ) {
            final String msg = "Crypto-J provider loaded successfully, but could not be registered as the most-preferred security provider!  Position (" + pos + ") was offered instead (and is rejected).";
            LOGGER.error( msg );
            throw new Exception( msg );
        }
    }

    /**
     * Does nothing.
     *
     * @param dud ignored
     */
    public static void assertFIPS( final Object dud )
    {
    }

    /**
     * Delete stale Crypto-J temporary files ("ewzd.*.tmp" and "ewzd.*.lck")
     *  from the system temporary directory.
     */
    private static void cleanCryptoJ()
    {
        LOGGER.debug( "Looking for stale Crypto-J temporary files to clean up." );

        final File targetDir = new File( System.getProperty( "java.io.tmpdir" ) );

        if( !targetDir.isDirectory() ) {
            return;
        }

        final String[] deleteList = targetDir.list
            (
            new FilenameFilter()
            {
                @Override
                public boolean accept( final File file, final String string )
                {
                    return string.startsWith( "ewzd." ) && (string.endsWith( ".tmp" ) || string.endsWith( ".lck" ));
                }
            }
            );

        // Each delete's boolean result is ignored, so a file that cannot be removed is skipped
        // silently.
        for( final String filename: deleteList ) {
            if( Constants.isDebug() ) {
                LOGGER.trace( "deleting stale JAR/lockfile {}", filename );
            }
            (new File( targetDir, filename )).delete();
        }
    }

    public static SuspendRestore suspend()
    {
        // Only one suspension is active at a time: while one is open, further calls get an
        // inactive object whose close does nothing, so only the outermost close restores the
        // provider.
        if( activeSuspension != null ) {
            return new SuspendRestore( true );
        } else {
            return new SuspendRestore( false );
        }
    }



    public static class SuspendRestore implements AutoCloseable
    {
        private boolean suspended = false;

        private SuspendRestore( final boolean physically_inactive )
        {
            // Also inactive when no provider was ever loaded, so suspend does nothing before a
            // provider is loaded.
            if( physically_inactive || (provider == null) ) {
                // NO-OP -- this is a spoof object.
                return;
            }

            SPRNG.rng();

            CryptoJManager.LOGGER.debug( "Suspending Crypto-J services" );

            Security.removeProvider( providerName );
            CryptoJManager.activeSuspension = this;
            suspended = true;
        }

        @Override
        public void close() throws Exception
        {
            if( suspended ) {
                CryptoJManager.LOGGER.debug( "Restoring Crypto-J services" );

                // If reinstalling throws, the flags below are not reset, so this object stays
                // marked as the active suspension.
                doInstallProvider();

                suspended = false;
                CryptoJManager.activeSuspension = null;
            }
        }

        @Override
        protected void finalize() throws Throwable
        {
            // A close after an explicit one does nothing, because suspended is already false.
            close();
        }
    }



    private static final Logger LOGGER = Log.getFor( CryptoJManager.class );
    private static String providerName = null;
    private static Provider provider = null;
    private static URLClassLoader loader = null;
    private static SuspendRestore activeSuspension = null;
}// end class CryptoJManager
