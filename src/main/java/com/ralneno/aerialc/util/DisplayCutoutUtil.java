package com.ralneno.aerialc.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.WindowManager;

public class DisplayCutoutUtil {

  /**
   * The system navigation bar height in pixels, 0 where the system has none.
   */
  public static int getNavigationBarHeight(Context context) {
    Resources resources = context.getResources();
    int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
    return id > 0 ? resources.getDimensionPixelSize(id) : 0;
  }

  /**
   * True where the display has a cutout (a notch).
   */
  public static boolean needAdaptNotch(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return false;
    }
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    return wm.getDefaultDisplay().getCutout() != null;
  }
}
