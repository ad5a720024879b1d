package com.ralneno.aerialc.protocol;

import android.util.Log;

import com.ralneno.aerialc.bean.CommandPack;
import com.ralneno.aerialc.runable.CommandTask;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sends the settings that CommandPack does not carry (frequency, resolution and frame rate) in
 * the same 10-byte frame: start, type, length, little-endian 4-byte body, end.
 */
public class ProtocolFactory {

  private static final String TAG = "ProtocolFactory";
  private static final byte TYPE_FRE = 2;
  private static final byte TYPE_INFO = 4;
  private static ProtocolFactory sInstance;

  public static synchronized ProtocolFactory getInstance() {
    if (sInstance == null) {
      sInstance = new ProtocolFactory();
    }
    return sInstance;
  }

  /**
   * @param fre the frequency in GHz, e.g. 5.8
   */
  public void setFre(float fre) {
    send(TYPE_FRE, body().putFloat(fre));
  }

  public void setInfo(short height, short fps) {
    send(TYPE_INFO, body().putShort(height).putShort(fps));
  }

  private ByteBuffer body() {
    return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
  }

  private void send(byte type, ByteBuffer body) {
    final byte[] packet = ByteBuffer.allocate(10).putShort(CommandPack.kStart).put(type)
        .put((byte) 4).put(body.array()).putShort(CommandPack.kEnd).array();
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          CommandTask.send(packet);
        } catch (IOException e) {
          Log.e(TAG, "send failed", e);
        }
      }
    }).start();
  }
}
