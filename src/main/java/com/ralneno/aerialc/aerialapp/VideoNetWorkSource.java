package com.ralneno.aerialc.aerialapp;

import com.ralneno.aerialc.ui.UDPUtils;

/**
 * The H.264 network source of the second screen: UDPUtils' receiver on the given port.
 */
public class VideoNetWorkSource extends UDPUtils {

  public void start(int port) {
    startUDPBroadCast(null);
  }
}
