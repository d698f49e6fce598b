package com.zaldefen.gocamhd.uilib;

public enum ConnectionState
{
    Error,
    Connected,
    Disconnected
    ;

    /**
     * Cached once because values() returns a new copy each call.
     */
    private static final ConnectionState[] values = values();

    /**
     * Returns the ConnectionState at the specified index.
     * @param index
     * @return Error when index is an invalid value.
     */
    public static ConnectionState get( int index )
    {
        try
        {
            // Any index outside 0 to 2 returns Error.
            return values[ index ];
        }
        catch( ArrayIndexOutOfBoundsException e )
        {
            return Error;
        }
    }
}
