/*
 * Runs the account login screens inside a login activity: sign-in, sign-up, a post-sign-up
 * summary, phone binding and a forgotten-account page that leads on to a phone login view. Every
 * screen sits in one ViewFlipper, and each move between screens goes through ownHandler, which
 * pushes or pops the activity's static pageStack and adds or removes flipper children so that
 * showNext and showPrevious land on the right page. The build methods inflate each page once and
 * rewire its listeners every time it is entered. Network calls post form maps through parser
 * classes; a successful login or sign-up stores the user in HTPDataCenter and HTPDBHelper, and the
 * activity is told to finish through activityHandler.
 */
package com.zaltevel.platform.activity.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zaltevel.platform.activity.HTPPlatformLoginActivity;
import com.zaltevel.platform.activity.HTPPlatformLoginActivity.PAGE;
import com.zaltevel.platform.common.HTPConsts;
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
import com.zaltevel.platform.request.HTPRegisterParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Handler subclasses are created as anonymous inner classes, which is what the lint suppression
 * covers. Call createView once, after construction, before the view returned by getFrameBound is
 * shown.
 */
@SuppressLint("HandlerLeak")
public class HTHTLoginView {
	/**
	 * Used for inflating, resources, system services and dialogs, and cast to Activity for the
	 * sign-up snapshot.
	 */
	private HTPPlatformLoginActivity context;
	private View baseView;
	private LinearLayout container;
	private RelativeLayout.LayoutParams flipperparams;
	private View htLoginView;
	private View htRegisterView;
	private View htRegisterCompleteView;
	private View htBindPhoneView;
	private View htForgetView;
	/**
	 * Created lazily on the first entry to the phone login page; the handler cases that forward to
	 * it assume it already exists.
	 */
	private HTPhoneLoginView htPhoneLoginView;
	/**
	 * The only container for the pages; its child order decides which page showNext and
	 * showPrevious reach.
	 */
	private ViewFlipper mFlipper;
	
	/**
	 * Set only after a successful sign-up, then read by the summary page, the bind-phone flow and
	 * its skip dialog to log straight in.
	 */
	private String mUserName;	
	private String mPassWord;	
	
	/**
	 * Message codes for ownHandler; 1 to 5 move forward to a page, 7 to 12 go back, 6 has no case
	 * and falls to default, and 13 asks the activity for the privacy dialog.
	 */
	public final int ENTER_HT_REGISTER_COMPLETE_VIEW = 1;
	public final int ENTER_HT_BIND_PHONE_VIEW = 2;
	public final int ENTER_HT_REGISTER_VIEW = 3;
	public final int ENTER_HT_FORGET_VIEW = 4;
	public final int ENTER_HT_POHONE_LOGIN_VIEW = 5;
	public final int ENTER_GAME = 6;
	public final int HT_LOGIN_VIEW_BACK_FROM_HT_REGISTER_VIEW = 7;
	public final int HT_LOGIN_VIEW_BACK_FROM_HT_FORGET_VIEW = 8;
	public final int HT_FORGET_VIEW_BACK_FROM_HT_PHONE_VIEW = 9;
	public final int HT_FORGET_PHONE_VIEW_BACK_FROM_HT_PHONE_REGISTER_VIEW = 10;
	public final int HT_FORGET_PHONE_VIEW_BACK_FROM_HT_PHONE_VERFY_VIEW = 11;
	public final int HT_FORGET_PHONE_VIEW_BACK_FROM_HT_PHONE_REGISTER_COMPLETE_VIEW = 12;
	public final int SHOW_PRIVACY_STATEMENTE = 13;
	
	/**
	 * Result of saving the sign-up snapshot; when false the summary page shows a red warning
	 * instead of the grey note.
	 */
	private boolean isSaved = true;
	/**
	 * Mirrors the sign-up terms checkbox; sign-up is refused with a toast while it is false.
	 */
	private boolean isAgree = true;
	
	/**
	 * Owned by the activity; receives the back-to-first-login, statement-dialog and finish codes.
	 */
	private Handler activityHandler;
	/**
	 * Handed to HTPhoneLoginView at construction, so that view can post these same codes back
	 * here.
	 */
	private Handler ownHandler;
	
	public HTHTLoginView(HTPPlatformLoginActivity context, Handler handler) {
		this.context = context;
		this.activityHandler = handler;
		// All page changes run here on the thread that built this object, so pageStack and the
		// flipper are only changed in message order.
		ownHandler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Forward cases skip any work when the target page is already on top of pageStack,
				// so a double tap cannot push the same page twice or flip past it.
				switch (msg.what) {
				case ENTER_HT_REGISTER_COMPLETE_VIEW:
					if (HTPPlatformLoginActivity.pageStack.peek() != PAGE.HTLOGINREGISTERCOMPLETE) {
						HTPPlatformLoginActivity.pageStack.push(PAGE.HTLOGINREGISTERCOMPLETE);
						buildRegisterCompleteView();
						// A page stays attached once added; checking the parent avoids adding the
						// same view twice, which ViewGroup would reject.
						if (htRegisterCompleteView.getParent() == null) {
							mFlipper.addView(htRegisterCompleteView);
						}
						// The new page was added right after the current one, so showNext lands on
						// it; for example login at index 0 and register at 1 moves the display
						// from 0 to 1.
						mFlipper.showNext();
					}
					break;
				case ENTER_HT_BIND_PHONE_VIEW:
					if (HTPPlatformLoginActivity.pageStack.peek() != PAGE.HTLOGINBIND) {
						HTPPlatformLoginActivity.pageStack.push(PAGE.HTLOGINBIND);
						buildBindePhoneView();
						if (htBindPhoneView.getParent() == null) {
							mFlipper.addView(htBindPhoneView);
						}
						mFlipper.showNext();
					}
					break;
				// Sign-up is reached from the login page, so any forget or phone login page still
				// attached is removed first, leaving the register page directly after login.
				case ENTER_HT_REGISTER_VIEW:
					if (HTPPlatformLoginActivity.pageStack.peek() != PAGE.HTLOGINREGISTER) {
						HTPPlatformLoginActivity.pageStack.push(PAGE.HTLOGINREGISTER);
						buildRegisterView();
						// getFrameBound returns null until the phone view's createView has run, so
						// this null check only holds once that view was built.
						if(htPhoneLoginView != null && htPhoneLoginView.getFrameBound().getParent() != null){
							mFlipper.removeView(htPhoneLoginView.getFrameBound());
						}
						if(htForgetView != null && htForgetView.getParent() != null){
							mFlipper.removeView(htForgetView);
						}
						if (htRegisterView.getParent() == null) {
							mFlipper.addView(htRegisterView);
						}
						mFlipper.showNext();
					}
					break;
				// Same idea as sign-up in reverse: a left-over register page or phone login page
				// is dropped so the forget page becomes index 1, right after login.
				case ENTER_HT_FORGET_VIEW:
					if (HTPPlatformLoginActivity.pageStack.peek() != PAGE.HTLOGINFORGET) {
						HTPPlatformLoginActivity.pageStack.push(PAGE.HTLOGINFORGET);
						buildForgetView();
						if(htRegisterView != null && htRegisterView.getParent() != null){
							mFlipper.removeView(htRegisterView);
						}
						if(htPhoneLoginView != null && htPhoneLoginView.getFrameBound().getParent() != null){
							mFlipper.removeView(htPhoneLoginView.getFrameBound());
						}
						if (htForgetView.getParent() == null) {
							mFlipper.addView(htForgetView);
						}
						mFlipper.showNext();
					}
					break;
				// The phone login frame is appended after the forget page, e.g. login 0, forget 1,
				// phone 2, and showNext moves from 1 to 2.
				case ENTER_HT_POHONE_LOGIN_VIEW:
					if (HTPPlatformLoginActivity.pageStack.peek() != PAGE.HTPHONE) {
						HTPPlatformLoginActivity.pageStack.push(PAGE.HTPHONE);
						buildPhoneLoginView();
						if (htPhoneLoginView.getFrameBound().getParent() == null) {
							mFlipper.addView(htPhoneLoginView.getFrameBound());
						}
						mFlipper.showNext();
					}
					break;
					
				// Back cases rewire the login page, slide back one child, then pop only if the
				// page being left is on top, so a stack already changed elsewhere is not popped
				// twice.
				case HT_LOGIN_VIEW_BACK_FROM_HT_REGISTER_VIEW:
					if (HTPPlatformLoginActivity.pageStack.peek() != PAGE.HTLOGINT) {
						buildHtLoginView();
						mFlipper.showPrevious();
						// The register page stays attached, so the next entry to sign-up finds it
						// at index 1 without re-adding.
						if(HTPPlatformLoginActivity.pageStack.peek() == PAGE.HTLOGINREGISTER)
							HTPPlatformLoginActivity.pageStack.pop();
					}
					break;
				case HT_LOGIN_VIEW_BACK_FROM_HT_FORGET_VIEW:
					if (HTPPlatformLoginActivity.pageStack.peek() !=  PAGE.HTLOGINT) {
						buildHtLoginView();
						mFlipper.showPrevious();
						if(HTPPlatformLoginActivity.pageStack.peek() == PAGE.HTLOGINFORGET)
							HTPPlatformLoginActivity.pageStack.pop();
					}
					break;
					
				// Returns from the phone login frame to the forget page and resets the phone
				// view's inner flipper so it opens on its first page next time.
				case HT_FORGET_VIEW_BACK_FROM_HT_PHONE_VIEW:
					if(HTPPlatformLoginActivity.pageStack.peek() != PAGE.HTLOGINFORGET){
						buildForgetView();
						mFlipper.showPrevious();
						// Needs htPhoneLoginView to exist, which holds only after
						// ENTER_HT_POHONE_LOGIN_VIEW has been handled at least once.
						htPhoneLoginView.initFliper();
						if(HTPPlatformLoginActivity.pageStack.peek() == PAGE.HTPHONE)
							HTPPlatformLoginActivity.pageStack.pop();
					}
					break;
				// These three back codes are forwarded unchanged to the phone view's own handler
				// as messages 6, 7 and 8, which that view then handles itself.
				case HT_FORGET_PHONE_VIEW_BACK_FROM_HT_PHONE_REGISTER_VIEW:
					htPhoneLoginView.getOwnHandler().sendEmptyMessage(6);
					break;
				case HT_FORGET_PHONE_VIEW_BACK_FROM_HT_PHONE_VERFY_VIEW:
					htPhoneLoginView.getOwnHandler().sendEmptyMessage(7);
					break;
				case HT_FORGET_PHONE_VIEW_BACK_FROM_HT_PHONE_REGISTER_COMPLETE_VIEW:
					htPhoneLoginView.getOwnHandler().sendEmptyMessage(8);
					break;
				// The same activity message the register page's statement link sends directly.
				case SHOW_PRIVACY_STATEMENTE:
					activityHandler.sendEmptyMessage(HTPPlatformLoginActivity.SHOW_STATEMENT_DAILOG);
					break;
				default:
					break;
				}
			};
		};
		
		// Each direction reloads its slide animations before flipping, so forward moves always
		// slide left and back moves slide right, whichever page is involved.
		mFlipper = new ViewFlipper(context) {
			@Override
			public void showNext() {
				// Animations must be set before the super call, because the flip uses whatever in
				// and out animations are set when it runs.
				mFlipper.setOutAnimation(AnimationUtils.loadAnimation(context,
						HTPUtils.getAnimByR(context, "htp_slideout_left")));
				mFlipper.setInAnimation(AnimationUtils.loadAnimation(context,
						HTPUtils.getAnimByR(context, "htp_slidein_left")));
				super.showNext();
			}

			@Override
			public void showPrevious() {
				mFlipper.setOutAnimation(AnimationUtils.loadAnimation(context,
						HTPUtils.getAnimByR(context, "htp_slideout_right")));
				mFlipper.setInAnimation(AnimationUtils.loadAnimation(context,
						HTPUtils.getAnimByR(context, "htp_slidein_right")));
				super.showPrevious();
			}
		};
	}
	
	/**
	 * Null until createView has inflated the base layout.
	 */
	public View getFrameBound() {
		return baseView;
	}
	
	public Handler getOwnHandler() {
		return ownHandler;
	}
	
	/**
	 * The base layout is inflated only once, but the flipper is added to the container on every
	 * call, so this is meant to run once per instance.
	 */
	public void createView() {
		if (baseView == null) {
			baseView = context.getLayoutInflater().inflate(
					HTPUtils.getLayoutByR(context, "htp_base_login_view"),
					null);
		}
		container = (LinearLayout) baseView.findViewById(HTPUtils.getViewByR(
				context, "base_login_view_container"));
		// Wrap-content size centred both ways inside the container.
		flipperparams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		flipperparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		flipperparams.addRule(RelativeLayout.CENTER_VERTICAL);
		mFlipper.setLayoutParams(flipperparams);
		container.addView(mFlipper);
		// Leaves the login page as the single child before the first flip.
		initFliper();
		// With one child, ViewFlipper wraps the index back to 0, so this only plays the slide-in
		// animation for the login page.
		mFlipper.showNext();
	}
	
	/**
	 * Resets the flipper to just the login page; any pushed pages are discarded from the flipper
	 * but pageStack is not touched here.
	 */
	public void initFliper() {
		if(mFlipper != null)
			mFlipper.removeAllViews();
		buildHtLoginView();	
		mFlipper.addView(htLoginView);
	}
	
	/**
	 * Called on every return to the login page; setOnClickListener replaces the previous listener,
	 * so rebuilding never stacks duplicate handlers.
	 */
	public void buildHtLoginView() {

		// Inflated once so text typed into the fields survives leaving and returning to the page.
		if (htLoginView == null) {
			htLoginView = context.getLayoutInflater().inflate(
					HTPUtils.getLayoutByR(context,
							"htp_platform_login_view"), null);
		}
		final EditText userNameEt = (EditText) htLoginView.findViewById(HTPUtils
				.getViewByR(context, "ht_login_account_et"));
		final EditText loginPasswordedEt = (EditText) htLoginView.findViewById(HTPUtils
				.getViewByR(context, "ht_login_password_et"));

		ImageView HTLoginBackIcon = (ImageView) htLoginView.findViewById(HTPUtils
				.getViewByR(context, "ht_login_back"));
		// The back icon leaves this whole view and hands control back to the activity's first
		// login page.
		HTLoginBackIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				activityHandler.sendEmptyMessage(HTPPlatformLoginActivity.FIRST_LOGIN_BACK_FROM_HT_LOGIN);
			}
		});

		Button HTRegisterBt = (Button) htLoginView.findViewById(HTPUtils
				.getViewByR(context, "ht_platform_register_btn"));
		HTRegisterBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ownHandler.sendEmptyMessage(ENTER_HT_REGISTER_VIEW);
			}
		});

		TextView HTForgetAccountBt = (TextView) htLoginView.findViewById(HTPUtils
				.getViewByR(context, "ht_platform_forget_account_bt"));
		HTForgetAccountBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ownHandler.sendEmptyMessage(ENTER_HT_FORGET_VIEW);
			}
		});

		TextView HTForgetPWBt = (TextView) htLoginView.findViewById(HTPUtils
				.getViewByR(context, "ht_platform_forget_pw_bt"));
		HTForgetPWBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ownHandler.sendEmptyMessage(ENTER_HT_FORGET_VIEW);
			}
		});

		TextView htLoginBt = (TextView) htLoginView.findViewById(HTPUtils
				.getViewByR(context, "ht_platform_login_btn"));
		// Hides the keyboard before the request so the progress dialog and toasts are not covered,
		// then logs in with the current field text.
		htLoginBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) HTHTLoginView.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(loginPasswordedEt.getWindowToken(), 0);
				doLoginGame(userNameEt.getText().toString(), loginPasswordedEt.getText().toString());
			}
		});
	}
	
	/**
	 * Like the login builder, the page is inflated once and its listeners are replaced on each
	 * entry.
	 */
	private void buildRegisterView() {
		if (htRegisterView == null) {
			htRegisterView = context.getLayoutInflater().inflate(
					HTPUtils.getLayoutByR(context, "htp_platform_register_view"),
					null);
		}
		final EditText userName = (EditText) htRegisterView.findViewById(HTPUtils
				.getViewByR(context, "ht_register_account_et"));
		final EditText loginPassworded = (EditText) htRegisterView.findViewById(HTPUtils
				.getViewByR(context, "ht_register_password_et"));
		
		ImageView HtRegisterBack = (ImageView) htRegisterView.findViewById(HTPUtils
				.getViewByR(context, "ht_register_back"));
		HtRegisterBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ownHandler.sendEmptyMessage(HT_LOGIN_VIEW_BACK_FROM_HT_REGISTER_VIEW);
			}
		});
		
		CheckBox checkBox = (CheckBox) htRegisterView.findViewById(HTPUtils
				.getViewByR(context, "htp_checkBox"));
		// Only tracks the box; the value is checked when the register button is pressed.
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
					isAgree = true;
				else
					isAgree = false;
			}
		});
		
		Button HtRegister = (Button) htRegisterView.findViewById(HTPUtils
				.getViewByR(context, "ht_register_btn"));
		HtRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) HTHTLoginView.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(loginPassworded.getWindowToken(), 0);
				// With the terms accepted, validation and the request run in
				// checkRegisterInputPrams; otherwise only a toast is shown.
				if(isAgree)
					checkRegisterInputPrams(userName, loginPassworded, context);
				else
					HTPUtils.doShowToast(HTPUtils.getStringByR(context, "htp_please_read"));
			}
		});
		
		TextView statementTV = (TextView) htRegisterView.findViewById(HTPUtils
				.getViewByR(context, "htp_statement_tv"));
		statementTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activityHandler.sendEmptyMessage(HTPPlatformLoginActivity.SHOW_STATEMENT_DAILOG);
			}
		});
		
		LinearLayout policy = (LinearLayout) htRegisterView.findViewById(HTPUtils
				.getViewByR(context, "htp_policy_linear"));
		// INVISIBLE keeps the policy row's space in the layout while hiding it when no policy URL
		// is configured.
		if(HTPUtils.isNullOrEmpty(HTPConsts.POLICY_URL)){
			policy.setVisibility(View.INVISIBLE);
		} else {
			policy.setVisibility(View.VISIBLE);
		}
		
		
	}
	
	/**
	 * Rebuilt on each entry so the labels show the latest mUserName, mPassWord and isSaved set by
	 * a successful sign-up.
	 */
	private void buildRegisterCompleteView() {
		if(htRegisterCompleteView == null) {
			htRegisterCompleteView = context.getLayoutInflater().inflate(
					HTPUtils.getLayoutByR(context, "htp_customer_register_enter_view"),
					null);
		}
		TextView uName = (TextView) htRegisterCompleteView.findViewById(HTPUtils
				.getViewByR(context, "htp_uname_tv"));
		TextView uPwd = (TextView) htRegisterCompleteView.findViewById(HTPUtils
				.getViewByR(context, "htp_upw_tv"));
		// Label resource text followed by the raw value, e.g. the account label plus "abcd".
		uName.setText(HTPUtils.getStringByR(context, "htp_account") + mUserName);
		uPwd.setText(HTPUtils.getStringByR(context, "htp_pwd") + mPassWord);
		
		TextView savePhoto = (TextView) htRegisterCompleteView.findViewById(HTPUtils
				.getViewByR(context, "ht_save_photo_tv"));
		// isSaved is the snapshot result from the sign-up callback, which runs before this page is
		// built.
		if(!isSaved) {
			savePhoto.setText(HTPUtils.getStringByR(context, "htp_save_false"));
			savePhoto.setTextColor(Color.RED);
		} else {
			savePhoto.setText(HTPUtils.getStringByR(context, "htp_save_photo"));
			savePhoto.setTextColor(Color.parseColor("#888888"));
		}
		
		// Binding is optional; the enter button logs in right away with the stored sign-up
		// credentials.
		Button bindPhone = (Button) htRegisterCompleteView.findViewById(HTPUtils
				.getViewByR(context, "customer_bind_phone"));
		bindPhone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ownHandler.sendEmptyMessage(ENTER_HT_BIND_PHONE_VIEW);
			}
		});
		Button enter = (Button) htRegisterCompleteView.findViewById(HTPUtils
				.getViewByR(context, "customer_login_enter"));
		enter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				doLoginGame(mUserName, mPassWord);
			}
		});
	}
	
	/**
	 * Reached from the sign-up summary, so the phone binding uses the user that sign-up put in
	 * HTPDataCenter.
	 */
	private void buildBindePhoneView() {
		if(htBindPhoneView == null) {
			htBindPhoneView = context.getLayoutInflater().inflate(
					HTPUtils.getLayoutByR(context, "htp_bind_phone_view"),
					null);
		}
		ImageView BindPhoneBack = (ImageView) htBindPhoneView.findViewById(HTPUtils
				.getViewByR(context, "htp_bind_phone_back"));
		// Leaving the bind page asks for confirmation; OK skips binding and logs in with the
		// sign-up credentials, Cancel keeps the page open.
		BindPhoneBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
				alertDialog.setTitle("提示");
				alertDialog.setPositiveButton(HTPUtils.getStringByR(context, "htp_OK"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								doLoginGame(mUserName, mPassWord);
							}
						});
				alertDialog.setNegativeButton(
						HTPUtils.getStringByR(context, "htp_Cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				alertDialog.setMessage(HTPUtils.getStringByR(context, "htp_cancel_bind_phone"));
				alertDialog.show();
			}
		});
		final EditText phoneET = (EditText) htBindPhoneView.findViewById(HTPUtils
				.getViewByR(context, "htp_binde_phone_et"));
		final EditText verfyET = (EditText) htBindPhoneView.findViewById(HTPUtils
				.getViewByR(context, "htp_binde_verfy_et"));
		
		TextView verfy_tv = (TextView) htBindPhoneView.findViewById(HTPUtils
				.getViewByR(context, "htp_bind_get_verfy_code"));
		// A new countdown over the code link, 60 000 ms long with 1 000 ms ticks, is made each
		// time the page is built and is started only after the SMS request succeeds.
		final MyCountDownBt countDownBt = new MyCountDownBt(verfy_tv, 60 * 1000, 1000);
		verfy_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The "bindmobile" type is sent with the number so the server sends a code for
				// binding.
				getPhoneVerfyCode(phoneET.getText().toString(), "bindmobile", countDownBt);
			}
		});
		
		Button BindPhoneBT = (Button) htBindPhoneView.findViewById(HTPUtils
				.getViewByR(context, "ht_bind_phone_btn"));
		BindPhoneBT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				doBindPhone(phoneET.getText().toString(), verfyET.getText().toString());
			}
		});
	}
	
	/**
	 * The know button resets this view to the login page and also returns control to the
	 * activity's first login page.
	 */
	private void buildForgetView() {
		if (htForgetView == null) {
			htForgetView = context.getLayoutInflater().inflate(
					HTPUtils.getLayoutByR(context, "htp_platform_forgetpw_view"),
					null);
		}
		ImageView HtForgetBack = (ImageView) htForgetView.findViewById(HTPUtils
				.getViewByR(context, "ht_forget_back"));
		HtForgetBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ownHandler.sendEmptyMessage(HT_LOGIN_VIEW_BACK_FROM_HT_FORGET_VIEW);
			}
		});
		Button goToPhoneLogin = (Button) htForgetView.findViewById(HTPUtils
				.getViewByR(context, "ht_goto_phone_login"));
		goToPhoneLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ownHandler.sendEmptyMessage(ENTER_HT_POHONE_LOGIN_VIEW);
			}
		});
		Button knowBT = (Button) htForgetView.findViewById(HTPUtils
				.getViewByR(context, "ht_know_bt"));
		knowBT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Pops the forget page itself, then rebuilds the flipper with only the login page
				// so a later entry starts clean.
				HTPPlatformLoginActivity.pageStack.pop();
				if(mFlipper != null)
					mFlipper.removeAllViews();
				buildHtLoginView();	
				mFlipper.addView(htLoginView);
				activityHandler.sendEmptyMessage(HTPPlatformLoginActivity.FIRST_LOGIN_BACK_FROM_HT_LOGIN);
			}
		});
	}
	
	/**
	 * The phone view is created once and keeps this view's ownHandler; its layout is built only if
	 * it has none yet.
	 */
	private void buildPhoneLoginView() {
		if (htPhoneLoginView == null) {
			htPhoneLoginView = new HTPhoneLoginView(context, ownHandler);
		}
		if (htPhoneLoginView.getFrameBound() == null) {
			htPhoneLoginView.createView();
		}
	}
	
	// 发送短信验证码接口
	private void getPhoneVerfyCode(String number, String type, final MyCountDownBt countDownBt) {
		// An empty number stops here with a toast and no progress dialog; otherwise the dialog
		// stays up until a callback cancels it.
		if (HTPUtils.isNullOrEmpty(number)) {
			Toast.makeText(context,
					HTPUtils.getStringByR(context, "htp_please_input_phone"), Toast.LENGTH_SHORT).show();
			return;
		}
		HTPUtils.doShowProgressDialog(context, HTPUtils.getStringByR(context, "htp_get_ing"));
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", number);
		map.put("type", type);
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
				// The countdown starts only on server success, so a failed send leaves the link
				// clickable for another try.
				if (httpEntity.isCompleted) {
					countDownBt.start();
					HTPUtils.doShowToast(HTPUtils.getStringByR(context, "htp_send_verfy_success"));
				} else {
					HTPUtils.doShowToast(httpEntity.message);
				}
			}
		});
	}
	
	/**
	 * Both fields are checked in order, phone first, and each failure shows its own toast and
	 * sends nothing.
	 */
	private void doBindPhone(String number, String verfyCode) {
		if (HTPUtils.isNullOrEmpty(number)) {
			Toast.makeText(context, HTPUtils.getStringByR(context, "htp_please_input_phone"), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (HTPUtils.isNullOrEmpty(verfyCode)) {
			Toast.makeText(context, HTPUtils.getStringByR(context, "htp_please_input_verfy_code"), Toast.LENGTH_SHORT).show();
			return;
		}
		HTPUtils.doShowProgressDialog(context, HTPUtils.getStringByR(context, "htp_get_ing"));
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", number);
		map.put("vercode", verfyCode);
		map.put("uid", HTPDataCenter.getInstance().mUser.userId);
		map.put("username", HTPDataCenter.getInstance().mUser.userName);
		
		// The signature is the MD5 of uid, key, number, key and code joined with no separator;
		// e.g. uid "42", number "555" and code "1234" hash uid "42" then the key, "555", the key
		// again and "1234".
		String sign = HTPDataCenter.getInstance().mUser.userId + HTPUtils.getStringByR(context, "htp_bind_key") +
				number + HTPUtils.getStringByR(context, "htp_bind_key") + verfyCode;
		map.put("sign", HTPUtils.getMD5(sign));
		
		String url = "http://api.sdk.example/user/mobileBind";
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
					HTPUtils.doShowToast(HTPUtils.getStringByR(context, "htp_bind_success"));
					// A successful bind logs in with the credentials kept from sign-up, so it
					// relies on mUserName and mPassWord being set.
					doLoginGame(mUserName, mPassWord);
				} else {
					HTPUtils.doShowToast(httpEntity.message);
				}
			}
		});
	}
	
	/**
	 * Empty user name or password shows a toast and sends nothing; otherwise a progress dialog
	 * covers the request until a callback cancels it.
	 */
	private void doLoginGame(String userName, String passWord) {
		if (HTPUtils.isNullOrEmpty(userName)) {
			HTPUtils.doShowToast(HTPUtils.getStringByR(context, "htp_account_cannot_null"));
			return;
		}
		
		if (HTPUtils.isNullOrEmpty(passWord)) {
			HTPUtils.doShowToast(HTPUtils.getStringByR(context, "htp_pwd_cannot_null"));
			return;
		}
		HTPUtils.doShowProgressDialog(context, HTPUtils.getStringByR(context, "htp_is_logining"));
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", userName);
		map.put("password", passWord);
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
				// The parsed user is stored in HTPDataCenter before the listener is called, so
				// listener code can read it there.
				if (httpEntity.isCompleted) {
					HTPUser user = (HTPUser) httpEntity.object;
					HTPDataCenter.getInstance().mUser = user;
					HTPDBUser dbUser = new HTPDBUser();
					dbUser.userId = user.userId;
					dbUser.userName = user.userName;
					// The local record keeps the name, token fields and mobile but stores an empty
					// password.
					dbUser.password = "";
					dbUser.ltime = user.ltime;
					dbUser.ltoken = user.ltoken;
					dbUser.mobile = user.mobile;
					HTPDBHelper.getInstance().update(dbUser);					
					// The listener is static on the activity and may be unset; finishing is
					// requested after it has been told.
					if(HTPPlatformLoginActivity.mLoginListener != null){
						HTPPlatformLoginActivity.mLoginListener.onLoginCompleted(user);
					}
					if(activityHandler != null){
						activityHandler.sendEmptyMessage(HTPPlatformLoginActivity.ACTIVITY_FINISH);
					}
				} else {
					HTPUtils.doShowToast(httpEntity.message);
				}
			}
		});
	}
	
	/**
	 * Validates sign-up input, stopping at the first broken rule with its own toast, then posts
	 * the sign-up request.
	 */
	private void checkRegisterInputPrams(EditText userNameEt,
			EditText loginPassworded, final Context context) {
		final String userName = userNameEt.getText().toString();
		final String password = loginPassworded.getText().toString();
		if (HTPUtils.isNullOrEmpty(userName)) {
			HTPUtils.doShowToast(HTPUtils.getStringByR(context, "htp_account_cannot_null"));
			return;
		}
		if (HTPUtils.isNullOrEmpty(password)) {
			HTPUtils.doShowToast(HTPUtils.getStringByR(context, "htp_pwd_cannot_null"));
			return;
		}
		// Rule 1: the first character must be a letter; "9abc" stops here.
		if (!userName.matches("^[a-zA-Z]{1}.{0,}$")) {
			HTPUtils.doShowToast(HTPUtils.getStringByR(context, "htp_account_start_with_letter"));
			return;
		}
		// Rule 2: only letters, digits, underscore, dot and hyphen; "ab c" passes rule 1 but fails
		// here.
		if (!userName.matches("^[a-zA-Z0-9_.-]{1,}$")) {
			HTPUtils.doShowToast(HTPUtils.getStringByR(context, "htp_account_letter_with_number"));
			return;
		}
		// Rule 3: 4 to 16 characters; "abc" fails here, "abcd" passes.
		if (!userName.matches("^.{4,16}$")) {
			HTPUtils.doShowToast(HTPUtils.getStringByR(context, "htp_account_length"));
			return;
		}
		// Password: any 6 to 16 characters, so "12345" fails and "123456" passes.
		if (!password.matches("^.{6,16}$")) {
			HTPUtils.doShowToast(HTPUtils.getStringByR(context, "htp_pwd_length"));
			return;
		}
		
		HTPUtils.doShowProgressDialog(context, HTPUtils.getStringByR(context, "htp_is_registering"));
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", userName);
		map.put("password", password);
		String url = "https://api.sdk.example/user/reg";
		new HTPRegisterParser().post(url, map, new HTPRequestListener() {
			@Override
			public void onFailed(HTPError error) {
				HTPUtils.doCancelProgressDialog(context);
				HTPUtils.doShowToast(error.message);
			}
			
			@Override
			public void onCompleted(HTPHttpEntity httpEntity) {
				HTPUtils.doCancelProgressDialog(context);
				if (httpEntity.isCompleted) {
					HTPUser user = (HTPUser) httpEntity.object;
					HTPDataCenter.getInstance().mUser = user;
					HTPDBUser dbUser = new HTPDBUser();
					dbUser.userId = user.userId;
					dbUser.userName = user.userName;
					dbUser.password = "";
					dbUser.ltime = user.ltime;
					dbUser.ltoken = user.ltoken;
					dbUser.mobile = user.mobile;
					HTPDBHelper.getInstance().update(dbUser);
					// Saves a snapshot named from user id and name, e.g. "42_abcd.png"; the
					// context must be an Activity for this cast to work.
					isSaved = HTPUtils.snapshoot((Activity) context, dbUser.userId + "_" + dbUser.userName + ".png");
					// Credentials are stored before the message is sent so the summary page, built
					// in the handler, reads the new values.
					mUserName = userName;
					mPassWord = password;
					ownHandler.sendEmptyMessage(ENTER_HT_REGISTER_COMPLETE_VIEW);
				} else {
					HTPUtils.doShowToast(httpEntity.message);
				}
			}
		});
	}
}
