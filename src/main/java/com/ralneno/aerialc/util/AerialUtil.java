/*
 * Logs a message and a throwable at error level through Log.
 */
package com.ralneno.aerialc.util;

import android.util.Log;

public class AerialUtil {

  public static void log(String tag, String msg, Throwable e) {
    Log.e(tag, msg, e);
  }
}
