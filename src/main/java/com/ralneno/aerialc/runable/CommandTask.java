package com.ralneno.aerialc.runable;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ralneno.aerialc.MainApplication;
import com.ralneno.aerialc.bean.CommandPack;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends one CommandPack to the device's command port on a new connection. A failure is shown as a
 * short toast of its message.
 */
public class CommandTask extends AsyncTask<CommandPack, Void, Void> {

  private static final int kCmdPort = 8210;
  private final Context mContext;

  public CommandTask(Context context) {
    mContext = context;
  }

  @Override
  protected Void doInBackground(CommandPack... params) {
    try {
      send(params[0].array());
    } catch (final IOException e) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override public void run() {
          Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
      });
    }
    return null;
  }

  /**
   * Sends one 10-byte frame to the device's command port on a new connection.
   */
  public static void send(byte[] frame) throws IOException {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(MainApplication.getDeviceIp(), kCmdPort));
      socket.getOutputStream().write(frame);
    }
  }
}
