/*
 * Configures logback at startup from a comma-separated control string and hands out loggers tagged
 * with a category. setupLogback reads the file and GUI patterns and turns each directive into a
 * deferred task. It then resets and reconfigures the shared LoggerContext from an XML resource,
 * and only after that runs the tasks, which set levels, want flags and extra file appenders.
 * getFor reads the want flags at call time to choose between a plain category logger and a
 * ThresholdLogger. colorSafe, makeFileLogger and fetchLogRecorderInfo rely on state that
 * setupLogback fills in, and the recorder methods attach to or detach from ROOT.
 */
package landelia;

import landelia.util.StringUtils;
import landelia.util.SysUtils;
import landelia.util.desktop.DesktopProvider;
import landelia.util.desktop.LinuxDesktopProvider;
import landelia.util.desktop.MacDesktopProvider;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.recovery.ResilientFileOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.DefaultListModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.org.lidalia.sysoutslf4j.context.LogLevel;
import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

public final class Log {
    /**
     * The ordinal of a category indexes want and the filenames array in setupLogback, and its
     * upper-case name is the logger name prefix; a directive such as wzdio:on matches WZDIO
     * through Cat.valueOf on the upper-cased text.
     */
    public enum Cat {
        GENERAL,
        SUBPROCESS,
        PREFS,
        WZDIO,
        SMARTCARD,
        PASSGEN,
    }

    /**
     * Shared logback context, reset and reconfigured by setupLogback; every logger, appender and
     * layout made here is bound to it.
     */
    private static final LoggerContext logFactoryContext;
    /**
     * want[cat.ordinal()] tells getFor whether a category logs at every level; only GENERAL starts
     * true, and the deferred tasks in setupLogback change the others.
     */
    private static final boolean[]     want = new boolean[Cat.values().length];
    /**
     * The FILEBase appender from the XML config, stopped right after configuration; it serves as a
     * template whose pattern and append flag each new file appender copies.
     */
    private static FileAppender<ILoggingEvent> baseFileAppender;
    /**
     * Layout patterns read from config/log.properties; null until setupLogback has loaded them.
     */
    private static String baseFilePattern;
    private static String       guiPattern;
    /**
     * Makes colorSafe one-shot: once set, later calls return at once.
     */
    private static boolean   strippedHighlighting = false;
    // Log recorder model, only set while the recorder is running
    private static Object   GUILOG = null;

    static {
        for (int i = 0; i < want.length; ++i) { want[i] = false; }
        want[Cat.GENERAL.ordinal()] = true;

        // The cast holds only when logback is the SLF4J binding, otherwise class initialization
        // fails.
        logFactoryContext = (LoggerContext)LoggerFactory.getILoggerFactory();
    }

    /**
     * Third directive field that turns off additivity, so the category's events no longer reach
     * ROOT's appenders, such as the console, the f main log file and the log recorder.
     */
    private static final String NO_ADDITIVE_SUBARG = "nocon";

    /**
     * Logger names are CAT.fully.qualified.ClassName, so logback treats them as children of the
     * category logger that setupLogback configures. When the category's flag is off, GENERAL. is
     * prefixed as well, placing the logger under GENERAL, and it is wrapped so that trace and
     * debug are dropped. The flag is read only here, so loggers fetched before setupLogback keep
     * the form they got.
     */
    public static final Logger getFor(final Cat cat, final Class<?> cls) {
        final int catord = cat.ordinal();

        final String key = cat.toString() + '.' + cls.getName();

        ch.qos.logback.classic.Logger logger = logFactoryContext.getLogger(key);
        if (want[catord]) { return logger; }

        return new ThresholdLogger(logFactoryContext.getLogger(Cat.GENERAL.toString() + "." + key));
    }

    /**
     * Shorthand for the GENERAL category, which starts enabled.
     */
    public static final Logger getFor(final Class<?> cls) {
        return getFor(Cat.GENERAL, cls);
    }

    // LOGFILE NAMING
    // A %N in the file name is replaced by the first counter value (1, 2, ...) that gives a file
    // not yet existing. Both / and the platform separator may be used as path separators.
    private static final String makeFileLogger(final ch.qos.logback.classic.Logger   logger,
                                               final String                        filename) {
        // Requires setupLogback to have set baseFileAppender; before that this line throws
        // NullPointerException.
        final String filePattern = ((PatternLayoutEncoder)baseFileAppender.getEncoder()).getPattern();
        assert baseFilePattern.equals(filePattern);

        final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(logFactoryContext);
        encoder.setPattern(filePattern);
        encoder.start();

        String logFileName = filename;
        // Example: logs/run-%N.log with run-1.log and run-2.log present splits into dir logs and
        // name run-%d.log, tries 1 and 2, and settles on logs/run-3.log.
        if (logFileName.contains("%N")) {
            // Separators are unified to / so that one lastIndexOf finds the directory on any
            // platform; with no directory the counter is checked against the current directory.
            final String s = logFileName.replace(File.separatorChar, '/');
            String dir = ".";
            final int sep = s.lastIndexOf('/');
            if (sep > -1) {
                dir = s.substring(0, sep);
                logFileName = s.substring(sep+1);
            } else {
                logFileName = s;
            }
            logFileName = logFileName.replace("%N", "%d");
            final Path dest = Paths.get(dir);
            int attempt = 1;
            Path pth;
            do {
                pth = dest.resolve(String.format(logFileName, attempt++));
            } while(Files.exists(pth));
            // Converted back to the platform separator before the path goes to the appender.
            logFileName = pth.toString().replace('/', File.separatorChar);
        }

        final FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setContext(logFactoryContext);
        // Named after the logger, e.g. ROOTFile for the main log or WZDIOFile for a category log.
        appender.setName(logger.getName() + "File");
        appender.setFile(logFileName);
        appender.setEncoder(encoder);
        // Follows the template, so files are appended to or truncated as the XML config says.
        appender.setAppend(baseFileAppender.isAppend());
        appender.start();
        logger.addAppender(appender);

        // Returns the absolute path logback actually opened, which the help output of setupLogback
        // reports.
        return ((ResilientFileOutputStream)appender.getOutputStream()).getFile().getAbsolutePath();
    }

    /**
     * Keeps the console, adds no file logger and maps verbose to the v directive; the file-name
     * slot is a throwaway array.
     */
    public static final boolean setupLogbackAllDefault(final boolean verbose) {
        return setupLogback(false, verbose ? "v" : null, new String[1]);
    }

    /**
     * mainLogfileName is an out-parameter whose slot 0 receives the path from the f directive.
     * Returns false on a missing resource, a config error, a failing directive or a help request,
     * and true otherwise.
     */
    public static final boolean setupLogback(final boolean missingConsole,
                                             final String  controlString,
                                             final String[] mainLogfileName
                                            ) {

        // PATTERNS
        try (InputStream ins = SysUtils.getEWStream("config/log.properties")) {
            final Properties props = new Properties();
            props.load(ins);

            baseFilePattern = props.getProperty("EW_LOG_FILEPAT");
            guiPattern      = props.getProperty("EW_LOG_GUIPAT");
        } catch (IOException ex) { ex.printStackTrace(); return false; }

        // CONTROL VARIABLES
        boolean want_help = false;
        // Default threshold handed to the XML as EW_LOG_DEFAULT_LEVEL; + and v raise it to ALL.
        Level   newLevel  = Level.INFO;
        // Directives only queue work here, because the reset below would wipe levels and appenders
        // set earlier, and makeFileLogger needs the template appender that the XML provides.
        final List<Callable<Boolean>> tasks = new ArrayList<>(want.length);
        // Per-category file paths, indexed by ordinal, used only by the help listing.
        final String[] filenames = new String[want.length];

        // PARSE CONTROL STRING
        if (controlString != null) {
         final String[] directives = controlString.split(",");
         for (final String dir : directives) {
          // The limit of 3 keeps any further colons in the third field; e.g. wzdio:wz.log:nocon
          // gives [wzdio, wz.log, nocon].
          final String[] args = dir.split(":", 3);
          final String cntrl = args[0].toLowerCase();
          switch (cntrl) {
              case "+":
                newLevel = Level.ALL;
                break;
              // There is no break, so r also does everything v does.
              case "r":
                SysOutOverSLF4J.sendSystemOutAndErrToSLF4J(LogLevel.DEBUG, LogLevel.DEBUG);
                // Wraps the current System.err, which sysout-over-slf4j has just replaced, and
                // routes raw byte writes through print; the single-byte form maps each byte to one
                // char.
                System.setErr(new PrintStream(System.err, true) {
                            @Override public void write(int     b){          ((PrintStream)out).print((char)(b & 0xFF)); }
                            @Override public void write(byte[] buf, int off,int len){((PrintStream)out).print(new String(buf,off,len)); }
                        });
              case "v":
                newLevel = Level.ALL;
                // Besides the level, the task sets ROOT to ALL and turns on every category after
                // index 0; GENERAL is already on.
                tasks.add(new Callable<Boolean>() { public Boolean call() {
                            Log.logFactoryContext.getLogger("ROOT").setLevel(Level.ALL);
                            for (int i = 1; i < Log.want.length; ++i) { Log.want[i] = true; }
                            return true;
                        } });
                break;
              case "f":
                // An f with a missing or empty file name is ignored without notice.
                if (args.length >= 2 && !args[1].isEmpty()) {
                    tasks.add(new Callable<Boolean>() {
                            public Boolean call() {
                                mainLogfileName[0] =
                                    Log.makeFileLogger(Log.logFactoryContext.getLogger("ROOT"),args[1]);
                                return true;
                            } });
                }
                break;
              case "?":
                want_help = true;
                break;
              default:
                // Any other word is taken as a category name. It is only checked against Cat when
                // its task runs, so an unknown name fails setup after logback is already
                // reconfigured.
                Boolean want_cat = true; // BASIC ENABLE/DISABLE
                // Second piece is either on/off (yes/no, enable/disable) or a log file name
                String filename = null;
                if (args.length > 1 && !args[1].isEmpty()) {
                    // Example: wzdio:off disables WZDIO, wzdio:wz.log enables it and also logs it
                    // to wz.log, and wzdio alone just enables it.
                    switch (args[1].toUpperCase()) {
                        case   "ON": case "YES": case "ENABLE" : want_cat = true;  break;
                        case  "OFF": case  "NO": case "DISABLE": want_cat = false; break;
                        default: filename = args[1];                               break;
                    }
                }
                // Copied into finals so the anonymous task can capture them.
                final Boolean final_want_cat = want_cat;
                final String  final_filename = filename;
                final String  final_subargs  =  (args.length > 2 && !args[2].isEmpty())   ? args[2]    : "";
                // PROCESS CATEGORY SETUP
                tasks.add(new Callable<Boolean>() {
                        public Boolean call() {
                            final Cat cat;
                            try { cat = Cat.valueOf(cntrl.toUpperCase()); }
                            catch (IllegalArgumentException ex) {
                                System.err.format("Unknown logging category '%s'\n", cntrl);
                                return false;
                            }
                            final int order = cat.ordinal();
                            Log.want[order] = final_want_cat;
                            // Level ALL on the category logger also opens every CAT.Class logger
                            // below it that has no level of its own.
                            if (final_want_cat) { // ON SETUP
                                final ch.qos.logback.classic.Logger logger =
                                    Log.logFactoryContext.getLogger(cat.toString());
                                logger.setLevel(Level.ALL);
                                if (final_subargs.equals(NO_ADDITIVE_SUBARG)) {
                                    logger.setAdditive(false); /* Disable ROOT propagation */
                                }
                                if (final_filename != null) {
                                    filenames[order] = Log.makeFileLogger(logger,final_filename);
                                }
                            } else { // OFF SETUP
                                // This silences only CAT.* loggers obtained while the flag was on;
                                // loggers that getFor hands out from now on live under GENERAL.
                                Log.logFactoryContext.getLogger(cat.toString()).setLevel(Level.OFF);
                            }
                            return true;
                        } });
                break;
          }
         }
        }

        // LOGBACK SETUP
        try (InputStream xml = SysUtils.getEWStream("config/logback.xml")) {
            final JoranConfigurator jc = new JoranConfigurator();
            jc.setContext(logFactoryContext);
            // reset drops earlier levels, appenders and properties, so the property is put after
            // it and before doConfigure reads it.
            logFactoryContext.reset();
            logFactoryContext.putProperty("EW_LOG_DEFAULT_LEVEL", newLevel.levelStr);
            jc.doConfigure(xml);
            if (missingConsole) {
                // The appender is stopped, not detached, so it stays on ROOT but writes nothing.
                logFactoryContext.getLogger("ROOT").getAppender("CONSOLE").stop();
            }
            // The template hangs on a dedicated _PLACEHOLDER logger; it is stopped so that it
            // never writes, while makeFileLogger still reads its encoder and append flag.
            baseFileAppender = (FileAppender<ILoggingEvent>)
                    logFactoryContext.getLogger("_PLACEHOLDER").getAppender("FILEBase");
            baseFileAppender.stop();
        } catch (JoranException | IOException je) {
            je.printStackTrace();
            return false;
        }

        // PROCESS TASKS
        for (Callable<Boolean> task : tasks) {
            try { if (!task.call()) { return false; } }
             catch (Exception ex) { ex.printStackTrace(); return false; }
        }

        // CONFIRM AND SHOW HELP
        if (want_help) {
            final Cat[]    cats = Cat.values();
            final String[] catNames = new String[cats.length];
            for (int i = 0; i < cats.length; ++i) { catNames[i] = cats[i].name().toLowerCase(); }
            System.err.println(">> controls +(thlds), v(thlds,cats), r, f:file, cat:file:nocon");
            System.err.format(">> categories %s\n", StringUtils.join(catNames, ", "));
            if (mainLogfileName[0] != null) {
                System.err.format(">> main logfile %s\n", mainLogfileName[0]);
            }
            for (int i = 0; i < cats.length; ++i) {
                final Cat cat = cats[i];
                final int order = cat.ordinal();
                if (want[order]) {
                    System.err.format(">> active %s%s\n", cat.name(),
                                      (filenames[order]!=null) ? (" to "+filenames[order]) : "");
                }
            }
            return false;
        }

        return true;
    }

    //--------------------------------------------------
    // COLOR SAFENESS (strip highlighting from console output)
    //--------------------------------------------------
    public static final void colorSafe() {
        if (strippedHighlighting) { return; }
        if (System.getenv("TERM") != null) { return; }
        final DesktopProvider desktop = DesktopProvider.getInstance();
        // Strip highlighting unless on Linux or Mac
        if (!(desktop instanceof LinuxDesktopProvider)
                && !(desktop instanceof   MacDesktopProvider)) {
            final PatternLayoutEncoder encoder = (PatternLayoutEncoder)
                ((ConsoleAppender)Log.logFactoryContext.getLogger("ROOT").getAppender("CONSOLE")).getEncoder();
            final String oldPattern = encoder.getPattern();
            // Strips each %highlight(...) wrapper followed by a space, e.g. %highlight(%-5level)
            // %msg becomes %-5level %msg; the lazy match ends at the first ) followed by a space.
            final String newPattern = oldPattern.replaceAll("%highlight\\((.+?)\\) ", "$1 ");
            encoder.setPattern(newPattern);
            // Restarting the encoder makes it rebuild its layout from the new pattern.
            encoder.start();
            strippedHighlighting = true;
        }
    }

    //-------------------------------------------------
    // LOG RECORDER GUI DATA PROVISION
    //-------------------------------------------------
    public static final Object[] fetchLogRecorderInfo() {
        final PatternLayout gui = new PatternLayout();
        gui.setContext(Log.logFactoryContext);
        gui.setPattern(guiPattern);
        gui.start();

        final PatternLayout base = new PatternLayout();
        base.setContext(Log.logFactoryContext);
        base.setPattern(baseFilePattern);
        base.start();

        return new Object[] {
         GUILOG,
         gui,
         base
        };
    }

    //----------------------------------------------------------
    // LOG RECORDER: START GUI LOG RECORDING
    //----------------------------------------------------------
    public static final void startLogRecorder() {
        // Replaces any earlier model reference, and each call attaches a further appender named
        // Log Recorder to ROOT.
        final DefaultListModel  modelVector = new DefaultListModel();
        GUILOG = modelVector;
        // Pre-size the model; this is not a size limit.
        modelVector.ensureCapacity(20);
        final AppenderBase<ILoggingEvent> rec = new AppenderBase<ILoggingEvent>() {
            // Receives each event that reaches ROOT; events from categories set to nocon never
            // arrive here.
            @Override protected void append(final ILoggingEvent event) {
                // The event outlives this call inside the model, so its message and caller data
                // are fixed now, while they can still be computed.
                event.prepareForDeferredProcessing();
                event.getCallerData();
                modelVector.addElement(event);
            } };
        rec.setContext(logFactoryContext);
        rec.setName("Log Recorder");
        rec.start();
        logFactoryContext.getLogger("ROOT").addAppender(rec);
    }

    /**
     * Does nothing when no recorder runs; otherwise it stops and detaches the first appender found
     * under the recorder's name and drops the model reference.
     */
    public static final void discardLogRecorder() {
        if (GUILOG == null) { return; }

        final ch.qos.logback.classic.Logger logger  = logFactoryContext.getLogger("ROOT");
        final Appender                      rec     = logger.getAppender("Log Recorder");

        if (rec != null) {
            rec.stop();
            logger.detachAppender(rec);
        }

        GUILOG  =  null;
    }

    //--------------------
    // EXCEPTION DISPLAYS
    //--------------------
    public static final String d(final Throwable threx) {
        if (threx == null) { return "<<null exception>>"; }
        final Class<?> excls = threx.getClass();
        final String exname = excls.getCanonicalName();
        return "[" + ((exname != null) ? exname : excls.getName()) + "]: <<" + threx.getMessage() + ">>";
    }

    /**
     * Uses none of the static state here, so it works before or after setupLogback.
     */
    public static final Logger mkfallback() {
        return new FallbackLogger(System.err);
    }
}
