package com.zaltevel.platform.common;

public class HTPConsts {
    /**
     * 隐私政策
     */
    public static final String POLICY_URL = "https://passport.sdk.example/policy";

    /**
     * The setting "htp.server" (for example http://127.0.0.1:8080) replaces the scheme and host
     * of every request URL; unset, the URL is used as written.
     */
    public static String toServer(String url) {
        String server = System.getProperty("htp.server");
        if (HTPUtils.isNullOrEmpty(server)) {
            return url;
        }
        return url.replaceFirst("^https?://[^/]+", server);
    }
}
