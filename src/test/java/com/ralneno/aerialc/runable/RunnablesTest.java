/*
 * Runs SaveVideoRunnable and VideoRecordRunnable directly on test threads against the clip named
 * by the clip property, collecting every message they send to a main-looper handler. Saved files
 * are listed from the public Movies directory and checked with ffprobe and, for the recorder, with
 * the MP4's media header timescale.
 */
package com.ralneno.aerialc.runable;

import static com.ralneno.aerialc.ui.MainActivityTest.probe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.googlecode.mp4parser.util.Path;

import device.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class RunnablesTest {

  private final List<Message> messages = new ArrayList<>();
  private final Handler handler = new Handler(Looper.getMainLooper()) {
    @Override public void handleMessage(Message msg) {
      // The looper recycles each message after handling, so a copy is kept.
      messages.add(Message.obtain(msg));
    }
  };
  private final File movies =
      Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
  private final byte[] clip;

  public RunnablesTest() throws Exception {
    clip = Files.readAllBytes(Paths.get(System.getProperty("clip")));
  }

  private File[] saved(String suffix) {
    // Running the looper first delivers any messages the runnable posted.
    shadowOf(Looper.getMainLooper()).idle();
    return movies.listFiles((dir, name) -> name.endsWith(suffix));
  }

  @Test public void saveVideoTurnsARawClipIntoAnMp4() throws Exception {
    File raw = new File(movies, "raw.h264");
    movies.mkdirs();
    Files.write(raw.toPath(), clip);
    new SaveVideoRunnable(raw.getPath(), new File(movies, "raw.mp4").getPath(), handler).run();
    assertEquals("video,320,240", probe(saved(".mp4")[0]));
    // A successful save sends what 3 and deletes the raw input.
    assertEquals(3, messages.get(0).what);
    assertFalse(raw.exists());
  }

  @Test public void saveVideoOfAMissingFileFails() throws Exception {
    new SaveVideoRunnable(new File(movies, "none.h264").getPath(),
        new File(movies, "none.mp4").getPath(), handler).run();
    shadowOf(Looper.getMainLooper()).idle();
    // A missing input reports what 9 instead.
    assertEquals(9, messages.get(0).what);
  }

  private VideoRecordRunnable record(LinkedBlockingQueue<ByteBuffer> queue) throws Exception {
    VideoRecordRunnable recorder = new VideoRecordRunnable(
        Robolectric.setupActivity(Activity.class), handler, 15, queue);
    recorder.setStatus(2); // 30 fps
    Thread thread = new Thread(recorder);
    thread.start();
    // Waits until the recorder has taken every queued unit, then clears its flag and joins, so the
    // file is finished before it is read.
    while (!queue.isEmpty()) {
      Thread.sleep(50);
    }
    recorder.setmStartVideoRecord(false);
    thread.join();
    return recorder;
  }

  @Test public void videoRecordWritesQueuedUnitsToAnMp4() throws Exception {
    LinkedBlockingQueue<ByteBuffer> queue = new LinkedBlockingQueue<>();
    List<byte[]> units = DeviceStandIn.splitAnnexB(clip);
    queue.add(ByteBuffer.wrap(units.get(units.size() - 1))); // before the SPS: dropped
    for (byte[] unit : units) {
      queue.add(ByteBuffer.wrap(unit));
    }
    record(queue);
    File[] videos = saved(".mp4");
    assertEquals("video,320,240", probe(videos[0]));
    try (IsoFile mp4 = new IsoFile(videos[0].getPath())) { // one tick a frame
      assertEquals(30, ((MediaHeaderBox) Path.getPath(mp4, "moov/trak/mdia/mdhd")).getTimescale());
    }
    // The recorder leaves no raw .h264 file behind.
    assertEquals(0, saved(".h264").length);
    // Recording reports what 4 first, then what 3 with a null obj on success.
    assertEquals(4, messages.get(0).what);
    assertEquals(3, messages.get(1).what);
    assertNull(messages.get(1).obj);
  }

  @Test public void videoRecordStoppedBeforeAnySpsFails() throws Exception {
    LinkedBlockingQueue<ByteBuffer> queue = new LinkedBlockingQueue<>();
    record(queue);
    saved(".mp4");
    assertEquals(4, messages.get(0).what);
    assertEquals(3, messages.get(1).what);
    // With nothing queued, the same two messages arrive, but what 3 carries a non-null obj.
    assertNotNull(messages.get(1).obj);
  }
}
