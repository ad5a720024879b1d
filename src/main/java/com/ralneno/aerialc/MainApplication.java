package com.ralneno.aerialc;

import android.app.Application;

public class MainApplication extends Application {

  /**
   * The device's frame rate, 0 until FrameRateReceiverThread has received it.
   */
  public static int FPS = 0;

  private static MainApplication sInstance;

  /**
   * The device's address: the system property aerialc.device.ip, 192.168.12.1 when unset.
   */
  public static String getDeviceIp() {
    return System.getProperty("aerialc.device.ip", "192.168.12.1");
  }

  public static MainApplication getInstance() {
    return sInstance;
  }

  @Override public void onCreate() {
    super.onCreate();
    sInstance = this;
  }
}
