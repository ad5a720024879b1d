/*
 * Shows one HTML page in a WebView, with a loading dialog over each page load. onCreate runs
 * initView, which sets up the WebView and picks the page from the "data" extra. initData then
 * builds the dialog, starts loading and attaches a client that shows the dialog when a page starts
 * and hides it when it finishes. onDestroy dismisses the dialog and tears the WebView down.
 */
package com.ralneno.aerialc.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralneno.aerialc.R;
import com.ralneno.aerialc.util.LoadingDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class WebViewActivity extends Activity {

  private WebView mWebView;
  /**
   * Remote default page, kept when the data extra is 2 or any value other than 0 and 1.
   */
  private String mContentUrl = "http://h5.appcloud.example:18082/rabbitpre/index.html";

  private LoadingDialog mLoadingDialog;

  /**
   * Detaches the view from its parent before destroy, then turns off scripts, clears history and
   * cache, and nulls the field so a repeat call does nothing.
   */
  private void destroyWebView() {
    if (mWebView != null) {
      ViewParent parent = mWebView.getParent();
      if (parent != null) {
        ((ViewGroup) parent).removeView(mWebView);
      }
      mWebView.stopLoading();
      mWebView.getSettings().setJavaScriptEnabled(false);
      mWebView.clearHistory();
      mWebView.clearCache(true);
      mWebView.removeAllViews();
      mWebView.destroy();
      mWebView = null;
    }

  }

  private void initWebView() {
    // Zoom works by pinch only, since built-in controls are on but their on-screen buttons are
    // hidden; LOAD_NO_CACHE sends every load to the source.
    mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    mWebView.getSettings().setSupportZoom(true);
    mWebView.getSettings().setLoadsImagesAutomatically(true);
    mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

    mWebView.requestFocusFromTouch();
    mWebView.getSettings().setBuiltInZoomControls(true);
    mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
    mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
    mWebView.getSettings().setDisplayZoomControls(false);
  }

  /**
   * Reads an asset file line by line and joins the lines with no separator, so line breaks are
   * lost. On a read error it prints the trace and returns whatever was read so far, or an empty
   * string.
   */
  public String getFromAssets(String fileName) {

    String result = "";

    InputStreamReader inputReader = null;
    try {

      inputReader = new InputStreamReader(getResources().getAssets().open(fileName));

      BufferedReader bufReader = new BufferedReader(inputReader);

      String line = "";

      while ((line = bufReader.readLine()) != null) {

        result += line;
      }

      Log.d("jdoe", result);
    } catch (Exception e) {

      e.printStackTrace();
    } finally {

      try {

        if (inputReader != null) {
          inputReader.close();
        }
      } catch (IOException e) {

        e.printStackTrace();
      }
    }
    return result;
  }


  protected void initData() {

    // Built before loading so the client's page callbacks below can show and dismiss it; touching
    // outside also cancels it.
    mLoadingDialog =
        new LoadingDialog.Builder(this).setCancelable(true).setCancelOutside(true).setMessage(
            getString(R.string.text_loading)).setShowMessage(true).create();
    mWebView.loadUrl(mContentUrl);
    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mLoadingDialog.dismiss();
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mLoadingDialog.show();
      }
    });
  }

  protected void initListener() {

  }

  protected void initView() {
    mWebView = (WebView) findViewById(R.id.webView);
    initWebView();
    // A missing extra reads as 0, so the about_us asset page is the default.
    int data = getIntent().getIntExtra("data", 0);
    switch (data) {
      case 0:
        mContentUrl = "file:///android_asset/about_us/index.html";
        break;
      case 1:
        mContentUrl = "file:///android_asset/use_index/index.html";
        break;
      case 2:
        break;
    }
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview);

    // initView must run before initData, which uses the WebView it looks up and the URL it picks.
    initView();

    initData();

    initListener();
  }

  /**
   * The loading dialog is dismissed and the WebView torn down before super.onDestroy().
   */
  @Override public void onDestroy() {
    mLoadingDialog.dismiss();
    destroyWebView();
    super.onDestroy();
  }
}
