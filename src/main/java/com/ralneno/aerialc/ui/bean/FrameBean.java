package com.ralneno.aerialc.ui.bean;

import java.util.Arrays;

/**
 * One RTP packet: a 12-byte header (bytes 2-3 the sequence number), byte 12 the payload type and,
 * for a fragment, byte 13 its header (0x80 first, 0x40 last).
 */
public class FrameBean {

  private final byte[] mData;

  public FrameBean(byte[] data) {
    mData = data;
  }

  public byte[] getOriginData() {
    return mData;
  }

  /**
   * The payload from byte 13 on, or null when the packet has none.
   */
  public byte[] getFrameData() {
    return mData.length > 13 ? Arrays.copyOfRange(mData, 13, mData.length) : null;
  }

  public boolean isFU() {
    return mData.length > 13 && (mData[12] & 0x1f) == 0x1c;
  }

  public boolean isFUStart() {
    return isFU() && (mData[13] & 0x80) == 0x80;
  }

  public boolean isFUEnd() {
    return isFU() && (mData[13] & 0x40) == 0x40;
  }

  public String getSequenceNum() {
    return String.valueOf(((mData[2] & 0xff) << 8) | (mData[3] & 0xff));
  }

  @Override public boolean equals(Object o) {
    return o instanceof FrameBean && getSequenceNum().equals(((FrameBean) o).getSequenceNum());
  }

  @Override public int hashCode() {
    return getSequenceNum().hashCode();
  }
}
