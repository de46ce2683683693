/*
 * Writes info-level log lines under a prefixed tag and substitutes placeholder text for null
 * messages.
 */
package com.htc.demoflopackageinstaller;

import android.util.Log;

public class DebugLog
{
   public static void log( String tag, String msg )
   {
      if(msg == null) msg = "null log string";

      Log.i( "[DFPIDebug]" + tag, msg );
   }   
}
