/*
 * Builds the 10-byte frame sent to the device: a start short, the type, the body length 4, a
 * 4-byte little-endian body filled by the write methods, and an end short. Only the OSD and power
 * types are accepted.
 */
package com.ralneno.aerialc.bean;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommandPack {

    public static final byte CMD_OSD_TYPE = 1;
    public static final byte CMD_POWER_TYPE = 3;
    public static final short kStart = -1;
    public static final short kEnd = (short) 0x5555;
    public byte mType;
    public final byte mLen = 4;
    public ByteBuffer mBody = ByteBuffer.allocate(mLen);

    public CommandPack(byte type) {
        if (type != CMD_OSD_TYPE && type != CMD_POWER_TYPE) {
            throw new IllegalArgumentException("type only could be CMD_OSD_TYPE or CMD_POWER_TYPE");
        }
        mType = type;
        mBody.order(ByteOrder.LITTLE_ENDIAN);
    }

    public byte[] array() {
        // The whole backing array is copied, so unwritten body bytes go out as zero: writeInt(100)
        // gives 100,0,0,0. A fifth body byte would overflow.
        ByteBuffer packetBuf = ByteBuffer.allocate(2 + 1 + 1 + mBody.array().length + 2);
        packetBuf.putShort(kStart)
                .put(mType)
                .put(mLen)
                .put(mBody.array())
                .putShort(kEnd);
        return packetBuf.array();
    }

    public void writeShort(short val) {
        mBody.putShort(val);
    }

    public void writeInt(int val) {
        mBody.putInt(val);
    }

    public void writeByte(byte b) {
        mBody.put(b);
    }
}
