/*
 * Wraps an SLF4J logger so that trace and debug are dropped while info, warn and error pass
 * through unchanged. Log.getFor returns it for categories whose want flag is off, wrapping the
 * GENERAL.-prefixed logger, so those categories still report info and above. The enabled checks
 * match the forwarding: trace and debug report false and the others ask the delegate, so call
 * sites that check first skip building messages that would be dropped.
 */
package landelia;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * The delegate's own level and appenders still apply to whatever is forwarded, so info may be
 * filtered out there as well.
 */
class ThresholdLogger implements Logger {
    /**
     * Set once in the constructor; getName and every forwarded call go to it.
     */
    private final Logger delegate;

    public ThresholdLogger(final Logger delegate) {
        this.delegate = delegate;
    }

    /**
     * Yields the GENERAL.-prefixed name that Log.getFor passes in, not the bare category name.
     */
    @Override public String getName() { return delegate.getName(); }

    /**
     * Fixed false regardless of the delegate, matching the no-op trace and debug methods below.
     */
    @Override public boolean isTraceEnabled() { return false; }
    @Override public boolean isDebugEnabled() { return false; }
    @Override public boolean  isInfoEnabled() { return delegate.isInfoEnabled(); }
    @Override public boolean  isWarnEnabled() { return delegate.isWarnEnabled(); }
    @Override public boolean isErrorEnabled() { return delegate.isErrorEnabled();}

    /**
     * Marker variants follow the same split: false for trace and debug, the delegate for the rest.
     */
    @Override public boolean isTraceEnabled(Marker marker) { return false; }
    @Override public boolean isDebugEnabled(Marker marker) { return false; }
    @Override public boolean  isInfoEnabled(Marker marker) { return delegate.isInfoEnabled(marker); }
    @Override public boolean  isWarnEnabled(Marker marker) { return delegate.isWarnEnabled(marker); }
    @Override public boolean isErrorEnabled(Marker marker) { return delegate.isErrorEnabled(marker); }

    /**
     * Every trace overload discards its arguments, so no formatting or throwable handling takes
     * place.
     */
    @Override public void trace(final String msg) {}
    @Override public void trace(final String format, final Object arg) {}
    @Override public void trace(final String format, final Object arg1, final Object arg2) {}
    @Override public void trace(final String format, final Object... arguments) {}
    @Override public void trace(final String msg, final Throwable t) {}

    @Override public void trace(final Marker marker, String msg) {}
    @Override public void trace(final Marker marker, String format, Object arg) {}
    @Override public void trace(final Marker marker,
                                String format, Object arg1, Object arg2) {}
    @Override public void trace(final Marker marker,
                                String format, Object... argArray) {}
    @Override public void trace(final Marker marker, String msg, Throwable t) {}

    /**
     * Debug is dropped the same way as trace, with or without a marker.
     */
    @Override public void debug(String msg) {}
    @Override public void debug(String format, Object arg) {}
    @Override public void debug(String format, Object arg1, Object arg2) {}
    @Override public void debug(String format, Object... arguments) {}
    @Override public void debug(String msg, Throwable t) {}

    @Override public void debug(Marker marker, String msg) {}
    @Override public void debug(Marker marker, String format, Object arg) {}
    @Override public void debug(Marker marker,
                                String format, Object arg1, Object arg2) {}
    @Override public void debug(Marker marker,
                                String format, Object... arguments) {}
    @Override public void debug(Marker marker, String msg, Throwable t) {}


    /**
     * Info and above forward their arguments unchanged, so the delegate decides level filtering
     * and output.
     */
    @Override public void info(String msg) { delegate.info(msg); }
    @Override public void info(String format, Object arg) { delegate.info(format, arg); }
    @Override public void info(String format, Object arg1, Object arg2) { delegate.info(format, arg1, arg2); }
    /**
     * The varargs array is passed on as is, so a trailing Throwable is still treated as the
     * exception by the delegate.
     */
    @Override public void info(String format, Object... arguments) { delegate.info(format, arguments); }
    @Override public void info(String msg, Throwable t) { delegate.info(msg, t); }

    @Override public void info(Marker marker, String msg) { delegate.info(marker, msg); }
    @Override public void info(Marker marker, String format, Object arg) { delegate.info(marker, format, arg); }
    @Override public void info(Marker marker, String format,
                               Object arg1, Object arg2) { delegate.info(marker, format, arg1, arg2); }
    @Override public void info(Marker marker, String format,
                               Object... arguments) { delegate.info(marker, format, arguments); }
    @Override public void info(Marker marker, String msg, Throwable t) { delegate.info(marker, msg, t); }


    /**
     * Warn forwards exactly like info.
     */
    @Override public void warn(String msg) { delegate.warn(msg); }
    @Override public void warn(String format, Object arg) { delegate.warn(format, arg); }
    @Override public void warn(String format, Object arg1, Object arg2) { delegate.warn(format, arg1, arg2); }
    @Override public void warn(String format, Object... arguments) { delegate.warn(format, arguments); }
    @Override public void warn(String msg, Throwable t) { delegate.warn(msg, t); }

    @Override public void warn(Marker marker, String msg) { delegate.warn(marker, msg); }
    @Override public void warn(Marker marker, String format, Object arg) { delegate.warn(marker, format, arg); }
    @Override public void warn(Marker marker, String format,
                               Object arg1, Object arg2) { delegate.warn(marker, format, arg1, arg2); }
    @Override public void warn(Marker marker, String format,
                               Object... arguments) { delegate.warn(marker, format, arguments); }
    @Override public void warn(Marker marker, String msg, Throwable t) { delegate.warn(marker, msg, t); }


    /**
     * Error forwards exactly like info and warn.
     */
    @Override public void error(String msg) { delegate.error(msg); }
    @Override public void error(String format, Object arg) { delegate.error(format, arg); }
    @Override public void error(String format, Object arg1, Object arg2) { delegate.error(format, arg1, arg2); }
    @Override public void error(String format, Object... arguments) { delegate.error(format, arguments); }
    @Override public void error(String msg, Throwable t) { delegate.error(msg, t); }

    @Override public void error(Marker marker, String msg) { delegate.error(marker, msg); }
    @Override public void error(Marker marker, String format, Object arg) { delegate.error(marker, format, arg); }
    @Override public void error(Marker marker, String format,
                                Object arg1, Object arg2) { delegate.error(marker, format, arg1, arg2); }
    @Override public void error(Marker marker, String format,
                                Object... arguments) { delegate.error(marker, format, arguments); }
    @Override public void error(Marker marker, String msg, Throwable t) { delegate.error(marker, msg, t); }
}
