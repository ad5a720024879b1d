/*
 * Receives an H.264 stream as RTP over UDP on port 9000 and turns it into whole NAL units.
 * startUDPBroadCast binds the socket and starts three workers. A receive thread parses packets and
 * reorders them in insertData, and a handler thread reassembles fragments in handleReceiveData
 * into mDataQueue. A timer sends a short datagram to the device every 5 s until the first packet
 * arrives. A consumer pulls units with readBuffer, which hands out SPS and PPS first, while stop,
 * setFrameStatus and setPicStatus clear the shared buffers.
 */
package com.ralneno.aerialc.ui;

import android.util.Log;

import com.ralneno.aerialc.MainApplication;
import com.ralneno.aerialc.ui.bean.FrameBean;
import com.ralneno.aerialc.util.ByteUtils;
import com.ralneno.aerialc.util.FileUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public class UDPUtils {

  private static final String TAG = "UDPUtils";
  private DatagramSocket mSocket;
  public boolean isListener = true;
  /**
   * Sets readBuffer's handout order; startUDPBroadCast resets it to START_E.
   */
  private State mState;
  private LinkedBlockingQueue<ByteBuffer> mVideoFrameQ;
  /**
   * Complete units, each a ByteBuffer filled with put and left unflipped for readBuffer; with
   * capacity 4096, put blocks the handler thread when full.
   */
  private LinkedBlockingQueue<ByteBuffer> mDataQueue = new LinkedBlockingQueue<>(4096);
  private ByteBuffer mLastSPS;
  private ByteBuffer mLastPPS;
  private boolean mStartVideoRecord;
  public boolean isLog = true;
  private int mCount;
  private int tempNum;
  private Timer timer;
  private OnReceiveDataListener listener;

  /**
   * Number of sequence groups held in mLinkedList before the oldest group is released; see
   * insertData.
   */
  private static final int MAX_DATA_LRNGTH = 3;
  private ArrayList<FrameBean> mLinkedList = new ArrayList<>();
  /**
   * Beans released in order by insertData and drained by handleDataThread.
   */
  private LinkedBlockingQueue<FrameBean> mReceiveQueue = new LinkedBlockingQueue<>(4096);
  /**
   * Groups now in mLinkedList; raised only when a bean with no equal in the list is added.
   */
  private int dataLength;
  //帧状态
  private int frameStatus;

  /**
   * Bytes of the fragmented unit being rebuilt; a non-empty list when a new unit starts means the
   * previous one never got its end fragment.
   */
  private ArrayList<Byte> packageList = new ArrayList<>();
  /**
   * Values 0 and 4 switch off the queue trimming at the end of handleReceiveData.
   */
  private int picStatus = 4;

  private enum State {
    START_E, SPS_DONE, PPS_DONE;
  }

  public interface OnReceiveDataListener {
    void onReceiveData(boolean isDone);
  }

  private void handleDataThread() {
    Thread thread = new Thread(new Runnable() {
      @Override public void run() {
        while (isListener) {
          // poll returns at once, so the loop retries until a bean arrives; it ends once stop
          // clears isListener.
          FrameBean poll = mReceiveQueue.poll();
          if (poll == null) {
            continue;
          }

          handleReceiveData(poll);
        }
      }
    });
    thread.start();
  }

  private void handleReceiveData(FrameBean bean) {
    byte[] frameData = bean.getOriginData();
    // Byte 12 is the first byte after the 12-byte RTP header, so shorter packets carry no payload.
    if (frameData == null || frameData.length < 13) {
      return;
    }
    // A zero first payload byte marks a unit sent whole, and bytes from 13 on are queued as they
    // are.
    if (frameData[12] == 0) {
      try {
        ByteBuffer byteBuffer = ByteBuffer.allocate(frameData.length - 13);
        byteBuffer.put(frameData, 13, frameData.length - 13);
        // After a loss, data is dropped until a chunk that isH264iFrame accepts, so output resumes
        // on a key unit or parameter set.
        if (!isH264iFrame(byteBuffer.array()) && isLostData) {
          packageList.clear();
          return;
        }
        mDataQueue.put(byteBuffer);
        // A pending fragment sequence here was cut short, so it is discarded and the loss flag
        // set.
        if (packageList.size() != 0) {
          isLostData = true;
          packageList.clear();
        } else {
          isLostData = false;
        }
      } catch (Exception e) {
        Log.e(TAG, "error: ", e);
      }
    } else if ((frameData[12] & 0x1f) == 0x1c) {
      if (frameData.length < 14) {
        return;
      }
      boolean fuEnd = (frameData[13] & 0x40) == 0x40;
      boolean fuStart = (frameData[13] & 0x80) == 0x80;
      try {
        if (isSkip) {
          return;
        }
        byte[] surplus = new byte[frameData.length - 14];
        System.arraycopy(frameData, 14, surplus, 0, frameData.length - 14);
        if (!isH264iFrame(surplus) && isLostData) {
          return;
        }
        // A start fragment while bytes are still pending means the previous unit lost its end, so
        // the old bytes are dropped and the flag updated.
        if (fuStart) {
          if (packageList.size() != 0) {
            isLostData = true;
          } else {
            isLostData = false;
          }
          packageList.clear();
        }
        packageList.addAll(ByteUtils.convertArrayToList(surplus));
        // On the end fragment the rebuilt unit must begin with the 00 00 00 01 start code;
        // otherwise it is discarded as a loss.
        if (fuEnd && packageList.size() != 0) {
          if (packageList.size() >= 4 && packageList.get(0) == 0 && packageList.get(1) == 0
              && packageList.get(2) == 0 && packageList.get(3) == 1) {
            isLostData = false;
            byte[] bytes = ByteUtils.convertListToArray(packageList);
            int size = packageList.size();
            ByteBuffer buffer = ByteBuffer.allocate(size);
            buffer.put(bytes, 0, size);
            mDataQueue.put(buffer);
            packageList.clear();
          } else {
            isLostData = true;
            packageList.clear();
            return;
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "error: " ,e);
      }
    }
    Log.d("数据缓冲区 ", "mDataQueue.size(): " + mDataQueue.size());

    // While picStatus is neither 0 nor 4, each time the queue size lands on a nonzero multiple of
    // 50 the oldest unit is dropped, e.g. size 50 becomes 49.
    if (picStatus != 0 && picStatus != 4) {
      if (mDataQueue.size() != 0 &&mDataQueue.size() % 50 == 0) {
        mDataQueue.poll();
      }
    }
  }

  /**
   * Groups beans by FrameBean.equals. Once three groups are held, the leading run sharing the
   * first bean's sequence number moves to mReceiveQueue and the count drops by one, so two groups
   * stay waiting for late packets. Example: groups A and B give dataLength 2, adding C makes 3,
   * and A's beans are pushed, leaving 2.
   */
  private synchronized void insertData(FrameBean bean) {
    if (mLinkedList.size() == 0) {
      dataLength++;
      mLinkedList.add(bean);
      return;
    }
    int start = mLinkedList.indexOf(bean);
    int end = mLinkedList.lastIndexOf(bean);
    if (start == -1) {
      dataLength++;
      mLinkedList.add(bean);
    } else {
      // The new bean is placed by the FU flags of the first and last equal beans, keeping start
      // fragments at the front of the group and end fragments at its back.
      FrameBean firstBean = mLinkedList.get(start);
      if (firstBean.isFUStart()) {
        if (start == end) {
          mLinkedList.add(start + 1, bean);
        } else {
          FrameBean endBean = mLinkedList.get(end);
          if (endBean.isFUEnd()) {
            mLinkedList.add(end, bean);
          } else {
            mLinkedList.add(end + 1, bean);
          }
        }
      } else if (firstBean.isFUEnd()) {
        if (bean.isFUStart()) {
          mLinkedList.add(start, bean);
        } else {
          mLinkedList.add(end, bean);
        }
      } else {
        if (bean.isFUStart()) {
          mLinkedList.add(start, bean);
        } else if (bean.isFUEnd()) {
          mLinkedList.add(end + 1, bean);
        } else {
          FrameBean endBean = mLinkedList.get(end);
          if (endBean.isFUEnd()) {
            mLinkedList.add(end, bean);
          } else {
            mLinkedList.add(end + 1, bean);
          }
        }
      }
    }

    //push
    if (dataLength >= MAX_DATA_LRNGTH) {
      String packageSequenceNum = mLinkedList.get(0).getSequenceNum();
      Iterator<FrameBean> iterator = mLinkedList.iterator();
      while (iterator.hasNext()) {
        FrameBean next = iterator.next();
        if (!packageSequenceNum.equals(next.getSequenceNum())) {
          break;
        }
        try {
          mReceiveQueue.put(next);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        iterator.remove();
      }

      dataLength--;
    }
  }

  /**
   * True for a start code followed by a key unit: an FU-A or FU-B whose header has the start bit
   * and type 5, or a plain type 5, 7 or 8 unit. Example: 00 00 00 01 7C 85 gives type 0x1c with FU
   * header 0x85, so true.
   */
  private boolean isH264iFrame(byte[] frameData) {
    if (frameData.length >= 5 && frameData[0] == 0 && frameData[1] == 0 && frameData[2] == 0
        && frameData[3] == 1) {
      int nalType = frameData[4] & 0x1f;
      if ((nalType == 0x1c || nalType == 0x1d) && frameData.length >= 6
          && (frameData[5] & 0x1f) == 0x05 && (frameData[5] & 0x80) == 0x80) {
        return true;
      } else if (nalType == 0x05 || nalType == 0x07 || nalType == 0x08) {
        return true;
      }
    }

    return false;
  }

  private void listener() {

    Thread thread = new Thread(new Runnable() {
      @Override public void run() {
        try {
          byte[] packet = new byte[1800];
          DatagramPacket recPacket = new DatagramPacket(packet, packet.length);
          // After 3 s without data receive throws, and the catch below turns that into stop and,
          // if no packet came yet, a false report.
          mSocket.setSoTimeout(3000);

          while (isListener) {
            startTime = System.currentTimeMillis();
            // 接受到data
            mSocket.receive(recPacket);

            // The listener is cleared after the first packet, so success is reported only once and
            // the 5 s send timer is cancelled. Receiving goes on.
            if (listener != null) {
              listener.onReceiveData(true);
              listener = null;
              mSocket.disconnect();
              timer.cancel();
            }

            // packets are only parsed while logging is enabled
            if (isLog) {
              // Copied to the packet's real length, since recPacket reuses the same 1800-byte
              // array.
              byte[] arrays = new byte[recPacket.getLength()];
              System.arraycopy(recPacket.getData(), 0, arrays, 0, recPacket.getLength());
              Log.d("listener ", ByteUtils.bytesToHexString(arrays));

              if (arrays.length < 13) {
                Log.e(TAG, "rtp package too short: " + arrays.length);
                continue;
              }

              // 0x80 is the first byte of RTP version 2 with no padding, extension or CSRCs; any
              // other value ends this receive thread.
              if ((arrays[0] & 0xff) != 0x80) {
                Log.e(TAG, "not a valid rtp package " + Integer.toHexString(arrays[0]));
                return;
              }

              FrameBean bean = new FrameBean(arrays);
              byte[] beanFrameData = bean.getFrameData();
              // Packets are skipped until a non-fragment one has 0x67 at byte 4, a header whose
              // low five bits give type 7, the SPS type readBuffer looks for.
              if (!bean.isFU() && beanFrameData != null && beanFrameData.length > 4
                  && beanFrameData[4] == 0x67 && isFirst) {
                isFirst = false;
              }
              if (isFirst) {
                continue;
              }
              insertData(bean);

              Log.d("listener ", Arrays.toString(arrays));
            }
          }
        } catch (Exception e) {
          // io 异常
          e.printStackTrace();
          stop();
          if (listener != null) {
            listener.onReceiveData(false);
          }
        }
      }
    });

    thread.start();
  }

  /**
   * Each call sends the bytes of "foo" from the listening socket to port 9000 of
   * MainApplication.getDeviceIp() on a new thread; failures are only logged.
   */
  private void sendMessage() {
    Thread thread = new Thread(new Runnable() {
      @Override public void run() {
        try {
          DatagramPacket msgpacket = new DatagramPacket("foo".getBytes(), "foo".getBytes().length,
              InetAddress.getByName(MainApplication.getDeviceIp()), 9000);
          mSocket.send(msgpacket);
        } catch (IOException e) {
          e.printStackTrace();
          Log.d("listener ", e.getMessage());
        }
      }
    });
    thread.start();
  }

  long startTime;
  int size;

  /**
   * Blocks the caller until mDataQueue yields a buffer of at least five bytes starting with 00 00
   * 00 01, and writes each accepted buffer to file through FileUtils. The first SPS and PPS seen
   * are kept. The first call that finds an SPS returns it instead of the polled unit, the next
   * does the same with the PPS, and later calls return units as they come.
   */
  public ByteBuffer readBuffer() {
    ByteBuffer buffer = null;
    boolean hasData = false;
    while (!hasData) {
      ByteBuffer poll = mDataQueue.poll();
      if (poll == null) {
        continue;
      }
      // Each buffer was filled with put, so its position is at the end; flip sets the limit to the
      // data length and rewinds to zero.
      poll.flip();

      if (poll.limit() < 5) {
        continue;
      }

      if (poll.get(0) == 0 && poll.get(1) == 0 && poll.get(2) == 0 && poll.get(3) == 1) {
        int nalType = poll.get(4) & 0x1f;
        if (mLastSPS == null && nalType == 0x07) {
          mLastSPS = poll;
        }
        if (mLastPPS == null && nalType == 0x08) {
          mLastPPS = poll;
        }
        FileUtils.appendFileWithByte(poll.array());
        buffer = poll;
        // SPS and PPS are handed out first, once each
        if (mState == State.START_E) {
          if (mLastSPS != null) {
            buffer = mLastSPS;
            mState = State.SPS_DONE;
          }
        } else if (mState == State.SPS_DONE) {
          if (mLastPPS != null) {
            buffer = mLastPPS;
            mState = State.PPS_DONE;
          }
        }
        hasData = true;
      } else {
        Log.w(TAG, "not a frame");
      }
    }
    return buffer;
  }

  /**
   * Drops all buffered and reordered data so work restarts on fresh packets; mState, and with it
   * readBuffer's SPS and PPS order, is left as it is.
   */
  public synchronized void setFrameStatus(int frameStatus) {
    this.frameStatus = frameStatus;
    mDataQueue.clear();
    mReceiveQueue.clear();
    mLinkedList.clear();
    dataLength = 0;
  }

  public void setListener(OnReceiveDataListener listener) {
    this.listener = listener;
  }

  public synchronized void setPicStatus(int picStatus) {
    this.picStatus = picStatus;
    mDataQueue.clear();
    mReceiveQueue.clear();
    mLinkedList.clear();
    dataLength = 0;
  }

  /**
   * Must run before readBuffer, since it sets mState. The receive buffer is set to 1 MiB, and the
   * timer's first send goes out at once, then every 5000 ms.
   */
  public void startUDPBroadCast(OnReceiveDataListener listener) {
    this.listener = listener;
    isListener = true;
    mState = State.START_E;
    try {
      //监听9000端口
      mSocket = new DatagramSocket(9000);
      mSocket.setReceiveBufferSize(1024 * 1024);
      mSocket.setSoTimeout(3000);
    } catch (SocketException e) {
      e.printStackTrace();
      Log.d("listener ", "new: " + e.getMessage());
    }
    // If binding port 9000 fails, no thread or timer is started and the listener gets false.
    if (mSocket == null) {
      if (listener != null) {
        listener.onReceiveData(false);
      }
      return;
    }

    listener();
    handleDataThread();

    timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override public void run() {
        sendMessage();
      }
    }, 0, 5000);
  }

  /**
   * Cleared by the receive thread on the first SPS packet; stop does not reset it.
   */
  boolean isFirst = true;
  /**
   * Set when a unit is known to be incomplete; while set, handleReceiveData drops data until a key
   * unit arrives.
   */
  boolean isLostData = false;

  /**
   * Clearing isListener ends both worker loops. Closing the socket makes a blocked receive throw,
   * so the receive thread's catch runs stop a second time, and with mSocket already null that call
   * only clears the buffers again.
   */
  public void stop() {
    if (timer != null) {
      timer.cancel();
    }
    isListener = false;
    mReceiveQueue.clear();
    mDataQueue.clear();
    mLinkedList.clear();
    dataLength = 0;
    if (mSocket != null) {
      if (mSocket.isConnected()) {
        mSocket.disconnect();
      }
      if (!mSocket.isClosed()) {
        mSocket.close();
      }
      mSocket = null;
    }
  }

  private boolean isSkip = false;
}
