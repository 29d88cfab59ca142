package landelia.ui;

import landelia.Constants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * JTextField that has a default value (comment), which disappears and becomes editable when it
 * gains focus. When that field loses focus, if the text field is empty then it reverts to the
 * default text (comment).
 * <p>
 * To retrieve the user's text, call getText(). Calling setText with null or blank text puts the
 * field back into the comment state, or empties it while it is being edited.
 * <p>
 * Changes are tracked with a document listener while the field is being edited.
 *
 * @see #getText()
 */
@SuppressWarnings("serial")
public class CommentClickField extends JTextField implements FocusListener {
  /**
   * Debug output only happens when the "commentclick" debug flag is on; the prefix is null
   * otherwise and is read only under that flag.
   */
  private static final boolean DEBUGGING = Constants.isDebug("commentclick");
  /**
   * The prefix tags each instance's output with its hash code mod 1000. This can be negative, e.g.
   * "### -42 ".
   */
  private final String _debugPrefix =
      DEBUGGING ? String.format("### %3d ", super.hashCode() % 1000) : null;

  private final String _comment;
  private final Font _normalFont;
  private final Font _commentFont;
  private final DocumentListener _docl;

  private Component _focusTaker;
  private State _state;

  /**
   * NORMAL_* states apply while unfocused and EDITING_* while focused with the document listener
   * attached. In COMMENT and EMPTY, getText returns "".
   */
  private enum State {
    NORMAL_COMMENT, NORMAL_USER_TEXT, EDITING_EMPTY, EDITING_TEXTFUL,
    ;
  }

  private final void debug(final String msg) {
    if (DEBUGGING) {
      System.err.print(_debugPrefix);
      System.err.println(msg);
    }
  }

  public CommentClickField(final String comment) {
    this(comment, 0, null);
  }

  public CommentClickField(final String comment, final int columns) {
    this(comment, columns, null);
  }

  public CommentClickField(final String comment, final int columns,
      final Component focusTaker) {
    super(columns);
    // The comment must be non-null. It is stored trimmed.
    _comment = comment.trim();
    // Taken before initState switches to italic, so this is the look-and-feel font at
    // construction.
    _normalFont = getFont();
    _commentFont = _normalFont.deriveFont(Font.ITALIC);
    _focusTaker = focusTaker;

    initState();

    addFocusListener(this);

    /*
     * We do not use document listening to mark us changed, only to update state, because there are multiple
     * ways focus can leave (loss on another component, clicking a parent component which then sets focus
     * appropriately, etc.). Instead, we call isChanged on demand when needed.
     */
    _docl = new DocumentListener() {
      // Text counts as present only if it has a non-whitespace character. Typing "   " stays
      // EDITING_EMPTY, so on focus loss the field reverts to the comment and the spaces are
      // discarded.
      private void check(final Document doc) {
        final int len = doc.getLength();
        try {
          if (len > 0 && !doc.getText(0, len).trim().isEmpty()) {
            /*
             * There's something in the document:
             */
            _state = State.EDITING_TEXTFUL;
            return;
          }
        } catch (BadLocationException ex) {
          // continue
        }
        _state = State.EDITING_EMPTY;
      }

      @Override
      public void removeUpdate(final DocumentEvent ev) {
        check(ev.getDocument());
      }

      @Override
      public void insertUpdate(final DocumentEvent ev) {
        check(ev.getDocument());
      }

      @Override
      public void changedUpdate(final DocumentEvent ev) {
        // immaterial
      }
    };

    if (_focusTaker != null) {
      /*
       * Give the focus to another component so field will not grab focus right away:
       */
      _focusTaker.requestFocusInWindow();
    }
  }

  private synchronized void initState() {
    debug(">init");

    debug("  init calling setforeground");
    setForeground(Color.LIGHT_GRAY);

    debug("  init calling setfont");
    setFont(_commentFont);

    debug("  init calling settext");
    // Goes around the override: with the comment as argument, setText would set NORMAL_USER_TEXT
    // instead of the comment state.
    super.setText(_comment);

    _state = State.NORMAL_COMMENT;

    debug("<init");
  }

  @Override
  public void focusGained(final FocusEvent ev) {
    debug("focusGained");
    if (_state == State.NORMAL_COMMENT) {
      debug("  focusGained only comment present");
      // Cleared before the listener is attached, so removing the comment text never reaches check;
      // the state is set explicitly below.
      super.setText(null);
      setForeground(Color.BLACK);
      setFont(_normalFont);
      setEditable(true);

      _state = State.EDITING_EMPTY;
      // Attached only while focused and detached on every focus loss, so programmatic changes
      // while unfocused never alter the state through the listener.
      getDocument().addDocumentListener(_docl);
    }
    else if (_state == State.NORMAL_USER_TEXT) {
      debug("  focusGained user text present");
      getDocument().addDocumentListener(_docl);

      _state = State.EDITING_TEXTFUL;
    }
    else {
      // A second focus gain in an EDITING state changes nothing, so the listener is never
      // registered twice.
      debug("  !!! state was " +  _state.name());
    }
  }

  @Override
  public void focusLost(final FocusEvent ev) {
    debug(">focusLost");
    getDocument().removeDocumentListener(_docl);

    if (_state == State.EDITING_EMPTY) {
      debug("  focusLost state is empty");
      // An empty edit falls back to the grey italic comment.
      initState();
    }
    else if (_state == State.EDITING_TEXTFUL) {
      debug("  focusLost state is textful");
      _state = State.NORMAL_USER_TEXT;
    }
    else {
      debug("  !!! state was " +  _state.name());
    }

    debug("<focusLost done, calling getText:  " + getText());
  }

  @Override
  public String getText() {
    debug(">getText");
    /*
     * We do not return the actual text of the field: it is either blank or the user's text.
     */
    switch (_state) {
      case NORMAL_USER_TEXT:
      case EDITING_TEXTFUL:
        return super.getText();

      case NORMAL_COMMENT:
      case EDITING_EMPTY:
        return "";

      default:
        debug("<getText FAILED STATE CHECK, returning blank");
        return "";
    }
  }

  @Override
  public void setText(final String str) {
    if (str == null || str.trim().isEmpty()) {
      /*
       * Clear it back to normal state, or while editing (listener attached) to the empty edit:
       */
      if (_state == State.EDITING_EMPTY || _state == State.EDITING_TEXTFUL) {
        super.setText(null);
        _state = State.EDITING_EMPTY;
      }
      else {
        initState();
      }
    }
    else {
      setForeground(Color.BLACK);
      setFont(_normalFont);
      // If this runs while focused, the listener is attached and super.setText's insert sets
      // EDITING_TEXTFUL, which is still a user-text state.
      _state = State.NORMAL_USER_TEXT;
      super.setText(str);
    }
  }

  /**
   * True whenever user text is present, whether or not it differs from an earlier value.
   */
  public boolean isChanged() {
    return _state == State.NORMAL_USER_TEXT || _state == State.EDITING_TEXTFUL;
  }
}
