package com.zaltevel.platform.listener;

import com.zaltevel.platform.model.HTPUser;

/**
 * 登录监听器
 *
 */
public abstract class HTPLoginListener {

    /**
     * 登录回调
     */
    public abstract void onLoginCompleted(HTPUser user);
}
