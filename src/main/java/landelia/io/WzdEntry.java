package landelia.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Representation of an entry (file, etc.) within a WZD file,
 * as presented by WZD streams.  The "original" pathname is
 * always supplied, the rest is populated depending on content metadata
 * (if available).
 *
 * *PORTABILITY INFO:  Names are stored with UNIX-style forward slashes.
 * The platform-specific separator character is used for local names.
 */
public class WzdEntry implements WzdConstants {

   /** Entry name, with forward slashes as separators.
    */
   private final String _name;
   /**
    * POSIX permissions string, or null if not available.
    */
   private final String _perms;
   private final long _length; // -1 means unknown
   private final long _lastMod, _lastAccess; // Unix-era millis
   private final byte _flags;

   /**
    * New path-based WZD entry.  Size, timestamps, READONLY and HIDDEN flags
    * and (where supported) POSIX permissions are read from the file.
    *
    * If 'name' contains any platform appropriate file separators, they are replaced
    * with forward slashes in _name for consistency (on _all_ platforms).
    */
   public static WzdEntry newWritingEntry (Path path, String name) throws WzdException {
      // Null or empty names are rejected before any file access.
      if (null == name || 0 == name.length ()) {
         throw new WzdException ("WZD entry cannot be created with an empty name.");
      }

      try {
         File fp = path.toFile ();
         long fl = -1;
         long lam = 0, laa = 0;
         BasicFileAttributes att;
         boolean posix = false;
         String perms = null;

         try {
            // POSIX attributes are tried first so that permissions can be recorded. File systems
            // without them throw UnsupportedOperationException and fall back to basic attributes.
            att = Files.readAttributes (path, PosixFileAttributes.class);
            posix = true;
         } catch (SecurityException ex) {
            // SecurityException is unchecked; wrapping it gives callers a single checked type.
            throw new WzdException ("Security exception when attempting to read file attributes: " + ex.getMessage (), ex);
         } catch (UnsupportedOperationException ex) {
            att = Files.readAttributes (path, BasicFileAttributes.class); // For Windows
         }

         fl = att.size ();
         lam = att.lastModifiedTime ().toMillis ();
         laa = att.lastAccessTime ().toMillis ();

         if (posix)
            perms = PosixFilePermissions.toString (((PosixFileAttributes) att).permissions ());

         // Read-only here means this process can't write the file, as reported by File.canWrite.
         boolean ronly = !fp.canWrite ();
         return new WzdEntry (name, fl, lam, laa, ronly, fp.isHidden (), perms);

      } catch (IOException ex) {
         throw new WzdException ("I/O error when attempting to read file attributes: " + ex.getMessage (), ex);
      }
   }

   public static WzdEntry newReadingEntry (String name, long length, long lastmod, long lastacc, byte flags, String perm) throws WzdException {
      if (null == name || 0 == name.length ()) {
         throw new WzdException ("WZD entry cannot be created with an empty name.");
      }

      // Only the READONLY and HIDDEN bits survive; other bits are dropped. For example, flags 0x07
      // are stored as 0x05.
      return new WzdEntry (name, length, lastmod, lastacc, (flags & FILE_FLAG_READONLY) == FILE_FLAG_READONLY,
                   (flags & FILE_FLAG_HIDDEN) == FILE_FLAG_HIDDEN, perm);
   }

   private WzdEntry (String name, long length, long lastMod, long lastAccess, boolean ro, boolean hid, String perms) {
      String localname = name;
      // Where the separator isn't '/', as on Windows, "a\b.txt" is stored as "a/b.txt". On Unix a
      // backslash stays part of the name.
      if (File.separatorChar != '/')
         localname = localname.replace (File.separatorChar, '/');

      _name = localname;
      _perms = perms;
      _length = length;
      _lastMod = lastMod;
      _lastAccess = lastAccess;
      byte fx = 0;
      if (hid)
         fx |= FILE_FLAG_HIDDEN;
      if (ro)
         fx |= FILE_FLAG_READONLY;
      _flags = fx;
   }

   /**
    * Stripped image of an entry from _name and _length alone.
    */
   public WzdEntry (String name, long length) {
      // Timestamps are 0, flags are empty and permissions are null. The name is not checked for
      // emptiness here.
      this (name, length, 0, 0, false, false, null);
   }

   public String name () {
      return _name;
   }

   public String localName () {
      String nam = _name;
      if (File.separatorChar != '/') {
         nam = nam.replace ('/', File.separatorChar);
      }
      return nam;
   }

   public long length () {
      return _length;
   }

   public byte flags () {
      return this._flags;
   }

   public long lastModifiedMillis () {
      return _lastMod;
   }

   public long lastAccessedMillis () {
      return _lastAccess;
   }

   public String permissions () {
      return _perms;
   }

   @Override public String toString () {
      return String.format ("WzdEntry[name=\"%s\", size=%d, flags=0x%02x]", _name, _length, _flags);
   }

   /**
    * This overloads rather than overrides equals(Object), so collections still use identity.
    * Timestamps and permissions are ignored.
    */
   public boolean equals (WzdEntry z) {
      return z._name.equals (this._name) && z._flags == this._flags && z._length == this._length;
   }

}
