package com.ralneno.aerialc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import com.ralneno.aerialc.MainApplication;
import com.ralneno.aerialc.R;
import com.ralneno.aerialc.service.ScreenRecordService;

import device.DeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private DeviceStandIn device;
  private ActivityController<MainActivity> controller;

  private MainActivity start(boolean streaming) throws Exception {
    if (streaming) {
      device = new DeviceStandIn("127.0.0.1", System.getProperty("clip"), 15);
      device.start();
    }
    // the host's part: bindService hands over the service's binder
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), ScreenRecordService.class),
        Robolectric.setupService(ScreenRecordService.class).onBind(null));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return controller.get();
  }

  @After public void tearDown() throws Exception {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    if (device != null) {
      device.stop();
    }
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test public void liveViewShowsTheDevicePictures() throws Exception {
    MainActivity activity = start(true);
    View placeholder = activity.findViewById(R.id.iv_default);
    View surface = activity.findViewById(R.id.surfaceView);
    await(() -> placeholder.getVisibility() == View.GONE);
    assertEquals(320 * surface.getLayoutParams().height, 240 * surface.getLayoutParams().width);
    await(() -> ReflectionHelpers.getField(surface, "mY") != null);
    assertEquals(320, (int) ReflectionHelpers.getField(surface, "mWidth"));
    await(() -> MainApplication.FPS == 15);
  }
}
