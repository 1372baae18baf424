package com.zaltevel.platform.listener;

/**
 * 注销监听器
 *
 */
public abstract class HTPLogoutListener {

    /**
     * 注销回调
     */
    public abstract void onLogoutCompleted();
}
