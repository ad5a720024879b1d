/*
 * Builds a loading dialog from R.layout.dialog_loading through a fluent builder. Its settings take
 * effect only when create is called.
 */
package com.ralneno.aerialc.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralneno.aerialc.R;

/**
 * A spinner with an optional message below it.
 */
public class LoadingDialog extends Dialog {

  public LoadingDialog(Context context) {
    super(context);
  }

  public static class Builder {

    private final Context mContext;
    /**
     * Every option defaults to false: no message is shown, and neither back nor an outside touch
     * cancels the dialog.
     */
    private String mMessage;
    private boolean mShowMessage;
    private boolean mCancelable;
    private boolean mCancelOutside;

    public Builder(Context context) {
      mContext = context;
    }

    public Builder setMessage(String message) {
      mMessage = message;
      return this;
    }

    public Builder setShowMessage(boolean showMessage) {
      mShowMessage = showMessage;
      return this;
    }

    public Builder setCancelable(boolean cancelable) {
      mCancelable = cancelable;
      return this;
    }

    public Builder setCancelOutside(boolean cancelOutside) {
      mCancelOutside = cancelOutside;
      return this;
    }

    public LoadingDialog create() {
      // Each create inflates a new view, so one builder can make several independent dialogs.
      View view = View.inflate(mContext, R.layout.dialog_loading, null);
      TextView tvMessage = (TextView) view.findViewById(R.id.tv_loading_message);
      // A message set without setShowMessage(true) is never shown, and the text view is then
      // removed from the layout.
      if (mShowMessage) {
        tvMessage.setText(mMessage);
      } else {
        tvMessage.setVisibility(View.GONE);
      }
      LoadingDialog dialog = new LoadingDialog(mContext);
      dialog.setContentView(view);
      dialog.setCancelable(mCancelable);
      dialog.setCanceledOnTouchOutside(mCancelOutside);
      return dialog;
    }
  }
}
