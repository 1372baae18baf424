/*
 * Runs an account center screen with a base page offering logout, switch-account, change-password
 * and phone-binding entries, and sub-pages for changing the password, a forgot-password notice,
 * resetting the password by SMS code, binding a first phone and replacing a bound phone. The base
 * page is placed directly into the container, while the sub-pages are cached inflated views added
 * to one ViewFlipper and slid in and out. Every page change goes through innerHandler messages,
 * and pageStack records the page on top so the back icon and the hardware back key can choose the
 * matching return message. Form actions check their input, send a parameter map through
 * HTPNullResponeParser, and on success show a toast and send a return message; the phone binds
 * also update the cached user in HTPDataCenter and the local database.
 */
package com.zaltevel.platform.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zaltevel.platform.activity.view.MyCountDownBt;
import com.zaltevel.platform.activity.view.UserCenterStack;
import com.zaltevel.platform.common.HTPDBHelper;
import com.zaltevel.platform.common.HTPDataCenter;
import com.zaltevel.platform.common.HTPUtils;
import com.zaltevel.platform.listener.HTPLogoutListener;
import com.zaltevel.platform.listener.HTPRequestListener;
import com.zaltevel.platform.model.HTPDBUser;
import com.zaltevel.platform.model.HTPError;
import com.zaltevel.platform.model.HTPHttpEntity;
import com.zaltevel.platform.request.HTPNullResponeParser;

import java.util.HashMap;
import java.util.Map;

public class HTPUserCenterActivity extends HTPBaseActivity {
	/**
	 * Message codes for innerHandler that open a sub-page; each is sent from a control on the page
	 * below it, and its handler pushes the matching PAGE_CENTER value.
	 */
	private final int ENTER_CHANGE_PWD = 2;
	private final int ENTER_FORGET_PWD = 3;
	private final int ENTER_FIND_PWD = 4;
	private final int ENTER_BIND_PHONE = 5;
	private final int ENTER_BIND_NEW_PHONE = 6;

	/**
	 * Message codes for going back, named target page, BACK_FROM, source page; every value differs
	 * from the ENTER codes so one switch in innerHandler can tell them apart.
	 */
	private final int BASE_VIEW_BACK_FROM_CHANGE_PWD = 7;
	private final int BASE_VIEW_BACK_FROM_BIND_PHONE = 8;
	private final int BASE_VIEW_BACK_FROM_BIND_NEW_PHONE = 9;
	private final int CHANGE_PWD_BACK_FROM_FORGET_PWD = 10;

	/**
	 * FORGET_PWD_BACK_FROM_FIND_PWD steps back one page, while BASE_VIEW_BACK_FROM_FIND_PWD, sent
	 * after a successful reset, unwinds all three password pages at once.
	 */
	private final int FORGET_PWD_BACK_FROM_FIND_PWD = 13;
	private final int BASE_VIEW_BACK_FROM_FIND_PWD = 12;

	/**
	 * Holds either baseView or mFlipper, never both; each switch calls removeAllViews first, which
	 * is also what leaves mFlipper without a parent after a return to the base page.
	 */
	private RelativeLayout container;
	private ViewFlipper mFlipper;

	private RelativeLayout.LayoutParams flipperparams;
	private Context context;
	/**
	 * Each page view is inflated on first use and then reused, so text typed into a form is still
	 * there when the page is shown again; onDestroy drops these references.
	 */
	private View baseView, changePWDView, bindNewPhoneView, forgetView, bindPhoneView, findByPhoneView;

	/**
	 * Static copy of the data center's logout listener, taken in onCreate; the logout and
	 * switch-account handlers call it before resetting the data center.
	 */
	public static HTPLogoutListener mLogoutListener = null;

	/**
	 * The top entry is the page on screen; initView pushes BASE_VIEW at the bottom, and
	 * innerHandler pushes and pops as sub-pages open and close.
	 */
	private UserCenterStack pageStack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Whichever branch runs, the stack starts empty before initView pushes BASE_VIEW.
		if (pageStack != null) {
			pageStack.clear();
		} else {
			pageStack = new UserCenterStack();
		}

		setContentView(HTPUtils.getLayoutByR(this, "htp_activity_ucenter"));
		// context has to be set before initView, because isLandscape reads the configuration
		// through it.
		context = this;

		mLogoutListener = HTPDataCenter.getInstance().mLogoutListener;

		initView();
	}

	private TextView exitBT;
	private TextView accountTV;
	private ImageView accountIcon, backIcon;;

	/**
	 * Looks up the header views, wires logout and back, builds the empty flipper and shows the
	 * base page; BASE_VIEW is pushed last so it sits at the bottom of the stack.
	 */
	private void initView() {
		container = (RelativeLayout) findViewById(HTPUtils
				.getViewByR(this, "htp_center_container"));

		// landscape screens get side margins around the container
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Layout margins are in pixels, so 396 on each side is the same on every screen density;
		// any orientation other than portrait takes this branch.
		if (isLandscape()) {
			containerParams.leftMargin = 396;
			containerParams.rightMargin = 396;
		} else {
			containerParams.leftMargin = 0;
			containerParams.rightMargin = 0;
		}
		container.setLayoutParams(containerParams);

		exitBT = (TextView) findViewById(HTPUtils.getViewByR(this,
				"htp_user_logout"));
		accountTV = (TextView) findViewById(HTPUtils.getViewByR(this,
				"htp_user_center_account"));

		accountIcon = (ImageView) findViewById(HTPUtils.getViewByR(this,
				"htp_center_login_type_icon"));

		backIcon = (ImageView) findViewById(HTPUtils.getViewByR(this,
				"htp_user_center_back"));

		// Without a logged-in user the account label keeps the text from the layout.
		if (HTPDataCenter.getInstance().mUser != null) {
			accountTV.setText(HTPDataCenter.getInstance().mUser.userName);
		}

		exitBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is told first, then the shared session state is cleared and the
				// screen closes; the switch-account row on the base page runs the same three
				// steps.
				mLogoutListener.onLogoutCompleted();

				HTPDataCenter.getInstance().reset();
				HTPUserCenterActivity.this.finish();
			}
		});

		backIcon = (ImageView) findViewById(HTPUtils.getViewByR(this,
				"htp_user_center_back"));
		backIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Maps the page on top to the message that leaves it: from BASE_VIEW the activity
				// closes, from a sub-page the handler either slides back one page or returns to
				// the base page. dispatchKeyEvent repeats this switch for the hardware back key.
				if (pageStack.size() >= 1) {
					switch (pageStack.peek()) {
					case BASE_VIEW:
						HTPUserCenterActivity.this.finish();
						break;
					case CHANGE_PWD:
						innerHandler.sendEmptyMessage(BASE_VIEW_BACK_FROM_CHANGE_PWD);
						break;
					case FORGET_PWD:
						innerHandler
								.sendEmptyMessage(CHANGE_PWD_BACK_FROM_FORGET_PWD);
						break;
					case FIND_PWD:
						innerHandler
								.sendEmptyMessage(FORGET_PWD_BACK_FROM_FIND_PWD);
						break;
					case BIND_PHONE:
						innerHandler
								.sendEmptyMessage(BASE_VIEW_BACK_FROM_BIND_PHONE);
						break;
					case BINDE_NEW_PHONE:
						innerHandler
								.sendEmptyMessage(BASE_VIEW_BACK_FROM_BIND_NEW_PHONE);
						break;
					}
				}
			}
		});

		// initFliper must run before any build method, since each of them reads
		// mFlipper.getParent().
		initFliper();
		setBaseView(false);
		pageStack.push(PAGE_CENTER.BASE_VIEW);

	}

	/**
	 * Shows the base page in place of whatever the container held. Listeners and the phone row
	 * label are set again on every call, so after a successful bind the label changes from the
	 * bind title to the switch-phone text.
	 */
	private void setBaseView(boolean isBack) {
		if (baseView == null) {
			baseView = getLayoutInflater().inflate(
					HTPUtils.getLayoutByR(this,
							"htp_user_center_item_view"), null);
		}
		container.removeAllViews();
		container.addView(baseView);

		// Only returns slide in; the first showing from initView appears without animation.
		if (isBack) {
			Animation login_anim = AnimationUtils.loadAnimation(this,
					HTPUtils.getAnimByR(this, "htp_slidein_right"));
			baseView.startAnimation(login_anim);
			login_anim.start();
		}

		RelativeLayout switchAccountBT = (RelativeLayout) baseView
				.findViewById(HTPUtils.getViewByR(this,
						"htp_switch_account"));
		switchAccountBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mLogoutListener.onLogoutCompleted();

				HTPDataCenter.getInstance().reset();
				HTPUserCenterActivity.this.finish();
			}
		});

		RelativeLayout changePwdBT = (RelativeLayout) baseView
				.findViewById(HTPUtils.getViewByR(this,
						"htp_change_pwd"));
		changePwdBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				innerHandler.sendEmptyMessage(ENTER_CHANGE_PWD);
			}
		});

		RelativeLayout bindPhoneBT = (RelativeLayout) baseView
				.findViewById(HTPUtils.getViewByR(this, "htp_bind_phone"));
		bindPhoneBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Routes by the session user's mobile: empty opens the first-bind page, anything
				// else opens the replace-phone page.
				if (HTPUtils.isNullOrEmpty(HTPDataCenter.getInstance().mUser.mobile)) {
					innerHandler.sendEmptyMessage(ENTER_BIND_PHONE);
				} else {
					innerHandler.sendEmptyMessage(ENTER_BIND_NEW_PHONE);
				}
			}
		});

		TextView phoneTV = (TextView) baseView.findViewById(HTPUtils
				.getViewByR(this, "htp_ucenter_bind_phone_tv"));
		if (HTPDataCenter.getInstance().mUser != null) {
			if (HTPUtils
					.isNullOrEmpty(HTPDataCenter.getInstance().mUser.mobile)) {
				phoneTV.setText(HTPUtils
						.getStringByR(this, "htp_bind_phone_title"));
			} else {
				phoneTV.setText(HTPUtils.getStringByR(this,
						"htp_user_center_switch_phone"));
			}
		}
	}

	/**
	 * Creates a fresh flipper that fills the container and is centered in it; showNext and
	 * showPrevious each load their own slide animation pair before switching, so forward and back
	 * moves animate differently.
	 */
	private void initFliper() {
		// An old flipper is emptied first so its page views lose their parent and can be added to
		// the new one.
		if (mFlipper != null) {
			mFlipper.removeAllViews();
		}
		mFlipper = new ViewFlipper(context) {

			@Override
			public void showNext() {
				// The animations are loaded again on each call before delegating, so a later
				// showPrevious never reuses the forward pair.
				mFlipper.setOutAnimation(AnimationUtils.loadAnimation(context,
						HTPUtils.getAnimByR(HTPUserCenterActivity.this,
								"htp_slideout_left")));
				mFlipper.setInAnimation(AnimationUtils.loadAnimation(context,
						HTPUtils.getAnimByR(HTPUserCenterActivity.this,
								"htp_slidein_left")));
				super.showNext();
			}

			@Override
			public void showPrevious() {
				mFlipper.setOutAnimation(AnimationUtils.loadAnimation(context,
						HTPUtils.getAnimByR(HTPUserCenterActivity.this,
								"htp_slideout_right")));
				mFlipper.setInAnimation(AnimationUtils.loadAnimation(context,
						HTPUtils.getAnimByR(HTPUserCenterActivity.this,
								"htp_slidein_right")));
				super.showPrevious();
			}

		};

		flipperparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		flipperparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		flipperparams.addRule(RelativeLayout.CENTER_VERTICAL);
		mFlipper.setLayoutParams(flipperparams);
	}

	/**
	 * Prepares the change-password page: inflates it once, makes sure the flipper is the
	 * container's child, and rewires its buttons. Adding the page to the flipper is left to the
	 * ENTER_CHANGE_PWD handler; CHANGE_PWD_BACK_FROM_FORGET_PWD calls this only to reattach and
	 * rewire.
	 */
	private void buildChangePWDView() {
		if (changePWDView == null) {
			changePWDView = getLayoutInflater().inflate(
					HTPUtils.getLayoutByR(this,
							"htp_user_center_change_pwd_view"), null);
		}

		// After setBaseView the flipper has no parent, so this swaps the base page out for the
		// flipper; when the flipper is already shown the step is skipped.
		if (mFlipper.getParent() == null) {
			container.removeAllViews();
			container.addView(mFlipper);
		}

		TextView forgetTV = (TextView) changePWDView.findViewById(HTPUtils
				.getViewByR(this, "htp_user_center_forget_tv"));
		forgetTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				innerHandler.sendEmptyMessage(ENTER_FORGET_PWD);
			}
		});

		// The fields are read only when the button is clicked, so the request always carries the
		// current text.
		final EditText mOldPwdEdit = (EditText) changePWDView
				.findViewById(HTPUtils.getViewByR(this, "htp_old_pwd_et"));
		final EditText mNewPwdEdit = (EditText) changePWDView
				.findViewById(HTPUtils.getViewByR(this, "htp_new_pwd_et"));

		Button modifyBT = (Button) changePWDView.findViewById(HTPUtils
				.getViewByR(this, "ht_modify_pwd_btn"));
		modifyBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new-password field is passed first and the old one second, matching
				// doChangePassWord's parameter order.
				doChangePassWord(mNewPwdEdit, mOldPwdEdit);
			}
		});

	}

	/**
	 * Prepares the forgot-password notice page the same way; its find button moves on only when
	 * the session user has a mobile, and its acknowledge button steps back to the change-password
	 * page.
	 */
	private void buildForgetPWDView() {
		if (forgetView == null) {
			forgetView = getLayoutInflater().inflate(
					HTPUtils.getLayoutByR(this,
							"htp_user_center_forgetpw_view"), null);
		}

		if (mFlipper.getParent() == null) {
			container.removeAllViews();
			container.addView(mFlipper);
		}

		Button findBT = (Button) forgetView.findViewById(HTPUtils.getViewByR(
				this, "htp_find_by_phone"));
		findBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (HTPUtils.isNullOrEmpty(HTPDataCenter.getInstance().mUser.mobile)) {
					HTPUtils.doShowToast(HTPUtils.getStringByR(HTPUserCenterActivity.this,"htp_please_bind_phone"));
				}else{
					innerHandler.sendEmptyMessage(ENTER_FIND_PWD);
				}
				
			}
		});

		Button knowBT = (Button) forgetView
				.findViewById(HTPUtils.getViewByR(this, "ht_know_bt"));
		knowBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				innerHandler.sendEmptyMessage(CHANGE_PWD_BACK_FROM_FORGET_PWD);
			}
		});
	}

	/**
	 * Prepares the reset-by-phone page. A new countdown object bound to the get-code text view is
	 * made on each call and started only after the server confirms that a code was sent.
	 */
	private void buildFindPWDByPhoneView() {
		if (findByPhoneView == null) {
			findByPhoneView = getLayoutInflater()
					.inflate(HTPUtils
							.getLayoutByR(
									this,
									"htp_user_center_findpw_view"),
							null);
		}

		if (mFlipper.getParent() == null) {
			container.removeAllViews();
			container.addView(mFlipper);
		}

		final EditText phoneET = (EditText) findByPhoneView
				.findViewById(HTPUtils.getViewByR(this, "htp_phone_et"));
		final EditText newPwdET = (EditText) findByPhoneView
				.findViewById(HTPUtils.getViewByR(this,
						"htp_new_password_et"));
		final EditText verfyET = (EditText) findByPhoneView
				.findViewById(HTPUtils.getViewByR(this, "htp_verfy_code_et"));
		TextView verfy_tv = (TextView) findByPhoneView.findViewById(HTPUtils
				.getViewByR(this, "htp_get_verfy"));

		final MyCountDownBt countDownBt = new MyCountDownBt(verfy_tv, 60000L,
				1000L);
		verfy_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sending is allowed only when the account already has a mobile, yet the code goes
				// to whatever number is typed, with type editpasswd.
				if (HTPUtils.isNullOrEmpty(HTPDataCenter.getInstance().mUser.mobile)) {
					HTPUtils.doShowToast(HTPUtils.getStringByR(HTPUserCenterActivity.this,"htp_please_bind_phone"));
				}else{
					getPhoneVerfyCode(phoneET.getText().toString(),
							"editpasswd",
							countDownBt);
				}
			}
		});

		Button sureBT = (Button) findByPhoneView.findViewById(HTPUtils
				.getViewByR(this, "ht_sure_bt"));
		sureBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(verfyET.getWindowToken(), 0);

				changePwdByPhone(phoneET.getText().toString(), newPwdET
						.getText().toString(), verfyET.getText().toString());

			}
		});
	}

	/**
	 * Prepares the first-bind page; its code request uses type bindmobile and the number typed on
	 * this page.
	 */
	private void buildBindPhoneView() {
		if (bindPhoneView == null) {
			bindPhoneView = getLayoutInflater().inflate(
					HTPUtils.getLayoutByR(this,
							"htp_user_center_bind_phone_view"), null);
		}

		if (mFlipper.getParent() == null) {
			container.removeAllViews();
			container.addView(mFlipper);
		}

		final EditText phoneET = (EditText) bindPhoneView
				.findViewById(HTPUtils.getViewByR(this, "htp_phone_et"));
		final EditText verfyET = (EditText) bindPhoneView
				.findViewById(HTPUtils.getViewByR(this, "htp_phone_verfy_et"));
		final TextView verfy_tv = (TextView) bindPhoneView.findViewById(HTPUtils
				.getViewByR(this, "htp_get_verfy_tv"));
		final MyCountDownBt countDownBt = new MyCountDownBt(verfy_tv, 60000L,
				1000L);

		verfy_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty phone field stops inside getPhoneVerfyCode with a toast, before any
				// request is made.
				getPhoneVerfyCode(phoneET.getText().toString(),
						"bindmobile", countDownBt);
			}
		});

		Button bindBT = (Button) bindPhoneView.findViewById(HTPUtils
				.getViewByR(this, "ht_phone_bind_btn"));
		bindBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(verfyET.getWindowToken(), 0);
				doBindPhone(phoneET.getText().toString(), verfyET.getText()
						.toString());
			}
		});
	}

	/**
	 * Prepares the replace-phone page; the code is requested for the new number, again with type
	 * bindmobile.
	 */
	private void buildBindNewPhoneView() {
		if (bindNewPhoneView == null) {
			bindNewPhoneView = getLayoutInflater()
					.inflate(HTPUtils
							.getLayoutByR(
									this,
									"htp_user_center_change_phone_view"),
							null);
		}

		if (mFlipper.getParent() == null) {
			container.removeAllViews();
			container.addView(mFlipper);
		}

		final EditText oldPhoneET = (EditText) bindNewPhoneView
				.findViewById(HTPUtils.getViewByR(this, "htp_old_phone_et"));
		final EditText newPhoneET = (EditText) bindNewPhoneView
				.findViewById(HTPUtils.getViewByR(this, "htp_new_phone_et"));
		final EditText verfyET = (EditText) bindNewPhoneView
				.findViewById(HTPUtils.getViewByR(this, "htp_verfy_code_et"));
		final TextView verfy_tv = (TextView) bindNewPhoneView.findViewById(HTPUtils
				.getViewByR(this, "htp_get_verfy_tv"));
		final MyCountDownBt countDownBt = new MyCountDownBt(verfy_tv, 60000L,
				1000L);

		verfy_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The code goes to the new number, not the old one, so the server receives the
				// code that was sent to the phone being bound.
				getPhoneVerfyCode(newPhoneET.getText().toString(),
						"bindmobile", countDownBt);
			}
		});

		Button bindBT = (Button) bindNewPhoneView.findViewById(HTPUtils
				.getViewByR(this, "ht_bind_new_btn"));
		bindBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(verfyET.getWindowToken(), 0);
				
				doBindNewPhone(oldPhoneET.getText().toString(), newPhoneET
						.getText().toString(), verfyET.getText().toString());
			}
		});
	}

	/**
	 * 修改密码
	 * 
	 * @param newET
	 * @param oldET
	 */
	private void doChangePassWord(EditText newET, EditText oldET) {

		// Both fields must be non-empty, then the new password must be 6 to 16 characters long;
		// the old password is not length-checked. A five-character new password stops at the
		// length toast, while a six-character one goes on to the request.
		final String oldPwd = oldET.getText().toString();
		final String newPwd = newET.getText().toString();

		if (!HTPUtils.isNullOrEmpty(oldPwd) && !HTPUtils.isNullOrEmpty(newPwd)) {
			// The pattern counts characters and . excludes line terminators, so a 17-character
			// password fails just like a 5-character one.
			if (!newPwd
					.matches("^.{6,16}$")) {
				Toast.makeText(getApplicationContext(),
						HTPUtils.getStringByR(this, "pwd_length_limit"),
						Toast.LENGTH_SHORT).show();
			} else {
				// The user name sent to the server comes from the local database row found by the
				// session's user name, not from the session object itself.
				HTPDBUser dbUser = HTPDBHelper.getInstance().queryWithUserName(HTPDataCenter.getInstance().mUser.userName);
				final String userName = dbUser.userName;
				
					if (HTPUtils.isNullOrEmpty(userName)) {
						Toast.makeText(
								getApplicationContext(),
								HTPUtils.getStringByR(this,
										"account_shouldbe_filledin"), Toast.LENGTH_SHORT)
								.show();
					} else {
						HTPUtils.doShowProgressDialog(this,HTPUtils.getStringByR(this, "pwd_modifying"));

						Map<String, String> map = new HashMap<String, String>();
						// uid is added only when the database row has a non-empty id, so the
						// request may carry only username, oldpwd and newpwd.
						if(dbUser!=null && !HTPUtils.isNullOrEmpty(dbUser.userId)){
							map.put("uid", dbUser.userId);
						}
						map.put("username",
								userName);
						map.put("oldpwd",
								oldPwd);
						map.put("newpwd",
								newPwd);
						String url = "https://api.platform.example/user/editpasswd";

						new HTPNullResponeParser().post(url, map,
								new HTPRequestListener() {
									@Override
									public void onFailed(HTPError error) {
										// Each listener path first closes the progress dialog
										// opened before the request.
										HTPUtils.doCancelProgressDialog(HTPUserCenterActivity.this);
										HTPUtils.doShowToast(error.message);
									}

									@Override
									public void onCompleted(HTPHttpEntity httpEntity) {
										HTPUtils.doCancelProgressDialog(HTPUserCenterActivity.this);
										// isCompleted separates a server-side rejection, whose
										// message is shown, from success, which returns to the
										// base page.
										if (httpEntity.isCompleted) {
											HTPUtils.doShowToast(HTPUtils.getStringByR(HTPUserCenterActivity.this, "pwd_modified"));
											// innerHandler is set to null in onDestroy, so a reply
											// that arrives after the screen has closed skips
											// navigation.
											if (innerHandler != null) {
												innerHandler.sendEmptyMessage(BASE_VIEW_BACK_FROM_CHANGE_PWD);
											}
										}else{
											HTPUtils.doShowToast(httpEntity.message);
										}
									}
								});
					}
				
			}
		} else {
			Toast.makeText(
					getApplicationContext(),
					HTPUtils.getStringByR(this, "pwd_shouldbe_filledin"),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Requests an SMS code for number with the given type; an empty number stops with a toast
	 * before any request. countDownBt starts only on a completed reply, so the countdown runs only
	 * when the server reported the code as sent.
	 */
	private void getPhoneVerfyCode(String number,String type,MyCountDownBt countDownBt){
		if(HTPUtils.isNullOrEmpty(number)){
			Toast.makeText(context,HTPUtils.getStringByR(this, "htp_please_input_phone"),Toast.LENGTH_SHORT).show();
		} else {

			HTPUtils.doShowProgressDialog(context,
					HTPUtils.getStringByR(this, "htp_get_ing"));

			Map<String, String> map = new HashMap<String, String>();
			map.put("mobile", number);
			map.put("type", type);

			String url = "https://api.platform.example/user/sendSms";

			new HTPNullResponeParser().post(url, map, new HTPRequestListener() {

				@Override
				public void onFailed(HTPError error) {
					HTPUtils.doCancelProgressDialog(context);
					HTPUtils.doShowToast(error.message);
				}

				@Override
				public void onCompleted(HTPHttpEntity httpEntity) {
					HTPUtils.doCancelProgressDialog(context);
					if (httpEntity.isCompleted) {
						countDownBt.start();
						HTPUtils.doShowToast(HTPUtils.getStringByR(HTPUserCenterActivity.this, "htp_send_verfy_success"));
					}else{
						HTPUtils.doShowToast(httpEntity.message);
					}
				}
			});
		}
	}
	
	/**
	 * Resets the password with an SMS code. The checks run in the order phone, password present, 6
	 * to 16 length, code, each with its own toast, so only the first problem found is reported.
	 */
	private void changePwdByPhone(String phone,String newPwd,String verfyCode){
		if(HTPUtils.isNullOrEmpty(phone)){
			Toast.makeText(context,HTPUtils.getStringByR(this, "htp_please_input_phone"),Toast.LENGTH_SHORT).show();
		}else{
			if(HTPUtils.isNullOrEmpty(newPwd)){
				Toast.makeText(getApplicationContext(),HTPUtils.getStringByR(this, "pwd_shouldbe_filledin"),Toast.LENGTH_SHORT).show();
			}else{
				if (!newPwd.matches("^.{6,16}$")) {
					Toast.makeText(getApplicationContext(),HTPUtils.getStringByR(this, "pwd_length_limit"),Toast.LENGTH_SHORT).show();
				} else {
					if (HTPUtils.isNullOrEmpty(verfyCode)) {
						Toast.makeText(context,HTPUtils.getStringByR(this, "htp_please_input_verfy_code"), Toast.LENGTH_SHORT).show();
					} else {
						// uid comes from the database row looked up by the session's user name.
						HTPDBUser dbUser = HTPDBHelper.getInstance().queryWithUserName(HTPDataCenter.getInstance().mUser.userName);
						HTPUtils.doShowProgressDialog(context,HTPUtils.getStringByR(this, "pwd_modifying"));

						Map<String, String> map = new HashMap<String, String>();
						map.put("mobile",phone);
						map.put("newpwd",newPwd);
						map.put("vercode",verfyCode);
						map.put("uid",dbUser.userId);
						
						// The signature input joins userId, the bind key string resource, the
						// code, the key again and the new password with no other separators, and
						// its MD5 is sent as sign. For uid 42, code 1234 and password abc123 the
						// parts run 42, key, 1234, key, abc123 in that order.
						String sv = dbUser.userId +  HTPUtils.getStringByR(this, "htp_bind_key") + verfyCode + HTPUtils.getStringByR(this, "htp_bind_key") + newPwd;

						map.put("sign",HTPUtils.getMD5(sv));

						String url = "https://api.platform.example/user/mobileEditPasswd";

						new HTPNullResponeParser().post(url, map,
								new HTPRequestListener() {

									@Override
									public void onFailed(HTPError error) {
										HTPUtils.doCancelProgressDialog(context);
										HTPUtils.doShowToast(error.message);
									}

									@Override
									public void onCompleted(HTPHttpEntity httpEntity) {
										HTPUtils.doCancelProgressDialog(context);
										if (httpEntity.isCompleted) {
											
											HTPUtils.doShowToast(HTPUtils.getStringByR(HTPUserCenterActivity.this, "pwd_modified"));
											
											if (innerHandler != null) {
												// On success the stack holds BASE_VIEW, CHANGE_PWD,
												// FORGET_PWD and FIND_PWD, and this message pops
												// three of them to leave BASE_VIEW.
												innerHandler.sendEmptyMessage(BASE_VIEW_BACK_FROM_FIND_PWD);
											}
										}else{
											HTPUtils.doShowToast(httpEntity.message);
										}
									}
								});
					}
				}
			}
		}
	}
	
	/**绑定手机
	 * @param number
	 */
	private void doBindPhone(String number,String verfyCode){
		// Binds a first phone: number and code must be non-empty, then uid and username are taken
		// from the database row for the session's user.
		if(HTPUtils.isNullOrEmpty(number)){
			Toast.makeText(context,HTPUtils.getStringByR(this, "htp_please_input_phone"),Toast.LENGTH_SHORT).show();
		}else{
			if(HTPUtils.isNullOrEmpty(verfyCode)){
				Toast.makeText(context,HTPUtils.getStringByR(this, "htp_please_input_verfy_code"), Toast.LENGTH_SHORT).show();
			}else{
				HTPDBUser dbUser = HTPDBHelper.getInstance().queryWithUserName(HTPDataCenter.getInstance().mUser.userName);
				HTPUtils.doShowProgressDialog(context, HTPUtils.getStringByR(this, "htp_bind_ing"));

				Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", number);
				map.put("vercode", verfyCode);
				map.put("uid", dbUser.userId);
				map.put("username", dbUser.userName);
				
				//str = userId+'BIND_KEY'+mobile+'BIND_KEY'+sms;
				String sv = dbUser.userId+HTPUtils.getStringByR(this, "htp_bind_key")+number+HTPUtils.getStringByR(this, "htp_bind_key")+verfyCode;
				
				map.put("sign", HTPUtils.getMD5(sv));

				String url = "https://api.platform.example/user/mobileBind";

				new HTPNullResponeParser().post(url, map,
						new HTPRequestListener() {

							@Override
							public void onFailed(HTPError error) {
								HTPUtils.doCancelProgressDialog(context);
								HTPUtils.doShowToast(error.message);
							}

							@Override
							public void onCompleted(HTPHttpEntity httpEntity) {
								HTPUtils.doCancelProgressDialog(context);
								if (httpEntity.isCompleted) {
									HTPUtils.doShowToast(HTPUtils.getStringByR(HTPUserCenterActivity.this,"htp_bind_success"));
									//更新本地缓存
									dbUser.mobile = number;
									// The new number goes into the database row object, the
									// session user and the database, so setBaseView, run by the
									// return message, shows the switch-phone label and the bind
									// row next opens the replace-phone page.
									HTPDataCenter.getInstance().mUser.mobile = number;
									HTPDBHelper.getInstance().update(dbUser);
									
									if (innerHandler != null) {
										innerHandler.sendEmptyMessage(BASE_VIEW_BACK_FROM_BIND_PHONE);
									}
								}else{
									HTPUtils.doShowToast(httpEntity.message);
								}
							}
						});
			}
		}
	}
	/**更换绑定手机
	 * @param oldNumber
	 * @param newNumber
	 */
	private void doBindNewPhone(String oldNumber,String newNumber,String verfyCode){
		// Replaces the bound phone: both old and new numbers are required, then the code, each
		// missing value stopping with a toast.
		if(HTPUtils.isNullOrEmpty(oldNumber) || HTPUtils.isNullOrEmpty(newNumber)){
			Toast.makeText(getApplicationContext(),HTPUtils.getStringByR(this, "htp_please_input_phone"),Toast.LENGTH_SHORT).show();
		}else{
			if(HTPUtils.isNullOrEmpty(verfyCode)){
				Toast.makeText(context,HTPUtils.getStringByR(this, "htp_please_input_verfy_code"), Toast.LENGTH_SHORT).show();
			}else{
				HTPDBUser dbUser = HTPDBHelper.getInstance().queryWithUserName(HTPDataCenter.getInstance().mUser.userName);
				HTPUtils.doShowProgressDialog(context, HTPUtils.getStringByR(this, "htp_bind_ing"));
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("omobile", oldNumber);
				map.put("mobile", newNumber);
				map.put("vercode", verfyCode);
				map.put("uid", dbUser.userId);
				map.put("username", dbUser.userName);
				
				//str = uid+mobile+'BIND_KEY'+nmobile+'BIND_KEY'+sms;
				String sv = dbUser.userId+oldNumber+HTPUtils.getStringByR(this, "htp_bind_key")+newNumber+HTPUtils.getStringByR(this, "htp_bind_key")+verfyCode;
				
				// Unlike the first bind, the old number follows userId directly with no key
				// between them: userId and old number, key, new number, key, code.
				map.put("sign", HTPUtils.getMD5(sv));
				
				String url = "https://api.platform.example/user/mobileBindUpdate";
				
				// This request is sent with get, while every other request in this class uses
				// post.
				new HTPNullResponeParser().get(url, map,
						new HTPRequestListener() {
							
							@Override
							public void onFailed(HTPError error) {
								HTPUtils.doCancelProgressDialog(context);
								HTPUtils.doShowToast(error.message);
							}
							
							@Override
							public void onCompleted(HTPHttpEntity httpEntity) {
								HTPUtils.doCancelProgressDialog(context);
								if (httpEntity.isCompleted) {
									HTPUtils.doShowToast(HTPUtils.getStringByR(HTPUserCenterActivity.this,"htp_bind_success"));
									//更新本地缓存
									HTPDataCenter.getInstance().mUser.mobile = newNumber;
									// The session user, the row object and the database all take
									// the new number before the return message rebuilds the base
									// page.
									dbUser.mobile = newNumber;
									HTPDBHelper.getInstance().update(dbUser);
									
									if (innerHandler != null) {
										innerHandler.sendEmptyMessage(BASE_VIEW_BACK_FROM_BIND_NEW_PHONE);
									}
								}else{
									HTPUtils.doShowToast(httpEntity.message);
								}
							}
						});
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the view, context, stack and handler references; because innerHandler becomes
		// null, network callbacks that check it stop before navigating.
		super.onDestroy();
		if (container != null) {
			container = null;
		}
		if (mFlipper != null) {
			mFlipper = null;
		}
		if (context != null) {
			context = null;
		}
		if (baseView != null) {
			baseView = null;
		}
		if (changePWDView != null) {
			changePWDView = null;
		}
		if (bindNewPhoneView != null) {
			bindNewPhoneView = null;
		}
		if (forgetView != null) {
			forgetView = null;
		}
		if (bindPhoneView != null) {
			bindPhoneView = null;
		}

		if (pageStack != null) {
			pageStack.clear();
			pageStack = null;
		}

		if (innerHandler != null) {
			innerHandler = null;
		}
	}

	/**
	 * The single place where pages change. ENTER cases push a page only if it is not already on
	 * top, so a repeated tap before the handler runs does not stack the same page twice; each then
	 * prepares the view, adds it to the flipper if needed and calls showNext.
	 */
	private Handler innerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ENTER_CHANGE_PWD:
				if (pageStack.peek() != PAGE_CENTER.CHANGE_PWD) {
					pageStack.push(PAGE_CENTER.CHANGE_PWD);

					buildChangePWDView();

					// The change-password chain and the phone pages are never shown together, so
					// any phone page still attached is removed before this page is added.
					if (bindPhoneView != null
							&& bindPhoneView.getParent() != null) {
						mFlipper.removeView(bindPhoneView);
					}
					if (bindNewPhoneView != null
							&& bindNewPhoneView.getParent() != null) {
						mFlipper.removeView(bindNewPhoneView);
					}
					if (changePWDView.getParent() == null) {
						mFlipper.addView(changePWDView);
					}
					// After a return to the base page the flipper is empty, so the new page is its
					// only child and showNext wraps back to it at index 0; forget and find pages
					// added later sit at index 1 and 2, and showNext moves onto them.
					mFlipper.showNext();
				}
				break;
			case ENTER_FORGET_PWD:
				if (pageStack.peek() != PAGE_CENTER.FORGET_PWD) {
					pageStack.push(PAGE_CENTER.FORGET_PWD);

					buildForgetPWDView();
					if (forgetView.getParent() == null) {
						mFlipper.addView(forgetView);
					}
					mFlipper.showNext();
				}
				break;
			case ENTER_FIND_PWD:
				if (pageStack.peek() != PAGE_CENTER.FIND_PWD) {
					pageStack.push(PAGE_CENTER.FIND_PWD);

					buildFindPWDByPhoneView();

					if (findByPhoneView.getParent() == null) {
						mFlipper.addView(findByPhoneView);
					}
					mFlipper.showNext();
				}
				break;
			case ENTER_BIND_PHONE:
				if (pageStack.peek() != PAGE_CENTER.BIND_PHONE) {
					pageStack.push(PAGE_CENTER.BIND_PHONE);

					buildBindPhoneView();
					if (changePWDView != null
							&& changePWDView.getParent() != null) {
						mFlipper.removeView(changePWDView);
					}
					if (bindNewPhoneView != null
							&& bindNewPhoneView.getParent() != null) {
						mFlipper.removeView(bindNewPhoneView);
					}
					if (bindPhoneView.getParent() == null) {
						mFlipper.addView(bindPhoneView);
					}
					mFlipper.showNext();
				}
				break;
			case ENTER_BIND_NEW_PHONE:
				if (pageStack.peek() != PAGE_CENTER.BINDE_NEW_PHONE) {
					pageStack.push(PAGE_CENTER.BINDE_NEW_PHONE);

					buildBindNewPhoneView();
					if (changePWDView != null
							&& changePWDView.getParent() != null) {
						mFlipper.removeView(changePWDView);
					}
					if (bindPhoneView != null
							&& bindPhoneView.getParent() != null) {
						mFlipper.removeView(bindPhoneView);
					}
					if (bindNewPhoneView.getParent() == null) {
						mFlipper.addView(bindNewPhoneView);
					}
					mFlipper.showNext();
				}
				break;
			case BASE_VIEW_BACK_FROM_CHANGE_PWD:
				// setBaseView swaps the flipper out of the container; emptying it afterwards means
				// the next sub-page starts as the flipper's only child.
				setBaseView(true);
				pageStack.pop();
				if (mFlipper != null) {
					mFlipper.removeAllViews();
				}
				break;
			case BASE_VIEW_BACK_FROM_BIND_NEW_PHONE:
				setBaseView(true);
				pageStack.pop();
				if (mFlipper != null) {
					mFlipper.removeAllViews();
				}
				break;
			case BASE_VIEW_BACK_FROM_BIND_PHONE:
				setBaseView(true);
				pageStack.pop();
				if (mFlipper != null) {
					mFlipper.removeAllViews();
				}
				break;
			case CHANGE_PWD_BACK_FROM_FORGET_PWD:
				// buildChangePWDView reattaches the flipper if needed and rewires the page,
				// showPrevious moves from index 1 back to 0, and only then is FORGET_PWD popped.
				buildChangePWDView();
				mFlipper.showPrevious();
				pageStack.pop();
				break;
			case FORGET_PWD_BACK_FROM_FIND_PWD:
				buildForgetPWDView();
				mFlipper.showPrevious();
				pageStack.pop();
				break;
			case BASE_VIEW_BACK_FROM_FIND_PWD:
				// unwind find, forget and change pages back to the base view
				setBaseView(true);
				// The three pops rely on the stack order BASE_VIEW, CHANGE_PWD, FORGET_PWD,
				// FIND_PWD, which is the only way to reach the find page, since its entry button
				// is on the forget page and the forget page is opened from the change-password
				// page.
				pageStack.pop();
				pageStack.pop();
				pageStack.pop();
				if (mFlipper != null) {
					mFlipper.removeAllViews();
				}
				break;
			}
		}
	};

	/**
	 * Consumes back-key presses: the down event runs the same switch as the back icon and returns
	 * true even when the stack is empty, while the matching up event and all other keys get the
	 * default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (pageStack.size() >= 1) {
				switch (pageStack.peek()) {
				case BASE_VIEW:
					HTPUserCenterActivity.this.finish();
					break;
				case CHANGE_PWD:
					innerHandler.sendEmptyMessage(BASE_VIEW_BACK_FROM_CHANGE_PWD);
					break;
				case FORGET_PWD:
					innerHandler
							.sendEmptyMessage(CHANGE_PWD_BACK_FROM_FORGET_PWD);
					break;
				case FIND_PWD:
					innerHandler
							.sendEmptyMessage(FORGET_PWD_BACK_FROM_FIND_PWD);
					break;
				case BIND_PHONE:
					innerHandler
							.sendEmptyMessage(BASE_VIEW_BACK_FROM_BIND_PHONE);
					break;
				case BINDE_NEW_PHONE:
					innerHandler
							.sendEmptyMessage(BASE_VIEW_BACK_FROM_BIND_NEW_PHONE);
					break;
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Page identifiers kept in pageStack; BINDE_NEW_PHONE is the replace-phone page.
	 */
	public enum PAGE_CENTER {
		BASE_VIEW, CHANGE_PWD, FORGET_PWD, FIND_PWD, BIND_PHONE, BINDE_NEW_PHONE
	}

	/**
	 * Reports landscape unless the configuration says portrait, so an undefined or square
	 * orientation also counts as landscape; context must already be set.
	 */
	public boolean isLandscape() {
		Configuration mConfiguration = context.getResources()
				.getConfiguration();
		int ori = mConfiguration.orientation;
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			return false;
		}
		return true;
	}
}
