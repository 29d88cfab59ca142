package landelia.wizard;

import landelia.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Parses argv with gnu.getopt, using the option string and long-option table built by
 * Builder.prepare(), and keeps what was seen in a Results view.
 */
public final class CommandLine
{
	/**
	 * Trace sink: System.err when the "cli" debug flag is set, otherwise a stream over a null
	 * sink, so trace calls need no guard.
	 */
	private static final java.io.PrintStream errd;
	static
	{ if (Constants.isDebug("cli")) errd = System.err; else
	{ // '!' isDebug
	  errd = new java.io.PrintStream(landelia.util.FileUtils.nullsink());
	} }

	/** interface for handling input args as option arguments */
	public static interface Callback
	{
		/**
		 * We are processing the triggering option.
		 * @param optarg The argument provided by the user
		 * @param argv The argv the user passed in
		 * @return true if the argument validates.
		 */
		public boolean call(String optarg, String[] argv);
	}

	/** frequently we like to explain program options for --help */
	public static interface ExplanationHelp
	{
		/** Print the help to os. */
		public void print(java.io.PrintStream os);
	}

	////////////////////////////////////////////////////////////////
	// ~~ CALLBACK METHODS FOR OPTION ARGUMENT SANITY CHECK ETC ~~~

	/**
	 * Created by the CommandLine.Builder, provides stub implementations
	 * of non-constructor methods.
	 */
	public static class Option implements Comparable<Option>
	{
		/** The ARG flag indicates how individual options receive arguments.
		 * By default, options take no arguments, but an argument may be
		 * permitted or required using getopt-long-style notation. Use the
		 * flag to branch in {@link landelia.wizard.CommandLine#parse(String...)}
		 * on how to process the argument.
		 */
		public static enum ARG
		{
			/** optarg == null, never take argument */
			NONE,
			/** optarg may == null, sometimes take argument */
			OPTIONAL,
			/** optarg != null, always take argument */
			REQUIRED;
		}

		/** a space can never be an option */
		public static final char NOSHORT = ' ';

		/** Option '-o', or {@link #NOSHORT} if no short option */
		public final Character shortopt;

		/** equivalent long option minus {@code --}, or {@code null} if none */
		public final String longopt;

		/** long options may take arguments with any formal descriptor */
		public final String longarg;

		/** A description of behavior, as if written by a UNIX man{@code 2^H}page */
		public final String description;

		/** A further description of behavior, shown only in verbose help after {@code description}. */
		public final String vdescription;

		/** {@code true} if option may be specified multiple times */
		public final boolean multiple_p;

		/** {@code true} if this option is a primary action of runtime behavior */
		public final boolean exclusive_p;

		/** {@code true} if this option should be displayed in public --help */
		public final boolean public_p;

		/**
		 * Set only from the long-option notation, so an option without a long form is always NONE.
		 */
		public final ARG argflag;

		/** Callback invoked each time the option is seen by parse */
		private Callback onseen = null;

		/** Constructor, immutable type. */
		public Option(char shortopt,
			      String longopt,
			      String description,
			      String vdescription,
			      boolean multiple_p,
			      boolean exclusive_p,
			      boolean public_p
			)
		{
                    this.shortopt = shortopt;

                    this.description = description;
                    this.vdescription = vdescription;

                    this.multiple_p  = multiple_p;
                    this.exclusive_p = exclusive_p;
                    this.public_p = public_p;

                    // "name" gives NONE, "name=FILE" gives REQUIRED and "name[=FILE]" gives
                    // OPTIONAL, each with longopt "name" and longarg "FILE".
                    if (longopt != null)
                    {
                        // "[=" is tested first because the optional form also contains '='.
                        int bracket_pos = longopt.indexOf("[=");
                        if (bracket_pos == -1)
                        {
                            int eq_pos = longopt.indexOf('=');
                            if (eq_pos == -1)
                            {
                                this.longopt = longopt;
                                this.longarg = null;
                                this.argflag = ARG.NONE;
                            }
                            else
                            {
                                this.longopt = longopt.substring(0, eq_pos);
                                this.longarg = longopt.substring(eq_pos + 1);
                                this.argflag = ARG.REQUIRED;
                            }
                        }
                        else
                        { // have bracket_pos '['
                            this.longopt = longopt.substring(0, bracket_pos);
                            // The last character is dropped as the closing ']'.
                            this.longarg = longopt.substring(bracket_pos + 2, longopt.length() - 1);
                            this.argflag = ARG.OPTIONAL;
                        }
                    }
                    else
                    { // 'no long option given'
                        this.longarg     = null;
                        this.longopt     = null;
                        this.argflag     = ARG.NONE;
                        // An option needs at least one form; compchar() reads longopt whenever
                        // shortopt is NOSHORT.
                        assert(shortopt != NOSHORT);
                    }
                    CommandLine.errd.format("Option '%c' registered with long \"%s\" and arg %s.\n", shortopt, this.longopt, argflag);
		}

		/** How to compare a short-only option to a short-and-long option where the long option starts with the same char. */
		private char compchar()
		{
			// Title-casing makes '-v', '-V' and a long-only "--verbose" all sort under 'V'.
			return
				Character.toTitleCase(
					(this.shortopt == NOSHORT)
					? this.longopt.charAt(0)
					: this.shortopt
					);
		}

		/** shortopt only options sort by shortopt, longopt-only options sort by longopt */
		public final int compareTo(Option b)
		{
			// Only one character is compared, so different options can compare equal; the stable
			// sort in prepare() then keeps their registration order.
			return Character.compare(compchar(), b.compchar());
		}

		public final boolean has_short_form() { return (shortopt != NOSHORT); }
		public final boolean has_long_form()  { return (longopt != null); }

		/** Does nothing */
		public String argSanityCheck(String option_argument) { return option_argument; }

		/** Does nothing */
		public String getDefault() { return null; }

		/**
		 * Replaces any earlier callback; one callback is kept per option.
		 */
		public void regOnSeen(Callback _onseen)
		{
			onseen = _onseen;
		}

		/**
		 * True when no callback is registered; a false result makes parse() throw.
		 */
		public boolean doOnSeen(String option_argument, String[] argv)
		{
			if (onseen != null)
				return onseen.call(option_argument, argv);
			else
				return true;
		}
	}

	////////////////////////////////////////////////////////////////

	/** View of the options seen on a command line */
	public static class Results
	{
		/**
		 * The base view answers as if nothing was seen; parse() installs a view over the recorded
		 * maps.
		 */
		public static Results emptyCommandLine() { return new Results(); }

		public Results() {}
		/**
		 * Only short-only options are recorded by letter; an option with a long form is recorded
		 * under its long name, whichever spelling was typed.
		 */
		public boolean seen(Character shortopt) { return false; }
		public boolean seen(String longopt) { return false; }

		/** If an option was seen {@code N} as many times, returns {@code N},
		    otherwise returns {@code 0}. */
		public int times_seen(Character shortopt) { return 0; }

		/** If an option was seen {@code N} as many times, returns {@code N},
		    otherwise returns {@code 0}. */
		public int times_seen(String longopt) { return 0; }

		/**
		 * Shall be {@code null} only if the other option argument
		 * parse methods would return {@code null}. */
		public String argFor(String longopt) { return null; }

		/** Return {@code null} if an argument was never seen. */
		public List<String> argsFor(String longopt) { return null; }

		/** Was an action that is exclusive_p specified.
		 */
		public boolean seenExclusiveActions() { return false; }
	}

	/**
	 * Builds a CommandLine that uses {@code gnu.getopt.Getopt}.
	 */
	public static final class Builder
	{
		public Builder()
		{
			accumulator = new LinkedList<>();
			safety_short = new java.util.HashSet<>();
			safety_long = new java.util.HashSet<>();
		}

		/** all the options to be parsed, accumulated in custom */
		private LinkedList<Option> accumulator;

		/** As the options are processed, we track the short options used to assert this is safe to add.  Cleared
		    by {@code prepare()}.*/
		private java.util.HashSet<Character> safety_short;
		/**
		 * Both sets are set to null by prepare(), so registering an option afterwards throws
		 * NullPointerException.
		 */
		private java.util.HashSet<String> safety_long;

		private Option do_option(
			char shortopt,
			String longopt,
			String description,
			String vdescription,
			boolean multiple_p,
			boolean exclusive_p,
			boolean public_p
			)
		{
			return custom(new Option(shortopt, longopt, description, vdescription, multiple_p, exclusive_p, public_p));
		}

		/**
		 * A repeated long name or short letter throws. The long name is reserved before the short
		 * letter is checked, so a short clash still leaves the long name taken.
		 */
		public Option custom(Option custom)
		{
			if (custom.longopt != null)
			{
				if (safety_long.contains(custom.longopt))
					throw new RuntimeException("Option \"" + custom.longopt + "\" already registered!");
				safety_long.add(custom.longopt);
			}

			if (custom.shortopt != Option.NOSHORT)
			{
				if (safety_short.contains(custom.shortopt))
					throw new RuntimeException("Option '" + custom.shortopt + "' already registered!");
				safety_short.add(custom.shortopt);
			}

			accumulator.add(custom);
			return custom;
		}

		/**
		 * Single-use, non-exclusive, listed in help.
		 */
		public Option option
		(
			char shortopt,
			String longopt,
			String description
			)
		{
			return do_option(shortopt, longopt, description, null, false, false, true);
		}

		public Option option
		(
			char shortopt,
			String longopt,
			String description,
			String vdescription
			)
		{
			return do_option(shortopt, longopt, description, vdescription, false, false, true);
		}

		/**
		 * Like option(), but may be given several times; its arguments accumulate.
		 */
		public Option optionM
		(
			char shortopt,
			String longopt,
			String description,
			String vdescription
			)
		{
			return do_option(shortopt, longopt, description, vdescription, true, false, true);
		}

		/**
		 * A primary action: parse() rejects a second, different action on one command line.
		 */
		public Option action
		(
			char shortopt,
			String longopt,
			String description
			)
		{
			return do_option(shortopt, longopt, description, null, false, true, true);
		}

		/**
		 * Self destructive. Prepare an option-string in the getopt/getopt_long format.
		 * See gnu.getopt docs.
		 *
		 * <p>
		 * We build the option string with {@code '-'},
		 * so that the non-option arguments are returned rather than permuted.</p>
		 *
		 */
		public CommandLine prepare()
		{
			safety_short = null;
			safety_long = null;

			// One column is kept free, so wrapped help stays narrower than the terminal.
			final int columns = landelia.util.StringUtils.getColumns() - 1;

			// Collections.sort is stable, so the help listing and the getopt tables follow
			// compchar() order, with ties in registration order.
			Collections.sort(accumulator);

			LinkedList<gnu.getopt.LongOpt> longOpts = new LinkedList<>();

			StringBuilder help = new StringBuilder(2400);
			StringBuilder verbose = new StringBuilder(4800);
			StringBuilder opt_format = new StringBuilder(3 * accumulator.size());

			StringBuffer null_buffer = new StringBuffer(); // args flag sink for longopts without short
			opt_format.append("-:"); // '-' returns non-options in order, ':' reports a missing argument
			StringBuilder line = new StringBuilder(240);
			for(Option option : accumulator)
			{
				final boolean has_short = option.has_short_form();
				final boolean has_long  = option.has_long_form();

				gnu.getopt.LongOpt long_opt;
				final int opt_arg_flag;
				String opt_formal = null;

				if (has_short)
				{
					// In getopt notation a letter followed by ':' requires an argument and by "::"
					// takes an optional one; OPTIONAL appends both colons through the
					// fall-through, e.g. 'o' gives "o::".
					opt_format.append(option.shortopt);
					switch(option.argflag)
					{
					case OPTIONAL:
						opt_format.append(':');
						//fall
					case REQUIRED:
						opt_format.append(':');
						break;
					case NONE:
					default:
						break;
					}
				}

				if (has_long)
				{
					switch(option.argflag)
					{
					default:
					case NONE:
						opt_arg_flag = gnu.getopt.LongOpt.NO_ARGUMENT;
						opt_formal = option.longopt;
						break;
					case OPTIONAL:
						opt_arg_flag = gnu.getopt.LongOpt.OPTIONAL_ARGUMENT;
						opt_formal = option.longopt + "[=" + option.longarg + ']';
						break;
					case REQUIRED:
						opt_arg_flag = gnu.getopt.LongOpt.REQUIRED_ARGUMENT;
						opt_formal = option.longopt + '=' + option.longarg;
						break;
					}

					// With a short form the LongOpt yields the short letter, so "--out" and "-o"
					// reach parse() as the same short option.
					if (has_short) // valid short & long
					{
						long_opt = new gnu.getopt.LongOpt(option.longopt,
										 opt_arg_flag,
										 null,
										 (int) option.shortopt
							);
					}
					else // long-only option
					{
						// Long-only options write into null_buffer, which makes getopt return 0;
						// parse() then finds the option through getLongind().
						long_opt = new gnu.getopt.LongOpt(option.longopt,
										 opt_arg_flag,
										 null_buffer,
										 ' '
										 // NOTE user must check for zero.
							);
					}

					longOpts.add(long_opt);
					// The "[+]" marker is added only to long forms; short-only options never show
					// it.
					if (option.multiple_p)
						opt_formal = opt_formal + " [+]";
				}

				// Hidden options are already in the getopt tables; only their help text is
				// skipped.
				if (! option.public_p) continue;

				String format_str = null;

				if (has_short)
				{
					if (has_long)
					{
						// %3$ is the '*' action mark, %1$ the short letter, %2$ the long formal.
						// All three formats give a 29-column prefix while the formal fits in 22
						// columns.
						format_str = "%3$c -%1$c --%2$-22s";
					}
					else
					{
						format_str = "%3$c -%1$-26c";
					}
				}
				else // no short option, therefore implied long option
				{
					format_str = "%3$c    --%2$-22s";
				}

				assert (format_str != null) : "how did this option string happen?";

				String[] word_list = null;
				String[] vword_list = null;
				line.setLength(0);
				StringBuilder buffer = new StringBuilder(String.format(format_str,
										       option.shortopt,
										       opt_formal,
										       ((option.exclusive_p) ? '*' : ' ')
					));

				if (option.description != null)
				{
					word_list = option.description.split("\\s+");
				}

				if (option.vdescription != null)
				{
					vword_list = option.vdescription.split("\\s+");
				}

				/**
				 * <b>accumulate a line</b> take words sequentially for the description until we're sure
				 * the next word won't fit in the available columns, and then do a soft
				 * wrap by dumping into the line buffer and continuing with the formatter buffer.
				 */
				{
					boolean both = word_list != null && vword_list != null;

					if (word_list != null)
					{
						for(String word : word_list)
						{
							// A word wraps when prefix, space and word together exceed columns;
							// with 79 columns, a 75-character buffer still takes a 3-letter word
							// (79) but not a 4-letter one.
							if ((buffer.length() + word.length() + 1) > columns)
							{
								line.append(buffer.toString()).append('\n');
								buffer.setLength(0);
								// Continuation lines start with a 31-space indent.
								for (int tab = 31; tab > 0; tab -= 1) buffer.append(' ');
							}
							buffer.append(' ').append(word);
						}
						line.append(buffer.toString());
						// Plain help gets the description only; an option with just a vdescription
						// appears only in verbose help.
						help.append(line.toString()).append('\n');
						if (both)
						{
							// line still holds the description, so verbose help shows it, then
							// ".", then the vdescription on a fresh indented line.
							line.append(".\n");
							buffer.setLength(0);
							for (int tab = 31; tab > 0; tab -= 1) buffer.append(' ');
						}
					}

					if (vword_list != null)
					{
						for(String word : vword_list)
						{
							if ((buffer.length() + word.length() + 1) > columns)
							{
								line.append(buffer.toString()).append('\n');
								buffer.setLength(0);
								for (int tab = 31; tab > 0; tab -= 1) buffer.append(' ');
							}
							buffer.append(' ').append(word);
						}
						line.append(buffer.toString());
					}

					verbose.append(line.toString()).append('\n');
				}
			}

			return new CommandLine(opt_format.toString(), longOpts,
					       accumulator,
					       help.toString(),
					       verbose.toString()
				);
		}
	}

	////////////////////////////////////////////////////////////////
	// implementation

	private String _optstring;
	/**
	 * List order defines the index that getLongind() reports during parse().
	 */
	private List<gnu.getopt.LongOpt> _longopts;

	private String _help;
	private String _help_verbose;
	private String _jarname;

	/**
	 * Lookup tables from a short letter or long name to its Option, used by parse().
	 */
	private Map<Character,Option> _known_short;
	private Map<String,Option> _known_long;

	private ExplanationHelp _print_help_explain;

	/* store the command line options we've seen during getopt */
	private Results _results;

	/** Construct.
	 * @param optstring the getopt option string
	 * @param longopts the getopt long options
	 * @param options the universe of valid options
	 * @param help formatted by the Builder that provided this object
	 * @param help_verbose verbose help formatted by the Builder
	 */
	private CommandLine(
		String optstring,
		List<gnu.getopt.LongOpt> longopts,
		List<Option> options,
		String help,
		String help_verbose
		)
	{
		errd.format(">> CommandLine will parse with '%s'\n", optstring);
		_optstring = optstring;
		_longopts = longopts;
		_help = help;
		_help_verbose = help_verbose;

		_known_short = new HashMap<Character,Option>(options.size());
		_known_long = new HashMap<String,Option>(options.size());

		Iterator<Option> itr = options.iterator();
		while (itr.hasNext())
		{
			Option next = itr.next();
			if (next.has_short_form())
				_known_short.put(next.shortopt, next);
			if (next.has_long_form())
				_known_long.put(next.longopt, next);
		}
	}

	/** Program name used in the usage line and by getopt messages. */
	void setJarName(String jarname)
	{
		// Also passed to getopt as the program name for its messages; null until set.
		_jarname = jarname;
	}

	/** Sets the detailed help printed for --help-explain. */
	CommandLine setExplainHelp(ExplanationHelp comprehensive)
	{
		_print_help_explain = comprehensive;
		return this;
	}

	/**
	 * Store the command line options we've seen during getopt, and
	 * return the remaining non-option arguments.  See {@link gnu.getopt.Getopt}.
	 */
	public String[] parse(String... args)
	{
		if (args == null)
			throw new NullPointerException("CommandLine.parse called with a null argv!");

		/// manually match `-help` and `-version` as longopts, if either is the only argument (so that `-h`, `-v` work as short options).
		if (args.length == 1)
		{
			// Only a lone "-help" or "-version" is rewritten, in the caller's array; anywhere else
			// "-h" and "-v" stay short options.
			if (args[0].equalsIgnoreCase("-help"))
				args[0] = "--help";
			else if (args[0].equalsIgnoreCase("-version"))
				args[0] = "--version";
		}

		// seen_shortonly counts short-only options; seen_withlong keeps the argument lists of
		// options with a long form.
		final Map<Character,Integer> seen_shortonly = new HashMap<Character,Integer>();
		final Map<String,List<String>> seen_withlong = new HashMap<String,List<String>>();

		ArrayList<String> nonopts = new ArrayList<String>(args.length);

		gnu.getopt.Getopt parsed = new gnu.getopt.Getopt(_jarname, args, _optstring, _longopts.toArray(new gnu.getopt.LongOpt[0]));

		////////////////////////////////////// gnu.getopt main loop //////////////////////////////////////

		int ch = -1, gonna_add, longindex;
		String gonna_long = null; 
		Option gonna_option, found_exclusive_option = null;
		while ((ch = parsed.getopt()) != -1)
		{
			String optarg;
			gonna_add = 1; // default short path in the branch switch

			switch(ch)
			{
			case '?':   // unknown option
			case ':':   // missing option argument
				// Thrown with no message.
				throw new IllegalArgumentException();

			case 0:
				gonna_add = 0; // long-only option
				longindex = parsed.getLongind();
				// Long-only options are identified by name, since getopt returns 0 for all of
				// them.
				gonna_long = _longopts.get(longindex).getName();
				switch (gonna_long) {
				// These long options are acted on before lookup: each prints and then calls ewexit
				// with SUCCESS.
				case "version":
					print_version(System.out, false);
					EncryptionWizard.ewexit(EncryptionWizard.EXIT.SUCCESS);
				case "dump-version":
					print_version(System.out, true);
					EncryptionWizard.ewexit(EncryptionWizard.EXIT.SUCCESS);
				case "help-explain":
					print_help_explain(System.out);
					EncryptionWizard.ewexit(EncryptionWizard.EXIT.SUCCESS);
				default:
					break;
				}
				break;

			case 'h':
				// "--verbose" affects this help only if it came before "-h", since seen_withlong
				// is filled in argument order.
				print_help(System.out, false, seen_withlong.containsKey("verbose"));
				EncryptionWizard.ewexit(EncryptionWizard.EXIT.SUCCESS);
				continue;

			case 1:
				optarg = parsed.getOptarg();
				errd.format(">> parse() skipping non-option <%s>\n", optarg);
				// non-option argument, returned in order because of the leading '-'
				nonopts.add(optarg);
				continue;

			default:
			}

			// A returned letter covers a short-only option and both spellings of a short-and-long
			// option.
			if (gonna_add == 1)
			{ /* The command line argument we're currently processing is a short option. Check that our
			   * well-known options contains this value, and attempt to optarg-ize it.
			   */
				gonna_option = _known_short.get((char) ch);
			}
			else // gonna_add == 0
			{ /* The command line argument we're currently processing is a long-only option. */
				gonna_option = _known_long.get(gonna_long);
			}
			assert gonna_option != null : "option parsed but not 'known'?";

			errd.format(">> parse() processing option <%c/%s>\n", gonna_option.shortopt, gonna_option.longopt);

			// There should only have been one exclusive_p option spoken, if any:
			if (gonna_option.exclusive_p)
			{
				// Option does not override equals, so only a different option counts; repeating
				// the same action is allowed.
				if ((found_exclusive_option != null) && (! found_exclusive_option.equals(gonna_option)) )
				{
					throw new IllegalArgumentException("Only one primary action may be specified.");
				}
				found_exclusive_option = gonna_option;
			}

			optarg = parsed.getOptarg();
			switch(gonna_option.argflag)
			{
			case NONE:
				assert optarg == null : "getOptarg violates contract";
				break;
			case OPTIONAL:
				// fall for program overrideable default, otherwise as-if REQUIRED
				if (optarg == null)
				{
					// A missing optional argument takes getDefault() and skips argSanityCheck, so
					// a null default is stored as null.
					optarg = gonna_option.getDefault();
					errd.format("\t-- argument defaults to <%s>\n", optarg);
					break;
				}
			case REQUIRED:
			default:
			{
				errd.format("\t-- arg sanity check on <%s>\n", optarg);
				// argSanityCheck may replace the argument; a null return rejects the command line.
				optarg = gonna_option.argSanityCheck(optarg);
				if (optarg == null)
					throw new IllegalArgumentException("argument sanity check failure");
				else
					errd.format("\t-- argument receives <%s>\n", optarg);
				break;
			}
			} // switch (gonna_option.argflag)

			if (gonna_option.has_long_form())
			{
				List<String> saw = null;
				// Without multiple_p a fresh list replaces the old one, so only the last
				// occurrence counts and times_seen stays 1. With it, "--in=a --in=b" gives ["a",
				// "b"]. NONE options store null entries.
				if (gonna_option.multiple_p) saw = seen_withlong.get(gonna_option.longopt);
				if (saw == null) saw = new LinkedList<String>();
				saw.add(optarg);
				seen_withlong.put(gonna_option.longopt, saw);
			}
			else // 'short opt only'
			{
				assert optarg == null : "a short-only option with an argument?";

				// Without multiple_p the count is reset to 1 on every occurrence.
				int seen = 1;
				if (gonna_option.multiple_p)
				{
					Integer previous = seen_shortonly.get(gonna_option.shortopt);
					if (previous != null)
						seen = previous + 1;
				}
				seen_shortonly.put(gonna_option.shortopt, seen);
			}

			// Runs after the occurrence is recorded; a false result still throws.
			if (! gonna_option.doOnSeen(optarg, args)) // Run our callback action for this option
				throw new IllegalArgumentException();
		} /* user land loop */

		{ // register Results view
			final boolean finalCopyFoundAction = (found_exclusive_option != null);
			// The view holds the very maps filled above, so argsFor() returns a live list.
			this._results = new Results()
				{
					private Map<Character, Integer> shortonly = seen_shortonly;
					private Map<String, List<String>> longs = seen_withlong;

					/** Returns true if option was seen without a long version */
					@Override
					public boolean seen(Character shortopt)
					{
						return shortonly.containsKey(shortopt);
					}

					@Override
					public boolean seen(String longopt)
					{
						return longs.containsKey(longopt);
					}

					@Override
					public int times_seen(Character shortopt)
					{
						Integer real = shortonly.get(shortopt);
						return (real != null) ? real : 0;
					}

					@Override
					public int times_seen(String longopt)
					{
						List<String> real = longs.get(longopt);
						return (real != null) ? real.size() : 0;
					}

					/** Shall be {@code null} only if the other option argument parse methods would return {@code null}. */
					@Override
					public String argFor(String longopt)
					{
						List<String> args = longs.get(longopt);
						// Returns the last occurrence's argument, which is null for options
						// without one.
						return (args != null) ? args.get(args.size() - 1) : null;
					}

					/** Return {@code null} if an argument was never seen.  The
					    returned list is the one held by these Results, so
					    it is recommended that it be only be viewed and never
					    modified. */
					@Override
					public List<String> argsFor(String longopt)
					{
						return longs.get(longopt);
					}

					/** Was an action that is exclusive_p specified.
					 */
					@Override
					public boolean seenExclusiveActions()
					{
						return finalCopyFoundAction;
					}
				};
		}

		/* Copy whatever getopt left after its last processed index */
		for(int i = parsed.getOptind(); i < args.length; ++ i)
		{
			// Arguments after a "--" terminator are copied here, after the in-order non-options.
			errd.format("Copying additional arg #%d/%d '%s'\n", i, args.length, args[i]);
			nonopts.add(args[i]);
		}

		return nonopts.toArray(new String[0]);
	}

	/**
	 * @param terse true to skip listing options.
	 * @param verbose true to use detailed long descriptions.
	 */
	public void print_help(java.io.PrintStream os, boolean terse, boolean verbose)
	{
		os.format("\nUsage: java -jar %s [OPTION]... [INPUT_FILE]...\n\n", _jarname);

		// Terse help prints the usage line only.
		if (terse) return;

		os.println(verbose ? _help_verbose : _help);

		os.println("[+] option can be specified multiple times");
		os.println("[1] option can be specified only once");
		os.println(" *  option is a primary action");
		os.println('\n' + landelia.util.StringUtils.wrap("Only one primary action may be specified at a time. If no primary action is specified, starts the GUI. Use '--help-explain' for more info about command line options."));
	}

	/**
	 * Prints the detailed help for --help-explain.
	 */
	private void print_help_explain(java.io.PrintStream os)
	{
		if (_print_help_explain != null)
			_print_help_explain.print(os);
		else
			os.println("No detailed help has been configured.  This is a bug.");

		os.println("Complete information is provided in the Encryption Wizard User Manual.\n");
	}

    public void print_version(java.io.PrintStream os, boolean dump_version)
    {
        String version = Constants.VERSION;
        // dump_version prints the bare version string; otherwise the full name and version print,
        // with a build suffix appended in devel builds.
        if(dump_version == true)
            os.println(version);
        else
        {
            if(Constants.isDevel())
            {
			version += "::>3.4:m15:=RELEASE-3.4.8:^1:@3a24ae83a718:0-0bb319dbceb4";
	    	}
		    os.println(Constants.EWFULL);
	    	os.println("Version " + version);
		}
    }

    /** Returns a view of the options seen by the last parse. */
	public Results getSeenOptions()
	{
		// null until parse() has run.
		return this._results;
	}
	
}
