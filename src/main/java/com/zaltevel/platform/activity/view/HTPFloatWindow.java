/*
 * Shows a draggable floating button over the current activity; a short tap on it opens the user
 * center. The popup is held in a static field, so showFloatWindow and hideFloatWindow share one
 * instance, and showing again while it is visible does nothing. The activity is taken from
 * HTPDataCenter's mContext, which is cast to Activity and so must hold one. The touch listener
 * tracks the window position itself and moves it with PopupWindow.update.
 */
package com.zaltevel.platform.activity.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.zaltevel.platform.activity.HTPUserCenterActivity;
import com.zaltevel.platform.common.HTPDataCenter;
import com.zaltevel.platform.common.HTPUtils;

public class HTPFloatWindow {
	public static PopupWindow popupWin;

	public static void showFloatWindow() {		
		// A new popup is built only when none exists or the previous one is no longer showing.
		if (popupWin == null || !popupWin.isShowing()) {			
			
			final Context activity = HTPDataCenter.getInstance().mContext;

			DisplayMetrics dm = new DisplayMetrics();
			((Activity) activity).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);

			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;

			RelativeLayout dashboardButton = new RelativeLayout(activity);
			dashboardButton.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			int id = HTPUtils.getDrawByR(activity, "htp_float_window");
			dashboardButton.setBackgroundResource(id);

			dashboardButton.setOnTouchListener(new View.OnTouchListener() {
				private float mDx;
				private float mDy;
				// These start at 0 and 50, the same offset used by showAtLocation below, so the
				// tracked position matches where the window first appears.
				int mCurrentX = 0;
				int mCurrentY = 50;
				int lastX = 0;
				int lastY = 0;
				@SuppressLint("NewApi") 
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						lastX = mCurrentX;
						lastY = mCurrentY;
						// Stores the offset between the window position and the finger in screen
						// coordinates. For example, with the window at (0,50) and the finger at
						// (20,70), the offset is (-20,-20); moving the finger to (120,170) then
						// places the window at (100,150).
						mDx = mCurrentX - event.getRawX();
						mDy = mCurrentY - event.getRawY();
					} else if (action == MotionEvent.ACTION_MOVE) {

						Rect frame = new Rect();
						((Activity) activity).getWindow().getDecorView()
								.getWindowVisibleDisplayFrame(frame);

						// 判断float窗口的位置 防止其滑出屏幕
						if (mCurrentX < 0) {
							mCurrentY = (int) (event.getRawY() + mDy);
							popupWin.update(0, mCurrentY, -1, -1);
							mCurrentX = 0;
							return true;
						} else if (mCurrentX > screenWidth) {
							mCurrentY = (int) (event.getRawY() + mDy);
							popupWin.update(screenWidth, mCurrentY, -1, -1);
							mCurrentX = screenWidth;
							return true;
						} else if (mCurrentY < 0) {
							mCurrentX = (int) (event.getRawX() + mDx);
							popupWin.update(mCurrentX, 0, -1, -1);
							mCurrentY = 0;
							return true;
						} else if (mCurrentY + event.getY() > screenHeight) {
							mCurrentX = (int) (event.getRawX() + mDx);
							popupWin.update(mCurrentX, screenHeight
									- v.getBottom(), -1, -1);
							mCurrentY = screenHeight - v.getBottom();
							return true;
						} else {
							mCurrentX = (int) (event.getRawX() + mDx);
							mCurrentY = (int) (event.getRawY() + mDy);
							popupWin.update(mCurrentX, mCurrentY, -1, -1);
						}

					} else if (action == MotionEvent.ACTION_UP) {
						// A release within 10 pixels of the press position on both axes counts as
						// a tap and opens the user center; a larger movement counts only as a
						// drag.
						if (Math.abs(lastX - mCurrentX) < 10
								&& Math.abs(lastY - mCurrentY) < 10) {

							Intent intent = new Intent(HTPDataCenter
									.getInstance().mContext,
									HTPUserCenterActivity.class);
							HTPDataCenter.getInstance().mContext
									.startActivity(intent);

							// Returning false on a tap leaves the event unconsumed; every other
							// event returns true.
							return false;
						}
					}
					return true;
				}
			});

			try {
				popupWin = new PopupWindow(dashboardButton,
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Passes null as the background; the button's own drawable gives its look.
				popupWin.setBackgroundDrawable(null);
				popupWin.setContentView(dashboardButton);
				popupWin.showAtLocation(((Activity) activity).getWindow()
						.getDecorView(), Gravity.LEFT | Gravity.TOP, 0, 50);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public static void hideFloatWindow() {
		if (popupWin != null && popupWin.isShowing()) {
			try {
				popupWin.dismiss();
				// The reference is cleared so the next show call builds a fresh popup.
				popupWin = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
