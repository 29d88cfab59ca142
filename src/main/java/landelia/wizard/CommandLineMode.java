package landelia.wizard;

import landelia.Constants;
import landelia.Log;
import landelia.io.EWFile;
import landelia.io.SecureEraser;
import landelia.io.WzdCallbackHandler;
import landelia.io.WzdException;
import landelia.io.WzdMeta;
import landelia.io.WzdTransformer;
import landelia.io.console.ConsoleException;
import landelia.io.console.TextDevice;
import landelia.io.console.TextDevices;
import landelia.util.CryptoUtils;
import landelia.util.EscrowKeyManager;
import landelia.util.FileUtils;
import landelia.util.KeyStoreUtils;
import landelia.util.MessageDigesters;
import landelia.util.PassGenSettings;
import landelia.util.PasswordGenerator;
import landelia.util.PreferenceManager;
import landelia.util.SPRNG;
import landelia.util.StringUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class CommandLineMode {
  private static CommandLine.Results cliFlags = null;

  /**
   * Whether the CLI prints output (false with --quiet).
   */
  private static boolean talking_p = true;

  /**
   * The device that the CLI will perform IO with.
   */
  private static TextDevice io;

  /**
   * Passphrases given for the transforms.
   */
  static private List<char[]> g_passphrases = null;

  /**
   * Public keys to encrypt files with.
   */
  static private PublicKey[] g_publickeys = null;

  /**
   * Private key to decrypt files with.
   */
  static private KeyPair g_privatekey = null;

  /**
   * Key length to generate new keys with.  Uses
   * {@link PreferenceManager#getPreferences()} for the default in case the user
   * didn't specify a value.
   */
  static private int g_keylength = 0;

  /**
   * Metadata to read in from other files.
   */
  static private WzdMeta g_metadata_in = null;

  /**
   * Metadata to dump to file.
   */
  static private Path g_metadata_out = null;

  /**
   * The overwrite setting.
   */
  static private Constants.UserChoice g_overwrite = null;

  /**
   * The delete input setting.
   */
  static private WzdTransformer.DeleteInputOption g_deleteinput = null;

  /**
   * The target destination (see {@link WzdTransformer#prepareDestinations}).
   */
  static private String g_destination = null;

  /**
   * Settings for generating new, random passwords.
   */
  static private PassGenSettings g_passgen_set = null;

  /**
   * Password generator to create new, random passwords to encrypt with.
   */
  static private PasswordGenerator g_randper_passgen = null;

  /**
   * The file output for use with {@link #g_randper_passgen}.
   */
  static private File g_randper_output = null;


  static private int g_lastPercentPrinted = 0;
  /**
   * These counters are incremented by the file_failed and file_skipped listeners and reset for
   * each transformer, so with --randper, where each file gets its own transformer, each
   * postmortem counts only its own file.
   */
  static private int g_skippedCount, g_failedCount = 0;


  /**
   * Runs {@link #doStart} and turns its failures and exceptions into an exit.
   */
  public static void startCLI (final CommandLine.Results iargs,
                               final Collection<EWFile> iinputs) {
    try {
      if (!doStart (iargs, iinputs)) {
        EncryptionWizard.ewexit (EncryptionWizard.EXIT.HARDFAIL);
      }
    } catch (ConsoleException err) {
      exithard (err);
    } catch (CLIException err) {
      /* A CLIException without a message means the user cancelled, so exit
       * soft instead of reporting an error. */
      if (err.getMessage () == null) {
        // Only a message-less CLIException maps to a cancel. accessPrivateKey throws one when the
        // user makes no valid identity choice.
        EncryptionWizard.ewexit (EncryptionWizard.EXIT.CANCEL);
      }
      exithard (err);
    }
  }

  /**
   * Wrap-up method for anything which causes an unrecoverable error.  Does not
   * return; for use with catching exceptions or general hardfails in the CLI
   * functions.
   *
   * @param e The cause of the exit.
   */
  private static void exithard (final Exception e) {
    InformInquire.informError ("Unrecoverable error", e.getMessage ());

    if (cliFlags.seen ("log")) {
      EncryptionWizard.logFailure ("Unrecoverable error", e);
    }

    EncryptionWizard.ewexit (EncryptionWizard.EXIT.HARDFAIL);
  }

  /**
   * Start the CLI ops.  Checks input validity etc. before passing off to doFoo
   * methods.
   *
   * @param iargs The command-line arguments.
   * @param iIn The input files to use in CLI ops.
   *
   * @return Whether everything went well.  If this is false, exit EW with
   * HARDFAIL.
   */
  private static boolean doStart (final CommandLine.Results iargs,
                                  final Collection<EWFile> iIn) {
    /* Set up all the various members which depend on CommandLineParser
     * parsing, which must be common between the various functions. */
    final Collection<EWFile> input = iIn;
    // cliFlags must be set before anything can throw, because exithard reads it.
    cliFlags = iargs;

    if (cliFlags.seen ("quiet"))
      talking_p = false;

    /* Set up the IO streams w/ the needed talking variable. */
    if (talking_p)
      io = TextDevices.defaultTextDevice ();
    else {
      // In quiet mode all output goes to a null sink and any read comes from a null source.
      io = TextDevices.streamDevice (FileUtils.nullsource (),
                                     FileUtils.nullsink ());
    }


    /* These don't take files as arguments. */
    if (input.size () < 1) {
      // Password generation is the only action that works without input files. With inputs,
      // --genpass is ignored.
      if (cliFlags.seen ("genpass")) {
        /* Handle genpass-param.  Will assume to be null if not there. */
        g_passgen_set = getPassGenSettings (
                cliFlags.argFor ("genpass-param"));

        /* Default the count to 1. */
        int count = 1;

        try {
          final String countStr = cliFlags.argFor ("genpass");
          if (countStr != null) {
            count = Integer.parseInt (countStr);
            // Zero and negative counts are routed into the same error as non-numbers.
            if (count < 1) {
              throw new NumberFormatException ();
            }
          }
        } catch (final NumberFormatException err) {
          throw new CLIException ("Argument to --genpass must be a positive " +
                                  "integer.");
        }

        return doGenPass (count, g_passgen_set);
      } else {
        InformInquire.informError ("Argument error", "No input files given!");
        EncryptionWizard.ewexit (EncryptionWizard.EXIT.CMDLINE_PARSE);
      }
    }

    if (cliFlags.seen ("hash")) {
      final String line_fmt;
      boolean abspath = false;

      /* Check for number of times verbose was seen. */
      switch (cliFlags.times_seen ("verbose")) {
        // Three or more -v flags fall into default and get the plain format, the same as none.
        // Format arguments are 1 path, 2 contiguous hex, 3 colon hex and 4 algorithm name. With -v
        // a line looks like "f.txt [SHA1]: ab:cd:...".
        default:
        case 0:
          line_fmt = "%1$s: %2$s\n";
          break;

        /* Twice also prints absolute paths; falls through. */
        case 2:
          abspath = true;
        case 1:
          line_fmt = "%1$s [%4$s]: %3$s\n";
          break;
      }

      return doChecksums (cliFlags.argsFor ("hash"), input, io.writer (),
                          line_fmt, Boolean.valueOf (abspath));
    }

    /* Secure-delete only. */
    if (cliFlags.seen ("secure-delete") &&
        cliFlags.argFor ("secure-delete").equals ("excl"))
      return doSecDelete (input, io.writer (), talking_p);

    WzdTransformer.Mode mode;
    // If several primary actions are given, the first match in this order wins: archive, decrypt,
    // encrypt, expand.
    if (cliFlags.seen ("archive"))
      mode = WzdTransformer.Mode.ARCHIVE;
    else if (cliFlags.seen ("decrypt"))
      mode = WzdTransformer.Mode.DECRYPT;
    else if (cliFlags.seen ("encrypt"))
      mode = WzdTransformer.Mode.ENCRYPT;
    else if (cliFlags.seen ("expand"))
      mode = WzdTransformer.Mode.EXPAND;
    else
      throw new CLIException ("CLI.doStart() reached with no primary actions!");

    /* Whether the mode encrypts or archives. */
    final boolean encrypting_p = mode.isCiphering ();

    /* Load X.509 keys if given. */
    boolean overrode_passwd = false;
    PublicKey[] pkey_arr = null;

    if (cliFlags.seen ("x509")) {
      // Encrypting takes every --x509 argument as a certificate. Decrypting uses only the first
      // one, as a keystore holding the private key.
      if (encrypting_p) {
        pkey_arr = accessPublicKeys (cliFlags.argsFor ("x509"));
      } else {
        g_privatekey = accessPrivateKey (cliFlags.argFor ("x509"));

        // With a private key, passphrases from --pass are dropped. The passphrase list is then
        // left empty below.
        if (cliFlags.seen ("pass")) {
          overrode_passwd = true;
          if (talking_p) {
            io.printf ("Warning:  ignoring passphrases in favor of X.509 " +
                       "certificate\n");
          }
        }
      }
    }

    /* Always get the public keys, since this also includes escrow keys. */
    if (encrypting_p)
      g_publickeys = gatherPublicKeys (pkey_arr);

    char[] passwd = null;
    String temp = null;

    /* Key length. */
    try {
      g_keylength = cliFlags.seen ("keysize") ?
                    Integer.parseInt (cliFlags.argFor ("keysize")) :
                    PreferenceManager.getPreferences ().getAsInteger ("aes");
    } catch (final NumberFormatException err) {
      InformInquire.informError ("Key size error",
                                 "'%s' is not a valid AES key length.",
                                 cliFlags.argFor ("keysize"));
      return false;
    }

    switch (g_keylength) {
      case 128:
      case 192:
      case 256:
        // 128 is always allowed. 192 and 256 also need unlimited-strength crypto on this platform.
        if (g_keylength != 128) {
          if (!CryptoUtils.unlimitedKeys ()) {
            InformInquire.informError ("Crypto strength not allowed",
                                       CryptoUtils.ERROR_KEY_LENGTH,
                                       g_keylength);
            return false;
          }
        }
        break;

      default:
        InformInquire.informError ("Key size error",
                                   "'%d' is not a valid AES key length.",
                                   g_keylength);
        return false;
    }

    /* Overwrite. */
    g_overwrite = cliFlags.seen ('o') ? Constants.UserChoice.ALWAYS
                                      : Constants.UserChoice.NEVER;

    /* Output destination. */
    g_destination = cliFlags.seen ("output") ?
                    cliFlags.argFor ("output") : null;

    /* Delete inputs setting. */
    g_deleteinput = getDeleteInputDecision ();

    /* Generator settings. */
    g_passgen_set = getPassGenSettings (
            cliFlags.argFor ("genpass-param"));

    /* Get metadata as needed. */
    if (cliFlags.seen ("meta")) {
      temp = cliFlags.argFor ("meta");

      /* Start character of `{` indicates expression in braces. */
      if (temp.charAt(0) == '{') {
        if (encrypting_p) {
          try {
            g_metadata_in = WzdMeta.newFromExpression (temp);
          } catch (Exception e) {
            throw new CLIException ("Failed to parse metadata expression, " +
                                    e.getClass ().getName () + ':' +
                                    e.getMessage (), e);
          }
        } else {
          throw new CLIException ("Brace-expression metadata is only used " +
                                  "for constructing new metadata (encrypting " +
                                  "or archiving).");
        }
      } else /* temp is a metadata file path. */
      {
        Path metadatafile = Paths.get (temp);

        if (encrypting_p) {
          if (Files.isReadable (metadatafile)) {
            g_metadata_in = WzdMeta.newFromFile (metadatafile);
          } else {
            if (talking_p) {
              io.printf ("Metadata requested from '%s' but that file cannot " +
                         "be opened for reading!\n", temp);
            }
            return false;
          }
        } else {
          /* Check the metadata output file. */
          if (Files.exists (metadatafile)) {
            if (!Files.isWritable (metadatafile)) {
              io.printf ("Metadata output '%s' is not a writable file!\n",
                         temp);
              return false;
            }
          }

          g_metadata_out = metadatafile;
        }
      }
    }

    /* Password file. */
    if (encrypting_p && cliFlags.seen ("randper")) {
      temp = cliFlags.argFor ("randper");
      g_randper_output = new File (temp);

      /* Delete the old file on -o. */
      if (g_randper_output.exists ()) {
        // An existing password file is replaced only with -o. It must then be a writable regular
        // file and is deleted first, so createNewFile below can succeed.
        if (g_overwrite.negative ()) {
          io.printf ("Password output file '%s' exists but -o not given.\n",
                     temp);
          return false;
        }

        /* Check rw and delete or fail. */
        if (!g_randper_output.canWrite () || !g_randper_output.isFile ()) {
          io.printf ("Password output '%s' is not a writeable file!\n", temp);
          return false;
        }

        /* Same here. */
        if (!g_randper_output.delete ()) {
          io.printf ("Failed to replace password output file '%s'!\n", temp);
          return false;
        }
      }

      /* Create the password output file. */
      boolean success = false;

      try {
        // createNewFile returns false if the file reappeared since the delete. That case is
        // reported the same as an I/O error.
        success = g_randper_output.createNewFile ();
      } catch (IOException ex) {
        io.printf ("%s\n", Log.d (ex));
      }

      if (!success) {
        io.printf ("Failed to create new password output file '%s'!\n", temp);
        return false;
      }

      try {
        g_randper_passgen = new PasswordGenerator (g_passgen_set);
      } catch (WzdException ex) {
        throw new CLIException ("Random number generator failure!", ex);
      }
    }

    /* Ask the user for the password last.  This way, if some irrevocable
     * errors happen in the prior reading, the program won't ask for the
     * password then die with an error afterward. */
    if (talking_p && !cliFlags.seen ("pass") && !cliFlags.seen ("x509") &&
        !cliFlags.seen ("randper")) {
      if (encrypting_p) {
        char[] key2 = null;

  // Encrypting needs the password typed twice and loops until both entries match. An empty or
  // absent first entry ends the run instead of retrying.
  readpass:
        while (true) {
          passwd = io.readPassword ("Enter password: ");

          if (passwd == null || passwd.length == 0) {
            InformInquire.informError ("Password error",
                                       "Empty passphrases aren't allowed.");
            return false;
          }

          key2 = io.readPassword ("Verify password: ");

          if (Arrays.equals (passwd, key2)) {
            break readpass;
          } else {
            io.printf ("Passwords do not match!\n");
          }
        }

        if (key2 != null)
          Arrays.fill (key2, (char) 0);
      } else {
        passwd = io.readPassword ("Enter password: ");
      }
    }

    // buildPassphraseList clones the prompted password. This lets passwd be zeroed right after
    // without emptying the list.
    if (!overrode_passwd) {
      g_passphrases = buildPassphraseList (cliFlags.argsFor ("pass"), passwd);
    } else {
      g_passphrases = new ArrayList<> ();
    }

    if (passwd != null)
      Arrays.fill (passwd, (char) 0);

    /* Run the requested mode. */

    boolean status = false;
    try {
      switch (mode) {
        case ARCHIVE:
          temp = cliFlags.argFor ("archive");
          // An argument to the archive option overrides --output and always gets ".wza" appended.
          // For example, "backup" becomes "backup.wza".
          if (temp != null) {
            g_destination = temp + ".wza";
          }
          status = doArchive (input);
          break;

        case DECRYPT:
          status = doDecrypt (input);
          break;

        case ENCRYPT:
          status = doEncrypt (input);
          break;

        case EXPAND:
          temp = cliFlags.argFor ("expand");
          if (temp != null) {
            // An argument to the expand option overrides --output as the destination directory.
            g_destination = temp;
          }
          status = doExpand (input);
          break;

        default:
          break;
      }
    } finally {
      /* Zero out any extant passwords before returning. */
      if (g_passphrases != null) {
        // The arrays handed to the transformers by toArray hold these same char[] objects, so
        // zeroing here also clears what the transformers were given.
        for (final char[] phrase : g_passphrases) {
          Arrays.fill (phrase, (char) 0);
        }
      }
    }

    return status;
  }

  /**
   * Builds the list of passphrases from the given strings, followed by
   * <i>first</i>.  Empty passphrases are reported and skipped.
   *
   * @param passphrases Passphrases to convert to char arrays, or null.
   * @param first An additional passphrase to copy to the end of the list, or
   * null.
   * @return A list filled with the given passphrases.
   */
  private static List<char[]> buildPassphraseList (
          final List<String> passphrases, final char first[]) {
    final String emptyWarning = "Empty passphrases not allowed; SKIPPING the empty " +
                        "one and continuing.";
    final List<char[]> phrases = new ArrayList<> ();

    if (passphrases != null) {
      for (final String phrase : passphrases) {
        /* Skip empty passphrases. */
        if (phrase.isEmpty ()) {
          InformInquire.informError ("Passphrase", emptyWarning);
          continue;
        }

        phrases.add (phrase.toCharArray ());
      }
    }

    if (first != null) {
      if (first.length == 0) {
        InformInquire.informError ("Passphrase", emptyWarning);
      } else {
        phrases.add (first.clone ());
      }
    }

    return phrases;
  }

  /**
   * Perform secure deletion of all files listed on command-line.
   *
   * @param the_files The list of EWFiles to secure-delete.
   * @param writer The writer to talk on.
   * @param talking_p Whether to print progress.
   *
   * @return Whether all files were erased.
   */
  static boolean doSecDelete (final Collection<EWFile> the_files,
                              final PrintWriter writer,
                              final boolean talking_p) {
    // The eraser is created even when nothing is printed. Progress reporting is added only if
    // talking_p is set.
    final SecureEraser eraser = new SecureEraser (
            SPRNG.rng (RuntimeException.class,
                       "No pseudorandom number generator available!"),
            MessageDigesters.prep (MessageDigesters.Algorithm.SHA1), null);

    final PrintWriter output = writer;

    if (talking_p) {
      eraser.addPropertyChangeListener ("percent_complete",
                                        new PropertyChangeListener () {

                                          @Override
                                          public void propertyChange (
                                                  final PropertyChangeEvent evt) {
                                            // Progress arrives as a fraction and is printed to one
                                            // decimal place. For example, 0.375 prints "
                                            // 37.5%...".
                                            final double rawval = 100d *
                                                                  (Double) evt.getNewValue ();

                                            output.format (" %.1f%%...",
                                                           Double.valueOf (
                                                                   rawval));
                                          }
                                        });
    }

    /* Stays true only if every file was erased. */
    boolean success = true;

    for (final EWFile file : the_files) {
      boolean success_this = false;

      final Path file_path = file.getFullPath ();
      if (talking_p) {
        output.print (file_path.toString () + "...");
      }

      /* clobber file! */
      try {
        // An IOException counts as a failure for this file only; the loop goes on to erase the
        // rest.
        success_this = eraser.secureErase (file_path);
      } catch (IOException err) {
        success_this = false;
        if (cliFlags.seen ("verbose"))
          output.format ("(error: %s)", err.getMessage ());
      }

      if (talking_p) {
        output.println (success_this ? " done" : " failed and skipped");
        output.flush ();
      }

      // success_this is computed first, so a prior failure never stops later files from being
      // erased. The result is true only if all files succeeded.
      success = success && success_this;
    }

    return success;
  }

  /**
   * Do checksum operations and write them to the writer.  Uses
   * {@link MessageDigesters#hashmulti} and {@link StringUtils#toHexString}.
   * The format string gets the file path, the contiguous digest, the
   * colon-delimited digest and the algorithm name.
   *
   * @param algors List of supplied algorithm names to use.
   * @param files List of supplied files to operate on.
   * @param writer The writer to talk on.
   * @param fmtstr Format string for each output line.
   * @param absolutePath Whether to print absolute paths instead of file names.
   * @return Whether every file was hashed.
   */

  private static boolean doChecksums (final List<String> algors,
                                      final Collection<EWFile> files,
                                      final PrintWriter writer,
                                      final String fmtstr,
                                      final Boolean absolutePath) {
    final List<MessageDigesters.Algorithm> algs = new ArrayList<> ();
    for (String algor : algors) {
      MessageDigesters.Algorithm the_alg = null;

      /* Turn the name into an Algorithm. */
      try {
        // Names must match an enum constant exactly. One unknown name aborts the whole checksum
        // run before any file is read.
        the_alg = MessageDigesters.Algorithm.valueOf (algor);
      } catch (IllegalArgumentException err) {
        err.printStackTrace ();
        return false;
      }

      /* Make sure that the algorithm is on this platform. */
      if (MessageDigesters.prep (the_alg) != null) {
        algs.add (the_alg);
      } else {
        writer.printf (
                "Skipping hash algorithm '%s' because it is not supported " +
                "on this platform\n", the_alg.algorithm);
      }
    }

    if (algs.isEmpty ()) {
      writer.printf ("No checksum algorithms were loaded, nothing to do!\n");
      return false;
    }

    /* Operate on the passed files in order. */
    boolean ret = true;

    for (EWFile prefile : files) {
      final File file = prefile.getFile ();
      List<?> mapped = null;

      try {
        mapped = MessageDigesters.hashmulti (algs, file);
      } catch (IOException err) {
        // An unreadable file is skipped and marks the result false. An interruption ends the run
        // at once.
        writer.printf ("File %s could not be read for a checksum, skipping: " +
                       " %s\n", file.getName (), err.getMessage ());
        ret = false;
        continue;
      } catch (InterruptedException err) {
        writer.printf ("Interrupted\n");
        return false;
      }

      /* Service each entry. */
      final String fpath = absolutePath.booleanValue () ?
                           file.getAbsolutePath () : file.getName ();

      // Digests come back in the same order as algs, so index l names the algorithm. A null entry
      // prints nothing.
      for (int l = 0; l < mapped.size (); ++l) {
        byte[] bdigest = (byte[]) mapped.get (l);

        if (bdigest != null) {
          final String column;
          final String plain;

          column = StringUtils.toHexString (bdigest, Character.valueOf (':'));
          plain = StringUtils.toHexString (bdigest, null);

          writer.printf (fmtstr, fpath, plain, column,
                         algs.get (l).algorithm);
        }
      } /* All digests for this file. */
    } /* All input files. */

    return ret;
  }

  /**
   * Get the public keys from the given X.509 files.
   *
   * @param sources Paths of the X.509 files.
   * @return Array of public keys requested.
   * @see #gatherPublicKeys
   */
  private static PublicKey[] accessPublicKeys (final List<String> sources) {
    final PublicKey[] retkeys = new PublicKey[sources.size()];

    for (int i = 0; i < retkeys.length; ++i)
      retkeys[i] = accessPublicKey (sources.get(i));

    return retkeys;
  }

  private static PublicKey accessPublicKey (final String source) {
    final File keyfile = new File (source);

    if (keyfile.canRead ()) {
      /* Attempt to open the X509 file. */
      try (final FileInputStream infs = new FileInputStream (keyfile)) {
        final CertificateFactory certFactory = CertificateFactory.getInstance (
                "X.509");
        final X509Certificate cert = (X509Certificate) certFactory
                .generateCertificate (infs);
        final PublicKey key = cert.getPublicKey ();

        io.printf ("Loaded certificate from %s\n", keyfile);

        return key;
      } catch (CertificateException err) {
        throw new CLIException ("Error while reading X.509 file", err);
      } catch (IOException err) {
        // An I/O error while reading a certificate yields null for that entry instead of an
        // exception.
        return null;
      }
    } else {
      throw new CLIException ("Cannot open public key X.509 file '%s' for " +
                              "reading", source);
    }
  }

  /**
   * Loads a key pair from the keystore file at source.  The PIN comes from
   * --pin if given, otherwise the user is asked for it.  If the keystore holds
   * more than one identity, the user picks one.
   */
  private static KeyPair accessPrivateKey (final String source) {
    final File keyfile = new File (source);

    if (keyfile.canRead ()) {
      List<String> identities;
      String ident = null;
      char[] pin = null;

      if (cliFlags.seen ("pin"))
        pin = cliFlags.argFor ("pin").toCharArray ();
      else
        pin = io.readPassword ("Enter PIN/password for private key: ");

      // Only a null PIN is rejected here. An empty PIN is passed on to the keystore.
      if (pin == null) {
        throw new CLIException ("Empty private key PIN read");
      }

      KeyStore chain = null;
      try {
        chain = KeyStoreUtils.openKeyStore (keyfile, pin);
        identities = KeyStoreUtils.getAliases (chain);
      } catch (IOException | GeneralSecurityException err) {
        throw new CLIException ("Failed to open keystore", err);
      }

      // A keystore with no aliases is an error. With exactly one, it is used without asking.
      if (identities.size () < 1) {
        /* Easy out for the empty file.  Obviously, no keys in this file. */
        throw new CLIException ("The private key X.509 file '%s' contains " +
                                "zero identities?!", source);
      } else if (identities.size () > 1) {
        // ident is always null here, so the user is always asked when there are several
        // identities.
        if (ident == null) {
          /* Ask the user which identity to use. */
          final int sel = InformInquire.inquire (io, null, -1,
                                                 "Which of these " +
                                                 "certificates would you like" +
                                                 " to use?",
                                                 identities);

          // The choice is 1-based, so any value below 1 is treated as a cancel. The message-less
          // CLIException is what startCLI turns into a CANCEL exit.
          if (sel < 1) {
            throw new CLIException ();
          }

          ident = identities.get (sel - 1);
        }
      } else {
        /* Only one identity to choose. */
        ident = identities.get (0);
      }

      io.printf ("Loading key for <<%s>>\n", ident);

      try {
        // The same PIN that opened the keystore is used to recover the key. A wrong PIN for the
        // key lands in the UnrecoverableKeyException branch and returns null.
        final Key key = chain.getKey (ident, pin);

        if (key == null) {
          throw new CLIException ("Certificate <<%s>> did not identify a key" +
                                  "?!", ident);
        } else if (!(key instanceof PrivateKey)) {
          if (talking_p) {
            io.printf ("Certificate <<%s>> is not a private key!\n", ident);
            if (identities.size () == 1) {
              io.printf ("No private keys are in this file.\n");
              return null;
            }
          }

          // A non-private key yields null whether or not talking_p is set. The extra message only
          // explains the single-identity case.
          return null;
        }

        final Certificate cert = chain.getCertificate (ident);
        return new KeyPair (cert.getPublicKey (),
                            (PrivateKey) key);
      } catch (UnrecoverableKeyException err) {
        /* This is typically returned if they passed the wrong password or
         * PIN. */
        io.printf ("Could not fetch private key for <<%s>>!  This is " +
                   "typically due to incorrect PINs or passwords.\n", ident);

        return null;
      } catch (KeyStoreException err) {
        throw new CLIException ("Keystore became uninitialized before " +
                                "fetching private key", err);
      } catch (NoSuchAlgorithmException ex) {
        throw new CLIException ("PKCS#12 algorithm failure while fetching " +
                                "private key", ex);
      }
    } else {
      throw new CLIException ("Cannot open private key X.509 file '%s' for " +
                              "reading", source);
    }
  }

  /**
   * Gather the public keys to encrypt with, adding the escrow keys from the
   * {@link EscrowKeyManager}.
   *
   * @param intended Public keys that were specified by the user, or null.
   * @return The intended keys together with the escrow keys.
   */
  private static PublicKey[] gatherPublicKeys (final PublicKey[] intended) {
    final PublicKey[] public_keys = EscrowKeyManager.getManager ().getPublicKeys (
            intended);
    final int intended_len = intended == null ? 0 : intended.length;

    if (cliFlags.seen ("verbose")) {
      // Escrow keys are detected only by the returned array being longer than the user's.
      if (public_keys.length > intended_len) {
        io.printf ("Adding escrow key(s) to encryption key set.");
      }
    }

    return public_keys;
  }

  /**
   * Loads the password generator settings.  Throws a {@link CLIException} if
   * they can't be loaded.
   *
   * @param genparamset The setting, either a literal expression or the input
   * filename where it may be found, or null for the default settings.
   */
  private static PassGenSettings getPassGenSettings (final String genparamset) {
    // null selects the default settings. Otherwise a leading '{' marks an inline expression and
    // anything else is a settings file path.
    if (genparamset == null)
      return PassGenSettings.getSettings ();

    if (genparamset.charAt (0) == '{') {
      try {
        return PassGenSettings.fromExpression (genparamset);
      } catch (Exception err) {
        throw new CLIException ("Failed to parse genpass expression, " +
                                Log.d (err), err);
      }
    } else {
      final Path gen_parm_file;
      gen_parm_file = Paths.get (genparamset);

      if (Files.isReadable (gen_parm_file)) {
        try {
          return PassGenSettings.getSettings (gen_parm_file);
        } catch (Exception err) {
          throw new CLIException ("Failed to load genpass file, " +
                                  Log.d (err), err);
        }
      } else {
        if (talking_p) {
          io.printf ("Generator parameters requested from '%s' but that file " +
                     "cannot be opened for reading!\n", genparamset);
        }

        throw new CLIException ("Generator settings failure");
      }
    }
  }

  /**
   * Reports that the generator found no password meeting its settings.
   *
   * @return false, for the caller to return
   */
  private static boolean noPasswordFound () {
    InformInquire.informError ("Password generation error",
                               "A password satisfying " +
                               "these criteria could not be found within a reasonable time.");
    return false;
  }

  /**
   * Generate password(s) according to the command-line parameters.
   *
   * @param how_many The number of passwords to generate.
   * @param set A settings object to use in generating the passwords.
   *
   * @return If the program was successful.  If not, then the error message has
   * already been printed, but it's the caller's job to stop doing stuff.
   */
  private static boolean doGenPass (final int how_many,
                                    PassGenSettings set) {
    if (set == null)
      set = PassGenSettings.getSettings ();

    char[] result = null;

    try {
      int remaining = how_many;
      final PasswordGenerator gen = new PasswordGenerator (set);

      // The loop runs at least once. doStart guarantees how_many is at least 1.
      do {
        result = gen.generate ();

        if (result == null) {
          return noPasswordFound ();
        } else {
          final String temp_result = String.valueOf (result);
          io.printf ("%s\n", temp_result);

          // Each password buffer is cleared right after printing. The finally block covers an exit
          // part-way through.
          Arrays.fill (result, (char) 0);
        }
      } while (--remaining > 0);
    } catch (Exception err) {
      InformInquire.informError ("Password generation error",
                                 "Failed generating password:" +
                                 "  %s", Log.d (err));
      return false;
    } finally {
      /* Clear result in case the loop bailed early. */
      if (result != null) {
        Arrays.fill (result, (char) 0);
      }
    }

    return true;
  }

  /**
   * Get a setting for the delete input option based purely off of whether
   * --delete-inputs is used.
   */
  private static WzdTransformer.DeleteInputOption getDeleteInputDecision () {
    return cliFlags.seen ("delete-inputs") ?
           WzdTransformer.DeleteInputOption.ALWAYS :
           WzdTransformer.DeleteInputOption.NEVER;
  }

  /**
   * Determine the E17 setting option from command-line arguments.
   *
   * @return The choice for E17, or {@link Constants.UserChoice#UNKNOWN} if the
   * option was not used.
   */
  static Constants.UserChoice getHMACE17Decision (final CommandLine.Results flags) {
    final String arg = flags.argFor ("hmac-e17");

    if (arg == null)
      return Constants.UserChoice.UNKNOWN;

    switch (arg) {
      // "ignore" maps to ALWAYS and "delete" to NEVER. "ask" and an absent option both give
      // UNKNOWN. Any other value is rejected.
      case "ignore":
        return Constants.UserChoice.ALWAYS;

      case "delete":
        return Constants.UserChoice.NEVER;

      case "ask":
        return Constants.UserChoice.UNKNOWN;

      default:
        throw new CLIException ("--hmac-e17 argument '%s' makes no sense", arg);
    }
  }

  /**
   * Encrypt the given input files.  With --randper, each file is encrypted
   * separately with its own generated password, which is written to the
   * password output file.
   *
   * @param iinputs The input files.
   * @return true if no file failed.
   */
  private static boolean doEncrypt (final Collection<EWFile> iinputs) {
    io.printf ("Encrypting %d %s\n", iinputs.size (),
               iinputs.size () == 1 ? "file" : "files");

    /* Passwords array, or null when there are none. */
    char[][] pwds = (g_passphrases.isEmpty () && !cliFlags.seen ("randper")) ?
                    null : g_passphrases.toArray (new char[0][]);

    if (!cliFlags.seen ("randper"))
      return doEncryptTransform (iinputs.toArray (new EWFile[0]), pwds);
    else {
      boolean failed = false;

      try (BufferedWriter writer = new BufferedWriter (
              new FileWriter (g_randper_output))) {
        for (final EWFile ifile : iinputs) {
          final EWFile[] this_iter = {ifile};

          final char[] temp_pwd = g_randper_passgen.generate ();
          if (temp_pwd == null) {
            return noPasswordFound ();
          }
          // Each line pairs a file's generated password with its stored name, tab-separated. The
          // FileWriter truncates the empty file created in doStart.
          writer.write (String.format ("%s\t%s\n", new String (temp_pwd),
                                       ifile.getStoredName ()));

          // Every file is encrypted with the shared passphrases plus its own generated password,
          // which goes last.
          char[][] temp_holder = g_passphrases.toArray (new char[0][]);
          temp_holder = Arrays.copyOf (temp_holder, temp_holder.length + 1);
          temp_holder[temp_holder.length-1] = temp_pwd;

          // A failed file does not stop the loop, so the remaining files are still encrypted and
          // recorded.
          if (!doEncryptTransform (this_iter, temp_holder)) {
            failed = true;
          }
        }
      } catch (IOException err) {
        failed = true;
        InformInquire.informError ("Password file",
                                   "Error with --randper file:  %s",
                                   err.getMessage ());
      }

      return !failed;
    }
  }

  private static boolean doEncryptTransform (final EWFile[] inputs,
                                             final char[][] passwds) {
    final WzdTransformer.Params params = new WzdTransformer.Params ();
    // Inputs are deleted only when --delete-inputs was given.
    params.deleteInput = g_deleteinput == WzdTransformer.DeleteInputOption.ALWAYS;
    params.deleteFailedOutput = !cliFlags.seen ("nofaildelete");
    params.secureErase = cliFlags.seen ("secure-delete") &&
                         !cliFlags.argFor ("secure-delete").equals ("off");
    params.overwriteOutput = g_overwrite;
    params.compress = cliFlags.seen ("compress");
    params.keySize = g_keylength;

    final WzdTransformer xformer = WzdTransformer.getEncrypting (inputs,
                                                                 g_destination,
                                                                 g_metadata_in,
                                                                 passwds,
                                                                 g_publickeys,
                                                                 params);

    configureTransformer (xformer, WzdTransformer.Mode.ENCRYPT);
    transform (xformer, WzdTransformer.Mode.ENCRYPT);
    postmortem (xformer, WzdTransformer.Mode.ENCRYPT);

    return !xformer.isFailed ();
  }

  /**
   * Decrypt the given input files.
   *
   * @param iIn The input files.
   * @return true if the transform did not fail.
   */
  private static boolean doDecrypt (final Collection<EWFile> iIn) {
    io.printf ("Decrypting %d %s\n", iIn.size (),
               iIn.size () == 1 ? "file" : "files");

    final char[][] pwds = g_passphrases.isEmpty () ?
                          null : g_passphrases.toArray (
            new char[0][]);

    return doDecryptTransform (iIn.toArray (new EWFile[0]), pwds);
  }

  private static boolean doDecryptTransform (final EWFile[] inputs,
                                             final char[][] passwds) {
    final WzdTransformer.Params params = new WzdTransformer.Params ();
    params.deleteInput = g_deleteinput == WzdTransformer.DeleteInputOption.ALWAYS;
    params.deleteFailedOutput = !cliFlags.seen ("nofaildelete");
    params.secureErase = cliFlags.seen ("secure-delete") &&
                         !cliFlags.argFor ("secure-delete").equals ("off");
    params.overwriteOutput = g_overwrite;
    // Decrypting and expanding share the E17 decision and the metadata output path taken from the
    // command line.
    params.ignoreE17 = getHMACE17Decision (cliFlags);
    params.metaOutput = g_metadata_out;

    final WzdTransformer xformer = WzdTransformer.getDecryptExpanding (inputs,
                                                                       g_destination,
                                                                       passwds,
                                                                       g_privatekey,
                                                                       params);

    configureTransformer (xformer, WzdTransformer.Mode.DECRYPT);
    transform (xformer, WzdTransformer.Mode.DECRYPT);
    postmortem (xformer, WzdTransformer.Mode.DECRYPT);

    return !xformer.isFailed ();
  }

  /**
   * Pack the given input files into an archive.  With --randper, a generated
   * password is added and written to the password output file.
   *
   * @param iinputs The individual files to process.
   * @return Whether the archive was created and the password file written.
   */
  private static boolean doArchive (final Collection<EWFile> iinputs) {
    io.printf ("Archiving %d %s\n", iinputs.size (),
               iinputs.size () == 1 ? "file" : "files");

    char[][] pass_arr = (g_passphrases.isEmpty () && !cliFlags.seen (
            "randper")) ? null : g_passphrases.toArray (new char[0][]);
    // With --randper, add the generated password to the end of pass_arr
    char[] rpass = null;
    if (cliFlags.seen ("randper")) {
      rpass = g_randper_passgen.generate ();
      if (rpass == null) {
        return noPasswordFound ();
      }
      // pass_arr is non-null here because the null branch above is only taken without --randper.
      // One generated password covers the whole archive.
      pass_arr = Arrays.copyOf (pass_arr, pass_arr.length + 1);
      pass_arr[pass_arr.length - 1] = rpass;
    }
    boolean ret = doArchiveTransform (iinputs.toArray (new EWFile[0]),
                                      pass_arr);
    // With --randper, write out the password output file
    if (rpass != null) {
      try (BufferedWriter writer = new BufferedWriter (
              new FileWriter (g_randper_output))) {
        writer.write (String.format ("%s\t%s\n", new String (rpass),
                                     g_destination));
      } catch (IOException err) {
        ret = false;
        InformInquire.informError ("Password file",
                                   "Error with --randper file:  %s",
                                   err.getMessage ());
      }
    }

    return ret;
  }

  /**
   * The backing method for doArchive.
   *
   * @see #doEncryptTransform
   */
  private static boolean doArchiveTransform (final EWFile[] inputs,
                                             final char[][] passwds) {
    final WzdTransformer.Params params = new WzdTransformer.Params ();
    params.deleteFailedOutput = !cliFlags.seen ("nofaildelete");
    params.overwriteOutput = g_overwrite;
    params.compress = cliFlags.seen ("compress");
    params.keySize = g_keylength;

    final WzdTransformer xformer = WzdTransformer.getArchiving (inputs,
                                                                g_destination,
                                                                g_metadata_in,
                                                                passwds,
                                                                g_publickeys,
                                                                params);

    configureTransformer (xformer, WzdTransformer.Mode.ARCHIVE);
    transform (xformer, WzdTransformer.Mode.ARCHIVE);
    postmortem (xformer, WzdTransformer.Mode.ARCHIVE);

    return !xformer.isFailed ();
  }

  /**
   * Unpack and extract the one archive listed as input into the output
   * directory.  Exactly one input file and a destination are required; an
   * existing destination must be a directory.
   *
   * @return Whether something had been done or not.
   */
  private static boolean doExpand (final Collection<EWFile> iinputs) {
    // An expansion takes exactly one archive. A destination is required and, if it already exists,
    // must be a directory.
    if (iinputs.size () != 1) {
      InformInquire.informError ("Expansion error",
                                 "Exactly one archive file must be " +
                                 "specified for expansion.");
      return false;
    }

    if (g_destination == null) {
      InformInquire.informError ("Expansion error",
                                 "A destination path must be specified " +
                                 "for expansion!  Use -t or include an " +
                                 "argument with -x.");
      return false;
    } else {
      final Path destpath = Paths.get (g_destination);

      if (Files.exists (destpath) && !Files.isDirectory (destpath)) {
        InformInquire.informError ("Expansion error",
                                   "The specified destination '%s' " +
                                   "already exists!  If the expansion " +
                                   "destination exists, it must be a " +
                                   "directory.", g_destination);
        return false;
      }
    }

    /* All sanity checks passed. */
    io.printf ("Expanding %d %s\n", iinputs.size (),
               iinputs.size () == 1 ? "file" : "files");

    return doExpandTransform (iinputs.toArray (new EWFile[0]),
                              g_passphrases.isEmpty () ?
                              null
                              : g_passphrases.toArray (new char[0][]));
  }

  /**
   * The back end for doExpand.
   *
   * @see #doEncryptTransform
   */
  private static boolean doExpandTransform (final EWFile[] inputs,
                                            final char[][] passwds) {
    final WzdTransformer.Params params = new WzdTransformer.Params ();
    params.deleteInput = g_deleteinput == WzdTransformer.DeleteInputOption.ALWAYS;
    params.deleteFailedOutput = !cliFlags.seen ("nofaildelete");
    params.secureErase = cliFlags.seen ("secure-delete") &&
                         !cliFlags.argFor ("secure-delete").equals ("off");
    params.overwriteOutput = g_overwrite;
    params.restoreAttrs = PreferenceManager.getPreferences ().getAsBoolean (
            "restore_archive_attributes");
    params.ignoreE17 = getHMACE17Decision (cliFlags);
    params.metaOutput = g_metadata_out;

    final WzdTransformer xformer = WzdTransformer.getDecryptExpanding (inputs,
                                                                       g_destination,
                                                                       passwds,
                                                                       g_privatekey,
                                                                       params);

    configureTransformer (xformer, WzdTransformer.Mode.EXPAND);
    transform (xformer, WzdTransformer.Mode.EXPAND);
    postmortem (xformer, WzdTransformer.Mode.EXPAND);

    return !xformer.isFailed ();
  }

  /**
   * Configure a transformer with command-line specific settings, then prepare.
   *
   * @param xf The transformer.
   * @param mode The mode to transform in.
   */
  private static void configureTransformer (final WzdTransformer xf,
                                            final WzdTransformer.Mode mode) {
    /* Install a non-interactive handler, prepare the destinations, then hook
     * progress reporting into the transformer. */
    final Constants.UserChoice overwrite = g_overwrite;
    g_failedCount = g_skippedCount = 0;
    // The handler never prompts. Overwrites follow -o, possible E17 files are not ignored, the run
    // is never cancelled, and processing stops after a refused overwrite.
    xf.setHandler (new WzdCallbackHandler () {

      @Override
      public Constants.UserChoice confirmOverwrite (final Path path) {
        return overwrite;
      }

      @Override
      public Constants.UserChoice ignorePossibleE17 (final Path file) {
        return Constants.UserChoice.NO;
      }

      @Override
      public boolean isCancelled () {
        return false;
      }

      @Override
      public boolean continueAfterNotOverwrite (final int not_overwriting,
                                                final int other_files) {
        return false;
      }

      @Override
      public void permWarning (final String msg) {
        io.printf ("\n%s\n", msg);
      }
    });

    // Destinations must be prepared before listeners are attached and before transform() runs its
    // safety checks.
    xf.prepareDestinations (mode);

    /* Nothing else useful to handle for quiet mode. */
    if (!talking_p) {
      // In quiet mode no listeners are installed, so g_failedCount and g_skippedCount stay zero
      // and postmortem can never report "Incomplete" here.
      return;
    }

    xf.addPropertyChangeListener ("file_processing",
                                  new WzdTransformer.XFPathListener () {
                                    @Override
                                    public void propchange (final Path from, final Path to) {
                                      io.printf ("Processing %s\n", to);

                                      // The dot threshold is reset for each new file, so every
                                      // file gets its own row of up to ten dots.
                                      g_lastPercentPrinted = 0;
                                    }
                                  });

    xf.addPropertyChangeListener ("file_processed",
                                  new WzdTransformer.XFListener<Void, String> (
                                          Void.class, String.class) {
                                    @Override
                                    public void propchange (final Void from, final String to) {
                                    }
                                  });

    xf.addPropertyChangeListener ("file_erasing", new PropertyChangeListener () {
      @Override
      public void propertyChange (final PropertyChangeEvent evt) {
        io.printf ("erasing\n");
      }
    });

    xf.addPropertyChangeListener ("file_transformed",
                                  new WzdTransformer.XFListener<EWFile, Path> (
                                          EWFile.class, Path.class) {
                                    @Override
                                    public void propchange (final EWFile from, final Path to) {
                                      io.printf ("\n");
                                    }
                                  });

    xf.addPropertyChangeListener ("file_failed",
                                  new WzdTransformer.XFPathListener () {
                                    @Override
                                    public void propchange (final Path from, final Path to) {
                                      io.printf ("error\n");
                                      ++g_failedCount;
                                    }
                                  });

    xf.addPropertyChangeListener ("file_skipped",
                                  new WzdTransformer.XFPathListener () {
                                    @Override
                                    public void propchange (final Path from, final Path to) {
                                      io.printf ("skipped\n");
                                      ++g_skippedCount;
                                    }
                                  });

    /* Print a dot for every further ten percent of progress. */
    xf.addPropertyChangeListener ("percent_complete",
                                  new WzdTransformer.XFListener<Double, Double> (
                                          Double.class, Double.class) {
                                    @Override
                                    public void propchange (final Double from, final Double to) {
                                      final Double percent = Double.valueOf (
                                              to.doubleValue () * 100.0D);

                                      final int wholePercent = percent.intValue ();

                                      // The percentage is truncated, not rounded, so a dot prints
                                      // only when a reading lands in a whole tens band above the
                                      // last dot. For example, 0.10 gives 10 and prints a dot.
                                      // 0.15 gives 15 and prints nothing. 0.199 gives 19 and
                                      // prints nothing. 0.204 gives 20 and prints a dot. A run of
                                      // readings that skips a band, such as 0.19 then 0.31, prints
                                      // no dot for that band.
                                      if (wholePercent % 10 == 0 &&
                                          wholePercent > g_lastPercentPrinted) {
                                        io.printf (".");
                                        g_lastPercentPrinted = wholePercent;
                                      }
                                    }
                                  });
  }

  /**
   * Calls the actual transform method after safety checks.
   *
   * @param xf The transformer.
   * @param mode The mode to transform in.
   */
  private static void transform (final WzdTransformer xf,
                                 WzdTransformer.Mode mode) {
    try {
      // When the safety checks fail, the transform is skipped. The reason is printed only with
      // --verbose.
      xf.doSafetyChecks ();
    } catch (WzdException ex) {
      if (cliFlags.seen ("verbose")) {
        io.printf ("Pre-transform checks failed, cancelling:  %s\n",
                   ex.getMessage ());
      }

      return;
    }

    xf.doTransform (mode);
  }

  /**
   * Print a recap of events.
   *
   * @param xf The transformer.
   * @param mode The mode to transform in.
   */
  private static void postmortem (final WzdTransformer xf,
                                  final WzdTransformer.Mode mode) {
    final StringBuilder errs = new StringBuilder ();
    final List<String> err_storage = xf.getErrors ();
    final List<String> warn_storage = xf.getWarnings ();

    /* List all errors and warnings, skipping those containing links. */
    if (err_storage.size () > 0) {
      errs.append ("Errors:\n");

      for (final String err : err_storage) {
        // Messages containing "href" are left out of the console recap.
        if (err.contains ("href")) { continue; }
        errs.append ("-- ").append (err).append ('\n');
      }

      errs.append ('\n');
    }

    if (warn_storage.size () > 0) {
      errs.append ("Warnings:\n");

      for (final String warn : warn_storage) {
        if (warn.contains ("href")) { continue; }
        errs.append ("-- ").append (warn).append ('\n');
      }

      errs.append ('\n');
    }

    final StringBuilder msg = new StringBuilder (80);
    String in_process_word = null;
    String past_tense_word = null;
    String title = "Success";

    // ARCHIVE counts as ciphering and EXPAND does not, so their failure texts say "encrypting" and
    // "decrypting".
    if (mode.isCiphering ()) {
      in_process_word = "encrypting";
      past_tense_word = "encrypted";
    } else {
      in_process_word = "decrypting";
      past_tense_word = "decrypted";
    }

    if (xf.isFailed ()) {
      msg.append ("There was a problem ").append (in_process_word).append (
              " the file(s).\n");
      title = "Failure";
    } else if (g_failedCount > 0 || g_skippedCount > 0) {
      msg.append ("Not all files were successfully ").append (
              past_tense_word).append (".\n");

      title = "Incomplete";
    } else {
      switch (mode) {
        case ARCHIVE:
          msg.append ("Archive created successfully.\n");
          break;

        case DECRYPT:
          msg.append ("File(s) decrypted successfully.\n");
          break;

        case ENCRYPT:
          msg.append ("File(s) encrypted successfully.\n");
          break;

        case EXPAND:
          msg.append ("Archive expanded successfully.\n");
          break;
      }
    }

    if (errs.length () > 0) {

      msg.append (errs);

      // The --verbose hint is added only when the transform as a whole did not fail.
      if (!xf.isFailed ()) {
        msg.append ("\nMore information may be avilable with --verbose.");
      }
    }

    io.printf ("== %1s ==\n%2s\n", title, msg.toString ());
  }
}
