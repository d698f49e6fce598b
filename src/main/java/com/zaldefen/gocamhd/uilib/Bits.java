/*
 * Converts a long to a BitSet and back, with bit index i standing for 2^i, so converting a value
 * there and back returns it.
 */
package com.zaldefen.gocamhd.uilib;

import java.util.BitSet;

public class Bits
{
    /**
     * LSB: 0
     * MSB: <Size> - 1
     */
    public static BitSet convert( long value )
    {

        BitSet bits = new BitSet();
        int index = 0;
        while ( value != 0L )
        {
            if ( value % 2L != 0 )
            {
                bits.set( index );
            }
            ++index;
            // The unsigned shift fills with zeros, so a negative value still reaches 0 within 64
            // steps.
            value = value >>> 1;
        }
        return bits;
    }


    /**
     * LSB: 0
     * MSB: <Size> - 1
     */
    public static long convert( BitSet bits )
    {
        long value = 0L;
        for ( int i = 0; i < bits.length(); ++i )
        {
            value += bits.get( i ) ? ( 1L << i ) : 0L;
        }
        return value;
    }
}
