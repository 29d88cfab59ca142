/*
 * Gathers process-wide helpers: a class loader for bundled resources, one JVM shutdown hook that
 * runs registered cleanup callbacks, self-relaunch of the running program, and a snapshot of
 * version, OS, environment, system property and smartcard details. Callers hand cleanups to
 * registerCleanup, which puts them in a shared list that the hook walks at exit, newest first.
 * relaunchProgram builds on this by registering the new launch as a cleanup before exiting.
 * gatherSystemInfo fills an SI, formatting each entry with addLine, and SI.dump prints those lists
 * under fixed headings.
 */
package landelia.util;

import landelia.BuildConfig;
import landelia.Constants;
import landelia.Log;
import landelia.io.jaxb.SmartCardLibraries;
import landelia.io.jaxb.SmartCardLibrary;
import landelia.util.desktop.Command;
import landelia.util.desktop.DesktopProvider;
import landelia.wizard.EncryptionWizard;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class SysUtils {

    private static final ClassLoader _LOADER;
    static {
        try {
            // A throwaway CleanupFunc yields the loader that loaded these classes; a null result
            // means the bootstrap loader, so the system loader is used instead.
            ClassLoader ld = new CleanupFunc(null, null).getClass().getClassLoader();
            if (ld == null) {
                ld = ClassLoader.getSystemClassLoader();
            }
            _LOADER = ld;
            // Only reported on stderr, so class initialization still completes.
            if (_LOADER == null) {
                System.err.println("SysU classloader remains null, no recovery");
            }
        } catch (Exception ex) {
            // A failure here leaves SysUtils uninitialized, and later uses of the class get
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(ex);
        }
    }

    /* EW-specific cleanup functions whose lifetime matches that of the JVM.
    They are all run from a single shutdown hook. */
    private static final List<CleanupFunc> _CLEANUP = new LinkedList<>();
    static {
        // real thread fn. uses _CLEANUP which is declared above
        final PrintStream stderr = System.err;
        // System.err is captured at class initialization, so the hook writes there even if
        // System.err is replaced later; all cleanups run one after another on this single hook
        // thread.
        Runtime.getRuntime().addShutdownHook(new Thread("EW_Shutdown") {

            // Read once, when the hook object is built during class initialization.
            private boolean debugging = Constants.isDebug("launch");

            @Override
            public void run() {
                if (debugging) {
                    stderr.format("## running %d shutdown action(s)...\n", _CLEANUP.size());
                }

                // the fns are registered to go interlaced order, so iterating the list just works
                for (CleanupFunc cfn : _CLEANUP) {
                    // Each callback is isolated: a failure is reported and the loop moves on to
                    // the next callback.
                    boolean go = false;
                    String err = null;
                    try {
                        if (cfn.fn != null) {
                            if (debugging) {
                                stderr.format("## running cleanup <<%s>>\n", cfn.label);
                            }
                            Integer rv = cfn.fn.call(stderr);
                            // Only 0 counts as success; a null return unboxes into a
                            // NullPointerException, which the catch below reports like any other
                            // failure.
                            go = rv == 0;
                            if (!go) {
                                err = "return code was " + rv.toString();
                            }
                        } else {
                            // nothing to run, so nothing to report
                            go = true;
                        }
                    } catch (Exception ex) {
                        go = false;
                        err = Log.d(ex);
                    } finally {
                        if (!go) {
                            stderr.format("## shutdown error during <<%s>>; %s\n", cfn.label, err);
                        }
                    }
                }
                if (debugging) {
                    stderr.format("## all shutdown hooks complete\n");
                }
            }
        });
    }

    /**
     * Synchronized so concurrent registrations do not interleave on the LinkedList; inserting at
     * index 0 makes the hook run callbacks in reverse registration order, so registering A then B
     * runs B first.
     */
    public static synchronized void registerCleanup(String label, CleanupCallback cb) {
        // add to top, so we get interlaced cleanup order.
        _CLEANUP.add(0, new CleanupFunc(label, cb));

    }

    public static URL getEWResource(String identifier) {
        // The lookup is under the res/ folder of the loader, and the result is null when nothing
        // is found, as with ClassLoader.getResource.
        return _LOADER.getResource("res/" + identifier);
    }

    public static InputStream getEWStream(String identifier) {
        // Unlike getEWResource, identifier is resolved from the loader root with no res/ prefix;
        // loadTextResource adds that prefix itself.
        return _LOADER.getResourceAsStream(identifier);
    }

    public static String loadTextResource(String identifier) throws IOException {
        try (Scanner scan = new Scanner(getEWStream("res/" + identifier))) {
            // The \A delimiter (start of input) makes the whole stream one token; an empty
            // resource has no token and yields null.
            return scan.useDelimiter("\\A").hasNext() ? scan.next() : null;
        }
    }

    /** \returns a list with the path to the java command that is running
     * this code inserted at the front.
     */
    public static List<String> getRunningJREComponents() {
        // Example: with JVM arguments -Xmx512m and -agentlib:jdwp=..., the result is the java
        // executable followed by -Xmx512m, since any argument containing -agentlib is dropped.
        LinkedList<String> javacmd = new LinkedList<>();

        javacmd.add(DesktopProvider.getInstance().getJavaExe());

        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (!arg.contains("-agentlib")) {
                javacmd.add(arg);
            }
        }
        return javacmd;
    }

    public static void relaunchProgram(String extraArgs, final Runnable doImmediately) {

        // Holds the main class or jar followed by the program arguments, separated by whitespace.
        String cmd = System.getProperty("sun.java.command");
        if (cmd == null) {
            throw new RuntimeException("The running JVM does not have the support required to restart itself.  (Is this an older non-Hotspot JVM?)");
        }

        List<String> javacmd = SysUtils.getRunningJREComponents();
        // The executable is taken off the list because Command keeps it apart from its arguments.
        String exe = javacmd.remove(0);
        String[] cmdparts = cmd.split("\\s+");
        // Example: "app.jar --x" becomes JVM options, -jar, JAR_FILE_NAME, --x; "pkg.Main --x"
        // becomes JVM options, -cp, the quoted class path, pkg.Main, --x.
        if (cmdparts[0].toLowerCase().endsWith(".jar")) {
            javacmd.add("-jar");
            javacmd.add(Constants.JAR_FILE_NAME);
        } else {
            // doing pathcp style
            javacmd.add("-cp");
            // the classpath of the running program
            javacmd.add("\"" + System.getProperty("java.class.path") + "\"");

            // add the classname
            javacmd.add(cmdparts[0]);
        }
        for (int i = 1; i < cmdparts.length; i++) {
            javacmd.add(cmdparts[i]);
        }
        // Extra arguments are split on whitespace and appended after the original program
        // arguments.
        if (extraArgs != null) {
            String[] extra = extraArgs.split("\\s+");
            for (String s : extra) {
                javacmd.add(s);
            }
        }

        final Command command = new Command("restart JRE launch", exe, javacmd);
        // The new process is started from the shutdown hook, not here, so it begins only as this
        // JVM shuts down; sitting at the front of the list, it runs before every cleanup
        // registered earlier.
        SysUtils.registerCleanup("JRE relaunch", new CleanupCallback() {
            @Override
            public Integer call(PrintStream err) throws Exception {
                command.exec();
                return 0;
            }
        });

        // Runs before the exit call, and before the relaunch command is started.
        if (doImmediately != null) {
            doImmediately.run();
        }
        Log.getFor(EncryptionWizard.class).info("RESTARTING WITH  {}", command);
        EncryptionWizard.ewexit(EncryptionWizard.EXIT.SUCCESS);
    }

    // -------------------------------------- SYSINFO COLLECTION ---

    private static void addLine(List<String> to, String... items) {
        // Null or empty items add no line at all.
        if (items == null || items.length == 0) {
            return;
        }
        final StringBuilder sb = new StringBuilder(100);
        for (String item : items) {
            if (item == null) {
                item = "|null|";
            }
            // Each item is followed by one space, and line breaks become a backslash plus n or r,
            // keeping each entry on one output line; for example, "Path:" and "/a" give "Path: /a
            // ".
            sb.append(item.replaceAll("\\n", "\\\\n").replaceAll("\\r", "\\\\r"))
                    .append(' ');
        }
        to.add(sb.toString());
    }

    public static SI gatherSystemInfo(final boolean forEmail) {
        final SI si = new SI();
        String s = BuildConfig.source;
        // Only the build source is escaped for email; angle brackets in other values stay as they
        // are.
        if (forEmail) {
            s = s.replaceAll("\\<", "&lt;").replaceAll("\\>", "&gt;");
        }
        {
            List<String> glob = new ArrayList<>();
            addLine(glob, "Version:", Constants.VERSION);
            addLine(glob, "Implementation:", Constants.IMPLEMENTATION);
            addLine(glob, "Configuration Short Name:", Constants.CONFIG_TAG);
            addLine(glob, "Configuration Source:", s);

            DesktopProvider dtp = DesktopProvider.getInstance();

            addLine(glob, "OS Family:", dtp.osFamily());
            addLine(glob, "Data Path:",
                    dtp.getApplicationDataPath(false).toString());
            addLine(glob, "Desktop Path:",
                    dtp.getDesktopPath());

            // Several label/value pairs share one Crypto line, such as "Crypto: cjm_isloaded true
            // high false <provider> ekeys# 2 ".
            addLine(glob, "Crypto:",
                    "cjm_isloaded", Boolean.toString(CryptoJManager.isLoaded),
                    "high", Boolean.toString(CryptoUtils.unlimitedKeys()),
                    CryptoUtils.Crypto_provider,
                    "ekeys#", Integer.toString(EscrowKeyManager.getManager().size()));

            si.general = glob;
        }

        {
            // The TreeMap sorts variables by name, giving a stable output order.
            SortedMap<String, String> env = new TreeMap<>(System.getenv());
            List<String> envs = new ArrayList<>(env.size());
            for (String k : env.keySet()) {
                addLine(envs, k, "=", env.get(k));
            }
            si.env = envs;
        }

        {
            Properties props = System.getProperties();
            SortedMap<String, String> sysprops = new TreeMap<>();
            // stringPropertyNames skips entries whose key or value is not a String.
            for (final String key : props.stringPropertyNames()) {
                sysprops.put(key, props.getProperty(key));
            }
            List<String> sysp = new ArrayList<>(sysprops.size());
            for (String k : sysprops.keySet()) {
                addLine(sysp, k, "=", sysprops.get(k));
            }
            si.sysprops = sysp;
        }

        {
            List<String> lcfgs = new ArrayList<>();
            SmartCardLibraries scl = null;
            // A null library configuration leaves the section as an empty list rather than null,
            // which dump relies on; the provider section below follows the same rule.
            if ((scl = ((SmartCardImpl) SmartCard.getSmartCard()).getSmartCardLibs()) != null) {
                for (SmartCardLibrary lib : scl.getLibrary()) {
                    addLine(lcfgs, "Name:", lib.getName(), "OS:", lib.getOs(), "Path:", lib.getPath());
                }
            }
            si.sclibs = lcfgs;
        }

        {
            List<String> lprovs = new ArrayList<>();
            List<Pkcs11EWProvider> scp = null;
            if ((scp = ((SmartCardImpl) SmartCard.getSmartCard()).getProviders()) != null) {
                for (Pkcs11EWProvider provider : scp) {
                    addLine(lprovs, "Name:", provider.getProvider().getName(),
                            "Path:", provider.getLibraryPath(),
                            provider.getProvider().getInfo());
                }
            }
            si.scprovs = lprovs;
        }

        return si;
    }

    /**
     * Snapshot filled by gatherSystemInfo; the private constructor keeps creation inside SysUtils.
     */
    public static class SI {

        public List<String> general;
        public List<String> sclibs;
        public List<String> scprovs;
        public List<String> env;
        public List<String> sysprops;
        /**
         * Stamped at construction in local time with a numeric zone offset.
         */
        public final String gathered = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date());

        private SI() {
        }

        /**
         * Prints the timestamp, then six headed sections in fixed order: general, environment,
         * system properties, smartcard libraries, smartcard providers and an end marker. pre and
         * post wrap each heading, and itempre and itempost wrap each entry, so the same data can
         * go out as plain text or markup; all five lists must be non-null.
         */
        public void dump(final PrintStream dest,
                final String pre, final String post, final String itempre, final String itempost) {
            dest.format("Gathered %s\n", gathered);
            dest.println();

            // general stuff

            dest.print(pre);
            dest.print("Encryption Wizard");
            dest.println(post);
            for (String st : general) {
                dest.print(itempre);
                dest.print(st);
                dest.println(itempost);
            }

            // env
            dest.print(pre);
            dest.print("Environment Variables");
            dest.println(post);
            for (String st : env) {
                dest.print(itempre);
                dest.print(st);
                dest.println(itempost);
            }

            // system props
            dest.print(pre);
            dest.print("System Properties");
            dest.println(post);
            for (String st : sysprops) {
                dest.print(itempre);
                dest.print(st);
                dest.println(itempost);
            }

            // sc libs
            dest.print(pre);
            dest.print("Smartcard Library Configuration");
            dest.println(post);
            for (String st : sclibs) {
                dest.print(itempre);
                dest.print(st);
                dest.println(itempost);
            }

            // sc prov
            dest.print(pre);
            dest.print("Smartcard Providers");
            dest.println(post);
            for (String st : scprovs) {
                dest.print(itempre);
                dest.print(st);
                dest.println(itempost);
            }

            dest.print(pre);
            dest.print("End of system information");
            dest.println(post);

        }

    }

    /**
     * Pairs a label used in shutdown messages with a callback; a null callback counts as a
     * successful no-op when the hook runs.
     */
    private static class CleanupFunc {

        public final String label;
        public final CleanupCallback fn;

        public CleanupFunc(String l, CleanupCallback d) {
            label = l;
            fn = d;
        }

    }

    /**
     * Function type taking any number of untyped arguments.
     */
    public interface CallableN<V> {

        public V call(Object... args) throws Exception;

    }

    /**
     * Function type with one typed argument; CleanupCallback narrows it to a PrintStream in and an
     * Integer status out.
     */
    public static interface Callable1<A, V> {

        public V call(A arg) throws Exception;

    }

    /** Function for cleanup callbacks.  returns != 0 is failed, 0 is success.
     */
    public interface CleanupCallback extends Callable1<PrintStream, Integer> {

    }

}
