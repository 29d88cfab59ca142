/*
 * Writes data through to the wrapped stream and then feeds the same bytes into a required MAC and
 * an optional second one, so their tags cover everything written. Byte and update counts are kept
 * for `getdebugstats`. With the `io.hmac` debug flag and a cloneable MAC, every update prints an
 * interim tag from a clone.
 */
package landelia.io;

import landelia.Constants;
import landelia.Log;
import landelia.util.StringUtils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Mac;

public class MacOutputStream extends FilterOutputStream
    {// {{{
    private Mac _mac;
    private Mac _sunmac;
    private boolean _enabled;
    private long _bytesMacced;
    private long _updateCount;

    private final boolean _noisy;

    public MacOutputStream(OutputStream os, Mac mac)
        {
        super(os);

        if ( mac == null )
            throw new NullPointerException();

        _mac = mac;
        _enabled = true;
        _updateCount = 0;
        _bytesMacced = 0;

        boolean noisy = false;
        if ( Constants.isDebug("io.hmac") )
            {
            try  {
                // Cloneability is tested once here because `hmacdump` relies on cloning to compute
                // an interim tag.
                Mac dummy = (Mac)(_mac.clone());
                noisy = true;
                }
            catch ( CloneNotSupportedException cns )
                {
                noisy = false;
                System.err.println(">> io.hmac debug requested, but nope:  " + Log.d(cns));
                }
            }

        _noisy = noisy;
        }

    public MacOutputStream(OutputStream os, Mac mac, Mac sunmac)
        {
        this(os, mac);
        _sunmac = sunmac;
        }


    private void hmacdump(Mac hmac)
        {
        try {
            Mac clone = (Mac)hmac.clone();
            byte[] tag = clone.doFinal();
            System.err.format(">> io.hmac %d [%,d] %s\n",
                    _updateCount, _bytesMacced, StringUtils.toHexString(tag, ':'));
            }
        catch ( CloneNotSupportedException cns )
            { }
        }

    private void hmacupdate(byte[] arr, int off, int len)
        {
        _mac.update(arr, off, len);

        if ( _sunmac != null )
            _sunmac.update(arr, off, len);

        _bytesMacced += len;
        _updateCount++;
        
        if( _noisy )
            {
            hmacdump(_mac);

            if ( _sunmac != null )
                hmacdump(_sunmac);
            }
        }


    private void hmacupdate(byte val)
        {
        _mac.update(val);
        if ( _sunmac != null )
            _sunmac.update(val);

        _bytesMacced++;
        _updateCount++;

        if ( _noisy )
            {
            hmacdump(_mac);
            if ( _sunmac != null )
                hmacdump(_sunmac);
            }
        }


    @Override
    public void write(byte[] arr, int off, int len) throws IOException {
        // The MAC is updated only after the write returns, so a write that throws leaves the MAC
        // without those bytes; the inherited `write(byte[])` also arrives here.
        out.write(arr, off, len);
        if ( _enabled )
            hmacupdate(arr, off, len);
        }


    @Override
    public void write(int val) throws IOException {
        // Only the low eight bits are written and MACed, matching the `OutputStream` contract for
        // `write(int)`.
        out.write(val);
        
        if ( _enabled )
            hmacupdate((byte)val);
        }


    public Mac getMAC()
        { return _mac; }


    public Mac getMAC2()
        { return _sunmac; }


    public String getdebugstats()
        { return String.format("Processed %,d bytes in %,d updates.", _bytesMacced, _updateCount); }
    } // }}}
