/*
 * Holds text as a char array rather than an immutable String, so its contents can be zeroed in
 * place with erase. Constructors copy their input, but directArray hands out the live array.
 * Writes through that array change this object, and erase clears what the holder of the array sees
 * too. Equality, hashing and ordering all work on the char values.
 */
package landelia.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

public class CString implements Comparable<CString>, CharSequence, Iterable<Character>, Serializable
{
    public CString( final char[] cstring )
    {
        if( cstring == null ) {
            throw new NullPointerException();
        } else {
            _data = cstring.clone();
        }
    }

    public CString( final String jstring )
    {
        if( jstring == null ) {
            throw new NullPointerException();
        } else {
            _data = jstring.toCharArray();
        }
    }

    public CString( final CString other )
    {
        if( other == null ) {
            throw new NullPointerException();
        } else {
            _data = other._data.clone();
        }
    }

    /**
     * Leaves _data null; toLowerCase fills it at once, and a subclass must set it before other
     * methods are used.
     */
    protected CString()
    {

    }
    


    public void erase()
    {
        Arrays.fill( _data, (char)0x0 );
    }

    public char get( final int index )
    {
        return _data[ index ];
    }

    /**
     * Lower-cases each char on its own with Character.toLowerCase into a new array, leaving this
     * object unchanged.
     */
    public CString toLowerCase()
    {
        final CString copy = new CString();

        copy._data = new char[ _data.length ];

        for( int index = 0; index < _data.length; index++ ) {
            copy._data[ index ] = Character.toLowerCase( _data[ index ] );
        }
        return copy;
    }

    public char[] directArray()
    {
        return _data;
    }



    @Override
    public int length()
    {
        return _data.length;
    }

    @Override
    public char charAt( final int index )
    {
        return _data[ index ];
    }

    @Override
    public CharSequence subSequence( final int begin, final int end )
    {
        // Returns a String copy of the chars from begin to end-1, not a CString.
        return new String( _data, begin, (end - begin) );
    }

    @Override
    public String toString()
    {
        return new String( _data );
    }
    
    /**
     * A null argument throws here, while equals(Object) with null returns false because the
     * instanceof test fails first.
     */
    public boolean equals( final CString other )
    {
        if( other == null ) {
            throw new NullPointerException();
        } else {
            return Arrays.equals( _data, other._data );
        }
    }

    @Override
    public boolean equals( final Object other )
    {
        return ( other instanceof CString ) && equals( (CString)other );
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode( _data );
    }

    @Override
    public int compareTo( final CString other )
    {
        if( other == null ) {
            throw new NullPointerException();
        }

        // Ordering is by char value, then by length: "ab" against "ac" returns -1 at index 1, and
        // "ab" against "abc" matches over 2 chars and returns -1 from the length test.
        final int len = Math.min( _data.length, other._data.length );

        for( int idx = 0; idx < len; idx++ ) {
            final char mine = _data[ idx ];
            final char theirs = other._data[ idx ];

            if( mine < theirs ) {
                return -1;
            } else if( mine > theirs ) {
                return 1;
            }
        }

        // At this point, we know that prefixes are equal, and
        //  showing the same character at every position.
        //  At possibly different lengths; so we know the shorter
        //  one be prior if all else has been equal.
        if( _data.length < other._data.length ) {
            return -1;
        } else if( _data.length > other._data.length ) {
            return 1;
        }

        // equal length and equal contents
        return 0;
    }

    @Override
    public Iterator<Character> iterator()
    {
        return new Iterator<Character>() {
            // Size is fixed when the iterator is made, but the array is read live, so an erase
            // during iteration yields zeros.
            private int _size = CString.this._data.length;
            private int _pos = 0;

            @Override
            public boolean hasNext()
            {
                return _pos < _size;
            }

            @Override
            public Character next()
            {
                return CString.this._data[ _pos++ ];
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }



    protected char[] _data = null;
}// end class CString
