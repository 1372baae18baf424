/*
 * Broadcast receiver that, whenever it receives a broadcast, creates a WeChat API object for the
 * given context and registers a fixed app ID with WeChat.
 */
package com.zaltevel.platform.pay.weixin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class HTPWeiXinAppRegister extends BroadcastReceiver
{

	/**
	 * 注册微信到微信sdk
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final IWXAPI msgApi = WXAPIFactory.createWXAPI(context,null);
		// 将该app注册到微信
		msgApi.registerApp("YOUR_WEIXIN_APP_ID");
	}

}
