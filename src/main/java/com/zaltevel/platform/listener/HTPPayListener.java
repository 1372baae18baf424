/*
 * Callback for a payment: completed, or failed with its error.
 */
package com.zaltevel.platform.listener;

import com.zaltevel.platform.model.HTPError;

/**
 * 支付监听器
 *
 */
public abstract class HTPPayListener {

    public abstract void onPayCompleted();

    public abstract void onPayFailed(HTPError error);
}
