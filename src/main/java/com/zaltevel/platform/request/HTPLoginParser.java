package com.zaltevel.platform.request;

import com.zaltevel.platform.common.HTPJSONHelper;
import com.zaltevel.platform.model.HTPUser;

import org.json.JSONObject;

/**
 * 登录: the answer's data is the logged-in user with its session and quick-login tokens
 */
public class HTPLoginParser extends HTPBaseParser {

    @Override
    protected Object parse(JSONObject data) {
        HTPUser user = new HTPRegisterParser().parse(data);
        user.token = HTPJSONHelper.getString(data, "token");
        user.time = HTPJSONHelper.getString(data, "time");
        user.ltime = HTPJSONHelper.getString(data, "ltime");
        user.ltoken = HTPJSONHelper.getString(data, "ltoken");
        return user;
    }
}
