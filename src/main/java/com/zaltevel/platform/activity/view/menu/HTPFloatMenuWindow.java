/*
 * Shows a draggable floating icon over the current activity in a PopupWindow. A tap opens a second
 * PopupWindow with a row of menu entries, and a click on an entry opens a web page activity. The
 * icon's touch listener, a java.util.Timer and MainHandler share the position fields and the
 * isLeft, isIconHide and showING flags, and timer and animation follow-ups reach the handler as
 * numbered message codes. After 3.5 seconds with no open menu the icon slides partly off its
 * screen edge, and the next touch brings it back. A drag ends by stepping the icon to a side edge.
 * showFloatWindow must run before any touch or menu code, since it measures the screen and creates
 * the views those paths use.
 */
package com.zaltevel.platform.activity.view.menu;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltevel.platform.activity.HTUserWebViewActivity;
import com.zaltevel.platform.common.HTPDataCenter;
import com.zaltevel.platform.common.HTPJSONHelper;
import com.zaltevel.platform.common.HTPLog;
import com.zaltevel.platform.common.HTPUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getInstance hands out one shared instance. It holds both popups and every size, and each size
 * derives from the scale measured in showFloatWindow.
 */
@SuppressLint("NewApi")
public class HTPFloatMenuWindow {
    /**
     * Read once, when the instance is built; onDestory clears mInstance, so the next getInstance
     * reads the data center's context again. The cast throws ClassCastException if that context is
     * not an Activity.
     */
    private Activity mActivity = (Activity) HTPDataCenter.getInstance().mContext;
    private static HTPFloatMenuWindow mInstance = null;
    /**
     * mCurrentX and mCurrentY hold the icon popup's top-left corner in screen pixels and feed
     * PopupWindow.update and showAtLocation. showFloatWindow resets both before the icon is first
     * shown, so these initial values are overwritten.
     */
    private int mCurrentX = 0; // 游标当前的位置
    private int mCurrentY = (int) (57 * this.scale_h); // 游标当前的位置
    /**
     * Pixels moved per snap step in message 9; a drag release sets it to 20.
     */
    private int moveData = 0;

    /**
     * 获取这个窗口的实例
     */
    public static HTPFloatMenuWindow getInstance() {
        // Lazy creation without synchronization. The MainHandler field is created along with the
        // instance, and the no-arg Handler constructor binds to the calling thread's Looper and
        // throws when there is none, so the first call must come from a thread with a Looper.
        if (mInstance == null) {
            mInstance = new HTPFloatMenuWindow();
        }
        return mInstance;
    }

    /**
     * One-shot countdown that triggers auto-hide. startTimer replaces it, and stopTimer and
     * message 4 cancel it.
     */
    private Timer hideTimer;
    /**
     * Message code the timer posts; MainHandler tucks the icon away on it.
     */
    private final int HIDE_ICON = 4;
    /**
     * True when the icon sits on, or is being dragged over, the left half of the screen. It picks
     * the edge for snapping, hiding and the menu layout.
     */
    private boolean isLeft = true;
    /**
     * True while the icon is tucked at the edge with the transparent drawable; a touch then only
     * reveals it.
     */
    private boolean isIconHide = false;
    /**
     * True while a tuck or reveal animation runs. During that time the touch listener returns
     * false, until message 5 or 8 clears the flag.
     */
    private boolean showING = false;
    private MainHandler mHandler = new MainHandler();

    /**
     * Runs each delayed step by message code: 1 closes the menu, 2 resets the menu slide, 4 tucks
     * the icon away, 5 ends a reveal, 6 restarts the auto-hide countdown, 8 ends a tuck, 9 moves
     * one snap step.
     */
    private class MainHandler extends Handler {
        private final int MSG_HIDE = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted 320 ms after the menu's own icon is clicked, once its 280 ms slide-out is
                // over. After closing the menu it restarts the hide countdown.
                case MSG_HIDE:
                    //隐藏菜单
                    hideMenuWindow();
                    //隐藏后计时，然后隐藏图标
                    startTimer();
                    mHandler.sendEmptyMessageDelayed(2, 100);
                    break;
                case 2:
                    // Puts menuView's x back to 0 within 1 ms, starting from the slid-out offset
                    // on the side the icon used.
                    if (isLeft) {
                        //左
                        ObjectAnimator anim3 = ObjectAnimator.ofFloat(menuView, "x",
                                -slidWith, 0);
                        anim3.setDuration(1);
                        AnimatorSet animSet = new AnimatorSet();
                        animSet.play(anim3);
                        animSet.start();
                    } else {
                        //右
                        ObjectAnimator anim3 = ObjectAnimator.ofFloat(menuView, "x",
                                slidWith, 0);
                        anim3.setDuration(1);
                        AnimatorSet animSet = new AnimatorSet();
                        animSet.play(anim3);
                        animSet.start();
                    }
                    break;
                // Tucks the icon with three chained animations of the inner view relative to its
                // popup. The first runs 220 ms past the edge, the second 200 ms back to a 20-unit
                // offset, the third 100 ms to a 40-unit offset, 520 ms in all, and message 8
                // follows at 600 ms. Example on the left with scale_h 1.40625: x goes 0, then
                // -154.7, then -28.1, then -40 times scale_w.
                case HIDE_ICON:
                    if (hideTimer != null) {
                        hideTimer.cancel();
                    }
                    // Blocks touches until message 8 finishes the tuck.
                    showING = true;
                    // Set before the slide starts, so the icon moves already drawn with the
                    // transparent drawable.
                    int id = HTPUtils.getDrawByR(mActivity, "htp_float_icon_transparent");
                    floatIconView.setBackgroundResource(id);
                    if (isLeft) {
                        ObjectAnimator anim3 = ObjectAnimator.ofFloat(floatIconView, "x",
                        		0, -(110 * scale_h));
	                		anim3.setDuration(220);
                        ObjectAnimator anim4 = ObjectAnimator.ofFloat(floatIconView, "x",
                        		-(20 * scale_h));
	                		anim4.setDuration(200);
                        ObjectAnimator anim5 = ObjectAnimator.ofFloat(floatIconView, "x",
                        		-(40 * scale_w));
	                		anim5.setDuration(100);

                        AnimatorSet animSet = new AnimatorSet();
                        animSet.play(anim4).after(anim3);
                        animSet.play(anim5).after(anim4);
                        animSet.start();
                        // Only the inner view shifts here and the popup stays put; mCurrentX
                        // records the edge position that a later reveal uses.
                        mCurrentX = 0;
                        isIconHide = true;
                    } else {
                        // Mirror of the left case, with positive offsets, all scaled by scale_h.
                        ObjectAnimator anim3 = ObjectAnimator.ofFloat(floatIconView, "x", 0, 110 * scale_h);
                        anim3.setDuration(220);
                        ObjectAnimator anim4 = ObjectAnimator.ofFloat(floatIconView, "x", 20 * scale_h);
                        anim4.setDuration(200);
                        ObjectAnimator anim5 = ObjectAnimator.ofFloat(floatIconView, "x", 40 * scale_h);
                        anim5.setDuration(100);

                        AnimatorSet animSet = new AnimatorSet();
                        animSet.play(anim4).after(anim3);
                        animSet.play(anim5).after(anim4);
                        animSet.start();
                        // Right edge value is screen width minus icon width, for example 1920 -
                        // 112 = 1808.
                        mCurrentX = screenWidth - iconWith;
                        isIconHide = true;
                    }
                    mHandler.sendEmptyMessageDelayed(8, 600);
                    break;
                // Posted 600 ms after a reveal, after its 200 ms slide. It re-arms the countdown,
                // so an untouched icon tucks away again.
                case 5:
                    isIconHide = false;
                    showING = false;
                    startTimer();
                    break;
                // Posted 500 ms after a snap reaches its edge.
                case 6:
                    startTimer();
                    break;
                // Finishes the tuck 600 ms after message 4 and lets touches through again.
                case 8:                //隐藏后
                    isIconHide = true;
                    showING = false;
                    int hide = HTPUtils.getDrawByR(mActivity, "htp_float_icon_transparent");
                    floatIconView.setBackgroundResource(hide);
                    break;
                // Each step moves the popup moveData pixels toward the chosen edge and reposts
                // itself after 3 ms. The branches that reach the edge place the popup exactly on
                // it, post message 6 and break without reposting. Example on the left with
                // mCurrentX 65 and moveData 20: x becomes 45, then 25, then 5; 5 is not above 20,
                // so x becomes 0.
                case 9:
                    // 逐步滑动贴边
                    if (isLeft) {
                        if (mCurrentX > moveData) {
                            mCurrentX = mCurrentX - moveData;
                        } else {
                            mCurrentX = 0;
                            popupWin.update(mCurrentX, mCurrentY, -1, -1);
                            mHandler.sendEmptyMessageDelayed(6, 500);
                            break;
                        }
                    } else {
                        // The right side stops at screenWidth - iconWith, so the whole icon stays
                        // on screen.
                        if (mCurrentX + moveData < screenWidth - iconWith) {
                            mCurrentX = mCurrentX + moveData;
                        } else {
                            mCurrentX = screenWidth - iconWith;
                            popupWin.update(mCurrentX, mCurrentY, -1, -1);
                            mHandler.sendEmptyMessageDelayed(6, 500);
                            break;
                        }
                    }

                    popupWin.update(mCurrentX, mCurrentY, -1, -1);
                    if (!(mCurrentX == 0 && mCurrentX == screenWidth)) {
                        mHandler.sendEmptyMessageDelayed(9, 3);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Cancels any pending countdown before scheduling a new one, so only the latest call fires.
     * After 3500 ms the TimerTask runs on the timer's own thread. Unless a menu is showing then,
     * it posts HIDE_ICON to the handler 100 ms later, which keeps the view work on the handler's
     * thread.
     */
    private void startTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            public void run() {
                if (menuWin == null || !menuWin.isShowing()) {
                    mHandler.sendEmptyMessageDelayed(HIDE_ICON, 100);
                }
            }
        }, 3500);
    }

    /**
     * Cancels the countdown and restores the opaque icon drawable. It touches floatIconView, so it
     * may only run after showFloatWindow.
     */
    private void stopTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        int id = HTPUtils.getDrawByR(mActivity, "htp_float_icon");
        floatIconView.setBackgroundResource(id);
    }
	    /*--------------------------------------------悬浮窗------------------------------------------------- */
    private RelativeLayout floatIconView;
    /**
     * Content of the icon popup: an iconWith square that receives the touches and centres
     * floatIconView, the child the tuck and reveal animations move.
     */
    private RelativeLayout fround;

    /**
     * Icon edge length in pixels, 80 units of scale_h; it is also the height of the menu popup.
     */
    private int iconWith; // 图片显示的宽高
    /**
     * Width of menu_item, 253 units of scale_h.
     */
    private int itemWith; // 菜单项容器的宽度
    /**
     * Distance menuView slides, and width of its slide area: 293 units of scale_h.
     */
    private int slidWith; // 菜单滑出的宽度
    /**
     * Menu popup width, 333 units: slidWith plus half an icon (293 + 40).
     */
    private int menuWith; // 菜单窗口的宽度
    /**
     * scale_w is the screen's long side over 1364 and scale_h the short side over 768, whichever
     * way the device is held. Sizes given here in units are multiplied by one of them.
     */
    private float scale_w;
    private float scale_h;
    /**
     * Display size in pixels, set only when showFloatWindow builds the icon.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Popup holding the icon. hideFloatWindow sets it to null, which lets showFloatWindow build a
     * new one.
     */
    public PopupWindow popupWin;

    /**
     * 显示悬浮图标
     */
    public void showFloatWindow() {
        // Runs only when no icon popup is showing, so a second call while the icon is visible does
        // nothing.
        if (popupWin == null || !popupWin.isShowing()) {
            // Loads the menu entries now too; they are loaded again before each menu opens.
            initData();
            // 获取屏幕的宽高
            DisplayMetrics dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);// 获取屏幕宽高
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            // Example: a 1920x1080 landscape screen gives scale_w = 1920/1364 ≈ 1.408 and scale_h
            // = 1080/768 = 1.40625, so iconWith = (int)(80 × 1.40625) = 112 px.
            if (dm.heightPixels < dm.widthPixels) {
                scale_w = screenWidth / 1364f;
                scale_h = screenHeight / 768f;
            } else {
                scale_w = screenHeight / 1364f;
                scale_h = screenWidth / 768f;
            }
            // Resets the shared state, so a re-shown icon starts untucked at the left edge, one
            // icon height down.
            isLeft = true;
            isIconHide = false;
            showING = false;
            mCurrentX = 0;
            iconWith = (int) (80 * scale_h);
            mCurrentY = iconWith;
            fround = new RelativeLayout(mActivity);
            RelativeLayout.LayoutParams params_icon = new RelativeLayout.LayoutParams(iconWith, iconWith);
            fround.setLayoutParams(params_icon);

            // 设置悬浮图标
            floatIconView = new RelativeLayout(mActivity);
            RelativeLayout.LayoutParams dashParams = new RelativeLayout.LayoutParams(iconWith, iconWith);
            dashParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            floatIconView.setLayoutParams(dashParams);
            int id = HTPUtils.getDrawByR(mActivity, "htp_float_icon");
            floatIconView.setBackgroundResource(id);
            fround.addView(floatIconView);
            fround.setOnTouchListener(new View.OnTouchListener() {
                // Per-gesture values: the popup position at ACTION_DOWN, and the offset between
                // the popup corner and the finger.
                int lastX = 0;
                int lastY = 0;
                float mDx;
                float mDy;

                @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The side is recomputed from the finger's raw x on every event, so the latest
                    // touch decides which edge a tap or a snap uses.
                    if (event.getRawX() > screenWidth / 2) {
                        isLeft = false;
                    } else {
                        isLeft = true;
                    }
                    // While an animation runs, this whole block is skipped and the listener
                    // returns false, so the gesture is not consumed.
                    if (!showING) {
                        // A touch on a tucked icon only brings it back. The inner view slides for
                        // 200 ms from one icon width outside to 0 with the opaque drawable.
                        // Message 5, 600 ms later, clears the flags and restarts the countdown.
                        if (isIconHide) {
                            showING = true;
                            int id = HTPUtils.getDrawByR(mActivity, "htp_float_icon");
                            floatIconView.setBackgroundResource(id);
                            if (isLeft) {
                                ObjectAnimator anim4 = ObjectAnimator.ofFloat(floatIconView, "x",
                                        -iconWith, 0);
                                AnimatorSet animSet = new AnimatorSet();
                                animSet.play(anim4);
                                animSet.setDuration(200);
                                animSet.start();
                                mCurrentX = 0;
                            } else {
                                ObjectAnimator anim4 = ObjectAnimator.ofFloat(floatIconView, "x",
                                        iconWith, 0);
                                AnimatorSet animSet = new AnimatorSet();
                                animSet.play(anim4);
                                animSet.setDuration(200);
                                animSet.start();
                                mCurrentX = screenWidth - iconWith;
                            }
                            mHandler.sendEmptyMessageDelayed(5, 600);
                        } else {
                            // Any touch on a visible icon stops the countdown. It starts again
                            // after a tap closes the menu, or through message 6 after a snap ends.
                            stopTimer();
                            // 判断手势
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // The offset lets the icon follow the finger without jumping. With
                                // the popup at x 0 and a touch at raw x 40, mDx is -40, so a
                                // finger at raw x 300 puts the popup at 260.
                                lastX = mCurrentX;
                                lastY = mCurrentY;
                                mDx = mCurrentX - event.getRawX();
                                mDy = mCurrentY - event.getRawY();
                                return true;
                            } else
                                // 移动
                                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                    // Drags are ignored while the menu is open, so the menu and
                                    // the icon stay aligned.
                                    if (!isIconHide) {
                                        if (menuWin != null && menuWin.isShowing()) {
                                            return true;
                                        }
                                        if (event.getRawX() > screenWidth / 2) {
                                            isLeft = false;
                                        } else {
                                            isLeft = true;
                                        }

                                        // 超出左边界，只移动y
                                        if (mCurrentX < 0) {
                                            mCurrentY = (int) (event.getRawY() + mDy);
                                            popupWin.update(0, mCurrentY, -1, -1);
                                            mCurrentX = 0;
                                            return true;
                                        }
                                        // 超出右边界，只移动y
                                        if (mCurrentX > screenWidth - iconWith) {
                                            mCurrentY = (int) (event.getRawY() + mDy);
                                            popupWin.update(screenWidth - iconWith, mCurrentY, -1, -1);
                                            mCurrentX = screenWidth - iconWith;
                                            return true;
                                        }
                                        // 超出上边界，只移动x
                                        if (mCurrentY < 0) {
                                            mCurrentX = (int) (event.getRawX() + mDx);
                                            popupWin.update(mCurrentX, 0, -1, -1);
                                            mCurrentY = 0;
                                            return true;
                                        }
                                        // 超出下边界，只移动x
                                        if (mCurrentY > screenHeight - iconWith) {
                                            mCurrentX = (int) (event.getRawX() + mDx);
                                            popupWin.update(mCurrentX, screenHeight - iconWith, -1, -1);
                                            mCurrentY = screenHeight - iconWith;
                                            return true;
                                        }
                                        mCurrentX = (int) (event.getRawX() + mDx);
                                        mCurrentY = (int) (event.getRawY() + mDy);

                                        // 底部的y不能大于约束值
                                        if (mCurrentY > screenHeight - iconWith) {
                                            mCurrentY = screenHeight - iconWith;
                                        }

                                        // X轴边距
                                        if (mCurrentX > screenWidth - iconWith) {
                                            mCurrentX = screenWidth - iconWith;
                                        }
                                        popupWin.update(mCurrentX, mCurrentY, -1, -1);
                                    }
                                    return true;
                                } else {
                                    // 抬起
                                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                        // 使用滚动效果贴边
                                        if (Math.abs(lastX - mCurrentX) < 10 && Math.abs(lastY - mCurrentY) < 10) {
                                            if (!isIconHide) {
                                                if (menuWin != null && menuWin.isShowing()) {
                                                    // A tap while the menu is open closes it and
                                                    // restarts the countdown.
                                                    hideMenuWindow();
                                                    startTimer();
                                                } else {
                                                    if (!isIconHide) {
                                                        stopTimer();
                                                        // Reloads the entries so the menu reflects the
                                                        // current menu data. It then opens the menu on the
                                                        // icon's side, with the slide-in animation resource
                                                        // for that side.
                                                        initData();
                                                        showMenuWindow(mActivity, isLeft);
                                                        if (isLeft) {
                                                            int id = HTPUtils.getAnimByR(mActivity, "htp_float_show_left_to_right");
                                                            Animation animation = AnimationUtils.loadAnimation(mActivity, id);
                                                            menuView.setAnimation(animation);
                                                            animation.start();
                                                        } else {
                                                            int id = HTPUtils.getAnimByR(mActivity, "htp_float_show_right_to_left");
                                                            Animation animation = AnimationUtils.loadAnimation(mActivity, id);
                                                            menuView.setAnimation(animation);
                                                            animation.start();
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // Both ranges start the same snap; its direction comes
                                            // from isLeft, set from the release point's raw x.
                                            if (mCurrentX >= 0 && mCurrentX < screenWidth / 2) {
                                                moveData = 20;
                                                mHandler.sendEmptyMessageDelayed(9, 50);
                                                // Returning false leaves the release event
                                                // unconsumed.
                                                return false;
                                            } else if (mCurrentX >= screenWidth / 2 && mCurrentX < screenWidth) {
                                                moveData = 20;
                                                mHandler.sendEmptyMessageDelayed(9, 50);
                                                return false;
                                            }
                                            return true;
                                        }
                                    } else {
                                        return true;
                                    }
                                }
                        }
                    }
                    // Reached while showING is set, or right after a reveal starts.
                    return false;
                }
            });
            // gravity = top | left
            try {
                // 设置悬浮窗口长宽数据    
                popupWin = new PopupWindow(fround, iconWith, iconWith);
                popupWin.setBackgroundDrawable(null);
                // 设置好参数之后再show      
                popupWin.setContentView(fround);
                // Anchored to the decor view with TOP|LEFT gravity, so mCurrentX and mCurrentY are
                // offsets from the window's top-left corner. The countdown starts as soon as the
                // icon shows; exceptions during setup are printed and not rethrown.
                popupWin.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, mCurrentX, mCurrentY);
                startTimer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示菜单窗口
     */
    private void showMenuWindow(Activity context, boolean isLeft) {
        // Acts as a toggle: an open menu is dismissed and the method returns. While the activity
        // is finishing the menu is left open, and the check further down skips building a new one.
        if (menuWin != null) {
            if (menuWin.isShowing()) {
                if (mActivity != null && (!mActivity.isFinishing())) {
                    try {
                        menuWin.dismiss();
                        menuWin = null;
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        HTPLog.e("menuWin Exception");
                    }
                }
            }
        }
        // Moves the icon popup to its edge first; the menu popup is placed at the same corner, so
        // the two line up.
        if (isLeft) {
            mCurrentX = 0;
            popupWin.update(mCurrentX, mCurrentY, -1, -1);
        } else {
            mCurrentX = screenWidth - iconWith;
            popupWin.update(mCurrentX, mCurrentY, -1, -1);
        }

        int id = HTPUtils.getDrawByR(mActivity, "htp_float_icon");
        floatIconView.setBackgroundResource(id);

        if (menuWin == null || !menuWin.isShowing()) {
            buildMenu(context, isLeft);
            try {
                // 设置悬浮窗口长宽数据    
                menuWin = new PopupWindow(menuFound, menuWith, iconWith);
                menuWin.setBackgroundDrawable(null);
                // 设置好参数之后再show      
                menuWin.setContentView(menuFound);
                menuWin.showAtLocation(context.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, mCurrentX, mCurrentY);
                menuWin.update(mCurrentX, mCurrentY, -1, -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*----------------------------menuWindow 中的可能用到属性---------------------------------------------     */
    public PopupWindow menuWin;
    /**
     * Sliding part of the menu; every buildMenu call creates it anew, and the close and reset
     * animations move it.
     */
    private RelativeLayout menuView;
    /**
     * Root content view of menuWin.
     */
    private RelativeLayout menuFound;
    // 菜单项
    private List<HTPMenuModel> models = null;

    private void buildBasicMenu(Activity activity, boolean isLeft) {
    }

    /**
     * Builds a fresh view tree each time. menuFound holds the icon copy at the chosen side and
     * menuLayout at the other; menuLayout holds menuView, which holds the entry strip menu_item
     * and the half-icon end piece menu_lr. With scale_h 1 the widths are 333 in total, 80 for the
     * icon, 293 for the slide area and 253 plus 40 for strip and end piece, so the slide area
     * overlaps the icon by 40. It reads models, so initData must run first.
     */
    private void buildMenu(Activity activity, boolean isLeft) {
        menuWith = (int) (333 * scale_h);
        slidWith = (int) (293 * scale_h);
        itemWith = (int) (253 * scale_h);

        menuFound = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams params_menu = new RelativeLayout.LayoutParams(menuWith, iconWith);
        menuFound.setLayoutParams(params_menu);
        // 设置悬浮图标
        RelativeLayout icon = new RelativeLayout(activity);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconWith, iconWith);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        if (isLeft) {
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        icon.setLayoutParams(iconParams);
        int icon_id = HTPUtils.getDrawByR(activity, "htp_float_icon");
        icon.setBackgroundResource(icon_id);

        //菜单滑动区域
        RelativeLayout menuLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams menuLayoutParams = new RelativeLayout.LayoutParams(slidWith, iconWith);
        menuLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        if (isLeft) {
            menuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            menuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        menuLayout.setLayoutParams(menuLayoutParams);

        // 菜单滑动视图
        menuView = new RelativeLayout(activity);
        RelativeLayout.LayoutParams menuViewParams = new RelativeLayout.LayoutParams(slidWith, iconWith);
        if (isLeft) {
            menuViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            menuViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        menuView.setLayoutParams(menuViewParams);

        menuLayout.addView(menuView);

        // 菜单项显示
        LinearLayout menu_item = new LinearLayout(activity);
        // Gives the strip an id, so menu_lr can be laid out RIGHT_OF or LEFT_OF it.
        menu_item.setId(185452);
        menu_item.setOrientation(LinearLayout.HORIZONTAL);
        // Entries are packed at the strip's end away from the icon, which covers the strip's other
        // end.
        if (isLeft) {
            menu_item.setGravity(Gravity.RIGHT);
        } else {
            menu_item.setGravity(Gravity.LEFT);
        }
        RelativeLayout.LayoutParams menu_itemParam = new RelativeLayout.LayoutParams(itemWith, iconWith);
        if (isLeft) {
            menu_itemParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            menu_itemParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        menu_item.setLayoutParams(menu_itemParam);
        int menuItemID = HTPUtils.getDrawByR(activity, "htp_menu_bg");
        menu_item.setBackgroundResource(menuItemID);
        menuView.addView(menu_item);

        //凹陷处
        RelativeLayout menu_lr = new RelativeLayout(activity);
        RelativeLayout.LayoutParams menu_lrParams = new RelativeLayout.LayoutParams(iconWith / 2, iconWith);
        if (isLeft) {
            menu_lrParams.addRule(RelativeLayout.RIGHT_OF, menu_item.getId());
            int circleID = HTPUtils.getDrawByR(activity, "htp_menu_left");
            menu_lr.setBackgroundResource(circleID);
        } else {
            menu_lrParams.addRule(RelativeLayout.LEFT_OF, menu_item.getId());
            int circleID = HTPUtils.getDrawByR(activity, "htp_menu_right");
            menu_lr.setBackgroundResource(circleID);
        }
        menu_lr.setLayoutParams(menu_lrParams);
        menuView.addView(menu_lr);

        // One cell per model, each 96 units wide. A cell holds an icon 24 units above its bottom
        // and the title 8 units above its bottom. Only the second and third cells get a divider at
        // their left edge, and cell ids start at 2000.
        RelativeLayout[] arry_image = new RelativeLayout[models.size()];
        for (int i = 0; i < models.size(); i++) {
            //创建显示 image
            ImageView item_icon = new ImageView(activity);
            // The drawable is picked by comparing the title with two fixed titles; any other title
            // gets the user drawable.
            if (models.get(i).getTitle().equals("用户中心")) {
                item_icon.setBackgroundResource(HTPUtils.getDrawByR(activity, "ht_menu_item_user"));
            } else if (models.get(i).getTitle().equals("客服中心")) {
                item_icon.setBackgroundResource(HTPUtils.getDrawByR(activity, "ht_menu_item_kefu"));
            } else {
                item_icon.setBackgroundResource(HTPUtils.getDrawByR(activity, "ht_menu_item_user"));
            }
            RelativeLayout.LayoutParams item_iconParams = new RelativeLayout.LayoutParams((int) (46 * scale_h), (int) (48 * scale_h));
            item_iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            item_iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            item_iconParams.bottomMargin = (int) (24 * scale_h);

            //创建显示标题
            TextView title = new TextView(activity);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.parseColor("#888888"));
            // Text size is given in raw pixels: 19 units of scale_w.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (19 * scale_w));
            title.setText(models.get(i).getTitle());
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textParams.bottomMargin = (int) (8 * scale_h);

            //创建分割线
            RelativeLayout line = new RelativeLayout(activity);
            line.setBackgroundResource(HTPUtils.getDrawByR(activity, "ht_menu_line"));
            RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams((int) (2 * scale_h), (int) (48 * scale_h));
            lineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lineParams.addRule(RelativeLayout.CENTER_VERTICAL);

            //创建分割父容器
            arry_image[i] = new RelativeLayout(activity);
            arry_image[i].setId(i + 2000);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (96 * scale_h), iconWith);

            arry_image[i].addView(item_icon, item_iconParams);
            arry_image[i].addView(title, textParams);
            if (i == 2 || i == 1) {
                arry_image[i].addView(line, lineParams);
            }
            menu_item.addView(arry_image[i], params);

            // Captured per cell, so each click opens HTUserWebViewActivity with that entry's own
            // URL in the "url" extra.
            final String url = models.get(i).getUrl();
            arry_image[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(activity, HTUserWebViewActivity.class);
                    intent.putExtra("url", url);
                    activity.startActivity(intent);
                }
            });
        }
        // The icon is added after menuLayout, so it draws above the part of the slide area it
        // overlaps.
        menuFound.addView(menuLayout);
        // 菜单项图标添加到 menufound中
        menuFound.addView(icon);

        // Clicking the menu's icon slides menuView by slidWith toward the icon's side over 280 ms.
        // Message 1, 320 ms later, then dismisses the popup and restarts the countdown.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLeft) {
                    ObjectAnimator anim3 = ObjectAnimator.ofFloat(menuView, "x", 0, -slidWith);
                    anim3.setDuration(280);
                    AnimatorSet animSet = new AnimatorSet();
                    animSet.play(anim3);
                    animSet.start();
                } else {
                    ObjectAnimator anim3 = ObjectAnimator.ofFloat(menuView, "x", 0, slidWith);
                    anim3.setDuration(280);
                    AnimatorSet animSet = new AnimatorSet();
                    animSet.play(anim3);
                    animSet.start();
                }
                mHandler.sendEmptyMessageDelayed(mHandler.MSG_HIDE, 320);
            }
        });
    }

    /**
     * 隐藏悬浮图标
     */
    public void hideFloatWindow() {
        // Acts only when the icon is showing and the activity is not finishing. popupWin is set to
        // null, so a later showFloatWindow builds a new icon, and any open menu is closed too.
        if (popupWin != null && popupWin.isShowing()) {
            if (mActivity != null && (!mActivity.isFinishing())) {
                try {
                    popupWin.dismiss();
                    popupWin = null;
                    // 同时隐藏菜单
                    hideMenuWindow();
                } catch (Exception e) {
                    e.printStackTrace();
                    HTPLog.e("popupWin Exception");
                }
            }
        }
    }

    /**
     * Only drops the static reference; open popups stay until hideFloatWindow dismisses them, and
     * the next getInstance creates a fresh instance.
     */
    public void onDestory() {
        mInstance = null;
    }

    /**
     * 隐藏菜单窗口
     */
    private void hideMenuWindow() {
        // Sets menuWin to null after dismissing; showMenuWindow and the timer read that as no open
        // menu. Nothing happens while the activity is finishing.
        if (menuWin != null && menuWin.isShowing()) {
            if (mActivity != null && (!mActivity.isFinishing())) {
                try {
                    menuWin.dismiss();
                    menuWin = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    HTPLog.e("menuWin Exception");
                }
            }
        }
    }

    /**
     * Fills models from the data center's menu JSON, where each object in the "center_layer" array
     * gives a title, url and name. With no data, or when parsing throws for any reason such as a
     * missing key, a single default entry named user is used instead. An empty array gives an
     * empty menu.
     */
    private void initData() {
        if (HTPDataCenter.getInstance().menuData == null) {
            models = new ArrayList<HTPMenuModel>();
            HTPMenuModel model = new HTPMenuModel();
            model.setTitle("用户中心");
            model.setUrl("https://passport.sdk.example/user/mcenter");
            model.setName("user");
            models.add(model);
        } else {
            try {
                JSONObject obj = new JSONObject(HTPDataCenter.getInstance().menuData);
                JSONArray arryOBJ = HTPJSONHelper.getJSONArray(obj, "center_layer");
                models = new ArrayList<HTPMenuModel>();
                for (int i = 0; i < arryOBJ.length(); i++) {
                    JSONObject obj3 = arryOBJ.getJSONObject(i);
                    HTPMenuModel model = new HTPMenuModel();
                    model.setTitle(obj3.getString("title"));
                    model.setUrl(obj3.getString("url"));
                    model.setName(obj3.getString("name"));
                    models.add(model);
                }
            } catch (Exception e) {
                // Replaces any partly filled list, so one bad element drops every entry already
                // parsed.
                models = new ArrayList<HTPMenuModel>();
                HTPMenuModel model = new HTPMenuModel();
                model.setTitle("用户中心");
                model.setUrl("http://passport.sdk.example/user/mcenter");
                model.setName("user");
                models.add(model);
            }
        }
    }
}
