/*
 * Shows the returning-player login screen: the account field is filled from the locally stored
 * users, and the fast-login button logs in the selected record. setAccount and the dropdown list
 * both set the shared fields local_user and mUerName, and the button handler reads them. Depending
 * on what the record holds, the button calls either a token-based quick login or a
 * username/password login. Both paths run the same success handling: store the user in
 * HTPDataCenter, rewrite the local record, notify the static login listener, and send message 15
 * to the activity. The dropdown lets the player switch to another stored account or delete one.
 */
package com.zaltevel.platform.activity.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTLoginView {
	/**
	 * Rebuilt by initPopView each time the list is needed; it is also used by the adapter's click
	 * handlers.
	 */
	private PopupWindow mPopView;
	private HTPPlatformLoginActivity context;
	private Handler activityHandler;
	private View baseView;
	/**
	 * Name of the selected account; the adapter compares rows against it to mark the current one.
	 */
	private String mUerName;
	/**
	 * Stored record for the selected account, which decides which login path the button takes; it
	 * starts as an empty record until setAccount or the dropdown replaces it.
	 */
	private HTPDBUser local_user = new HTPDBUser();
	private EditText nameET;

	public HTLoginView(HTPPlatformLoginActivity context, Handler handler) {
		this.context = context;
		this.activityHandler = handler;
	}

	public View getFrameBound() {
		return baseView;
	}

	@SuppressLint("InflateParams")
	public void createView() {
		if (baseView == null) {
			baseView = context.getLayoutInflater().inflate(
					HTPUtils.getLayoutByR(context, "htp_login_view"), null);
		}

		nameET = (EditText) baseView.findViewById(HTPUtils.getViewByR(context,
				"htp_login_account_et"));
		// The field is not editable, so its text comes only from stored records, via setAccount or
		// the dropdown.
		nameET.setEnabled(false);
		// 检测本地是否有
		setAccount();
		// 快速登录
		Button fastLogin = (Button) baseView.findViewById(HTPUtils.getViewByR(
				context, "ht_fast_login_btn"));
		fastLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// 自动将键盘隐藏
				InputMethodManager imm = (InputMethodManager)context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);         
				imm.hideSoftInputFromWindow(nameET.getWindowToken(),0);

				// A record with no password but both ltime and ltoken takes the quick-login path.
				// A record with a password and a username takes the password path. Anything else
				// does nothing on tap.
				if (HTPUtils.isNullOrEmpty(local_user.password) && !HTPUtils.isNullOrEmpty(local_user.ltime) 
						&& !HTPUtils.isNullOrEmpty(local_user.ltoken)) {
					doQuickLogin(nameET.getText().toString());
				}  else if (!HTPUtils.isNullOrEmpty(local_user.password) && !HTPUtils.isNullOrEmpty(local_user.userName)){
					doLoginGame();
				} 

			}
		});

		// 其他帐号登录
		Button orherLogin = (Button) baseView.findViewById(HTPUtils.getViewByR(
				context, "other_login_btn"));
		orherLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Hands over to the activity through message 1; this view does not switch screens
				// itself.
				activityHandler.sendEmptyMessage(HTPPlatformLoginActivity.ENTER_FIRST_LOGIN_FROM_NOTFIRST_LOGIN);
			}
		});

		ImageView arrowIcon = (ImageView) baseView.findViewById(HTPUtils
				.getViewByR(context, "htp_drop_icon_image"));
		arrowIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// 自动将键盘隐藏
				InputMethodManager imm = (InputMethodManager)context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);         
				imm.hideSoftInputFromWindow(nameET.getWindowToken(),0);
				// The list is re-read from the database on every tap, so accounts deleted or added
				// elsewhere are reflected. An empty or null result shows nothing.
				List<HTPDBUser> list = HTPDBHelper.getInstance().query();
				if (list != null && list.size() != 0) {
					initPopView(list);
					if (!mPopView.isShowing()) {
						mPopView.showAsDropDown(nameET);
					} else {
						mPopView.dismiss();
					}
				}
			}
		});
	}

	/**
	 * The mUserName argument is not read; the empty check uses the mUerName field set by
	 * setAccount or the dropdown. The request sends the stored uid, username, ltime and ltoken
	 * (the latter under the key "qltoken").
	 */
	private void doQuickLogin(String mUserName) {
		if (HTPUtils.isNullOrEmpty(mUerName)) {
			HTPUtils.doShowToast(HTPUtils.getStringByR(context,
					"htp_account_cannot_null"));
			return;
		}


		HTPUtils.doShowProgressDialog(
				context,
				HTPUtils.getStringByR(context, "htp_is_logining"));

		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", local_user.userId);
		map.put("username", local_user.userName);
		map.put("ltime", local_user.ltime);
		map.put("qltoken", local_user.ltoken);

		String url = "https://api.sdk-platform.example/user/quicklogin";
		HTPLoginParser mHTPLoginParser = new HTPLoginParser();
		mHTPLoginParser.post(url, map, new HTPRequestListener() {
			@Override
			public void onFailed(HTPError error) {
				// The progress dialog is closed first on both outcomes, so it never stays open
				// after a reply.
				HTPUtils.doCancelProgressDialog(context);

				HTPUtils.doShowToast(error.message);
			}

			@Override
			public void onCompleted(HTPHttpEntity httpEntity) {
				HTPUtils.doCancelProgressDialog(context);
				// isCompleted separates a successful login from a reply that carries a server
				// message; the failure case only shows that message.
				if (httpEntity.isCompleted) {
					//登录成功
					HTPUser user = (HTPUser) httpEntity.object;
					HTPDataCenter.getInstance().mUser = user;

					HTPUtils.doShowToast(HTPUtils.getStringByR(context,
							"htp_login_sucess"));

					HTPDBUser dbUser = new HTPDBUser();
					dbUser.userId = user.userId;
					dbUser.userName = user.userName;
					// The saved record keeps an empty password together with the fresh ltime and
					// ltoken returned by the server.
					dbUser.password = "";
					dbUser.ltime = user.ltime;
					dbUser.ltoken = user.ltoken;
					dbUser.mobile = user.mobile;
					HTPDBHelper.getInstance().update(dbUser);

					if (HTPPlatformLoginActivity.mLoginListener != null) {
						HTPPlatformLoginActivity.mLoginListener
								.onLoginCompleted(user);
					}

					// Message 15 tells the activity that login finished; it is sent after the
					// listener has been called.
					if (activityHandler != null) {
						activityHandler
								.sendEmptyMessage(HTPPlatformLoginActivity.ACTIVITY_FINISH);
					}

				} else {
					HTPUtils.doShowToast(httpEntity.message);
				}
			}
		});
	}

	/**
	 * Both fields come from local_user, not from the text field. Each empty value is rejected with
	 * its own toast before any request is made.
	 */
	private void doLoginGame() {
		String userName = local_user.userName;
		String passWord = local_user.password;
		if (HTPUtils.isNullOrEmpty(userName)) {
			HTPUtils.doShowToast(HTPUtils.getStringByR(context,
					"htp_account_cannot_null"));
			return;
		} else if (HTPUtils.isNullOrEmpty(passWord)) {
			HTPUtils.doShowToast(HTPUtils.getStringByR(context,
					"htp_pwd_cannot_null"));
			return;
		}

		HTPUtils.doShowProgressDialog(
				context,
				HTPUtils.getStringByR(context, "htp_is_logining"));

		Map<String, String> map = new HashMap<String, String>();
		map.put("username", userName);
		map.put("password", passWord);

		String url = "https://api.sdk-platform.example/user/login";
		HTPLoginParser mHTPLoginParser = new HTPLoginParser();
		mHTPLoginParser.post(url, map, new HTPRequestListener() {

			@Override
			public void onFailed(HTPError error) {
				HTPUtils.doCancelProgressDialog(context);

				HTPUtils.doShowToast(error.message);
			}

			@Override
			public void onCompleted(HTPHttpEntity httpEntity) {
				HTPUtils.doCancelProgressDialog(context);
				if (httpEntity.isCompleted) {
					// 登录成功
					HTPUser user = (HTPUser) httpEntity.object;
					// The success handling matches quick login, except that no success toast is
					// shown here.
					HTPDataCenter.getInstance().mUser = user;

					HTPDBUser dbUser = new HTPDBUser();
					dbUser.userId = user.userId;
					dbUser.userName = user.userName;
					// The password used for this request is not kept; later taps therefore rely on
					// ltime and ltoken.
					dbUser.password = "";
					dbUser.ltime = user.ltime;
					dbUser.ltoken = user.ltoken;
					dbUser.mobile = user.mobile;
					HTPDBHelper.getInstance().update(dbUser);

					if (HTPPlatformLoginActivity.mLoginListener != null) {
						HTPPlatformLoginActivity.mLoginListener
								.onLoginCompleted(user);
					}

					if (activityHandler != null) {
						activityHandler
								.sendEmptyMessage(HTPPlatformLoginActivity.ACTIVITY_FINISH);
					}

				} else {
					HTPUtils.doShowToast(httpEntity.message);
				}
			}
		});
	}

	/**
	 * 设置输入栏的账号
	 */
	public void setAccount() {
		List<HTPDBUser> list = HTPDBHelper.getInstance().query();
		if (list != null && list.size() != 0) {
			// The last row returned by query becomes the default account; which row that is
			// depends on the order HTPDBHelper returns.
			HTPDBUser dbUser = list.get(list.size() - 1);
			local_user = dbUser;
			mUerName = dbUser.userName;
			// The null check allows this to be called before createView has found the field.
			if (nameET != null) {
				nameET.setText(dbUser.userName);
			}
		}
	}

	/**
	 * Each stored user becomes a row map with the name and a delete-icon drawable. The popup is as
	 * wide as the account field and half as tall as the whole view, so it relies on both having
	 * been laid out.
	 */
	private void initPopView(List<HTPDBUser> list) {
		List<HashMap<String, Object>> listMap = new ArrayList<HashMap<String, Object>>();
		for (HTPDBUser dbUser : list) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", dbUser.userName);
			map.put("drawable",
					HTPUtils.getDrawByR(context, "htp_del_acount"));
			listMap.add(map);
		}

		MyAdapter dropDownAdapter = new MyAdapter(
				context,
				listMap,
				HTPUtils.getLayoutByR(context, "htp_dropdown_item"),
				new String[] { "name", "drawable" },
				new int[] {
						HTPUtils.getViewByR(context, "htp_pop_selected"),
						HTPUtils.getViewByR(context, "htp_pop_textview"),
						HTPUtils.getViewByR(context, "htp_pop_delete") });

		ListView listView = new ListView(context);
		listView.setAdapter(dropDownAdapter);
		listView.setDivider(context.getResources().getDrawable(
				HTPUtils.getColorByR(context, "PopViewDividerColor")));
		listView.setDividerHeight(1);
		// A cache color hint of 0 avoids a solid background being drawn behind the list while it
		// scrolls.
		listView.setCacheColorHint(0);

		mPopView = new PopupWindow(listView, nameET.getWidth(),
				baseView.getHeight() / 2, true);
		mPopView.setFocusable(true);
		// Focusable plus outside-touchable, together with the background set below, lets a tap
		// outside the popup close it.
		mPopView.setOutsideTouchable(true);
		mPopView.setBackgroundDrawable(context.getResources().getDrawable(
				HTPUtils.getDrawByR(context, "htp_popview_bg")));
	}

	/**
	 * Caches the three child views of a row so a recycled row skips findViewById.
	 */
	class ViewHolder {
		private TextView tv; // 显示用户名
		private ImageButton btn; // 删除用户名
		private ImageButton selected; // 显示选中记录
	}

	class MyAdapter extends SimpleAdapter {
		private List<HashMap<String, Object>> data;

		public MyAdapter(Context context,
				List<HashMap<String, Object>> listMap, int res,
				String[] strArr, int[] drawID) {

			super(context, listMap, res, strArr, drawID);
			data = listMap;
		}

		@Override
		public int getCount() {
			// Counts from the list passed in, so the count stays in step with the rows built by
			// initPopView.
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the index itself rather than the row map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when there is no recycled view to reuse; otherwise its holder
			// comes back from the tag set here.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						HTPUtils.getLayoutByR(context, "htp_dropdown_item"), null);

				holder.btn = (ImageButton) convertView.findViewById(HTPUtils
						.getViewByR(context, "htp_pop_delete"));
				holder.tv = (TextView) convertView.findViewById(HTPUtils
						.getViewByR(context, "htp_pop_textview"));
				holder.selected = (ImageButton) convertView
						.findViewById(HTPUtils.getViewByR(context,
								"htp_pop_selected"));
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 输入框里的账号在列表中显示为选中
			if (data.get(position).get("name").toString().equals(mUerName)) {
				// Only the row whose name equals mUerName shows the selected mark.
				holder.selected.setVisibility(View.VISIBLE);
			} else {
				holder.selected.setVisibility(View.INVISIBLE);
			}

			holder.tv.setText(data.get(position).get("name").toString());
			holder.tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the name from the clicked TextView and looks up that stored user. If
					// the lookup returns null, the current selection is kept, and the popup still
					// closes.
					String userName = (String) ((TextView) v).getText();
					HTPDBUser dbUser = HTPDBHelper.getInstance()
							.queryWithUserName(userName);
					if (dbUser != null) {
						mUerName = dbUser.userName;
						local_user = dbUser;
						nameET.setText(dbUser.userName);
					}
					mPopView.dismiss();
					notifyDataSetChanged();
				}
			});

			holder.btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is closed before the delete because it is about to be replaced.
					mPopView.dismiss();

					HTPDBUser dbUser = HTPDBHelper.getInstance()
							.queryWithUserName(
									data.get(position).get("name").toString());
					if (dbUser != null) {
						// A return of -1 from delete is treated as failure; any other value counts
						// as success.
						int ret = HTPDBHelper.getInstance().delete(dbUser);
						if (ret == -1) {
							HTPUtils.doShowToast(HTPUtils.getStringByR(context,
									"htp_del_account_failed"));
						} else {
							List<HTPDBUser> list = HTPDBHelper.getInstance()
									.query();
							initPopView(list);
							HTPUtils.doShowToast(HTPUtils.getStringByR(context,
									"htp_del_account_success"));

							// After the last account is deleted, the field and the selection
							// fields are cleared. Otherwise the last remaining row becomes the
							// selected account, in the same way as setAccount.
							if (list.size() == 0) {
								nameET.setText("");
								mUerName = "";
								local_user.userId = "";
								local_user.userName = "";
								local_user.ltime = "";
								local_user.ltoken = "";
								local_user.mobile = "";
							} else {
								HTPDBUser currentUser = list.get(list.size() - 1);
								mUerName = currentUser.userName;
								local_user = currentUser;
								nameET.setText(currentUser.userName);
							}
						}
					}

					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
}
