/*
 * Converts between byte arrays and boxed lists, and renders bytes as lowercase hex.
 */
package com.ralneno.aerialc.util;

import java.util.ArrayList;
import java.util.List;

public class ByteUtils {

  public static List<Byte> convertArrayToList(byte[] bytes) {
    List<Byte> list = new ArrayList<>(bytes.length);
    for (byte b : bytes) {
      list.add(b);
    }
    return list;
  }

  public static byte[] convertListToArray(List<Byte> list) {
    byte[] bytes = new byte[list.size()];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = list.get(i);
    }
    return bytes;
  }

  public static String bytesToHexString(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // Masking with 0xff stops sign extension, so (byte) 0xff prints as ff and {0x0a, (byte)
      // 0xff} gives 0aff.
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }
}
