package com.zaltevel.platform.request;

import org.json.JSONObject;

/**
 * For requests whose answer carries only code and msg.
 */
public class HTPNullResponeParser extends HTPBaseParser {

    @Override
    protected Object parse(JSONObject data) {
        return null;
    }
}
