/*
 * Holds a file type's extension, MIME type, description and creator, with three shared constants
 * gathered in ALL. The constructor rejects null arguments and normalizes the extension by trimming
 * it and removing one leading dot, so every instance reports its extension without the dot. The
 * getters only read these fields, and toString prints all four for logging.
 */
package landelia.util.desktop;

/**
 * Represents file types handled by EW.
 */
public class FileType {
   public static final FileType SINGLE = new FileType(".wzd", "application/wizard.wzd", "AFRL Encryption Wizard File", "EncryptionWizard");
   public static final FileType ARCHIVE = new FileType(".wza", "application/wizard.wza", "AFRL Encryption Wizard Archive", "EncryptionWizard");
   public static final FileType KEYCHAIN = new FileType(".wzk", "application/wizard.wzk", "AFRL Encryption Wizard Keychain", "EncryptionWizard");

   /**
    * Lists the three constants in the order SINGLE, ARCHIVE, KEYCHAIN.
    */
   public static final FileType[] ALL = {
      SINGLE,
      ARCHIVE,
      KEYCHAIN,
   };

   private String _extension;
   private String _mimeType;
   private String _description;
   private String _creator;

   //  prepares the file type info
   public FileType(String ext, String mime, String desc, String creator) {
      // Any null argument throws NullPointerException before any field is assigned.
      if(null == ext || null == mime || null == desc || null == creator)
         throw new NullPointerException();
      _mimeType = mime;
      _description = desc;
      _creator = creator;
      // Only one leading dot is removed, after trimming: " .wzd " becomes "wzd" and "..wzd"
      // becomes ".wzd". A lone "." is rejected as invalid, and an empty or blank string is
      // rejected as empty.
      String txext = ext.trim();
      if(txext.startsWith(".")) {
         //  ".wzd"
         if(1 == txext.length())
            throw new IllegalArgumentException("Invalid extension");
         _extension = txext.substring(1);
      } else {
         //  "wzd"
         if(0 == txext.length())
            throw new IllegalArgumentException("Empty extension");
         _extension = txext;
      }
   }

   //  extension withOUT the leading dot!
   public String getExtension() {
      return _extension;
   }

   public String getMimeType() {
      return _mimeType;
   }

   public String getDescription() {
      return _description;
   }

   public String getCreator() {
      return _creator;
   }

	@Override
   public String toString() {
      return new StringBuilder()
         .append("FileType[ext=").append(_extension).append(", ")
         .append("mime=").append(_mimeType).append(", ")
         .append("desc=\"").append(_description).append("\", ")
         .append("creator=\"").append(_creator).append("\"]")
      .toString();
   }
}
