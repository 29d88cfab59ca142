/*
 * Everything goes to the one PrintStream given at construction, and only info, warn and error
 * produce output. Each public info, warn and error method builds a FormattingTuple and passes it
 * with its level name to emit, which writes the line, the throwable's stack trace if there is one,
 * and flushes. The placeholder forms go through slf4j's MessageFormatter. The plain-message and
 * Throwable forms wrap the text untouched.
 */
package landelia;

import java.io.PrintStream;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * A logger for use before logback is set up: info, warn and error lines go straight to a
 * PrintStream in the console appender's layout ("LEVEL message"), with any throwable's stack
 * trace after them.  Trace and debug are dropped, as ThresholdLogger does.  Markers are ignored.
 */
class FallbackLogger extends MarkerIgnoringBase {
    private final PrintStream out;

    public FallbackLogger(final PrintStream out) {
        this.out = out;
        // name is the field inherited from the slf4j base class, so getName() returns "FALLBACK"
        // for every instance.
        this.name = "FALLBACK";
    }

    private void emit(final String level, final FormattingTuple ft) {
        // Locking the stream keeps one message line, its stack trace and the flush together, so
        // output from another thread that also locks the stream cannot land between them.
        synchronized (out) {
            // %-5s pads the level to five characters, so "INFO" and "WARN" take a trailing space
            // and "ERROR" fits exactly, lining messages up: "INFO  started" versus "ERROR
            // started".
            out.format("%-5s %s%n", level, ft.getMessage());
            if (ft.getThrowable() != null) ft.getThrowable().printStackTrace(out);
            // The flush makes each message visible at once even when the stream does not flush by
            // itself.
            out.flush();
        }
    }

    @Override public boolean isTraceEnabled() { return false; }
    @Override public boolean isDebugEnabled() { return false; }
    @Override public boolean  isInfoEnabled() { return true; }
    @Override public boolean  isWarnEnabled() { return true; }
    @Override public boolean isErrorEnabled() { return true; }

    @Override public void trace(String msg) {}
    @Override public void trace(String format, Object arg) {}
    @Override public void trace(String format, Object arg1, Object arg2) {}
    @Override public void trace(String format, Object... arguments) {}
    @Override public void trace(String msg, Throwable t) {}

    @Override public void debug(String msg) {}
    @Override public void debug(String format, Object arg) {}
    @Override public void debug(String format, Object arg1, Object arg2) {}
    @Override public void debug(String format, Object... arguments) {}
    @Override public void debug(String msg, Throwable t) {}

    @Override public void info(String msg) { emit("INFO", new FormattingTuple(msg)); }
    @Override public void info(String format, Object arg) { emit("INFO", MessageFormatter.format(format, arg)); }
    @Override public void info(String format, Object arg1, Object arg2) { emit("INFO", MessageFormatter.format(format, arg1, arg2)); }
    /**
     * With arrayFormat, a Throwable left over as the last argument after all {} placeholders are
     * filled is taken as the tuple's throwable, so emit prints its stack trace.
     */
    @Override public void info(String format, Object... arguments) { emit("INFO", MessageFormatter.arrayFormat(format, arguments)); }
    /**
     * The message is used as is and is not scanned for {} placeholders.
     */
    @Override public void info(String msg, Throwable t) { emit("INFO", new FormattingTuple(msg, null, t)); }

    @Override public void warn(String msg) { emit("WARN", new FormattingTuple(msg)); }
    @Override public void warn(String format, Object arg) { emit("WARN", MessageFormatter.format(format, arg)); }
    @Override public void warn(String format, Object arg1, Object arg2) { emit("WARN", MessageFormatter.format(format, arg1, arg2)); }
    @Override public void warn(String format, Object... arguments) { emit("WARN", MessageFormatter.arrayFormat(format, arguments)); }
    @Override public void warn(String msg, Throwable t) { emit("WARN", new FormattingTuple(msg, null, t)); }

    @Override public void error(String msg) { emit("ERROR", new FormattingTuple(msg)); }
    @Override public void error(String format, Object arg) { emit("ERROR", MessageFormatter.format(format, arg)); }
    @Override public void error(String format, Object arg1, Object arg2) { emit("ERROR", MessageFormatter.format(format, arg1, arg2)); }
    @Override public void error(String format, Object... arguments) { emit("ERROR", MessageFormatter.arrayFormat(format, arguments)); }
    @Override public void error(String msg, Throwable t) { emit("ERROR", new FormattingTuple(msg, null, t)); }
}
