package com.zaltevel.platform.common;

import android.content.Context;

import com.zaltevel.platform.listener.HTPLoginListener;
import com.zaltevel.platform.listener.HTPLogoutListener;
import com.zaltevel.platform.model.HTPUser;

/**
 * 全局数据: the host's context and listeners, the logged-in user and the login and menu options
 */
public class HTPDataCenter {
    private static HTPDataCenter mInstance = null;

    public Context mContext;
    public HTPUser mUser;
    public HTPLoginListener mLoginListener;
    public HTPLogoutListener mLogoutListener;
    /**
     * JSON with a "login_info" array that chooses the first-login rows
     */
    public String mLoginType;
    /**
     * JSON with a "center_layer" array of float-menu entries
     */
    public String menuData;

    public static HTPDataCenter getInstance() {
        if (mInstance == null) {
            mInstance = new HTPDataCenter();
        }
        return mInstance;
    }

    /**
     * 注销后清除登录状态
     */
    public void reset() {
        mUser = null;
    }
}
