package landelia.ui;

import static org.junit.Assert.assertEquals;

import java.awt.event.FocusEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The comment field's states as focus and typing move it.  Focus changes are handed to the
 * field's own focus listener methods, as the focus manager calls them.
 */
public class CommentClickFieldTest {

	/** Cleared by the program while the user edits it, the field takes only what is typed next. */
	@Test
	public void clearedWhileEditingKeepsOnlyTypedText() throws Exception {
		String[] seen = onEdt(() -> {
			CommentClickField f = new CommentClickField("Type a note");
			f.focusGained(new FocusEvent(f, FocusEvent.FOCUS_GAINED));
			f.replaceSelection("first");
			f.setText("");
			String cleared = f.getText();
			f.replaceSelection("second");
			String typed = f.getText();
			f.focusLost(new FocusEvent(f, FocusEvent.FOCUS_LOST));
			return new String[] { cleared, typed, f.getText() };
		});
		assertEquals("", seen[0]);
		assertEquals("second", seen[1]);
		assertEquals("second", seen[2]);
	}

	private static <T> T onEdt(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<>(c);
		SwingUtilities.invokeAndWait(t);
		return t.get();
	}
}
