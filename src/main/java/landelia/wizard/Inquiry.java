package landelia.wizard;

import landelia.io.console.TextDevice;
import landelia.io.console.TextDevices;
import landelia.util.StringUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 *  Actually performs the inquiry and stores the user's answer.  This asks the user a
 *  question and gives them a list of options.
 *  <p>
 *  To use the object, create a new object to handle a query and call
 *  <code>getChoice</code> to find the user's selection.</p>
 */
class Inquiry
// ============
{
    /**
     * This runs parallel to the labels. answer_index is a position in it, and null means
     * cancelled.
     */
    private final int[] numbers;
    private Integer answer_index;
    
    /**
     *  Creates a new inquiry and asks the questions it contains.  The numbers array and
     *  the query contents contain different representations of the same numeric list.
     *  The inquiry's result is the <em>number</em> the user picked from the numeric list,
     *  not its numeric position.
     *  
     *  @param interactivity  Whether the current interface is graphical, textual, or
     *                        disabled altogether.
     *  @param parent         The parent component of a popup window, or a
     *                        <code>TextDevice</code> to use in text mode.
     *  @param context        The title of the popup window or text prompt.
     *  @param body           The actual question or message.
     *  @param numbers        The numbers compatible with the given indices.
     *  @param labels         The visual labels associated with each index.  If a
     *                        GUI is running and an element of this array inherits
     *                        {@link AbstractButton}, it will be augmented with an
     *                        {@link ActionListener} that allows the user to select a
     *                        choice by pressing the button.
     *  @param defaultIndex   The position of the option that is initially selected.
     */
    
    public Inquiry(InformInquire.Interactivity interactivity, Object parent,
                              String context, Object body, int[] numbers,
                              final Object[] labels, int defaultIndex)
    // ---------------
    {
        this.numbers = numbers;
        this.answer_index = null;
        
        switch (interactivity) {
        case WINDOWED:
            //  Perform standard preprocessing task on the contents.
            
            if (body instanceof String) {
                // String bodies become an HTML JLabel with <br> line breaks, since a JLabel does
                // not wrap plain text.
                body = new JLabel("<html>"
                    + StringUtils.wrap(body.toString(), "\\s+", " ", "<br>", null, 65) );
            }
            
            //  We display the inquiry as a JOptionPane and create an explicit dialog.
             
            Component component = null;
            if (parent instanceof Component) {
                component = (Component) parent;
            }
            if (component == null) {
                component = GuiMode.getPrimaryFrame();
            }
            
            JOptionPane optpane = new JOptionPane(body, JOptionPane.QUESTION_MESSAGE);
            
            //  If any of the elements of "labels" is a button, attach a click handler
            //  that selects it as the user's choice.
            
            for (Object lab: labels) {
                // Setting the pane's value closes a dialog made by createDialog and makes the
                // value identical to this label, so the identity search below finds it.
                if (lab instanceof AbstractButton) {
                    ((AbstractButton) lab).addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent event) {
                            optpane.setValue(lab);
                        }
                    });
                }
            }
            
            //  Display the populated pane and figure out the user's choice.
            
            optpane.setOptions(labels);
            // An out-of-range default, including -1 for none, is ignored and leaves Swing's own
            // initial selection.
            if (defaultIndex >= 0 && defaultIndex < labels.length) {
                optpane.setInitialValue(labels[defaultIndex]);
            }
            JDialog dialog =
                    optpane.createDialog(component, (context != null) ? context
                    : "Encryption Wizard");
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            dialog.setAlwaysOnTop(true);
            dialog.pack();

            // GuiMode.get() may be null. Otherwise the default cursor is pushed for as long as the
            // modal dialog blocks, and it is released when the try block closes.
            if (GuiMode.get() != null) {
                try (GuiMode.CursorWait wait = GuiMode.get().pushCursor(Cursor.DEFAULT_CURSOR)) {
                    dialog.setVisible(true);
                }
            } else {
                dialog.setVisible(true);
            }
            
            // Closing with the X leaves a value that is identical to no label.
            Object value = optpane.getValue();
            
            //  The way to detect that the window was closed by pressing the X is to see
            //  if none of the values is present in the return, and per the Javadoc for
            //  the type of the value, we have to insist on "==" instead of "equals".
             
            int index = labels.length - 1;
            // This scans from the last label down. With three labels and no match, the index ends
            // at -1; a match on labels[1] stops at 1. The labels must be nonempty.
            while (value != labels[index] && index-- > 0)
                ;
            this.answer_index =  (index >= 0) ? Integer.valueOf(index) : null;
            
            dialog.dispose();
            break;
            
        case TEXTONLY:
            //  Figure out where to display the text.  If the "parent" is actually a
            //  TextDevice, we can use this interface.
            
            TextDevice device;
            // A non-null parent must be a TextDevice, or the cast throws.
            if (parent != null) {
                device = (TextDevice) parent;
            } else {
                device = TextDevices.defaultTextDevice();
            }
            
            device.writer().println(StringUtils.wrap(body.toString()));
            
            for (int loop = 0; loop < labels.length; loop++) {
                // Text mode lists positions 1..n, not the caller's numbers. getChoice maps back,
                // so with numbers {5, 9}, typing 2 yields 9.
                device.printf("%2d)  %s\n", loop + 1, labels[loop]);
            }
            
            String title = (context != null) ? context : "Choice";
            // With three labels and no context, this prints "Choice [1-3, 0 to cancel]: ".
            String prompt = String.format("%s [1-%d, 0 to cancel]: ", title, this.numbers.length);
            
            int choice = -1;
            // Out-of-range or non-numeric input reprompts. parseInt also rejects surrounding
            // spaces.
            while (choice < 0 || choice > this.numbers.length) {
                try {
                    device.printf(prompt);
                    String line = device.readLine();
                    // At end of input choice stays -1, so the branch below reports Cancelled.
                    if (line != null) {
                        choice = Integer.parseInt(line);
                    } else {
                        this.answer_index = null;    // Treated as "cancel"
                        break;
                    }
                } catch (NumberFormatException nfe) {
                    continue;
                }
            }

            if (choice > 0) {
                // This turns the typed 1-based number into a position in labels and numbers.
                choice--;
                device.printf("%s:  %s\n", title, labels[choice]);
                this.answer_index = choice;
            } else {
                device.printf("%s:  Cancelled\n", title);
                this.answer_index = null;
            }
            break;
            
        case ATTIC:
            this.answer_index = null;          // Treated as "cancel"
            break;
            
        case UNSET:
            throw new RuntimeException(String.format("Tried to ask the user about <<%s>>" +
                " but interactivity status was never determined!", body.toString()));
        }
    }
    
    public int getChoice() {
        // This returns the caller's number for the chosen position, or 0 when cancelled.
        return  (answer_index != null) ? numbers[ answer_index.intValue() ] : 0;
    }
    
}   // end class Inquiry
