package com.zaltevel.platform.request;

import com.zaltevel.platform.common.HTPJSONHelper;
import com.zaltevel.platform.model.HTPUser;

import org.json.JSONObject;

/**
 * 注册: the answer's data is the new account, not yet logged in
 */
public class HTPRegisterParser extends HTPBaseParser {

    @Override
    protected HTPUser parse(JSONObject data) {
        HTPUser user = new HTPUser();
        user.userId = HTPJSONHelper.getString(data, "uid");
        user.userName = HTPJSONHelper.getString(data, "username");
        user.mobile = HTPJSONHelper.getString(data, "mobile");
        return user;
    }
}
