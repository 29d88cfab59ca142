/*
 * Answers a file transformation's questions through InformInquire dialogs shown over the parent
 * component. It handles overwrite confirmations, the Error 17 integrity warning, whether to
 * continue after skipped files, cancellation status and permanent warnings. The first two map the
 * dialog's integer result back to UserChoice with fromint, so every value passed to inquire there
 * is a UserChoice ordinal. Cancellation is read from the TransformationTask given at construction.
 * Warnings go to the main frame of the GuiMode singleton.
 */
package landelia.wizard;

import landelia.Constants.UserChoice;
import landelia.io.WzdCallbackHandler;
import landelia.swingworker.TransformationTask;

import java.awt.Component;
import java.nio.file.Path;

/**
 * Callback to-and-fro between swingworker and EDT.
 */
class GuiTransformCallbackHandler
	implements WzdCallbackHandler
{
	private final Component _parentComponent;

	/**
	 * May be null, in which case isCancelled reports false.
	 */
	private final TransformationTask _transformTask;

	public GuiTransformCallbackHandler(Component parentComponent, TransformationTask transformTask)
	{
		_parentComponent = parentComponent;
		_transformTask = transformTask;
	}

	@Override
	public UserChoice confirmOverwrite(final Path path)
	{
		// Each button label is paired with the ordinal of the UserChoice it stands for. The path
		// is wrapped in bold tags inside the message.
		int result_overwrite_confirm =
			InformInquire.inquire(
				_parentComponent,
				"Confirm overwrite",
				UserChoice.NO.ordinal(),
				String.format(
					"File '%s' already exists.  Replace it?",
					"<b>" + path.toString() + "</b>"
				)
				,
				Integer.valueOf(UserChoice.YES.ordinal()),
				"Yes",
				Integer.valueOf(UserChoice.ALWAYS.ordinal()),
				"Yes to All",
				Integer.valueOf(UserChoice.NO.ordinal()),
				"No",
				Integer.valueOf(UserChoice.NEVER.ordinal()),
				"No to All"
			)
			;
		return UserChoice.fromint(result_overwrite_confirm);
	}

	@Override
	public UserChoice ignorePossibleE17(final Path path)
	{
		// Ignore maps to YES and Delete to NO. The "for All" variants map to ALWAYS and NEVER, so
		// callers read YES or ALWAYS as keeping the output.
		int result_ignore_e17 =
			InformInquire.inquire(
				_parentComponent,
				"Error 17",
				UserChoice.NO.ordinal(),
				String.format(
					"File '%s' was written, and the encrypted consistency checksums passed verification.  However, the outermost HMAC verification reported failure.  This is a known third-party bug potentially triggered when decrypting certain kinds of files in FIPS 140-2 mode, and is typically safe to ignore as a false positive.  (For more information, see Error 17 in the FAQ.)  You may ignore this, or delete the output file instead.",
					"<b>" + path.toString() + "</b>"
				)
				,
				Integer.valueOf(UserChoice.YES.ordinal()),
				"Ignore",
				Integer.valueOf(UserChoice.ALWAYS.ordinal()),
				"Ignore for All",
				Integer.valueOf(UserChoice.NO.ordinal()),
				"Delete",
				Integer.valueOf(UserChoice.NEVER.ordinal()),
				"Delete for All"
			)
			;
		return UserChoice.fromint(result_ignore_e17);
	}

	@Override
	public boolean isCancelled()
	{
		if (_transformTask != null)
		{
			// The transform task/task is set only once:
			return _transformTask.isCancelled();
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean continueAfterNotOverwrite(int not_overwriting, int other_files)
	{
		String not_ow_num, not_ow_noun;

		// Only a count of exactly one is spelled out with a singular noun. Any other count, zero
		// included, uses digits and the plural; for example, 3 gives "3 files".
		if (not_overwriting == 1)
		{
			not_ow_num = "one";
			not_ow_noun = "file";
		}
		else
		{
			not_ow_num = String.valueOf(not_overwriting);
			not_ow_noun = "files";
		}

		String other_num, other_noun;
		if (other_files == 1)
		{
			other_num = "one";
			other_noun = "file";
		}
		else
		{
			other_num = String.valueOf(other_files);
			other_noun = "files";
		}

		final String msg = String.format("You have chosen to not overwrite %s existing %s.  Continue with the other %s %s, or stop?", not_ow_num, not_ow_noun, other_num, other_noun);
		// These are local button codes, unrelated to UserChoice. Only a result equal to yes
		// continues, so any other returned value stops.
		final int yes = 1;
		final int no  = 2;
		int yes_or_no =
			InformInquire.inquire(
				_parentComponent,
				"Continue after overwrite",
				yes,
				msg,
				Integer.valueOf(yes),
				"Yes, keep going",
				Integer.valueOf(no),
				"No, cancel"
			)
			;
		return (yes_or_no == yes);
	}

	@Override
	public void permWarning(String warning)
	{
		GuiMode.get().addMainFrameWarning(warning);
	}

}
