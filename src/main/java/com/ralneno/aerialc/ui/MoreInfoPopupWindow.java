/*
 * Popup menu for the main screen that opens the about and instructions pages, toggles an OSD
 * setting and offers four power levels. The constructor inflates the layout, binds the views,
 * fills in the version text, sets outside-touch behaviour and registers clicks, in that order.
 * Choices are not applied here. onClick updates the check marks and reports the new OSD state or
 * power value through an optional OnStatusClickListener. The two page links start an activity and
 * then close the popup.
 */
package com.ralneno.aerialc.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralneno.aerialc.MainApplication;
import com.ralneno.aerialc.R;
import com.ralneno.aerialc.bean.CommandPack;
import com.ralneno.aerialc.runable.CommandTask;

/**
 * Function: 更多信息popupWindow
 */
public class MoreInfoPopupWindow extends PopupWindow implements View.OnClickListener {
    private TextView tvAboutUs;
    private TextView tvInstructions;
    private TextView tvVersionName;
    private TextView tvVersionCode;

    private Context mContext;
    private View mRootView;
    private CommandPack cmd;
    private CommandTask mCommandSender;
    private CheckedTextView mCtvQuality1;
    private CheckedTextView mCtvQuality2;
    private CheckedTextView mCtvQuality3;
    private CheckedTextView mCtvQuality4;
    private CheckedTextView mCtvFrame1;
    private CheckedTextView mCtvFrame2;
    private CheckedTextView mCtvFrame3;
    private CheckedTextView mCtvFrame4;
    private TextView tvOSD;
    private CheckedTextView ctv_osd;
    private CheckedTextView ctvOsd;
    private View view;
    private ConstraintLayout clMoreInfo;
    private TextView tvPw;
    private CheckedTextView ctvPw25;
    private CheckedTextView ctvPw100;
    private CheckedTextView ctvPw500;
    private CheckedTextView ctvPw800;
    private ConstraintLayout clPw;

    /**
     * status is stored before initView because initView copies it into the OSD check box. initData
     * and initListener need the views that initView finds, and the content view is set only after
     * everything is wired.
     */
    protected MoreInfoPopupWindow(@NonNull Context context,boolean status) {
        super(context);
        this.mContext = context;
        this.status=status;
        mRootView = View.inflate(context, R.layout.layout_home_more, null);
        initView();
        initData();
        init();
        initListener();
        setContentView(mRootView);
    }

    private void init() {
        setOutsideTouchable(true);
        // A non-null background together with outside touch lets a tap outside the popup dismiss
        // it.
        setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(android.R.color.transparent)));
    }

    private void initData() {
        // Puts the versionName from getVersion into the text_version_name format string.
        tvVersionName.setText(mContext.getString(R.string.text_version_name, getVersion(MainApplication.getInstance())));
    }

    private void initListener() {
        tvAboutUs.setOnClickListener(this);
        tvInstructions.setOnClickListener(this);
        tvVersionName.setOnClickListener(this);
        tvVersionCode.setOnClickListener(this);
        tvOSD.setOnClickListener(this);
        ctv_osd.setOnClickListener(this);
        ctvPw25.setOnClickListener(this);
        ctvPw100.setOnClickListener(this);
        ctvPw500.setOnClickListener(this);
        ctvPw800.setOnClickListener(this);
    }

    private void initView() {
        tvAboutUs = (TextView) mRootView.findViewById(R.id.tv_about_us);
        tvInstructions = (TextView) mRootView.findViewById(R.id.tv_instructions);
        tvVersionName = (TextView) mRootView.findViewById(R.id.tv_version_name);
        tvVersionCode = (TextView) mRootView.findViewById(R.id.tv_version_code);

        tvOSD = (TextView) mRootView.findViewById(R.id.tv_OSD);
        ctv_osd = (CheckedTextView) mRootView.findViewById(R.id.ctv_osd);
        ctv_osd.setChecked(status);
        clPw = (ConstraintLayout) mRootView.findViewById(R.id.cl_pw);

        ctvPw25 = (CheckedTextView) mRootView.findViewById(R.id.ctv_pw_25);
        ctvPw100 = (CheckedTextView) mRootView.findViewById(R.id.ctv_pw_100);
        ctvPw500 = (CheckedTextView) mRootView.findViewById(R.id.ctv_pw_500);
        ctvPw800 = (CheckedTextView) mRootView.findViewById(R.id.ctv_pw_800);
        // Each branch compares the fixed string on the left with a variant name. Only an exact
        // match changes the power row; otherwise the row keeps the visibility set in the layout.
        if ("r2teck".equals("main")) {
            clPw.setVisibility(View.GONE);
        } else if ("r2teck".equals("reteck")) {
            clPw.setVisibility(View.VISIBLE);
        } else if ("r2teck".equals("exabotix")) {
            clPw.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up this package's versionName; any exception, such as the package not being found, is
     * printed and replaced by "V1.0".
     */
    public String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "V1.0";
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_about_us: {
                // The about target depends on the same fixed-string comparison. The
                // WebViewActivity route passes data 0 and the instructions entry below passes data
                // 1; both links close the popup after starting the activity.
                if ("r2teck".equals("exabotix")) {
                    mContext.startActivity(new Intent(mContext, AboutUsActivity.class));
                } else {
                    mContext.startActivity(new Intent(mContext, WebViewActivity.class).putExtra("data", 0));
                }
                dismiss();
                break;
            }
            case R.id.tv_instructions: {

                mContext.startActivity(new Intent(mContext, WebViewActivity.class).putExtra("data", 1));
                dismiss();

                break;
            }
            case R.id.ctv_osd: {
                // The box is toggled by hand before reporting, so the listener receives the new
                // state: 1 when it is now checked, 0 when it is not. The popup stays open.
                ctv_osd.toggle();
                if (null != listener) {
                    listener.onStatusClick(ctv_osd.isChecked() ? 1 : 0);
                }
                break;
            }
            // The four power boxes act as one radio group: each case checks only its own box and
            // reports its value. For example, tapping ctv_pw_500 clears 25, 100 and 800, checks
            // 500 and calls onPowerClick(500). Without a listener the check marks still change but
            // nothing is reported.
            case R.id.ctv_pw_800: {
                ctvPw25.setChecked(false);
                ctvPw100.setChecked(false);
                ctvPw500.setChecked(false);
                ctvPw800.setChecked(true);
                if (null != listener) {
                    listener.onPowerClick(800);
                }
                break;
            }
            case R.id.ctv_pw_500: {
                ctvPw25.setChecked(false);
                ctvPw100.setChecked(false);
                ctvPw500.setChecked(true);
                ctvPw800.setChecked(false);
                if (null != listener) {
                    listener.onPowerClick(500);
                }
                break;
            }
            case R.id.ctv_pw_100: {
                ctvPw25.setChecked(false);
                ctvPw100.setChecked(true);
                ctvPw500.setChecked(false);
                ctvPw800.setChecked(false);
                if (null != listener) {
                    listener.onPowerClick(100);
                }
                break;
            }
            case R.id.ctv_pw_25: {
                ctvPw25.setChecked(true);
                ctvPw100.setChecked(false);
                ctvPw500.setChecked(false);
                ctvPw800.setChecked(false);
                if (null != listener) {
                    listener.onPowerClick(25);
                }
                break;
            }
        }
    }


    /**
     * Initial OSD state passed to the constructor; initView reads it once.
     */
    boolean status;
    private OnStatusClickListener listener;

    /**
     * Of these callbacks, this class calls only onStatusClick and onPowerClick.
     */
    public interface OnStatusClickListener {
        void onStatusClick(int status);

        void onPowerClick(int power);

        void onPicStatusClick(int status);

        void onFrameStatusClick(int status);
    }

    /**
     * May be left unset or null; every callback site checks for null first.
     */
    public void setListener(OnStatusClickListener listener) {
        this.listener = listener;
    }
}
