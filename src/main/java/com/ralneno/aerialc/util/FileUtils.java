package com.ralneno.aerialc.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

  private static final String TAG = "FileUtils";
  /**
   * The raw stream that appendFileWithByte grows, named when it is first written.
   */
  private static String sRawVideoPath;

  /**
   * The current time as yyyyMMddHHmmss, used as a file name.
   */
  public static String getCurrentTime() {
    return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
  }

  public static void checkVideoSavePath() {
    publicDir(Environment.DIRECTORY_MOVIES).mkdirs();
  }

  public static void checkPicSavePath() {
    publicDir(Environment.DIRECTORY_PICTURES).mkdirs();
  }

  /**
   * The public Movies directory, ending in a separator.
   */
  public static String generateVideoOutputPath() {
    checkVideoSavePath();
    return publicDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + File.separator;
  }

  /**
   * Appends data to one raw .h264 file in Movies.
   */
  public static synchronized void appendFileWithByte(byte[] data) {
    if (sRawVideoPath == null) {
      sRawVideoPath = generateVideoOutputPath() + getCurrentTime() + ".h264";
    }
    try (FileOutputStream out = new FileOutputStream(sRawVideoPath, true)) {
      out.write(data);
    } catch (IOException e) {
      Log.e(TAG, "append failed", e);
    }
  }

  private static File publicDir(String type) {
    return Environment.getExternalStoragePublicDirectory(type);
  }
}
