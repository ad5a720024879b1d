package com.ralneno.aerialc.runable;

import android.os.Handler;
import android.util.Log;

import com.ralneno.aerialc.MainApplication;
import com.ralneno.aerialc.bean.CommandPack;
import com.ralneno.aerialc.ui.MainPresenter2;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Waits on port 8211 for the device to send its frame rate in one 10-byte frame laid out like
 * CommandPack.array(). A positive rate is stored in MainApplication.FPS and, with a handler, sent
 * as MainPresenter2.RECEIVED_FRAME_RATE with the rate in arg1.
 */
public class FrameRateReceiverThread extends Thread {

  private static final String TAG = "FrameRateReceiver";
  private static final int PORT = 8211;
  private final Handler mHandler;

  public FrameRateReceiverThread(Handler handler) {
    mHandler = handler;
  }

  @Override
  public void run() {
    try (ServerSocket serverSocket = new ServerSocket(PORT);
         Socket socket = serverSocket.accept()) {
      byte[] buf = new byte[10];
      new DataInputStream(socket.getInputStream()).readFully(buf);
      ByteBuffer packet = ByteBuffer.wrap(buf);
      if (packet.getShort() != CommandPack.kStart) {
        Log.w(TAG, "not a frame rate packet");
        return;
      }
      int fps = packet.order(ByteOrder.LITTLE_ENDIAN).getInt(4);
      if (fps <= 0) {
        Log.w(TAG, "ignore invalid frame rate " + fps);
        return;
      }
      MainApplication.FPS = fps;
      if (mHandler != null) {
        mHandler.obtainMessage(MainPresenter2.RECEIVED_FRAME_RATE, fps, 0).sendToTarget();
      }
    } catch (IOException e) {
      Log.w(TAG, "frame rate not received: " + e.getMessage());
    }
  }
}
