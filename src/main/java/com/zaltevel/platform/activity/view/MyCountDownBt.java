/*
 * Counts down on the "get code" text after a code was sent; the text can't be pressed until the
 * count ends and shows its own words again.
 */
package com.zaltevel.platform.activity.view;

import android.os.CountDownTimer;
import android.widget.TextView;

public class MyCountDownBt extends CountDownTimer {
	private TextView textView;
	private CharSequence text;

	public MyCountDownBt(TextView textView, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.textView = textView;
		this.text = textView.getText();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		textView.setEnabled(false);
		textView.setText(millisUntilFinished / 1000 + "s");
	}

	@Override
	public void onFinish() {
		textView.setEnabled(true);
		textView.setText(text);
	}
}
