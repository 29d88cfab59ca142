package landelia;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/** @summary Verifies that EW can be loaded on the current system, and launches it.
    @notes EW requires Java 7 or newer.  This class avoids Java 7-specific language
	elements so that it can load on older runtimes, report an outdated Java version,
	and otherwise forward control to landelia.wizard.EncryptionWizard, showing an error
	to the screen if that fails. */
public class CheckLoad
{
	/** Exit code when launch is aborted. */
	private static final int EXITCODE = 1;

	/** Whether or not we've established a L&F on the way to the final GUI. */
	private static boolean guilaf = false;

	/** Whether or not 'launch' is being debugged. */
	private static final boolean debug;

	/** Cached Class handle for landelia.CheckLoad. */
	static Class checkLoadClass;
	/** Cached Class handle for String[], the argument type of main. */
	static Class stringArrayClass;

	static
	{
		// Only the presence of "launch" anywhere in AFRL_EW_DEBUG matters here; "gui,launch" turns
		// this logging on, while "gui:1" alone leaves it off.
		final String dbgbits = System.getenv("AFRL_EW_DEBUG");
		debug = (dbgbits != null) && dbgbits.contains("launch");
	}

	public static void main(final String[] args)
		throws Throwable
	{
		// AFRL_EW_OVERPROP is a comma-separated list of key:value pairs; "a:1,b:2" sets property a
		// to "1" and b to "2". Only the text between the first and second colon becomes the value;
		// an entry with none, such as "a" or "a:", sets the property to "".
		final String overPropStr = System.getenv("AFRL_EW_OVERPROP");
		if (overPropStr != null)
		{
			//We do this copy, with a chained parent reference, so that we can modify these
			//and still have it revert back to the JVM's default if the property isn't set
			final Properties props = new Properties(System.getProperties());
			final String[] props2set = overPropStr.split(",");
			for (int i = 0; i < props2set.length; ++i)
			{
				final String[] keyVal = props2set[i].split(":");
				final String val = (keyVal.length > 1) ? keyVal[1] : "";
				debugLog("overriding property " + keyVal[0] + " with " + val);
				props.setProperty(keyVal[0], val);
			}
			//Goodbye, previous set of properties...
			System.setProperties(props);
		}

		// The runtime check comes first, so on an old runtime the user only gets the message and
		// exit code 1.
		if (!isValidJava())
		{
			outdated();
			System.exit(EXITCODE);
		}

		if (checkLoadClass == null)
			checkLoadClass = classForName("landelia.CheckLoad");
		// EncryptionWizard is reached only by name through reflection, so CheckLoad itself carries
		// no link to it and any loading failure is reported through dumpexit.
		final ClassLoader loader = checkLoadClass.getClassLoader();

		final Class<?> ewcl;
		final Method ewmain;

		try
		{
			debugLog("loadClass landelia.wizard.EncryptionWizard");
			ewcl = loader.loadClass("landelia.wizard.EncryptionWizard");
		}
		catch (final Throwable t)
		{
			dumpexit(t);
			return;
		}

		try
		{
			debugLog("getMethod main()");
			if (stringArrayClass == null)
				stringArrayClass = classForName("[Ljava.lang.String;");
			ewmain = ewcl.getMethod("main",  new Class[]{stringArrayClass});
		}
		catch (final Throwable t)
		{
			dumpexit(t);
			return;
		}

		try
		{
			// The copied arguments are wrapped in a one-element Object[], so invoke passes the
			// whole array as main's single parameter.
			final String[] margs = new String[args.length];
			System.arraycopy(args, 0, margs, 0, args.length);
			final Object[] margs2 = new Object[]{margs};
			// The wizard runs on its own non-daemon thread, so main returns right after start and
			// the JVM stays up for the wizard. Any failure inside main ends the process through
			// dumpexit.
			final Thread t = new Thread("EW_Primary")
			{
				public void run()
				{
					try
					{
						ewmain.invoke(null, margs2);
					}
					catch (final InvocationTargetException ite)
					{
						//The actual exception is wrapped in the invocation exception.
						dumpexit(ite.getCause());
					}
					catch (final Throwable t)
					{
						dumpexit(t);
					}
				}
			};
			t.setDaemon(false);
			debugLog(Thread.currentThread().getName() + " invoking");
			t.start();
		}
		catch (final Throwable t)
		{
			dumpexit(t);
			return;
		}

		debugLog("finished");
	}

	/** Returns TRUE if this JVM is on or newer than 1.7. */
	private static boolean isValidJava()
	{
		String javaVer = System.getProperty("java.version");
		debugLog("currently running JRE " + javaVer);
		String[] javaSplit = javaVer.split("[^0-9]+");
		int major = Integer.parseInt(javaSplit[0]);
		// newer runtimes may report a bare major version such as "21"
		int minor = (javaSplit.length > 1) ? Integer.parseInt(javaSplit[1]) : 0;

		// "1.8.0" gives major 1 and minor 8 and passes; "17.0.2" gives major 17 and passes at
		// once, as does an early-access "22-ea"; "1.6.0" fails.
		if (major > 1)
			return true;
		if (major == 1 && minor >= 7)
			return true;
		return false;
	}

	private static void gui(final String message)
	{
		try
		{
			// The system look and feel is set at most once, however often gui is called.
			if (!guilaf)
			{
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				guilaf = true;
			}
			JOptionPane.showMessageDialog(null, message, "Incorrect Java Runtime", JOptionPane.ERROR_MESSAGE);
		}
		catch (final Exception e)
		{
			//no GUI available; the message was already written to stderr
		}
	}

	private static void outdated()
	{
		final String message =
			"This version of Encryption Wizard requires\nJava 7 (JRE 1.7) or newer.  You seem to be\n"
			+ "using " + System.getProperty("java.version") + ".";
		System.err.println(message);
		CheckLoad.gui(message);
	}

	private static void dumpexit(Throwable t)
	{
		// A null throwable, such as an invocation failure with no cause, exits with code 1 and
		// prints nothing.
		if (t == null)
			System.exit(EXITCODE);
		if (debug)
		{
			// The whole cause chain is printed, outermost first.
			Throwable cause = t;
			while (cause != null)
			{
				cause.printStackTrace();
				System.err.println("caused by");
				cause = cause.getCause();
			}
			System.err.println("<end of chain>");
		}
		final String message = "**\n"
			+ "** A truly unexpected error was encountered during EW startup.\n"
			+ "** This really, really shouldn't happen.  Please report this\n"
			+ "** as a bug to bug-reports@ewsupport.example with the following:\n"
			+ "**\n"
			+ "** " + t.getClass().getName() + "::" + t.getMessage() + "\n"
			+ "**\n"
			+ "** Please include as much information as possible about your\n"
			+ "** computer and how you launched Encryption Wizard.\n"
			+ "**\n";
		System.err.println(message);
		CheckLoad.gui(message);
		// The exit happens only after the dialog above is closed, since showMessageDialog blocks.
		System.exit(EXITCODE);
	}

	private static void debugLog(final String message)
	{
		if (debug)
			System.err.println("**launch>> " + message);
	}

	static Class classForName(String className) throws Throwable
	{
		// ClassNotFoundException is rethrown as NoClassDefFoundError, keeping the original as its
		// cause.
		try { return Class.forName(className); }
		catch (ClassNotFoundException cnfe){ throw new NoClassDefFoundError().initCause(cnfe); }
	}

}
