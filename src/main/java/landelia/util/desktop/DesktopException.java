/*
 * Unchecked exception for desktop integration errors; the varargs constructor builds its message
 * through String.format with the given arguments.
 */
package landelia.util.desktop;

public class DesktopException extends RuntimeException {

    public DesktopException() {
    }

    public DesktopException(String msg, Throwable exp) {
        super(msg, exp);
    }

    public DesktopException(String msg) {
        super(msg);
    }

    public DesktopException(String fmt, Object... args) {
        super(String.format(fmt, args));
    }

    public DesktopException(Throwable exp) {
        super(exp);
    }

}
