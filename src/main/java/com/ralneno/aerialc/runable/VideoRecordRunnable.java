/*
 * Runs as a recording worker that drains a shared queue of H.264 buffers into a raw file while
 * producers keep adding to it. Once another thread calls setmStartVideoRecord(false), it closes
 * that file, muxes it into an MP4 with the same name stem, broadcasts a media scan and deletes the
 * raw file. The rate set through the constructor, setFPS or setStatus is read only when the track
 * is built after the loop, so any of those calls made before recording stops decides the MP4
 * timing.
 */
package com.ralneno.aerialc.runable;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.ralneno.aerialc.ui.MainPresenter2;
import com.ralneno.aerialc.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes queued H.264 NAL buffers to a timestamped .h264 file until recording is stopped. It then
 * wraps that file in an MP4 and asks the media scanner to index it. The handler gets
 * MainPresenter2.SAVE_VIDEO_DONE_MSG with the exception on failure, SAVE_VIDEO_START_MSG once the
 * raw file is closed, and SAVE_VIDEO_DONE_MSG with no object on success.
 */
public class VideoRecordRunnable implements Runnable {
	private static final String TAG = "VideoRecordRunnable";
	private LinkedBlockingQueue<ByteBuffer> mVideoFrameQ;
	private String mLast264FilePath;
	private FileOutputStream mVideoFile;
	private long FPS = 140;
	private int status = 150;
	/**
	 * Volatile so that a false written by another thread through setmStartVideoRecord is seen by
	 * the polling loop in run.
	 */
	private volatile boolean mStartVideoRecord = true;
	private Activity activity;

	private Handler mHandler;

	public VideoRecordRunnable(Activity activity, Handler handler, long fps,
			LinkedBlockingQueue<ByteBuffer> mVideoFrameQ) {
		FPS = fps;
		this.mVideoFrameQ = mVideoFrameQ;
		mHandler = handler;
		this.activity = activity;
	}

	@Override
	public void run() {
		String h264Path;
		String outputDir;
		long time;
		File file;
		try {
			time = System.currentTimeMillis();
			outputDir = FileUtils.generateVideoOutputPath();
			// The name is the start time in milliseconds, so time 12345 gives 12345.h264 here and
			// 12345.mp4 later; the plain concatenation relies on outputDir ending in a path
			// separator.
			h264Path = outputDir + time + ".h264";
			file = new File(h264Path);
			if (!file.exists()) {
				file.createNewFile();
			}
			mVideoFile = new FileOutputStream(file);
		} catch (IOException e) {
			Log.e(TAG, "", e);
			Message msg = mHandler.obtainMessage(MainPresenter2.SAVE_VIDEO_DONE_MSG, e);
			mHandler.sendMessage(msg);
			return;
		}
		ByteBuffer frame;
		// These flags gate the start of the raw stream: buffers are dropped until one with NAL
		// type 7 arrives, then until one with type 8, so the written file begins with an SPS
		// followed by a PPS.
		boolean sps = false;
		boolean pps = false;
		while (mStartVideoRecord) {

			if ((frame = mVideoFrameQ.poll()) != null) {
				if (!sps && !pps) {
					// Reads the NAL header at index 4, after a four-byte start code, and masks the
					// low five bits (& 31) that hold the H.264 unit type.
					int nalType = frame.get(4) & 31;
					if (nalType == 7) {// sps
						try {
							// frame.array() writes the whole backing array, so each queued buffer
							// must hold exactly one NAL unit with its start code and nothing else.
							mVideoFile.write(frame.array());
						} catch (IOException e) {
						}
						sps = true;
						Log.i(TAG, "config SPS");
					}

				} else if (sps && !pps) {
					int nalType = frame.get(4) & 31;
					if (nalType == 8) {// PPS
						try {
							mVideoFile.write(frame.array());
						} catch (IOException e) {
						}
						pps = true;
						Log.i(TAG, "config PPS");
					}

				} else {
					try {
						mVideoFile.write(frame.array());
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} else {
				Log.e(TAG, "wait for frame");
				try {
					// With an empty queue the loop sleeps 100 ms per pass, so a stop request can
					// take about that long to be noticed.
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

			}

		}
		Log.w(TAG, "end sample");
		Log.d(TAG, "start compress video");

		final long startTime = SystemClock.uptimeMillis();
		// After the stop, one more queued buffer, if any, is appended without the SPS/PPS check;
		// whatever is still queued after that is discarded by clear below.
		frame = mVideoFrameQ.poll();
		if (mVideoFile != null) {
			try {
				if (frame != null) {
					mVideoFile.write(frame.array());
				}
				mVideoFile.flush();
				mVideoFile.close();
			} catch (IOException e) {
				Log.e(TAG, "", e);
				Message msg = mHandler.obtainMessage(MainPresenter2.SAVE_VIDEO_DONE_MSG, e);
				mHandler.sendMessage(msg);
				return;
			}
		}
		mVideoFrameQ.clear();
		// Sent once the raw file is complete and before muxing, which can take a while; the
		// elapsed muxing time is logged at the end.
		mHandler.sendEmptyMessage(MainPresenter2.SAVE_VIDEO_START_MSG);

		// Movie mp4
		String path = outputDir + time + ".mp4";
		H264TrackImpl h264Track = null;
		FileChannel fc = null;

		Log.d(TAG, "compress raw file with size " + new File(h264Path).length());

		try {

			// FPS is the timescale with a tick of 1 per frame, so each frame lasts 1/FPS s.
			h264Track = new H264TrackImpl(new FileDataSourceImpl(h264Path),
					"eng", FPS, 1);

		} catch (IOException e) {
			Log.e(TAG, "init h264Track error", e);
			Message msg = mHandler.obtainMessage(MainPresenter2.SAVE_VIDEO_DONE_MSG, e);
			mHandler.sendMessage(msg);
			return;
		} catch (Exception e) {

			e.printStackTrace();

			Log.e(TAG, "init h264Track error", e);
			Message msg = mHandler.obtainMessage(MainPresenter2.SAVE_VIDEO_DONE_MSG, e);
			mHandler.sendMessage(msg);
			return;
		}

		Movie m = new Movie();
		m.addTrack(h264Track);

		Container container = new DefaultMp4Builder().build(m);
		File outputFile = new File(path);
		try {
			fc = new FileOutputStream(outputFile).getChannel();
			container.writeContainer(fc);
			fc.close();
		} catch (IOException e) {
			Log.e(TAG, "", e);
			Message msg = mHandler.obtainMessage(MainPresenter2.SAVE_VIDEO_DONE_MSG, e);
			mHandler.sendMessage(msg);
			return;
		} finally {
			try {
				if (fc != null) {
					fc.close();
				}
				// h264Track is non-null here because both construction failures return before this
				// try.
				h264Track.close();
			} catch (IOException e) {
				Log.e(TAG, "", e);
			}
		}

		// Asks the media scanner to index the new MP4 so other apps can find it.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(new File(path));
		intent.setData(uri);
		activity.sendBroadcast(intent);

		mLast264FilePath = h264Path;
		// file still refers to the raw .h264 path, so only the intermediate stream is removed and
		// the MP4 stays.
		file.delete();
		mHandler.sendEmptyMessage(MainPresenter2.SAVE_VIDEO_DONE_MSG);
		Log.d(TAG,
				"compress video in "
						+ (SystemClock.uptimeMillis() - startTime) + "ms");

	}

	/**
	 * Status 1–5 maps to 25, 30, 40, 50 and 60 fps, and any other value to 60.
	 */
	public void setStatus(int status) {
		this.status = status;
		switch (status) {
		case 1: {
			FPS = 25;
			break;
		}
		case 2: {
			FPS = 30;
			break;
		}
		case 3: {
			FPS = 40;
			break;
		}
		case 4: {
			FPS = 50;
			break;
		}
		case 5: {
			FPS = 60;
			break;
		}
		default: {
			FPS = 60;
			break;
		}

		}

	}

	public void setmStartVideoRecord(boolean mStartVideoRecord) {
		this.mStartVideoRecord = mStartVideoRecord;
	}

	public void setFPS(long fps) {
		FPS = fps;
	}

}
