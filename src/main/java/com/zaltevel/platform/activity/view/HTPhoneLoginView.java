/*
 * Phone login page: a mobile number and the sms code sent to it log in the account bound to that
 * number. It is shown by HTPPlatformLoginActivity and, from the forget page, by HTHTLoginView;
 * its back icon sends the back key, so the activity picks the way back from its page stack.
 */
package com.zaltevel.platform.activity.view;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zaltevel.platform.activity.HTPPlatformLoginActivity;
import com.zaltevel.platform.common.HTPDBHelper;
import com.zaltevel.platform.common.HTPDataCenter;
import com.zaltevel.platform.common.HTPUtils;
import com.zaltevel.platform.listener.HTPRequestListener;
import com.zaltevel.platform.model.HTPDBUser;
import com.zaltevel.platform.model.HTPError;
import com.zaltevel.platform.model.HTPHttpEntity;
import com.zaltevel.platform.model.HTPUser;
import com.zaltevel.platform.request.HTPLoginParser;
import com.zaltevel.platform.request.HTPNullResponeParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the phone login page inside a ViewFlipper placed in the shared base login layout.
 * createView must run before initFliper, because initFliper works on the flipper that createView
 * makes.
 */
@SuppressLint("HandlerLeak")
public class HTPhoneLoginView {
	/**
	 * The login activity: it inflates the pages, hosts the progress dialog and is finished once a
	 * login succeeds.
	 */
	private HTPPlatformLoginActivity context;
	private View baseView;
	private View phoneLoginView;
	private ViewFlipper mFlipper;
	/**
	 * Made with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds this object; callers reach it through getOwnHandler.
	 */
	private Handler ownHandler;

	public HTPhoneLoginView(HTPPlatformLoginActivity context, Handler handler) {
		this.context = context;
		ownHandler = new Handler();
	}

	/**
	 * Returns null until createView has inflated the base layout.
	 */
	public View getFrameBound() {
		return baseView;
	}

	public Handler getOwnHandler() {
		return ownHandler;
	}

	/**
	 * The base layout is inflated once and kept, but each call makes a new flipper and adds it to
	 * the container, so a second call leaves two flippers there.
	 */
	public void createView() {
		if (baseView == null) {
			baseView = context.getLayoutInflater().inflate(
					HTPUtils.getLayoutByR(context, "htp_base_login_view"), null);
		}
		LinearLayout container = (LinearLayout) baseView.findViewById(HTPUtils.getViewByR(
				context, "base_login_view_container"));
		mFlipper = new ViewFlipper(context);
		mFlipper.setInAnimation(AnimationUtils.loadAnimation(context,
				HTPUtils.getAnimByR(context, "htp_slidein_left")));
		RelativeLayout.LayoutParams flipperparams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		flipperparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		flipperparams.addRule(RelativeLayout.CENTER_VERTICAL);
		mFlipper.setLayoutParams(flipperparams);
		container.addView(mFlipper);
		initFliper();
	}

	/**
	 * Empties the flipper first, so it holds only the phone page however often this runs; mFlipper
	 * must already exist.
	 */
	public void initFliper() {
		mFlipper.removeAllViews();
		buildPhoneLoginView();
		mFlipper.addView(phoneLoginView);
	}

	/**
	 * The page view is inflated once and reused, while its click listeners and a new countdown are
	 * set again on every call.
	 */
	private void buildPhoneLoginView() {
		if (phoneLoginView == null) {
			phoneLoginView = context.getLayoutInflater().inflate(
					HTPUtils.getLayoutByR(context, "htp_phone_login_view"), null);
		}
		ImageView back = (ImageView) phoneLoginView.findViewById(HTPUtils
				.getViewByR(context, "htp_phone_login_back"));
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a down event is dispatched, with no matching up event.
				context.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		});
		final EditText phoneET = (EditText) phoneLoginView.findViewById(HTPUtils
				.getViewByR(context, "htp_phone_et"));
		final EditText verfyET = (EditText) phoneLoginView.findViewById(HTPUtils
				.getViewByR(context, "htp_phone_verfy_et"));
		TextView verfy_tv = (TextView) phoneLoginView.findViewById(HTPUtils
				.getViewByR(context, "htp_get_verfy_tv"));
		// Counts 60 * 1000 ms in 1000 ms ticks; the text shows the whole seconds left, so 30500 ms
		// left shows "30s".
		final MyCountDownBt countDownBt = new MyCountDownBt(verfy_tv, 60 * 1000, 1000);
		verfy_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the number at click time, so whatever is in the field at that moment is
				// used.
				getPhoneVerfyCode(phoneET.getText().toString(), countDownBt);
			}
		});
		Button loginBT = (Button) phoneLoginView.findViewById(HTPUtils
				.getViewByR(context, "ht_phone_login_btn"));
		loginBT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				doPhoneLogin(phoneET.getText().toString(), verfyET.getText().toString());
			}
		});
	}

	// 发送短信验证码接口
	private void getPhoneVerfyCode(String number, final MyCountDownBt countDownBt) {
		// Only a null or empty number is refused, with a toast and no request; the number's format
		// is not checked here.
		if (HTPUtils.isNullOrEmpty(number)) {
			Toast.makeText(context,
					HTPUtils.getStringByR(context, "htp_please_input_phone"), Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog cannot be dismissed by the user, so both callbacks below must cancel it.
		HTPUtils.doShowProgressDialog(context, HTPUtils.getStringByR(context, "htp_get_ing"));
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", number);
		map.put("type", "login");
		// HTPBaseParser passes this through HTPConsts.toServer, so the htp.server setting can
		// replace its scheme and host.
		String url = "http://api.sdk.example/user/sendSms";
		new HTPNullResponeParser().post(url, map, new HTPRequestListener() {
			@Override
			public void onFailed(HTPError error) {
				HTPUtils.doCancelProgressDialog(context);
				HTPUtils.doShowToast(error.message);
			}
			@Override
			public void onCompleted(HTPHttpEntity httpEntity) {
				HTPUtils.doCancelProgressDialog(context);
				// isCompleted is false when the server answered with a code other than 0, and its
				// msg is shown instead.
				if (httpEntity.isCompleted) {
					// The countdown starts only after the server accepts, so after a failed send
					// the text can be pressed again at once.
					countDownBt.start();
					HTPUtils.doShowToast(HTPUtils.getStringByR(context, "htp_send_verfy_success"));
				} else {
					HTPUtils.doShowToast(httpEntity.message);
				}
			}
		});
	}

	private void doPhoneLogin(String number, String verfyCode) {
		if (HTPUtils.isNullOrEmpty(number)) {
			Toast.makeText(context, HTPUtils.getStringByR(context, "htp_please_input_phone"), Toast.LENGTH_SHORT).show();
			return;
		}
		if (HTPUtils.isNullOrEmpty(verfyCode)) {
			Toast.makeText(context, HTPUtils.getStringByR(context, "htp_please_input_verfy_code"), Toast.LENGTH_SHORT).show();
			return;
		}
		// As with the code request, the two empty checks above stop the call before any dialog or
		// request is made.
		HTPUtils.doShowProgressDialog(context, HTPUtils.getStringByR(context, "htp_is_logining"));
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", number);
		map.put("vercode", verfyCode);
		String url = "https://api.sdk.example/user/login";
		new HTPLoginParser().post(url, map, new HTPRequestListener() {
			@Override
			public void onFailed(HTPError error) {
				HTPUtils.doCancelProgressDialog(context);
				HTPUtils.doShowToast(error.message);
			}
			@Override
			public void onCompleted(HTPHttpEntity httpEntity) {
				HTPUtils.doCancelProgressDialog(context);
				if (httpEntity.isCompleted) {
					// HTPLoginParser turns the answer's data into an HTPUser, which lands in
					// object.
					HTPUser user = (HTPUser) httpEntity.object;
					HTPDataCenter.getInstance().mUser = user;
					HTPDBUser dbUser = new HTPDBUser();
					dbUser.userId = user.userId;
					dbUser.userName = user.userName;
					// A phone login has no password to keep, so an empty one is stored, while
					// ltime and ltoken are kept for the next quick login.
					dbUser.password = "";
					dbUser.ltime = user.ltime;
					dbUser.ltoken = user.ltoken;
					dbUser.mobile = user.mobile;
					// Replaces any stored account of the same name and moves it last in the table.
					HTPDBHelper.getInstance().update(dbUser);
					// The listener is static on the activity and may be null, so it is checked
					// before use.
					if (HTPPlatformLoginActivity.mLoginListener != null) {
						HTPPlatformLoginActivity.mLoginListener.onLoginCompleted(user);
					}
					// Runs only after the user is stored and the listener has been called.
					context.finish();
				} else {
					HTPUtils.doShowToast(httpEntity.message);
				}
			}
		});
	}
}
