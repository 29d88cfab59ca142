package landelia.util;

import landelia.io.console.TextDevice;
import landelia.io.console.TextDevices;
import landelia.wizard.GuiMode;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * The Inquiry provides a way to ask a question interactively using either a
 * console/GUI and get a straight answer or a state that indicates that no
 * answer was provided.
 */
public class Inquiry {
    /** the values returned for each choice, indexed by the answer index */
    private final int[] numbers;

    /** the zero-based index of the chosen answer, or null if none was chosen. */
    private Integer answer_index;

    /**
     * Construct a question to ask from human. If the status is interactive, we
     * can either ask it in a console, or a dialog box.
     * 
     * @param text
     *            the text of the question
     * @param options
     *            the option list for the answer
     */
    public Inquiry(int console, Object parent, String description, Object text, int[] numbers, Object[] options, int default_choice) {
        this.numbers = numbers;
        answer_index = null;
        switch (console) {
            case 0: { // dialog box
                if (text instanceof String) text = new JLabel("<html>" + StringUtils.wrap(text.toString(), "\\s+", " ", "<br>", null, 65));
                JOptionPane optpane = new JOptionPane(text, JOptionPane.QUESTION_MESSAGE);
                for (Object option : options) {
                    // A button given as an option doesn't close the pane by itself, so clicking it
                    // sets the pane's value, which closes the dialog.
                    if (option instanceof AbstractButton) ((AbstractButton) option).addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            optpane.setValue(option);
                        }
                    });
                }
                optpane.setOptions(options);
                if (default_choice >= 0 && default_choice < options.length) {
                    optpane.setInitialValue(options[default_choice]);
                }
                JDialog dialog = optpane.createDialog((Component) parent, description == null ? "Encryption Wizard" : description);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.setAlwaysOnTop(true);
                dialog.pack();
                // setVisible blocks until the modal dialog closes. The cursor is shown as the
                // default pointer for that time and restored when the block exits.
                try (GuiMode.CursorWait wait = GuiMode.get().pushCursor(Cursor.DEFAULT_CURSOR)) {
                    dialog.setVisible(true);
                }
                Object value = optpane.getValue();
                int index = options.length - 1;
                // Searches down from the last option by identity. If no option matches, as when
                // the dialog is closed, index ends at -1. For example, with 3 options it tries 2,
                // 1 and 0, then stops at -1.
                while (value != options[index] && index-- > 0)
                    ;
                this.answer_index = index >= 0 ? index : null;
                dialog.dispose();
                break;
            }
            case 1: { // console
                TextDevice device = parent != null ? (TextDevice) parent : TextDevices.defaultTextDevice();
                device.writer().println(StringUtils.wrap(text.toString()));
                for (int i = 0; i < options.length; ++i) {
                    device.printf("%2d)  %s\n", i + 1, options[i]);
                }
                // The range uses numbers.length, so numbers and options are expected to be the
                // same length.
                String prompt = String.format("%s [1-%d, 0 to cancel]: ", description == null ? "Choice" : description, numbers.length);
                int choice = -1;
                // choice starts at -1 so the prompt is shown at least once. Negative, too large or
                // non-numeric input asks again.
                while (0 > choice || choice > numbers.length)
                    try {
                        device.printf(prompt);
                        String line = device.readLine();
                        if (line != null)
                            choice = Integer.parseInt(line);
                        else {
                            this.answer_index = null;
                            break;
                        }
                    } catch (NumberFormatException x) {
                        // not a number, ask again
                    }
                // Input is one-based, so "2" picks index 1, and 0 means cancel.
                this.answer_index = choice > 0 ? choice - 1 : null;
                break;
            }
            case 2: // non-interactive, no answer
                this.answer_index = null;
                break;
            case 3: // interactivity status undetermined
                throw new RuntimeException(String.format("Tried to ask the user about <<%s>> but interactivity status was never determined!", text.toString()));
        }
    }

    /**
     * Returns the value from the number list for the chosen answer, or
     * <code>0</code> if the question was not answered.
     * 
     * @return the chosen value or <code>0</code>
     */
    public int getChoice() {
        // A chosen value of 0 can't be told apart from no answer.
        return answer_index != null ? numbers[answer_index] : 0;
    }
}
