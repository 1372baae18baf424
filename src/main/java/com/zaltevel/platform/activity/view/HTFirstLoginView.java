/*
 * Builds the first-login screen, where each visible login choice forwards its tap to the owning
 * activity as a numeric Handler message. createView inflates the layout once, wires the click
 * listeners, and then calls getActive to decide which choices to show. The options come from the
 * JSON string kept in HTPDataCenter's mLoginType.
 */
package com.zaltevel.platform.activity.view;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zaltevel.platform.activity.HTPPlatformLoginActivity;
import com.zaltevel.platform.common.HTPDataCenter;
import com.zaltevel.platform.common.HTPJSONHelper;
import com.zaltevel.platform.common.HTPUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTFirstLoginView {
	private HTPPlatformLoginActivity context;
	private Handler activityHandler; // 主界面句柄
	private View baseView;

	public HTFirstLoginView(HTPPlatformLoginActivity context, Handler handler) {
		this.context = context;
		this.activityHandler = handler;
	}

	public View getFrameBound() {
		return baseView;
	}

	/**
	 * Inflation happens only on the first call, but listeners are attached again on every call.
	 * Each call simply replaces the earlier listeners on the same views.
	 */
	public void createView() {

		if (baseView == null) {
			baseView = context.getLayoutInflater().inflate(
					HTPUtils.getLayoutByR(context, "htp_first_login_view"), null);
		}

		Button HTLogin = (Button) baseView.findViewById(HTPUtils.getViewByR(
				context, "first_login_ht_login_btn"));
		HTLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The view only reports which button was tapped (3, 4 or 5) and does no login work
				// itself; what each code does is decided by the activity's handler.
				activityHandler.sendEmptyMessage(HTPPlatformLoginActivity.ENTER_HT_LOGIN);
			}
		});

		RelativeLayout CustomerLogin = (RelativeLayout) baseView
				.findViewById(HTPUtils.getViewByR(context, "htp_customer_login"));
		CustomerLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activityHandler.sendEmptyMessage(HTPPlatformLoginActivity.ENTER_HT_COUSTOMER);
			}
		});

		RelativeLayout PhoneLogin = (RelativeLayout) baseView
				.findViewById(HTPUtils.getViewByR(context, "htp_phone_login"));
		PhoneLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activityHandler.sendEmptyMessage(HTPPlatformLoginActivity.ENTER_HT_PHONE);
			}
		});

		// wechat login
		RelativeLayout wxLogin = (RelativeLayout) baseView.findViewById(HTPUtils.getViewByR(
						context, "htp_wx_login"));

		// qq login
		RelativeLayout qqLogin = (RelativeLayout) baseView.findViewById(HTPUtils.getViewByR(
				context, "htp_qq_login"));
		
		// Only these four rows are passed for visibility control; the button found above is left
		// as the layout defines it.
		getActive(CustomerLogin,PhoneLogin,wxLogin,qqLogin);

	}

	/**
	 * Maps each "id" in the "login_info" array to a row: 1 to one, 2 to two, 3 to three and 4 to
	 * four. Ids outside 1–4 are ignored, and rows that no entry names keep their layout
	 * visibility. For example, [{"id":2,"recommend":1},{"id":4}] shows rows two and four, with the
	 * recommended phone badge on.
	 */
	private void getActive(RelativeLayout one, RelativeLayout two,
			RelativeLayout three, RelativeLayout four) {
		if (!HTPUtils.isNullOrEmpty(HTPDataCenter.getInstance().mLoginType)) {
			try {
				JSONArray arryOBJ = HTPJSONHelper.getJSONArray(new JSONObject(
						HTPDataCenter.getInstance().mLoginType), "login_info");
				for (int i = 0; i < arryOBJ.length(); i++) {
					JSONObject object = HTPJSONHelper.getJSONObject(arryOBJ, i);
					int id = HTPJSONHelper.getInt(object, "id");
					if (id == 1) {
						one.setVisibility(View.VISIBLE);
					} else if (id == 2) {
						two.setVisibility(View.VISIBLE);
						RelativeLayout unRecomend = (RelativeLayout) two
								.findViewById(HTPUtils.getViewByR(context, "htp_unrecomend_phone"));
						RelativeLayout recomend = (RelativeLayout) two
								.findViewById(HTPUtils.getViewByR(context, "htp_recomend_phone"));
						// For id 2, "recommend" equal to 1 shows the recommended variant and hides
						// the other; any other value does the reverse. INVISIBLE keeps each
						// variant's space reserved.
						if (HTPJSONHelper.getInt(object, "recommend") == 1) {
							recomend.setVisibility(View.VISIBLE);
							unRecomend.setVisibility(View.INVISIBLE);

						} else {
							recomend.setVisibility(View.INVISIBLE);
							unRecomend.setVisibility(View.VISIBLE);

						}
					} else if (id == 3) {
						three.setVisibility(View.VISIBLE);
					} else if (id == 4) {
						four.setVisibility(View.VISIBLE);
					}
				}

			} catch (JSONException e) {
				// A parse error stops the loop, but rows already made visible by earlier entries
				// stay visible.
				e.printStackTrace();
			}

		} else {
			// With no login-type data, only the first row is shown.
			one.setVisibility(View.VISIBLE);
		}
	}
}
