package com.zaltevel.platform.model;

/**
 * 登录用户: token and time sign the user-center page, ltime and ltoken the next quick login
 */
public class HTPUser {
    public String userId;
    public String userName;
    public String token;
    public String time;
    public String ltime;
    public String ltoken;
    public String mobile;
}
