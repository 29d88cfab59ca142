package landelia.util.desktop;

import landelia.Constants;
import landelia.Log;
import landelia.util.StringUtils;
import landelia.util.Thunk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/** Manages subprocess execution.
 */
public class Command {

    private final String _label;
    private final String _executable;
    private final List<String> _args;
    private boolean _doFinestLogging = true;

    /**
     * Null varargs means no arguments.
     */
    public Command(String fullname, String executable, String... args) {
        this(fullname, executable, (args != null ? Arrays.asList(args) : Collections.<String>emptyList()));
    }

    public Command(String fullname, String executable, List<String> args) {
        // Label and executable are required. Arguments are copied, so later edits to the caller's
        // list have no effect.
        if ((fullname == null) || (executable == null)) {
            throw new NullPointerException();
        }
        _label = fullname;
        _executable = executable;
        _args = new LinkedList<>(args);
    }

    public void doFinestLogging(boolean yes) {
        _doFinestLogging = yes;
    }

    public String label() {
        return _label;
    }

    public String executable() {
        return _executable;
    }

    /**
     * Returns the live list; changes affect later runs.
     */
    public List<String> args() {
        return _args;
    }

    /**
     * Starts the process without waiting, with stderr merged into stdout. Returns null if starting
     * fails, after logging. The caller must read the output and manage the process.
     */
    public Process exec() {
        Logger LOGGER = Log.getFor(Log.Cat.SUBPROCESS, Command.class);

        List<String> commandLine = new LinkedList<>(_args);
        // Prepended to a copy so _args keeps only the arguments.
        commandLine.add(0, _executable);

        try {
            ProcessBuilder pb = new ProcessBuilder(commandLine);
            pb.redirectErrorStream(true);
            if (_doFinestLogging && LOGGER.isTraceEnabled()) {
                String[] sa = commandLine.toArray(new String[]{});
                LOGGER.trace("[{}]! {}", _label, StringUtils.join(sa, " "));
            }
            return pb.start();
        } catch (IOException e) {
            logExecExp(LOGGER, "Failed to start subprocess " + _label, e);
            return null;
        }
    }

    /** Executes this command to completion.  Sends output to the Logger of
     * this class.  If a custom logger setup is established for Cat.SUBPROCESS,
     * this can be tailored.
     */
    public int execute() {
        return executeImpl(null);
    }

    /** Executes this command to completion, appending all output to &lt;output&gt;.
     */
    @SuppressWarnings("LocalVariableHidesMemberVariable")
    public int execute(final List<String> output) {
        // With null output the command runs with no listener.
        Thunk<String, ?> lineListener = null;
        if (output != null) {
            lineListener = new Thunk<String, Void>() {

                @Override
                protected Void thunk(String line) throws Exception {
                    output.add(line);
                    return null;
                }
            };
        }
        return executeImpl(lineListener);
    }

    @SuppressWarnings("LocalVariableHidesMemberVariable")
    public int execute(final PrintStream output) {
        Thunk<String, ?> lineListener = null;
        if (output != null) {
            lineListener = new Thunk<String, Void>() {

                @Override
                protected Void thunk(String line) throws Exception {
                    output.println(line);
                    return null;
                }
            };
        }
        return executeImpl(lineListener);
    }

    /** Executes this command as a subprocess.  Any (trimmed) lines written to the process' stdout
     * are delivered to the (optional) callback.
     *
     * Returns the integer returned by the subprocess or -1 if the command could not
     * be run successfully.
     *
     * Sends all subprocess output to the logger for this instance's class,
     * at TRACE level.  Also sends the return value to the same logger at
     * TRACE level on completion.
     */
    private int executeImpl(Thunk<String, ?> lineListener) {
        String line;
        Logger LOGGER = Log.getFor(Log.Cat.SUBPROCESS, Command.class);

        // -1 is returned when the process cannot start or its exit code is unavailable.
        int returnValue = -1;
        Process p = exec();

        if (p == null) {
            return returnValue;
        }

        try {
            // Reading to EOF drains the merged output so the child cannot block on a full pipe.
            try (BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                while ((line = input.readLine()) != null) {
                    // Blank lines are logged nowhere and never reach listeners.
                    if ((line = line.trim()).length() > 0) {
                        if (_doFinestLogging) {
                            LOGGER.trace("[{}]> {}", _label, line);
                        }
                        /* Broadcast the line to any listeners.  Listeners get
                         * the line trimmed and non-empty.
                         */
                        if (lineListener != null) {
                            // A callback exception stops reading and destroys the process through
                            // the catch below.
                            lineListener.passTo(line).call();
                        }
                    }
                }
            }
        } catch (IOException e) {
            logExecExp(LOGGER, "I/O error reading subprocess output", e);
            p.destroy();
        } catch (Exception e) {
            logExecExp(LOGGER, "Callback error reading subprocess output", e);
            p.destroy();
        }

        try {
            // EOF may come before exit, so this waits for the process to end.
            returnValue = p.waitFor();
        } catch (IllegalThreadStateException e) {
            logExecExp(LOGGER, "Process unfinished still!", e);
        } catch (InterruptedException e) {
            logExecExp(LOGGER, "Interrupted while waiting for process exit", e);
        } finally {
            // destroy is called on every path, even after a normal exit.
            p.destroy();
        }
        LOGGER.trace("[{}]= {}", _label, returnValue);
        return returnValue;
    }

    private void logExecExp(Logger logger, String msg, Throwable ex) {
        // Full stack traces appear only in debug mode; otherwise a one-line summary is logged.
        if (Constants.isDebug()) {
            logger.warn(msg, ex);
        } else {
            logger.warn("{};  {}", msg, Log.d(ex));
        }
    }

    @Override
    public String toString() {
        // For args ["a","b"], the result ends with "args[(0)a| (1)b| ]]".
        String format = "[name=%s, exec=%s, args[%s]]";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _args.size(); ++i) {
            sb.append(String.format("(%d)%s| ", i, _args.get(i)));
        }
        return "Command" + String.format(format, _label, _executable, sb.toString());
    }

}
