/*
 * One row of the local account table, one field per column.
 */
package com.zaltevel.platform.model;

/**
 * 本地保存的帐号
 */
public class HTPDBUser {
    public String userId;
    public String userName;
    public String password;
    public String ltime;
    public String ltoken;
    public String mobile;
}
