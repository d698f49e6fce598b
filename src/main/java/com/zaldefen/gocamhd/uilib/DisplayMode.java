package com.zaldefen.gocamhd.uilib;

public enum DisplayMode
{
   Error,
   None,
   Live,
   Playback
   ;

   private static final DisplayMode[] values = values();

   /**
    * Returns the DisplayMode at the specified index.
    * @param index
    * @return Error when index is an invalid value.
    */
   public static DisplayMode get( int index )
   {
      try
      {
         // Indices outside 0 to 3, including negatives, return Error.
         return values[ index ];
      }
      catch( ArrayIndexOutOfBoundsException e )
      {
         return Error;
      }
   }
}
