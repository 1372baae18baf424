/*
 * Runs a guest-account flow inside a ViewFlipper hosted by the login activity. It has three pages:
 * a register page prefilled with a generated name and random password, a page showing the created
 * credentials, and a page that binds a phone number using an SMS code. Forward and back moves are
 * posted as messages to ownHandler, which keeps the activity's static pageStack in step with the
 * flipper. Network listeners cancel the progress dialog and store the returned user in
 * HTPDataCenter and the local database. After a successful registration, mUserName and mPassWord
 * hold the credentials that doLoginAndEnterGame sends later.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zaltevel.platform.activity.HTPPlatformLoginActivity;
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
 * Suppresses the lint warning for inflating each page with a null parent; each page is then
 * attached to the flipper by hand.
 */
@SuppressLint("InflateParams")  
public class HTCustomerLoginView {
    private HTPPlatformLoginActivity context;
    /**
     * Receives navigation and close requests for the activity: back to the first login page, show
     * the statement dialog, and finish.
     */
    private Handler activityHandler;
    /**
     * Handles this view's own page changes; it is built with no Looper argument, so it binds to
     * the looper of the thread running the constructor.
     */
    private Handler ownHandler;
	private View baseView;
	private View registerView;
	private View registerCompleteView;
	private View bindPhoneNumberView;
	private LinearLayout container;
	private EditText nameET;
	private EditText pwET;
	/**
	 * Replaced by a new instance on every initFliper call; the page views themselves are inflated
	 * once and reused across flippers.
	 */
	private ViewFlipper mFlipper;
    private RelativeLayout.LayoutParams flipperparams;
    /**
     * Set only after registration succeeds and null before then; the complete page displays these
     * and doLoginAndEnterGame posts them.
     */
    private String mUserName;
    private String mPassWord;
    /**
     * Message codes for ownHandler; ENTER_GAME is accepted but does nothing.
     */
    public final int ENTER_REGISTER_COMPLETE = 3;
    public final int ENTER_BIND_PHONE_NUMBER = 4;
    public final int ENTER_GAME = 5;
    public final int REGISTER_COMPLETE_BACK_FROM_BIND_PHONE_NUMBER = 6;
    /**
     * Result of the post-registration screenshot; it starts true, so the complete page shows the
     * normal hint unless a save has failed.
     */
    private boolean isSaved = true;
    /**
     * Follows the agreement checkbox and starts true; registration is only attempted while it is
     * true.
     */
    private boolean isAgree = true;
	
	public HTCustomerLoginView(HTPPlatformLoginActivity context, Handler handler) {
		this.context = context;
		this.activityHandler = handler;
		this.ownHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case ENTER_REGISTER_COMPLETE:
				    // Comparing the top of pageStack first means a repeated message, such as from
				    // a double tap, neither pushes the page twice nor flips past it.
				    if( HTPPlatformLoginActivity.pageStack.peek() != HTPPlatformLoginActivity.PAGE.HTCUSTOMERCOMPLETE ){
	                    HTPPlatformLoginActivity.pageStack.push( HTPPlatformLoginActivity.PAGE.HTCUSTOMERCOMPLETE );
	                    // Rebuilt on every entry so the account and password text reflect the
	                    // latest registration.
	                    buildRegisterComplete();
	                    // The page view is reused, and adding a view that already has a parent
	                    // throws IllegalStateException, so it is added only once.
	                    if(registerCompleteView.getParent() == null){
	                        mFlipper.addView(registerCompleteView);
	                    }
	                    mFlipper.showNext();
				    }
				    break;
				case ENTER_BIND_PHONE_NUMBER:
				    // Same guard as above: the bind page is pushed and shown only when it is not
				    // already on top.
				    if( HTPPlatformLoginActivity.pageStack.peek() != HTPPlatformLoginActivity.PAGE.HTCUSTOMERBINDPHONE ){
				        HTPPlatformLoginActivity.pageStack.push( HTPPlatformLoginActivity.PAGE.HTCUSTOMERBINDPHONE );
                        buildBindPhoneNumber();
                        if ( bindPhoneNumberView.getParent() == null ) {
                            mFlipper.addView(bindPhoneNumberView);
                        }
                        mFlipper.showNext();
                    }
				    break;
				case REGISTER_COMPLETE_BACK_FROM_BIND_PHONE_NUMBER:
	                // Going back rebuilds the complete page and slides back one child, then pops
	                // only when the bind page is on top; for example, a stack ending COMPLETE,
	                // BINDPHONE ends COMPLETE afterwards.
	                if( HTPPlatformLoginActivity.pageStack.peek() != HTPPlatformLoginActivity.PAGE.HTCUSTOMERCOMPLETE ){
	                    buildRegisterComplete();
                        mFlipper.showPrevious();
                        if (HTPPlatformLoginActivity.pageStack.peek() == HTPPlatformLoginActivity.PAGE.HTCUSTOMERBINDPHONE)
                            HTPPlatformLoginActivity.pageStack.pop();
                    }
	                break;
				case ENTER_GAME:
				    break;
				}
			}
		};
	}

	/**
	 * Returns the inflated root, which is null until createView has run.
	 */
	public View getFrameBound() {
		return baseView;
	}
	
	public Handler getOwnHandler(){
	    return ownHandler;
	}

	/**
	 * Must run before any page builder, because it sets container and creates the flipper;
	 * baseView is inflated only on the first call.
	 */
	public void createView() {
		if (baseView == null)
			baseView = context.getLayoutInflater().inflate(HTPUtils.getLayoutByR(context, "htp_base_login_view"),
					null);
		container = (LinearLayout) baseView.findViewById(HTPUtils.getViewByR(context, "base_login_view_container"));
		initFliper();
	}
	
	private void initFliper() {
        // Clearing the previous flipper detaches the reused page views so they can be added to the
        // new flipper without a parent conflict.
        if( mFlipper != null )
            mFlipper.removeAllViews();
        mFlipper = new ViewFlipper(context) {
            @Override
            public void showNext() {
                mFlipper.setOutAnimation(AnimationUtils.loadAnimation( HTCustomerLoginView.this.context, HTPUtils.getAnimByR( HTCustomerLoginView.this.context, "htp_slideout_left") ));
                mFlipper.setInAnimation(AnimationUtils.loadAnimation( HTCustomerLoginView.this.context, HTPUtils.getAnimByR( HTCustomerLoginView.this.context, "htp_slidein_left") ));
                super.showNext();
            }
            @Override
            public void showPrevious() {
                mFlipper.setOutAnimation(AnimationUtils.loadAnimation( HTCustomerLoginView.this.context, HTPUtils.getAnimByR( HTCustomerLoginView.this.context, "htp_slideout_right") ));
                mFlipper.setInAnimation(AnimationUtils.loadAnimation( HTCustomerLoginView.this.context, HTPUtils.getAnimByR( HTCustomerLoginView.this.context, "htp_slidein_right") ));
                super.showPrevious();
            }
        };
        // Centres the flipper in both directions at its content size.
        flipperparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        flipperparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        flipperparams.addRule(RelativeLayout.CENTER_VERTICAL);
        mFlipper.setLayoutParams(flipperparams);
        container.addView(mFlipper);
        buildRegisterView();
        mFlipper.addView(registerView);
        // With a single child, showNext wraps from index 0 back to index 0, so the register page
        // stays shown and plays the slide-in animation.
        mFlipper.showNext();
    }
	
	/**
	 * The layout is inflated once, but listeners and prefilled values are reapplied on every call.
	 */
	private void buildRegisterView(){
	    if (registerView == null)
            registerView =  context.getLayoutInflater().inflate(HTPUtils.getLayoutByR(context, "htp_customer_register_view"), null);
	    ImageView HTCustomerBack = (ImageView) registerView.findViewById(HTPUtils.getViewByR(context, "custom_regist_back"));
	    HTCustomerBack.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // The back arrow hands control to the activity rather than changing pages here.
	            activityHandler.sendEmptyMessage(HTPPlatformLoginActivity.FIRST_LOGIN_BACK_FROM_CUSTOMER_LOGIN);
	        }
	    });
	    nameET = (EditText) registerView.findViewById(HTPUtils.getViewByR(context, "register_account_et"));
	    // Each build replaces anything the user typed with a fresh generated name and a random
	    // password.
	    nameET.setText(HTPUtils.getAutoCreateUserName());
        pwET = (EditText) registerView.findViewById(HTPUtils.getViewByR(context, "register_password_et"));
        pwET.setText(HTPUtils.getRandomPassword());
        // Returning false leaves the touch to the EditText, so focus and cursor placement still
        // work after the cursor is made visible.
        pwET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pwET.setCursorVisible(true);
                return false;
            }
        });
        CheckBox checkBox = (CheckBox)registerView.findViewById(HTPUtils.getViewByR(context, "htp_checkBox"));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    isAgree = true;
                }else{
                    isAgree = false;
                }
            }
        });
        // The register button hides the keyboard first, then registers only if the agreement box
        // is checked; otherwise it shows a toast.
        Button coustomerLogin = (Button)registerView.findViewById(HTPUtils.getViewByR(context, "ht_customer_register_bt"));
        coustomerLogin.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                //在注册页面隐藏键盘
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pwET.getWindowToken(), 0);
                if(isAgree){
                    checkRegisterInputPrams(nameET, pwET, context);
                }else{
                    HTPUtils.doShowToast(HTPUtils.getStringByR(context, "htp_please_read"));
                }
            }
        });
        TextView statementTV = (TextView)registerView.findViewById(HTPUtils.getViewByR(context, "htp_statement_tv"));
        statementTV.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                activityHandler.sendEmptyMessage(HTPPlatformLoginActivity.SHOW_STATEMENT_DAILOG);
            }
        });
        LinearLayout policy = (LinearLayout) registerView.findViewById(HTPUtils.getViewByR(context, "htp_policy_linear"));
        // INVISIBLE hides the policy row but keeps its space in the layout, so the rest of the
        // page does not shift.
        if (HTPUtils.isNullOrEmpty(HTPConsts.POLICY_URL)) {
            policy.setVisibility(View.INVISIBLE);
        } else {
            policy.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Reads mUserName and mPassWord, so it is only meaningful after a registration has set them.
	 */
	private void buildRegisterComplete(){
	    if(registerCompleteView == null) 
	        registerCompleteView = context.getLayoutInflater().inflate(HTPUtils.getLayoutByR(context, "htp_customer_register_enter_view"), null);
        TextView uName = (TextView) registerCompleteView.findViewById( HTPUtils.getViewByR(context, "htp_uname_tv") );  
        TextView uPwd = (TextView) registerCompleteView.findViewById( HTPUtils.getViewByR(context, "htp_upw_tv") );    
        uName.setText(HTPUtils.getStringByR(context, "htp_account") + mUserName);   
        uPwd.setText(HTPUtils.getStringByR(context, "htp_pwd") + mPassWord);
        TextView savePhoto = (TextView)registerCompleteView.findViewById(HTPUtils.getViewByR(context, "ht_save_photo_tv"));
        // A failed screenshot turns the hint into a red warning; otherwise the hint is gray text.
        if(!isSaved){
            savePhoto.setText(HTPUtils.getStringByR(context, "htp_save_false"));
            savePhoto.setTextColor(Color.RED);
        }else{
            savePhoto.setText(HTPUtils.getStringByR(context, "htp_save_photo"));
            savePhoto.setTextColor(Color.parseColor("#888888"));
        }
        
        Button bindPhone = (Button) registerCompleteView.findViewById(HTPUtils.getViewByR(context, "customer_bind_phone"));
        bindPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting a message instead of flipping directly lets the handler's pageStack
                // guard apply.
                ownHandler.sendEmptyMessage(ENTER_BIND_PHONE_NUMBER);
            }
        });
        Button enter = (Button) registerCompleteView.findViewById(HTPUtils.getViewByR(context, "customer_login_enter"));
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLoginAndEnterGame();
            }
        });
	}
	
	/**
	 * Inflates the bind page once and rebinds its controls on each call, including a new countdown
	 * each time.
	 */
	private void buildBindPhoneNumber(){
	    if(bindPhoneNumberView == null) 
	        bindPhoneNumberView = context.getLayoutInflater().inflate(HTPUtils.getLayoutByR(context, "htp_bind_phone_view"), null); 
	    ImageView BindPhoneBack = (ImageView) bindPhoneNumberView.findViewById(HTPUtils.getViewByR(context, "htp_bind_phone_back"));
	    // Leaving the bind page asks for confirmation; OK skips binding and logs in with the saved
	    // credentials, and Cancel stays on the page.
	    BindPhoneBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
               alertDialog.setTitle("提示");
               alertDialog.setPositiveButton(HTPUtils.getStringByR(context, "htp_OK"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                doLoginAndEnterGame();
                            }
                        });
               alertDialog.setNegativeButton(HTPUtils.getStringByR(context, "htp_Cancel"),
                       new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               dialog.dismiss();
                           }
                       });
               alertDialog.setMessage(HTPUtils.getStringByR(context, "htp_cancel_bind_phone"));
               alertDialog.show();
            }
        });
	    final EditText phoneET = (EditText) bindPhoneNumberView.findViewById(HTPUtils.getViewByR(context, "htp_binde_phone_et"));
	    final EditText verfyET = (EditText) bindPhoneNumberView.findViewById(HTPUtils.getViewByR(context, "htp_binde_verfy_et"));
	    final TextView verfy_tv = (TextView) bindPhoneNumberView.findViewById(HTPUtils.getViewByR(context, "htp_bind_get_verfy_code"));
	    // The countdown is built with a 60000 ms total and a 1000 ms step, i.e. sixty ticks, and
	    // is started only after the server accepts the SMS request.
	    final MyCountDownBt countDownBt = new MyCountDownBt(verfy_tv, 60000L, 1000L);
	    verfy_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone number is read at click time; "bindmobile" is passed as the SMS type.
                getPhoneVerfyCode(phoneET.getText().toString(), "bindmobile", countDownBt);
            }
        });
	    Button BindPhoneBT = (Button) bindPhoneNumberView.findViewById(HTPUtils.getViewByR(context, "ht_bind_phone_btn"));
	    BindPhoneBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBindPhone(phoneET.getText().toString(), verfyET.getText().toString());
            }
        });
	    
	}
	
	/**
	 * An empty number only shows a toast and sends no request; otherwise a progress dialog stays
	 * up until either callback cancels it.
	 */
	private void getPhoneVerfyCode(String number, String type, final MyCountDownBt countDownBt){
	    if( HTPUtils.isNullOrEmpty( number ) ){
            Toast.makeText(context, HTPUtils.getStringByR( context, "htp_please_input_phone" ), Toast.LENGTH_SHORT).show();
        }else{
            HTPUtils.doShowProgressDialog( context, HTPUtils.getStringByR( context, "htp_get_ing" ));
            Map<String,String> map = new HashMap<String, String>();
            map.put("mobile", number);
            map.put("type", type);
            String url = "http://api.gameplatform.example/user/sendSms";
            HTPNullResponeParser phoneParser = new HTPNullResponeParser();
            phoneParser.post(url, map,  new HTPRequestListener() {
                
                @Override
                public void onFailed( HTPError error ) {
                    HTPUtils.doCancelProgressDialog(context);
                    HTPUtils.doShowToast(error.message);
                }
                
                @Override
                public void onCompleted( HTPHttpEntity httpEntity ) {
                    HTPUtils.doCancelProgressDialog( context );
                    // A transport success can still carry a server refusal, so the countdown
                    // starts only when isCompleted is set; otherwise the server message is shown.
                    if( httpEntity.isCompleted ){
                        countDownBt.start();
                        HTPUtils.doShowToast( HTPUtils.getStringByR( context, "htp_send_verfy_success") );
                        
                    }else{
                        HTPUtils.doShowToast( httpEntity.message );
                    }
                }
            });
        }
	}
	
	/**
	 * Looks up the stored record for HTPDataCenter's current user before checking input, so a user
	 * must already be set, which registration does on success.
	 */
	private void doBindPhone(String number, String verfyCode){
	    HTPDBUser dbUser = HTPDBHelper.getInstance().queryWithUserName(HTPDataCenter.getInstance().mUser.userName);
	    // Phone is checked before the code, and only the first missing field is reported.
	    if( HTPUtils.isNullOrEmpty( number ) ){
            Toast.makeText(context, HTPUtils.getStringByR( context, "htp_please_input_phone" ), Toast.LENGTH_SHORT).show();
        }else if( HTPUtils.isNullOrEmpty(verfyCode)){
            Toast.makeText(context, HTPUtils.getStringByR( context, "htp_please_input_verfy_code" ), Toast.LENGTH_SHORT).show();
        }else{
            HTPUtils.doShowProgressDialog( context, HTPUtils.getStringByR( context, "htp_bind_ing" ));
            Map<String,String> map = new HashMap<String, String>();
            map.put("mobile", number);
            map.put("vercode", verfyCode);
            map.put("uid", dbUser.userId);
            map.put("username", dbUser.userName);
            // The sign is the MD5 of userId, key, number, key, code concatenated in that order;
            // changing the order or any piece changes the digest.
            map.put("sign", HTPUtils.getMD5(dbUser.userId + HTPUtils.getStringByR(context, "htp_bind_key") + number + HTPUtils.getStringByR(context, "htp_bind_key") + verfyCode));
            String url = "http://api.gameplatform.example/user/mobileBind";
            HTPNullResponeParser phoneParser = new HTPNullResponeParser();
            phoneParser.post(url, map,  new HTPRequestListener() {
                
                @Override
                public void onFailed( HTPError error ) {
                    HTPUtils.doCancelProgressDialog(context);
                    HTPUtils.doShowToast( error.message );
                }
                
                @Override
                public void onCompleted( HTPHttpEntity httpEntity ) {
                    HTPUtils.doCancelProgressDialog( context );
                    if( httpEntity.isCompleted ){
                        HTPUtils.doShowToast( HTPUtils.getStringByR( context, "htp_bind_success" ) );
                        // A successful bind logs in straight away with the registered credentials.
                        doLoginAndEnterGame();
                    }else{
                        HTPUtils.doShowToast( httpEntity.message );
                    }
                }
            });
        }
	}
	
	
	/**
	 * Validates in a fixed order and stops at the first failure with its own toast. Examples:
	 * "9abc" fails the leading-letter rule; "ab c" passes that but fails the character set; "abc"
	 * passes both but is under 4 characters; a password of "12345" fails the 6 to 16 rule.
	 */
	private void checkRegisterInputPrams(EditText userNameEt, EditText loginPassworded, final Context context) {
        final String userName = userNameEt.getText().toString();
        final String password = loginPassworded.getText().toString();
        if( HTPUtils.isNullOrEmpty(userName) ){
            HTPUtils.doShowToast( HTPUtils.getStringByR(context, "htp_account_cannot_null") );
            return;
        }
        if( HTPUtils.isNullOrEmpty(password) ){
            HTPUtils.doShowToast( HTPUtils.getStringByR(context, "htp_pwd_cannot_null") );
            return;
        }
        // Only the first character is checked here; the characters after it are checked by the
        // next pattern.
        if( !userName.matches("^[a-zA-Z]{1}.{0,}$") ){
            HTPUtils.doShowToast( HTPUtils.getStringByR(context, "htp_account_start_with_letter") );
            return;
        }
        // Allows letters, digits, underscore, dot and hyphen.
        if( !userName.matches("^[a-zA-Z0-9_.-]{1,}$") ){
            HTPUtils.doShowToast( HTPUtils.getStringByR(context, "htp_account_letter_with_number") );
            return;
        }
        if( !userName.matches("^.{4,16}$") ){
            HTPUtils.doShowToast( HTPUtils.getStringByR(context, "htp_account_length") );
            return;
        }
        if( !password.matches("^.{6,16}$") ){
            HTPUtils.doShowToast( HTPUtils.getStringByR(context, "htp_pwd_length") );
            return;
        }
        HTPUtils.doShowProgressDialog( context, HTPUtils.getStringByR(context, "htp_is_registering") );
        Map<String,String> map = new HashMap<String, String>();
        map.put("username", userName);
        map.put("password", password);
        String url = "https://api.gameplatform.example/user/reg";
        HTPRegisterParser registerParser = new HTPRegisterParser();
        registerParser.post( url, map, new HTPRequestListener() {
            @Override
            public void onFailed( HTPError error ) {
                HTPUtils.doCancelProgressDialog(context);
                HTPUtils.doShowToast(error.message);
            }
            @Override
            public void onCompleted( HTPHttpEntity httpEntity ) {
                HTPUtils.doCancelProgressDialog( context );
                if( httpEntity.isCompleted ){
                    // The cast relies on HTPRegisterParser putting an HTPUser in the entity's
                    // object on success.
                    HTPUser user = (HTPUser) httpEntity.object;
                    HTPDataCenter.getInstance().mUser = user;
                    HTPDBUser dbUser = new HTPDBUser();
                    dbUser.userId = user.userId;
                    dbUser.userName = user.userName;
                    // The local record keeps an empty password; the token and time come from the
                    // server response.
                    dbUser.password = "";
                    dbUser.ltime = user.ltime;
                    dbUser.ltoken = user.ltoken;
                    dbUser.mobile = user.mobile;
                    HTPDBHelper.getInstance().update(dbUser);
                    // The screenshot file is named userId_userName.png, e.g. "12_abcd.png"; its
                    // boolean result chooses the hint colour on the complete page.
                    isSaved = HTPUtils.snapshoot((Activity) context, dbUser.userId + "_" + dbUser.userName + ".png");
                    // Saved before the message is posted, because buildRegisterComplete and
                    // doLoginAndEnterGame read these fields.
                    mUserName = userName;
                    mPassWord = password;
                    ownHandler.sendEmptyMessage(ENTER_REGISTER_COMPLETE);
                }else{
                    HTPUtils.doShowToast( httpEntity.message );
                }
            }
        });
    }
	
	/**
	 * Logs in with the credentials saved at registration; no dialog is opened here, but both
	 * callbacks cancel any progress dialog still showing.
	 */
	private void doLoginAndEnterGame() {
	    Map<String,String> map = new HashMap<String, String>();
        map.put("username", mUserName);
        map.put("password", mPassWord);
        String url = "https://api.gameplatform.example/user/login";
        HTPLoginParser loginParser = new HTPLoginParser();
        loginParser.post( url, map, new HTPRequestListener() {
            @Override
            public void onFailed( HTPError error ) {
                HTPUtils.doCancelProgressDialog(context);
                HTPUtils.doShowToast(error.message);
            }
            @Override
            public void onCompleted( HTPHttpEntity httpEntity ) {
                HTPUtils.doCancelProgressDialog( context );
                // On success, the user is stored the same way as after registration, the optional
                // static listener is told, and the activity is asked to finish.
                if( httpEntity.isCompleted ){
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
                    // The listener is static on the activity and may be absent, so it is checked
                    // for null before use.
                    if( HTPPlatformLoginActivity.mLoginListener != null ){
                        HTPPlatformLoginActivity.mLoginListener.onLoginCompleted(user);
                    }
                    if(activityHandler != null){
                    	activityHandler.sendEmptyMessage(HTPPlatformLoginActivity.ACTIVITY_FINISH);
                    }
                }else{
                    HTPUtils.doShowToast( httpEntity.message );
                }
            }
        });
	}
	
	/**
	 * Regenerates the prefilled account and password; this needs buildRegisterView to have run,
	 * since nameET and pwET are set there.
	 */
	public void setAccount(){
	    nameET.setText(HTPUtils.getAutoCreateUserName());
	    pwET.setText(HTPUtils.getRandomPassword());
	}
}
