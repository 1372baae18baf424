/*
 * Starts a WeChat WAP payment through the payment plugin and reports the outcome to a pay
 * listener. pay() keeps the listener on the shared instance and launches the H5 payment with the
 * token_id from the JSON. The host activity must later pass its result to onActivityResult, which
 * reads a resultCode extra and calls that stored listener.
 */
package com.zaltevel.platform.pay.wft;

import android.app.Activity;
import android.content.Intent;

import com.zaltevel.platform.common.HTPJSONHelper;
import com.zaltevel.platform.common.HTPLog;
import com.zaltevel.platform.listener.HTPPayListener;
import com.zaltevel.platform.model.HTPError;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;

import org.json.JSONObject;

public class HTPWftPAy {
    /**
     * Created on the first getInstance call; pay and onActivityResult must use this same instance
     * for the listener to be found.
     */
    private static HTPWftPAy mInstance = null;
    public HTPPayListener mPayListener = null;

    public static HTPWftPAy getInstance() {
        if (mInstance == null) {
            mInstance = new HTPWftPAy();
        }
        return mInstance;
    }

    public void pay(Activity act,JSONObject jsonObject,HTPPayListener payListener){
        // Set before the request so that both the catch below and onActivityResult can reach it;
        // each pay call replaces the previous listener.
        mPayListener = payListener;
        try {
            RequestMsg msg = new RequestMsg();
            msg.setTokenId(HTPJSONHelper.getString(jsonObject,"token_id")); // 设置支付的tokenId
            msg.setTradeType(MainApplication.PAY_WX_WAP); // 微信wap支付
            PayPlugin.unifiedH5Pay(act, msg);
        }catch (Exception e)
        {
            HTPLog.e("JSONObject params null");
            e.printStackTrace();
            // Any exception while building or launching the request is reported to the listener
            // with code -10000.
            mPayListener.onPayFailed(new HTPError(-10000,"JSONObject params null"));
        }
    }

    public void onActivityResult(final int requestCode, final int resultCode,
            Intent data) {
        if(null == data)
        {
            // Without result data the listener is called neither for completion nor for failure.
            return;
        }
        if(mPayListener != null)
        {
            String respCode = data.getStringExtra("resultCode");
            // The match ignores case, so "SUCCESS" also counts as paid; a missing or any other
            // code is a failure.
            if (respCode != null && respCode.equalsIgnoreCase("success")) {
                HTPLog.d("wft支付成功");
                mPayListener.onPayCompleted();
            } else {
                HTPLog.e("wft支付失败");
                mPayListener.onPayFailed(HTPError.getCustomError("支付失败"));
            }
        }else
        {
            HTPLog.e("wft未完成支付,mPayListener null");
        }
    }
}
