/*
 * Shows short toasts through one shared instance. Errors, successes and plain messages all look
 * the same, since the first two only forward to showMessage.
 */
package com.ralneno.aerialc.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

  private static final ToastUtils sInstance = new ToastUtils();

  public static ToastUtils getInstance() {
    return sInstance;
  }

  public void showError(Context context, String msg) {
    showMessage(context, msg);
  }

  public void showSuccess(Context context, String msg) {
    showMessage(context, msg);
  }

  public void showMessage(Context context, String msg) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
  }
}
