/*
 * Side popup with a capture button and a photo/video mode switch; it saves pictures through
 * MainPresenter2 and records MP4 through MP4EncoderHelper. A handler owns two timers: CODE_BUTTON
 * hides the popup after TIME_HIDE_DELAY without interaction, and CODE_TIME repeats every second
 * while recording so the listener can show elapsed time. Each click and each showAtLocation
 * restarts the hide timer, and starting a recording hides the popup at once. The capture button's
 * selected state marks video mode.
 */
package com.ralneno.aerialc.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ralneno.aerialc.MainApplication;
import com.ralneno.aerialc.R;
import com.ralneno.aerialc.util.FileUtils;
import com.ralneno.aerialc.util.ToastUtils;

import java.io.File;

public class SettingPopupWindow extends PopupWindow implements View.OnClickListener {

    /**
     * Restarted by removing any pending CODE_BUTTON before sending a new delayed one, so only the
     * latest interaction counts.
     */
    private static final int TIME_HIDE_DELAY = 5000;//超过5秒弹框未再次操作时自动隐藏

    private Context mContext;
    private View mRootView;
    private ImageView ivSetting;
    private CheckedTextView ctvTakePicVideo;
    private CheckedTextView ctvChangePicVideo;

    private AnimatorSet mAnimatorSet;
    private AnimatorSet mVisiableAnimatorSet;
    private MainPresenter2 mMainPresenter;
    private OnViewClickListener mListener;
    /**
     * True from MP4EncoderHelper.start until a stop path closes the encoder;
     * setCtvChangePicVideoStatus checks it.
     */
    private boolean mStartVideoRecord;
    private static final int CODE_TIME = 0;
    private static final int CODE_BUTTON = 1;
    private static final int ENCODE_TYPE = 1;

    /**
     * mHandler is a field initializer, so it already exists when this body runs. Views are looked
     * up only after the content view is set, and listeners are attached after the views.
     */
    public SettingPopupWindow(Context context, MainPresenter2 mainPresenter, OnViewClickListener listener) {
        super(context);
        this.mContext = context;
        this.mMainPresenter = mainPresenter;
        this.mListener = listener;
        mRootView = View.inflate(mContext, R.layout.popup_setting, null);
        setContentView(mRootView);
        initView();
        initData();
        initListener();
        init(context);
    }

    private void init(Context context) {
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.PopupAnimation);
        setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.transparent));
    }

    private void initData() {

    }

    private void initListener() {
        ivSetting.setOnClickListener(this);
        ctvTakePicVideo.setOnClickListener(this);
        ctvChangePicVideo.setOnClickListener(this);

    }

    private void initView() {
        ivSetting = (ImageView) mRootView.findViewById(R.id.iv_setting);
        ctvTakePicVideo = (CheckedTextView) mRootView.findViewById(R.id.ctv_take_pic_video);
        ctvChangePicVideo = (CheckedTextView) mRootView.findViewById(R.id.ctv_change_pic_video);
    }

    /**
     * A new AnimatorSet is created unless the current one is still running, in which case that one
     * is cancelled. The 500 ms flip copies the switch's checked state into the capture button's
     * selected state only when it ends. A capture tap during the flip therefore still acts in the
     * old mode.
     */
    private void startRotateButton() {
        if (null == mAnimatorSet || !mAnimatorSet.isRunning()) {
            mAnimatorSet = new AnimatorSet();
        } else {
            mAnimatorSet.cancel();
        }
        ObjectAnimator oa = ObjectAnimator.ofFloat(ctvTakePicVideo, "rotationX", 0f, 180f);
        oa.setDuration(500);
        oa.setInterpolator(new LinearInterpolator());
        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ctvTakePicVideo.setSelected(ctvChangePicVideo.isChecked());
            }
        });
        mAnimatorSet.play(oa);
        oa.start();
    }


    /**
     * Uses the same reuse rule for the set; the capture button shrinks to 0.8 and back on both
     * axes over 500 ms as feedback for a photo.
     */
    private void startScaleButton() {
        if (null == mAnimatorSet || !mAnimatorSet.isRunning()) {
            mAnimatorSet = new AnimatorSet();
        } else {
            mAnimatorSet.cancel();
        }
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(ctvTakePicVideo, "scaleX", 1.0f, 0.8f, 1.0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(ctvTakePicVideo, "scaleY", 1.0f, 0.8f, 1.0f);
        mAnimatorSet.setDuration(500);
        mAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimatorSet.play(animatorX).with(animatorY);
        mAnimatorSet.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_setting: //展开关闭菜单
            {
                if (null != mListener) {
                    mListener.onDialogHideShow(true);
                }
                if (null != mHandler) {
                    mHandler.removeMessages(CODE_BUTTON);
                    mHandler.sendEmptyMessageDelayed(CODE_BUTTON, TIME_HIDE_DELAY);
                }
                break;
            }
            case R.id.ctv_take_pic_video: {
                if (null != mHandler) {
                    mHandler.removeMessages(CODE_BUTTON);
                    mHandler.sendEmptyMessageDelayed(CODE_BUTTON, TIME_HIDE_DELAY);
                }
                // The button is disabled around takePic and re-enabled straight after, since
                // takePic returns once the path is handed to native savePic.
                if (!ctvTakePicVideo.isSelected()) {//目前是拍照操作时
                    ctvTakePicVideo.setEnabled(false);
                    mMainPresenter.takePic();
                    startScaleButton();
                    ctvTakePicVideo.setEnabled(true);
                } else {//目前是录像操作时
                    // In video mode the button's checked state is the recording flag; toggling it
                    // chooses between the start branch and the stop branch.
                    ctvTakePicVideo.setChecked(!ctvTakePicVideo.isChecked());
                    if (ctvTakePicVideo.isChecked()){//开始录制时
                        mStartVideoRecord=true;
                        // CODE_TIME starts the one-second tick now, and an immediate CODE_BUTTON
                        // replaces the delayed one so the popup hides as recording begins.
                        mHandler.sendEmptyMessage(CODE_TIME);
                        mHandler.removeMessages(CODE_BUTTON);
                        mHandler.sendEmptyMessage(CODE_BUTTON);

                        String moviesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
                        File file = new File(moviesPath);
                        if (!file.exists()){
                            file.mkdirs();
                        }
                        String mp4Name = FileUtils.getCurrentTime() + ".mp4";
                        String mp4Path = moviesPath + File.separator + mp4Name;
                        // For example, a MainApplication.FPS of 30 records at 30 frames per
                        // second.
                        int fps =MainApplication.FPS==0? 60:MainApplication.FPS;//如果没有获取到无人机的fps时，默认用60帧，否则用接收到的fps
                        MP4EncoderHelper.start(mp4Path,fps);
                        if (null != mListener) {
                            mListener.onStartRecord(ENCODE_TYPE,mp4Name);
                        }
                    }else {//停止录像
                        mStartVideoRecord=false;
                        // The listener hears of the stop before the encoder is closed, and the
                        // tick is removed last.
                        if (null != mListener) {
                            mListener.onStopRecord(ENCODE_TYPE);
                        }
                        MP4EncoderHelper.close();
                        mHandler.removeMessages(CODE_TIME);
                    }

                }
                break;
            }
            case R.id.ctv_change_pic_video: {
                // Checked means video mode. The toast shows text_video when the switch is checked
                // and text_pic otherwise, and the capture button follows only after the flip.
                ctvChangePicVideo.setChecked(!ctvChangePicVideo.isChecked());
                startRotateButton();
                ToastUtils.getInstance().showMessage(mContext, !ctvChangePicVideo.isChecked() ? mContext.getString(R.string.text_pic) : mContext.getString(R.string.text_video));
                break;
            }
        }
    }

    /**
     * Acts only when isCheck is true and a recording is running. It then ends that recording like
     * the stop branch of onClick, clearing the capture button and closing the encoder. It does not
     * call onStopRecord and leaves the mode switch unchanged.
     */
    public void setCtvChangePicVideoStatus(boolean isCheck) {
        if (!isCheck)
            return;
        if(!mStartVideoRecord){//如果正在录制视频,先停止录制
            return;
        }
        mStartVideoRecord=false;
        ctvTakePicVideo.setChecked(false);
        mHandler.removeMessages(CODE_TIME);
        MP4EncoderHelper.close();
    }

    /**
     * Bound to the looper of the thread that constructs the popup, so construction must happen on
     * a thread that has a Looper, such as the main thread.
     */
    Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CODE_BUTTON:
                    if (null != mListener) {
                        mListener.onDialogHideShow(false);
                    }
                    dismiss();
                    break;
                case CODE_TIME: {
                    if (null != mHandler) {
                        // Reschedules itself before notifying, so the tick keeps firing every 1000
                        // ms until a stop path removes CODE_TIME.
                        mHandler.sendEmptyMessageDelayed(CODE_TIME, 1000);
                    }
                    if (null != mListener) {
                        mListener.onRecordIng();
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        if (null != mHandler) {
            mHandler.removeMessages(CODE_BUTTON);
            mHandler.sendEmptyMessageDelayed(CODE_BUTTON, TIME_HIDE_DELAY);
        }
    }

    /**
     * onDialogHideShow receives true when the menu button is tapped and false when the popup
     * hides; onRecordIng is called once per CODE_TIME tick.
     */
    public interface OnViewClickListener {
        void onDialogHideShow(boolean isShow);

        void onStartRecord(int code,String fileName);

        void onStopRecord(int code);

        void onRecordIng();
    }


}
