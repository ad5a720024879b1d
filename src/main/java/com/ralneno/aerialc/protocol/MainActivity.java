/*
 * Shows a full-screen live H.264 feed received through VideoNetWorkSource on port 9000, decoded by
 * an asynchronous MediaCodec onto a SurfaceView, and lets the user record it, take snapshots and
 * send device settings. The decoder input callback pulls each NAL unit, keeps the first SPS and
 * PPS, copies frames into mVideoFrameQ while recording, and keeps a rolling window in
 * mLast10VideoFrameQ. A recorder thread drains mVideoFrameQ into a raw .h264 file and wraps it as
 * MP4 with mp4parser. A snapshot thread builds a short in-memory MP4 from SPS, PPS and the window,
 * then saves one decoded frame as JPEG. Worker threads report to the UI only through mHandler
 * messages. surfaceChanged posts START_MSG to reach start(), and onPause calls stop().
 */
package com.ralneno.aerialc.protocol;

import android.animation.TimeAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.google.android.gms.appindexing.Action;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.ralneno.aerialc.MainApplication;
import com.ralneno.aerialc.R;
import com.ralneno.aerialc.aerialapp.VideoNetWorkSource;
import com.ralneno.aerialc.bean.CommandPack;
import com.ralneno.aerialc.util.AerialUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The annotation lets the Lollipop-level MediaCodec calls in initDecode (setCallback,
 * getInputBuffer) pass lint without per-call version checks.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, SurfaceHolder.Callback {

    private static String TAG = "MainActivity";

    /**
     * Settings category currently shown in lv_setvalue. setAdapterValue writes it and onItemClick
     * reads it to decide what a tapped row position means; it stays 0 until a category is chosen.
     */
    private byte index;

    private FrameLayout fl_layout;
    private LinearLayout ll_topbar;
    private LinearLayout ll_setting;
    private Button bnt_set;
    private Button bnt_record;
    private Button bnt_takepic;
    private Button bnt_osd;
    private Button bnt_power;
    private Button bnt_versions;
    private Button playButton;
    private ProgressBar mProgressBar;
    private ListView lv_setvalue;
    private TextView mTimerTextView;
    private View mRootview;
    private ImageView mImage_bg;
    private SurfaceView mPlaybackView1;
    private SurfaceHolder mSurfaceHolder;
    private ArrayAdapter<String> adapter;

    /**
     * Maps a command type byte to its list labels. The label order must match, position by
     * position, the value arrays or switch cases in onItemClick, because only the row position is
     * passed back.
     */
    private Map<Byte, String[]> setvalueMap = new HashMap<>();
    private ProtocolFactory mProtocolFactory;
    private TimeAnimator mTimeAnimator = new TimeAnimator();
    /**
     * Frames waiting for the recorder thread. Its capacity is 64, so while recording, put() in the
     * decoder callback blocks once 64 frames are waiting and resumes when the recorder polls one.
     */
    private LinkedBlockingQueue<ByteBuffer> mVideoFrameQ = new LinkedBlockingQueue<>(64);
    /**
     * Rolling window of up to 60 non-config frames used by the snapshot. Both the decoder callback
     * and mSaveCapured lock on this queue, so a snapshot never sees the window change mid-copy.
     */
    private LinkedBlockingQueue<ByteBuffer> mLast10VideoFrameQ = new LinkedBlockingQueue<>(60);
    private VideoNetWorkSource mVideoNetWorkSource = new VideoNetWorkSource();
    /**
     * Incremented in the input callback for every non-config unit fed, and logged by stop()
     * together with mCountOfDecoded and the time since mStartTime.
     */
    private int mCountOfFeed = 0;
    private int mCountOfDecoded = 0;
    private long mStartTime = 0;
    private boolean mStarted = false;

    /**
     * Raw Annex-B output of the current recording; opened and closed by the recorder thread
     * started in startRecord.
     */
    private FileOutputStream mVideoFile;


    /**
     * Snapshot job, run on a new thread by takePic. The window is prefixed with the saved SPS and
     * PPS so the parser can read the stream, muxed to a temporary MP4 next to recordings, decoded
     * back to one frame by MediaMetadataRetriever, and saved as a JPEG.
     */
    private Runnable mSaveCapured = new Runnable() {

        @Override
        public void run() {
            // currentThreadTimeMillis counts CPU time of this thread only, so the logged "used
            // time" excludes time spent blocked on I/O.
            long startTimeMs = SystemClock.currentThreadTimeMillis();
            Log.i(TAG, "capture start");
            try {
                // Without parameter sets the frames cannot be parsed; start() resets both to null,
                // so a snapshot right after start returns here until the stream has sent them.
                if (mLastSPS == null || mLastPPS == null) {
                    Log.w(TAG, "no SPS/PPS received yet");
                    return;
                }
                String outDir = generateVideoOutputPath();
                ByteArrayOutputStream tmpFile = new ByteArrayOutputStream(65536);
                tmpFile.write(mLastSPS.array());
                tmpFile.write(mLastPPS.array());

                // Frames are written in queue order, oldest first, directly after SPS and PPS.
                synchronized (mLast10VideoFrameQ) {
                    Iterator<ByteBuffer> it = mLast10VideoFrameQ.iterator();
                    while (it.hasNext()) {
                        ByteBuffer next = it.next();
                        tmpFile.write(next.array());
                    }
                }
                tmpFile.close();

                String videoPath = outDir + ".mp4";
                H264TrackImpl h264Track = null;
                try {
                    // Timescale 15 with a frame tick of 1 gives each sample 1/15 s; only the first
                    // frame is needed, so the timing only affects the logged duration.
                    h264Track = new H264TrackImpl(new MemoryDataSourceImpl(tmpFile.toByteArray()), "eng", 15, 1);
                } catch (NullPointerException e) {
                    Log.w(TAG, "init h264Track error");
                    return;
                }

                Movie h264Movie = new Movie();
                h264Movie.addTrack(h264Track);
                Container movieContainer = new DefaultMp4Builder().build(h264Movie);
                File mp4OutFile = new File(videoPath);
                final FileChannel fc = new FileOutputStream(mp4OutFile).getChannel();
                try {
                    movieContainer.writeContainer(fc);
                } finally {
                    fc.close();
                }

                MediaMetadataRetriever rt = new MediaMetadataRetriever();
                rt.setDataSource(videoPath);

                String duration = rt.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Log.i(TAG, "video duration is " + duration);
                // getFrameAtTime takes microseconds, so 1000 asks for the sync frame closest to 1
                // ms, in practice the first keyframe in the window.
                Bitmap frameAtTime = rt.getFrameAtTime(1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                rt.release();
                if (frameAtTime == null) {
                    Log.e(TAG, "retrieve frame failed. null returned");
                    mp4OutFile.delete();
                    return;
                }
                // The MP4 was only a vehicle for decoding; it is deleted on both the failure path
                // and here.
                mp4OutFile.delete();

                // Quality 100 JPEG in the public Pictures folder; the scan broadcast makes it
                // visible to gallery apps, and SAVE_PIC_SUCCESS_MSG triggers the flash overlay and
                // toast.
                String imgPath = generateImageOutputPath();
                FileOutputStream output = new FileOutputStream(imgPath);
                frameAtTime.compress(Bitmap.CompressFormat.JPEG, 100, output);
                output.close();
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File imgFile = new File(imgPath);
                Uri contentUri = Uri.fromFile(imgFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
                mHandler.sendEmptyMessage(SAVE_PIC_SUCCESS_MSG);
            } catch (IOException e) {
                Log.e(TAG, "", e);
            } finally {
                // Runs on every exit, including the early returns above, so the next takePic is
                // allowed again.
                mTakingPicture = false;
                Log.d(TAG, "used time: " + (SystemClock.currentThreadTimeMillis() - startTimeMs));
            }
        }
    };

    /**
     * Deletes raw .h264 files that sit directly in the public Movies folder; subfolders and other
     * file types are left alone.
     */
    private void cleanAllTempVideoFiles() {
        try {
            String canonicalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                    .getCanonicalPath();
            File videoRoot = new File(canonicalPath);
            File[] cleanList = videoRoot.listFiles();
            for (File file : cleanList) {
                if (!file.isDirectory() && file.getName().endsWith(".h264")) {
                    file.delete();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * The name has one-second resolution, so two captures in the same second get the same path and
     * the later one overwrites the earlier.
     */
    private String generateImageOutputPath() throws IOException {

        String canonicalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getCanonicalPath();
        String format = "yyyyMMddHHmmss";
        return canonicalPath + "/image_" + DateFormat.format(format, new Date()) + ".jpg";
    }



    /**
     * Returns a base path without extension; callers append ".h264" or ".mp4" so the raw and muxed
     * files of one recording share a stem.
     */
    private String generateVideoOutputPath() throws IOException {

        String canonicalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                .getCanonicalPath();
        String format = "yyyyMMddHHmmss";
        return canonicalPath + "/video_" + DateFormat.format(format, new Date());
    }


    /**
     * Creates an AVC decoder in asynchronous mode. The size comes from the SurfaceView, which is
     * why start() is reached from surfaceChanged, when the view has been laid out. The frame rate
     * is whatever FPS holds at this moment.
     */
    private void initDecode() throws IOException {
        mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mPlaybackView1.getWidth(),
                mPlaybackView1.getHeight());
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        if (mediaCodec != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // In asynchronous mode the callback has to be set before configure(), so this
                // block precedes the configure call below.
                mediaCodec.setCallback(new MediaCodec.Callback() {

                    @Override
                    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    }

                    @Override
                    public void onInputBufferAvailable(MediaCodec codec, int index) {
                        // Each callback moves one NAL unit from the network source into the codec.
                        // Every unit is expected to start with a 4-byte start code, so the byte at
                        // offset 4 is the NAL header and its low 5 bits give the type; for example
                        // 0x67 & 31 = 7 is SPS, 0x68 gives 8 (PPS) and 0x65 gives 5 (IDR).
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && index >= 0) {
                            try {
                                ByteBuffer inputBuffer = codec.getInputBuffer(index);
                                ByteBuffer buffer = mVideoNetWorkSource.readBuffer();
                                if (null == buffer) {
                                    Log.w(TAG, "get empty frame...EOS");
                                    // A null read is taken as end of stream: an empty buffer with
                                    // the EOS flag is queued, after which the codec accepts no
                                    // further input until it is restarted.
                                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    return;
                                }
                                if (null != buffer) {
                                    mCountOfFeed++;
                                    byte nalType = buffer.get(NAL_UNIT_HEAD_LENGTH);
                                    nalType = (byte) (nalType & NAL_UNIT_TYPE_MASK);
                                    // Only the first SPS and PPS since start() are kept, for the
                                    // snapshot; later parameter sets are still fed to the codec
                                    // but not stored.
                                    if (nalType == NAL_UNIT_TYPE_SPS && mLastSPS == null) {
                                        mLastSPS = buffer.duplicate();
                                    }
                                    if (nalType == NAL_UNIT_TYPE_PPS && mLastPPS == null) {
                                        mLastPPS = buffer.duplicate();
                                    }
                                    int flag = 0;
                                    // Parameter sets are marked as codec config and undone from
                                    // the feed count, so mCountOfFeed counts picture data only.
                                    if (nalType == NAL_UNIT_TYPE_SPS || nalType == NAL_UNIT_TYPE_PPS) {
                                        --mCountOfFeed;
                                        flag |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                                    }
                                    if (nalType == NAL_UNIT_TYPE_IDR) {
                                        flag |= MediaCodec.BUFFER_FLAG_SYNC_FRAME;
                                    }
                                    if (mStartVideoRecord) {
                                        try {
                                            Log.d(TAG, "mVideoFrameQ.size=" + mVideoFrameQ.size());
                                            // duplicate() shares the bytes but has its own
                                            // position, so the recorder and the decoder do not
                                            // disturb each other's reads.
                                            mVideoFrameQ.put(buffer.duplicate());
                                        } catch (InterruptedException ignored) {
                                        }
                                    }
                                    try {
                                        synchronized (mLast10VideoFrameQ) {
                                            // Drops the oldest frame once 60 are held. A config
                                            // unit arriving on a full queue still triggers the
                                            // drop but adds nothing, so the window can shrink by
                                            // one.
                                            if (mLast10VideoFrameQ.remainingCapacity() == 0) {
                                                mLast10VideoFrameQ.poll();
                                            }
                                            if ((flag & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                                mLast10VideoFrameQ.put(buffer.duplicate());
                                            }
                                        }
                                    } catch (InterruptedException e) {
                                        Log.e(TAG, "", e);
                                    }
                                    // The whole backing array, capacity bytes, is copied, so each
                                    // buffer from the source must hold exactly one unit filling
                                    // its array. The presentation time is the uptime in
                                    // milliseconds at the moment of queueing.
                                    inputBuffer.put(buffer.array(), 0, buffer.capacity());
                                    codec.queueInputBuffer(index, 0, buffer.capacity(), SystemClock.uptimeMillis(), flag);
                                }
                            } catch (IllegalStateException ignored) {
                            }

                        }
                    }

                    @Override
                    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                        // Real pictures are rendered to the surface by releasing with true; config
                        // outputs are released without rendering.
                        if (index >= 0) {
                            mCountOfDecoded++;
                            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                                codec.releaseOutputBuffer(index, false);
                            } else {
                                codec.releaseOutputBuffer(index, true);
                            }
                        }
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                        // The first format change means decoding has begun, so the placeholder
                        // background is removed to reveal the video.
                        if (format != null) {
                            mOutputFormat = format;
                            mPlaybackView1.setBackground(null);
                        }
                    }
                });
            }

            // Configure errors are only logged, and start() still marks the session as started
            // afterwards.
            if (mediaCodec != null && mSurfaceHolder != null) {
                try {
                    mediaCodec.configure(mediaFormat, mSurfaceHolder.getSurface(), null, 0);
                    mediaCodec.start();
                    mStartTime = SystemClock.uptimeMillis();
                } catch (Exception e) {
                    Log.e(TAG, "mediaCode error " + e);
                }
            }
        }
    }

    /**
     * Heuristic on build properties; when it matches, surfaceChanged skips the automatic start,
     * and playback begins only from the play button.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * 初始化Map集合
     */
    private void initHashMap() {
        // Keys 2 and 4 are literal bytes matching the 0x02 and 0x04 cases in onItemClick, which
        // change ProtocolFactory state instead of sending a command.
        setvalueMap.put(CommandPack.CMD_OSD_TYPE, new String[]{"On", "Off"});
        setvalueMap.put((byte) 2, new String[]{"5.8G", "2.4G"});
        setvalueMap.put(CommandPack.CMD_POWER_TYPE, new String[]{"25mw", "50mw", "100mw", "200mw", "300mw", "400mw", "500mw", "600mw", "800mw"});
        setvalueMap.put((byte) 4, new String[]{"1080P60FPS", "1080P30FPS", "720P60FPS", "720P30FPS"});
        // The adapter starts empty and is filled by setAdapterValue when a category button is
        // pressed.
        adapter = new ArrayAdapter<String>(this, R.layout.list_value);
        lv_setvalue.setAdapter(adapter);
    }

    /**
     * 将点击事件和布局文件按钮绑定起来
     */
    private void initListener() {
        // The top bar has its own listener whose case does nothing, so taps on the bar are
        // consumed there instead of hiding it through the frame's toggle.
        fl_layout.setOnClickListener(this);
        ll_topbar.setOnClickListener(this);
        bnt_set.setOnClickListener(this);
        bnt_record.setOnClickListener(this);
        bnt_takepic.setOnClickListener(this);
        bnt_osd.setOnClickListener(this);
        bnt_power.setOnClickListener(this);
        bnt_versions.setOnClickListener(this);
        lv_setvalue.setOnItemClickListener(this);
        playButton.setOnClickListener(this);
    }

    /**
     * 初始化布局
     */
    private void initView() {
        // Must run after setContentView in onCreate, because every view is looked up from the
        // inflated layout.
        fl_layout = (FrameLayout) findViewById(R.id.fl_layout);
        ll_topbar = (LinearLayout) findViewById(R.id.ll_topbar);
        ll_setting = (LinearLayout) findViewById(R.id.ll_setting);
        lv_setvalue = (ListView) findViewById(R.id.lv_setvalue);
        bnt_set = (Button) findViewById(R.id.bnt_set);
        bnt_record = (Button) findViewById(R.id.bnt_record);
        bnt_takepic = (Button) findViewById(R.id.bnt_takepic);
        bnt_osd = (Button) findViewById(R.id.bnt_osd);
        bnt_power = (Button) findViewById(R.id.bnt_power);
        bnt_versions = (Button) findViewById(R.id.bnt_version);
        mRootview = findViewById(R.id.player_root);
        mImage_bg = (ImageView) findViewById(R.id.image_bg);
        mPlaybackView1 = (SurfaceView) findViewById(R.id.PlaybackView1);

        // Registers this activity for surface events; surfaceChanged is what starts playback.
        mSurfaceHolder = mPlaybackView1.getHolder();//获得SurfaceHolder对象
        mSurfaceHolder.addCallback(this);

        playButton = (Button) findViewById(R.id.playButton);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mTimerTextView = (TextView) findViewById(R.id.timerTextView);
        // Record stays disabled until FrameRateReceiver reports a frame rate
        // (RECEIVED_FRAME_RATE), so recordings use the device's rate.
        bnt_record.setEnabled(false);
        initHashMap();

    }

    /**
     * 按钮点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_layout:// 点击隐藏和显示顶部栏和工具栏按钮布局
                // Hiding the bars also closes the settings panel and list and resets the set
                // button, so showing the bar again starts from a closed panel.
                if (ll_topbar.getVisibility() == View.VISIBLE) {
                    ll_topbar.setVisibility(View.GONE);
                    ll_setting.setVisibility(View.GONE);
                    lv_setvalue.setVisibility(View.GONE);
                    bnt_set.setSelected(false);
                    bnt_set.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    ll_topbar.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.ll_topbar:
                break;

            case R.id.playButton:
                // start() ignores repeated calls once mStarted is true, so the button is simply
                // hidden after the first press.
                v.setVisibility(View.INVISIBLE);
                start();
                break;

            case R.id.bnt_record:
                // The button's selected state mirrors recording; it is toggled after the call, so
                // selected means "recording in progress".
                if (v.isSelected()) {
                    stopRecord();
                } else {
                    startRecord();
                }
                v.setSelected(!v.isSelected());
                break;

            case R.id.bnt_set:
                set(v);
                boolean isSelected = v.isSelected();
                v.setSelected(!isSelected);
                if (isSelected) {
                    ((Button) v).setTextColor(Color.parseColor("#ffffff"));
                } else {
                    ((Button) v).setTextColor(Color.parseColor("#3c3c3c"));
                }
                break;

            case R.id.bnt_takepic:
                takePic();
                break;

            // The OSD and power buttons act as a pair: selecting one clears the other, and the
            // list is refilled with that category's values.
            case R.id.bnt_osd:
                lv_setvalue.setVisibility(View.VISIBLE);
                setAdapterValue(CommandPack.CMD_OSD_TYPE);
                v.setSelected(!v.isSelected());
                bnt_power.setSelected(false);
                break;

            case R.id.bnt_power:
                lv_setvalue.setVisibility(View.VISIBLE);
                setAdapterValue(CommandPack.CMD_POWER_TYPE);
                v.setSelected(!v.isSelected());
                bnt_osd.setSelected(false);
                break;
            case R.id.bnt_version:
                // Shows the version layout in a plain dialog with no buttons; it is dismissed by
                // tapping outside or back.
                View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_version, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(contentView);
                builder.show();
                break;

        }
    }

    /**
     * 处理屏幕横竖屏切换事件
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView or Android throws, hence this
        // order in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main2);
        mProtocolFactory = ProtocolFactory.getInstance();

        initView();

        initListener();

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu, menu);
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
     * .AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only visible rows are children of the list, so this clears the highlight of the rows on
        // screen before marking the tapped one.
        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).setSelected(false);
        }
        view.setSelected(true);
        // With no category chosen, index is 0 and no case matches, so the tap only changes the
        // highlight.
        switch (index) {
            case CommandPack.CMD_OSD_TYPE:
                // Row "On" (position 0) sends 1 and "Off" (position 1) sends 0.
                int[] values = new int[]{1, 0};
                int value = values[position];
                CommandPack pack = new CommandPack(CommandPack.CMD_OSD_TYPE);
                pack.writeInt(value);
                sendCommand(pack);
                break;
            case 0x02:
                switch (position) {
                    case 0:
                        // Frequency choices are stored on the ProtocolFactory singleton and are
                        // not sent over the command socket here.
                        mProtocolFactory.setFre(5.8f);
                        break;
                    case 1:
                        mProtocolFactory.setFre(2.4f);
                        break;
                }
                break;
            case CommandPack.CMD_POWER_TYPE:
                // Row position picks the milliwatt value; for example position 2 ("100mw") sends
                // 100.
                values = new int[]{25, 50, 100, 200, 300, 400, 500, 600, 800, 1000};
                value = values[position];
                pack = new CommandPack(CommandPack.CMD_POWER_TYPE);
                pack.writeInt(value);
                sendCommand(pack);
                break;
            case 0x04:
                switch (position) {
                    case 0:
                        // Each row sets resolution and frame rate on ProtocolFactory; position 3
                        // ("720P30FPS") gives (720, 30).
                        mProtocolFactory.setInfo((short) 1080, (short) 60);
                        break;
                    case 1:
                        mProtocolFactory.setInfo((short) 1080, (short) 30);
                        break;
                    case 2:
                        mProtocolFactory.setInfo((short) 720, (short) 60);
                        break;
                    case 3:
                        mProtocolFactory.setInfo((short) 720, (short) 30);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item is reported as handled with no action.
        return true;
    }

    /**
     * An AsyncTask can execute only once, so a finished task is replaced by a new one. A command
     * issued while the previous one is still running is dropped rather than queued.
     */
    private void sendCommand(CommandPack pack) {

        if (mCommandSender.getStatus() == AsyncTask.Status.FINISHED) {
            mCommandSender = new CommandTask();
        }
        if (mCommandSender.getStatus() == AsyncTask.Status.PENDING) {
            mCommandSender.execute(pack);
        }
    }

    /**
     * 设置数值的显示和隐藏及状态更新
     */
    private void set(View v) {
        // Toggles the panel and list together; a panel in the INVISIBLE state matches neither
        // branch and is left unchanged.
        if (ll_setting.getVisibility() == View.VISIBLE) {
            ll_setting.setVisibility(View.GONE);
            lv_setvalue.setVisibility(View.GONE);
        } else if (ll_setting.getVisibility() == View.GONE) {
            ll_setting.setVisibility(View.VISIBLE);
            lv_setvalue.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the category for onItemClick and swaps the list contents to that category's labels
     * from setvalueMap.
     */
    private void setAdapterValue(byte type) {
        this.index = type;
        adapter.clear();
        adapter.addAll(setvalueMap.get(type));
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        Log.w(TAG, "onPause");
        super.onPause();
        // Playback is torn down whenever the activity leaves the foreground; stop() is a no-op if
        // nothing was started.
        if (mTimeAnimator != null && mTimeAnimator.isRunning()) {
            mTimeAnimator.end();
        }
        stop();
    }

    @Override
    protected void onResume() {
        // Nothing here restarts the stream; start() is reached only through START_MSG from
        // surfaceChanged or the play button.
        super.onResume();
        Log.w(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "SocketRtp Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.example.protocol/http/host/path")
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "SocketRtp Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.example.protocol/http/host/path")
        );
    }

    /**
     * Order matters: the frame-rate listener and the network source start before the decoder, so
     * the codec's first input callback already has a source to read from. The one-second sleep
     * blocks the calling thread, here the UI thread.
     */
    public void start() {
        if (mStarted) {
            return;
        }

        // Clearing the parameter sets makes the input callback capture fresh ones from the new
        // session.
        mLastPPS = null;
        mLastSPS = null;
        try {
            // A Thread object can be started only once, so each start() creates a new receiver
            // instead of reusing the field's instance.
            mFrameRateReciever = new FrameRateReceiver(); // a thread starts only once
            mFrameRateReciever.start();
            mVideoNetWorkSource.start(9000);
            Thread.sleep(1000l);
            initDecode();
            // Set only when initDecode returns without an IOException; on that exception the
            // source and receiver are already running but start() can be tried again.
            mStarted = true;
        } catch (IOException e) {
            AerialUtil.log(TAG, "", e);
        } catch (InterruptedException e) {

        }
    }


    /**
     * The source is stopped before the codec is released; the codec is nulled so a later
     * initDecode creates a fresh one. The counters are not reset, so the logged counts span every
     * start since creation.
     */
    public void stop() {
        if (!mStarted) {
            return;
        }
        Log.i(TAG, "stop");

        if (mVideoNetWorkSource != null) {
            mVideoNetWorkSource.stop();
        }

        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
        mLast10VideoFrameQ.clear();
        mVideoFrameQ.clear();
        mStarted = false;
        long currentTime = SystemClock.uptimeMillis();
        Log.w("aerial", "feed frame count: " + mCountOfFeed + " decoded count " + mCountOfDecoded + " in " + (currentTime - mStartTime) + "ms");
    }

    /**
     * Fires on every surface size change, but repeated START_MSG messages are ignored by start()
     * once a session is running.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (isEmulator()) {
            return;
        }
        mHandler.sendEmptyMessage(START_MSG);
    }

    public void surfaceCreated(SurfaceHolder holder) {

    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Message codes for mHandler; worker threads send these instead of touching views directly.
     */
    public static final int START_MSG = 1;
    public static final int SAVE_PIC_SUCCESS_MSG = 2;
    public static final int SAVE_VIDEO_DONE_MSG = 3;
    public static final int SAVE_VIDEO_START_MSG = 4;
    public static final int SEND_CMD_FAILED_MSG = 5;
    public static final int RECEIVED_FRAME_RATE = 6;
    public static final int SAVE_PIC_FAIL_MSG = 7;
    /**
     * Frame rate used by initDecode and as the recorder's MP4 timescale; starts at 60 and is
     * replaced by any positive value from FrameRateReceiver.
     */
    private int FPS = 60;
    private CommandTask mCommandSender = new CommandTask();
    /**
     * Placeholder instance; start() replaces it with a new receiver before starting it.
     */
    private FrameRateReceiver mFrameRateReciever = new FrameRateReceiver();
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread, so every
     * handler case may update views.
     */
    public Handler mHandler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START_MSG:
                    start();
                    break;
                case SAVE_PIC_SUCCESS_MSG:
                    // Flashes the overlay image for 200 ms as capture feedback.
                    mImage_bg.setVisibility(View.VISIBLE);
                    mImage_bg.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mImage_bg.setVisibility(View.INVISIBLE);
                        }
                    }, 200);
                    Toast.makeText(MainActivity.this, "保存成功", Toast.LENGTH_LONG).show();
                    break;
                case SAVE_VIDEO_DONE_MSG:
                    bnt_record.setEnabled(true);
                    if (mProgressBar.isShown()) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    // A non-null obj is the IOException that stopped the save and selects the
                    // failure toast; either way record is re-enabled.
                    if (msg.obj != null) {
                        IOException e = (IOException) msg.obj;
                        Toast.makeText(MainActivity.this, "录像保存失败:" + e.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MainActivity.this, "录像保存成功", Toast.LENGTH_LONG).show();
                    }
                    break;
                case SAVE_VIDEO_START_MSG:
                    Toast.makeText(MainActivity.this, "正在保存录像", Toast.LENGTH_LONG).show();
                    // Record stays disabled while the MP4 is being built, so a new recording
                    // cannot start on the same file and queue.
                    mProgressBar.setVisibility(View.VISIBLE);
                    bnt_record.setEnabled(false);
                    break;
                case SEND_CMD_FAILED_MSG:
                    // Every sender of this code attaches an IOException, whose message becomes the
                    // toast text.
                    IOException obj = (IOException) msg.obj;
                    Toast.makeText(MainActivity.this, obj.getMessage(), Toast.LENGTH_SHORT).show();
                    break;
                case RECEIVED_FRAME_RATE:
                    // Recording becomes possible only after the device has reported its frame
                    // rate.
                    bnt_record.setEnabled(true);
                    break;
            }
        }
    };
    /**
     * Whole NAL units including their start code, first of each type since start(); read by the
     * snapshot job.
     */
    private ByteBuffer mLastPPS;
    private ByteBuffer mLastSPS;
    MediaCodec mediaCodec = null;
    private static final int NAL_UNIT_TYPE_SPS = 7;
    private static final int NAL_UNIT_TYPE_PPS = 8;
    private static final int NAL_UNIT_TYPE_IDR = 5;
    /**
     * Offset of the NAL header byte right after a 4-byte start code; the mask 31 keeps its low 5
     * type bits.
     */
    private static final int NAL_UNIT_HEAD_LENGTH = 4;
    private static final int NAL_UNIT_TYPE_MASK = 31;
    /**
     * Written on the UI thread and read by the decoder callback and the recorder thread; volatile
     * makes the change visible to both.
     */
    volatile boolean mStartVideoRecord = false;
    /**
     * Raw file path of the last successfully muxed recording.
     */
    String mLast264FilePath = null;
    MediaFormat mOutputFormat;
    int mRecorderSecond = 0;

    /**
     * Starts the on-screen timer and a recorder thread. The thread writes frames to a .h264 file
     * until the flag clears, then muxes it to MP4 and reports through mHandler.
     */
    private void startRecord() {
        if (mStartVideoRecord) {
            return;
        }
        mStartVideoRecord = true;
        mTimerTextView.setVisibility(View.VISIBLE);
        mRecorderSecond = 0;
        final Runnable timer = new Runnable() {
            @Override
            public void run() {
                mRecorderSecond++;
                // Elapsed seconds as hh:mm:ss; for example 3725 s gives 3725/3600 = 1, 125/60 = 2,
                // 3725 % 60 = 5, shown as 01:02:05.
                String time = String.format("%02d:%02d:%02d", mRecorderSecond / 3600, mRecorderSecond % 3600 / 60, mRecorderSecond % 60);
                mTimerTextView.setText(time);
                // After recording stops, the timer hides itself on its next tick, up to one second
                // later.
                if (mStartVideoRecord) {
                    mHandler.postDelayed(this, 1000);
                } else {
                    mTimerTextView.setVisibility(View.GONE);
                    mRecorderSecond = 0;
                }
            }
        };
        mHandler.postDelayed(timer, 1000);
        // The loop works as a small state machine: frames are skipped until an SPS arrives, then
        // until a PPS arrives, and from then on every frame is written. The raw file therefore
        // always begins with SPS then PPS, which the H.264 parser needs.
        new Thread() {
            @Override
            public void run() {
                try {
                    String outDir = generateVideoOutputPath();
                    mVideoFile = new FileOutputStream(outDir + ".h264");
                    ByteBuffer frame;
                    boolean retrieveSPS = false;
                    boolean retrievePPS = false;
                    while (true) {
                        if (mStartVideoRecord) {
                            frame = mVideoFrameQ.poll();
                            if (frame != null) {
                                if (!retrieveSPS && !retrievePPS) {
                                    byte nalType = frame.get(NAL_UNIT_HEAD_LENGTH);
                                    if ((nalType & NAL_UNIT_TYPE_MASK) == NAL_UNIT_TYPE_SPS) {
                                        try {
                                            mVideoFile.write(frame.array());
                                        } catch (IOException e) {
                                        }
                                        Log.i(TAG, "config SPS");
                                        retrieveSPS = true;
                                    }
                                } else if (retrieveSPS && !retrievePPS) {
                                    byte nalType = frame.get(NAL_UNIT_HEAD_LENGTH);
                                    if ((nalType & NAL_UNIT_TYPE_MASK) == NAL_UNIT_TYPE_PPS) {
                                        try {
                                            mVideoFile.write(frame.array());
                                        } catch (IOException e) {

                                        }
                                        Log.i(TAG, "config PPS");
                                        retrievePPS = true;
                                    }
                                } else {
                                    try {
                                        mVideoFile.write(frame.array());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // An empty queue is polled again after 200 ms.
                                Log.e(TAG, "wait for frame");
                                try {
                                    Thread.sleep(200l);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The loop keeps going while recording; once the flag is cleared it
                            // reaches the break below.
                            continue;
                        }
                        break;
                    }
                    Log.w(TAG, "end sample");
                    Log.d(TAG, "start compress video");
                    long startTime = SystemClock.uptimeMillis();

                    // After the flag clears, at most one more queued frame is written; the rest
                    // are discarded by clear().
                    frame = mVideoFrameQ.poll();
                    if (mVideoFile != null) {
                        if (frame != null) {
                            mVideoFile.write(frame.array());
                        }
                        mVideoFile.flush();
                        mVideoFile.close();
                    }
                    mVideoFrameQ.clear();
                    mHandler.sendEmptyMessage(SAVE_VIDEO_START_MSG);
                    String h264Src = outDir + ".h264";
                    String mp4Dest = outDir + ".mp4";
                    Log.d(TAG, "compress raw file with size " + new File(h264Src).length());
                    H264TrackImpl h264Track = null;
                    try {
                        // FPS as timescale with a frame tick of 1 gives each sample 1/FPS s; for
                        // example 30 gives 33.3 ms per frame.
                        h264Track = new H264TrackImpl(new FileDataSourceImpl(h264Src), "eng", FPS, 1);
                    } catch (IOException e) {
                        Log.e(TAG, "init h264Track error", e);
                        Message msg = mHandler.obtainMessage(SAVE_VIDEO_DONE_MSG, e);
                        mHandler.sendMessage(msg);
                        return;
                    }
                    Movie h264Movie = new Movie();
                    h264Movie.addTrack(h264Track);
                    Container movieContainer = new DefaultMp4Builder().build(h264Movie);
                    File mp4OutFile = new File(mp4Dest);
                    final FileChannel fc = new FileOutputStream(mp4OutFile).getChannel();
                    try {
                        movieContainer.writeContainer(fc);
                    } finally {
                        fc.close();
                        // Closing the track releases the raw file's data source once the MP4 has
                        // been written.
                        h264Track.close();
                    }

                    // The scan broadcast makes the MP4 visible to gallery apps; the raw .h264 file
                    // is left in place.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(mp4OutFile);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                    mLast264FilePath = h264Src;
                    mHandler.sendEmptyMessage(SAVE_VIDEO_DONE_MSG);
                    Log.d(TAG, "compress video in " + (SystemClock.uptimeMillis() - startTime) + "ms");
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                    Message msg = mHandler.obtainMessage(SAVE_VIDEO_DONE_MSG, e);
                    mHandler.sendMessage(msg);
                }

            }
        }.start();
    }

    private void stopRecord() {
        // This only clears the flag. The recorder thread sees it on its next loop, then closes the
        // file and builds the MP4. Record stays off until SAVE_VIDEO_DONE_MSG, so a new recorder
        // never shares mVideoFile and the queue with this one.
        mStartVideoRecord = false;
        bnt_record.setEnabled(false);
    }

    /**
     * Lets only one capture run at a time; set by takePic and cleared in mSaveCapured's finally.
     */
    boolean mTakingPicture = false;

    private void takePic() {
        if (mTakingPicture) {
            Log.w(TAG, "capturing not finished yet");
            return;
        }
        mTakingPicture = true;
        new Thread(mSaveCapured).start();

    }

    /**
     * One-shot sender: each instance opens a new TCP connection to the device on port 8210, writes
     * one packet's bytes, and closes the connection.
     */
    class CommandTask extends AsyncTask<CommandPack, Void, Void> {

        private static final int kCmdPort = 8210;
        /**
         * Read when the task is constructed, so each new task made by sendCommand uses the device
         * IP current at that time.
         */
        private final String kHost = MainApplication.getDeviceIp();
        private Socket mSocket = new Socket();

        @Override
        protected Void doInBackground(CommandPack... params) {
            try {
                mSocket.connect(new InetSocketAddress(kHost, kCmdPort));
                DataOutputStream out = new DataOutputStream(mSocket.getOutputStream());
                out.write(params[0].array());
                mSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
                // Connect or write failures are shown as a toast through SEND_CMD_FAILED_MSG.
                Message msg = mHandler.obtainMessage(SEND_CMD_FAILED_MSG, e1);
                mHandler.sendMessage(msg);
            } finally {
                try {
                    // Closing an already closed Socket has no effect, so this close after the one
                    // above is harmless.
                    mSocket.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }

        protected void onProgressUpdate() {

        }

        protected void onPostExecute() {

        }
    }

    /**
     * Listens once on port 8211 for the device's frame-rate packet. It accepts a single
     * connection, reads 10-byte packets, echoes each back, and stops after the first packet with
     * the start marker.
     */
    class FrameRateReceiver extends Thread {

        private ServerSocket mSocket;
        private boolean mRunning;

        @Override
        public void run() {
            try {
                mRunning = true;
                mSocket = new ServerSocket(8211);
                Socket recvSocket = mSocket.accept();
                while (mRunning) {
                    // Packet layout: 2-byte marker, two single bytes that are skipped, a 4-byte
                    // frame rate, then 2 trailing bytes that are not read. readFully blocks until
                    // all 10 bytes arrive, and an early close by the peer ends in the IOException
                    // branch.
                    byte[] buf = new byte[2 + 1 + 1 + 4 + 2];
                    new DataInputStream(recvSocket.getInputStream()).readFully(buf);
                    recvSocket.getOutputStream().write(buf);
                    ByteBuffer packetBuf = ByteBuffer.wrap(buf);
                    // A big-endian 0xFF 0xFF short is the start marker that CommandPack.kStart
                    // writes. Any other first two bytes skip the packet and wait for the next read.
                    if (packetBuf.getShort() == CommandPack.kStart) {
                        // Skips the two single bytes after the marker to reach the frame-rate
                        // field.
                        packetBuf.get();
                        packetBuf.get();
                        byte[] tmp = new byte[4];
                        packetBuf.get(tmp);
                        packetBuf = ByteBuffer.wrap(tmp);
                        // The rate is little-endian, unlike the big-endian marker; bytes 0x1E 0x00
                        // 0x00 0x00 read as 30.
                        packetBuf.order(ByteOrder.LITTLE_ENDIAN);
                        int receivedFps = packetBuf.getInt();
                        // A zero or negative rate is ignored, but the connection is still closed
                        // and record is still enabled.
                        if (receivedFps > 0) {
                            FPS = receivedFps;
                        } else {
                            Log.w(TAG, "ignore invalid frame rate " + receivedFps);
                        }
                        recvSocket.close();
                        mHandler.sendEmptyMessage(RECEIVED_FRAME_RATE);
                        break;
                    }
                }
                // Only one connection is accepted per receiver; the server socket is closed after
                // it, so later senders cannot connect until start() creates a new receiver.
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "", e);
                if (mSocket != null) {
                    try {
                        mSocket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        /**
         * Clears the loop flag; the loop only checks it after a blocking readFully returns.
         */
        public void term() {
            mRunning = false;
        }

    }

}
