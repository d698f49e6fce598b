package com.zaldefen.gocamhd.uilib;

public enum ConnectionMode
{
   Error,
   None,
   TCP,
   UDP,
   Server,
   Relay
   ;

   /**
    * values() copies the array on every call, so it is cached once.
    */
   private static final ConnectionMode[] values = values();

   /**
    * Returns the ConnectionMode at the specified index.
    * @param index
    * @return Error when index is an invalid value.
    */
   public static ConnectionMode get( int index )
   {
      try
      {
         // Negative or too large indices give Error instead of throwing.
         return values[ index ];
      }
      catch( ArrayIndexOutOfBoundsException e )
      {
         return Error;
      }
   }
}
