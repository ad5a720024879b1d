/*
 * Runs one screen recording at a time. A bound client sets the size, density, error listener and a
 * MediaProjection, then calls startRecord and stopRecord. startRecord feeds a MediaRecorder's
 * input surface from a virtual display that mirrors the screen, and mRunning tracks whether that
 * pipeline is live. A failure in either start or stop releases what was built and reports through
 * the listener.
 */
package com.ralneno.aerialc.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ralneno.aerialc.util.FileUtils;

/**
 * Records the screen, through a MediaProjection's virtual display, into an MP4 in Movies.
 */
public class ScreenRecordService extends Service {

  private static final String TAG = "ScreenRecordService";
  private MediaProjection mMediaProjection;
  private MediaRecorder mMediaRecorder;
  private VirtualDisplay mVirtualDisplay;
  private OnRecordErrorListener mErrorListener;
  private boolean mRunning;
  private int mWidth = 720;
  private int mHeight = 1080;
  /**
   * These are the defaults when setConfig is never called; setConfig only takes effect at the next
   * startRecord.
   */
  private int mDpi = 1;

  public interface OnRecordErrorListener {
    void onRecordError(boolean status);
  }

  public class ScreenRecordBinder extends Binder {
    public ScreenRecordService getScreenRecordService() {
      return ScreenRecordService.this;
    }
  }

  @Override public IBinder onBind(Intent intent) {
    return new ScreenRecordBinder();
  }

  public void setConfig(int width, int height, int dpi) {
    mWidth = width;
    mHeight = height;
    mDpi = dpi;
  }

  public void setErrorListener(OnRecordErrorListener listener) {
    mErrorListener = listener;
  }

  public void setMediaProject(MediaProjection projection) {
    mMediaProjection = projection;
  }

  public boolean isRunning() {
    return mRunning;
  }

  public boolean startRecord() {
    // Returns false without touching anything when no projection was given or a recording is
    // already running.
    if (mMediaProjection == null || mRunning) {
      return false;
    }
    try {
      mMediaRecorder = new MediaRecorder();
      mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      // MediaRecorder needs its calls in this order: source, format, file, size and encoder, then
      // prepare. Only after prepare does getSurface return the input surface.
      mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      // Files are named to the second, so two starts within the same second get the same path.
      mMediaRecorder.setOutputFile(
          FileUtils.generateVideoOutputPath() + FileUtils.getCurrentTime() + ".mp4");
      mMediaRecorder.setVideoSize(mWidth, mHeight);
      mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      // 5 x 1024 x 1024 = 5,242,880 bits per second.
      mMediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
      mMediaRecorder.setVideoFrameRate(30);
      mMediaRecorder.prepare();
      mMediaProjection.registerCallback(new MediaProjection.Callback() {
      }, null);
      mVirtualDisplay = mMediaProjection.createVirtualDisplay(TAG, mWidth, mHeight, mDpi,
          DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(), null, null);
      mMediaRecorder.start();
      mRunning = true;
    } catch (Exception e) {
      Log.e(TAG, "start", e);
      release();
      notifyError();
    }
    return mRunning;
  }

  public boolean stopRecord() {
    if (!mRunning) {
      return false;
    }
    // mRunning is cleared first, so a failed stop still ends the run and a second call returns
    // false.
    mRunning = false;
    try {
      mMediaRecorder.stop();
    } catch (Exception e) {
      Log.e(TAG, "stop", e);
      notifyError();
    }
    release();
    return true;
  }

  private void release() {
    if (mMediaRecorder != null) {
      mMediaRecorder.release();
      mMediaRecorder = null;
    }
    if (mVirtualDisplay != null) {
      mVirtualDisplay.release();
      mVirtualDisplay = null;
    }
  }

  private void notifyError() {
    if (mErrorListener != null) {
      mErrorListener.onRecordError(true);
    }
  }
}
