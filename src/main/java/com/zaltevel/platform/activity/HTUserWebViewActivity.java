/*
 * Shows a web page in a centered, screen-scaled panel over a half-transparent backdrop and lets
 * the page close the activity or log out through a JavaScript bridge. onCreate reads the "url"
 * extra and appends the current user's uid, token and time as query parameters before building the
 * views. scale works out the ratio of the screen to a 1364×768 reference, and initView and
 * initWebView size the panel and WebView from it. The WebView has JavaScript on, exposes JsToJava
 * and keeps every navigation inside itself; onDestroy destroys it.
 */
package com.zaltevel.platform.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zaltevel.platform.common.HTPDataCenter;
import com.zaltevel.platform.common.HTPUtils;
import com.zaltevel.platform.listener.HTPLogoutListener;

public class HTUserWebViewActivity extends Activity {

    private WebView mWebView;
    private RelativeLayout baseView;
    private RelativeLayout container;
    private RelativeLayout close_bt;
    private int screenWidth;
    private int screenHeight;
    private float scale_w;
    private float scale_h;
    private boolean isLandScape;
    private String URL;
    /**
     * Copied from the data center in onCreate; the bridge's logout path calls the data center's
     * listener directly.
     */
    public static HTPLogoutListener mLogoutListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mLogoutListener = HTPDataCenter.getInstance().mLogoutListener;
        URL = getIntent().getStringExtra("url");
        if (HTPUtils.isNullOrEmpty(URL)) {
            // A missing or empty extra loads a blank page, and the current user is never read.
            URL = "about:blank";
        } else {
            if (URL.contains("?")) {
                // An existing query gets the parameters after "&", for example "page?a=1" becomes
                // "page?a=1&uid=…"; a URL without one gets "?uid=…". The data center must hold a
                // user at this point.
                URL += "&uid=" + HTPDataCenter.getInstance().mUser.userId + "&token=" + HTPDataCenter.getInstance().mUser.token + "&time="
                        + HTPDataCenter.getInstance().mUser.time;
            } else {
                URL += "?uid=" + HTPDataCenter.getInstance().mUser.userId + "&token=" + HTPDataCenter.getInstance().mUser.token + "&time="
                        + HTPDataCenter.getInstance().mUser.time;
            }
        }

        initView();
        setContentView(baseView);
    }

    private void initView() {
        scale();
        baseView = new RelativeLayout(this);
        RelativeLayout.LayoutParams baseContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        baseView.setLayoutParams(baseContainerParams);
        baseView.setBackgroundColor(Color.parseColor("#80000000"));

        container = new RelativeLayout(this);
        int container_with = 0;
        // Width and height use the same ratio, so the 920×640 or 680×480 shape is kept. At
        // 1920×1080 landscape, scale_h is 1.40625, so the panel is 1293×900.
        if (isLandScape) {
            container_with = (int) (920 * scale_h);
        } else {
            container_with = (int) (680 * scale_w);
        }
        int containerHeight = 0;
        if (isLandScape) {
            containerHeight = (int) (640 * scale_h);
        } else {
            containerHeight = (int) (480 * scale_w);
        }

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(container_with, containerHeight);// 自己适配
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        int bg_id = HTPUtils.getDrawByR(this, "ht_user_webview_bg");
        container.setBackgroundResource(bg_id);
        container.setLayoutParams(containerParams);

        // 设置webview
        initWebView();
        container.addView(mWebView);
        baseView.addView(container);
    }

    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    private void initWebView() {
        // Same size as the container, so the WebView fills the panel exactly.
        int webview_with = 0;
        if (isLandScape) {
            webview_with = (int) (920 * scale_h);
        } else {
            webview_with = (int) (680 * scale_w);
        }
        int webviewHeight = 0;

        if (isLandScape) {
            webviewHeight = (int) (640 * scale_h);
        } else {
            webviewHeight = (int) (480 * scale_w);
        }
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(webview_with, webviewHeight);// 自己适配
        webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mWebView = new WebView(this);
        // Transparent, so the container's background drawable shows around the page content.
        mWebView.setBackgroundColor(0);
        mWebView.setLayoutParams(webViewParams);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 是否启动js
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 设定支持js
        webSettings.setUseWideViewPort(true);// 设定支持viewport
        webSettings.setLoadWithOverviewMode(true);
        // callback
        mWebView.addJavascriptInterface(new JsToJava(), "JsToJava");
        // 取消Scrollbar
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.loadUrl(URL);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this WebView rather than passed to an external browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });
    }

    /**
     * Handles calls from the page. "logout" triggers the data center's logout listener and then
     * closes the activity, "close" only closes it, and any other string is shown as a long toast.
     */
    public class JsToJava {
        @JavascriptInterface
        public void javaMethod(String paramFromJS) {
            if (paramFromJS.equals("logout")) {
                HTPDataCenter.getInstance().mLogoutListener.onLogoutCompleted();
                HTUserWebViewActivity.this.finish();
            } else if (paramFromJS.equals("close")) {
                HTUserWebViewActivity.this.finish();
            } else {
                Toast.makeText(HTUserWebViewActivity.this, paramFromJS, Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView's resources and clears the field so nothing touches it after
        // destruction.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Measures the display and sets the reference ratios. In portrait, 1080×1920 gives scale_w =
     * 1080/768 = 1.40625, so the panel is 956×675.
     */
    private void scale() {
        DisplayMetrics dm = new DisplayMetrics();
        HTUserWebViewActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // A square screen fails this test and is treated as portrait.
        if (dm.heightPixels < dm.widthPixels) {
            // 横
            scale_w = screenWidth / 1364f;
            scale_h = screenHeight / 768f;
            isLandScape = true;

        } else {
            // 竖
            scale_w = screenWidth / 768f;
            scale_h = screenHeight / 1364f;
            isLandScape = false;
        }
    }

}
