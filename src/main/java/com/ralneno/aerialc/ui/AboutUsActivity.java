/*
 * Activity that only shows the about-us layout and keeps no state or listeners of its own.
 */
package com.ralneno.aerialc.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ralneno.aerialc.R;

public class AboutUsActivity extends Activity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about_us);

  }
}
