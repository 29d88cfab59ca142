/*
 * Unchecked exception for command-line argument problems, with constructors mirroring
 * RuntimeException plus one that formats its message.
 */
package landelia.wizard;

/**
 * Indicate problems parsing command-line arguments.
 */
@SuppressWarnings("serial")
class CLIException extends RuntimeException
{
	public CLIException() { super(); }
	public CLIException(String msg, Throwable cause) { super(msg, cause); }
	public CLIException(String msg) { super(msg); }
	/**
	 * A call with only one string picks the single-String constructor, so formatting happens only
	 * when arguments follow.
	 */
	public CLIException(final String format, final Object... args)
	{
		super(String.format(format, args));
	}
	public CLIException(Throwable cause) { super(cause); }
}
