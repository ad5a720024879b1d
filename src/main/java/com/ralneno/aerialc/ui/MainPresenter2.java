/*
 * Connects a native RTP video receiver to the main screen. The constructor binds native code to
 * the GL surface, and start, the START_MSG case or the pooled runnable begins streaming from the
 * device address on port 9000. Native code then calls decCallBack, msgCallBack and the two logging
 * hooks. Work that touches the UI is posted as a code to mHandler, which runs on the main thread
 * and passes picture results on to the activity.
 */
package com.ralneno.aerialc.ui;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ralneno.aerialc.MainApplication;
import com.ralneno.aerialc.common.thread.ThreadPoolFactory;
import com.ralneno.aerialc.runable.FrameRateReceiverThread;
import com.ralneno.aerialc.util.FileUtils;
import com.ralneno.aerialc.widget.opengles.MyGlSurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class MainPresenter2 {


    private MainActivity mainActivity;
    private MyGlSurfaceView mGlSurfaceView;
    private boolean mStartVideoRecord;//是否开始录制视频
    private boolean mStarted=false;
    private boolean mTakingPicture = false;

    public MainPresenter2(MainActivity activity, MyGlSurfaceView glSurfaceView) {
        this.mainActivity = activity;
        this.mGlSurfaceView = glSurfaceView;
        // Native code is bound to this view's surface during construction, so glSurfaceView must
        // be non-null here; startRtp is later handed the same surface again.
        nativeInit(mGlSurfaceView.getHolder().getSurface());
    }

    /**
     * Size of the most recent decoded frame: 640×480 holds only until the first decCallBack
     * overwrites both values.
     */
    int mWidth = 640;
    int mHeight = 480;

    private void getFPS() {
        new FrameRateReceiverThread(null).start();
    }

    private String mPicName;

    public void stop() {
        stopRtp();
    }

    public native String stringFromJNI();

    public native int nativeInit(Object surface);

    public native int startRtp(String deviceIP, int port, Object surface);

    public native int destoryRtp();

    public native int stopRtp();


    public native int savePic(String picPath);

    /**
     * Built on the main looper, so handleMessage runs on the UI thread whatever thread posted the
     * code; this is how native callbacks reach the activity.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case START_MSG: {
                    start();
                }
                break;

                case SAVE_PIC_SUCCESS_MSG: {
                    mTakingPicture = false;
                    mainActivity.takePicSuccess(mPicName);

                }
                break;
                case SAVE_PIC_FAIL_MSG: {
                    mTakingPicture = false;
                    mainActivity.takePicFail();
                }
                break;
                case SAVE_PIC_FINALLY_MSG: {
                    mTakingPicture = false;
                }
                break;
                case RECEIVED_FRAME_RATE: {
                    // Sets this class's static FPS from arg1; decCallBack checks
                    // MainApplication.FPS, which this case leaves unchanged.
                    FPS = msg.arg1;
                }
                break;
                case SEND_CMD_FAILED_MSG: {
                    // msg.obj must be an IOException; any other object makes this cast throw on
                    // the main thread.
                    IOException e = (IOException) msg.obj;
                    Toast.makeText(mainActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
                default:
                    break;
            }
        }
    };

    //c++回调音频数据
    public void aacCallBack(byte[] bytes, int type) {
        Log.e("aacCallBack", "aacCallBack " + Arrays.toString(bytes));
    }

    //c++回调视频数据
    public void h264CallBack(byte[] bytes, int frameType) {
        Log.e("h264CallBack", "h264CallBack " + Arrays.toString(bytes));
    }


    /**
     * For each decoded frame this passes the Y, U and V planes to the activity only while one is
     * attached. It also records the frame size and starts a frame-rate receiver thread on every
     * such frame while MainApplication.FPS is still 0.
     */
    public void decCallBack(final int width, final int height, byte[] y, byte[] u, byte[] v) {
        mHandler.sendEmptyMessage(SET_DEFAULT_VI_GONE);

        MainActivity activity = mainActivity;
        if (null != activity) {
            activity.decCallBack(width, height, y, u, v);
        }
        mWidth = width;
        mHeight = height;
        if (MainApplication.FPS==0) {//还没有fps时去获取
            getFPS();
        }
    }

    //c++回调
    public void msgCallBack(int what, String msg) {
        // Native result codes 10 and 11 are mapped to SAVE_PIC_SUCCESS_MSG and SAVE_PIC_FAIL_MSG;
        // any other code is ignored.
        if (what == 10) {
            mHandler.sendEmptyMessage(SAVE_PIC_SUCCESS_MSG);
        } else if (what == 11) {
            mHandler.sendEmptyMessage(SAVE_PIC_FAIL_MSG);
        }
    }

    //保存当前图片
    public void takePic() {
        // mPicName is kept so the success message can report it. A second takePic made before the
        // first result arrives replaces the name, and the handler reports whichever name is
        // current when it runs.
        mPicName = FileUtils.getCurrentTime() + ".jpg";
        String picPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + mPicName;
        savePic(picPath);
    }

    private long time = 0;

    public void start() {
        Log.d("sunzhibin", "------start------");
        startRtp(MainApplication.getDeviceIp(), 9000, mGlSurfaceView.getHolder().getSurface());
    }

    /**
     * Makes the same call as start, wrapped so it can be queued on the shared pool; onDestroy
     * removes it from that pool.
     */
    private Runnable rtpRunnable = new Runnable() {

        @Override
        public void run() {
            startRtp(MainApplication.getDeviceIp(), 9000, mGlSurfaceView.getHolder().getSurface());
        }
    };
    private Handler mTimeHandler;

    /**
     * References are cleared before the RTP stream is stopped, so callbacks that arrive during
     * stopRtp skip the activity. Messages still queued for the activity are dropped after it.
     */
    public void onDestroy() {
        mainActivity = null;
        mGlSurfaceView = null;
        ThreadPoolFactory.getNormalPool().removeTask(rtpRunnable);
        if (null != mTimeHandler) {
            mTimeHandler.removeCallbacksAndMessages(null);
        }
        mTimeHandler = null;
        stop();
        mHandler.removeCallbacksAndMessages(null);
    }

    public static final int SAVE_PIC_SUCCESS_MSG = 2;
    public static final int SAVE_VIDEO_DONE_MSG = 3;
    public static final int SAVE_VIDEO_START_MSG = 4;
    public static final int SEND_CMD_FAILED_MSG = 5;
    public static final int RECEIVED_FRAME_RATE = 6;//收到无人机返回的fps
    public static final int SAVE_PIC_FAIL_MSG = 7;
    public static final int START_MSG_FAIL = 8;
    public static final int START_MSG = 1;
    public static final int SAVE_VIDEO_FAIL = 9;
    public static final int SAVE_PIC_FINALLY_MSG = 10;
    public static final int SET_DEFAULT_VI_GONE = 11;
    public static int FPS = 0;

    static {
        // The library loads when the class is initialized, before any constructor can reach
        // nativeInit; FPS then starts at 140 until a RECEIVED_FRAME_RATE message replaces it.
        System.loadLibrary("native-lib");
        FPS = 140;
    }
}
