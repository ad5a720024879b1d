package com.ralneno.aerialc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.ralneno.aerialc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import pub.devrel.easypermissions.AppSettingsDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

  private SplashActivity answer(int refused) {
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
    shadowOf(splash).getNextStartedActivity(); // the permission prompt
    int[] results = new int[request.requestedPermissions.length];
    if (refused >= 0) {
      results[refused] = PackageManager.PERMISSION_DENIED;
    }
    splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    return splash;
  }

  @Test public void allGrantedOpensMainActivity() {
    SplashActivity splash = answer(-1);
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }

  @Test public void oneRefusedFinishesWithoutMainActivity() {
    SplashActivity splash = answer(2);
    assertNull(shadowOf(splash).getNextStartedActivity());
    assertTrue(splash.isFinishing());
  }

  @Test public void someGrantedOthersRefusedDoesNotOpenMainActivity() {
    SplashActivity splash = answer(2);
    splash.onPermissionsGranted(1000, Arrays.asList(Manifest.permission.INTERNET));
    assertNull(shadowOf(splash).getNextStartedActivity());
  }

  @Test public void alreadyGrantedOpensMainActivityAfterTwoSeconds() {
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
        new SplashActivity().perms);
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    assertNull(shadowOf(splash).getLastRequestedPermission());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
    assertNull(shadowOf(splash).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(MainActivity.class.getName(),
        shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void backFromTheSettingsPageOpensTheAppDetails() {
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    shadowOf(splash).getNextStartedActivity(); // the permission prompt
    splash.onActivityResult(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, 0, null);
    assertEquals(splash.getString(R.string.toast_permission_need), ShadowToast.getTextOfLatestToast());
    Intent settings = shadowOf(splash).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:com.ralneno.aerialc", settings.getDataString());
  }
}
