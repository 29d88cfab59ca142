package landelia;

import landelia.util.JarUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** Random number of odds and ends declared as fields of this core class. */
public final class Constants
{
	/** Used to specify the version number of this product. */
	public static final String VERSION;
	/** Used to specify implementation specific details. */
	public static final String IMPLEMENTATION;
	/** Used to refer to EW by name. */
	public static final String EW = "Encryption Wizard";
	/** Used to similarly refer to EW by name and implementation details. */
	public static final String EWFULL;
	/** Lower-cased "Short-Name" from the JAR manifest main section, or "standard". */
	public static final String CONFIG_TAG;
	/** Origin number parsed from the build source string; 0 if absent or invalid. */
	public static final short ORIGIN;

	/** Name of the EW JAR file. */
	public static final String JAR_FILE_NAME;

	/** File extensions. */
	public static final String EXTENSION_SINGLE = ".wzd";
	/** \see EXTENSION_SINGLE */
	public static final String EXTENSION_ARCHIVE = ".wza";
	/** \see EXTENSION_SINGLE */
	public static final String EXTENSION_KEYCHAIN = ".wzk";

	/** Base name for EW resources. */
	public static final String RESOURCE_NAME = "EncryptionWizard";

	/** Whether or not this is a development version of the program. */
	private static final boolean _isDevel;
	/** Whether or not debugging is enabled through AFRL_EW_DEBUG. */
	private static final boolean _isDebug;
	/**
	 * This map is filled only in the static block. Each key maps to the text after its first
	 * colon, or to "" when no colon is given.
	 */
	private static final Map<String,String> _isDebugValues = new HashMap<String,String>();

	static
	{
		String dbgbits = System.getenv("AFRL_EW_DEBUG");
		// Any non-empty value enables general debugging, even if none of its tokens is known.
		_isDebug = (dbgbits != null) && !dbgbits.isEmpty();

		/*
			AFRL_EW_DEBUG is a comma-separated list of items, each either "key" or "key:value".
			Example:  "launch,gui:1,lang:unknown".
		 */
		if (_isDebug)
		{
			try
			{
				//split on a comma
				Scanner scan = new Scanner(dbgbits).useDelimiter(",\\s*");
				try
				{
					while (scan.hasNext())
					{
						String next = scan.next();
						// The limit of 2 keeps later colons in the value: "lang:a:b" maps lang to
						// "a:b". A repeated key keeps its last value.
						String[] elst = next.split(":",2);

						_isDebugValues.put(elst[0], ((elst.length > 1) ? elst[1] : ""));
					}
				}
				finally
				{
					//always true from previous
					if (scan != null)
						scan.close();
				}
			}
			//stop parsing silently if the scanner runs out of elements
			catch (NoSuchElementException e) { }
			catch (IndexOutOfBoundsException e) { System.err.format("failed AFRL_EW_DEBUG:  %s::%s\n", e.getClass().getName(), e.getMessage()); }
			catch (IllegalStateException e)     { System.err.format("failed AFRL_EW_DEBUG:  %s::%s\n", e.getClass().getName(), e.getMessage()); }

			// isDebug reads _isDebug and the map, so it only works after both have been set above.
			if (isDebug("launch"))
			{
				System.err.println("++launch>> debug map as follows:");
				for (Map.Entry<String,String> ent : _isDebugValues.entrySet())
					System.err.format("++launch>>   %s:%s\n", ent.getKey(), ent.getValue());
				System.err.println("++launch>> debug map ends");
			}
		}

		// A build counts as development only when the first colon-separated field is exactly
		// "DEV".
		final String[] full = BuildConfig.source.split("\\:");
		_isDevel = full[0].equals("DEV");

		short pre_ORIGIN = 0;

		// ORIGIN comes from the second field when it starts with 'm': "m42" gives 42. Non-numeric
		// text or a number outside 0..32767 leaves it at 0.
		try
		{
			final String sub = full[1];

			if (sub.charAt(0) == 'm')
			{
				int subNum = Integer.parseInt(sub.substring(1),10);
				if (subNum >= 0 && subNum <= Short.MAX_VALUE)
					pre_ORIGIN = (short)subNum;
			}
		}
		catch (final NumberFormatException dformat)
		{
		}

		// The final field is assigned once, after the parse, whichever path the parse took.
		ORIGIN = pre_ORIGIN;

		{
			// Version and title come from the package's manifest attributes; placeholders stand in
			// when they are absent.
			final Package thisPackage = Constants.class.getPackage();
			String iString = thisPackage.getImplementationVersion();
			VERSION = (iString != null) ? iString : "<UNKNOWN VERSION>";
			iString = thisPackage.getImplementationTitle();
			IMPLEMENTATION = (iString != null) ? iString : "<UNKNOWN IMPLEMENTATION>";
		}

		EWFULL = EW + " - " + IMPLEMENTATION;

		JarFile jf = null;
		Manifest mf = null;
		Attributes ma = null;
		String shortName = null;
		try
		{
			// Outside debug mode a failure while reading the JAR manifest aborts class
			// initialization. With AFRL_EW_DEBUG set, the failure is logged and the defaults below
			// apply.
			jf = JarUtils.getEWJarFile();
			mf = (jf != null) ? jf.getManifest() : null;
			ma = (mf != null) ? mf.getMainAttributes() : null;
		}
		catch (Exception err)
		{
			if (!_isDebug)
				throw new ExceptionInInitializerError(err);
			else
				System.err.println("++launch>> JAR error " + err.getClass().getName() + ": " + err.getMessage());
			err.printStackTrace();
		}
		shortName = ((ma != null)
			? ma.getValue("Short-Name")
			: null);
		// A missing or empty Short-Name gives "standard"; "ABC" becomes "abc".
		CONFIG_TAG = ((shortName != null) && !shortName.isEmpty())
					? shortName.toLowerCase()
					: "standard";

		JAR_FILE_NAME = jf != null ? jf.getName() : "<UNKNOWN LOCATION>";

		if (_isDebug && isDebug("launch"))
		{
			System.err.println("++launch>>>> " + EWFULL);
			System.err.println("++launch>>>> " + VERSION + "::" + BuildConfig.source);
			System.err.println("++launch>> final JAR path is " + JAR_FILE_NAME);
		}
	}

	public static final boolean isDevel()
	{
		return _isDevel;
	}
	public static final boolean isDebug()
	{
		return _isDebug;
	}
	public static final boolean isDebug(final String token)
	{
		// A bare key maps to "", which is non-null, so "launch" with no value still counts as set.
		return isDebugVal(token) != null;
	}
	public static final String isDebugVal(final String token)
	{
		// The result is always null when debugging is off or the token is null or empty.
		return (Constants._isDebug && token != null && !token.isEmpty())
			? Constants._isDebugValues.get(token)
			: null;
	}

	public enum UserChoice
	{
		UNKNOWN,
		NEVER,
		NO,
		YES,
		ALWAYS;

		/**
		 * UNKNOWN is neither positive nor negative.
		 */
		public boolean positive()
		{
			return this == ALWAYS || this == YES;
		}

		public boolean negative()
		{
			return this == NEVER || this == NO;
		}

		/**
		 * Mapping goes by declaration order: 0 UNKNOWN, 1 NEVER, 2 NO, 3 YES, 4 ALWAYS. Any other
		 * number gives UNKNOWN, and reordering the constants changes which choice an int maps to.
		 */
		public static UserChoice fromint(final int ci)
		{
			for (final UserChoice q : values())
				if (q.ordinal() == ci)
					return q;
			return UNKNOWN;
		}
	}

	public enum LocalStatus
	{
		UNKNOWN(0),
		/** User did something that can reasonably be considered good. */
		OKAY(1),
		/** User/machine detected conditions intended to abort gracefully. */
		CANCEL(2),
		/** Something else happened; details otherwise available. */
		ERROR(-1);

		/**
		 * This value is fixed per constant and differs from the ordinal; ERROR is -1.
		 */
		public final int value;

		private LocalStatus(final int v)
		{
			value = v;
		}
	}
}
