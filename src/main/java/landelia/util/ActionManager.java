/*
 * Keeps named groups of Swing actions, one shared manager per group name, and drives their enabled
 * state from program state. register sets each action's mnemonic and accelerator, rejects
 * duplicate names and shortcuts within the group, and records at most one ActiveOn need per
 * action; needsCustom attaches rule callbacks. finish compiles the recorded needs into one array
 * per need. After that, setNeedsState switches a whole bucket and runNeedsCustom lets each rule
 * decide. All registration must come before finish, and setNeedsState after it.
 */
package landelia.util;

import landelia.wizard.GuiMode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.KeyStroke;

public final class ActionManager
{

    /**
     * Lazily creates and caches one manager per name in the static map, so every caller asking for
     * the same name gets the same instance.
     */
    public static final ActionManager getManager( final String zName )
    {
        final ActionManager existing = ALL.get( zName );

        if( existing == null  ) {
            final ActionManager created = new ActionManager(zName);
            ALL.put( zName, created );
            return created;
        } else {
            return existing;
        }
    }

    private ActionManager( final String zName )
    {
        _myName = zName;
        _actions = new HashMap<>();
        _shortcuts = new HashMap<>();
        _scratch = new HashMap<>();
        _custom = new HashMap<>();
    }

    /**
     * Unknown names throw IllegalArgumentException instead of yielding null, so getAction,
     * setEnabled and isEnabled fail fast.
     */
    private ManagedAction ensureActionIsManaged( final String zName )
    {
        final ManagedAction managed = _actions.get( zName );

        if( managed == null  ) {
            throw new IllegalArgumentException( "Action <" + _myName + "::" + zName + "> was never registered as a managed action!" );
        } else {
            return managed;
        }
    }

    /**
     * Returns the action it was given, keyed by its Action.NAME value. A mnemonicCode of 0 sets no
     * mnemonic, a null accelerator sets no shortcut, and only needs[0] is kept. Must precede
     * finish, which drops the maps used here.
     */
    public final Action register( final Action action, final int mnemonicCode, final String keyAccelerator, final ActiveOn... needs )
    {
        final String name = (String)action.getValue( Action.NAME );

        if( _actions.containsKey( name ) ) {
            throw new IllegalArgumentException( "An action named <" + _myName + "::" + name + "> has already been registered!" );
        }

        // Written before the accelerator checks, so a registration that fails on its shortcut
        // still leaves this mnemonic on the action.
        if( mnemonicCode != 0 ) {
            action.putValue( Action.MNEMONIC_KEY, mnemonicCode );
        }

        if( keyAccelerator != null ) {
            final KeyStroke accel_stroke = KeyStroke.getKeyStroke( keyAccelerator );

            if( accel_stroke  == null ) {
                throw new IllegalArgumentException( "Action <" + _myName + "::" + name + "> given an invalid shortcut accelerator string:  " + keyAccelerator );
            }

            final String existing_claim = _shortcuts.get( accel_stroke );
            if( existing_claim != null ) {
                throw new IllegalArgumentException( "Action <" + _myName + "::" + name + "> request a shortcut already registered by <" + existing_claim + ">" );
            } else {
                _shortcuts.put( accel_stroke, name );
                action.putValue( Action.ACCELERATOR_KEY, accel_stroke );
            }
        }

        // Declare this a managed action so that we can
        //  control it from now on.
        _actions.put( name, new ManagedAction( action ) );

        // Is this action ever going to change enabled state due to
        //  other state changes in the program?
        if( needs.length > 0 ) {
            _scratch.put( action, needs[ 0 ] );
        }

        return action;
    }

    public final GuiMode.TracedPrefToggle register
        (
        final GuiMode.TracedPrefToggle action,
        final int mnemonicCode,
        final String accel,
        final ActiveOn... needs
        )
    {
        return (GuiMode.TracedPrefToggle)this.register( (Action)action, mnemonicCode, accel, needs );
    }

    public void needsCustom( final String name, final ActiveOnCustom custom_needs )
    {
        // getAction throws for an unregistered name; a second rule for the same action replaces
        // the first.
        _custom.put( getAction( name ), custom_needs );
    }

    /**
     * Builds _needs, indexed by ActiveOn ordinal, by counting each bucket's size first and then
     * filling it.
     */
    public void finish()
    {
        final ActiveOn[] activeOns = ActiveOn.values();
        final int[] needs = new int[ activeOns.length ];

        // Count how many items need each of the state values that can turn them on or off.
        for( final Map.Entry<Action, ActiveOn> scratch_entry: _scratch.entrySet() ) {
            needs[ scratch_entry.getValue().ordinal() ]++;
        }

        // Build the compiled lookup table of needs
        _needs = new Action[ activeOns.length ][];

        for( int index = 0; index < needs.length; index++ ) {
            _needs[ index ] = new Action[ needs[ index ] ];
        }

        for( final Map.Entry<Action, ActiveOn> scratch_entry: _scratch.entrySet() ) {
            final int ord = scratch_entry.getValue().ordinal();
            // Fills each bucket from its end: with two FILES actions, needs[FILES] starts at 2,
            // the first entry seen takes slot 1 and the second takes slot 0, leaving the count at
            // zero.
            final int slot = --needs[ ord ];

            _needs[ ord ][ slot ] = scratch_entry.getKey();
        }

        // We are finished -- no longer need these.
        _scratch = null;
        // From here on, register would fail on these null maps.
        _shortcuts = null;
    }

    /**
     * Every action recorded with this need is switched; a need with no actions has an empty
     * bucket. _needs is null until finish has run.
     */
    public void setNeedsState( final ActiveOn need, final boolean state )
    {
        final Action[] needers = _needs[ need.ordinal() ];

        for( final Action a: needers ) {
            a.setEnabled( state );
        }
    }

    public void runNeedsCustom
    (
    final int rowCount, final int selCount,
    final int encrRowCount, final int encrSelCount
    )
    {
        for( final Map.Entry<Action, ActiveOnCustom> entry: _custom.entrySet() ) {
            final Action action = entry.getKey();
            final Boolean enableState = entry.getValue().enableMe( action, rowCount, selCount, encrRowCount, encrSelCount );

            // A null answer from a rule leaves the action's state untouched.
            if( enableState != null ) {
                action.setEnabled( enableState.booleanValue() );
            }
        }
    }

    public Action getAction( final String named )
    {
        final ManagedAction managed = ensureActionIsManaged(named);

        return managed.getAction();
    }

    public ManagedAction setEnabled( final String actionName, final boolean enabledState )
    {
        final ManagedAction managed = ensureActionIsManaged( actionName );
        final Action action = managed.getAction();

        action.setEnabled( enabledState );
        return managed;
    }

    /**
     * Reports the enabled state of the named managed action.
     *  The second argument is not used.
     */
    public boolean isEnabled( final String name, final boolean will_fail_on_null )
    {
        final ManagedAction managed = ensureActionIsManaged( name );

        return managed.getAction().isEnabled();
    }

    /**
     * Return TRUE or FALSE to set the action's enabled state from the row and selection counts, or
     * null to leave it as it is.
     */
    public static interface ActiveOnCustom
    {
        public Boolean enableMe
        (
        final Action action,
        final int rowCount, final int selCount,
        final int encrRowCount, final int encrSelCount
        );
    }

    /**
     * Ordinals index _needs, and finish sizes it from values().
     */
    public enum ActiveOn
    {
        FILES,
        SELECTED,
        ENCRYPTED,
        ENCRYPTED_SELECTED
    }


    public class ManagedAction
    {
        public ManagedAction( final Action action )
        {
            if( action == null ) {
                throw new NullPointerException();
            }

            _action = action;
            _previousEnabledState = _action.isEnabled();
        }

        public Action getAction()
        {
            return _action;
        }

        /**
         * Suspending twice in a row records false the second time, so the following resume leaves
         * the action disabled.
         */
        public void suspend()
        {
            _previousEnabledState = _action.isEnabled();
            _action.setEnabled( false );
        }

        public void resume()
        {
            _action.setEnabled( _previousEnabledState );
        }

        /**
         * Overloads rather than overrides Object.equals, so it applies only when the argument's
         * static type is ManagedAction; a null argument throws.
         */
        public boolean equals( final ManagedAction against )
        {
            return _action.equals( against._action );
        }



        private final Action _action;
        private boolean _previousEnabledState = false;
    }



    private static final Map<String, ActionManager> ALL = new HashMap<>();

    private final String _myName;
    private final Map<String, ManagedAction> _actions;
    private Action[][] _needs;
    private Map<KeyStroke, String> _shortcuts;
    private Map<Action, ActiveOn> _scratch;
    private Map<Action, ActiveOnCustom> _custom;
}// end class ActionManager
