/*
 * Main screen that shows decoded video frames on a GL surface, sends setting commands to the
 * device and starts or stops two kinds of recording. onCreate builds the views and presenter
 * first, then init binds ScreenRecordService, creates the command task and AudioUDPUtils and
 * starts the presenter. Decoded YUV frames arrive in decCallBack, which sizes the surface on the
 * UI thread before any frame is drawn. Popup callbacks drive recording: type 0 goes through a
 * screen capture consent screen and the bound service, and any other type goes through
 * AudioUDPUtils, with the file later added to the media store.
 */
package com.ralneno.aerialc.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralneno.aerialc.R;
import com.ralneno.aerialc.base.BaseActivity;
import com.ralneno.aerialc.bean.CommandPack;
import com.ralneno.aerialc.runable.CommandTask;
import com.ralneno.aerialc.service.ScreenRecordService;
import com.ralneno.aerialc.util.AudioUDPUtils;
import com.ralneno.aerialc.util.DensityUtil;
import com.ralneno.aerialc.util.DisplayCutoutUtil;
import com.ralneno.aerialc.util.ToastUtils;
import com.ralneno.aerialc.widget.opengles.MyGlSurfaceView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as the MainView and as the listener for both popups and for recording errors, so most
 * public methods here are callbacks driven by other objects.
 */
public class MainActivity extends BaseActivity implements MainView, MoreInfoPopupWindow.OnStatusClickListener,
    SettingPopupWindow.OnViewClickListener, ScreenRecordService.OnRecordErrorListener {

  /**
   * Only RECORD_REQUEST_CODE is checked in onActivityResult; the storage and audio codes tag the
   * permission requests.
   */
  private static final int RECORD_REQUEST_CODE = 101;
  private static final int STORAGE_REQUEST_CODE = 102;
  private static final int AUDIO_REQUEST_CODE = 103;
  private AudioUDPUtils                      mAudioUDPUtils;
  private MyGlSurfaceView                    mGlSurfaceView;
  private MainPresenter2                     mMainPresenter;
  private SettingPopupWindow                 mSettingPopupWindow;
  private MediaProjectionManager             mediaProjectionManager;
  private MediaProjection                    mediaProjection;
  private ScreenRecordService                screenRecordService;
  /**
   * Stays false until the surface has been sized once, and decCallBack does not draw frames before
   * that.
   */
  private AtomicBoolean                      isNeedShow         = new AtomicBoolean(false);
  /**
   * Starts true and is set back to true in onResume, so the next frame after resuming sizes the
   * surface again.
   */
  private AtomicBoolean                      isNeedChangeWH     = new AtomicBoolean(true);
  //  显示默认图片的iv
  private ImageView                          ivDefault;
  private ImageView                          iv_recording;
  private boolean                            isRecording;
  /**
   * Time in ms of the back press that last showed the exit hint; it starts at 0, so the first
   * press always shows the hint.
   */
  private long                               firstTime;
  /**
   * Maps setting command bytes to the labels of their options, in option order.
   */
  private Map<Byte, String[]> setValueMap;
  /**
   * Navigation bar height in pixels, added to the settings popup's offset from the right edge.
   */
  private int                                mNavHeigth         = 0;
  private int                                popBtndp           = 0;
  private DisplayMetrics                     metrics;
  /**
   * Last OSD status sent; the value 1 becomes true when the info popup is first created.
   */
  private int mOSDStatus;
  private MoreInfoPopupWindow mMoreInfoPopup;
  /**
   * Set only for non-projection recordings and read by scanFile once that recording stops.
   */
  private String mMp4FileName;
  /**
   * An AsyncTask can execute only once, so this is replaced after it finishes; a command sent
   * while it is still running is dropped.
   */
  private CommandTask       mCommandSender;

  /**
   * initView must run before init, because init starts the presenter that initView creates and
   * initListener needs the surface view.
   */
  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    initView();
    init();
    initListener();
  }

  //连接录屏服务
  private ServiceConnection connection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder service) {

      // Gives the service the current display width, height and density in pixels.
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      screenRecordService = ((ScreenRecordService.ScreenRecordBinder) service).getScreenRecordService();
      screenRecordService.setConfig(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
      screenRecordService.setErrorListener(MainActivity.this);
      Log.d("jdoe", "onServiceConnected");
    }

    // Only logs; screenRecordService keeps its previous reference.
    @Override public void onServiceDisconnected(ComponentName name) {
      Log.d("jdoe", "onServiceDisconnected");
    }
  };

  /**
   * BIND_AUTO_CREATE creates the service if needed; the binding is released in onDestroy.
   */
  private void connectService() {
    Intent intent = new Intent(this, ScreenRecordService.class);
    // 绑定录屏服务
    bindService(intent, connection, Context.BIND_AUTO_CREATE);
  }

  private void init() {
    initHashMap();
    connectService();
    mCommandSender = new CommandTask(this);
    mMainPresenter.start();
    metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    mNavHeigth = DisplayCutoutUtil.getNavigationBarHeight(this);

    // The audio helper starts listening with no result listener; errors it reports reset the
    // popup's picture/video toggle and show an error toast.
    mAudioUDPUtils = new AudioUDPUtils();
    mAudioUDPUtils.startReceiveResultListener(null);
    mAudioUDPUtils.setmRecordListener(new ScreenRecordService.OnRecordErrorListener() {
      @Override public void onRecordError(boolean b) {
        // View updates are posted to the UI thread so the error callback can arrive from any
        // thread.
        runOnUiThread(new Runnable() {
          @Override public void run() {
            mSettingPopupWindow.setCtvChangePicVideoStatus(true);
            ToastUtils.getInstance().showError(getApplicationContext(),getString(R.string.toast_recording_error));
          }
        });
      }
    });
  }

  /**
   * Keys 2 and 4 are raw byte values, the other keys are CommandPack constants.
   */
  private void initHashMap() {
    setValueMap = new HashMap<>();
    setValueMap.put(CommandPack.CMD_OSD_TYPE, new String[]{"On", "Off"});
    setValueMap.put((byte) 2, new String[]{"5.8G", "2.4G"});
    setValueMap.put(CommandPack.CMD_POWER_TYPE, new String[]{"25mw", "50mw", "100mw", "200mw", "300mw", "400mw",
        "500mw", "600mw", "800mw"});
    setValueMap.put((byte) 4,
        new String[]{"1080P60FPS", "1080P30FPS", "720P60FPS", "720P30FPS"});
  }

  private void initListener() {
    // Each tap on the video surface toggles the settings popup.
    mGlSurfaceView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showPopupWindow();
      }
    });
  }

  private void initView() {
    mGlSurfaceView = (MyGlSurfaceView) findViewById(R.id.surfaceView);
    ivDefault = (ImageView) findViewById(R.id.iv_default);
    iv_recording = (ImageView) findViewById(R.id.iv_recording);
    // The presenter and the settings popup are both created here, so they exist before init and
    // before any tap.
    mMainPresenter = new MainPresenter2(this, mGlSurfaceView);
    mSettingPopupWindow = new SettingPopupWindow(this, mMainPresenter, this);
    // The placeholder image shows until the first frame sizes the surface.
    ivDefault.setBackgroundResource(R.drawable.ic_default);
    ivDefault.setVisibility(View.VISIBLE);
  }

  /**
   * Requests storage and audio permission separately, each with its own request code, and only
   * when not yet granted.
   */
  private void requestPermissions() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
          AUDIO_REQUEST_CODE);
    }
  }

  /**
   * Adds the finished MP4 to the media store under the public Movies path, then asks the scanner
   * to scan that directory. Returns early when no file name was set.
   */
  private void scanFile() {

    if (TextUtils.isEmpty(mMp4FileName)) {
      return;
    }
    String dirPath = getSaveDirectory();
    //将文件插入到系统图库
    ContentValues values = new ContentValues(4);
    values.put(MediaStore.Video.Media.TITLE, mMp4FileName);
    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
    // Full path, e.g. the Movies directory plus separator plus the stored file name.
    values.put(MediaStore.Video.Media.DATA, dirPath + File.separator + mMp4FileName);
    values.put(MediaStore.Video.Media.DISPLAY_NAME, mMp4FileName);
    values.put(MediaStore.Video.Media.ALBUM, "");
    getBaseContext().getContentResolver()
        .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    MediaScannerConnection.scanFile(getBaseContext(), new String[]{ dirPath },
        new String[]{ "video/mp4", "video/*" }, null);
  }

  private void showPopupWindow() {
    // The offset is -40 dp on notched screens, else 10 dp; it is converted to pixels and added to
    // the navigation bar height to give the x offset from the right edge.
    if (DisplayCutoutUtil.needAdaptNotch(getApplication())) {
      popBtndp = -40;
    } else {
      popBtndp = 10;
    }
    // Shows a newly created popup if none exists; otherwise a tap closes an open popup or reopens
    // a closed one.
    if (mSettingPopupWindow == null) {
      mSettingPopupWindow = new SettingPopupWindow(this, mMainPresenter, this);
      mSettingPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.RIGHT,
          mNavHeigth + DensityUtil.dip2px(getBaseContext(), popBtndp), 0);
    } else if (mSettingPopupWindow.isShowing()) {
      mSettingPopupWindow.dismiss();
    } else {
      mSettingPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.RIGHT,
          mNavHeigth + DensityUtil.dip2px(getBaseContext(), popBtndp), 0);
    }
  }

  /**
   * Required by MainView; nothing happens here.
   */
  @Override public void startReceiveData() {
  }

  /**
   * Passing true hides the placeholder and drops its background, false shows it again; checking
   * the current visibility first avoids resetting the drawable when nothing changes.
   */
  public void setIvDefaultVisiable(boolean isVisiable){
    if (isVisiable){
      if (ivDefault.getVisibility() == View.VISIBLE){
        ivDefault.setVisibility(View.GONE);
        ivDefault.setBackground(null);
      }
    }else {
      if (ivDefault.getVisibility() == View.GONE){
        ivDefault.setVisibility(View.VISIBLE);
        ivDefault.setBackgroundResource(R.drawable.ic_default);

      }
    }
  }

  @Override public void recordVideoFail() {

  }

  @Override public void recordVideoSuccess() {

  }

  @Override public void takePicFail() {
    ToastUtils.getInstance().showError(MainActivity.this, getString(R.string.toast_pic_save_fail));
  }

  /**
   * 根据帧的长宽来设置surview的长宽
   * @param frameWidth
   * @param frameHeight
   */
  public void setSurfaceWH(int frameWidth, int frameHeight) {

    ViewGroup.LayoutParams layoutParams = mGlSurfaceView.getLayoutParams();
    DisplayMetrics metrics1 = new DisplayMetrics();
    // getRealMetrics includes the system bar areas, unlike the getMetrics values used elsewhere in
    // this class.
    getWindowManager().getDefaultDisplay().getRealMetrics(metrics1);

    int widthPixels = metrics1.widthPixels;
    int heightPixels = metrics1.heightPixels;

    // Scales the frame to the full screen height and, if the width then overflows, fits the width
    // instead, keeping the aspect ratio. E.g. screen 2340x1080 with a 1280x720 frame gives scale
    // 1.5 and width 1920, which fits, so 1920x1080. Screen 1080x2340 with a 1920x1080 frame gives
    // width 4160, too wide, so height 1080/1920*1080 = 607 and the result is 1080x607.
    float v = heightPixels * 1.0f / frameHeight;
    int targetWidth = (int) (frameWidth * v);
    if (targetWidth <= widthPixels) {
      layoutParams.width = targetWidth;
      layoutParams.height = heightPixels;
    } else {
      int targetHeight = (int) (widthPixels * 1.0f / frameWidth * frameHeight);
      layoutParams.width = widthPixels;
      layoutParams.height = targetHeight;
    }
    mGlSurfaceView.setLayoutParams(layoutParams);
    // Hides the placeholder now that the surface has a size.
    setIvDefaultVisiable(true);

  }

  /**
   * Receives a frame's size and its Y, U and V planes. While sizing has not run or a resize is
   * pending, it posts setSurfaceWH to the UI thread, which then enables drawing and clears the
   * pending flag. Several frames can post resizes before the first one runs.
   */
  public void decCallBack(final int w, final int h, final byte[] y, final byte[] u, final byte[] v) {

    if (isNeedShow.get()) {
      mGlSurfaceView.setFrameData(w, h, y, u, v);
    }
    if (!isNeedShow.get() || isNeedChangeWH.get()) {
      runOnUiThread(new Runnable() {
        @Override public void run() {
          // 根据帧的长宽来设置surview的长宽
          setSurfaceWH(w, h);
          isNeedShow.set(true);
          isNeedChangeWH.set(false);

        }
      });
    }
  }

  /**
   * Returns the public Movies directory path, creating it if needed, or null when external storage
   * is not mounted or the directory cannot be created.
   */
  public String getSaveDirectory() {
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      String path =
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
      File file = new File(path);
      if (!file.exists() && !file.mkdirs()) {
        return null;
      }
      return path;
    } else {
      return null;
    }
  }

  /**
   * Sends the chosen power value as a CMD_POWER_TYPE command; a finished task is replaced with a
   * fresh one, and if the current task is still running this command is not sent.
   */
  @Override public void onPowerClick(int value) {
    CommandPack commandPack = new CommandPack(CommandPack.CMD_POWER_TYPE);
    commandPack.writeInt(value);
    if (mCommandSender.getStatus() == AsyncTask.Status.FINISHED) {
      mCommandSender=new CommandTask(this);
    }
    if (mCommandSender.getStatus()==AsyncTask.Status.PENDING) {
      mCommandSender.execute(commandPack);
    }
  }

  /**
   * Returns the app's versionCode, or -1 if the package lookup throws.
   */
  public int getVersion() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * Handles only an accepted screen capture request: the projection goes to the bound service,
   * which is reconfigured with the metrics read in init and started. If the service is not bound
   * yet, recording does not start.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == RECORD_REQUEST_CODE && resultCode == RESULT_OK) {

      mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
      if (screenRecordService != null) {
        screenRecordService.setMediaProject(mediaProjection);
        screenRecordService.setConfig(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
        screenRecordService.startRecord();
      }
    }
  }

  /**
   * Stops the presenter, releases the binding made in connectService and releases the audio
   * helper.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    mMainPresenter.onDestroy();

    unbindService(connection);
    if (mAudioUDPUtils != null) {


      mAudioUDPUtils.onDestory();
    }
  }



  /**
   * Passes the status on to the settings popup's picture/video toggle.
   */
  @Override public void onRecordError(boolean status) {
    if (mSettingPopupWindow != null) {
      mSettingPopupWindow.setCtvChangePicVideoStatus(status);
    }
    isRecording = true;
  }

  /**
   * Each call flips the recording indicator, so repeated calls make it blink.
   */
  @Override public void onRecordIng() {
    iv_recording.setVisibility(iv_recording.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
  }

  /**
   * Type 0 asks the user for screen capture consent, and recording then starts in
   * onActivityResult. Other types store the file name for scanFile and start recording through the
   * audio helper.
   */
  @Override public void onStartRecord(int type, String fileName) {
    if (type == 0) {
      // Fetched on the first type-0 start and reused after that.
      if (mediaProjectionManager == null) {
        mediaProjectionManager =
            (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
      }
      startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(),
          RECORD_REQUEST_CODE);
    } else {
      mMp4FileName = fileName;
      mAudioUDPUtils.startAudioRecord();
    }
    isRecording = true;
  }

  /**
   * Type 0 stops the service only when it reports running; other types stop the audio helper, add
   * the file to the media store and show a saved toast. Both paths hide the indicator.
   */
  @Override public void onStopRecord(int type) {
    if (type == 0) {
      if (screenRecordService.isRunning()) {
        screenRecordService.stopRecord();
      }
    }else {
      mAudioUDPUtils.stopAudioRecord();
      scanFile();
      ToastUtils.getInstance().showSuccess(MainActivity.this,getString(R.string.toast_video_save_success));
    }
    isRecording = false;
    iv_recording.setVisibility(View.GONE);
  }

  /**
   * 拍照回调函数：
   * @param picName 图片的名字
   */
  @Override public void takePicSuccess(String picName) {
    // Adds the saved JPEG under the public Pictures directory to the media store, scans that
    // directory and broadcasts a scan request for the new entry's URI.
    String path =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DATA, path+File.separator+picName);
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    values.put(MediaStore.Images.Media.DISPLAY_NAME, picName);
    values.put(MediaStore.Images.Media.DISPLAY_NAME, picName);
    Uri insert = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    MediaScannerConnection.scanFile(getBaseContext(), new String[]{ path },
        new String[]{ "image/*" }, null);
    ToastUtils.getInstance().showSuccess(this, getString(R.string.toast_pic_save_success));
    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, insert));
  }

  /**
   * Sends the OSD status the same way onPowerClick sends power, and stores it so the info popup,
   * when first created, matches it.
   */
  @Override public void onStatusClick(int status) {
        CommandPack commandPack = new CommandPack(CommandPack.CMD_OSD_TYPE);
        commandPack.writeInt(status);
    mOSDStatus = status;
    if (mCommandSender.getStatus() == AsyncTask.Status.FINISHED) {
      mCommandSender=new CommandTask(this);
    }
    if (mCommandSender.getStatus()==AsyncTask.Status.PENDING) {
      mCommandSender.execute(commandPack);
    }
  }

  @Override public void onFrameStatusClick(int status) {
  }

  @Override public void onPicStatusClick(int status) {


  }

  /**
   * The info popup is created once using mOSDStatus at that moment, and later shows reuse it. It
   * is placed from the top-right corner at 50x22 dp on notched screens, else 60x30 dp.
   */
  @Override public void onDialogHideShow(boolean isShow) {

    if (isShow) {
      // 展示设备信息
        if (mMoreInfoPopup == null) {
          mMoreInfoPopup = new MoreInfoPopupWindow(this, mOSDStatus == 1);

    }
      mMoreInfoPopup.setListener(this);
      if (DisplayCutoutUtil.needAdaptNotch(getApplication())) {
        mMoreInfoPopup.showAtLocation(mGlSurfaceView, Gravity.TOP | Gravity.RIGHT,
                DensityUtil.dip2px(this, 50), DensityUtil.dip2px(this, 22));
      } else {
        mMoreInfoPopup.showAtLocation(mGlSurfaceView, Gravity.TOP | Gravity.RIGHT,
                DensityUtil.dip2px(this, 60), DensityUtil.dip2px(this, 30));

      }
    } else {
      // 隐藏设备信息
      if (mMoreInfoPopup != null && mMoreInfoPopup.isShowing()) {
        mMoreInfoPopup.dismiss();
      }
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Makes the next frame size the surface again; the audio helper is restarted, or created if it
    // was never made.
    isNeedChangeWH.set(true);

    if (mAudioUDPUtils != null) {
      mAudioUDPUtils.onStart();

    } else {
      mAudioUDPUtils = new AudioUDPUtils();
      mAudioUDPUtils.startReceiveResultListener(null);
    }
  }

  /**
   * Stops the audio helper and sets the popup's picture/video toggle back to true.
   */
  @Override protected void onStop() {
    super.onStop();
    if (mAudioUDPUtils != null) {
      mAudioUDPUtils.onStop();

    }
    if (mSettingPopupWindow != null) {

      mSettingPopupWindow.setCtvChangePicVideoStatus(true);
    }
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back exits only on a second press within 2000 ms; e.g. presses at 0 and 1500 ms finish,
    // while presses at 0 and 2500 ms show the hint again. Returning true consumes the key so the
    // default back handling does not run.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
      if (System.currentTimeMillis() - firstTime > 2000) {
        Toast.makeText(this, getString(R.string.back_again), Toast.LENGTH_SHORT).show();
        firstTime = System.currentTimeMillis();
      } else {
        finish();
      }
      return true;

    }

    return super.onKeyDown(keyCode, event);
  }
}
