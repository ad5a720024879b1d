/*
 * Drives two end-to-end runs under Robolectric against a DeviceStandIn started on this host, one
 * per test method, and reports from outside once a second. app walks through the splash permission
 * step into MainActivity and samples the surface view's fields. secondScreen installs a
 * pass-through AVC decoder, presses Play on the second screen and samples its counters.
 */
package com.ralneno.aerialc;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;

import com.ralneno.aerialc.service.ScreenRecordService;
import com.ralneno.aerialc.ui.MainActivity;
import com.ralneno.aerialc.ui.SplashActivity;

import device.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts a screen the way Android does, in Robolectric, with the device stand-in streaming, and
 * prints what it shows each second. The host's part only: the user's permission answers, the
 * service binder, the decoder. Run: mvn test-compile exec:exec@app (or @second-screen).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  /**
   * Length of each run in seconds, from the system property seconds.
   */
  private static final int SECONDS = Integer.getInteger("seconds", 10);

  public static void main(String[] args) {
    // Any first argument other than app runs secondScreen. Failures print their traces, and the
    // exit code is then 1.
    Result result = new JUnitCore().run(Request.method(StartApp.class,
        "app".equals(args[0]) ? "app" : "secondScreen"));
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  private static DeviceStandIn device() throws Exception {
    DeviceStandIn device = new DeviceStandIn("127.0.0.1", System.getProperty("clip"), 15);
    device.start();
    return device;
  }

  @Test public void app() throws Exception {
    DeviceStandIn device = device();
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
    System.out.println("splash asks for " + String.join(", ", request.requestedPermissions));
    // A fresh int array is all zeros, which is PERMISSION_GRANTED, so every requested permission
    // counts as granted.
    splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[request.requestedPermissions.length]);
    Intent next = shadowOf(splash).getNextStartedActivity();
    System.out.println("splash opens " + next.getComponent().getClassName());
    // Registers the binder of a Robolectric-built ScreenRecordService, so that binding to that
    // component yields it.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), ScreenRecordService.class),
        Robolectric.setupService(ScreenRecordService.class).onBind(null));
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    View surface = main.findViewById(R.id.surfaceView);
    Object shown = null;
    for (int s = 1; s <= SECONDS; s++) {
      int pictures = 0;
      for (int i = 0; i < 20; i++) {
        // Each second has twenty 50 ms polls, and idling runs the tasks queued on the main looper.
        // A picture is counted when mY points to a new array, so at most 20 a second are seen and
        // pictures swapped within one poll are missed.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        Object picture = ReflectionHelpers.getField(surface, "mY");
        if (picture != shown) {
          shown = picture;
          pictures++;
        }
      }
      System.out.printf("%ds: %d pictures of %sx%s on a %dx%d view, placeholder %s, FPS %d, toast %s%n",
          s, pictures, ReflectionHelpers.getField(surface, "mWidth"),
          ReflectionHelpers.getField(surface, "mHeight"), surface.getLayoutParams().width,
          surface.getLayoutParams().height,
          main.findViewById(R.id.iv_default).getVisibility() == View.VISIBLE ? "shown" : "hidden",
          MainApplication.FPS, ShadowToast.getTextOfLatestToast());
    }
    main.finish();
    device.stop();
  }

  @Test public void secondScreen() throws Exception {
    DeviceStandIn device = device();
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
        new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
    com.ralneno.aerialc.protocol.MainActivity screen =
        Robolectric.buildActivity(com.ralneno.aerialc.protocol.MainActivity.class).setup().get();
    screen.findViewById(R.id.playButton).performClick();
    System.out.println("Play pressed");
    long end = System.currentTimeMillis() + SECONDS * 1000L;
    long tick = System.currentTimeMillis() + 1000;
    while (System.currentTimeMillis() < end) {
      // Runs the main looper's tasks one at a time so the clock is checked between them.
      shadowOf(Looper.getMainLooper()).runOneTask();
      if (System.currentTimeMillis() >= tick) {
        // Adding 1000 instead of reading the clock again keeps the reports on a fixed one-second
        // grid.
        tick += 1000;
        System.out.printf("units fed to the decoder %s, decoded %s, Record %s%n",
            ReflectionHelpers.getField(screen, "mCountOfFeed"),
            ReflectionHelpers.getField(screen, "mCountOfDecoded"),
            screen.findViewById(R.id.bnt_record).isEnabled() ? "enabled" : "disabled");
      }
    }
    screen.stop();
    device.stop();
  }
}
