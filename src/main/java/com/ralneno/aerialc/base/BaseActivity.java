/*
 * An Activity base that adds nothing to the platform Activity.
 */
package com.ralneno.aerialc.base;

import android.app.Activity;

public class BaseActivity extends Activity {
}
