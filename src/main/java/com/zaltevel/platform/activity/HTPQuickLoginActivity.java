/*
 * Signs in the most recently stored local account automatically behind a half-transparent
 * full-screen backdrop. onCreate calls initData to read the stored users. If there are none,
 * initData opens the full login page and finishes the activity. Otherwise showDailog shows a
 * welcome popup after 100 ms, and after 2500 ms it picks token login or password login from
 * whichever stored fields are filled. A successful request puts the user in the shared data
 * center, saves it to the database with an empty password and passes it to hideDailog, which
 * notifies the login listener and finishes. Request failures, missing fields or a tap on the
 * switch button go to goToLoginActivity instead.
 */
package com.zaltevel.platform.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltevel.platform.common.HTPDBHelper;
import com.zaltevel.platform.common.HTPDataCenter;
import com.zaltevel.platform.common.HTPUtils;
import com.zaltevel.platform.listener.HTPLoginListener;
import com.zaltevel.platform.listener.HTPRequestListener;
import com.zaltevel.platform.model.HTPDBUser;
import com.zaltevel.platform.model.HTPError;
import com.zaltevel.platform.model.HTPHttpEntity;
import com.zaltevel.platform.model.HTPUser;
import com.zaltevel.platform.request.HTPLoginParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTPQuickLoginActivity extends HTPBaseActivity {

    private RelativeLayout Container;
    private View mRelative;
    private TextView accountTv;
    private TextView switchBT;
    /**
     * Account name shown in the welcome text; it stays null when the database has no user.
     */
    private String mUerName;

    private PopupWindow mPopupWindow;
    private Context mContext;
    /**
     * Copied from the data center in onCreate and called by hideDailog with the signed-in user.
     */
    public static HTPLoginListener mLoginListener = null;

    /**
     * Starts as an empty object so the delayed login task can read its fields safely, and initData
     * replaces it with a stored row.
     */
    private HTPDBUser local_user = new HTPDBUser();
    /**
     * Set to true before leaving for the login page; the 2500 ms task and both success callbacks
     * check it so a login still pending cannot report a user afterwards.
     */
    private boolean Flag_Switch = false;//Click the switch button

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mLoginListener = HTPDataCenter.getInstance().mLoginListener;
        Container = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Container.setLayoutParams(layoutParams);
        Container.setBackgroundColor(Color.parseColor("#80000000"));
        setContentView(Container);
        // Load the last local user from the database
        initData();
        // Show the logging-in popup, unless there was no user and the login page was opened
        if (!isFinishing()) {
            showDailog();
        }
    }

    private void initData() {
        List<HTPDBUser> list = null;
        try {
            // A failing query is swallowed, so a database error behaves like an empty table and
            // leads to the login page.
            list = HTPDBHelper.getInstance().query();
        } catch (Exception e) {
        }
        if (list != null && list.size() != 0) {
            // The last row that query returns is the account used.
            local_user = list.get(list.size() - 1);
            mUerName = local_user.userName;
        } else {
            // This finishes the activity, so the isFinishing check in onCreate skips the popup.
            goToLoginActivity();
        }
    }

    @SuppressWarnings("deprecation")
    private void showDailog() {
        if (mRelative == null) {
            // Inflated only once and reused if showDailog runs again.
            mRelative = getLayoutInflater().inflate(HTPUtils.getLayoutByR(mContext, "htp_quick_login_view"), null);
        }
        accountTv = (TextView) mRelative.findViewById(HTPUtils.getViewByR(mContext, "htp_quick_title"));
        accountTv.setText(HTPUtils.getStringByR(mContext, "htp_welcome_back") + mUerName);
        switchBT = (TextView) mRelative.findViewById(HTPUtils.getViewByR(mContext, "htp_quick_switch_bt"));
        switchBT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Flag_Switch = true;
                goToLoginActivity();
            }
        });
        // The popup takes the size of its content.
        mPopupWindow = new PopupWindow(mRelative, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setAnimationStyle(HTPUtils.getStyleByR(mContext, "QuickLoginAnimation"));
        Rect frame = new Rect();
        final View decoreView = getWindow().getDecorView();
        decoreView.getWindowVisibleDisplayFrame(frame);
        // Place the popup a fixed offset below the status bar
        int statusBarHeight = frame.top;
        // For example, a visible frame starting 72 px down puts the popup top at y = 152.
        final int windowY = statusBarHeight + 80;
        try {
            // Showing is delayed until the decor view's window is attached; if showing still
            // throws, the user is sent to the full login page.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mPopupWindow.showAtLocation(decoreView, Gravity.TOP, 0, windowY);
                    } catch (Exception e) {
                        goToLoginActivity();
                    }
                }
            }, 100);
            // The login path is chosen here. Empty password with ltime and ltoken set gives token
            // login. Password and user name set gives password login. Empty password with an empty
            // ltoken goes to the login page.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Flag_Switch) {
                        return;
                    }
                    try {
                        if (HTPUtils.isNullOrEmpty(local_user.password) && !HTPUtils.isNullOrEmpty(local_user.ltime)
                                && !HTPUtils.isNullOrEmpty(local_user.ltoken)) {
                            // quick
                            doQuickLogin(mUerName);
                        } else if (!HTPUtils.isNullOrEmpty(local_user.password) && !HTPUtils.isNullOrEmpty(local_user.userName)) {
                            // login
                            doLoginGame();
                        } else {
                            goToLoginActivity();
                        }

                    } catch (Exception e) {
                        goToLoginActivity();
                    }
                }
            }, 2500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the stored uid, user name, ltime and token as form fields to the token-login endpoint.
     */
    private void doQuickLogin(String mUserName) {
        if (HTPUtils.isNullOrEmpty(mUerName)) {
            HTPUtils.doShowToast(HTPUtils.getStringByR(mContext, "htp_account_cannot_null"));
            goToLoginActivity();
        } else {
            Map<String, String> map = new HashMap<String, String>();
            map.put("uid", local_user.userId);
            map.put("username", local_user.userName);
            map.put("ltime", local_user.ltime);
            map.put("qltoken", local_user.ltoken);

            String url = "https://api.platform.example/user/quicklogin";
            new HTPLoginParser().post(url, map, new HTPRequestListener() {

                @Override
                public void onFailed(HTPError error) {
                    HTPUtils.doShowToast(error.message);
                    goToLoginActivity();
                }

                @Override
                public void onCompleted(HTPHttpEntity httpEntity) {
                    // A completed transport with isCompleted false is a rejection; the server
                    // message is shown and the full login page opens.
                    if (httpEntity.isCompleted) {
                        if (!Flag_Switch) {
                            HTPUser user = (HTPUser) httpEntity.object;
                            HTPDataCenter.getInstance().mUser = user;
                            HTPUtils.doShowToast(HTPUtils.getStringByR(mContext, "htp_login_sucess"));
                            // Update the database after a successful login
                            HTPDBUser dbUser = new HTPDBUser();
                            dbUser.userId = user.userId;
                            dbUser.userName = user.userName;
                            // The saved password is blanked, so on the next launch the stored
                            // ltime and ltoken select the token path in showDailog.
                            dbUser.password = "";
                            dbUser.ltime = user.ltime;
                            dbUser.ltoken = user.ltoken;
                            dbUser.mobile = user.mobile;
                            HTPDBHelper.getInstance().update(dbUser);
                            hideDailog(user);
                        }
                    } else {
                        HTPUtils.doShowToast(httpEntity.message);
                        goToLoginActivity();
                    }
                }
            });
        }
    }

    /**
     * Logs in with the stored user name and password, checking each for emptiness first and
     * sending the user to the login page with a specific message when one is missing.
     */
    private void doLoginGame() {
        // Check user name and password for empty values
        String userName = local_user.userName;
        String passWord = local_user.password;
        if (HTPUtils.isNullOrEmpty(userName)) {
            HTPUtils.doShowToast(HTPUtils.getStringByR(mContext, "htp_account_cannot_null"));
            goToLoginActivity();
        } else if (HTPUtils.isNullOrEmpty(passWord)) {
            HTPUtils.doShowToast(HTPUtils.getStringByR(mContext, "htp_pwd_cannot_null"));
            goToLoginActivity();
        } else {
            Map<String, String> map = new HashMap<String, String>();
            map.put("username", userName);
            map.put("password", passWord);

            String url = "https://api.platform.example/user/login";
            new HTPLoginParser().post(url, map, new HTPRequestListener() {

                @Override
                public void onFailed(HTPError error) {
                    HTPUtils.doShowToast(error.message);
                    goToLoginActivity();
                }

                @Override
                public void onCompleted(HTPHttpEntity httpEntity) {
                    if (httpEntity.isCompleted) {
                        if (!Flag_Switch) {
                            HTPUser user = (HTPUser) httpEntity.object;
                            HTPDataCenter.getInstance().mUser = user;
                            HTPDBUser dbUser = new HTPDBUser();
                            dbUser.userId = user.userId;
                            dbUser.userName = user.userName;
                            // As with token login, the password is blanked so later launches use
                            // the saved token instead.
                            dbUser.password = "";
                            dbUser.ltime = user.ltime;
                            dbUser.ltoken = user.ltoken;
                            dbUser.mobile = user.mobile;
                            HTPDBHelper.getInstance().update(dbUser);
                            hideDailog(user);
                        }
                    } else {
                        HTPUtils.doShowToast(httpEntity.message);
                        goToLoginActivity();
                    }
                }
            });
        }

    }

    /**
     * Dismisses the popup at once so its exit animation can play, then notifies the listener and
     * finishes 850 ms later. If dismissing throws, it notifies and finishes immediately.
     */
    private void hideDailog(final HTPUser user) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    mPopupWindow.dismiss();
                } catch (Exception e) {
                    if (mLoginListener != null) {
                        mLoginListener.onLoginCompleted(user);
                    }
                    finish();
                }
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops a second listener call and finish when the catch branch above has already
                // finished the activity.
                if (isFinishing()) {
                    return;
                }
                if (mLoginListener != null) {
                    mLoginListener.onLoginCompleted(user);
                }
                finish();
            }
        }, 850);
    }

    /**
     * Opens the full login page, closes the popup if it exists so the window is not left behind,
     * and finishes this activity.
     */
    private void goToLoginActivity() {
        Intent intent = new Intent(HTPQuickLoginActivity.this, HTPPlatformLoginActivity.class);
        startActivity(intent);
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        finish();
    }

    // Swallow the back key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is consumed so the automatic login cannot be cancelled; repeated
        // key events still go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
