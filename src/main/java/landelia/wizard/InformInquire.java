package landelia.wizard;

import landelia.Log;
import landelia.util.StringUtils;

import java.awt.Component;
import java.io.PrintStream;
import java.util.Collection;

import javax.swing.JOptionPane;

import org.slf4j.Logger;

/**
 *  Static methods that communicate with the user via the GUI if in windowed mode and via
 *  the text console if not.  The "inform" functions tell the user something and don't ask
 *  for anything in return; the "inquire" functions ask a question and give the user a
 *  list of choices.
 *  <p>
 *  Each inform function takes a "type" and "wtype" parameter.  The first specifies
 *  whether the message is just an info message, a warning, an error message, etc., while
 *  the latter specifies a hint as to how the message is formatted.  The possibilities for
 *  both of these are given as constants at the top of this class.
 *  <p>
 *  In inform functions, <code>message</code> should be one of the following:</p>
 *  <dl>
 *      <dt>String</dt>  <dd>Use <code>String.format</code> to format the string using
 *          the values in the last argument.</dd>
 *      <dt>{@link Component}</dt>  <dd>The message will be displayed directly.  In this
 *          case <code>varags</code> is ignored and should be an empty array.</dd>
 *      <dt><em>otherwise</em></dt>  <dd>The object's <code>toString</code> method will be
 *          used.  In this case <code>varags</code> is ignored and should be an empty
 *          array.</dd>
 *  </dl>
 *  <p>
 *  In windowed mode, the <code>parent</code> parameter of an inform function is used as
 *  the parent of the popup if it is a {@link Component}.  In text mode, if it is a
 *  {@link PrintStream}, output is routed to that stream.  Otherwise, output is sent to
 *  the system's standard output.</p>
 */
public class InformInquire
// =========================
{
    /**
     * UNSET must be replaced by another value before any inform or inquire call, since both throw
     * while it is unset. ATTIC shows nothing: inform still returns the text and an inquiry is
     * treated as cancelled.
     */
    enum Interactivity
    // ------------------------------
    {
        UNSET, WINDOWED, TEXTONLY, ATTIC
    }
    
    static Interactivity CURRENT = Interactivity.UNSET;
    
    //  Message types recognized by some definitions of "inform".
    
    public static final int MSG_ERROR = 0;
    /**
     * These values go straight to JOptionPane as its message type and also index MSG_PREFIXES in
     * text mode. Only 0 to 3 or MSG_PLAIN are valid; any other type fails in text mode.
     */
    public static final int MSG_INFO = 1;
    public static final int MSG_WARNING = 2;
    public static final int MSG_QUESTION = 3;
    public static final int MSG_PLAIN = -1;

    //  Text formatting codes.

    public static final int FORMAT_PLAIN = 1;
    public static final int FORMAT_HTML = 2;
    public static final int FORMAT_NONE = 3;               // No wrapping.

    /**
     *  Prefixes associated with different message types in text mode.
     */

    private static final String[] MSG_PREFIXES = { "|ERROR|", "|INFO|", "|WARNING|", "|?|" };

    private static final Logger LOGGER = Log.getFor(InformInquire.class);

    /**
     *  Displays a message to the user but doesn't wait for an answer.  This function
     *  accepts many different kinds of messages, per the class Javadoc.
     * 
     *  @param msgType            The message type, which determines the icon to popup.
     *  @param format             The text formatting code, which says how to handle
     *                            linefeeds and word-wrapping.
     *  @param parent             The parent component of a popup window, or a
     *                            <code>PrintStream</code> for output in text mode.
     *  @param title              The title of the popup window or command-line prompt.
     *  @param message            The actual message.
     *  @param args               Arguments for <code>String.format</code>, if this will
     *                            be used.
     *  @return                   The text that was displayed.
     */

    public static String inform(int msgType, int format, Object parent, String title, Object message, Object... args)
    // ---------------
    {
        // A null message is rejected up front because the instanceof tests and the final toString
        // depend on it.
        if (message == null) {
            throw new NullPointerException("inform() given a null message");
        }
        
        // Perform preprocessing.
        
        if (title == null) title = "Encryption Wizard";
            
        // Only Strings are formatted and wrapped, so the format code is checked only for String
        // messages.
        if (message instanceof String) {
            // A literal percent sign in the message must be written as %% even when no args are
            // passed.
            String text = String.format((String) message, args);
            switch (format) {
            case FORMAT_PLAIN:
                text = StringUtils.wrap(text);
                break;
            case FORMAT_HTML:
                // The html prefix makes Swing render the wrapped text as HTML. In text mode the
                // tag is printed as is.
                text = "<html>" + StringUtils.wrapHTML(text);
                break;
            case FORMAT_NONE:
                break;
            default:
                throw new UnsupportedOperationException("unknown wtype " + format);
            }
            
            message = text;
        }
        
        // Display the message.
        
        switch (CURRENT) {
        case WINDOWED:
            Component component = null;
            if (parent instanceof Component) {
                component = (Component) parent;
            } 
            if (component == null) {
                component = GuiMode.getPrimaryFrame();
            }
            JOptionPane.showMessageDialog(component, message, title, msgType);
            break;
            
        case TEXTONLY:
            PrintStream out = System.out;
            if (parent instanceof PrintStream) {
                out = (PrintStream) parent;
            }
            // MSG_PLAIN is the only type without a prefix, because -1 cannot index the array.
            String prefix = (msgType == MSG_PLAIN) ? "" : MSG_PREFIXES[msgType];
            // For example, MSG_WARNING with title "Save" prints a blank line, then "|WARNING|
            // Save:", then "|WARNING| " followed by the message.
            out.printf("\n%s %s:\n", prefix, title);
            out.printf("%s %s\n", prefix, message);
            break;
            
        // ATTIC has no case here, so nothing is displayed but the text is still returned.
        case UNSET:
            throw new RuntimeException(String.format("Tried to inform the user about <<%s>>" +
                " but interactivity status was never determined!", message));
        }

        // For a Component message this returns the component's toString, not any visible text.
        return message.toString();
    }

    /**
     *  Displays an error message to the user and returns the resulting text.
     *
     *  @param title        The title of the window that will do the display.
     *  @param message      An explanation of what happened, possibly including
     *                      <code>String.format</code> directives.
     *  @param args         Arguments for <code>String.format</code>.
     *  @return             The error message that was displayed.
     */

    public static String informError(String title, String message, Object... args) {
        return inform(MSG_ERROR, FORMAT_PLAIN, null, title, message, args);
    }

    /**
     * The varargs here are number and label pairs, not format arguments, e.g.
     * inquireSimple("Proceed?", 1, "Yes", 2, "No"). A default of -1 never matches a valid number,
     * so nothing is preselected.
     */
    public static int inquireSimple(String body, Object... args) {
        return inquire(null, null, MSG_PLAIN, body, args);
    }

    public static int inquire(Object parent, String context, int defaultIndex, Object body, Collection<String> choices) {
        // Choices are numbered 1..n in iteration order, e.g. ["Yes", "No"] becomes {1, "Yes", 2,
        // "No"}. The result is therefore the 1-based position, or 0 on cancel.
        Object[] options = new Object[2 * choices.size()];
        int pos = 0;
        int number = 1;
        for (String choice: choices) {
            options[pos++] = number++;
            options[pos++] = choice;
        }
        
        return inquire(parent, context, defaultIndex, body, options);
    }
    
    /**
     * Options alternate number and label. The return value is the chosen number, and 0 means
     * cancel, empty or bad input, which is why numbers must be at least 1.
     */
    public static int inquire(Object parent, String context, int defaultIndex, Object body, Object... options) {
        assert body != null : "inquiry with null contents";
        assert options != null : "inquiry with null choices";
        assert options.length % 2 == 0 : "inquiry with uneven choices";
        
        // Nothing is shown for an empty list, and the caller sees the same 0 as a cancel.
        if (options.length == 0) {
            LOGGER.debug("inquiry (context <<" + context + ">>, body <<" + body.toString() +
                ">>) called with an empty list of choices");
            return 0;
        }
        
        //  Separate the numbers from the labels.
        
        int[] numbers = new int[options.length / 2];
        Object[] labels = new Object[numbers.length];
        // This holds the position of the default, not its number. It stays -1 when defaultIndex
        // matches nothing, and if a number repeats, the last match wins.
        int dfltLoc = -1;
        int count = 0;
        for (int loop = 0; loop < options.length; ) {
            try {
                // Numbers are parsed from toString, so both Integers and numeric Strings are
                // accepted.
                int index = Integer.valueOf(options[loop].toString());
                // 0 is reserved as the cancel result. A single invalid entry aborts the whole
                // inquiry without showing anything.
                if (index >= 1) {
                    if (index == defaultIndex) dfltLoc = count;
                    
                    numbers[count] = index;
                    Object label = options[loop + 1];
                    
                    //  If the label is neither a Component nor a String, it's converted
                    //  to a string.
                     
                    if (! (label instanceof Component || label instanceof String)) {
                        label = label.toString();
                    }
                    
                    labels[count++] = label;
                    loop += 2;
                } else {
                    LOGGER.error("inquiry received a nonpositive index:  {}", index);
                    return 0;
                }
            } catch (NumberFormatException nfe) {
                LOGGER.error("inquiry received a nonnumerical index:  {}", options[loop].toString());
                return 0;
            }
        }
        
        //  Actually display the query and find the chosen object.
        
        Inquiry inq = new Inquiry(CURRENT, parent, context, body, numbers, labels, dfltLoc);
        return inq.getChoice();
    }

}   // end class InformInquire
