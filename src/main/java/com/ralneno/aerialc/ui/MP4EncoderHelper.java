/*
 * Holds only static native methods backed by native-lib, which the static block loads when the
 * class is first initialized, so the library must be present before any call. Each data method
 * takes a byte array together with an explicit length.
 */
package com.ralneno.aerialc.ui;

public class MP4EncoderHelper {

  static {
    System.loadLibrary("native-lib");
  }
  //设置视频编码的宽高
  public static native void init(String fileName, int width, int height);
  // 设置音频的编码采样率
  public static native void setAudioSampleRate(int sampleRate);
  public static native int start(String fileName, int audioChannel);
  public static native void audioStart();
  public static native void audioStop();
  public static native void close();
  public static native int writePCMData(byte[] data, int len);
  public static native byte[] encodePCMData(byte[] data, int len);
  public static native int writeH264Data(byte[] data, int len);
}
