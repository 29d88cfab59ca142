/*
 * Passes reads through unchanged while feeding every byte actually returned into a required MAC
 * and an optional second one, so their final tags cover exactly the data the caller consumed.
 * Counters track bytes and update calls for `getdebugstats`. With the `io.hmac` debug flag, each
 * update prints the data and an interim tag computed on a clone, leaving the running MAC
 * untouched.
 */
package landelia.io;

import landelia.Constants;
import landelia.Log;
import landelia.util.StringUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Mac;

public class MacInputStream extends FilterInputStream
    {// {{{
    private Mac _mac;
    private Mac _sunmac;
    private boolean _enabled;
    private long _bytesMacced;
    private long _updateCount;

    private final boolean _noisy;

    public MacInputStream(InputStream is, Mac mac)
        {
        super(is);

        if ( mac == null )
            throw new NullPointerException();

        _mac = mac;
        _enabled = true;
        _updateCount = 0;
        _bytesMacced = 0;

        boolean noisy = false;
        // Debug output is enabled only if the MAC can be cloned, because `hmacdump` finalises a
        // clone to show an interim tag without ending the real computation.
        if ( Constants.isDebug("io.hmac") )
            {
            try  {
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

    public MacInputStream(InputStream is, Mac mac, Mac sunmac)
        {
        this(is, mac);
        _sunmac = sunmac;
        }


    private void hmacdump(Mac hmac)
        {
        // If cloning fails nothing is printed and the MAC is unchanged.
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
            System.err.format(">> io.hmac updated %d+%d bytes as follows:\n", off, len);

            String data = StringUtils.toPrintableString(arr, off, len);

            // Prints the printable form in 72-character lines: 150 characters give lines of 72, 72
            // and 6.
            int i = 0, next = data.length();
        
            do  {
                int slen = Math.min(72, next);

                System.err.format(">%04d  %s\n", i, data.substring(i, i+slen));

                i += slen;
                next -= slen;
                }
            while ( next > 0 );

            System.err.println("--------");

            hmacdump(_mac);

            if ( _sunmac != null )
                hmacdump(_sunmac);
            }
        }


    /**
     * val is a byte read, never the -1 of end of stream.
     */
    private void hmacupdate(int val)
        {
        byte b8 = (byte)val;

        if ( val > -1 )
            _mac.update(b8);

        if ( _sunmac != null )
            _sunmac.update(b8);

        _bytesMacced++;
        _updateCount++;

        if ( _noisy )
            {
            System.err.format(">> io.hmac updated one byte:  %d %s\n", val, StringUtils.toPrintableString(b8));
            hmacdump(_mac);
            if ( _sunmac != null )
                hmacdump(_sunmac);
            }
        }


    @Override
    public int read(byte[] arr, int off, int len) throws IOException {
        // The inherited `read(byte[])` routes through this method; a count of 0 or -1 feeds
        // nothing, so only bytes handed to the caller are MACed.
        int ct = in.read(arr, off, len);

        if ( _enabled && (ct > 0) )
            hmacupdate(arr, off, ct);

        return ct;
        }


    @Override
    public int read() throws IOException {
        int val = in.read();
        
        // End of stream (-1) adds nothing to either MAC, as in the array read.
        if ( _enabled && (val > -1) )
            hmacupdate(val);

        return val;
        }

    public Mac getMAC()
        { return _mac; }

    public Mac getMAC2()
        { return _sunmac; }

    public String getdebugstats()
        { return String.format("Processed %,d bytes in %,d updates.", _bytesMacced, _updateCount); }
    } // }}}
