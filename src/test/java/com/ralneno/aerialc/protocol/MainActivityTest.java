/*
 * Drives MainActivity under Robolectric against a DeviceStandIn that serves the clip named by the
 * clip system property, while the shadow AVC decoder records each input's NAL unit type. The tests
 * press play and then check the decoder's input order, resuming after a pause, recording to an
 * MP4, taking a picture from a snapshot, and the settings panel's commands. The await helper steps
 * the main looper by hand and moves its clock with real time, so the activity's timers fall due
 * while the stream runs.
 */
package com.ralneno.aerialc.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralneno.aerialc.R;

import static com.ralneno.aerialc.ui.MainActivityTest.probe;
import static com.ralneno.aerialc.ui.MainActivityTest.saved;

import device.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** The NAL unit types that reached the decoder. */
  private final List<Integer> decoded = Collections.synchronizedList(new ArrayList<>());
  private DeviceStandIn device;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  /**
   * Storage must read as mounted before the activity is built, since recording and pictures write
   * to the public Movies and Pictures directories.
   */
  @Before public void setUp() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // the host's decoder
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
        1 << 16, 1 << 16, (in, out) -> {
          // The NAL type is taken from the byte after a 4-byte start code, e.g. 00 00 00 01 67
          // gives 0x67 & 0x1f = 7. Buffers of four bytes or fewer hold no such byte and are
          // skipped.
          if (in.remaining() > 4) {
            decoded.add(in.get(in.position() + 4) & 0x1f);
          }
          out.put(in);
        }));
    device = new DeviceStandIn("127.0.0.1", System.getProperty("clip"), 15);
    device.start();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  @After public void tearDown() throws Exception {
    activity.stop(); // the decoder first: its callbacks wait for the stream
    controller.pause().stop().destroy();
    device.stop();
  }

  /**
   * Runs the main looper one task at a time (the decoder's callbacks never let it idle while the
   * stream flows), its clock keeping pace, until the condition holds, for at most 20 seconds.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    long start = System.currentTimeMillis();
    long last = start;
    // The loop stops early once the condition holds. The final assert fails the test if 20 seconds
    // of wall time pass first.
    while (!condition.getAsBoolean() && last - start < 20000) {
      // An idle looper has nothing due yet, so the thread sleeps briefly instead of spinning.
      if (looper.isIdle()) {
        Thread.sleep(10);
      } else {
        looper.runOneTask();
      }
      long now = System.currentTimeMillis();
      // The shadow clock otherwise stands still. Advancing it by the real time elapsed since the
      // last step, e.g. 10 ms after a sleep, lets delayed messages such as the record timer come
      // due.
      ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
      last = now;
    }
    assertTrue(condition.getAsBoolean());
  }

  private void play() throws InterruptedException {
    activity.findViewById(R.id.playButton).performClick();
    // Waits for more than 20 decoder inputs, enough for the ordering checks that follow.
    await(() -> decoded.size() > 20);
  }

  @Test public void playFeedsTheDecoderAndEnablesRecord() throws Exception {
    play();
    // The stream must open with SPS (7), then PPS (8), then an IDR slice (5), and at least one
    // non-IDR slice (1) must be fed later.
    assertEquals(Integer.valueOf(7), decoded.get(0));
    assertEquals(Integer.valueOf(8), decoded.get(1));
    assertEquals(Integer.valueOf(5), decoded.get(2));
    assertTrue(decoded.contains(1));
    await(() -> activity.findViewById(R.id.bnt_record).isEnabled());
  }

  @Test public void playResumesAfterPause() throws Exception {
    play();
    // The list is cleared after the pause and resume, so the await counts only units fed once the
    // surface is back.
    controller.pause().resume();
    decoded.clear();
    activity.surfaceChanged(null, 0, 320, 240); // the host, as the surface comes back
    await(() -> decoded.size() > 20);
  }

  @Test public void recordTwiceSavesAnMp4() throws Exception {
    play();
    View record = activity.findViewById(R.id.bnt_record);
    await(record::isEnabled);
    record.performClick();
    // The timer text must reach two seconds of recording before the second click stops it.
    await(() -> "00:00:02".equals(
        ((TextView) activity.findViewById(R.id.timerTextView)).getText().toString()));
    record.performClick();
    assertFalse(record.isEnabled()); // no second recorder until this one is saved
    await(() -> "录像保存成功".equals(ShadowToast.getTextOfLatestToast()));
    // Exactly one MP4 must be saved, carrying the video_ prefix, and ffprobe must see a single
    // 320x240 video stream.
    File[] videos = saved(Environment.DIRECTORY_MOVIES, ".mp4");
    assertEquals(1, videos.length);
    assertTrue(videos[0].getName().startsWith("video_"));
    assertEquals("video,320,240",
        probe(videos[0]));
  }

  @Test public void takePictureSavesTheKeyFrame() throws Exception {
    play();
    // the host's retriever: the picture it would decode from the snapshot
    Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    String movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        .getCanonicalPath();
    // The snapshot's file name carries a timestamp taken when it is made, so frames are registered
    // for every second from one before now to 24 after, 26 paths in all.
    for (int i = -1; i < 25; i++) {
      CharSequence stamp = DateFormat.format("yyyyMMddHHmmss",
          new Date(System.currentTimeMillis() + i * 1000));
      ShadowMediaMetadataRetriever.addFrame(movies + "/video_" + stamp + ".mp4", 1000L, picture);
    }
    activity.findViewById(R.id.bnt_takepic).performClick();
    await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.image_bg).getVisibility());
    File[] pictures = saved(Environment.DIRECTORY_PICTURES, ".jpg");
    assertEquals(1, pictures.length);
    assertTrue(pictures[0].getName().startsWith("image_"));
    // No MP4 may remain in Movies, so the snapshot video is removed once the picture is saved.
    assertEquals(0, saved(Environment.DIRECTORY_MOVIES, ".mp4").length);
  }

  @Test public void takePictureBeforePlayDoesNotCrash() throws Exception {
    BlockingQueue<Throwable> crashes = new LinkedBlockingQueue<>();
    Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
    // Any uncaught exception on any thread is queued instead of ending the run, and the previous
    // handler is restored afterwards.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    try {
      activity.findViewById(R.id.bnt_takepic).performClick();
      assertNull(crashes.poll(1, TimeUnit.SECONDS));
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(host);
    }
  }

  @Test public void settingsSendCommandsAndShowTheVersion() throws Exception {
    activity.findViewById(R.id.bnt_set).performClick();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_setting).getVisibility());
    ListView values = activity.findViewById(R.id.lv_setvalue);
    activity.findViewById(R.id.bnt_osd).performClick();
    shadowOf(values).populateItems();
    shadowOf(values).performItemClick(0); // On
    // Expected frame for OSD On: start FF FF, type 1, length 4, body 1 as a little-endian int, end
    // 55 55.
    assertArrayEquals(new byte[]{-1, -1, 1, 4, 1, 0, 0, 0, 0x55, 0x55},
        device.commands.poll(5, TimeUnit.SECONDS));
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle(); // the sender has finished
    activity.findViewById(R.id.bnt_power).performClick();
    shadowOf(values).populateItems();
    shadowOf(values).performItemClick(2); // 100mw
    byte[] power = device.commands.poll(5, TimeUnit.SECONDS);
    // Byte 2 is the type, 3 for power, and the 4-byte body from offset 4 reads as 100
    // little-endian.
    assertEquals(3, power[2]);
    assertEquals(100, ByteBuffer.wrap(power, 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
    activity.findViewById(R.id.bnt_version).performClick();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    View topBar = activity.findViewById(R.id.ll_topbar);
    // Each tap on the layout toggles the top bar, hidden and then shown again.
    activity.findViewById(R.id.fl_layout).performClick();
    assertEquals(View.GONE, topBar.getVisibility());
    activity.findViewById(R.id.fl_layout).performClick();
    assertEquals(View.VISIBLE, topBar.getVisibility());
  }
}
