/*
 * Receives a request's outcome; onCompleted also gets answers whose code was not 0.
 */
package com.zaltevel.platform.listener;

import com.zaltevel.platform.model.HTPError;
import com.zaltevel.platform.model.HTPHttpEntity;

/**
 * 请求监听器, called on the main thread
 *
 */
public abstract class HTPRequestListener {

    public abstract void onCompleted(HTPHttpEntity httpEntity);

    public abstract void onFailed(HTPError error);
}
