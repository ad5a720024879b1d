/*
 * Receives the device's sound on one background thread that runs until onDestory. The first
 * datagram, or the first bind or receive failure, is reported once to the start listener. After
 * startAudioRecord, each datagram goes to MP4EncoderHelper unless onStop has paused it. An encoder
 * failure ends the recording and calls the record listener.
 */
package com.ralneno.aerialc.util;

import android.util.Log;

import com.ralneno.aerialc.service.ScreenRecordService;
import com.ralneno.aerialc.ui.MP4EncoderHelper;
import com.ralneno.aerialc.ui.UDPUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Receives the device's sound, raw 16-bit little-endian mono PCM, on its own UDP port. While a
 * recording runs, each datagram goes to MP4EncoderHelper.
 */
public class AudioUDPUtils {

  private static final String TAG = "AudioUDPUtils";
  public static final int AUDIO_PORT = 9002;
  public static final int SAMPLE_RATE = 8000;

  private DatagramSocket mSocket;
  private volatile boolean mRunning;
  private volatile boolean mPaused;
  private volatile boolean mRecording;
  private UDPUtils.OnReceiveDataListener mListener;
  private ScreenRecordService.OnRecordErrorListener mRecordListener;

  public void startReceiveResultListener(UDPUtils.OnReceiveDataListener listener) {
    mListener = listener;
    try {
      mSocket = new DatagramSocket(AUDIO_PORT);
    } catch (IOException e) {
      Log.e(TAG, "bind " + AUDIO_PORT, e);
      notifyListener(false);
      return;
    }
    mRunning = true;
    new Thread(new Runnable() {
      @Override public void run() {
        // At 8000 Hz, 16-bit mono is 16,000 bytes a second, so a full 4096-byte datagram holds
        // 2048 samples, or 256 ms.
        byte[] buf = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
          while (mRunning) {
            mSocket.receive(packet);
            notifyListener(true);
            if (mRecording && !mPaused
                && MP4EncoderHelper.writePCMData(packet.getData(), packet.getLength()) < 0) {
              mRecording = false;
              if (mRecordListener != null) {
                mRecordListener.onRecordError(true);
              }
            }
          }
        } catch (IOException e) {
          // onDestory closes the socket to unblock receive, and mRunning is already false by then,
          // so that exception is not reported.
          if (mRunning) {
            Log.e(TAG, "receive", e);
            notifyListener(false);
          }
        }
      }
    }).start();
  }

  /**
   * The listener hears only the first outcome.
   */
  private void notifyListener(boolean received) {
    // The listener is read and cleared before it is called, so any later outcome finds null.
    UDPUtils.OnReceiveDataListener listener = mListener;
    mListener = null;
    if (listener != null) {
      listener.onReceiveData(received);
    }
  }

  public void setmRecordListener(ScreenRecordService.OnRecordErrorListener listener) {
    mRecordListener = listener;
  }

  public void startAudioRecord() {
    MP4EncoderHelper.setAudioSampleRate(SAMPLE_RATE);
    MP4EncoderHelper.audioStart();
    mRecording = true;
  }

  public void stopAudioRecord() {
    mRecording = false;
    MP4EncoderHelper.audioStop();
  }

  public void onStop() {
    // Datagrams that arrive while paused are dropped, not kept for later.
    mPaused = true;
  }

  public void onStart() {
    mPaused = false;
  }

  public void onDestory() {
    mRunning = false;
    mRecording = false;
    if (mSocket != null) {
      mSocket.close();
    }
  }
}
