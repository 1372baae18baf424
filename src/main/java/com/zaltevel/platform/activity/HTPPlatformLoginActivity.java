/*
 * Runs a login screen that shows one page view at a time inside a single container and tracks the
 * visible page with a static stack of PAGE values. Each page view receives the inner handler and
 * posts the integer codes declared below. handleMessage pushes or pops the stack and calls the
 * matching setter, which builds or reuses the view, replaces the container's children and plays a
 * slide-in animation. The first page depends on whether the local user database returns any saved
 * users. The back key is consumed and turned into a back message, chosen from the top page and the
 * stack depth, for either the inner handler or a page view's own handler.
 */
package com.zaltevel.platform.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.zaltevel.platform.activity.view.HTCustomerLoginView;
import com.zaltevel.platform.activity.view.HTFirstLoginView;
import com.zaltevel.platform.activity.view.HTHTLoginView;
import com.zaltevel.platform.activity.view.HTLoginView;
import com.zaltevel.platform.activity.view.HTPhoneLoginView;
import com.zaltevel.platform.activity.view.LoginPageStack;
import com.zaltevel.platform.common.HTPConsts;
import com.zaltevel.platform.common.HTPDBHelper;
import com.zaltevel.platform.common.HTPDataCenter;
import com.zaltevel.platform.common.HTPUtils;
import com.zaltevel.platform.listener.HTPLoginListener;
import com.zaltevel.platform.model.HTPDBUser;

import java.util.List;

public class HTPPlatformLoginActivity extends HTPBaseActivity {
    /**
     * Values pushed onto pageStack. This class itself pushes only FIRSTLOGIN, NOTFIRSTLOGIN,
     * HTLOGINT, HTCUSTOMER and HTPHONE; the other values are only read here, by dispatchKeyEvent,
     * to choose a back action.
     */
    public enum PAGE {
        FIRSTLOGIN, // 初次登录界面
        NOTFIRSTLOGIN, // 非初次登录界面
        HTLOGINT, // 黑桃登录 （manager）
        HTCUSTOMER, // 员工登录 （manager）
        HTPHONE, // 手机登录 （manager）
        HTCUSTOMERCOMPLETE, // 员工登录完整登录界面 （manager）
        HTCUSTOMERBINDPHONE,// 员工绑定手机界面 (manager)
        HTLOGINREGISTER, // 黑桃登录注册界面 (登录子页面)
        HTLOGINFORGET, // 黑桃登录忘记密码界面 (登录子页面)
        HTLOGINREGISTERCOMPLETE, // 黑桃登录注册完成界面 (登录子页面)
        HTLOGINBIND, // 黑桃的可以绑定手机的界面
        HTPHONEREGISTER, // 手机注册界面 (手机登录子页面)
        HTPHONEVERFYLOGIN, // 手机验证码登录界面 (手机登录子页面)
        HTPHONEREGISTERCOMPLETE, // 手机注册完成界面 (手机登录子页面)
    };

    /**
     * 从非初次登录界面进入初次登录界面
     */
    public static final int ENTER_FIRST_LOGIN_FROM_NOTFIRST_LOGIN = 1;
    /**
     * 从初次登录界面返回非初次登录界面
     */
    public static final int NOTFIRST_LOGIN_BACK_FROM_FIRST_LOGIN = 2;
    /**
     * 进入黑桃登录界面方法
     */
    public static final int ENTER_HT_LOGIN = 3;
    /**
     * 进入员工登录界面方法标示
     */
    public static final int ENTER_HT_COUSTOMER = 4;
    /**
     * 进入手机登录界面方法标示
     */
    public static final int ENTER_HT_PHONE = 5;
    /**
     * 黑桃登录界面返回初次登录界面
     */
    public static final int FIRST_LOGIN_BACK_FROM_HT_LOGIN = 6;
    /**
     * 员工登录界面返回初次登录界面
     */
    public static final int FIRST_LOGIN_BACK_FROM_CUSTOMER_LOGIN = 7;
    /**
     * 手机登录界面返回初次登录界面
     */
    public static final int FIRST_LOGIN_BACK_FROM_PHONE_LOGIN = 8;
    /**
     * 进入黑桃注册界面
     */
    public static final int ENTER_HT_REGISTER = 9;
    /**
     * 黑桃注册界面返回黑桃登录界面
     */
    public static final int HT_LOGIN_BACK_FROM_HT_REGISTER = 10;
    /**
     * 进入黑桃忘记密码界面
     */
    public static final int ENTER_HT_FORGET = 11;
    /**
     * 黑桃忘记密码返回黑桃登录界面
     */
    public static final int HT_LOGIN_BACK_FROM_HT_FORGET = 12;
    /**
     * 黑桃忘记密码返回手机登录界面
     */
    public static final int HT_FORGET_BACK_FROM_PHONE_LOGIN = 13;
    /**
     * 显示协议弹出窗口
     */
    public static final int SHOW_STATEMENT_DAILOG = 14;
    /**
     * 关闭登录界面
     */
    public static final int ACTIVITY_FINISH = 15;

    /**
     * Static, so it outlives a single activity instance; onCreate clears it or creates it before
     * anything is pushed. Its size is the navigation depth that dispatchKeyEvent tests.
     */
    public static LoginPageStack pageStack;
    /**
     * 内部Handler
     */
    private static Handler innerHandler = null;
    /**
     * 登录监听
     */
    public static HTPLoginListener mLoginListener = null;

    /**
     * The only parent for page views; every setter empties it before adding a page, so exactly one
     * page is attached after a switch.
     */
    private LinearLayout container;

    /**
     * 初次登录View
     */
    private HTFirstLoginView HTFirstLoginView;
    /**
     * 非初次登录View
     */
    private HTLoginView HTLoginView;
    /**
     * 手机登录View
     */
    private HTPhoneLoginView HTPhoneLoginView;
    /**
     * 黑桃登录View
     */
    private HTHTLoginView HTPlatformLoginView;
    /**
     * 员工登录View
     */
    private HTCustomerLoginView HTCustomerLoginView;

    /**
     * 协议弹出窗口
     */
    private PopupWindow mPopupWindow;

    /**
     * Built by initFliper; its showNext and showPrevious choose slide directions before flipping.
     */
    private ViewFlipper mFlipper;
    private RelativeLayout.LayoutParams flipperparams;

    /**
     * The inner handler is an anonymous subclass, hence the HandlerLeak suppression.
     */
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View layout = getLayoutInflater()
                .inflate(HTPUtils.getLayoutByR(this,
                        "htp_activity_platform_login"), null);
        this.setContentView(layout);

        this.container = (LinearLayout) layout
                .findViewById(HTPUtils.getViewByR(this, "login_container_layout"));

        // Clearing the static stack drops pages left over from an earlier instance, so
        // initLoginActivity starts from an empty stack with depth 1.
        if (pageStack != null) {
            pageStack.clear();
        } else {
            pageStack = new LoginPageStack();
        }
        mLoginListener = HTPDataCenter.getInstance().mLoginListener;
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so every page switch runs on the UI thread.
        innerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (pageStack != null && !pageStack.empty()) {
                    switch (msg.what) {
                        // 从非初次登录界面进入初次登录界面
                        case ENTER_FIRST_LOGIN_FROM_NOTFIRST_LOGIN:
                            // Each ENTER case pushes only when the target is not already on top,
                            // so a repeated message neither adds a duplicate entry nor rebuilds
                            // the view.
                            if (pageStack.peek() != PAGE.FIRSTLOGIN) {
                                pageStack.push(PAGE.FIRSTLOGIN);
                                setHTFirstLoginView(false);
                            }
                            break;
                        // 从初次登录界面返回非初次登录界面
                        case NOTFIRST_LOGIN_BACK_FROM_FIRST_LOGIN:
                            // Pops the top entry and shows the returning-user view, sliding in
                            // from the right. Example: [NOTFIRSTLOGIN, FIRSTLOGIN] becomes
                            // [NOTFIRSTLOGIN].
                            if (pageStack.peek() != PAGE.NOTFIRSTLOGIN) {
                                pageStack.pop();
                                setHTLoginView(true);
                            }
                            break;
                        // 进入黑桃登录界面
                        case ENTER_HT_LOGIN:
                            // The stack is pushed before the view is built, so the top already
                            // reads HTLOGINT while the new view is created.
                            if (pageStack.peek() != PAGE.HTLOGINT) {
                                pageStack.push(PAGE.HTLOGINT);
                                setHTPlatformLoginView();
                            }
                            break;
                        // 进入员工登录界面
                        case ENTER_HT_COUSTOMER:
                            if (pageStack.peek() != PAGE.HTCUSTOMER) {
                                pageStack.push(PAGE.HTCUSTOMER);
                                setHTCustomerLoginView();
                            }
                            break;
                        // 进入手机登录界面
                        case ENTER_HT_PHONE:
                            if (pageStack.peek() != PAGE.HTPHONE) {
                                pageStack.push(PAGE.HTPHONE);
                                setHTPhoneLoginView();
                            }
                            break;
                        // 黑桃登录界面返回初次登录界面
                        case FIRST_LOGIN_BACK_FROM_HT_LOGIN:
                            // Pops only when HTLOGINT is on top. If a sub-page is on top, the
                            // stack is left unchanged even though the first-login view is shown.
                            if (pageStack.peek() != PAGE.FIRSTLOGIN) {
                                if (pageStack.peek() == PAGE.HTLOGINT) {
                                    pageStack.pop();
                                }
                                setHTFirstLoginView(true);
                                // Resets the platform login view's own flipper after leaving it.
                                // This depends on HTPlatformLoginView having been built by an
                                // earlier ENTER_HT_LOGIN.
                                HTPlatformLoginView.initFliper();
                            }
                            break;
                        // 员工登录界面返回初次登录界面
                        case FIRST_LOGIN_BACK_FROM_CUSTOMER_LOGIN:
                            // Same pattern as the platform case, keyed on HTCUSTOMER; the
                            // first-login view slides in from the right.
                            if (pageStack.peek() != PAGE.FIRSTLOGIN) {
                                if (pageStack.peek() == PAGE.HTCUSTOMER) {
                                    pageStack.pop();
                                }
                                setHTFirstLoginView(true);
                            }
                            break;
                        // 手机登录界面返回初次登录界面
                        case FIRST_LOGIN_BACK_FROM_PHONE_LOGIN:
                            // Same pattern keyed on HTPHONE, without any reset call on the phone
                            // view.
                            if (pageStack.peek() != PAGE.FIRSTLOGIN) {
                                if (pageStack.peek() == PAGE.HTPHONE) {
                                    pageStack.pop();
                                }
                                setHTFirstLoginView(true);
                            }
                            break;
                        // Opens the policy popup over the current page without changing the stack.
                        case SHOW_STATEMENT_DAILOG:
                            showDailog();
                            break;
                        // Closes the whole login activity, regardless of stack depth.
                        case ACTIVITY_FINISH:
                            finish();
                            break;
                    }
                }

            }
        };
        // Runs after innerHandler is assigned, so the first page view is built with a non-null
        // handler.
        initLoginActivity();

    }

    /**
     * 初始化登录界面
     */
    private void initLoginActivity() {
        // A query that throws is treated like an empty result, so a database failure leads to the
        // first-login page.
        List<HTPDBUser> list = null;
        try {
            list = HTPDBHelper.getInstance().query();
        } catch (Exception e) {

        }

        // No saved users opens the first-login page; one or more opens the returning-user page.
        // Either way the stack ends at depth 1.
        if (list == null || list.size() == 0) {
            // 初次进入登录界面
            setHTFirstLoginView(false);
            pageStack.push(PAGE.FIRSTLOGIN);
        } else {
            // 初始化未初次登录界面
            setHTLoginView(false);
            pageStack.push(PAGE.NOTFIRSTLOGIN);
        }
        // Runs after the first page is shown; the flipper is built no matter which page was
        // chosen.
        initFliper();
    }

    /**
     * 初次登录界面
     *
     * @param isBack 是否返回回来
     */
    private void setHTFirstLoginView(boolean isBack) {
        // Lazy creation; createView runs only while the frame is null, so later visits reuse the
        // built layout and its entered values.
        if (HTFirstLoginView == null) {
            HTFirstLoginView = new HTFirstLoginView(this, innerHandler);
        }
        if (HTFirstLoginView.getFrameBound() == null) {
            HTFirstLoginView.createView();
        }

        // Detaches the current page before attaching this one; the previous view object is kept by
        // its field.
        this.container.removeAllViews();
        this.container.addView(HTFirstLoginView.getFrameBound());
        Animation login_anim;
        // isBack picks htp_slidein_right for returns and htp_slidein_left for forward entry. Both
        // callers with true are back cases in handleMessage.
        if (isBack) {
            login_anim = AnimationUtils
                    .loadAnimation(
                            this,
                            HTPUtils.getAnimByR(this,
                                    "htp_slidein_right"));
        } else {
            login_anim = AnimationUtils
                    .loadAnimation(
                            this,
                            HTPUtils.getAnimByR(this,
                                    "htp_slidein_left"));
        }
        HTFirstLoginView.getFrameBound().startAnimation(login_anim);
        // Starts the animation that startAnimation just attached to the frame.
        login_anim.start();
    }

    /**
     * 非初次登录界面
     *
     * @param isBack 是否返回回来
     */
    private void setHTLoginView(boolean isBack) {
        // Same reuse rule as the first-login view: built once and reused on later visits.
        if (HTLoginView == null) {
            HTLoginView = new HTLoginView(this, innerHandler);
        }
        if (HTLoginView.getFrameBound() == null) {
            HTLoginView.createView();
        }

        container.removeAllViews();
        container.addView(HTLoginView.getFrameBound());

        Animation login_anim;
        // Returns from the first-login page pass true, so the view slides in from the right. The
        // initial display passes false.
        if (isBack) {
            login_anim = AnimationUtils
                    .loadAnimation(
                            this,
                            HTPUtils.getAnimByR(this,
                                    "htp_slidein_right"));
        } else {
            login_anim = AnimationUtils
                    .loadAnimation(
                            this,
                            HTPUtils.getAnimByR(this,
                                    "htp_slidein_left"));
        }
        HTLoginView.getFrameBound().startAnimation(login_anim);
        login_anim.start();

    }

    /**
     * 初始化
     */
    private void initFliper() {
        // Each override loads both the out and in animations before delegating, so the direction
        // follows the call: next uses left slide-out and slide-in, previous uses right.
        mFlipper = new ViewFlipper(this) {
            @Override
            public void showNext() {
                mFlipper.setOutAnimation(AnimationUtils.loadAnimation(HTPPlatformLoginActivity.this,
                        HTPUtils.getAnimByR(HTPPlatformLoginActivity.this, "htp_slideout_left")));
                mFlipper.setInAnimation(AnimationUtils.loadAnimation(HTPPlatformLoginActivity.this,
                        HTPUtils.getAnimByR(HTPPlatformLoginActivity.this, "htp_slidein_left")));
                super.showNext();
            }

            @Override
            public void showPrevious() {
                mFlipper.setOutAnimation(AnimationUtils.loadAnimation(HTPPlatformLoginActivity.this,
                        HTPUtils.getAnimByR(HTPPlatformLoginActivity.this, "htp_slideout_right")));
                mFlipper.setInAnimation(AnimationUtils.loadAnimation(HTPPlatformLoginActivity.this,
                        HTPUtils.getAnimByR(HTPPlatformLoginActivity.this, "htp_slidein_right")));
                super.showPrevious();
            }
        };

        // Wrap-content size with both centering rules, so the flipper sits in the middle of a
        // RelativeLayout parent.
        flipperparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        flipperparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        flipperparams.addRule(RelativeLayout.CENTER_VERTICAL);
        mFlipper.setLayoutParams(flipperparams);
    }

    /**
     * 进入黑桃登录界面
     */
    private void setHTPlatformLoginView() {

        // A new instance on every entry, so earlier state is discarded. The handler cases and
        // dispatchKeyEvent act on this latest instance.
        HTPlatformLoginView = new HTHTLoginView(this, innerHandler);
        HTPlatformLoginView.createView();
        container.removeAllViews();
        container.addView(HTPlatformLoginView.getFrameBound());

        Animation login_anim;
        // Entering a second-level page always slides in from the left; there is no back variant.
        login_anim = AnimationUtils
                .loadAnimation(
                        this,
                        HTPUtils.getAnimByR(this,
                                "htp_slidein_left"));
        HTPlatformLoginView.getFrameBound().startAnimation(login_anim);
        login_anim.start();
    }

    /**
     * 进入员工登录界面
     */
    private void setHTCustomerLoginView() {

        // Rebuilt on every entry, like the platform view. onResume refreshes its account only
        // while HTCUSTOMER is on top.
        HTCustomerLoginView = new HTCustomerLoginView(this, innerHandler);
        HTCustomerLoginView.createView();
        container.removeAllViews();
        container.addView(HTCustomerLoginView.getFrameBound());

        Animation login_anim;
        login_anim = AnimationUtils
                .loadAnimation(
                        this,
                        HTPUtils.getAnimByR(this,
                                "htp_slidein_left"));
        HTCustomerLoginView.getFrameBound().startAnimation(login_anim);
        login_anim.start();

    }

    /**
     * 进入手机登录界面
     */
    private void setHTPhoneLoginView() {

        // Rebuilt on every entry. dispatchKeyEvent uses this instance's own handler for back
        // presses from phone sub-pages.
        HTPhoneLoginView = new HTPhoneLoginView(this, innerHandler);
        HTPhoneLoginView.createView();
        container.removeAllViews();
        container.addView(HTPhoneLoginView.getFrameBound());

        Animation login_anim;
        login_anim = AnimationUtils
                .loadAnimation(
                        this,
                        HTPUtils.getAnimByR(this,
                                "htp_slidein_left"));
        HTPhoneLoginView.getFrameBound().startAnimation(login_anim);
        login_anim.start();
    }

    /**
     * 显示政策弹出窗口
     */
    private void showDailog() {
        // Does nothing when POLICY_URL is null or empty, so SHOW_STATEMENT_DAILOG then has no
        // visible effect.
        if (!HTPUtils.isNullOrEmpty(HTPConsts.POLICY_URL)) {
            // Created once and reused. The final true makes the full-screen popup focusable, so it
            // receives key events while shown.
            if (mPopupWindow == null) {
                View view = getLayoutInflater().inflate(HTPUtils.getLayoutByR(this, "htp_privacy_state_dailog_view"), null);
                mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            }
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);

            // WebView settings are applied again and the URL is reloaded on every call, so each
            // opening shows a fresh load of the policy page.
            WebView webView = (WebView) mPopupWindow.getContentView().findViewById(HTPUtils.getViewByR(this, "htp_web"));
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//允许js弹对话框
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webView.loadUrl(HTPConsts.POLICY_URL);
            ImageView close = (ImageView) mPopupWindow.getContentView().findViewById(HTPUtils.getViewByR(this, "htp_web_close"));
            // A new close listener replaces the earlier one on each call; dismissing keeps the
            // popup object for reuse.
            close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mPopupWindow.dismiss();
                }
            });
            // Anchored to container, centered with zero offset, so it covers the screen over the
            // current page.
            mPopupWindow.showAtLocation(container, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes account fields only when the returning-user page is on top. This needs a
        // non-empty stack, which initLoginActivity ensures.
        if (pageStack.peek() == PAGE.NOTFIRSTLOGIN && HTLoginView != null) {
            HTLoginView.setAccount();
        }

        // Applies the same refresh to the customer page when it is on top and has been built.
        if (pageStack.peek() == PAGE.HTCUSTOMER && HTCustomerLoginView != null) {
            HTCustomerLoginView.setAccount();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the popup and releases references to it and the flipper. pageStack and
        // innerHandler are static and stay set until the next onCreate replaces or clears them.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        if (mFlipper != null) {
            mFlipper = null;
        }
    }

    /**
     * Only the ACTION_DOWN of back is consumed here; the matching key-up and all other keys go to
     * the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 关闭back键
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // At depth 1 nothing is sent, so back on the starting page neither closes the activity
            // nor navigates.
            if (pageStack.size() >= 2) {
                switch (pageStack.peek()) {
                    case FIRSTLOGIN: {
                        // FIRSTLOGIN at depth 2 or more sits above NOTFIRSTLOGIN, so back returns
                        // to the returning-user page.
                        innerHandler.sendEmptyMessage(NOTFIRST_LOGIN_BACK_FROM_FIRST_LOGIN);
                        break;
                    }
                    case HTLOGINT: {
                        innerHandler.sendEmptyMessage(FIRST_LOGIN_BACK_FROM_HT_LOGIN);
                        break;
                    }
                    case HTCUSTOMER: {
                        innerHandler
                                .sendEmptyMessage(FIRST_LOGIN_BACK_FROM_CUSTOMER_LOGIN);
                        break;
                    }
                    case HTPHONE: {
                        // Depth decides the receiver. Example: [NOTFIRSTLOGIN, FIRSTLOGIN,
                        // HTLOGINT, HTPHONE] has size 4 and goes to the platform view's handler
                        // with code 9. [NOTFIRSTLOGIN, FIRSTLOGIN, HTPHONE] has size 3 and goes to
                        // innerHandler.
                        if (pageStack.size() > 3) {
                            HTPlatformLoginView.getOwnHandler().sendEmptyMessage(HTPlatformLoginView.HT_FORGET_VIEW_BACK_FROM_HT_PHONE_VIEW);
                        } else {
                            innerHandler
                                    .sendEmptyMessage(FIRST_LOGIN_BACK_FROM_PHONE_LOGIN);
                        }
                        break;
                    }
                    case HTLOGINREGISTER: {
                        // Register and forget pages send fixed codes, 7 and 8, to the platform
                        // view's own handler, not to innerHandler.
                        HTPlatformLoginView.getOwnHandler().sendEmptyMessage(HTPlatformLoginView.HT_LOGIN_VIEW_BACK_FROM_HT_REGISTER_VIEW);
                        break;
                    }
                    case HTLOGINFORGET: {
                        HTPlatformLoginView.getOwnHandler().sendEmptyMessage(HTPlatformLoginView.HT_LOGIN_VIEW_BACK_FROM_HT_FORGET_VIEW);
                        break;
                    }
                    case HTPHONEREGISTER: {
                        // Deeper than 4 goes to the platform view with code 10. Otherwise the
                        // phone view's own handler gets code 6. The verify and register-complete
                        // cases below follow this pattern with thresholds 4 and 5.
                        if (pageStack.size() > 4) {
                            HTPlatformLoginView.getOwnHandler().sendEmptyMessage(HTPlatformLoginView.HT_FORGET_PHONE_VIEW_BACK_FROM_HT_PHONE_REGISTER_VIEW);
                        } else {
                            HTPhoneLoginView.getOwnHandler().sendEmptyMessage(6);
                        }
                        break;
                    }
                    case HTPHONEVERFYLOGIN: {
                        if (pageStack.size() > 4) {
                            HTPlatformLoginView.getOwnHandler().sendEmptyMessage(HTPlatformLoginView.HT_FORGET_PHONE_VIEW_BACK_FROM_HT_PHONE_VERFY_VIEW);
                        } else {
                            HTPhoneLoginView.getOwnHandler().sendEmptyMessage(7);
                        }
                        break;
                    }
                    case HTPHONEREGISTERCOMPLETE: {
                        if (pageStack.size() > 5) {
                            HTPlatformLoginView.getOwnHandler().sendEmptyMessage(HTPlatformLoginView.HT_FORGET_PHONE_VIEW_BACK_FROM_HT_PHONE_REGISTER_COMPLETE_VIEW);
                        } else {
                            HTPhoneLoginView.getOwnHandler().sendEmptyMessage(8);
                        }
                        break;
                    }
                }
            }
            // Back down events are always reported as handled, whether or not a message was sent.
            return true;
        } else {
            // Every other key or action goes through the normal activity dispatch.
            return super.dispatchKeyEvent(event);
        }
    }


}
