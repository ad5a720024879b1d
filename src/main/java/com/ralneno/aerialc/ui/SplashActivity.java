/*
 * Shows the splash layout, checks the video and picture save paths through FileUtils and makes
 * sure the six permissions in perms are granted before moving on. When all are already held,
 * MainActivity opens after 2000 ms. Otherwise EasyPermissions asks the user and the result comes
 * back through onRequestPermissionsResult. A denial closes the splash, and a grant opens
 * MainActivity only when the granted list is as long as perms.
 */
package com.ralneno.aerialc.ui;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralneno.aerialc.R;
import com.ralneno.aerialc.base.BaseActivity;
import com.ralneno.aerialc.util.FileUtils;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

  private ImageView ivSplash;
  /**
   * Passed with the request to EasyPermissions; neither callback checks the code it gets back.
   */
  private int PERMISSION_REQUEST_CODE = 1000;
  String[] perms =
      {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
          Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
          Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK
      };

  private boolean hasPermission(String... permissions) {
    return EasyPermissions.hasPermissions(this, permissions);
  }

  private void initView() {
    ivSplash = (ImageView) findViewById(R.id.iv_splash);

    FileUtils.checkVideoSavePath();
    FileUtils.checkPicSavePath();

    requestPermission(perms);
  }

  private void requestPermission(String... permissions) {
    // The whole set is checked at once, so one missing permission triggers a request for all of
    // them, with the toast_permission_need text as rationale.
    if (!hasPermission(permissions)) {
      EasyPermissions.requestPermissions(this, getString(R.string.toast_permission_need),
          PERMISSION_REQUEST_CODE, permissions);
    } else {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          startMainActivity();
        }
      }, 2000);
    }
  }

  private void startMainActivity() {
    Intent intent = new Intent(this, MainActivity.class);
    startActivity(intent);
    // finish() takes the splash off the back stack, so Back from MainActivity does not return
    // here.
    finish();
  }

  /**
   * 在Activity中覆写onActivityResult()方法，在该方法里提供启动设置界面的请求码。
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only the result from the EasyPermissions settings dialog is handled; it repeats the
    // rationale toast and opens this app's details page in system settings.
    if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
      Toast.makeText(this, getString(R.string.toast_permission_need), Toast.LENGTH_LONG).show();
      startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + getPackageName())));
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    initView();
  }

  @Override
  public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    finish();
  }

  /**
   * MainActivity opens only when every permission in perms was granted.
   */
  @Override
  public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    // Counts are compared, not names: with all six granted the list has six entries and matches
    // perms.length.
    if (perms.size() == this.perms.length) {
      startMainActivity();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }
}
