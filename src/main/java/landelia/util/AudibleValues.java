/*
 * Holds string-keyed values and reports changes to them as property change events fired from the
 * given source object. The value map and the PropertyChangeSupport are both created lazily. No
 * events fire until a listener has been added, so values set before that are stored silently.
 */
package landelia.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

public class AudibleValues<V>
{
    public AudibleValues( final Object events_source )
    {
        _source = events_source;
    }

    public V setValue( final String key, final V new_value )
    {
        if( _values == null ) {
            _values = new HashMap<>();
        }
        final V old_value = _values.put( key, new_value );

        if( _support != null ) {
            // Fires only on a real change: null to non-null, or an old value not equal to the new
            // one; setting null over null fires nothing.
            if( (old_value == null && new_value != null) || (old_value != null && (!old_value.equals( new_value ))) ) {
                _support.firePropertyChange( key, old_value, new_value );
            }
        }

        return old_value;
    }

    public V getValue( final String key )
    {
        if( key == null ) {
            throw new NullPointerException( "Property name cannot be null" );
        } else if( _values == null ) {
            return null;
        } else {
            return _values.get( key );
        }
    }

    /**
     * Returns default_value both when the key is absent and when null is stored under it.
     */
    public V getValue( final String key, final V default_value )
    {
        final V obj = getValue( key );

        if( obj == null ) {
            return default_value;
        } else {
            return obj;
        }
    }

    public void addPropertyChangeListener( final PropertyChangeListener pcl )
    {
        if( _support == null ) {
            _support = new PropertyChangeSupport( _source );
        }
        _support.addPropertyChangeListener( pcl );
    }

    public void addPropertyChangeListener( final String key, final PropertyChangeListener pcl )
    {
        if( _support == null ) {
            _support = new PropertyChangeSupport( _source );
        }
        _support.addPropertyChangeListener( key, pcl );
    }

    public void removePropertyChangeListener( final PropertyChangeListener pcl )
    {
        // Removing before any listener was ever added does nothing.
        if( _support == null ) {
            return;
        }
        _support.removePropertyChangeListener( pcl );
    }

    public void removePropertyChangeListener( final String key, final PropertyChangeListener pcl )
    {
        if( _support == null ) {
            return;
        }
        _support.removePropertyChangeListener( key, pcl );
    }



    private final Object _source;
    private Map<String, V> _values = null;
    private PropertyChangeSupport _support = null;
}// end class AudibleValues
