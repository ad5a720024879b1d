/*
 * Drives MainActivity under Robolectric with a DeviceStandIn serving the clip, a bound
 * ScreenRecordService and a media provider that records gallery inserts. The tests cover the live
 * view, photos and videos taken from the side popup, recording ended by leaving the screen or by a
 * failed write, the OSD and power commands, the bundled help pages, back-to-exit, and screen
 * recording after consent. The static await, saved and probe helpers are also imported by the
 * other test classes.
 */
package com.ralneno.aerialc.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * File names use a second-resolution stamp, the same pattern as FileUtils.getCurrentTime.
   */
  private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
  private final List<ContentValues> gallery = new ArrayList<>();
  private DeviceStandIn device;
  private ActivityController<MainActivity> controller;

  /**
   * Without streaming no device runs, so device stays null for tearDown and no pictures or
   * commands reach one.
   */
  private MainActivity start(boolean streaming) throws Exception {
    if (streaming) {
      device = new DeviceStandIn("127.0.0.1", System.getProperty("clip"), 15);
      device.start();
    }
    // the host's part: bindService hands over the service's binder
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), ScreenRecordService.class),
        Robolectric.setupService(ScreenRecordService.class).onBind(null));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // the host's media provider: the gallery
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
      @Override public boolean onCreate() {
        return true;
      }

      @Override public Uri insert(Uri uri, ContentValues values) {
        gallery.add(values);
        // Each insert is kept in order and answered with a URI whose id is its position, counting
        // from 1.
        return ContentUris.withAppendedId(uri, gallery.size());
      }

      @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        return null;
      }

      @Override public String getType(Uri uri) {
        return null;
      }

      @Override public int delete(Uri uri, String s, String[] a) {
        return 0;
      }

      @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
        return 0;
      }
    });
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return controller.get();
  }

  @After public void tearDown() throws Exception {
    // Tests that destroy the activity themselves clear controller, so it is not torn down twice.
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    if (device != null) {
      device.stop();
    }
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 100 rounds of a 100 ms sleep followed by a looper drain, before the final assert
    // decides.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  private static void idle(int millis) {
    // Advances the main looper's clock, running whatever falls due within that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private static View popupView(int id) {
    // Reads from the most recently shown popup, so the popup a view lives in must be the latest
    // one.
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
        .findViewById(id);
  }

  public static File[] saved(String type, String suffix) {
    // Returns null rather than an empty array when the directory is absent.
    return Environment.getExternalStoragePublicDirectory(type)
        .listFiles((dir, name) -> name.endsWith(suffix));
  }

  /** ffprobe's codec_type,width,height of each stream; it fails on a file that does not play. */
  public static String probe(File file) throws Exception {
    Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
        "stream=codec_type,width,height", "-of", "csv=p=0", file.getPath()).start();
    // csv=p=0 prints one line per stream without a section prefix, so a video stream reads as
    // video,320,240.
    String out = new String(p.getInputStream().readAllBytes()).trim();
    // A nonzero exit, from a file ffprobe cannot read, fails the test.
    assertEquals(0, p.waitFor());
    return out;
  }

  private MainActivity live() throws Exception {
    MainActivity activity = start(true);
    View placeholder = activity.findViewById(R.id.iv_default);
    // Waits until the placeholder is hidden, which these tests treat as the stream being shown.
    await(() -> placeholder.getVisibility() == View.GONE);
    return activity;
  }

  @Test public void liveViewShowsTheDevicePictures() throws Exception {
    MainActivity activity = start(true);
    View placeholder = activity.findViewById(R.id.iv_default);
    View surface = activity.findViewById(R.id.surfaceView);
    await(() -> placeholder.getVisibility() == View.GONE);
    // The surface keeps the clip's 4:3 shape: 320 times height equals 240 times width, e.g. 640 by
    // 480.
    assertEquals(320 * surface.getLayoutParams().height, 240 * surface.getLayoutParams().width);
    // mY and mWidth are read reflectively from the view, and mWidth must match the clip's 320
    // pixels.
    await(() -> ReflectionHelpers.getField(surface, "mY") != null);
    assertEquals(320, (int) ReflectionHelpers.getField(surface, "mWidth"));
    // The rate the device announces reaches MainApplication.FPS and must equal the 15 passed to
    // DeviceStandIn.
    await(() -> MainApplication.FPS == 15);
  }

  /** Taps the video, then the capture button of the side popup. */
  private static void capture(MainActivity activity) {
    activity.findViewById(R.id.surfaceView).performClick();
    popupView(R.id.ctv_take_pic_video).performClick();
    // idle(0) runs what is already posted without moving the clock.
    idle(0);
  }

  @Test public void photoSavesTheCurrentPicture() throws Exception {
    MainActivity activity = live();
    capture(activity);
    assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());
    File[] pictures = saved(Environment.DIRECTORY_PICTURES, ".jpg");
    assertEquals(1, pictures.length);
    // The gallery insert must carry the saved file's path in its DATA column.
    assertEquals(pictures[0].getPath(), gallery.get(0).getAsString(MediaStore.Images.Media.DATA));
    BufferedImage picture = ImageIO.read(pictures[0]);
    // The JPEG keeps the stream's 320x240 size.
    assertEquals(320, picture.getWidth());
    assertEquals(240, picture.getHeight());
  }

  @Test public void photoBeforeAnyPictureFails() throws Exception {
    MainActivity activity = start(false);
    capture(activity);
    // With no device, no picture has arrived, so the save fails with this toast.
    assertEquals("Picture not saved", ShadowToast.getTextOfLatestToast());
  }

  @Test public void photoResultAfterLeavingIsDropped() throws Exception {
    MainActivity activity = start(false);
    activity.findViewById(R.id.surfaceView).performClick();
    popupView(R.id.ctv_take_pic_video).performClick(); // its result is queued
    controller.pause().stop().destroy();
    controller = null;
    // Running the queued result after destroy must not throw; the test passes by reaching its end.
    idle(0);
  }

  private void switchToVideoAndRecord(MainActivity activity) {
    activity.findViewById(R.id.surfaceView).performClick();
    popupView(R.id.ctv_change_pic_video).performClick();
    // Switching mode toasts the new mode's name.
    assertEquals("Video", ShadowToast.getTextOfLatestToast());
    idle(600); // the capture button's flip
    popupView(R.id.ctv_take_pic_video).performClick();
    idle(0);
  }

  @Test public void videoRecordsTheStreamAndItsSound() throws Exception {
    MainActivity activity = live();
    switchToVideoAndRecord(activity);
    // Starting to record closes the side popup.
    assertTrue(!shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    View dot = activity.findViewById(R.id.iv_recording);
    int before = dot.getVisibility();
    idle(1000);
    // The recording dot's visibility must differ from what it was a second earlier.
    assertTrue(dot.getVisibility() != before);
    // Real time passes so the recorder collects stream and sound before it is stopped.
    Thread.sleep(3000);
    capture(activity);
    assertEquals("Video saved", ShadowToast.getTextOfLatestToast());
    File[] videos = saved(Environment.DIRECTORY_MOVIES, ".mp4");
    assertEquals(1, videos.length);
    assertEquals(videos[0].getPath(), gallery.get(0).getAsString(MediaStore.Video.Media.DATA));
    // The audio line carries empty width and height, audio,, in CSV, which the replace removes.
    assertEquals("video,320,240\naudio", probe(videos[0]).replace(",,", ""));
  }

  @Test public void leavingTheScreenFinishesTheRecording() throws Exception {
    MainActivity activity = live();
    switchToVideoAndRecord(activity);
    Thread.sleep(2000);
    // Pausing and stopping alone, without destroy, must leave a finished, playable MP4.
    controller.pause().stop();
    assertTrue(probe(saved(Environment.DIRECTORY_MOVIES, ".mp4")[0]).startsWith("video,320,240"));
  }

  @Test public void failedSoundWriteStopsTheRecording() throws Exception {
    MainActivity activity = live();
    File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    for (int i = 0; i < 10; i++) { // the next seconds' file names are taken by folders
      new File(movies, TIME.format(new Date(System.currentTimeMillis() + i * 1000)) + ".mp4").mkdir();
    }
    switchToVideoAndRecord(activity);
    // The failure surfaces as this toast rather than a crash.
    await(() -> "Recording failed".equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test public void deviceSettingsSendOsdAndPower() throws Exception {
    MainActivity activity = start(true);
    activity.findViewById(R.id.surfaceView).performClick();
    PopupWindow side = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    popupView(R.id.iv_setting).performClick();
    PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertEquals("Version 1.0", ((TextView) popupView(R.id.tv_version_name)).getText().toString());
    popupView(R.id.ctv_osd).performClick();
    // OSD on: start FF FF, type 1, length 4, body 1 little-endian, end 55 55.
    assertArrayEquals(new byte[]{-1, -1, 1, 4, 1, 0, 0, 0, 0x55, 0x55},
        device.commands.poll(5, TimeUnit.SECONDS));
    Thread.sleep(200);
    idle(0); // the sender has finished
    popupView(R.id.ctv_pw_100).performClick();
    // Power 100: type 3, body 100 as a little-endian int.
    assertArrayEquals(new byte[]{-1, -1, 3, 4, 100, 0, 0, 0, 0x55, 0x55},
        device.commands.poll(5, TimeUnit.SECONDS));
    // Five idle seconds close both popups on their own.
    idle(5000);
    assertFalse(side.isShowing());
    assertFalse(more.isShowing());
  }

  @Test public void unreachableDeviceShowsTheSendError() throws Exception {
    MainActivity activity = start(false);
    // With nothing listening on the command port, CommandTask's connect fails and its message,
    // containing refused, is toasted.
    activity.onPowerClick(25);
    await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("refused"));
  }

  @Test public void aboutAndInstructionsShowTheBundledPages() throws Exception {
    MainActivity activity = start(false);
    String[] pages = {"about_us/index.html", "use_index/index.html"};
    int[] links = {R.id.tv_about_us, R.id.tv_instructions};
    for (int i = 0; i < 2; i++) {
      // Each round shows the popup again before its link is tapped.
      activity.onDialogHideShow(true);
      popupView(links[i]).performClick();
      Intent intent = shadowOf(activity).getNextStartedActivity();
      // The started intent is fed into WebViewActivity, which must load the page from the asset
      // folder and read it back containing an h1.
      WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
      assertEquals("file:///android_asset/" + pages[i],
          shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
      assertTrue(web.getFromAssets(pages[i]).contains("<h1>"));
    }
    AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
    // AboutUsActivity's content view has a text view as its first child, starting with AerialC.
    TextView page = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(page.getText().toString().startsWith("AerialC"));
  }

  @Test public void backTwiceWithinTwoSecondsExits() throws Exception {
    MainActivity activity = start(false);
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    // The first press is consumed and only toasts.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    // A second press right after, within two seconds, finishes the activity.
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertTrue(activity.isFinishing());
  }

  @Test public void screenRecordingAsksConsentThenRecords() throws Exception {
    MainActivity activity = start(false);
    activity.onStartRecord(0, null);
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    // Consent is requested for a result with request code 101.
    assertEquals(101, consent.requestCode);
    // the host's consent: a projection token
    IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
        IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
        (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) true
            : method.getReturnType() == int.class ? (Object) 0 : null);
    // queryLocalInterface hands back the proxy, so the binder is used as the projection directly,
    // without a remote call.
    Binder token = new Binder() {
      @Override public IInterface queryLocalInterface(String descriptor) {
        return projection;
      }
    };
    Intent data = new Intent();
    data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, data);
    // The bound service is read from the activity's field to check its running state.
    ScreenRecordService service = ReflectionHelpers.getField(activity, "screenRecordService");
    assertTrue(service.isRunning());
    activity.onStopRecord(0);
    assertFalse(service.isRunning());
  }
}
