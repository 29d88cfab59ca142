package landelia.util;

import landelia.wizard.EncryptionWizard;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Utility functions for locating and reading the EW jar file.  */
public class JarUtils {
    /** Lists all entries of the given jar file. */
    public static List<JarEntry> getEntries(JarFile jf) {
        // Entries are copied in the jar's enumeration order. The JarFile must still be open.
        Enumeration<JarEntry> entries = jf.entries();
        List<JarEntry> names = new LinkedList<JarEntry>();
        
        while (entries.hasMoreElements()) {
            names.add(entries.nextElement());
        }
        
        return names;
    }
    
    /** Returns the code source location of a class from the landelia code
        tree, or null if the class is null, outside that tree, or its
        location cannot be determined.
    */
    private static URL getSourceUrl(Class<?> clazz) {
        if (null == clazz) {
            System.err.println("JarU gSU null class token?");
            return null;
        }
        CodeSource cs;

        // Must be in an landelia tree.
        if (!clazz.getPackage().getName().split("\\.")[0].equals("landelia")) {
            System.err.println("JarU gSU not an class from EW tree?  " +
                               clazz.getPackage().getName());
            return null;
        }

        try {
            // Under a security manager this call may be denied. That case is logged and reported
            // as null.
            cs = clazz.getProtectionDomain().getCodeSource();
            if (null == cs) {
                System.err.println("JarU gSU gCS returned null, also returning null");
                return null;
            } else
                return cs.getLocation();
        } catch(SecurityException se) {
            System.err.println("JarU gSU sec " +
                                se.getClass().getName() + ": " + se.getMessage());
            return null;
        }
    } /* getSourceUrl() */
    
    /** Returns the code source location of a class as a jar: URL, or null if
        it cannot be determined or carries authority/user info data.  */
    private static URL getSourceUrlAsJar(Class<?> clazz) {
        final URL uriResults = getSourceUrl(clazz);
        if (null == uriResults)
            return null;
        
        final URI uri;
        try {
          uri = uriResults.toURI();
        } catch (URISyntaxException ue) {
            System.err.println("JarU gSUAJ syntax " +
                               ue.getClass().getName() + ": " + ue.getMessage());
            return null;
        }
        try {
            final String authority = uri.getAuthority();
            final String userInfo = uri.getUserInfo();
            // Locations carrying a host or user part are refused rather than turned into jar URLs.
            if ((null != authority)         || (null != userInfo) ) {
                System.err.format("JAR for class '%s' contains auth/userinfo data " +
                                  "(%s/%s).\n",
                                  clazz.getName(), authority, userInfo);
                return null;
            }
        } catch(Exception ne) {
            System.err.println("JarU gSUAJ authority failure " +
                    ne.getClass().getName() + ": " + ne.getMessage());
        }

        final String scheme = uri.getScheme();
        if (scheme == null) {
            System.err.println("JarU gSUAJ null scheme");
            return null;
        }
       
        if (!scheme.equals("jar")) {
            try {
                // A plain location such as file:/opt/ew.jar becomes jar:file:/opt/ew.jar!/, naming
                // the root of that jar.
                return new URL("jar:" + uriResults.toString() + "!/");
            } catch (MalformedURLException me) {
                System.err.println("JarU gSUAJ malformed URL " +
                    me.getClass().getName() + ": " + me.getMessage());
                return null;
            } /* in-line jar URLization */
          
        } else {
           return uriResults;
        } /* already a jar URL */
    } /* getSourceUrlAsJar() */
    
    /**
     * Returns the jar holding EncryptionWizard, or null when it cannot be located or opened. The
     * caller is responsible for closing it.
     */
    public static JarFile getEWJarFile() {
        final URL uriEW = getSourceUrlAsJar(EncryptionWizard.class);
        if (uriEW != null) {
          try {
             final JarURLConnection conn = (JarURLConnection) uriEW.openConnection();
             // With caching off, the JarFile is not shared through the URL connection cache, so
             // closing it does not affect other users.
             conn.setUseCaches(false);
             return conn.getJarFile();
          } catch(IOException ie) {
              final String query = uriEW.toString();
              System.err.println("JarU gEWJF had a starting point ('" + query + "') " +
                      "but I/O tripped when accessing: " +
                      ie.getClass().getName() + ": " + ie.getMessage());
              return null;
          } /* opening connection and returning a jar file, or maybe not */
        } /* proceeding up getting a jar file path, or not */
        else
          return null;
    } /* getEWJarFile() */
}
