/*
 * Stand-in for the SwiftPass pay plug-in. unifiedH5Pay opens PayActivity for a result, as the real
 * plug-in opens its pay page; no payment service is reached, so the page always answers unpaid
 * (resultCode "fail"), and the host's onActivityResult hands that to HTPWftPAy.
 */
package com.switfpass.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin {
    public static final int REQUEST_CODE = 0x1001;

    public static void unifiedH5Pay(Activity act, RequestMsg msg) {
        Intent intent = new Intent(act, PayActivity.class);
        intent.putExtra("token_id", msg.getTokenId());
        intent.putExtra("trade_type", msg.getTradeType());
        act.startActivityForResult(intent, REQUEST_CODE);
    }

    public static class PayActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent result = new Intent();
            result.putExtra("resultCode", "fail");
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
