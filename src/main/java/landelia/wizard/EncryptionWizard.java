/*
 * Starts the program. main probes for a display, standard input and a console to pick a default
 * InformInquire.CURRENT interactivity level, installs a logging uncaught-exception handler, checks
 * the build constants, then calls doMain. doMain parses the command line, decides between text and
 * GUI mode, sets up logging and the look-and-feel, checks escrow keys and crypto capability, and
 * serves the one-shot options (--cryptotest, --sys-info, --run-platform). It then expands the file
 * arguments and hands them to CommandLineMode or GuiMode. InformInquire.CURRENT is shared static
 * state that several steps reassign and that ewexit and dumpFailure read to decide whether to
 * print; the exits in this class go through ewexit with an EXIT code.
 */
package landelia.wizard;

import landelia.BuildConfig;
import landelia.Constants;
import landelia.Log;
import landelia.io.Diag;
import landelia.io.EWFile;
import landelia.util.CryptoUtils;
import landelia.util.EscrowKeyManager;
import landelia.util.FileUtils;
import landelia.util.MessageDigesters;
import landelia.util.PreferenceManager;
import landelia.util.StringUtils;
import landelia.util.SysUtils;
import landelia.util.desktop.DesktopException;
import landelia.util.desktop.DesktopProvider;

import ch.qos.logback.classic.LoggerContext;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.SplashScreen;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Provider;
import java.security.Security;
import java.util.List;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of Encryption Wizard.
 * <br>
 * <code>main()</code> first works out whether a display
 * ({@link java.awt.GraphicsEnvironment}), a console ({@link System#console()})
 * or standard input ({@link System#in}) is available, then parses the command
 * line and starts either the text mode or the GUI.
 */
public class EncryptionWizard {

    /**
     * Starts as the fallback logger so code that runs before logging is configured, including
     * command-line parse errors, can still log; doMain swaps in the class logger once
     * Log.setupLogback has succeeded and Log.getFor returns non-null.
     */
    private static Logger LOGGER = Log.mkfallback();

    /**
     * Set by doMain from the parsed options and read by ewexit; it stays false when the program is
     * started with no arguments.
     */
    private static boolean _saw_verbose = false;

    /**
     * Because System.exit ends the JVM, callers treat this call as the end of the program and
     * place it wherever they need to stop, including inside option callbacks and try blocks.
     */
    public static void ewexit(final EXIT code)
    {
        // A SUCCESS exit is not logged; any other code logs its number and its explanation text,
        // e.g. "Exiting with code 3, problem with the contents of the command line, such as an
        // option typo".
        if (code != EXIT.SUCCESS)
            LOGGER.info(String.format("Exiting with code %d, %s", code.value(), code.user_explanation_code()));
        // to maybe help SLF4J/Logback complain less about dropping some log writes
        // during forceful exit path(s)
        ((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
        System.gc();
        // The --verbose hint is printed only for HARDFAIL, only when console output isn't
        // suppressed (ATTIC), and only when --verbose wasn't given. It is printed before the
        // streams are swapped below, so it still reaches the real stderr.
        if (EXIT.HARDFAIL == code && InformInquire.CURRENT != InformInquire.Interactivity.ATTIC && ! _saw_verbose)
            System.err.println(StringUtils.wrap("Additional error information might be obtainable by adding '--verbose' to the command."));
        // crude attempt to give any final logging a chance to finish
        try {
            // An interrupt during the 50 ms pause is ignored, and the exit proceeds either way.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            Thread.sleep(50);
        } catch (InterruptedException _e) {}
        // swap in a nothing print stream and remove the references to the
        // earlier streams before exiting
        final PrintStream _ps = new PrintStream(FileUtils.nullsink()); // kill both System.err & System.out
        // From here on, anything other threads or shutdown work writes to System.out or System.err
        // is discarded instead of reaching the terminal.
        System.setErr(_ps); System.setOut(_ps); System.gc();
        // now exit for real.
        System.exit(code.value());
    }

    /**
     * Returns a positive integer override for a tunable, or old unchanged. The text comes from
     * Constants.isDebugVal(probe). For example, "4096" returns 4096 and logs the override; "0" or
     * "-5" logs a warning and keeps old; "abc" fails to parse, logs a warning and keeps old; null
     * or empty keeps old without logging.
     */
    public static final int getStaticParam(final String probe, final String desc, final int old)
    {
        int result = old;
        final String val = Constants.isDebugVal(probe);
        if ( (val != null) && ! val.isEmpty())
        {
            try {
                final int proposed = Integer.parseInt(val);
                if (proposed > 0)
                {
                    result = proposed;
                    LOGGER.info("Override {}:  {}", desc, result);
                } else {
                    LOGGER.warn("The {} '{}' isn't positive, not changing.", desc, proposed);
                }
            } catch (NumberFormatException _e) {
                LOGGER.warn("Failed to parse {} '{}', not changing.", desc, val);
            }
        }
        return result;
    }

    /**
     * Renders one throwable as text: a first line from Log.d for t, then one line per stack frame,
     * each with line_prefix in front. With dropToMain, the loop stops after appending the frame
     * for EncryptionWizard.main, so that frame is kept and the launcher frames beneath it are left
     * out.
     */
    private static String stackchunk(final Throwable t, final String line_prefix, final boolean dropToMain)
    {
        final String our_name = EncryptionWizard.class.getName();
        String chunk = line_prefix + Log.d(t) + '\n';
        for (final StackTraceElement ste : t.getStackTrace()) {
            chunk += line_prefix + ste.toString() + '\n';
            if (dropToMain && ste.getClassName().equals(our_name) && ste.getMethodName().equals("main"))
              break;
        }
        return chunk;
    }

    /**
     * Builds a report of the throwable and its numbered chain of causes, and
     * prints it to the console unless running quietly.  With <code>full</code>
     * a bug report notice is appended.
     */
    public static String dumpFailure(final String when, final Throwable t, final boolean full)
    {
        String data = "";
        // Traces are cut at main unless the "stack" debug flag is set, in which case full stacks
        // are printed.
        final boolean dropToMain = ! Constants.isDebug("stack");
        data += "<EW> Serious error (" + when + "), data and stack trace follow:\n";
        data += stackchunk(t, "", dropToMain);
        data += "\n<EW> Chained cause with numbered stack traces follows:  ";
        // The cause chain is walked with a for loop whose initializer renders the first cause,
        // whose condition advances probe, and whose update renders the next cause. The
        // pre-increment numbers causes from 1: if t was caused by A, which was caused by B, A's
        // lines get "[c1] " and B's lines get "[c2] ".
        Throwable probe = t.getCause();
        if (probe == null)
        {
            data += "unknown\n";
        } else {
            int level = 0;
            for (data += stackchunk(probe, "[c" + (++level) + "] ", dropToMain);
                    (probe = probe.getCause()) != null;
                    data += stackchunk(probe, "[c" + (++level) + "] ", dropToMain)) {}
        }
        // The notice is wrapped at 78 columns with every line prefixed by "** ", and it is framed
        // by "**" lines.
        if (full)
            data += "\n**\n" + StringUtils.wrap("This is almost certainly a bug.  Please consider filing a bug report with <helpdesk@mail.example> containing as much information as possible, including the output of running with '--sys-info'.", "\\s+", " ", "\n", "** ", 78) + "**\n";
        // Under ATTIC nothing is printed, but the full report is still built and returned so
        // callers can log it.
        if (InformInquire.CURRENT != InformInquire.Interactivity.ATTIC)
            System.err.println(data);
        return data;
    }

    /**
     * Same report and return value as the three-argument form; this form neither logs nor exits.
     */
    public static String dumpFailure(final String when, final Throwable t) {
        // the bug report notice is only appended outside of debug mode
        return dumpFailure(when, t, ! Constants.isDebug());
    }

    /**
     * Outside ATTIC the report appears twice: once on stderr through dumpFailure and once at error
     * level in the log. Under ATTIC it only goes to the log.
     */
    public static String logFailure(final String when, final Throwable t)
    {
        final String d = dumpFailure(when, t);
        LOGGER.error(d);
        return d;
    }

    /**
     * Registers every command-line action and option on a builder and returns the prepared
     * CommandLine with its --help-explain text attached. Custom options override argSanityCheck to
     * validate their argument: an accepted value comes back normalized, usually lower-cased, while
     * a rejected value is reported through InformInquire.informError and answered with null.
     * getDefault supplies the value used when an optional argument is omitted.
     */
    private static CommandLine setupCommandLineHandler()
    {
        final CommandLine.Builder _b = new CommandLine.Builder();
        _b.action('e', "encrypt", "Encrypt files individually");
        _b.action('a', "archive[=ARCNAME]", "Create an encrypted archive (in ARCNAME.wza if given, or specified by -t if not)");
        _b.action('d', "decrypt", "Decrypt files individually");
        _b.action('x', "expand[=PATH]", "Expand an archive (to PATH if given, or specified by -t if not)");
        _b.action('s', "smart", "Let the Wizard GUI decide what to do based on the input file names, then exit after completion");
        _b.action('G', "genpass[=COUNT]", "Print a (or COUNT) random password(s), then exit");
        _b.option(' ', "genpass-param=FILE", null, "Overrides parameters for the password generator.  FILE may be a brace-enclosed expression instead of a filename, see --help-explain.  This option affects -G, -g, and the generator in the GUI.");
        _b.custom(new CommandLine.Option('H', "hash[=TYPE]", "Print TYPE checksum for each input file", "TYPE can be 'md5' or 'shaX' where X is 1, 2, 256, 384, or 512; sha2 is a synonym for sha256.  TYPE defaults to sha256.", true, true, true) {
            @Override
            public String argSanityCheck(final String in) {
                // MessageDigesters.mapAlgEnum translates the user's hash name, and a null result
                // is taken as an unknown type. The default "SHA256" matches the help text's
                // statement that TYPE defaults to sha256.
                final String ma = MessageDigesters.mapAlgEnum(in);
                if (ma != null)
                    return ma;
                InformInquire.informError("Unknown checksum hash", "'%s' is not a known hash type", in);
                return null;
            }
            @Override
            public String getDefault() {
                return "SHA256";
            }
        });
        _b.option(' ', "sys-info", null, "Print lots of information about the current system and Encryption Wizard edition, then exit.");
        _b.option(' ', "version", "Print version information and exit");
        _b.custom(new CommandLine.Option(' ', "dump-version", null, "Print version information and exit", false, false, false));
        _b.option('h', "help", "Print this help and exit.  Use '-v' before '-h' to see extended help for each option as well as additional/obscure options.");
        _b.option(' ', "help-explain", "Print explanations and examples of using options and exit");
        _b.optionM('v', "verbose", "Turn on additional output for whatever else is happening", "Repeating the option can yield greater details.");
        _b.option('q', "quiet", "Turn off all console output not strictly requested", "Indicate results via exit codes listed in --help-explain.");
        _b.custom(new CommandLine.Option('L', "log=CONTROL", null, "Logging controls used for debugging.", true, false, true));
        _b.custom(new CommandLine.Option('u', "usermode[=MODE]", null, "Force MODE ('gui' or 'text'), see --help-explain.", false, false, true) {
            @Override
            public String argSanityCheck(final String in) {
                // Input is lower-cased first, so "GUI" is accepted and returned as "gui". doMain
                // compares against exactly "gui", which relies on this normalization.
                final String lc = in.toLowerCase();
                if (lc.equals("text") || lc.equals("gui")) return lc;
                InformInquire.informError("Option error", "'%s' is not a supported user mode", lc);
                return null;
            }
            @Override
            public String getDefault() {
                return "text";
            }
        });
        _b.optionM('p', "pass=PASSWORD", "Specify a passphrase for encryption [+] or decryption [1]", null);
        _b.option('g', "randper=FILE", null, "For each input file with -e, generate a random password as the encryption key (or include it as an encryption key if others are also supplied); store the pairs of passwords and input filenames to FILE.");
        _b.option('P', "pin=PASSWORD", "Specify a PIN/passphrase for unlocking private X.509 certificates");
        _b.optionM('k', "x509=FILE", "Read X.509 certificates from FILE for encryption [+] or decryption [1]", null);
        _b.optionM('y', "keychain=KEYCHAIN", "Load KEYCHAIN during startup", "KEYCHAIN must be a .wzk file.");
        _b.option('m', "meta=FILE", "Read/store file metadata in FILE", "Read metadata for encryption and archiving, store metadata for decryption and expansion.  When reading, FILE may be a brace-enclosed expression instead of a filename.");
        _b.option('D', "delete-inputs", null, "Remove input files after processing");
        _b.custom(new CommandLine.Option('r', "secure-delete[=HOW]", "Controls secure file deletion; use '--secure-delete=help' for details", null, false, false, true) {
            @Override
            public String argSanityCheck(final String in) {
                // "on", "off" and "excl" are returned lower-cased. "help" prints the explanation
                // and exits with SUCCESS through ewexit. Any other value is reported and rejected.
                final String lc = in.toLowerCase();
                switch (lc) {
                  case "on":
                  case "off":
                  case "excl":
                    return lc;
                  case "help":
                    System.out.println();
                    System.out.println(StringUtils.wrap("This option controls the use of secure deletion whenever Encryption Wizard needs to remove a file."));
                    System.out.println("-rHOW/--secure-delete[=HOW] where HOW is one of:");
                    System.out.println("    off    Disable secure deletion:");
                    System.out.print(StringUtils.wrap("Plain old file unlinking by the operating system.", "\\s+", " ", "\n", "           ", 80));
                    System.out.println("    on     Enable secure deletion:");
                    System.out.print(StringUtils.wrap("See below for details.  This is the default when 'HOW' is not specified." , "\\s+", " ", "\n", "           ", 80));
                    System.out.println("    excl   Exclusive action:");
                    System.out.print(StringUtils.wrap("Immediately delete all files listed on the command line using secure deletion, then exit.  Encryption Wizard will perform no other actions, including showing the main GUI.", "\\s+", " ", "\n", "           ", 80));
                    System.out.println("    help   Show this text and exit.\n");
                    System.out.println(StringUtils.wrap("The approach here is often described as NISPOM or DoD 5220.22-M but that directive does not in fact specify implementation methods.  The approach actually is described in the DSS Clearing and Sanitization Matrix as \"method D\":  overwriting the contents with a zero (0x00), overwriting with its bitwise complement (0xFF), then overwriting with a random value."));
                    System.out.println(StringUtils.wrap("Encryption Wizard builds a secure hash signature for the random data being written during the third pass.  Then it performs a 4th read-only pass over the data to verify the signature; if they do not match, then it is highly likely that either your storage hardware is failing or your system has already been compromised.  If the signatures match, only then is the file finally deleted."));
                    // The failure exit code is taken from EXIT.SECDELETE, so this text stays in
                    // step with the enum (currently 7).
                    System.out.println(StringUtils.wrap("In the case of --secure-delete=excl the exit code will be zero if all files are successfully erased and removed, or "+EXIT.SECDELETE.value()+" if there are any errors.  Files are left behind on error to permit "+"investigation by the user."));
                    System.out.println(StringUtils.wrap("It should be noted that all file overwriting approaches such as this one meet the DSS criteria for \"clearing\" only.  THIS DOES NOT QUALIFY AS SANITIZING THE FILE, as we are neither degaussing nor physically destroying the storage media."));
                    ewexit(EXIT.SUCCESS);
                    break;
                }
                InformInquire.informError("Option error", "'%s' is not a secure deletion option", lc);
                return null;
            }
            @Override
            public String getDefault() {
                return "on";
            }
        });
        _b.option('c', "compress", "Use compression for encryption and archiving");
        _b.custom(new CommandLine.Option('t', "output=PATH", "Override default output location", "PATH can always be a directory; PATH may be a file if only one file is being output.", false, false, true) {
            @Override
            public String argSanityCheck(final String in) {
                // An empty path is rejected. A bare name containing neither the platform separator
                // nor '/' gets the current directory prepended: "out.wza" becomes "./out.wza" on
                // Unix and ".\out.wza" on Windows, while "dir/out" and absolute paths pass through
                // unchanged.
                if (in.isEmpty()) {
                    InformInquire.informError("Option error", "Output path cannot be empty", in);
                    return null;
                }
                if ( (! in.contains(File.separator)) && (! in.contains("/")) )
                    return "." + File.separator + in;
                return in;
            }
        });
        _b.custom(new CommandLine.Option(' ', "hmac-e17=REACT", null, "Specifies behavior if an HMAC large file Error 17 occurs.  REACT may be 'ignore' to leave the output in place, 'delete' to remove the output file, or 'ask' to prompt the user each time.  The default is 'ask'.", false, false, true) {
            @Override
            public String argSanityCheck(final String in) {
                // Only "ignore", "delete" and "ask" are accepted, after lower-casing. No
                // getDefault override is given here, and the help text names "ask" as the default.
                final String lc = in.toLowerCase();
                switch (lc) {
                case "ignore":
                case "delete":
                case "ask":
                    return lc;
                default:
                    InformInquire.informError("Option error", "'%s' is not a supported reaction", lc);
                    return null;
                }
            }
        });
        _b.option('o', null, "Overwrite existing files unconditionally");
        _b.option('K', "keysize=BITS", null, "Specify key length, see --help-explain");
        // Only registered here; doMain serves it after the AES key-strength probe and exits.
        _b.custom(new CommandLine.Option(' ', "cryptotest", null, "Print the JRE policy for AES key strength and exit.", false, true, false));
        _b.custom(new CommandLine.Option(' ', "run-platform=CMD[:ARG]", null, "Perform platform-specifc command CMD with optional argument ARG, and exit.  Use '--run-platform=help' to see details for the current platform.", false, true, true));
        // Hidden option: runs the Diag utility on the remaining arguments and exits.
        _b.custom(new CommandLine.Option(' ', "file", null, "Run the Diag file(1)-style utility and exit.", false, false, false)).regOnSeen(new CommandLine.Callback() {
            @Override
            public boolean call(final String our_arg, final String[] leftovers) {
                EXIT rc = EXIT.SUCCESS;
                try {
                    Diag.main(leftovers);
                } catch (IOException e) {
                    System.err.println(Log.d(e));
                    rc = EXIT.HARDFAIL;
                }
                ewexit(rc);
                return true;
            }
        });
        // Retired options, kept only to print a notice when they are seen.
        _b.custom(new CommandLine.Option('w', null, null, null, false, false, false)).regOnSeen(new CommandLine.Callback() {
            // Unlike --file, this callback and the one for -l only print a notice to stderr; they
            // return false instead of exiting.
            @Override
            public boolean call(final String our_arg, final String[] leftovers) {
                System.err.println(StringUtils.wrap("The -w option is no longer supported. In fact, we believe it to be unused in real-world applications.  If you have a need for this functionality, please contact us at <helpdesk@mail.example>."));
                return false;
            }
        });
        _b.custom(new CommandLine.Option('l', null, null, null, false, false, false)).regOnSeen(new CommandLine.Callback() {
            @Override
            public boolean call(final String our_arg, final String[] leftovers) {
                System.err.println(StringUtils.wrap("The -l option is no longer needed; Encryption Wizard no longer removes its input files by default.  You can use the -D/--delete-inputs option to remove files after processing, and the -r/--secure-delete option to modify that behavior.  Feedback on this change is welcomed at <helpdesk@mail.example>."));
                return false;
            }
        });

        // The explanation text is printed for --help-explain. Its exit-code table is generated
        // from EXIT.values(), so it lists every enum constant in declaration order, and a new
        // constant shows up there without any edit to this text.
        return _b.prepare().setExplainHelp(new CommandLine.ExplanationHelp() {
            @Override
            public void print(final PrintStream to) {
                to.println("No distinction is made between short and long options.  They can be");
                to.println("intermixed freely:");
                to.println("\t-x --output=../../expanded -q\n");
                to.println("Some options take arguments:");
                to.println("\t--option=ARG\targument is mandatory");
                to.println("\t--option[=ARG]\targument is itself optional and will have a default\n");
                to.println("Mandatory arguments to long options are mandatory for short options too:");
                to.println("\t--pass=MYPASSWORD   <==>   -p MYPASSWORD\n");
                to.println("Short options without arguments can be combined into a group:");
                to.println("\t-c -o -e   <==>   -coe\n");
                to.println("Be careful with grouping short options taking optional arguments:");
                to.println("\t-ox        <==>   '-o' and '-x' (with '-x' taking its default arg)");
                to.println("\t-x o       <==>   '-x' with its default arg, followed by 'o' as");
                to.println("\t                  a filename argument; probably not what you want");
                to.println("\t-xo        <==>   '-x' with an argument of 'o'");
                to.println("When in doubt, use the long form.\n");
                to.println("Long options can be abbreviated if the result is unambiguous:");
                to.println("\t--verbos   <==>   --verbose");
                to.println("\t--verbo    <==>   --verbose");
                to.println("\t--verb     <==>   --verbose");
                to.println("\t--ver      <==>   error, is that --verbose or --version?\n");
                to.println("Option arguments containing spaces or other special punctuation should be\nescaped or quoted, as appropriate for your environment:");
                to.println("\teither -t\"C:\\My Work\\My Files\"");
                to.println("\tor     \"-tC:\\My Work\\My Files\"\n");
                to.println("Options marked with '[+]' can be repeated as appropriate:");
                to.println("\t--hash=md5 --hash=sha256 --hash=sha512\n");
                to.print(StringUtils.wrap("The exit value will be 0 in the case of successful operations, or a positive number in the case of errors.  If an error occurs but -q has been specified, then the only way to determine which error it was is by the exit value:"));
                for (EXIT rv : EXIT.values()) {
                    to.format("\t%d\t%s\n", rv.value(), rv.user_explanation_code());
                }
                to.print('\n');
                to.println(StringUtils.wrap("The -u/--usermode option overrides the type of console interaction and output.  This is typically not needed, and is provided for backwards compatability and unusual situations."));
                to.println(StringUtils.wrap("The -K/--keysize option overrides the choice of AES key length.  The default is to use the stored value from the GUI's advanced options settings (either -K128 or -K256, depending on the edition of Encryption Wizard).  Specifying anything higher than -K128 requires special JRE files as described in the User Manual."));
                to.print(StringUtils.wrap("The -G/--genpass option defaults to using the same parameters as the GUI would have used; if you have not saved special defaults in the GUI, the built-in parameters for your edition will be used.  New parameters may be substituted with --genpass-param=FILE, where FILE has the same format as the saved 'passgen.conf' file.  FILE may also be a brace-enclosed expression instead of a filename, of the form '{TOTAL,UPPER,LOWER,SPECIAL,DIGITS}', for example,"));
                to.println("\t--genpass-param='{12,2,2,0,1}'   <==> no specials at all");
                to.println(StringUtils.wrap("Note that not every parameter can be changed via brace expressions.  Be aware that if your custom edition of Encryption Wizard enforces parameter minimums, they will still apply when --genpass-param is used."));
            }
        });
    }

    /**
     * Runs the startup sequence after main has set the default interactivity. The order matters:
     * parse, choose usermode, set up logging, swap in the class logger, apply --quiet, set the
     * look-and-feel, log INIT lines, handle escrow keys and the crypto probe, handle one-shot
     * options, then dispatch. args is reassigned to the parser's leftovers, and these later become
     * the input file list.
     */
    public static void doMain(String[] args)
    {
        CommandLine.Results seen;
        if (args.length > 0) {
            // the JAR name is the last path component of the JAR location
            final String [] chunks = Constants.JAR_FILE_NAME.split('\\'+File.separator);
            final String jarname = chunks[chunks.length - 1];
            final CommandLine cmdline = setupCommandLineHandler();
            cmdline.setJarName(jarname);
            try {
                // On a parse error, the message is logged through the still-fallback logger, help
                // is printed to stderr, and the program exits with CMDLINE_PARSE.
                args = cmdline.parse(args);
            } catch (IllegalArgumentException ia) {
                final String msg = ia.getMessage();
                if (msg != null && msg.length() > 0) LOGGER.error("IllegalArgumentException while parsing command line:  " + msg);
                cmdline.print_help(System.err, true, false);
                ewexit(EXIT.CMDLINE_PARSE);
            }
            seen = cmdline.getSeenOptions();
            _saw_verbose = seen.seen("verbose");
        } else {
            // With no arguments no parser is built; the empty results report no options seen, so
            // the mode comes solely from the interactivity that main detected.
            seen = CommandLine.Results.emptyCommandLine();
        }
        // Precedence: GUI by default only when WINDOWED; -s/--smart forces GUI; otherwise
        // exclusive actions or --sys-info force text; an explicit --usermode overrides all of
        // these. For example, on a headless machine --usermode=gui sets usermode_gui to true while
        // CURRENT stays TEXTONLY.
        boolean usermode_gui = InformInquire.CURRENT == InformInquire.Interactivity.WINDOWED;
        if (seen.seen("smart")) {
            usermode_gui = true;
            if (Constants.isDebug("cli")) System.err.println("<s/smart> presets usermode to GUI");
        } else if (seen.seenExclusiveActions() || seen.seen("sys-info")) {
            usermode_gui = false;
            if (Constants.isDebug("cli")) System.err.println("exclusive[-ish] action presets usermode to text");
        }
        // an explicit --usermode overrides the choice made above
        if (seen.seen("usermode")) {
            usermode_gui = seen.argFor("usermode").equals("gui");
            // Choosing text mode demotes CURRENT to TEXTONLY, but never changes ATTIC, so a quiet
            // run detected in main stays quiet.
            if (!usermode_gui && InformInquire.CURRENT != InformInquire.Interactivity.ATTIC)
                InformInquire.CURRENT = InformInquire.Interactivity.TEXTONLY;
        }
        // A one-element array used as an out-parameter: Log.setupLogback may store the log file
        // path in it, and the INIT logging below reads it. Repeated -L arguments are joined with
        // commas, and a setup failure exits with CMDLINE_PARSE.
        final String [] logfile = new String[]{ null };
        if (! Log.setupLogback(! usermode_gui || seen.seen("quiet"), StringUtils.join(seen.argsFor("log"), ","), logfile))
            ewexit(EXIT.CMDLINE_PARSE);
        // The recorder starts whenever CURRENT is still WINDOWED, even if text mode has been
        // chosen by an exclusive action. In that case it is thrown away later by
        // Log.discardLogRecorder before the CLI starts.
        if (InformInquire.CURRENT == InformInquire.Interactivity.WINDOWED) Log.startLogRecorder();
        // switch to the class-specific logger once logging is set up
        final Logger LOG = Log.getFor(EncryptionWizard.class);
        // The fallback logger is kept if Log.getFor returns null.
        if (LOG != null) LOGGER = LOG;
        // --quiet silences all console interaction
        if (seen.seen("quiet")) InformInquire.CURRENT = InformInquire.Interactivity.ATTIC;

        // Log.colorSafe is also called again just before text mode starts.
        if (Constants.isDebug() || seen.seen("log")) {
            Log.colorSafe();
        }

        // Runs only while CURRENT is WINDOWED, which includes text-mode runs chosen by exclusive
        // actions, since demotion to TEXTONLY for those happens later.
        if (InformInquire.CURRENT == InformInquire.Interactivity.WINDOWED) {
            try {
                final PreferenceManager PREFS = PreferenceManager.getPreferences();
                String which_laf = null;
                // The stored "guilaf" preference chooses the look-and-feel: "nimbus" selects
                // Nimbus if it is installed and otherwise falls back to the system one with a
                // warning; any other value selects the system look-and-feel.
                final String p_gui_laf = PREFS.get("guilaf");
                final UIManager.LookAndFeelInfo lafs[] = UIManager.getInstalledLookAndFeels();
                String nimbus = null;
                for (UIManager.LookAndFeelInfo lafi : lafs)
                {
                    if ("Nimbus".equals(lafi.getName()))
                        nimbus = lafi.getClassName();
                }
                switch (p_gui_laf.toLowerCase())
                {
                case "nimbus":
                    if (nimbus != null)
                    {
                        which_laf = nimbus;
                    } else {
                        LOGGER.warn("The Nimbus L&F is not installed.");
                        which_laf = UIManager.getSystemLookAndFeelClassName();
                    }
                    break;
                case "system":
                default:
                    which_laf = UIManager.getSystemLookAndFeelClassName();
                    break;
                }
                // Metal-specific fixups
                if (which_laf.equals("javax.swing.plaf.metal.MetalLookAndFeel"))
                {
                    // Turning off bold Metal fonts is applied only when the chosen class is the
                    // Metal look-and-feel.
                    UIManager.put("swing.boldMetal", Boolean.FALSE);
                }
                // Set before setLookAndFeel; this standard property puts the Swing menu bar in the
                // macOS screen menu bar and has no effect on other systems.
                System.setProperty("apple.laf.useScreenMenuBar", "true");
                UIManager.setLookAndFeel(which_laf);
            } catch (Exception e) {
                // An ordinary Exception leaves the interactivity unchanged, so the GUI still comes
                // up with the default look-and-feel.
                LOGGER.warn(dumpFailure("Failed to set system look-and-feel, continuing anyhow.  Error follows.  Consider --usermode or --quiet if this continues.", e));
            } catch (Throwable catastrophe) {
                // A non-Exception Throwable, such as an Error raised while loading the
                // look-and-feel, additionally demotes CURRENT to TEXTONLY.
                LOGGER.warn(dumpFailure("Failed to set system look-and-feel, continuing anyhow in text mode.  Error follows.  Consider --usermode or --quiet if this continues.", catastrophe));
                InformInquire.CURRENT = InformInquire.Interactivity.TEXTONLY;  // abort GUI bringup
            }
        }

        // short and handy logging initialization info
        final String userDir = System.getProperty("user.dir");
        // The INIT lines record the JRE components, working directory, launched class or JAR, Java
        // version, product version, implementation and log file. userDir is also the base for
        // expanding file names below.
        LOGGER.info("INIT; startup {} in {}", StringUtils.join(SysUtils.getRunningJREComponents(), " "), userDir);
        final String command = System.getProperty("sun.java.command");
        // only the launched class or JAR; the arguments may carry passphrases
        LOGGER.info("INIT; command {}", command != null ? command.split(" ", 2)[0] : null);
        LOGGER.info("INIT; JVM {} running {} {}, {}", System.getProperty("java.version"), "Encryption Wizard", Constants.VERSION, Constants.IMPLEMENTATION);
        if (logfile[0] != null) LOGGER.info("INIT; logging to {}", logfile[0]);
        boolean assertions_on = false;
        // The assignment inside the assert runs only when the JVM has assertions enabled, so
        // assertions_on reports the real -ea setting.
        assert assertions_on = true;
        LOGGER.debug("INIT; assertions are {}", assertions_on ? "ON" : "OFF");

        // If both the '-s/--smart' and '-u/--usermode' options have been specified
        // we can safely assume user error, and so report an error and abort.
        if (seen.seen("smart") && seen.seen("usermode") && ! seen.argFor("usermode").equals("gui")) {
            // Reached when -s is combined with a --usermode other than "gui": "-s -utext" exits
            // with CMDLINE_PARSE, while "-s -ugui" is allowed. The check runs after logging setup,
            // so the error goes through informError under the final interactivity.
            InformInquire.informError("Conflicting options", "The '-s' and '-u' options cannot be used together.");
            ewexit(EXIT.CMDLINE_PARSE);
        }

        // Should we or should we not tell the user there was a problem with
        // the escrow keys?
        int escrow_error = 0;

        // Provider versions are boxed as Double for the %f format.
        if (Constants.isDebug("provider")) {
            System.err.println("Security provider preference list is:");
            for (Provider pr : Security.getProviders())
                System.err.format("-> %s version %f\n\t%s\n\n", pr.getName(), Double.valueOf(pr.getVersion()), pr.getInfo());
        }

        // EscrowKeyManager is a singleton
        final EscrowKeyManager ekm = EscrowKeyManager.getManager();
        // escrow_error tells startGUI how escrow loading went: 0 means no problem to show, 1 means
        // the user chose "View Log" after an unusual load, and 2 means a serious error in GUI
        // mode. A text-mode ERROR exits here instead of being recorded.
        switch (ekm.status()) {
        case OKAY_KEYSLOADED:
            {
                final int nk = ekm.size();
                LOGGER.info("INIT; Loaded {} escrow {}.", Integer.valueOf(nk), (nk == 1 ? "key" : "keys"));
            }
            break;
        case UNUSUAL:
            {
                // Any answer below 2, including 1 for "Exit Program", exits with ESCROW_KEYS.
                // Answer 2 continues with escrow_error left at 0, and answer 3 continues with
                // escrow_error set to 1.
                final int i = InformInquire.inquireSimple("Something odd happened while loading the escrow key certificates.  Details are available in Help->Log.", 1, "Exit Program", 2, "Continue", 3, "View Log");
                if (i < 2) ewexit(EXIT.ESCROW_KEYS);
                LOGGER.info("INIT; problems with escrow key manager but user chose to continue");
                if (i == 3) escrow_error = 1;
            }
            break;
        // There is no break here: UNSET logs its warning and then runs the same handling as ERROR.
        case UNSET:
            LOGGER.warn("Escrow key manager didn't complete setup!");
        case ERROR:
            InformInquire.informError("Escrow Key Manager error", "A serious problem occurred while loading the escrow key certificates.  Details are available in Help->Log, which will be displayed before exiting.");
            // In GUI mode the exit is deferred so the GUI can show the log first, as the message
            // promises; text mode exits immediately with ESCROW_KEYS.
            if (usermode_gui) {
                escrow_error = 2;
            } else {
                ewexit(EXIT.ESCROW_KEYS);
            }
            break;
        }

        try {
            // The key-strength description is computed on every run. With --cryptotest it is
            // printed and the program exits with SUCCESS; otherwise it is only logged. Any
            // exception from the probe ends the run with HARDFAIL, with a full dump under
            // --verbose and a short message otherwise.
            final String whine = CryptoUtils.keyStrengthDescription();
            if ( seen.seen("cryptotest")) {
                System.out.println(whine);
                ewexit(EXIT.SUCCESS);
            } else {
                LOGGER.info("INIT; {}", whine);
            }
        } catch (Exception e) {
            if (seen.seen("verbose")) {
                dumpFailure("Could not probe for AES/CBC/PKCS5Padding crypto capabilities?!", e);
            } else {
                InformInquire.informError("Crypto test failure", "Encountered an error when testing cryptography capabilities!  Something is likely very wrong with your Java installation.  You can get more information by re-running this program from a command line with the '--verbose' flag.");
            }
            ewexit(EXIT.HARDFAIL);
        }

        // --sys-info is checked after the crypto probe, so a crypto failure exits before any
        // system information is printed. Sections are headed "== name ==".
        if (seen.seen("sys-info")) {
            SysUtils.gatherSystemInfo(false)
                    .dump(System.out, "\n== ", " ==", "", "");
            ewexit(EXIT.SUCCESS);
        }

        // Demotion happens only here, so the look-and-feel and the escrow prompt above ran under
        // WINDOWED even for text-mode runs started from a desktop.
        if (! usermode_gui)
        {
            if (InformInquire.CURRENT == InformInquire.Interactivity.WINDOWED)
                InformInquire.CURRENT = InformInquire.Interactivity.TEXTONLY;
        }

        if (seen.seen("run-platform")) {
            // The argument is split at the first colon only: "cmd:a:b" gives action "cmd" and
            // argument "a:b"; "cmd:" gives a null argument; ":x" gives an empty action, which is
            // rejected with CMDLINE_PARSE. The action is lower-cased and the argument is not.
            final String [] split = seen.argFor("run-platform").split(":", 2);
            final String plat_action = split[0].toLowerCase();
            String plat_arg = null;
            if (split.length >= 2 && ! split[1].isEmpty())
                plat_arg = split[1];
            if (plat_action.isEmpty()) {
                System.err.println("Platform command cannot be empty.");
                ewexit(EXIT.CMDLINE_PARSE);
            }
            final DesktopProvider dvp = DesktopProvider.getInstance();
            if ("help".equals(plat_action)) {
                // The list alternates option names and descriptions. A null, empty or odd-length
                // list is reported as having no platform actions, and the loop steps by 2 to read
                // each name and description pair.
                final List<String> plat_opts = dvp.getPlatformCLIOpts();
                final int avail = (plat_opts != null ? plat_opts.size() : 0);
                if (plat_opts == null || avail == 0 || avail % 2 != 0) {
                    System.out.format("There are no actions specific to %s in this release.\n", dvp.osLabel());
                    ewexit(EXIT.SUCCESS);
                } else {
                    System.out.format("\nPossible --run-platform actions for %s:\n\n", dvp.osLabel());
                    for (int i = 0; i < avail; i += 2) {
                        final String opt = plat_opts.get(i);
                        final String desc[] = plat_opts.get(i+1).split("\\s+");
                        // The option name in a fixed-width column, followed
                        // by its description word-wrapped to the terminal width.
                        final StringBuilder OP = new StringBuilder(100);
                        // Descriptions are word-wrapped to one less than the terminal width. With
                        // 80 columns, max_width is 79, and a word moves to a new line when the
                        // current length plus the word plus one space would exceed 79.
                        // Continuation lines start with 31 spaces, and a single word longer than
                        // the width still goes on its own line.
                        final int max_width = StringUtils.getColumns() - 1;
                        OP.append(String.format("  %-27s", opt));
                        for (final String chunk : desc) {
                            if (OP.length() + chunk.length() + 1 > max_width) {
                                // This chunk makes it overly long,
                                // shunt out the accumulated text,
                                // clear/pad the leading bit,
                                // and put it on the new line.
                                System.out.println(OP.toString());
                                OP.setLength(0);
                                for (int pad = 31; pad > 0; --pad) OP.append(' ');
                            }
                            OP.append(' ').append(chunk);
                        }
                        System.out.println(OP.toString());
                        System.out.println();
                    }
                }
                // Printed only after a listing, because the no-actions branch has already exited.
                System.out.println(StringUtils.wrap("Optionally, the running log may be captured to 'logfile' for later review by appending '-Lf:logfile' to the command."));
                ewexit(EXIT.SUCCESS);
            }

            // rc starts at HARDFAIL and is changed to SUCCESS after the action is handled, to
            // CMDLINE_PARSE for an unknown action, and back to HARDFAIL on DesktopException. The
            // run always exits here, so --run-platform never reaches file processing.
            EXIT rc = EXIT.HARDFAIL;
            try {
                if (dvp.isKnownPlatformOpt(plat_action)) {
                    dvp.handlePlatformOpt(plat_action, plat_arg);
                    rc = EXIT.SUCCESS;
                } else {
                    System.err.format("Unknown platform option '%s'", plat_action);
                    System.err.println();
                    rc = EXIT.CMDLINE_PARSE;
                }
            } catch (DesktopException dx) {
                InformInquire.informError("Platform command", "Error while processing action '%s':  %s\n", plat_action, dx.getMessage());
                rc = EXIT.HARDFAIL;
            }
            ewexit(rc);
        }

        List<EWFile> PATHS = null;
        try {
            // The leftover arguments are expanded relative to the working directory. An
            // IllegalArgumentException has its message shown as a bad input file, and the program
            // exits with CMDLINE_PARSE.
            PATHS = FileUtils.expandFilenames(userDir, args);
        } catch (IllegalArgumentException iax) {
            InformInquire.informError("Bad input file", iax.getMessage());
            ewexit(EXIT.CMDLINE_PARSE);
        }
        // This is checked only when assertions are enabled.
        assert(PATHS != null);

        // try to hide a splash screen we didn't ask for
        if ( ! usermode_gui ) {
            // Closes a splash screen shown by the launcher in text mode. The two exceptions listed
            // are ignored, so a missing splash-screen facility does not stop the CLI.
            try {
                final SplashScreen splash = SplashScreen.getSplashScreen();
                if (splash != null) splash.close();
                // java.lang.IllegalStateException: No splash screen available
                // java.lang.UnsupportedOperationException: Splash screen functionality isn't available
            } catch (IllegalStateException | UnsupportedOperationException _ex) { }
            // no point collecting logging, no GUI to care
            Log.discardLogRecorder();
            Log.colorSafe();
            // If startCLI returns, the process exits with SUCCESS, so a failure exit code has to
            // come from an ewexit call made during the CLI run.
            CommandLineMode.startCLI(seen, PATHS);
            ewexit(EXIT.SUCCESS);
        } else {
            // The GUI path does not call ewexit, so doMain and then main simply return, leaving
            // the run to whatever startGUI has set going.
            GuiMode.startGUI(seen, PATHS, escrow_error);
        }
    }

    /**
     * Probes the environment before anything else and maps it to a default interactivity: a
     * display gives WINDOWED; no display but standard input or a console gives TEXTONLY; no
     * display and neither of the two gives ATTIC. Any Throwable escaping the rest of startup,
     * including doMain, is logged and turned into an UNCAUGHT exit.
     */
    public static void main(final String[] args)
    {
        try {

            boolean gui_headless;
            try {
                // isHeadless is true when no display is reachable or the java.awt.headless
                // property is set. A HeadlessException is treated the same way.
                gui_headless = GraphicsEnvironment.isHeadless();
            } catch (final HeadlessException he) {
                gui_headless = true;
            }

            boolean has_stdin;
            try {
                // The returned count is ignored; the call only tests whether standard input can be
                // queried, and an IOException marks it as unavailable.
                System.in.available();
                has_stdin = true;
            } catch (final IOException ioe) {
                has_stdin = false;
            }

            // System.console() is null when the JVM has no interactive terminal, for example when
            // its input or output is redirected.
            final boolean has_console = System.console() != null;

            // Without a display, text mode needs standard input or a console;
            // with neither, run with no interaction at all.
            if (gui_headless)
                InformInquire.CURRENT = has_stdin || has_console
                        ? InformInquire.Interactivity.TEXTONLY
                        : InformInquire.Interactivity.ATTIC;
            else
                InformInquire.CURRENT = InformInquire.Interactivity.WINDOWED;

            if (Constants.isDebug("launch"))
                System.err.format("gui_headless %B, has_stdin %B, has_console %B, default interactivity %S\n", Boolean.valueOf(gui_headless), Boolean.valueOf(has_stdin), Boolean.valueOf(has_console), InformInquire.CURRENT.name());

            // Install an unhandled exception handler that logs a stack trace,
            // then passes the exception on to any previous handler.
            final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new LogCatcher("EW main") {
                @Override
                public void uncaughtException(final Thread t, final Throwable e) {
                    super.uncaughtException(t, e);
                    if (prev != null)
                        prev.uncaughtException(t, e);
                }
            });

            // Entered when any of the version, implementation or JAR-location constants equals its
            // "<UNKNOWN ...>" value. The system look-and-feel is tried so the error dialog looks
            // native; if that throws, the message is shown in text form instead.
            if (Constants.VERSION.equals("<UNKNOWN VERSION>") || Constants.IMPLEMENTATION.equals("<UNKNOWN IMPLEMENTATION>") || Constants.JAR_FILE_NAME.equals("<UNKNOWN LOCATION>")) {
                if (InformInquire.CURRENT == InformInquire.Interactivity.WINDOWED) {
                    try {
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                        System.setProperty("apple.laf.useScreenMenuBar", "true");
                    } catch (Throwable nogui) {
                        InformInquire.CURRENT = InformInquire.Interactivity.TEXTONLY;
                    }
                }
                String mailme = "helpdesk@mail.example";
                // A build-specific contact, when present, is named before the general helpdesk.
                if (BuildConfig.contact != null) mailme = BuildConfig.contact + " or " + mailme;
                // Of the launch command, only the launched class or JAR is shown; the arguments
                // may carry passphrases.
                InformInquire.informError("JAR access failure", "Encryption Wizard's own JAR file is either damaged or in a very unusual location.  Please check that the file has not been corrupted.##If you are running the JAR from a network location, it is strongly recommended to copy the JAR to a local temporary drive first.  If this is not feasible and you are on Windows, it is recommended to map the network location to a drive letter, and run the JAR from the mapped drive.  Using UNC network paths ('\\\\server\\path\\to\\EW.jar') is discouraged as they are not stable enough for Encryption Wizard.##You may also contact " + mailme + " if you have already tried these steps without success.  Include the following text block in your message:" + "##[%s] [%s] [%s] [%s]", Constants.VERSION, Constants.IMPLEMENTATION, Constants.JAR_FILE_NAME, String.valueOf(System.getProperty("sun.java.command")).split(" ", 2)[0] );
                // The run ends with CANCEL before doMain, so no command line is parsed.
                ewexit(EXIT.CANCEL);
            }
            // ewexit calls made inside doMain end the JVM through System.exit and do not reach the
            // catch below.
            doMain(args);
        } catch (final Throwable err) {
            // Last-resort catch for anything escaping doMain(); log it so the
            // user has a chance of figuring out what went wrong.
            logFailure("backstop catch", err);
            // Exit code 4 tells scripts that an unexpected exception ended the run.
            ewexit(EXIT.UNCAUGHT);
        }

    }

    /**
     * Logs an uncaught exception through logFailure with a label naming the thread. For example,
     * label "EW main", thread "worker" with id 12 gives "failure in EW main thread 'worker', id
     * 12". Because it uses logFailure, the report also goes to stderr unless the run is ATTIC.
     */
    public static class LogCatcher implements Thread.UncaughtExceptionHandler {
        private String label;

        public LogCatcher(final String label) {
            this.label = label;
        }

        @Override
        public void uncaughtException(final Thread t, final Throwable e) {
            EncryptionWizard.logFailure(String.format("failure in %s thread '%s', id %d", label, t.getName(), Long.valueOf(t.getId())), e);
        }
    }

    /**
     * Process exit codes. value() is what ewexit passes to System.exit, and
     * user_explanation_code() is both the text ewexit logs and the text listed by --help-explain.
     * The codes run 0 to 8 in declaration order with no duplicates.
     */
    public static enum EXIT {
        SUCCESS( 0, "success"),
        JAVA_VERSION(1, "insufficient Java Runtime Environment version"),
        HARDFAIL( 2, "generic unrecoverable error"),
        CMDLINE_PARSE(3, "problem with the contents of the command line, such as an option typo"),
        UNCAUGHT(4, "uncaught exception (our programming mistake)"),
        CANCEL(5, "user-requested cancel, possibly indirectly"),
        NOFIPS(6, "FIPS 140-2 module strictly required but failed to load"),
        SECDELETE(7, "secure file deletion failure"),
        ESCROW_KEYS(8, "error handling escrow keys"),
        ;
        private final int _val;
        private final String _uc;

        private EXIT(final int v, final String uc) { _val = v; _uc = uc; }

        public int value() { return _val; }
        public String user_explanation_code() { return _uc; }
    };
}
